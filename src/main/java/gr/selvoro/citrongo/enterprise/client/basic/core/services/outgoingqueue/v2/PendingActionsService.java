/*
 * Runs queued pending actions one at a time on a single background worker thread for as long as
 * this service is started. onStartCommand records the network state from the intent extras, starts
 * the upload manager and launches a worker only if none is running. Each loop pass waits, asks the
 * pending items screen to refresh, peeks the head of the shared PendingActionJobQueue and then
 * stops, skips or executes it. onSuccess and onFailure act on the queue head again, report the
 * outcome to the item's JavaScript callback and then remove or skip it. The network flags are
 * shared between the worker, start intents and PendingActionEvent messages.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.selvoro.jobqueue.Job;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.PendingActionEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneWebResponse;

import timber.log.Timber;

public class PendingActionsService extends Service implements Job.Callback {

	/**
	 * Pause in milliseconds before every loop pass, including passes that only skip an item, so a
	 * queue of skipped items is polled once a second.
	 */
	private static final long DELAY_BETWEEN_EXECUTIONS = 1000;
	/**
	 * Static, so the flag and worker reference outlive a destroyed service instance and are seen
	 * by the next one.
	 */
	private static volatile boolean _isRunning;
	private static volatile Thread _worker;
	private volatile boolean _hasNetwork = false;
	private volatile int _networkType;

	PendingActionJobQueue _queue;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("StandAlone Pending item: PendingActionService was started");
        _queue = PendingActionJobQueue.getInstance();
        _hasNetwork = false;
        _networkType = PendingActionItem.NETWORK_CELL;
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("StandAlone Pending item: On start command was called.");
        if (intent != null) {
            // Only a non-null intent updates the network state; on a null intent the values
            // already held are kept, which after onCreate are no network and NETWORK_CELL.
            _hasNetwork = intent.getBooleanExtra("hasNetwork", false);
            _networkType = intent.getIntExtra("networkType", PendingActionItem.NETWORK_CELL);
        }
        // The upload manager is started on every start command, even when a worker is already
        // running and no new thread is made.
        UploadFileManagerV2.getInstance().start();
        if (_isRunning == false) {
            executeNext();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent here.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        Timber.d("StandAlone Pending item: Service stopped");
        // Clearing the flag makes a running worker leave its loop at the check after the next
        // peek.
        _isRunning = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private synchronized void executeNext() {

        // Guards against a second worker; onStartCommand checks the same flag, but this method is
        // synchronized while that check is not.
        if (_isRunning == true) {
            Timber.d("StandAlone Pending item: Already a thread is running, abort.");
            return;
        }
        _isRunning = true;

        final Thread worker = new Thread(new Runnable() {

            @Override
            public synchronized void run() {

                _isRunning = true;
                Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): New thread started.");

                while (true) {
                    try {
                        Thread.sleep(DELAY_BETWEEN_EXECUTIONS);
                    } catch (InterruptedException e) {
                    }
                    // A newer call to executeNext replaces _worker, so an older thread that wakes
                    // here exits instead of running beside it.
                    if (_worker != Thread.currentThread()) {
                        break;
                    }

                    Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Sending event to update the UI of the pending items...");
                    // Send an update action to the pending items fragment
                    Bundle curBundle = new Bundle();
                    curBundle.putString("action", "update");
                    EventBus.getDefault().postSticky(new BasicBusEvent.Builder().setTag("PendingItemsFragment").setArgs(curBundle).build());

                    // Peek leaves the item in the queue; it is removed or skipped only in
                    // onSuccess or onFailure.
                    PendingActionItem job = _queue.peek();
                    if (job == null) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): No jobs found. Service is stopping");
                        // stopSelf ends the service, and onDestroy clears _isRunning, so the next
                        // start command launches a fresh worker.
                        PendingActionsService.this.stopSelf();
                        break;
                    }

                    if (_isRunning == false || _worker != Thread.currentThread()) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Service is not running stopping the execution of this thread.");
                        break;
                    }

                    if (_hasNetwork == false) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): No internet connection. Job " + job.getId() + " will not be executed");
                        PendingActionsService.this.stopSelf();
                        break;
                    }


                    // Stops rather than loop forever when no item could run, for example when
                    // every item is stalled or only WiFi items remain while _networkType is
                    // NETWORK_CELL.
                    if (_queue.areAllJobsStalledOrNotInRequiredNetwork(_networkType)) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Queue has only stalled jobs (or jobs in no available required network). Will stop running...");
                        PendingActionsService.this.stopSelf();
                        break;
                    }

                    if (job.isDelayed()) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job " + job.getId() + " is delayed. Skipping execution");
                        // Delayed, dependency-waiting and wrong-network items are passed over with
                        // skip and are never executed on this pass.
                        _queue.skip();
                        continue;
                    }

                    if (job instanceof PendingActionItem && ((PendingActionItem) job).getStatus() == PendingActionItem.STATUS_WAITING_FOR_DEPENDENCIES) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job " + job.getId() + " is waiting for dependencies to be resolved. Skipping execution");
                        _queue.skip();
                        continue;
                    }

                    if (job instanceof PendingActionItem && !((PendingActionItem) job).shouldRunOnNetwork(_networkType) ) {
                        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job " + job.getId() + " should run only in WiFi network. Skipping execution");
                        _queue.skip();
                        continue;
                    }

                    Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Executing " + job.getId());

                    // This service is passed as the Job.Callback, so the result arrives through
                    // onSuccess or onFailure.
                    job.execute(PendingActionsService.this);
                }
                // Only the current worker clears the flag, so an older thread that exits cannot
                // mark a newer worker as stopped.
                if (_worker == Thread.currentThread()) {
                    _isRunning = false;
                }
            }

        });
        _worker = worker;
        worker.start();

    }

    @Override
    public void onSuccess(String jobId, Object data) {
        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job execution finished [SUCCESS][" + jobId + "]");

        // The executed item is read again from the queue head before it is marked successful and
        // removed.
        PendingActionItem item = _queue.peek();
        if (item.isServerDepended()) {
            item.isSuccessful(true);
            item.setErrorMessage(null);
            item.setResponseData((String) data);
            // Server-side items report the response string as the result; other items pass the
            // whole item, carrying its StandAloneWebResponse.
            executeCallback(item.getCallback(), item.getStatusString(), item.getTimeOfCreation(), item.getLastRun(), item.getRetries(), item.getResponseData(), true, null);
        } else {
            item.isSuccessful(true);
            item.setErrorMessage(null);
            item.setStandAloneWebResponse((StandAloneWebResponse) data);
            executeCallback(item);
        }
        _queue.remove();
    }

    @Override
    public void onFailure(String jobId, Exception e) {
        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job execution finished [FAILURE][" + jobId + "]");

        PendingActionItem item = _queue.peek();
        if (item.getStatus() == PendingActionItem.STATUS_STALL) {
            Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job is stalled [" + jobId + "]");
            _queue.skip();
        } else {
            item.isSuccessful(false);
            item.setErrorMessage(e.getMessage());
            // Stalled only when the item is kept on failure and is not a live retry. Example:
            // retry false, keep true gives !((false) || false) = true, so it stays queued as
            // STATUS_STALL; retry false, keep false gives false, so it is set to WAITING and then
            // removed.
            boolean isInStallStatus = !((item.getRetry() && !item.isExpired()) || !item.shouldKeepInQueueAtFailureCriteriaMet());
            if (isInStallStatus) {
                Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Job will be stalled [" + jobId + "]");
            }
            item.setStatus(isInStallStatus ? PendingActionItem.STATUS_STALL : PendingActionItem.STATUS_WAITING);

            if (item.isServerDepended()) {
                executeCallback(item.getCallback(), item.getStatusString(), item.getTimeOfCreation(), item.getLastRun(), item.getRetries(), null, false, item.getErrorMessage());
            } else {
                executeCallback(item);
            }

            // Uses the same inputs as the stall decision: retries that have not expired and kept
            // items are skipped and stay queued, anything else is dropped together with its upload
            // jobs.
            if ((item.getRetry() && !item.isExpired()) || item.shouldKeepInQueueAtFailureCriteriaMet()) {
                _queue.skip();
            } else {
                UploadFileManagerV2.getInstance().removeJobsFromAction(item.getId());
                _queue.remove();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * EventBus calls this on the main thread for each PendingActionEvent, including sticky events
     * posted by the network receiver.
     */
    public synchronized void onEventMainThread(PendingActionEvent event) {
        try {
            // The network type is taken from every event, even when the status is neither 0 nor 1
            // and _hasNetwork is left unchanged.
            _networkType = event.getNetworkType();
            int status = event.getNetworkStatus();
            switch (status) {
                case 1:
                    Timber.d("StandAlone Pending item: Event bus received. NETWORK AVAILABLE");
                    _hasNetwork = true;
                    break;
                case 0:
                    Timber.d("StandAlone Pending item: Event bus received. NO NETWORK AVAILABLE");
                    _hasNetwork = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.d(e, "Could not handle event");
        }
    }

    private void executeCallback(PendingActionItem item) {
        try {
            // A callback of zero or one character is treated as absent and nothing is run.
            if (item.getCallback() != null && item.getCallback().length() > 1) {
                HttpServer.executePostActionJSRunnable(item);
            }
        } catch (Exception e) {
            if(CompilationConfiguration.isDebugBuild()) {
                e.printStackTrace();
            }
        }
    }

    private void executeCallback(String callback, String status, long dateAdded, long dateLastRun, int attempts, String result, boolean isSuccessful, String errorMessage) {
        try {
            // Same length rule as the single-argument overload: a callback of fewer than two
            // characters is ignored.
            if (callback != null && callback.length() > 1) {
                HttpServer.executePostActionJSRunnableV2(callback, status, dateAdded, dateLastRun, attempts, result, isSuccessful, errorMessage, 0, 0, 0);
            }
        } catch (Exception e) {
            if(CompilationConfiguration.isDebugBuild()) {
                e.printStackTrace();
            }
        }
    }
}
