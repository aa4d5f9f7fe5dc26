/*
 * Shows the upload manager's jobs in a list, one row per job with its file name, progress bar,
 * percentage, status text and uploaded/total bytes. Bulk actions come from the options menu, and
 * per-job actions come from a long-press context menu. Both are passed to the shared
 * UploadFileManagerV2 instance. The fragment keeps its own copy of the job list behind a lock, and
 * registers as a progress listener from activity creation until destroy. Manager callbacks post
 * their work to the UI thread, where they update that copy and notify the adapter. Pause, stop and
 * delete on a job that reports isDependency first ask for confirmation in a dialog.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.FileUploadOverViewStrip;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileJobV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;
import java.util.List;

public class PendingUploadsForAppZone extends ListFragment implements UploadFileManagerV2.UploadManagerProgressListenerV2
{
	/**
	 * Local copy of the manager's jobs and the list that backs the adapter. It is null until
	 * onActivityCreated. Code that changes it holds jobsListLock.
	 */
	private List<UploadFileJobV2> jobs;
	private FileUploadsAdapter uploadListAdapter = null;
	/**
	 * Lock shared by clearAllCompletedUploads, removeFromList, refresh, updateJobStatus and
	 * refreshJobList, so their changes to jobs and the adapter notifications in refresh do not
	 * interleave.
	 */
	private Object jobsListLock = new Object();
	/**
	 * Set when the context menu is built and read when one of its items is clicked, so the click
	 * acts on the row that was long-pressed.
	 */
	private UploadFileJobV2 _contextMenuJob;

	public static final PendingUploadsForAppZone newInstance()
	{
		return new PendingUploadsForAppZone();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this flag the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.setEmptyText(getString(R.string.list_pending_uploads_empty));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The job list is copied here. Later changes in the manager only appear after
		// publishProgress or refreshJobList updates this copy.
		jobs = new ArrayList<UploadFileJobV2>( UploadFileManagerV2.getInstance().getjobs() );

		uploadListAdapter = new FileUploadsAdapter(getActivity(), R.layout.native_page_file_uploads_progress_list_row, jobs);

		setListAdapter(uploadListAdapter);
		getListView().setOnCreateContextMenuListener(_contextMenuCreateListener);

		uploadListAdapter.notifyDataSetChanged();

		// Registration comes after the adapter exists, because every callback ends by notifying
		// uploadListAdapter.
		UploadFileManagerV2.getInstance().registerProgressListener(this);

	}

	@Override
	public void onDestroy()
	{
		// Unregisters so the manager stops calling back. A callback that is already queued after
		// the fragment detaches is dropped by runOnUiThreadWhileAttached.
		UploadFileManagerV2.getInstance().unregisterProgressListener(this);
		FileUploadOverViewStrip.getInstance().exitingUploadProgressPage();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.upload_items, menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The result stays true for the six known menu ids and becomes false otherwise, so unknown
		// items fall through to other handlers.
		boolean handled = true;

		if (item.getItemId() == R.id.menu_pending_uploads_refresh)
		{
			refresh();
		}
		else if (item.getItemId() == R.id.menu_pending_uploads_clear_completed)
		{
			clearAllCompletedUploads();
		}
		else if (item.getItemId() == R.id.menu_pending_uploads_start_all)
		{
			restartUploads();
		}
		else if (item.getItemId() == R.id.menu_pending_uploads_stop_all)
		{
			stopUploads();
		}
		else if (item.getItemId() == R.id.menu_pending_uploads_pause_all)
		{
			pauseAllUploads();
		}
		else if (item.getItemId() == R.id.menu_pending_uploads_resume_all)
		{
			resumeAllUploads();
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Tries to remove completed uploads from the management system.
	 */
	private void clearAllCompletedUploads()
	{
		synchronized (jobsListLock)
		{
			// Matches are collected first and removed after the loop, because removing from jobs
			// while iterating over it would throw ConcurrentModificationException.
			ArrayList<UploadFileJobV2> completedJobs = new ArrayList<UploadFileJobV2>();
			for (UploadFileJobV2 job : jobs)
			{
				if (job.isCompleted())
				{
					completedJobs.add(job);
					UploadFileManagerV2.getInstance().removeCompletedjob(job);
				}
			}

			// The adapter is redrawn only if at least one completed job was found.
			if (completedJobs.size() > 0)
			{
				jobs.removeAll(completedJobs);
				refresh();
			}
		}
	}

	private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener()
	{

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int clickedPosition = itemInfo.position;

			// Guards against a position outside the adapter's current range, for example when the
			// list shrank before the menu opened. In that case no menu items are added.
			if( clickedPosition < 0 || clickedPosition >= uploadListAdapter.getCount() )
				return;
			
			final UploadFileJobV2 selectedJob = uploadListAdapter.getItem(clickedPosition);
			_contextMenuJob = selectedJob;

			menu.setHeaderTitle("Select action");

			// Pause and Resume entries are added only when _addPauseJobMenus is true, and that
			// field is initialised to false.
			if (_addPauseJobMenus)
			{
				if (selectedJob.isInProgress() || selectedJob.isInWaiting())
				{
					// The item ids 1 to 6 here must match the cases in
					// _contextMenuItemClickListener.
					MenuItem pauseFileItem = menu.add(0, 1, 1, "Pause");
					pauseFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
				}

				if (selectedJob.isPaused())
				{
					MenuItem resumeFileItem = menu.add(0, 2, 2, "Resume");
					resumeFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
				}
			}

			if (selectedJob.isInProgress() || selectedJob.isPaused() || selectedJob.isInWaiting())
			{
				MenuItem stopFileItem = menu.add(0, 3, 3, "Stop");
				stopFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			}

			if (selectedJob.isFailed() || selectedJob.isCancelled())
			{
				MenuItem startFileItem = menu.add(0, 4, 4, "Start");
				startFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			}

			// A job that reports only isCompleted gets just "Clear". A job that reports only
			// isFailed gets "Start" and "Delete".
			if (selectedJob.isCompleted())
			{
				MenuItem clearFileItem = menu.add(0, 5, 5, "Clear");
				clearFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			}
			
			if (!selectedJob.isCompleted() && !selectedJob.isDeleting())
			{
				MenuItem deleteFileItem = menu.add(0, 6, 6, "Delete");
				deleteFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			}
		}
	};

	// Contextual menu item click listener
	private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem menuitem)
		{
			AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();

			// The job comes from the same long-press that built the menu.
			final UploadFileJobV2 selectedJob = _contextMenuJob;

			switch (menuitem.getItemId())
			{
			// Start (4) and Resume (2) both call resumeJob on the manager.
			case 1: // Pause
				pauseJob(selectedJob);
				break;
			case 2: // Resume
				UploadFileManagerV2.getInstance().resumeJob(selectedJob);
				break;
			case 3: // Stop
				stopJob(selectedJob);
				break;
			case 4: // Start
				UploadFileManagerV2.getInstance().resumeJob(selectedJob);
				break;
			case 5: // Clear
				// Clear drops the job from both the local list and the manager.
				removeFromList(selectedJob);
				break;
			case 6: // Delete
				deleteJob(selectedJob);
				break;
			default:
				break;
			}

			return true;
		}
	};
	
	
	protected void deleteJob(final UploadFileJobV2 selectedJob)
	{
		// A job that is not a dependency is deleted at once. Otherwise deletion waits for the user
		// to confirm the dialog, and a dismissal without confirmation leaves the job alone.
		if(!selectedJob.isDependency())
		{
			UploadFileManagerV2.getInstance().deleteJob(selectedJob);
			
		}
		else
		{
			final String warningMessage = getActivity().getResources().getString(R.string.DELETE_UPLOADING_DEPENDENCY_WARNING);
			
			RuntimeDialogs.OnDismissListener dismissListener  = new RuntimeDialogs.OnDismissListener() {
				@Override
				public void onConfirmDialogDismiss(boolean confirmed) 
				{
					if (confirmed)
					{
						UploadFileManagerV2.getInstance().deleteJob(selectedJob);
					}
				}
				
				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication){}
				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {}
				@Override
				public void onDialogCancelled() {}
			};
			
			RuntimeDialogs.displayConfirmation(getActivity(),
					getActivity().getResources().getString(R.string.PLEASE_CONFIRM),
					warningMessage,
					dismissListener,
					true);
			
		}
		
	}
	

	protected void pauseJob(final UploadFileJobV2 selectedJob)
	{
		// Same flow as deleteJob: immediate for ordinary jobs, and behind a confirmation dialog
		// for dependencies.
		if(!selectedJob.isDependency())
		{
			UploadFileManagerV2.getInstance().pauseJob(selectedJob);
			
		}
		else
		{
			final String warningMessage = getActivity().getResources().getString(R.string.PAUSE_UPLOADING_DEPENDENCY_WARNING);
			
			RuntimeDialogs.OnDismissListener dismissListener  = new RuntimeDialogs.OnDismissListener() {
				@Override
				public void onConfirmDialogDismiss(boolean confirmed) 
				{
					if (confirmed)
					{
						UploadFileManagerV2.getInstance().pauseJob(selectedJob);
					}
				}
				
				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication){}
				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {}
				@Override
				public void onDialogCancelled() {}
			};
			
			RuntimeDialogs.displayConfirmation(getActivity(),
					getActivity().getResources().getString(R.string.PLEASE_CONFIRM),
					warningMessage,
					dismissListener,
					true);
			
		}
		
	}

	private boolean _addPauseJobMenus = false;

	private void stopJob(final UploadFileJobV2 selectedJob)
	{
		// Same confirmation flow as deleteJob and pauseJob, but it calls stopJob.
		if(!selectedJob.isDependency())
		{
			UploadFileManagerV2.getInstance().stopJob(selectedJob);
			
		}
		else
		{
			final String warningMessage = getActivity().getResources().getString(R.string.STOP_UPLOADING_DEPENDENCY_WARNING);
			
			RuntimeDialogs.OnDismissListener dismissListener  = new RuntimeDialogs.OnDismissListener() {
				@Override
				public void onConfirmDialogDismiss(boolean confirmed) 
				{
					if (confirmed)
					{
						UploadFileManagerV2.getInstance().stopJob(selectedJob);
					}
				}

				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication){}
				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {}
				@Override
				public void onDialogCancelled() {}
			};
			
			RuntimeDialogs.displayConfirmation(getActivity(),
					getActivity().getString(R.string.PLEASE_CONFIRM),
					warningMessage,
					dismissListener,
					true);
			
		}
		
	}
	

	private void removeFromList(UploadFileJobV2 selectedJob)
	{
		synchronized (jobsListLock)
		{
			// The contains check makes a repeated Clear on a job already removed do nothing.
			if (jobs.contains(selectedJob))
			{
				jobs.remove(selectedJob);
				UploadFileManagerV2.getInstance().removeCompletedjob(selectedJob);
				refresh();
			}
		}
	}

	/**
	 * Bulk actions only call the manager. The list changes when the manager reports back through
	 * publishProgress or refreshJobList.
	 */
	private void pauseAllUploads()
	{
		UploadFileManagerV2.getInstance().pauseAllJobs();
	}

	private void resumeAllUploads()
	{
		UploadFileManagerV2.getInstance().resumeAllJobs();
	}

	private void stopUploads()
	{
		UploadFileManagerV2.getInstance().stopAllJobs();
	}

	private void restartUploads()
	{
		UploadFileManagerV2.getInstance().restartAllJobs();
	}

	// Posts the work to the UI thread; a callback that arrives once the fragment has left its
	// activity is dropped.
	private void runOnUiThreadWhileAttached(Runnable work)
	{
		Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(work);
	}

	/**
	 * Only notifies the adapter. It does not re-read the manager's jobs, which refreshJobList
	 * does.
	 */
	public void refresh()
	{
		runOnUiThreadWhileAttached(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized (jobsListLock)
				{
					uploadListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Runs on the UI thread. It replaces the entry equal to job at its index, or appends job at
	 * the end if the local copy does not have it yet. For example, a job added to the manager
	 * after the copy was made shows up as the last row.
	 */
	private void updateJobStatus(final UploadFileJobV2 job)
	{
		runOnUiThreadWhileAttached(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (jobsListLock)
				{
					if (jobs.contains(job))
					{
						int jobPosition = jobs.indexOf(job);
						jobs.set(jobPosition, job);
					}
					else
					{
						jobs.add(job);
					}
				}

				// The notification happens after the lock is released.
				uploadListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void publishProgress(UploadFileJobV2 job)
	{
		updateJobStatus(job);
	}

	@Override
	public void refreshJobList()
	{
		runOnUiThreadWhileAttached(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (jobsListLock)
				{
					// Returns early if a callback arrives before onActivityCreated has created the
					// list.
					if(jobs == null)
						return;

					// The local copy is emptied and refilled with the manager's current jobs.
					jobs.clear();
					// Automatic notification is turned off while the list is rebuilt. A single
					// notification after the lock is released redraws it.
					uploadListAdapter.setNotifyOnChange(false);

					List<UploadFileJobV2> pendingJobs = UploadFileManagerV2.getInstance().getjobs();
					for (UploadFileJobV2 job : pendingJobs)
					{
						jobs.add(job);
					}

					uploadListAdapter.setNotifyOnChange(true);

				}

				uploadListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Adapter that binds each UploadFileJobV2 to a row in
	 * native_page_file_uploads_progress_list_row.
	 */
	private class FileUploadsAdapter extends ArrayAdapter<UploadFileJobV2>
	{
		private List<UploadFileJobV2> _items;
		private Context _context;

		public FileUploadsAdapter(Context context, int layout, List<UploadFileJobV2> items)
		{
			super(context, layout, items);
			// _items is the same list object as jobs, so getCount and getItem always see the
			// fragment's current contents.
			_items = items;
			_context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			// A recycled row is reused and only inflated when none is given. Every field is set
			// below, so nothing left over from an earlier job stays visible.
			if (rowView == null)
			{
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.native_page_file_uploads_progress_list_row, null);
			}

			UploadFileJobV2 uploadFileJob = _items.get(position);

			TextView fileNameText = (TextView) rowView.findViewById(R.id.fileNameText);
			fileNameText.setText(uploadFileJob.getFileName());

			final ImageView iv = (ImageView) rowView.findViewById(R.id.imageviewAnimator1);
			// The animation background is set again on every bind. Starting or stopping it is
			// posted to the view's queue so it runs after binding finishes.
			iv.setBackgroundResource(R.drawable.animator);
			final AnimationDrawable mailAnimation = (AnimationDrawable) iv.getBackground();

			if (!uploadFileJob.isInProgress())
			{
				iv.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mailAnimation != null)
							mailAnimation.stop();
					}
				});
			}
			else
			{
				iv.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mailAnimation != null)
							mailAnimation.start();
					}
				});
			}

			ProgressBar fileProgress = (ProgressBar) rowView.findViewById(R.id.fileUploadProgressBar);
			fileProgress.setProgress(uploadFileJob.getProgress());

			TextView fileUploadProgressText = (TextView) rowView.findViewById(R.id.fileUploadProgressText);
			// Pads to at least two digits: a progress of 7 shows "07%" and a progress of 100 shows
			// "100%".
			fileUploadProgressText.setText( String.format("%02d%%", uploadFileJob.getProgress()) );

			TextView uploadStatus = (TextView) rowView.findViewById(R.id.fileUploadStatusText);

			// The first matching check decides the text, so the order matters. For example, a job
			// reporting both isPaused and isFailed shows "Paused".
			if (uploadFileJob.isCompleted())
			{
				uploadStatus.setText("Completed");
			}
			else if (uploadFileJob.isPausing())
			{
				uploadStatus.setText("Pausing...");
			}
			else if (uploadFileJob.isPaused())
			{
				uploadStatus.setText("Paused");
			}
			else if (uploadFileJob.isCancelling())
			{
				uploadStatus.setText("Stopping...");
			}
			else if (uploadFileJob.isCancelled())
			{
				uploadStatus.setText("Stopped");
			}
			else if (uploadFileJob.isFailed())
			{
				uploadStatus.setText("Failed");
			}
			else if (uploadFileJob.isInProgress())
			{
				uploadStatus.setText("Uploading...");
			}
			else if (uploadFileJob.isInWaiting() || uploadFileJob.isInQueue())
			{
				uploadStatus.setText("Waiting...");
			}
			else if (uploadFileJob.isDeleting())
			{
				uploadStatus.setText("Deleting...");
			}
			else if (uploadFileJob.isDeleted())
			{
				uploadStatus.setText("Deleted");
			}
			else
			{
				uploadStatus.setText("Unknown");
			}

			TextView fileUploadBytesText = (TextView) rowView.findViewById(R.id.fileUploadBytesText);
			long fileSize = uploadFileJob.getFileSize();
			// A size of zero leaves the bytes text empty. Otherwise the uploaded amount is
			// estimated from the percentage: a progress of 40 on a 2,000,000-byte file gives
			// 800,000 bytes.
			if(fileSize != 0)
			{
				long totalUploaded = (long)( ((double)uploadFileJob.getProgress()/100.0) * fileSize );
				fileUploadBytesText.setText(String.format("%s/%s",
						GeneralPurposeFormatter.formatFilesize(totalUploaded),
						GeneralPurposeFormatter.formatFilesize(fileSize)));
			}
			else
			{
				fileUploadBytesText.setText("");
			}

			return rowView;
		}

		@Override
		public int getCount()
		{
			return _items.size();
		}

		@Override
		public UploadFileJobV2 getItem(int position)
		{
			return _items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is just the position, so it does not stay with a job when the list is
			// reordered.
			return position;
		}
	}
}
