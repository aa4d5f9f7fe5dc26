/*
 * Keeps a single persisted queue of file upload jobs and runs at most three of them at once on
 * background AsyncTasks. Jobs enter through addJob, either from callers or when start restores the
 * encrypted cache file, and additions and status changes are written back to that file. A job that
 * finishes or fails reports through publishProgress, and a job that accepts a stop command reports
 * through cancelCommandAccepted; both release a slot and launch the first job still in the queue.
 * A countdown timer re-runs cancelled and failed jobs every three minutes until shutdown saves the
 * list and cancels it. Registered listeners get per-job progress and whole-list refresh calls.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache.LocalFileCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * Methods that already hold _jobCounterLock call scheduleJob and saveUploadList, which lock it
 * again; this works because Java monitors are reentrant on the same thread.
 */
public class UploadFileManager {

	/**
	 * Retry period in milliseconds: 180000 ms is three minutes between restartAllJobs passes.
	 */
	private static final int UPLOAD_RETRY_INTERVAL = 180000;
	private static UploadFileManager _instance = null;
	/**
	 * With three jobs counted active, scheduleJob launches nothing, and a job left out runs later
	 * only if scheduleNextJob finds it in the queue.
	 */
	private int MAX_CONCURRENT_UPLOADS = 3;
	/**
	 * Held while changing _numberOfActiveJobs and during most walks over _pendingJobs; clear swaps
	 * in new lists under it.
	 */
	private Object _jobCounterLock = new Object();
	/**
	 * Jobs not yet removed as completed, in insertion order; saveUploadList serializes this list
	 * and scheduleNextJob scans it first to last.
	 */
	private List<UploadFileJob> _pendingJobs = new ArrayList<UploadFileJob>();
	private UploadRetryCounter _retryCounter;
	/**
	 * Paths of the jobs in _pendingJobs, used as an exact-match check before the case-insensitive
	 * scan of the jobs themselves.
	 */
	private List<String> _filesForUploading = new ArrayList<String>();

	private List<UploadManagerProgressListener> _registeredProgressListeners = new ArrayList<UploadManagerProgressListener>();

	/**
	 * Workers launched and not yet released; raised in scheduleJob and lowered, never below zero,
	 * in scheduleNextJob.
	 */
	private int _numberOfActiveJobs = 0;

	private UploadFileManager() {
	}

	/**
	 * Synchronized so two first callers cannot each build an instance.
	 */
	public static synchronized UploadFileManager getInstance() {
		if (UploadFileManager._instance == null)
			UploadFileManager._instance = new UploadFileManager();

		return UploadFileManager._instance;
	}

	/**
	 * Restored jobs are scheduled as addJob takes them, before the retry timer starts; its 5000 ms
	 * tick interval has no effect because onTick is empty.
	 */
	public void start() {
		Timber.d("starting upload manager ...");
		loadUploadList();
		_retryCounter = new UploadRetryCounter(UPLOAD_RETRY_INTERVAL, 5000);
		_retryCounter.start();

	}

	/**
	 * Saves the list before cancelling the timer; the null check lets this run twice or before
	 * start. Running workers are not stopped here.
	 */
	public void shutdown() {
		Timber.d("stoping upload manager ...");
		saveUploadList();
		if (_retryCounter != null) {
			_retryCounter.cancel();
			_retryCounter = null;
		}

	}

