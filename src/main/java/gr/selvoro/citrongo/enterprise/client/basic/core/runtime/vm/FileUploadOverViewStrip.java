/*
 * Keeps one shared strip view that shows the combined progress of all pending file uploads and
 * slides it in or out. UploadFileManager pushes each job through publishProgress, or asks for a
 * full rebuild through refreshJobList. Both feed a per-job byte map that refreshOverallProgress
 * sums into one percentage; it then shows the strip, or hides it three seconds after the batch
 * completes. A StripState value records who hid the strip (the hide button, completion or the
 * pending-uploads page) and decides whether new progress may bring it back. setView must run
 * first, since it supplies the view and registers the listener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class FileUploadOverViewStrip implements UploadFileManager.UploadManagerProgressListener {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * view, map and state.
     */
    private static FileUploadOverViewStrip _instance = null;

    private View _stripView;
    /**
     * Latest byte counts keyed by upload job id. A job reported again replaces its entry, and a
     * deleted job removes it.
     */
    private HashMap<String, UploadStatusHelper> _overallStatusMap;
    /**
     * True when the summed progress reaches 100% or no jobs remain. It starts true, so
     * showIfHasActiveUploads shows nothing before any progress is published.
     */
    private boolean _currentBatchCompleted;
    private StripState _stripViewState;

    public class UploadStatusHelper {
        public long TotalBytesToUpload;
        public long TotalUploaded;
    }

    /**
     * Resets the map, the completion flag and the state to their starting values, but leaves the
     * view and the listener registration as they are.
     */
    public void clear() {
        _overallStatusMap = new HashMap<>();
        _currentBatchCompleted = true;
        _stripViewState = StripState.Gone;
    }

    private FileUploadOverViewStrip() {
        clear();
    }

    public static FileUploadOverViewStrip getInstance() {
        if (_instance == null) {
            _instance = new FileUploadOverViewStrip();
        }
        return _instance;
    }

    /**
     * Only the first view is taken; later calls are ignored until stop() drops it. Tapping the
     * strip opens the pending-uploads page, and the strip's button hides it.
     */
    public void setView(View stripView) {
        if (_stripView == null) {
            _stripView = stripView;
            _stripView.setBackgroundColor(Color.LTGRAY);
            _stripView.setOnClickListener(_showUploadsClickListener);
            Button hideProgressOverView = (Button) _stripView.findViewById(R.id.fileUploadOverviewHideButton);
            hideProgressOverView.setOnClickListener(hideProgressOverViewclickListener);

            UploadFileManager.getInstance().registerProgressListener(FileUploadOverViewStrip.this);
        }
    }

    /**
     * Drops the view and unregisters from the upload manager, so a later setView call can attach
     * and register again.
     */
    public void stop() {
        if (_stripView != null) {
            _stripView = null;
        }
        UploadFileManager.getInstance().unregisterProgressListener(this);
    }

    private View.OnClickListener _showUploadsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the CGO.PendingUploads page, the same scope that showIfHasActiveUploads and
            // the enter and exit calls react to.
            VirtualMachine.getVMExecutionContext().executeAction("", "cgo:openPage(CGO.PendingUploads)", null);
        }
    };

    public void showIfHasActiveUploads() {
        Timber.d("showIfHasActiveUploads()" + " _stripViewState:" + _stripViewState.name());
        // Shows the strip only while a batch is unfinished and a view is attached. On the
        // pending-uploads page it just records HiddenFromEnteringProgressPage, so
        // exitingUploadProgressPage can bring the strip back later.
        if (!_currentBatchCompleted && _stripView != null) {
            if (StringUtils.equalsIgnoreCase(VirtualMachine.getVMExecutionContext().getCurrentScope(), "CGO.PendingUploads")) {
                // in this case do not display
                _stripViewState = StripState.HiddenFromEnteringProgressPage;
            } else {
                showViewAnimated();
                _stripViewState = StripState.Visible;
            }
        }
    }

    public void enteringUploadProgressPage() {
        Timber.d("enteringUploadProgressPage() start" + " _stripViewState:" + _stripViewState.name());
        // Only a visible strip is hidden here. A strip the user or completion hid keeps its state,
        // and exitingUploadProgressPage then leaves it alone.
        if (_stripViewState == StripState.Visible) {
            hideViewAnimated();
            _stripViewState = StripState.HiddenFromEnteringProgressPage;
        }
        Timber.d("enteringUploadProgressPage() finished" + " _stripViewState:" + _stripViewState.name());
    }

    public void exitingUploadProgressPage() {
        Timber.d("exitingUploadProgressPage() start" + " _stripViewState:" + _stripViewState.name());
        // Undoes enteringUploadProgressPage. If uploads are still running the strip returns;
        // otherwise it is marked HiddenFromCompletion, so the next unfinished batch can show it
        // again.
        if (_stripViewState == StripState.HiddenFromEnteringProgressPage) {
            if (!_currentBatchCompleted) {
                showViewAnimated();
                _stripViewState = StripState.Visible;
            } else {
                _stripViewState = StripState.HiddenFromCompletion;
            }
        }
        Timber.d("exitingUploadProgressPage() finished" + " _stripViewState:" + _stripViewState.name());
    }

    private View.OnClickListener hideProgressOverViewclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideRequested();
        }
    };

    private void hideRequested() {
        Timber.d("hideRequested() start" + " _stripViewState:" + _stripViewState.name());
        if (_stripView != null) {
            hideViewAnimated();
            // refreshOverallProgress never re-shows from HiddenFromUser. The strip stays hidden
            // through further progress until showIfHasActiveUploads runs or a completed batch's
            // auto-hide sets HiddenFromCompletion.
            _stripViewState = StripState.HiddenFromUser;
        }
        Timber.d("hideRequested() finished" + " _stripViewState:" + _stripViewState.name());
    }

    @Override
    public void publishProgress(UploadFileJob job) {
        // Holds the map lock across the update and the re-summing, so concurrent reports don't
        // interleave.
        synchronized (_overallStatusMap) {
            if (job != null) {
                String jobId = job.getJobId();
                long totalBytesForJob = job.getFileSize();
                long uploadedBytesForJob = 0;

                if (totalBytesForJob != 0) {
                    // getProgress() is read as a percentage: 40 on a 1000-byte file gives 400
                    // bytes. A zero-size file counts 0 uploaded and adds nothing to either sum.
                    uploadedBytesForJob = (long) (((job.getProgress() / 100.0) * totalBytesForJob));
                }

                if (!job.isDeleted()) {
                    UploadStatusHelper jobStatus = new UploadStatusHelper();
                    jobStatus.TotalBytesToUpload = totalBytesForJob;
                    jobStatus.TotalUploaded = uploadedBytesForJob;
                    _overallStatusMap.put(jobId, jobStatus);
                } else {
                    // job has been deleted so remove it
                    _overallStatusMap.remove(jobId);
                }
                refreshOverallProgress();
            }
        }
    }

    private void refreshOverallProgress() {
        Timber.d("refreshOverallProgress() start" + " _stripViewState:" + _stripViewState.name());
        long totalBytesToUpload = 0;
        long totalUploaded = 0;

        // Example: jobs at 400/1000 and 500/500 bytes sum to 900/1500, which gives 60%.
        for (UploadStatusHelper jobStatus : _overallStatusMap.values()) {
            totalBytesToUpload += jobStatus.TotalBytesToUpload;
            totalUploaded += jobStatus.TotalUploaded;
        }
        // With no jobs both sums are 0, so 0/0 is NaN and the int cast gives 0. The bar then shows
        // 0, while the empty map still marks the batch complete.
        double overallProgress = ((double) totalUploaded) / totalBytesToUpload * 100;

        final ProgressBar fileProgress =
                (ProgressBar) _stripView.findViewById(R.id.fileUploadOverviewProgressBar);
        fileProgress.setProgress((int) overallProgress);

        Timber.d(String.format("%02d uploads, %02d%%, %s/%s", _overallStatusMap.size(),
                (int) overallProgress, GeneralPurposeFormatter.formatFilesize(totalUploaded),
                GeneralPurposeFormatter.formatFilesize(totalBytesToUpload)));

        // The int cast truncates, so 99.9% still counts as unfinished. Completion needs a full 100
        // or an empty map.
        _currentBatchCompleted = ((int) overallProgress == 100 || _overallStatusMap.size() == 0);

        if (_currentBatchCompleted) {
            // Waits three seconds off the UI thread so the finished bar stays visible briefly,
            // then posts the slide-out to the host Activity's UI thread. An interrupted sleep is
            // ignored and the hide still runs.
            Thread autoHideViewThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {}

                    Activity hostActivity =
                             (Activity) VirtualMachine.getVMExecutionContext().getContext();
                    hostActivity.runOnUiThread(new Runnable() {

                           public void run() {
                               if (_stripView != null) {
                                   hideViewAnimated();
                                   _stripViewState = StripState.HiddenFromCompletion;
                                   Timber.d("refreshOverallProgress() thread 1 finished" + " _stripViewState:" + _stripViewState.name());
                               }
                           }
                       });
                }
            };
            autoHideViewThread.start();
        } else {
            // Re-shows only from Gone or HiddenFromCompletion, so a strip the user hid, or one
            // hidden for the pending-uploads page, stays hidden. The show is posted through the
            // host Activity because view changes have to run on its UI thread.
            if (_stripViewState == StripState.Gone
                    || _stripViewState == StripState.HiddenFromCompletion) {
                // for this special case we need to run it on the UI thread
                Activity hostActivity =
                         (Activity) VirtualMachine.getVMExecutionContext().getContext();
                hostActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        if (_stripView != null) {
                            showViewAnimated();
                            _stripViewState = StripState.Visible;
                            Timber.d("refreshOverallProgress() thread 2 finished" + " _stripViewState:" + _stripViewState.name());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refreshJobList() {
        Timber.d("refreshJobList()" + " _stripViewState:" + _stripViewState.name());
        synchronized (_overallStatusMap) {
            // Empties the map first so that jobs the manager no longer lists drop out. Each listed
            // job is then republished, and the total is re-summed after every one.
            _overallStatusMap.clear();
        }
        List<UploadFileJob> pendingJobs = UploadFileManager.getInstance().getjobs();
        for (UploadFileJob job : pendingJobs) {
            publishProgress(job);
        }
    }

    private void showViewAnimated() {
        // Skipped when already visible. Otherwise the view slides down from one strip height above
        // its place over 500 ms.
        if (_stripView.getVisibility() != View.VISIBLE) {
            TranslateAnimation inAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            inAnimation.setDuration(500);
            _stripView.startAnimation(inAnimation);
            _stripView.setVisibility(View.VISIBLE);
        }
    }

    private void hideViewAnimated() {
        // Skipped when already gone. Otherwise the view slides up by its own height over 500 ms
        // and is set to GONE.
        if (_stripView.getVisibility() != View.GONE) {
            TranslateAnimation outAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1);
            outAnimation.setDuration(500);
            _stripView.startAnimation(outAnimation);
            _stripView.setVisibility(View.GONE);
        }
    }

    /**
     * Gone is the start state and Visible means shown. The three Hidden states record who hid the
     * strip, which decides whether progress updates or the page exit call may show it again.
     */
    private enum StripState {
        Gone,
        Visible,
        HiddenFromUser,
        HiddenFromCompletion,
        HiddenFromEnteringProgressPage,
    }
}
