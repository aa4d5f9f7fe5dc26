/*
 * Lists the upload jobs kept by the upload manager singleton and keeps the list current as the
 * manager reports changes. createView copies the manager's jobs into a page-owned list that backs
 * the adapter, registers the page as the manager's progress listener, and builds the options menu;
 * backPressed unregisters it. Progress and list-reload callbacks hand their work to the UI thread
 * with runOnUiThread, where the list is changed under _jobsListLock and the adapter is told to
 * redraw. Options-menu actions run bulk manager calls through resolveAction, while a per-row
 * context menu offers actions chosen by job state, and dependency jobs need a confirmation before
 * pause, stop or delete.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.uploadview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.FileUploadOverViewStrip;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implementing the manager's listener interface is what lets publishProgress and refreshJobList be
 * called on this page between registerProgressListener in createView and
 * unregisterProgressListener in backPressed.
 */
public class FileUploadProgressPage extends NativeApplicationPage implements UploadFileManager.UploadManagerProgressListener {

	private ListView _uploadListView = null;
	private FileUploadsAdapter _uploadListAdapter = null;
	/**
	 * Page-owned copy of the manager's jobs and the very list object the adapter reads, so changes
	 * made here show once notifyDataSetChanged runs; every change to it is made while holding
	 * _jobsListLock.
	 */
	private List<UploadFileJob> _jobs;
	/**
	 * Guards _jobs against the UI-thread runnables and the menu actions changing or reading it at
	 * the same time.
	 */
	private Object _jobsListLock = new Object();
	/**
	 * This single flag gates both the pause/resume options-menu entries and the context-menu items
	 * with ids 1 and 2.
	 */
	private boolean _addPauseJobMenus = false; //pausing / resuming upload jobs is disabled
	private PageOptionsMenu _optionsMenu;
	/**
	 * Set in onCreateContextMenu and read in onMenuItemClick, so a click acts on the job whose row
	 * opened the menu.
	 */
	private UploadFileJob _contextMenuJob;
	