	/**
	 * The cache file holds an ArrayList of encrypted strings, each one serialized job. Every
	 * restored job goes through addJob, which skips a path already listed and rewrites the cache
	 * after each addition. A failure while reading or decoding ends the restore there, keeping the
	 * jobs restored so far.
	 */
	@SuppressWarnings("unchecked")
	private void loadUploadList() {
		Timber.d("restoring upload manager state...");
		File cachefile = new File(FileSystemLocations.getUploaderCacheFilePath());
		if (cachefile.exists())
			try {
				List<String> pendingJobsToStart = new ArrayList<String>();
				// The empty list is replaced by what was read; content that is not a list of
				// strings fails a cast here or in the loop and is caught below.
				pendingJobsToStart = (ArrayList<String>) FileSystemOperations.readObjectFile(cachefile);
				for (String serializedJob : pendingJobsToStart) {
					UploadFileJob job = new UploadFileJob();
					String deserializedJob = FileProtector.decryptStringValue(serializedJob);
					Timber.d("restoringjob:" + deserializedJob);
					job.deserializeJob(FileProtector.decryptStringValue(serializedJob));
					addJob(job);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

	}

	/**
	 * Deletes the cache file, drops listeners and zeroes the count. Workers already running are
	 * not cancelled, and lists returned earlier by getjobs keep pointing at the old contents.
	 */
	public void clear() {
		Timber.d("clearing upload file manager state...");
		try {
			synchronized (_jobCounterLock) {
				File cachefile = new File(FileSystemLocations.getUploaderCacheFilePath());
				Timber.d("clearing upload file manager state... deleting cache file => " + cachefile.delete());
				_pendingJobs = new ArrayList<UploadFileJob>();
				_filesForUploading = new ArrayList<String>();
				_registeredProgressListeners = new ArrayList<UploadManagerProgressListener>();
				_numberOfActiveJobs = 0;
			}

			Timber.d("clearing upload file manager state... success");
		} catch (Exception ex) {

			if (CompilationConfiguration.isLoggingEnabled()) {
				ex.printStackTrace();
			}
			Timber.d("clearing upload file manager state... failed");

		}
	}

	/**
	 * Each job is serialized and encrypted while the lock is held, and the file is written after
	 * it is released; an empty list still writes a file, so the next load restores nothing.
	 */
	private void saveUploadList() {
		Timber.d("saving upload manager state...");
		try {
			List<String> pendingJobsToSave = new ArrayList<String>();
			synchronized (_jobCounterLock) {
				for (UploadFileJob job : _pendingJobs) {
					String serializedJob = job.serializeJob();
					pendingJobsToSave.add(FileProtector.encryptStringValue(serializedJob));

					Timber.d("saving job:" + serializedJob);
				}
			}

			File cachefile = new File(FileSystemLocations.getUploaderCacheFilePath());
			FileSystemOperations.writeObjectFile(cachefile, pendingJobsToSave);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false only when a completed job for the same path is met; otherwise true, including
	 * for a null job. A new path is registered, counted on the upload badge, scheduled and
	 * persisted. For a path already listed, the new job is attached with addExtraJob to each
	 * unfinished job whose path matches ignoring case.
	 */
	public boolean addJob(UploadFileJob job) {
		boolean result = true;
		if (job != null)
			if (!_filesForUploading.contains(job.getFilePath())) {

				job.setManager(UploadFileManager.this);
				_pendingJobs.add(job);
				_filesForUploading.add(job.getFilePath());
				BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).increaseBadge("upload_items_badge");
				scheduleJob(job);
				saveUploadList();

			} else {
				// if this job exists in pending job list, then
				// it is an additional job, so it is attached
				// to the existing job

				Timber.d("addJob() : the file is already in the upload list...");
				// locate the job

				synchronized (_jobCounterLock) {
					for (UploadFileJob pendingJob : _pendingJobs)
						if (StringUtils.equalsIgnoreCase(pendingJob.getFilePath(), job.getFilePath())) {
							if (pendingJob.isCompleted()) {
								Timber.d("addJob() : the file is already in the upload list and it is completed.");
								return false;
							} else {
								Timber.d("addJob() : the file is already in the upload list but it is still on going...");
								pendingJob.addExtraJob(job);
								saveUploadList();
							}
						}
				}

			}

		return result;

	}

	/**
	 * A slot is taken before the task starts, and only for a job that is not completed. From
	 * Honeycomb on, plain execute runs AsyncTasks one after another, so the thread pool executor
	 * is used to let the three slots run in parallel.
	 */
	@SuppressLint("NewApi")
	private void scheduleJob(UploadFileJob job) {

		if (!job.isCompleted())
			synchronized (_jobCounterLock) {
				Timber.d("scheduleJob()" + String.format("into lock - active jobs %d - runs on thread %s", _numberOfActiveJobs, Thread.currentThread().getName()));
				if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS) {
					_numberOfActiveJobs++;
					Timber.d("scheduling job for file:" + FilenameUtils.getName(job.getFilePath()));
					FileUploadWorker uploadWorker = new FileUploadWorker();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						uploadWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UploadFileJob[] { job });
					else
						uploadWorker.execute(new UploadFileJob[] { job });
				}
			}
	}

	/**
	 * Releases one slot and starts the first job in list order that reports being in the queue.
	 * Example: with three active, a finishing job drops the count to two, and the first queued job
	 * brings it back to three.
	 */
	private void scheduleNextJob() {
		Timber.d("scheduleNextJob() runs on thread:" + Thread.currentThread().getName());
		synchronized (_jobCounterLock) {
			Timber.d("scheduleNextJob()" + String.format("into lock - active jobs %d - runs on thread %s", _numberOfActiveJobs, Thread.currentThread().getName()));
			if (_numberOfActiveJobs > 0)
				_numberOfActiveJobs--;

			for (UploadFileJob job : _pendingJobs)
				if (job.isInQueue()) {
					scheduleJob(job);
					break;
				}
		}

	}

	/**
	 * Only in-progress or waiting jobs are paused; the slot count is not changed here.
	 */
	public void pauseJob(UploadFileJob job) {
		Timber.d("pausing job for file:" + FilenameUtils.getName(job.getFilePath()));
		if (job.isInProgress() || job.isInWaiting())
			job.pause();
	}

	/**
	 * Paused, cancelled or failed jobs go to scheduleJob, and the worker calls job.resume; with
	 * all slots busy nothing happens.
	 */
	public void resumeJob(UploadFileJob job) {
		Timber.d("resuming job for file:" + FilenameUtils.getName(job.getFilePath()));
		if (job.isPaused() || job.isCancelled() || job.isFailed()) {
			scheduleJob(job);

		}
	}

	/**
	 * Other states are ignored, and the slot count is not changed here.
	 */
	public void stopJob(UploadFileJob job) {
		Timber.d("stoping job for file:" + FilenameUtils.getName(job.getFilePath()));
		if (job.isInProgress() || job.isPaused() || job.isInWaiting())
			job.cancel();
	}

	/**
	 * Active jobs only get delete; failed or queued ones also get acceptStopUploadCommand. For a
	 * dependency job, every job sharing its dependent item id, ignoring case, is handled the same
	 * way, and the pending item is then dropped from PendingItemDependencyManager.
	 */
	public void deleteJob(UploadFileJob job) {
		Timber.d("deleting job for file:" + FilenameUtils.getName(job.getFilePath()));

		if (!job.isDependency()) {
			if (job.isActive()) {
				Timber.d("found non-dependent active job for file:" + FilenameUtils.getName(job.getFilePath()));
				job.delete();

			}

			else if (job.isFailed() || job.isInQueue()) {
				Timber.d("found non-dependent failed/queued job for file:" + FilenameUtils.getName(job.getFilePath()));
				job.delete();
				job.acceptStopUploadCommand();

			}
		} else {
			// Matches are copied out under the lock and acted on after it is released, so delete
			// and acceptStopUploadCommand never run while _pendingJobs is being walked.
			List<UploadFileJob> jobsToDelete = new ArrayList<UploadFileJob>();
			synchronized (_jobCounterLock) {
				for (UploadFileJob pendingJob : _pendingJobs) {

					Timber.d("checkign active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
					if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), job.getDependentItemId())) {
						jobsToDelete.add(pendingJob);
					}

				}
			}

			for (UploadFileJob pendingJob : jobsToDelete) {
				Timber.d("checking active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), job.getDependentItemId())) {
					if (pendingJob.isActive()) {
						Timber.d("found active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
						pendingJob.delete();

					}

					else if (pendingJob.isFailed() || pendingJob.isInQueue()) {
						Timber.d("found failed/queued job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
						pendingJob.delete();
						pendingJob.acceptStopUploadCommand();

					}
				}
			}
			PendingItemDependencyManager.getInstance().removePendingItem(job.getDependentItemId());

		}
	}

	public void pauseAllJobs() {
		Timber.d("pausing all jobs");
		synchronized (_jobCounterLock) {
			for (UploadFileJob job : _pendingJobs) {
				if (job.isInProgress()) {
					job.pause();
				}
			}
		}
	}

	/**
	 * Capacity is checked before each job, and scheduleJob takes the slot. Example: with one
	 * active job, only the first two paused jobs resume, and the rest stay paused.
	 */
	public void resumeAllJobs() {
		Timber.d("resuming all jobs");
		synchronized (_jobCounterLock) {
			for (UploadFileJob job : _pendingJobs) {
				if (job.isPaused()) {
					if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS) {
						job.resume();
						scheduleJob(job);
					}
				}
			}
		}
	}

