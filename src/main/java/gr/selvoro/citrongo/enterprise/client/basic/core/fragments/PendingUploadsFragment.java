/*
 * Shows the upload manager's jobs as a list of progress rows, with a context menu for each job and
 * options-menu actions for all jobs. onActivityCreated copies the manager's job list into a local
 * list that backs the adapter, then registers the fragment as a progress listener, and onDestroy
 * unregisters it. The manager's callbacks post their work to the UI thread, where the local list
 * is changed under jobsListLock and the adapter is notified. Pause, stop and delete for a job
 * flagged as a dependency show a confirmation dialog first and reach the manager only if the user
 * confirms.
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
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************************
 * This fragment displays the progress of files currently being uploaded
 *
 ****************************************************************************************/
public class PendingUploadsFragment extends ListFragment implements
        UploadFileManager.UploadManagerProgressListener {

    /**
     * Local copy of the manager's jobs and also the adapter's backing list, since the same object
     * is handed to FileUploadsAdapter; it is null until onActivityCreated.
     */
    private List<UploadFileJob> jobs;
    private FileUploadsAdapter uploadListAdapter;
    /**
     * Guards every change to jobs and each notifyDataSetChanged, so the adapter is not notified
     * halfway through a change made by this fragment.
     */
    private Object jobsListLock = new Object();
    /**
     * The job from the latest long-press, set when the context menu is built and read by
     * _contextMenuItemClickListener when an item is picked.
     */
    private UploadFileJob _contextMenuJob;
    /**
     * While this is false the Pause (id 1) and Resume (id 2) items are never added, so those cases
     * in the click listener cannot be reached from the menu.
     */
    private boolean _addPauseJobMenus = false; // feature pause/resume for files
                                              // disabled
    private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The cast assumes the menu was opened for a row of the list view, which is where this
            // listener is installed in onActivityCreated.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int clickedPosition = info.position;
            // A position outside 0..count-1 leaves the menu with no items and leaves
            // _contextMenuJob unchanged.
            if (clickedPosition >= 0
                    && clickedPosition < uploadListAdapter.getCount()) {
                final UploadFileJob selectedJob = uploadListAdapter
                        .getItem(clickedPosition);
                _contextMenuJob = selectedJob;
                // The item ids 1 to 6 added below are the values _contextMenuItemClickListener
                // switches on, and each item's order equals its id.
                menu.setHeaderTitle("Select action");

                if (_addPauseJobMenus) {
                    if (selectedJob.isInProgress() || selectedJob.isInWaiting()) {
                        // Show pause option
                        MenuItem pauseFileItem = menu.add(0, 1, 1, "Pause");
                        pauseFileItem
                                .setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    if (selectedJob.isPaused()) {
                        // Show resume option
                        MenuItem resumeFileItem = menu.add(0, 2, 2, "Resume");
                        resumeFileItem
                                .setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }
                }

                // A job can get several items at once, for example a waiting job that is not
                // deleting gets both Stop and Delete.
                if (selectedJob.isInProgress() || selectedJob.isPaused()
                        || selectedJob.isInWaiting()) {
                    // Show stop option
                    MenuItem stopFileItem = menu.add(0, 3, 3, "Stop");
                    stopFileItem
                            .setOnMenuItemClickListener(_contextMenuItemClickListener);
                }

                // Start (id 4) resumes the job through the manager, which is how a failed or
                // stopped job is retried.
                if (selectedJob.isFailed() || selectedJob.isCancelled()) {
                    // Show start/retry option
                    MenuItem startFileItem = menu.add(0, 4, 4, "Start");
                    startFileItem
                            .setOnMenuItemClickListener(_contextMenuItemClickListener);
                }

                // Clear (id 5) takes the job out of the local list and out of the manager, and
                // does not delete it.
                if (selectedJob.isCompleted()) {
                    // Clear completed upload
                    MenuItem clearFileItem = menu.add(0, 5, 5, "Clear");
                    clearFileItem
                            .setOnMenuItemClickListener(_contextMenuItemClickListener);
                }

                // Delete is offered for any unfinished job that is not already deleting, including
                // failed and stopped ones.
                if (!selectedJob.isCompleted() && !selectedJob.isDeleting()) {
                    // Delete unfinished upload
                    MenuItem deleteFileItem = menu.add(0, 6, 6, "Delete");
                    deleteFileItem
                            .setOnMenuItemClickListener(_contextMenuItemClickListener);
                }
            }

        }
    };

    /**
     * Construct new page fragment to display file upload progress
     *
     * @return a new PendingUploadsFragment object
     */
    public static final PendingUploadsFragment newInstance() {
        // No arguments bundle is set, so the fragment needs no saved state to be created.
        return new PendingUploadsFragment();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called and the bulk upload actions do not
        // appear.
        this.setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setEmptyText needs the list view that ListFragment creates, so it runs after
        // super.onViewCreated.
        this.setEmptyText(getString(R.string.list_pending_uploads_empty));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Copying the list keeps the manager's list from being the adapter's backing list; later
        // changes reach this copy only through updateJobStatus or rebuildJobList.
        jobs = new ArrayList<UploadFileJob>(UploadFileManager.getInstance()
                .getjobs());
        uploadListAdapter = new FileUploadsAdapter(getActivity(),
                R.layout.native_page_file_uploads_progress_list_row, jobs);
        setListAdapter(uploadListAdapter);
        // Installed on the list view itself, so a long-press on any row builds the per-job menu.
        this.getListView().setOnCreateContextMenuListener(
                _contextMenuCreateListener);
        uploadListAdapter.notifyDataSetChanged();
        // Registered last, after the adapter exists, because callbacks lead to refresh, which uses
        // uploadListAdapter.
        UploadFileManager.getInstance().registerProgressListener(this);
    }

    @Override
    public void onDestroy() {

        // Unregistering first stops further progress callbacks from reaching this fragment while
        // it is being destroyed, and the overview strip is then told that the upload page is being
        // left.
        UploadFileManager.getInstance().unregisterProgressListener(this);
        FileUploadOverViewStrip.getInstance().exitingUploadProgressPage();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.upload_items, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Fragment#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unknown item ids give false, so the host activity or other fragments can still handle
        // them.
        boolean result = true;

        if (item.getItemId() == R.id.menu_pending_uploads_refresh) {
            // Now refresh contents
            refresh();
        } else if (item.getItemId() == R.id.menu_pending_uploads_clear_completed) {
            clearAllCompletedUploads();
        } else if (item.getItemId() == R.id.menu_pending_uploads_start_all) {
            // Start all goes to restartAllJobs, while the per-job Start item uses resumeJob.
            restartUploads();
        } else if (item.getItemId() == R.id.menu_pending_uploads_stop_all) {
            stopUploads();
        } else if (item.getItemId() == R.id.menu_pending_uploads_pause_all) {
            pauseAllUploads();
        } else if (item.getItemId() == R.id.menu_pending_uploads_resume_all) {
            resumeAllUploads();
        } else {
            result = false;
        }

        return result;
    }

    private void clearAllCompletedUploads() {
        // Completed jobs are gathered first and removed with removeAll after the loop, because
        // removing from jobs inside the for-each would throw ConcurrentModificationException.
        synchronized (jobsListLock) {
            ArrayList<UploadFileJob> completedJobs = new ArrayList<UploadFileJob>();
            for (UploadFileJob job : jobs) {
                // Only the local list is being iterated, so removing each completed job from the
                // manager inside the loop is allowed.
                if (job.isCompleted()) {
                    completedJobs.add(job);
                    // Now removed from list
                    UploadFileManager.getInstance()
                            .removeCompletedjob(job);
                }
            }

            // Nothing is refreshed when no job was completed.
            if (completedJobs.size() > 0) {
                jobs.removeAll(completedJobs);
                refresh();
            }
        }
    }

    /**
     * Jobs that are not dependencies are passed straight to the manager; dependency jobs are
     * deleted only after a positive answer in the confirmation dialog.
     */
    protected void deleteJob(final UploadFileJob selectedJob) {

        if (!selectedJob.isDependency()) {
            // Simply add the job for deletion
            UploadFileManager.getInstance().deleteJob(selectedJob);
        } else {
            // Both the warning text and the title come from string resources through the host
            // activity, so this path needs the fragment to be attached.
            String warningMessage = getActivity().getResources().getString(
                    R.string.DELETE_UPLOADING_DEPENDENCY_WARNING);

            // Show a warning dialog before deleting the job
            RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

                @Override
                public void onVersionDialogDismiss(boolean getVersionNow) {
                    // Do nothing here
                }

                @Override
                public void onDialogCancelled() {
                    // Do nothing here
                }

                @Override
                public void onConfirmDialogDismiss(boolean confirmed) {
                    // A negative answer or a cancelled dialog leaves the job alone; selectedJob is
                    // final so this anonymous listener can capture it.
                    if (confirmed) {
                        // Delete the job
                        UploadFileManager.getInstance().deleteJob(selectedJob);
                    }

                }

                @Override
                public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
                    // Do nothing here
                }
            };

            RuntimeDialogs.displayConfirmation(getActivity(), getActivity()
                    .getResources().getString(R.string.PLEASE_CONFIRM),
                    warningMessage, dismissListener, true);

        }
    }

    /**
     * Same confirm-for-dependencies pattern as deleteJob; it is called only for menu id 1, which
     * is not added while _addPauseJobMenus is false.
     */
    protected void pauseJob(final UploadFileJob selectedJob) {

        if (!selectedJob.isDependency()) {
            // Simply add the job for pause
            UploadFileManager.getInstance().pauseJob(selectedJob);
        } else {
            String warningMessage = getActivity().getResources().getString(
                    R.string.PAUSE_UPLOADING_DEPENDENCY_WARNING);

            // Show a warning dialog before pausing the job
            RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

                @Override
                public void onVersionDialogDismiss(boolean getVersionNow) {
                    // Do nothing here
                }

                @Override
                public void onDialogCancelled() {
                    // Do nothing here
                }

                @Override
                public void onConfirmDialogDismiss(boolean confirmed) {
                    if (confirmed) {
                        // Pause the job
                        UploadFileManager.getInstance().pauseJob(selectedJob);
                    }

                }

                @Override
                public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
                    // Do nothing here
                }
            };

            RuntimeDialogs.displayConfirmation(getActivity(), getActivity()
                    .getResources().getString(R.string.PLEASE_CONFIRM),
                    warningMessage, dismissListener, true);

        }
    }

    /**
     * Same confirm-for-dependencies pattern as deleteJob, ending in the manager's stopJob.
     */
    private void stopJob(final UploadFileJob selectedJob) {

        if (!selectedJob.isDependency()) {
            // Simply add the job for stop
            UploadFileManager.getInstance().stopJob(selectedJob);
        } else {
            String warningMessage = getActivity().getResources().getString(
                    R.string.STOP_UPLOADING_DEPENDENCY_WARNING);

            // Show a warning dialog before stopping the job
            RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

                @Override
                public void onVersionDialogDismiss(boolean getVersionNow) {
                    // Do nothing here
                }

                @Override
                public void onDialogCancelled() {
                    // Do nothing here
                }

                @Override
                public void onConfirmDialogDismiss(boolean confirmed) {
                    if (confirmed) {
                        // Stop the job
                        UploadFileManager.getInstance().stopJob(selectedJob);
                    }

                }

                @Override
                public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
                    // Do nothing here

                }
            };

            // Reads the title through the activity's getString, which gives the same string
            // resource the other two dialogs use.
            RuntimeDialogs.displayConfirmation(getActivity(),
                    getActivity().getString(R.string.PLEASE_CONFIRM),
                    warningMessage, dismissListener, true);

        }
    }

    /**
     * The contains check makes a second Clear on the same job do nothing, neither a manager call
     * nor a refresh.
     */
    private void removeFromList(final UploadFileJob selectedJob) {
        synchronized (jobsListLock) {
            // jobs.remove(Object) removes the first element that equals selectedJob.
            if (jobs.contains(selectedJob)) {
                jobs.remove(selectedJob);
                // Now removed from list
                UploadFileManager.getInstance().removeCompletedjob(selectedJob);
                refresh();
            }
        }
    }

    /**
     * This and the next three bulk actions only call the manager; they do not change the local
     * list or call refresh themselves.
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

    /**
     * One listener serves every context menu item and tells them apart by the item ids set in
     * _contextMenuCreateListener.
     */
    private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The job comes from the same long-press that built the menu in
            // _contextMenuCreateListener.
            AdapterView.AdapterContextMenuInfo cmInfo = (AdapterView.AdapterContextMenuInfo) menuItem
                    .getMenuInfo(); // get the info about the long pressed item
            // The job comes from _contextMenuJob, not from cmInfo.
            final UploadFileJob selectedJob = _contextMenuJob;

            switch (menuItem.getItemId()) {

            // Pause may show a confirmation first, while Resume (id 2) goes straight to the
            // manager.
            case 1:
                pauseJob(selectedJob);
                break;

            case 2:
                UploadFileManager.getInstance().resumeJob(selectedJob);
                break;

            case 3:
                stopJob(selectedJob);
                break;

            // Start shares resumeJob with Resume, so a failed or stopped job restarts through the
            // same call.
            case 4:
                // Resume is start failed job
                UploadFileManager.getInstance().resumeJob(selectedJob);
                break;

            case 5:
                removeFromList(selectedJob);
                break;

            case 6:
                deleteJob(selectedJob);
                break;
            }

            // Every item counts as handled, even an id the switch does not match.
            return true;
        }
    };

    /**
     * Simple upload element row adaptor
     *
     */
    private class FileUploadsAdapter extends ArrayAdapter<UploadFileJob> {

        /**
         * The same list object as the fragment's jobs, so changes made to jobs are what getView,
         * getCount and getItem read.
         */
        private List<UploadFileJob> _items;
        private Context _context;

        public FileUploadsAdapter(Context context, int layout,
                List<UploadFileJob> items) {
            super(context, layout, items);
            this._items = items;
            this._context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // A recycled row is reused as it is; only a missing row is inflated, and it is
            // inflated with no parent.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater
                        .inflate(
                                R.layout.native_page_file_uploads_progress_list_row,
                                null);
            }

            // Reads the job straight from the shared list, so it relies on notifyDataSetChanged
            // having been called after any change to jobs.
            UploadFileJob uploadFileJob = _items.get(position);

            TextView fileNameText = (TextView) rowView
                    .findViewById(R.id.fileNameText);
            fileNameText.setText(uploadFileJob.getFileName());

            ImageView iv = (ImageView) rowView
                    .findViewById(R.id.imageviewAnimator1);
            // Resetting the background on each bind gives every row, recycled or new, the
            // animation drawable before it is cast below.
            iv.setBackgroundResource(R.drawable.animator);

            final AnimationDrawable mailAnimation;

            // Small MAIL animation
            mailAnimation = (AnimationDrawable) iv.getBackground();
            // Play the animation only while the job is uploading
            if (!uploadFileJob.isInProgress()) {
                // Stopping and starting the animation are posted to the image view instead of run
                // during getView, so a recycled row keeps playing only while its new job is
                // uploading.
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

            // The progress is used as a percentage, so a value from 0 to 100 fills the bar.
            ProgressBar fileProgress = (ProgressBar) rowView
                    .findViewById(R.id.fileUploadProgressBar);
            fileProgress.setProgress(uploadFileJob.getProgress());

            TextView fileUploadProgressText = (TextView) rowView
                    .findViewById(R.id.fileUploadProgressText);
            // "%02d%%" pads to two digits, so 7 shows as "07%" and 100 as "100%".
            fileUploadProgressText.setText(String.format("%02d%%",
                    uploadFileJob.getProgress()));

            TextView uploadStatus = (TextView) rowView
                    .findViewById(R.id.fileUploadStatusText);
            // The first matching state wins, so a job that reports completed shows "Completed"
            // whatever its other flags say, and a job matching none shows "Unknown".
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

            TextView fileUploadBytesText = (TextView) rowView
                    .findViewById(R.id.fileUploadBytesText);

            long fileSize = uploadFileJob.getFileSize();
            // A size of zero leaves the bytes text blank; otherwise the uploaded amount is
            // progress/100 times size, truncated, so 37% of 2,000,000 gives 740,000.
            if (fileSize != 0) {
                long totalUploaded = (long) ((((double) uploadFileJob
                        .getProgress()) / 100.0) * fileSize);

                fileUploadBytesText.setText(String
                        .format("%s/%s",
                                GeneralPurposeFormatter
                                        .formatFilesize(totalUploaded),
                                GeneralPurposeFormatter
                                        .formatFilesize(fileSize)));
            } else {
                fileUploadBytesText.setText("");
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // Counts from _items directly, so the count always follows the fragment's jobs list.
            return _items.size();
        };

        @Override
        public UploadFileJob getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so a row's id changes when jobs before it are added or
            // removed.
            return position;
        }
    }

    // Posts the work to the UI thread; a callback that arrives once the fragment has left its
    // activity is dropped.
    private void runOnUiThreadWhileAttached(Runnable work) {
        // getActivity returns null once the fragment is detached, and in that case the work is
        // dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(work);
        }
    }

    /**
     * Can be called from any thread: the adapter is notified on the UI thread while jobsListLock
     * is held.
     */
    public void refresh() {

        runOnUiThreadWhileAttached(new Runnable() {
            @Override
            public void run() {
                synchronized (jobsListLock) {
                    uploadListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A job that equals one already in the list replaces it in place; an unknown job is added at
     * the end.
     */
    private void updateJobStatus(final UploadFileJob job) {
        runOnUiThreadWhileAttached(new Runnable() {
            @Override
            public void run() {
                synchronized (jobsListLock) {
                    // contains and indexOf both use equals, so a new object that equals a listed
                    // job takes its place.
                    if (jobs.contains(job)) {
                        int jobPosition = jobs.indexOf(job);
                        jobs.set(jobPosition, job);
                    } else {
                        jobs.add(job);
                    }
                }

                // refresh runs after the lock is released and posts once more, so the adapter is
                // notified in a later pass of the UI thread.
                refresh();
            }
        });
    }

    @Override
    public void publishProgress(UploadFileJob job) {
        updateJobStatus(job);
    }

    @Override
    public void refreshJobList() {
        runOnUiThreadWhileAttached(new Runnable() {
            @Override
            public void run() {
                rebuildJobList();
            }
        });
    }

    /**
     * Replaces the list's contents with the manager's current jobs, so jobs the manager dropped
     * are removed here too.
     */
    private void rebuildJobList() {
        synchronized (jobsListLock) {
            if (jobs != null) {
                jobs.clear();
            } else {
                // jobs is still null before onActivityCreated, and then nothing is reloaded or
                // refreshed.
                return;
            }

            // Automatic notification is off during the refill and turned back on afterwards, and
            // one refresh follows at the end.
            uploadListAdapter.setNotifyOnChange(false);
            List<UploadFileJob> pendingJobs = UploadFileManager.getInstance()
                    .getjobs();
            for (UploadFileJob job : pendingJobs) {
                jobs.add(job);
            }
            uploadListAdapter.setNotifyOnChange(true);
        }
        refresh();
    }
};