	public FileUploadProgressPage(String id) {
		super(id);
	}

	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		//not used
	}
	
	@Override
	public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception {
		// Stored first because setTitle, the adapter and createPageMenus all use the host
		// activity.
		_hostActivity = hostActivity;
		_vm = vmDataInstance;
		setTitle(_hostActivity.getString(R.string.FILE_UPLOAD_PROGRESS_PAGE_TITLE));
		
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		_pageView = inflater.inflate(R.layout.native_page_file_uploads_progress, null);
		
		_pageView.setBackgroundColor(Color.TRANSPARENT);

		TextView fileUploadsListEmptyView = (TextView) _pageView.findViewById(R.id.fileUploadsListEmptyView);
		_uploadListView  = (ListView) _pageView.findViewById(R.id.fileUploadList);
		
		// A copy, so later changes in the manager reach this list only through updateJobStatus or
		// refreshJobList.
		_jobs = new ArrayList<UploadFileJob>(UploadFileManager.getInstance().getjobs());
		_uploadListAdapter = new FileUploadsAdapter(_hostActivity, R.layout.native_page_file_uploads_progress_list_row, _jobs);
		_uploadListView.setAdapter(_uploadListAdapter);
		// The list shows this text view whenever the adapter count is 0.
		_uploadListView.setEmptyView(fileUploadsListEmptyView);
		_uploadListView.setOnCreateContextMenuListener(_contextMenuCreateListener);

		_uploadListAdapter.notifyDataSetChanged();
		// Registered only after _jobs and the adapter exist, because the listener callbacks depend
		// on both.
		UploadFileManager.getInstance().registerProgressListener(this);
		createPageMenus();
	}
	
	private void createPageMenus() {
		_optionsMenu = new PageOptionsMenu();
		// Ids start at 100 and go up by one per added item; with pause menus off that gives Clear
		// 100, Stop 101, Start 102, Reload 103 and Home 104.
		int menuItemId = 100;
		
		// The last argument is the action string that resolveAction matches, so the two must stay
		// in sync.
		OptionsMenuItem removeAllCompletedMenuitem = new OptionsMenuItem(menuItemId, 0, "Clear completed", "clearcompleteduploads");
		removeAllCompletedMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_upload_clear, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(removeAllCompletedMenuitem);
		menuItemId++;
		
		if (this._addPauseJobMenus) {
			OptionsMenuItem pauseAllMenuitem = new OptionsMenuItem(menuItemId, 0, "Pause all", "pausealluploads");
			pauseAllMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_upload_pause, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(pauseAllMenuitem);
			menuItemId++;
			
			OptionsMenuItem resumeAllMenuitem = new OptionsMenuItem(menuItemId, 0, "Resume all", "resumealluploads");
			resumeAllMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_upload_resume, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(resumeAllMenuitem);
			menuItemId++;
		}

		OptionsMenuItem stopAllMenuitem = new OptionsMenuItem(menuItemId, 0, "Stop all", "stopalluploads");
		stopAllMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_upload_stop, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(stopAllMenuitem);
		menuItemId++;
		
		OptionsMenuItem startAllMenuitem = new OptionsMenuItem(menuItemId, 0, "Start all", "startalluploads");
		startAllMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_upload_resume, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(startAllMenuitem);
		menuItemId++;
		
		OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId, 0, "Reload", "reloadeuploads");
		reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(reloadMenuitem);
		menuItemId++;
		
		OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
		returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(returnToHomeMenuitem);
		menuItemId++;
	}
	@Override
	public CompiledAction resolveAction(String action) {
		if (StringUtils.equalsIgnoreCase(action, "clearcompleteduploads")) {
			clearAllCompletedUploads();
		} else if (StringUtils.equalsIgnoreCase(action, "pausealluploads")) {
			pauseAllUploads();
		} else if (StringUtils.equalsIgnoreCase(action, "resumealluploads")) {
			resumeAllUploads();
		} else if (StringUtils.equalsIgnoreCase(action, "stopalluploads")) {
			stopUploads();
		} else if (StringUtils.equalsIgnoreCase(action, "startalluploads")) {
			restartUploads();
		} else if (StringUtils.equalsIgnoreCase(action, "reloadeuploads")) {
			refresh();
		} else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
			_vm.returnToHomeScreen();
		}
		return null;
	}
	/**
	 * Completed jobs are collected first and removed after the loop, since removing from _jobs
	 * while iterating it with for-each would throw ConcurrentModificationException.
	 */
	private void clearAllCompletedUploads() {
		synchronized (_jobsListLock) {
			ArrayList<UploadFileJob> completedJobs = new ArrayList<UploadFileJob>();
			for (UploadFileJob job  : _jobs) {
				if (job.isCompleted()) {
					completedJobs.add(job);
					// Only the manager's record is removed here; the page's own list is changed
					// after the loop.
					UploadFileManager.getInstance().removeCompletedjob(job);	
				}
			}
			// The list is redrawn only if at least one completed job was found.
			if (completedJobs.size() > 0) {
				_jobs.removeAll(completedJobs);
				// Java locks are reentrant, so if this already runs on the UI thread and
				// runOnUiThread runs refresh's body at once, taking the lock again there does not
				// block.
				refresh();
			}
		}
	}
	
	/**
	 * Dispatches on the item ids set in _contextMenuCreateListener; ids 2 (Resume) and 4 (Start)
	 * both call resumeJob, and returning true marks the click as handled.
	 */
	private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(MenuItem menuitem) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
	        UploadFileJob selectedJob = _contextMenuJob;
	        switch (menuitem.getItemId()) {
	            case 1: {
	            	//pause
	            	pauseJob(selectedJob);
	                break;
	            }
	            case 2: {
	            	//resume
	            	UploadFileManager.getInstance().resumeJob(selectedJob);
	                break;
	            }
	            case 3: {
	            	//stop
	            	stopJob(selectedJob);
	                break;
	            }
	            case 4: {
	            	//start
	            	UploadFileManager.getInstance().resumeJob(selectedJob);
	                break;
	            }
	            case 5: {
	            	//clear
	            	removeFromList(selectedJob);
	                break;
	            }
	            case 6: {
	            	//delete
	            	deleteJob(selectedJob);
	                break;
	            }
	            default:
	                break;
	        }
	        return true;
	    }
	};

	/**
	 * A job that is not a dependency is deleted at once; a dependency job first gets a
	 * confirmation dialog and is deleted only if the user confirms, while the other dialog
	 * callbacks do nothing.
	 */
	protected void deleteJob(final UploadFileJob selectedJob) {
		if (!selectedJob.isDependency()) {
			UploadFileManager.getInstance().deleteJob(selectedJob);
		} else {
			String warningMessage = _hostActivity.getResources().getString(R.string.DELETE_UPLOADING_DEPENDENCY_WARNING);
			RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {
				}

				@Override
				public void onDialogCancelled() {
				}

				@Override
				public void onConfirmDialogDismiss(boolean confirmed) {
					if (confirmed) {
						UploadFileManager.getInstance().deleteJob(selectedJob);
					}
				}

				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
				}
			};
			RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), warningMessage, dismissListener, true);
		}
	}

	/**
	 * Same confirm-before-acting pattern as deleteJob, here calling pauseJob on the manager.
	 */
	protected void pauseJob(final UploadFileJob selectedJob) {
		if (!selectedJob.isDependency()) {
			UploadFileManager.getInstance().pauseJob(selectedJob);
		} else {
			String warningMessage = _hostActivity.getResources().getString(R.string.PAUSE_UPLOADING_DEPENDENCY_WARNING);
			RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {
				}

				@Override
				public void onDialogCancelled() {
				}

				@Override
				public void onConfirmDialogDismiss(boolean confirmed) {
					if (confirmed) {
						UploadFileManager.getInstance().pauseJob(selectedJob);
					}
				}

				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
				}
			};
			RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), warningMessage, dismissListener, true);
		}
	}

	/**
	 * Same confirm-before-acting pattern as deleteJob, here calling stopJob on the manager.
	 */
	private void stopJob(final UploadFileJob selectedJob) {
		if (!selectedJob.isDependency()) {
			UploadFileManager.getInstance().stopJob(selectedJob);
		} else {
			String warningMessage = _hostActivity.getResources().getString(R.string.STOP_UPLOADING_DEPENDENCY_WARNING);
			RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

				@Override
				public void onVersionDialogDismiss(boolean getVersionNow) {
				}

				@Override
				public void onDialogCancelled() {
				}

				@Override
				public void onConfirmDialogDismiss(boolean confirmed) {
					if (confirmed) {
						UploadFileManager.getInstance().stopJob(selectedJob);
					}
				}

				@Override
				public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
				}
			};
			RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), warningMessage, dismissListener, true);
		}
	}

	/**
	 * Builds the menu from the state of the pressed row's job, using each item id as its order
	 * too; for example, an in-progress job with pause menus off gets only Stop (3) and Delete (6),
	 * and a failed job gets Start (4) and Delete (6).
	 */
	private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener() {
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        int clickedPosition = info.position;
	        // Out-of-range positions add no items and leave _contextMenuJob unchanged.
	        if ((clickedPosition >= 0) && (clickedPosition < _uploadListAdapter.getCount())) {
	        	UploadFileJob selectedJob = _uploadListAdapter.getItem(clickedPosition);
	        	_contextMenuJob = selectedJob;
	        	menu.setHeaderTitle("Select action");
		        if (_addPauseJobMenus) {
			        if (selectedJob.isInProgress() ||  selectedJob.isInWaiting()) {
				        MenuItem pauseFileItem = menu.add(Menu.NONE, 1, 1, "Pause");
				        pauseFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			        }
			        if (selectedJob.isPaused()) {
				        MenuItem resumeFileItem = menu.add(Menu.NONE, 2, 2, "Resume");
				        resumeFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
			        }
		        }
		        if (selectedJob.isInProgress() ||  selectedJob.isPaused() || selectedJob.isInWaiting()) {
				    MenuItem stopFileItem = menu.add(Menu.NONE, 3, 3, "Stop");
				    stopFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		        }
		        if (selectedJob.isFailed() || selectedJob.isCancelled()) {
				    MenuItem pauseFileItem = menu.add(Menu.NONE, 4, 4, "Start");
				    pauseFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		        }
		        if (selectedJob.isCompleted()) {
				    MenuItem resumeFileItem = menu.add(Menu.NONE, 5, 5, "Clear");
				    resumeFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		        }
		        // Offered for every state except completed and already deleting, so a failed or
		        // stopped job can be either restarted or deleted.
		        if (!selectedJob.isCompleted() && !selectedJob.isDeleting()) {
				    MenuItem clearFileItem = menu.add(Menu.NONE, 6, 6, "Delete");
				    clearFileItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		        }
	        }
	    }};
		
	/**
	 * Does nothing if the job is no longer in the page list, for example after a reload removed
	 * it.
	 */
	private void removeFromList(UploadFileJob selectedJob) {
		synchronized (_jobsListLock) {
			if (_jobs.contains(selectedJob)) {
				_jobs.remove(selectedJob);
				UploadFileManager.getInstance().removeCompletedjob(selectedJob);	
				refresh();
			}
		}
	}
	/**
	 * Thin wrappers around the manager's bulk calls; "Start all" maps to restartAllJobs, not
	 * resumeAllJobs.
	 */
	private void pauseAllUploads() {
		UploadFileManager.getInstance().pauseAllJobs();
	}
	private void resumeAllUploads() {
		UploadFileManager.getInstance().resumeAllJobs();
	}
	private void stopUploads() {
		UploadFileManager.getInstance().stopAllJobs();
	}
	private void restartUploads() {
		UploadFileManager.getInstance().restartAllJobs();
	}
	 
	@Override
	public boolean backPressed() {
		// Unregisters first so no more progress callbacks reach this page after it is left.
		UploadFileManager.getInstance().unregisterProgressListener(this);
		// Paired with enteringUploadProgressPage in onLoadFinished.
		FileUploadOverViewStrip.getInstance().exitingUploadProgressPage();
		return false;
	}

	@Override
	public void refresh() {
		// notifyDataSetChanged has to run on the UI thread; the lock keeps any other locked change
		// to _jobs from happening while the adapter redraws.
		_hostActivity.runOnUiThread(new Runnable() {
			   @Override
			   public void run() {
				   synchronized (_jobsListLock) {
					   _uploadListAdapter.notifyDataSetChanged();
				   } 
			   }});
	}

	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}
	
	/**
	 * Keeps its own reference to the list passed to the superclass and reads it directly in
	 * getCount, getItem and getView, so it always shows the page's current _jobs.
	 */
	private class FileUploadsAdapter extends ArrayAdapter<UploadFileJob> {

		private List<UploadFileJob> _items;
		private Context _context;

		public FileUploadsAdapter(Context context, int layout, List<UploadFileJob> items) {
	        super(context, layout, items);
	        _items = items;
	        _context = context;
		}
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	            View rowView = convertView;

	            // Reuses the recycled row view when there is one and inflates a new row only when
	            // none is given.
	            if (rowView == null) {
	                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                rowView = inflater.inflate(R.layout.native_page_file_uploads_progress_list_row, null);
	            }
	            UploadFileJob uploadFileJob = _items.get(position);
	            TextView fileNameText = (TextView) rowView.findViewById(R.id.fileNameText);
	            fileNameText.setText(uploadFileJob.getFileName());
	            
	            ImageView iv = (ImageView) rowView.findViewById(R.id.imageviewAnimator1);
	            // The background is reset to the animator on every bind, so a recycled row never
	            // keeps the animation state of the job it showed before.
	            iv.setBackgroundResource(R.drawable.animator);
	            final AnimationDrawable mailAnimation = (AnimationDrawable) iv.getBackground();
	            if (!uploadFileJob.isInProgress()) {
		            // Posting defers the stop or start to the row view's message queue instead of
		            // running it inside getView.
		            iv.post(new Runnable() {
		                @Override
		                public void run() {
		                	if (mailAnimation != null) {
		                		mailAnimation.stop();
		                	}
		                }
		            });
	            } else {
		            iv.post(new Runnable() {
		                @Override
		                public void run() {
		                	if (mailAnimation != null) {
		                		mailAnimation.start();
		                	}
		                }
		            });
	            }
	            
	            ProgressBar fileProgress = (ProgressBar) rowView.findViewById(R.id.fileUploadProgressBar);
	            fileProgress.setProgress(uploadFileJob.getProgress());
	            
	            TextView fileUploadProgressText = (TextView) rowView.findViewById(R.id.fileUploadProgressText);
	            // %02d pads to at least two digits, so 5 shows as "05%" and 100 as "100%".
	            fileUploadProgressText.setText(String.format("%02d%%", uploadFileJob.getProgress()));

	            TextView uploadStatus = (TextView) rowView.findViewById(R.id.fileUploadStatusText);
	            // The first matching state wins, so transitional states such as Pausing and
	            // Stopping are checked before their end states Paused and Stopped.
	            if (uploadFileJob.isCompleted()) {
	            	uploadStatus.setText("Completed");
	            } else if (uploadFileJob.isPausing()) {
	            	uploadStatus.setText("Pausing...");
	            } else if (uploadFileJob.isPaused()) {
	            	uploadStatus.setText("Paused");
	            } else if (uploadFileJob.isCancelling()) {
	            	uploadStatus.setText("Stopping...");
	            } else if (uploadFileJob.isCancelled()) {
	            	uploadStatus.setText("Stopped");
	            } else if (uploadFileJob.isFailed()) {
	            	uploadStatus.setText("Failed");
	            } else if (uploadFileJob.isInProgress()) {
	            	uploadStatus.setText("Uploading...");
	            } else if (uploadFileJob.isInWaiting() || uploadFileJob.isInQueue()) {
	            	uploadStatus.setText("Waiting...");
	            } else if (uploadFileJob.isDeleting()) {
	            	uploadStatus.setText("Deleting...");
	            } else if (uploadFileJob.isDeleted()) {
	            	uploadStatus.setText("Deleted");
	            } else {
		            uploadStatus.setText("Unknown");
	            }
	            
	            TextView fileUploadBytesText = (TextView) rowView.findViewById(R.id.fileUploadBytesText);
	            long fileSize = uploadFileJob.getFileSize();
	            // A size of 0 clears the bytes text.
	            if (fileSize != 0) {
	            	// Bytes sent are worked out from the whole-number percentage; for example,
	            	// progress 40 of a 2,500,000-byte file gives 0.40 × 2,500,000 = 1,000,000.
	            	long totalUploaded = (long) (((double)uploadFileJob.getProgress() / 100) * (double)fileSize);
	            	fileUploadBytesText.setText(String.format("%s/%s", GeneralPurposeFormatter.formatFilesize(totalUploaded), GeneralPurposeFormatter.formatFilesize(fileSize)));
	            } else {
	            	fileUploadBytesText.setText("");
	            }
	            return rowView;
	        }
		
			@Override
	        public int getCount() {
		        return _items.size();
	        }
			
			@Override
	        public UploadFileJob getItem(int position) {
		        return _items.get(position);
	        }

			@Override
	        public long getItemId(int position) {
		        // The row position doubles as the item id.
		        return position;
	        }
	}

	@Override
	public void cleanUpIfPossible() {
	}

	@Override
	public void onLoadFinished() {
		FileUploadOverViewStrip.getInstance().enteringUploadProgressPage();
	}

	@Override
	public void onReturnToPage() {
	}
	
	/**
	 * Replaces the job at its current index if _jobs already holds an equal job, otherwise appends
	 * it at the end, so existing rows keep their order.
	 */
	private void updateJobStatus(final UploadFileJob job) {
		_hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			   synchronized (_jobsListLock) {
				   if (_jobs.contains(job)) {
					   int jobPosition = _jobs.indexOf(job); 
					   // contains and indexOf both use equals, so the incoming instance takes the
					   // place of an equal one already in the list.
					   _jobs.set(jobPosition, job);
				   } else {
					   _jobs.add(job);
				   }
			   } 
			   // Called outside the synchronized block; because this already runs on the UI
			   // thread, refresh's runnable runs at once and takes the lock itself.
			   refresh();
			}});
	}

	@Override
	public void publishProgress(UploadFileJob job) {
		updateJobStatus(job);
	}

	@Override
	public void refreshJobList() {
		if (_jobs == null) return;
		_hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (_jobsListLock) {
					_jobs.clear();
					// Notify-on-change is turned off while the list is cleared and refilled, then
					// turned back on before a single redraw.
					_uploadListAdapter.setNotifyOnChange(false);
					List<UploadFileJob> pendingJobs = UploadFileManager.getInstance().getjobs();
					for (UploadFileJob job : pendingJobs) {
						_jobs.add(job);
					}
					_uploadListAdapter.setNotifyOnChange(true);
				} 
				refresh();
			}});
	}
}