	/**
	 * Failed or queued jobs also get acceptStopUploadCommand; the slot count is left as is.
	 */
	public void stopAllJobs() {
		Timber.d("stoping all jobs");
		synchronized (_jobCounterLock) {
			for (UploadFileJob job : _pendingJobs) {

				if (job.isActive()) {
					job.cancel();
				} else if (job.isFailed() || job.isInQueue()) {
					job.cancel();
					job.acceptStopUploadCommand();
				}

			}
		}
	}

	/**
	 * Run by the retry timer. Cancelled or failed jobs restart while slots remain, and the others
	 * are requeued so scheduleNextJob can start them later. Example: with two active and three
	 * failed jobs, the first restarts and fills the third slot, and the other two are requeued.
	 */
	public void restartAllJobs() {
		Timber.d("restarting all jobs");
		synchronized (_jobCounterLock) {
			for (UploadFileJob job : _pendingJobs) {

				if (job.isCancelled() || job.isFailed()) {
					if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS) {
						job.resume();
						scheduleJob(job);
					} else
						job.reQueue();
				}

			}
		}
	}

	/**
	 * A null job or one not in the list is ignored, so a second call for the same job changes
	 * nothing; otherwise the job leaves both lists, the list is saved and the badge drops by one.
	 */
	public void removeCompletedjob(UploadFileJob job) {
		if (job != null) {
			Timber.d("removing Completed job...");
			synchronized (_jobCounterLock) {
				if (_pendingJobs.contains(job)) {
					Timber.d("Completed job removed...");

					_pendingJobs.remove(job);
					_filesForUploading.remove(job.getFilePath());
					saveUploadList();
					job.removeFileIfRequired();
					BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("upload_items_badge");

				}
			}
		}
	}

	/**
	 * Deletes the file at the job's path on the device and, only if that succeeds, drops its
	 * absolute path from the local index and cache; a missing file changes nothing, and exceptions
	 * are swallowed.
	 */
	public void deleteRemoteFile(UploadFileJob job) {
		File fileToDelete = new File(job.getFilePath().toString());
		if (fileToDelete.exists()) {
			try {
				if (fileToDelete.delete()) {
					LocalFileIndexer.getInstance().deleteFile(fileToDelete.getAbsolutePath());
					LocalFileCache.getInstance().deleteFile(fileToDelete.getAbsolutePath());

				}

			} catch (Exception ex) {
			}

		}
	}

	/**
	 * when delete an item from list (rubbish etc) we should remove the jobs from upload process
	 * 
	 * @param itemUUID the id of the item whose jobs are removed
	 */
	public void removeJobsFromAction(String itemUUID) {

		List<UploadFileJob> jobsToDelete = new ArrayList<UploadFileJob>();
		// Set when a completed job is removed, so listeners refresh once after the loop rather
		// than once per job.
		boolean uiRefreshRequired = false;

		Timber.d("removeJobsFromAction() will remove jobs for this pending item:" + itemUUID + " pending items size is " + String.valueOf(_pendingJobs.size()));
		synchronized (_jobCounterLock) {
			for (UploadFileJob pendingJob : _pendingJobs) {

				Timber.d("checking active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID)) {
					jobsToDelete.add(pendingJob);
				}

			}
		}

		// Unlike deleteJob, completed jobs are removed here directly, and the
		// PendingItemDependencyManager entry is not touched.
		for (UploadFileJob pendingJob : jobsToDelete) {
			Timber.d("checking active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
			if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID)) {
				if (pendingJob.isActive()) {
					Timber.d("found active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
					pendingJob.delete();
				} else if (pendingJob.isFailed() || pendingJob.isInQueue()) {
					Timber.d("found failed/queued job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
					pendingJob.delete();
					pendingJob.acceptStopUploadCommand();
				} else if (pendingJob.isCompleted()) {
					Timber.d("found completed job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
					removeCompletedjob(pendingJob);
					uiRefreshRequired = true;

				}
			}
		}

		if (uiRefreshRequired) {
			notifyListenersToRefresh();

		}

	}

	/**
	 * Several jobs can share one dependent item id; only the first in list order is returned, or
	 * null if none match ignoring case.
	 */
	public UploadFileJob findJobByUUID(String itemUUID) {
		synchronized (_jobCounterLock) {
			
			for (UploadFileJob pendingJob : _pendingJobs) {
				Timber.d("checking active job for file:" + FilenameUtils.getName(pendingJob.getFilePath()));
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID)) {
					return pendingJob;
				}
				
			}

			return null;
		}
	}

	/**
	 * Runs on whichever thread the job reports from and walks the listeners without the lock. Each
	 * call for a completed or failed job releases one slot and may start the next queued job.
	 */
	public void publishProgress(UploadFileJob job) {
		Timber.d("publishProgress - runs on thread:" + Thread.currentThread().getName());

		for (UploadManagerProgressListener listener : _registeredProgressListeners) {
			listener.publishProgress(job);
		}
		if (job.isCompleted() && job.isDependency()) {
			PendingItemDependencyManager.getInstance().dependencyFinished(job);
		}

		if (job.isCompleted() || job.isFailed()) // if finished then we should initiate upload for the next in
													// line
			scheduleNextJob();

	}

	/**
	 * Replaces the stored element equal to job with job itself and saves the list; jobs not in the
	 * list are not saved.
	 */
	public void updateJobStatus(UploadFileJob job) {
		synchronized (_jobCounterLock) {
			Timber.d("updateJobStatus() job:" + job.getFilePath());
			if (_pendingJobs.contains(job)) {
				Timber.d("updateJobStatus() status: " + _pendingJobs.get(_pendingJobs.indexOf(job)).getUploadStatus() + "-> " + job.getUploadStatus());
				_pendingJobs.set(_pendingJobs.indexOf(job), job);
				saveUploadList();

			}
		}

	}

	/**
	 * The slot is released and the next queued job started whether or not the job was deleted.
	 */
	public void cancelCommandAccepted(UploadFileJob uploadFileJob) {
		Timber.d("cancelCommandAccepted() job:" + uploadFileJob.getFilePath());
		if (uploadFileJob.isDeleted()) {
			Timber.d("job is deleted");
			removeCompletedjob(uploadFileJob);

			notifyListenersToRefresh();
		}
		scheduleNextJob();

	}

	private void notifyListenersToRefresh() {
		Timber.d("notifying listeners...");

		for (UploadManagerProgressListener listener : _registeredProgressListeners) {
			listener.refreshJobList();
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see later changes until clear replaces it.
	 */
	public List<UploadFileJob> getjobs() {
		return _pendingJobs;
	}

	/**
	 * Adding the same listener twice has no effect; publishProgress and notifyListenersToRefresh
	 * walk this list without the lock.
	 */
	public void registerProgressListener(UploadManagerProgressListener progressListener) {
		if (!_registeredProgressListeners.contains(progressListener))
			_registeredProgressListeners.add(progressListener);

	}

	public void unregisterProgressListener(UploadManagerProgressListener progressListener) {
		if (_registeredProgressListeners.contains(progressListener))
			_registeredProgressListeners.remove(progressListener);
	}

	/**
	 * Runs one job per task on a background thread and builds the upload URL from configuration
	 * variables each time; with no onPostExecute defined, the Boolean result goes unused in this
	 * class.
	 */
	private class FileUploadWorker extends AsyncTask<UploadFileJob, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(UploadFileJob... params) {

			UploadFileJob job = params[0];

			String uploadServiceUrl = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=uploadfile",
					VariablesPool.getInstance());

			// Called on the worker thread just before the upload call, which blocks until the
			// service returns.
			job.resume();

			return CitronGoServicesProvider.getInstance().uploadFileToService(uploadServiceUrl, job);

		}
	}

	/**
	 * Jobs are scanned only when the exact path is already registered; the result is true only if
	 * the first job matching ignoring case is not completed.
	 */
	public boolean isFileInUploadList(String filePath) {

		boolean result = false;

		if (_filesForUploading.contains(filePath)) {
			synchronized (_jobCounterLock) {
				for (UploadFileJob job : _pendingJobs)
					if (StringUtils.equalsIgnoreCase(job.getFilePath(), filePath)) {
						if (!job.isCompleted()) {

							result = true;
						} else
							result = false;
						break;

					}

			}
		}
		return result;
	}

	/**
	 * publishProgress gets each per-job report, and refreshJobList is called after jobs are
	 * removed as deleted or completed.
	 */
	public interface UploadManagerProgressListener {

		public void publishProgress(UploadFileJob job);

		public void refreshJobList();

	}

	/**
	 * Each time the countdown ends it restarts failed and cancelled jobs and then starts itself
	 * again, repeating until shutdown cancels it.
	 */
	private class UploadRetryCounter extends CountDownTimer {

		public UploadRetryCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			restartAllJobs();
			start();
		}

	}

}
