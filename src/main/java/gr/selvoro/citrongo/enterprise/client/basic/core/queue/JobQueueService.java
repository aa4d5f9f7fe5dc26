/*
 * Runs as an Android service that drains two file-backed pending-action queues on one
 * single-thread scheduler. Each queue is polled every two seconds after a random first delay of 0
 * to 9 seconds. A connectivity receiver records whether a network is up and whether it is WiFi or
 * treated as cellular. The schedulers read that state through synchronized getters before running
 * jobs. Jobs arrive as EventBus QueueEvent posts and are added to the queue with that name. The
 * shared callback removes a job on success and only logs on failure.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.selvoro.jobqueue.Job;
import com.selvoro.jobqueue.Job.JobStatus;
import com.selvoro.jobqueue.Job.NetworkRequirement;

import de.greenrobot.event.EventBus;

import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class JobQueueService extends Service {

    private static final String TAG = "JobQueueService";
    /**
     * Set in onCreate and cleared in onDestroy, so start() can tell whether the service is already
     * running in this process.
     */
    private static JobQueueService mInstance = null;
    /**
     * Both schedulers use this fixed rate, so each queue is examined every 2 seconds while the
     * service lives.
     */
    private static final int PERIOD = 2;
    private static final TimeUnit PERIOD_UNIT = TimeUnit.SECONDS;
    /**
     * A single worker thread means the two schedulers never run at the same time. A long run of
     * one delays the next tick of the other.
     */
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts true, so queues are processed before the first connectivity broadcast arrives.
     */
    private boolean mQueueEnabled = true;
    /**
     * Until a broadcast reports WiFi, jobs are matched against the cellular requirement.
     */
    private NetworkRequirement mNetworkType = NetworkRequirement.NetworkCell;

    /**
     * Receives Network Connection status change
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // A null NetworkInfo means no active network. Connected-or-connecting counts as
            // available, and any type other than WiFi is recorded as NetworkCell.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                NetworkRequirement type = NetworkRequirement.NetworkCell;
                if (info != null && info.isConnectedOrConnecting()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = NetworkRequirement.NetworkWifi;
                    }
					Timber.d("StandAlone Pending item: Network receiver received status NETWORK AVAILABLE");
                    setNetworkType(type);
                    setQueueEnabled(true);
                } else {
					Timber.d("StandAlone Pending item: Network receiver received status NO NETWORK");
                    // The last network type is kept while the queue is disabled. It is replaced on
                    // the next available broadcast.
                    setQueueEnabled(false);
                }
            }
        }
    };

    @Override
    public void onCreate() {
		super.onCreate();
		mInstance = this;
        // Timber.tag applies only to the next log call on this thread, not to every later call.
        Timber.tag(TAG);

        // nextInt(10) gives a first delay of 0 to 9 seconds, in PERIOD_UNIT. This staggers the two
        // schedulers so they don't start on the same tick.
        mScheduler.scheduleAtFixedRate(
			new ActiveSyncQueueScheduler(JobQueueService.this,
					PendingActionJobQueue.getInstance(this,
										PendingActionJobQueue.AS_JOB_QUEUE)),
			new SecureRandom().nextInt(10), PERIOD, PERIOD_UNIT
		);

        mScheduler.scheduleAtFixedRate(
			new WorkspaceV2QueueScheduler(JobQueueService.this,
					PendingActionJobQueue.getInstance(this,
										PendingActionJobQueue.V2_JOB_QUEUE)),
			new SecureRandom().nextInt(10), PERIOD, PERIOD_UNIT
		);

		// Registration makes onEvent receive every QueueEvent posted to the default bus until
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);
		registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

		Timber.d("Shutting down ");
		// shutdown stops further periodic runs but does not interrupt a run already in progress.
		// WorkspaceV2QueueScheduler checks isShutdown for that case.
		mScheduler.shutdown();
		EventBus.getDefault().unregister(this);
		unregisterReceiver(mNetworkStateReceiver);
		// Clearing the reference lets a later start() call launch the service again.
		mInstance = null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * getInstance creates the queue and its backing file the first time a name is seen, so any
     * queue name in an event yields a queue.
     */
    public void onEvent(QueueEvent event) {
        if (event != null) {
            PendingActionJobQueue queue =
                PendingActionJobQueue.getInstance(this, event.getQueueName());
            if (queue != null) {
                queue.add(event.getJob());
            } else {
                Timber.e("Could not retrieve Job Queue: %s for Job: %s",
                        event.getQueueName(), event.getJob().getId());
            }
        } else {
            Timber.w("Event is null");
        }
    }

    /**
     * These accessors lock on the service instance. State written by the receiver on the main
     * thread is then seen by the scheduler thread.
     */
    public synchronized boolean getQueueEnabled() {
        return mQueueEnabled;
    }

    public synchronized void setQueueEnabled(boolean enabled) {
        mQueueEnabled = enabled;
    }

    public synchronized NetworkRequirement getNetworkType() {
        return mNetworkType;
    }

    public synchronized void setNetworkType(NetworkRequirement networkType) {
        mNetworkType = networkType;
    }

    /**
     * startService is called only when no instance is alive. Otherwise the call does nothing.
     */
    public static void start(Context context) {
        if (!hasInstance()) {
            context.startService(new Intent(context, JobQueueService.class));
        }
    }

    /**
     * Inner class, so subclasses read the service's queue-enabled flag, network type and scheduler
     * directly. Each one also serves as the callback for the jobs it executes.
     */
    abstract class AbstractScheduler implements Runnable, Job.Callback {

        protected PendingActionJobQueue mQueue;
        protected Context mContext;

        public AbstractScheduler(Context context, PendingActionJobQueue queue) {
            mContext = context;
            mQueue = queue;
        }

        @Override
        public abstract void run();

        @Override
        public void onSuccess(String jobId, Object result) {
			Timber.d("Job: %s was successfully executed", jobId);
			// The job is looked up by id in this scheduler's own queue and removed, so a success
			// frees the head for the next run.
			mQueue.remove(mQueue.getJob(jobId));
        }

        @Override
        public void onFailure(String jobId, Exception exception) {
			// Nothing is removed here, so a failed job stays in the queue for a later run.
			Timber.e(exception, "Job: %s could not be executed successfully", jobId);
        }
    }

    class ActiveSyncQueueScheduler extends AbstractScheduler {

        public static final String TAG = "ActiveSyncQueueScheduler";

        public ActiveSyncQueueScheduler(Context context, PendingActionJobQueue queue) {
            super(context, queue);
            Timber.tag(TAG);
        }

        @Override
        public void run() {
			// The enabled flag is read once per tick. A network loss during the loop is not
			// noticed until the next tick.
			boolean resume = getQueueEnabled();
			Job previous = null;

			while (resume) {
				Job job = mQueue.peek();

				if (job == null) {
					resume = false;
					continue;
				}

				// If the head is the same job as in the previous pass, the last execute did not
				// remove it. For example, A runs and fails, then peek returns A again, so the loop
				// stops until the next tick instead of spinning.
				if (previous != null && job.equals(previous)) {
					Timber.d("Job %s was not executed successfully. Deferring execution", job);
					break;
				} else {
					previous = job;
				}

				// For an empty queue this returns true, but peek already returned a job, so the
				// queue here is non-empty.
				if (mQueue.areAllJobsStalledOrNotInRequiredNetwork(getNetworkType())) {
					Timber.d("All jobs are stalled or not in required network");
					resume = false;
					continue;
				}

				if (job.isDelayed() || job.getJobStatus() == JobStatus.WaitingForDependencies) {
					Timber.d("Job: %s is delayed: %s, or waiting for dependencies: %s. Skipping...",
						  job, job.isDelayed(), (job.getJobStatus() == JobStatus.WaitingForDependencies));
					// After skipping, the loop peeks again without stopping.
					mQueue.skip();
					continue;
				}

				// A network mismatch on the head ends the whole run, not just this job.
				if (!job.shouldRunOnNetwork(getNetworkType())) {
					Timber.d("Job: %s should not run on current Network Type: %s", job, getNetworkType().toString());
					resume = false;
					continue;
				}

				// Expired jobs are dropped, and the loop continues with the new head.
				if (job.isExpired()) {
					Timber.d("Job: %s has expired. Removing ..", job);
					mQueue.remove(job);
					continue;
				}

				if (!job.shouldRun()) {
					Timber.d("Job: %s should not be run..", job);
					resume = false;
					continue;
				}

				Timber.d("Executing job: %s", job);
				// If the job calls onSuccess, the job is removed and the next peek sees a
				// different head. Otherwise the check on previous ends the loop.
				job.execute(mContext, ActiveSyncQueueScheduler.this);
			}
        }
    }

    class SimpleQueueScheduler extends AbstractScheduler {

        public static final String TAG = "SimpleQueueScheduler";

        public SimpleQueueScheduler(Context context, PendingActionJobQueue queue) {
            super(context, queue);
            Timber.tag(TAG);
        }

        @Override
        public void run() {
			Timber.d("Now looking at pending jobs...");

			// Each listed job is considered once per run. Unlike the other schedulers, there is no
			// connectivity or network-type check, and expiry is tested only for jobs whose
			// shouldRun is true.
			for (final Job job : mQueue.list()) {
				if (job.shouldRun()) {
					if (job.isExpired()) {
						Timber.d("Job: %s has expired. Removing ..", job);
						mQueue.remove(job);
						continue;
					}
					Timber.d("Executing job: %s", job);
					job.execute(mContext, SimpleQueueScheduler.this);
				} else {
					Timber.d("Job: %s should not be run..", job);
				}
			}

			Timber.d("Pending job processing ended");
        }
    }

    class WorkspaceV2QueueScheduler extends AbstractScheduler {

        public static final String TAG = "WorkspaceV2QueueScheduler";

        public WorkspaceV2QueueScheduler(Context context, PendingActionJobQueue queue) {
            super(context, queue);
            Timber.tag(TAG);
        }

        /**
         * At most one job is handled per tick; every early return waits for the next 2-second run.
         */
        @Override
        public synchronized void run() {
			Job job = mQueue.peek();
			if (job == null) {
				return;
			}

			// Covers a run that began before onDestroy shut the scheduler down.
			if (mScheduler.isShutdown()) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): Service is not running stopping the execution of this thread.");
				return;
			}

			if (!getQueueEnabled()) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): No internet connection. Job " + job.getId()
						+ " will not be executed");
				return;
			}

			if (mQueue.areAllJobsStalledOrNotInRequiredNetwork(getNetworkType())) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): Queue has only stalled jobs (or jobs in no available required network). Will stop running...");
				return;
			}

			if (job.isDelayed()) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): Job " + job.getId()
						+ " is delayed. Skipping execution");
				// Skipping the delayed head and returning means the next tick looks at whatever
				// the queue then puts at the head.
				mQueue.skip();
				return;
			}

			if (job.getJobStatus() == JobStatus.WaitingForDependencies) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): Job " + job.getId()
						+ " is waiting for dependencies to be resolved. Skipping execution");
				mQueue.skip();
				return;
			}

			if (!job.shouldRunOnNetwork(getNetworkType())) {
				Timber.d("StandAlone Pending item (" + Thread.currentThread().getId()
						+ "): Job " + job.getId()
						+ " should run only in WiFi network. Skipping execution");
				mQueue.skip();
				return;
			}

			Timber.d("StandAlone Pending item (%d): Executing %s - %s",
				  Thread.currentThread().getId(), job.getId(), job.getLabel());
			// This overload takes no Context, unlike the ActiveSync path.
			job.execute(WorkspaceV2QueueScheduler.this);
        }
    }

    public static boolean hasInstance() {
        return mInstance != null;
    }
}
