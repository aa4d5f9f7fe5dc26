/*
 * Keeps a single, persisted queue of file upload jobs and runs at most three of them at once on
 * background AsyncTasks. Jobs enter through addJob, either from callers or from the encrypted
 * cache file restored by start. scheduleJob claims a slot and starts a worker. Completion, failure
 * or an accepted stop frees the slot through scheduleNextJob, which starts the next queued job. A
 * repeating three-minute timer retries cancelled and failed jobs. Every change to the job list is
 * written back to the cache file, and registered listeners are told about progress and list
 * changes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2;

import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.IUploadFileJob;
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

public class UploadFileManagerV2
{
	public final static boolean UPDATE_UI = false;
	private static UploadFileManagerV2 _instance;
	/**
	 * 3 * 60 * 1000 = 180000 ms, so the retry timer fires every three minutes.
	 */
	private static final int UPLOAD_RETRY_INTERVAL = 3 * 60 * 1000;
	/**
	 * Upper bound on _numberOfActiveJobs; scheduleJob, resumeAllJobs and restartAllJobs all
	 * compare against it before starting a worker.
	 */
	private int MAX_CONCURRENT_UPLOADS = 3;
	private UploadRetryCounterV2 _retryCounter;
	/**
	 * Monitor that guards _numberOfActiveJobs and most walks of _pendingJobs. Java monitors are
	 * reentrant, so scheduleJob can be called from code that already holds it.
	 */
	private Object _jobCounterLock = new Object();

	/**
	 * Every job still known to the manager, in insertion order, including completed ones until
	 * removeCompletedjob drops them. scheduleNextJob scans it in this order.
	 */
	private List<UploadFileJobV2> _pendingJobs = new ArrayList<UploadFileJobV2>();
	/**
	 * File paths of the jobs in _pendingJobs, kept in step with it by addJob and
	 * removeCompletedjob. Used for the quick contains checks before a full scan.
	 */
	private List<String> _filesForUploading = new ArrayList<String>();
	private List<UploadManagerProgressListenerV2> _registeredProgressListeners = new ArrayList<UploadManagerProgressListenerV2>();
	/**
	 * Count of workers started and not yet released. It is incremented only in scheduleJob and
	 * decremented only in scheduleNextJob, which never lets it drop below zero.
	 */
	private int _numberOfActiveJobs = 0;

	/**
	 * Lazily creates the single instance; synchronized so two threads calling at once cannot each
	 * build one.
	 */
	public static synchronized UploadFileManagerV2 getInstance()
	{
		if (_instance == null)
			_instance = new UploadFileManagerV2();

		return _instance;
	}

	private UploadFileManagerV2()
	{
	}

	/**
	 * Only the first call after construction or after shutdown does any work, because
	 * _retryCounter doubles as the "started" flag. Restoring the list goes through addJob, so
	 * restored jobs are scheduled right away.
	 */
	public void start()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId() + "): starting upload manager ...");

		if (_retryCounter == null)
		{
			// Read from previous state the file list
			loadUploadList();

			// Counts down 180000 ms with 5000 ms ticks; the ticks do nothing and only onFinish
			// matters.
			_retryCounter = new UploadRetryCounterV2(UPLOAD_RETRY_INTERVAL, 5 * 1000);
			_retryCounter.start();
		}

	}

	/**
	 * Persists the queue before cancelling the timer. Nulling _retryCounter lets a later start
	 * reload the list and build a new timer.
	 */
	public void shutdown()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId() + "): stoping upload manager ...");
		// Save state
		saveUploadList();

		if (_retryCounter != null)
		{
			_retryCounter.cancel();
			_retryCounter = null;
		}
	}


	@SuppressWarnings("unchecked")
	private void loadUploadList()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): restoring upload manager state...");
		File cachefile = new File(FileSystemLocations.getUploaderCacheFilePathV2());
		if (cachefile.exists())
		{
			try
			{
				List<String> pendingJobsToStart = (ArrayList<String>) FileSystemOperations.readObjectFile(cachefile);
				for (String serializedJob : pendingJobsToStart)
				{
					UploadFileJobV2 job = new UploadFileJobV2();
					String deserializedJob = FileProtector.decryptStringValue(serializedJob);
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): restoringjob:"+ deserializedJob);
					job.deserializeJob(FileProtector.decryptStringValue(serializedJob));
					addJob(job);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Deletes the cache file, then swaps in new empty lists for jobs, paths and listeners, and
	 * resets the active count to 0, all under the lock. Registered listeners are dropped as well,
	 * so screens must register again. The timer is left as it is.
	 */
	public void clear()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): clearing upload file manager state...");
		try
		{
			synchronized (_jobCounterLock)
			{
				File cachefile = new File(FileSystemLocations.getUploaderCacheFilePathV2());
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): clearing upload file manager state... deleting cache file => " + cachefile.delete());

				_pendingJobs = new ArrayList<UploadFileJobV2>();
				_filesForUploading = new ArrayList<String>();
				_registeredProgressListeners = new ArrayList<UploadManagerProgressListenerV2>();
				_numberOfActiveJobs = 0;
			}
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): clearing upload file manager state... success");
		} catch (Exception e)
		{
			if (CompilationConfiguration.isLoggingEnabled())
				e.printStackTrace();
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): clearing upload file manager state... failed");
		}
	}

	/**
	 * Snapshots the jobs into encrypted strings while holding the lock, then writes the file
	 * outside it, so file I/O does not block scheduling. Any exception is printed and the save is
	 * abandoned.
	 */
	private void saveUploadList()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): saving upload manager state...");
		try
		{

			List<String> pendingJobsToSave = new ArrayList<String>();
			synchronized (_jobCounterLock)
			{
				for (UploadFileJobV2 job : _pendingJobs)
				{
					String serializedJob = job.serializeJob();
					pendingJobsToSave.add(FileProtector.encryptStringValue(serializedJob));
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): saving job:"+ serializedJob);
				}
			}

			File cachefile = new File(FileSystemLocations.getUploaderCacheFilePathV2());
			FileSystemOperations.writeObjectFile(cachefile, pendingJobsToSave);


		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null job is ignored and still reports true. A path already listed is checked
	 * case-insensitively against the pending jobs. If that job is completed the call returns
	 * false. Otherwise the new job is attached to the running one as an extra job, the list is
	 * saved, and the call returns true. A new path is registered, counted on the upload badge,
	 * scheduled if a slot is free, and saved.
	 */
	public boolean addJob(UploadFileJobV2 job)
	{
		if (job != null)
		{
			// Check if the job exists in the job list and be sure
			// the current job is not, in a weird way, completed
			if (_filesForUploading.contains(job.getFilePath()))
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): addJob() : the file is already in the upload list...");

				synchronized (_jobCounterLock)
				{
					for (UploadFileJobV2 pendingJob : _pendingJobs)
					{
						if (StringUtils.equalsIgnoreCase(pendingJob.getFilePath(), job.getFilePath()))
						{
							if (pendingJob.isCompleted())
							{
								Timber.d("Pending upload v2 ("
										+ Thread.currentThread().getId()
										+ "): addJob() : the file is already in the upload list and it is completed.");
								return false;
							}
							else
							{
								Timber.d("Pending upload v2 ("
										+ Thread.currentThread().getId()
										+ "): addJob() : the file is already in the upload list but it is still on going...");
								pendingJob.addExtraJob(job);
								// Save the status of the list
								saveUploadList();
							}
						}
					}
				}

				return true;
			}
			else
			{
				// The job calls back into this manager, for example through publishProgress and
				// updateJobStatus, so the link must be set before it can run.
				job.setManager(this);
				_pendingJobs.add(job);
				_filesForUploading.add(job.getFilePath());

				BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).increaseBadge("upload_items_badge");

				scheduleJob(job);

				// Save the status of the list
				saveUploadList();
			}

		}
		return true;
	}

	/**
	 * Completed jobs are never restarted. When all three slots are taken, nothing happens here.
	 * The job stays in _pendingJobs and starts later through scheduleNextJob or the retry timer.
	 * Example: with _numberOfActiveJobs at 2 the count becomes 3 and a worker starts; a further
	 * call finds 3 < 3 false and starts nothing.
	 */
	private void scheduleJob(UploadFileJobV2 job)
	{
		if (!job.isCompleted())
		{
			synchronized (_jobCounterLock)
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): scheduleJob()"
						+ String.format("into lock - active jobs %d - runs on thread %s",
								_numberOfActiveJobs,
								Thread.currentThread().getName()));

				if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS)
				{
					_numberOfActiveJobs++;
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): scheduling job for file:"
							+ FilenameUtils.getName(job.getFilePath()));

					FileUploadWorkerV2 uploadWorker = new FileUploadWorkerV2();
					// From API 11 on, plain execute runs AsyncTasks one at a time, so the shared
					// thread pool is named explicitly to let up to three uploads run in parallel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						uploadWorker.executeOnExecutor(FileUploadWorkerV2.THREAD_POOL_EXECUTOR, new UploadFileJobV2[] { job });
					else
						uploadWorker.execute(new UploadFileJobV2[] { job });
				}
			}
		}
	}

	/**
	 * Releases one slot, then starts only the first job in list order that reports being queued.
	 * Each finished or stopped job therefore hands its slot to at most one waiting job.
	 */
	private void scheduleNextJob()
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): scheduleNextJob() runs on thread:"
				+ Thread.currentThread().getName());
		synchronized (_jobCounterLock)
		{
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): scheduleNextJob()"
					+ String.format("into lock - active jobs %d - runs on thread %s",
							_numberOfActiveJobs,
							Thread.currentThread().getName()));

			if (_numberOfActiveJobs > 0)
				_numberOfActiveJobs--;

			for (UploadFileJobV2 job : _pendingJobs)
			{
				if (job.isInQueue())
				{
					scheduleJob(job);
					break;
				}
			}
		}
	}

	/**
	 * Only running or waiting jobs are paused; other states are left alone.
	 */
	public void pauseJob(UploadFileJobV2 job)
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): pausing job for file:"
				+ FilenameUtils.getName(job.getFilePath()));
		if (job.isInProgress()
				|| job.isInWaiting())
			job.pause();
	}

	/**
	 * Paused, cancelled or failed jobs go through scheduleJob, so they start only if a slot is
	 * free.
	 */
	public void resumeJob(UploadFileJobV2 job)
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): resuming job for file:"
				+ FilenameUtils.getName(job.getFilePath()));
		if (job.isPaused()
				|| job.isCancelled()
				|| job.isFailed())
			scheduleJob(job);
	}

	/**
	 * Only running, paused or waiting jobs are cancelled; queued, failed and completed jobs are
	 * not touched here.
	 */
	public void stopJob(UploadFileJobV2 job)
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): stoping job for file:"
				+ FilenameUtils.getName(job.getFilePath()));
		if (job.isInProgress()
				|| job.isPaused()
				|| job.isInWaiting())
			job.cancel();
	}

	/**
	 * A job that is not a dependency is handled alone. An active job gets delete, and its worker
	 * is expected to act on it. A failed or queued job has no worker, so its stop is accepted
	 * directly. A dependency job instead affects every pending job that shares its dependent item
	 * id. Their pending items, those of the job's extra jobs and the job's own are removed from
	 * the dependency manager.
	 */
	public void deleteJob(UploadFileJobV2 job)
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): deleting job for file:"
				+ FilenameUtils.getName(job.getFilePath()));
		if (!job.isDependency())
		{
			if (job.isActive())
			{
				Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): found non-dependent active job for file:"
					+ FilenameUtils.getName(job.getFilePath()));
				
				job.delete();
			}
			else if(job.isFailed()
						|| job.isInQueue())
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): found non-dependent failed/queued job for file:"
						+ FilenameUtils.getName(job.getFilePath()));
				
				job.delete();
				
				job.acceptStopUploadCommand();
			}
		}
		else
		{
			// Matches are collected under the lock and acted on after it is released, so deleting
			// and stop acceptance run outside the lock.
			List<UploadFileJobV2> jobsToDelete = new ArrayList<UploadFileJobV2>();
			synchronized (_jobCounterLock)
			{
				for (UploadFileJobV2 pendingJob : _pendingJobs)
				{
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): checking active job for file:"
							+ FilenameUtils.getName(pendingJob.getFilePath()));
					
					if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), job.getDependentItemId()))
					{
						jobsToDelete.add(pendingJob);
					}
				}
			}
			
			for (UploadFileJobV2 pendingJob : jobsToDelete)
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): checking active job for file:"
						+ FilenameUtils.getName(pendingJob.getFilePath()));
				
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), job.getDependentItemId()))
				{
					if (pendingJob.isActive())
					{
						Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): found active job for file:"
							+ FilenameUtils.getName(pendingJob.getFilePath()));
						
						pendingJob.delete();
					}
					else if(pendingJob.isFailed()
								|| pendingJob.isInQueue())
					{
						Timber.d("Pending upload v2 ("
								+ Thread.currentThread().getId()
								+ "): found failed/queued job for file:"
								+ FilenameUtils.getName(pendingJob.getFilePath()));
						
						pendingJob.delete();
						
						pendingJob.acceptStopUploadCommand();
					}
					
					// Runs for every matched job, whatever its state, including completed or
					// paused ones that were not deleted above.
					PendingItemDependencyManagerV2.getInstance().removePendingItem(pendingJob.getDependentItemId());
				}
			}
			
			// Remove the pending items of the extra jobs
			for(IUploadFileJob uploadFileJob : job.getExtraJobs())
			{
				PendingItemDependencyManagerV2.getInstance().removePendingItem(uploadFileJob.getDependentItemId());
			}
			// Finally remove the dependent item of the job itself
			PendingItemDependencyManagerV2.getInstance().removePendingItem(job.getDependentItemId());
		}
	}
	
	/**
	 * Only jobs currently uploading are paused; waiting or queued jobs keep their state.
	 */
	public void pauseAllJobs()
	{
		Timber.d("Pending upload v2 ("
			+ Thread.currentThread().getId()
			+ "): pausing all jobs");
		
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 job : _pendingJobs)
			{
				if (job.isInProgress())
					job.pause();
			}
		}
	}
	
	/**
	 * The slot check comes before each job. Because scheduleJob raises the count, resuming stops
	 * once three are running, and the remaining paused jobs stay paused. Example: with 2 active
	 * and three paused jobs, only the first paused one in list order resumes.
	 */
	public void resumeAllJobs()
	{
		Timber.d("Pending upload v2 ("
			+ Thread.currentThread().getId()
			+ "): resuming all jobs");
		
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 job : _pendingJobs)
			{
				if (job.isPaused())
				{
					if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS)
					{
						job.resume();
						scheduleJob(job);
					}
				}
			}
		}
	}
	
	/**
	 * Running jobs are only cancelled, and their workers are expected to confirm. Failed or queued
	 * jobs are both cancelled and confirmed here, since no worker will do it. Paused and completed
	 * jobs are not touched.
	 */
	public void stopAllJobs()
	{
		Timber.d("Pending upload v2 ("
			+ Thread.currentThread().getId()
			+ "): stoping all jobs");
		
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 job : _pendingJobs)
			{
				if (job.isActive())
				{
					job.cancel();
				}
				else if (job.isFailed() 
							|| job.isInQueue())
				{
					// Jobs that are not running also need the stop command accepted
					job.cancel();
					job.acceptStopUploadCommand();
				}
			}
		}
	}

	/**
	 * Called by the retry timer every three minutes. Cancelled or failed jobs restart while slots
	 * remain. Once the limit is reached, they are requeued so that scheduleNextJob can start them
	 * as running uploads finish. Example: with 3 active, a failed job is requeued instead of
	 * started.
	 */
	public void restartAllJobs()
	{
		Timber.d("Pending upload v2 ("
			+ Thread.currentThread().getId()
			+ "): restarting all jobs");
		
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 job : _pendingJobs)
			{
				// Only for jobs that have been cancelled or have failed
				if (job.isCancelled()
						|| job.isFailed())
				{
					if (_numberOfActiveJobs < MAX_CONCURRENT_UPLOADS)
					{
						job.resume();
						scheduleJob(job);
					} else
					{
						// No free upload slot, put the job back in the queue
						job.reQueue();
					}
				}
			}
		}
	}

	/**
	 * Drops any listed job, not only completed ones; cancelCommandAccepted also uses it for
	 * deleted jobs. The job is removed from both lists and the list is saved. The local file is
	 * removed if required and the badge count goes down. A job not in the list changes nothing.
	 */
	public void removeCompletedjob(UploadFileJobV2 job)
	{
		if (job != null)
		{
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): removing Completed job...");
				synchronized (_jobCounterLock)
				{
					if (_pendingJobs.contains(job))
					{
						Timber.d("Pending upload v2 ("
								+ Thread.currentThread().getId()
								+ "): Completed job removed...");
						_pendingJobs.remove(job);
						_filesForUploading.remove(job.getFilePath());
						
						// Save the status of the list
						saveUploadList();
						
						// Delete the local file based on the settings
						job.removeFileIfRequired();
						
						// Decrease the badge of the main menu item
						BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("upload_items_badge");
					}
				}
		}
	}

	/**
	 * Works on the local file at the job's path. It is removed from the file indexer and the local
	 * cache only if the delete succeeds. A missing file is skipped, and exceptions are swallowed.
	 */
	public void deleteRemoteFile(UploadFileJobV2 job)
	{
		final File fileToDelete = new File(job.getFilePath().toString());
		if (fileToDelete.exists())
		{
			try
			{
				if (fileToDelete.delete())
				{
					LocalFileIndexer.getInstance().deleteFile(fileToDelete.getAbsolutePath());
					LocalFileCache.getInstance().deleteFile(fileToDelete.getAbsolutePath());
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Finds every pending job whose dependent item id matches itemUUID, ignoring case, and handles
	 * each by state. Active jobs are deleted, failed or queued ones are deleted and stopped, and
	 * completed ones are removed at once. Listeners are refreshed only when a completed job was
	 * removed, since other jobs leave the list later through cancelCommandAccepted.
	 */
	public void removeJobsFromAction(String itemUUID)
	{
		List<UploadFileJobV2> jobsToDelete = new ArrayList<UploadFileJobV2>();
		
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): removeJobsFromAction() will remove jobs for this pending item:"
				+ itemUUID
				+ " pending items size is "+ String.valueOf(_pendingJobs.size()));
		
		// Find the items that are associated with this pending item
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 pendingJob : _pendingJobs)
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): checking active job for file:"
						+ FilenameUtils.getName(pendingJob.getFilePath()));
				
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID))
				{
					jobsToDelete.add(pendingJob);
				}
			}
		}
		
		// Now based on the state of each job take the proper action
		boolean uiRefreshRequired = false;
		for (UploadFileJobV2 pendingJob : jobsToDelete)
		{
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): checking active job for file:"
					+ FilenameUtils.getName(pendingJob.getFilePath()));
			
			if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID))
			{
				if (pendingJob.isActive())
				{
					Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): found active job for file:"
						+ FilenameUtils.getName(pendingJob.getFilePath()));
					
					pendingJob.delete();
				}
				else if(pendingJob.isFailed()
							|| pendingJob.isInQueue())
				{
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): found failed/queued job for file:"
							+ FilenameUtils.getName(pendingJob.getFilePath()));
					
					pendingJob.delete();
					
					pendingJob.acceptStopUploadCommand();
				}
				else if(pendingJob.isCompleted())
				{
					Timber.d("Pending upload v2 ("
							+ Thread.currentThread().getId()
							+ "): found completed job for file:"
							+ FilenameUtils.getName(pendingJob.getFilePath()));
					
					removeCompletedjob(pendingJob);
					
					uiRefreshRequired = true;
				}
			}
		}
		
		if(uiRefreshRequired)
			notifyListenersToRefresh();
	}
	
	/**
	 * Returns the first job in list order whose dependent item id matches, ignoring case, or null
	 * if none does.
	 */
	public UploadFileJobV2 findJobByUUID(String itemUUID)
	{
		synchronized (_jobCounterLock)
		{
			for (UploadFileJobV2 pendingJob : _pendingJobs)
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): checking active job for file:"
						+ FilenameUtils.getName(pendingJob.getFilePath()));
				
				if (StringUtils.equalsIgnoreCase(pendingJob.getDependentItemId(), itemUUID))
				{
					return pendingJob;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on whatever thread calls it and passes the job to each listener. Completing a
	 * dependency is reported to the dependency manager. A completed or failed job frees its slot
	 * through scheduleNextJob, so each of those reports must come only once per run, or the count
	 * drops twice.
	 */
	public void publishProgress(UploadFileJobV2 job)
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): publishProgress - runs on thread:"
				+ Thread.currentThread().getName());
		
		for (UploadManagerProgressListenerV2 listener : _registeredProgressListeners)
		{
			listener.publishProgress(job);
		}
		
		// If this is a dependency, update the completed jobs
		if(job.isCompleted()
				&& job.isDependency())
		{
			PendingItemDependencyManagerV2.getInstance().dependencyFinished(job);
		}
		
		if (job.isCompleted()
				|| job.isFailed())
			scheduleNextJob();
	}

	/**
	 * Finds the stored entry by equality and puts the passed instance in its place. The log line
	 * shows the old status next to the new one, and the list is saved. Jobs not in the list are
	 * ignored.
	 */
	public void updateJobStatus(UploadFileJobV2 job)
	{
		synchronized (_jobCounterLock)
		{
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): updateJobStatus() job:" + job.getFilePath());

			if (_pendingJobs.contains(job))
			{
				Timber.d("Pending upload v2 ("
						+ Thread.currentThread().getId()
						+ "): updateJobStatus() status: "
						+ _pendingJobs.get(_pendingJobs.indexOf(job)).getUploadStatus()
						+ "-> "
						+ job.getUploadStatus());

				_pendingJobs.set(_pendingJobs.indexOf(job), job);

				// Save the status of the list
				saveUploadList();
			}
		}
	}
	
	/**
	 * Called once a stop is confirmed. The slot is always handed on, whether or not the job was
	 * deleted. Deleted jobs are also removed from the list, and listeners are asked to refresh.
	 */
	public void cancelCommandAccepted(UploadFileJobV2 uploadFileJob) 
	{
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): cancelCommandAccepted() job:" + uploadFileJob.getFilePath());
		
		// A deleted job is also removed from the upload list
		if(uploadFileJob.isDeleted())
		{
			Timber.d("Pending upload v2 ("
					+ Thread.currentThread().getId()
					+ "): job is deleted");
			
			// Also remove it from the pending items
			removeCompletedjob(uploadFileJob);
			
			notifyListenersToRefresh();
		}
		
		// If queued jobs are found try to start them
		scheduleNextJob();
	}
	
	private void notifyListenersToRefresh() {
		Timber.d("Pending upload v2 ("
				+ Thread.currentThread().getId()
				+ "): notifying listeners...");
		
		// Listener callbacks run on the caller's thread, with no lock held.
		for (UploadManagerProgressListenerV2 listener : _registeredProgressListeners)
		{
			listener.refreshJobList();
		}
	}
	
	/**
	 * Returns the live internal list rather than a copy, so callers see later changes and must not
	 * change it themselves.
	 */
	public List<UploadFileJobV2> getjobs()
	{
		return _pendingJobs;
	}

	/**
	 * Adds a listener only if it is not already registered, so no listener gets duplicate
	 * callbacks.
	 */
	public void registerProgressListener(UploadManagerProgressListenerV2 progressListener)
	{
		if (!_registeredProgressListeners.contains(progressListener))
			_registeredProgressListeners.add(progressListener);
	}

	public void unregisterProgressListener(UploadManagerProgressListenerV2 progressListener)
	{
		if (_registeredProgressListeners.contains(progressListener))
			_registeredProgressListeners.remove(progressListener);
	}

	/**
	 * publishProgress receives each job update; refreshJobList is called when jobs leave the list.
	 */
	public interface UploadManagerProgressListenerV2
	{
		public void publishProgress(UploadFileJobV2 job);
		public void refreshJobList();
	}

	/** Runs upload code on a separate thread */
	private class FileUploadWorkerV2 extends AsyncTask<UploadFileJobV2, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(UploadFileJobV2... params)
		{
			// Each worker is started with exactly one job, so only the first parameter is used.
			UploadFileJobV2 job = params[0];
			
			// The service address is built by resolving configuration variables for the scheme and
			// server into the template on every run.
			String uploadServiceUrl = VariableResolver.getInstance().resolveVariables(
					"${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=uploadfile",
					VariablesPool.getInstance());

			// Sets the job running again before the upload starts. The Boolean result is returned
			// to the AsyncTask, and this class does not override onPostExecute.
			job.resume();
			return CitronGoServicesProvider.getInstance().uploadFileToService(uploadServiceUrl, job);
		}
	}

	/** A simple timer to retry the uploads */
	private class UploadRetryCounterV2 extends CountDownTimer
	{
		public UploadRetryCounterV2(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		/**
		 * Restarts the failed and cancelled jobs, then starts the same countdown again, so the
		 * timer repeats until shutdown cancels it.
		 */
		@Override
		public void onFinish()
		{
			restartAllJobs();
			start();
		}
	}

	/**
	 * Returns true if the file is in the upload list and its job is not completed
	 * @param filePath the path of the file
	 */
	public boolean isFileInUploadList(String filePath)
	{
		// The contains check is exact and skips the scan for unknown paths. The scan then matches
		// ignoring case, and the first matching job decides the result.
		if (_filesForUploading.contains(filePath))
		{
			synchronized (_jobCounterLock)
			{
				for (UploadFileJobV2 job : _pendingJobs)
				{
					if (StringUtils.equalsIgnoreCase(job.getFilePath(), filePath))
						return !job.isCompleted();
				}
			}
		}

		return false;
	}
}
