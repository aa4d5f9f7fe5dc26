/*
 * Shows a dialog that holds one progress row for each configuration phase, and drives those rows
 * from broadcasts. The constructor registers a receiver for the start, progress and finished
 * actions of four phases: iris download, iris processing, resources download and resources
 * processing. A start action inflates a row into the dialog's container and records that phase's
 * total size. Progress actions turn byte counts into a percentage clamped to 100, and finished
 * actions hide the row after a delay. showProgressDialog must run before the first start
 * broadcast, and dismiss() both closes the dialog and unregisters the receiver.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;

public class CirculeProgressIndicator {
    /**
     * Each phase keeps its own bar, text and section, so the four phases can show at the same time
     * as separate rows. The fields point at the row inflated by the most recent start action for
     * that phase.
     */
    private ProgressBar _configuringProfileIrisDownloadProgressBar, _configuringProfileResourcesDownloadProgressBar;
    private TextView _configuringProfileIrisDownloadText, _configuringProfileResourcesDownloadText;

    private ProgressBar _configuringProfileIrisProcessingProgressBar, _configuringProfileResourcesProcessingProgressBar;
    private TextView _configuringProfileIrisProcessingText, _configuringProfileResourcesProcessingText;

    private Context _context;

    private BroadcastReceiver _receiver;

    private RelativeLayout _configuringProfileIrisDownloadProgressSection;
    private RelativeLayout _configuringProfileResourcesDownloadProgressSection;
    private RelativeLayout _configuringProfileIrisProcessingProgressSection;
    private RelativeLayout _configuringProfileResourcesProcessingProgressSection;

    /**
     * Totals come from the start broadcasts and are the denominators for the percentages. A value
     * of -1 or 0 means no usable total, so progress updates for that phase are skipped.
     * _irisSizeAllreadyProcessed is a running sum, because iris processing reports increments
     * rather than totals.
     */
    private long _irisSize, _irisSizeforProcessing, _irisSizeAllreadyProcessed;
    private long _resourcesSize, _compressedResourcesSize;
    private ProgressIndicatorEvents _eventHandler;

    /**
     * Container inflated by showProgressDialog. Every start action adds its row here, so it must
     * be set before any start broadcast arrives.
     */
    private View _losCirculosProgress;
    private AlertDialog _progressDialog;


    /**
     * With setCancelable(false) in showProgressDialog, Back does not cancel the dialog, so this
     * fires only if the dialog is cancelled from code. The listener may be unset, hence the null
     * check.
     */
    private DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (_eventHandler != null) {
                _eventHandler.onCancelled();
            }
        }
    };

    /**
     * Fires for any dismissal, including the one posted by dismiss(). When showProgressDialog
     * replaces an older dialog, it first detaches this listener so the replacement does not report
     * onDismissed.
     */
    private DialogInterface.OnDismissListener _dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (_eventHandler != null) {
                _eventHandler.onDismissed();
            }
        }
    };

    /**
     * Handler that dismisses the dialog
     */
    @SuppressLint("HandlerLeak")
    final Handler _progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the reference after dismissing makes a second message a no-op. It also
            // stops showProgressDialog from dismissing a dialog that is already closed.
            if (_progressDialog != null) {
                _progressDialog.dismiss();
                _progressDialog = null;
            }
        }
    };

    /**
     * The receiver is live from construction until dismiss(). An instance therefore reacts to
     * phase broadcasts even before showProgressDialog has created the container.
     */
    public CirculeProgressIndicator(Context context) {
        _context = context;

        // Twelve actions in all: start, finished and progress for each of the four phases. The
        // action strings must match the ones the sender broadcasts exactly, or the receiver never
        // sees them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.finished");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress");

        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.finished");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress");

        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.finished");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress");

        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.finished");
        filter.addAction("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress");
        // A receiver registered without a Handler runs onReceive on the main thread, which is why
        // it can inflate rows and change views directly. Each action is matched by string equality
        // in one if/else chain.
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ////////////////// IRIS DOWNLOADING /////////////////////////
                if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start".equals(intent.getAction())) {
                    // Inflating with a null parent and then calling addView places the row in the
                    // container. A second start for the same phase adds another row and moves the
                    // fields to it, while the old row stays visible.
                    _configuringProfileIrisDownloadProgressSection = (RelativeLayout) LayoutInflater.from(_context).
                            inflate(R.layout.profile_configuration_circule_row, null);
                    if (_configuringProfileIrisDownloadProgressSection != null) {
                        _configuringProfileIrisDownloadProgressBar = _configuringProfileIrisDownloadProgressSection.findViewById(R.id.configuringProfileTaskProgressBar);
                        _configuringProfileIrisDownloadText = _configuringProfileIrisDownloadProgressSection.findViewById(R.id.configuringProfileTaskText);
                        ((ViewGroup) _losCirculosProgress).addView(_configuringProfileIrisDownloadProgressSection);
                    }

                    // The total is stored only when the extra is present. The 0 % text is written
                    // only when the size is not the -1 default, so a start without a size leaves
                    // the row's text as inflated.
                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start.size")) {
                        _irisSize = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start.size", -1);
                        if (_configuringProfileIrisDownloadText != null && _irisSize != -1) {
                            _configuringProfileIrisDownloadText.setText(String.format("Downloading configuration 0 %% of %s",
                                    GeneralPurposeFormatter.formatFilesize(_irisSize)));
                        }
                    }

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.finished".equals(intent.getAction())) {
                    // Hides the row after the delay in ProgressGroupVisibilityTaker, so the user
                    // briefly sees the finished row. If no start arrived, the section is null and
                    // the task does nothing.
                    new ProgressGroupVisibilityTaker().execute(_configuringProfileIrisDownloadProgressSection);

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress".equals(intent.getAction())) {
                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress.totalbytes")) {

                        long totalDownloadedValue = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress.totalbytes", -1);
                        int progressValue = -1;

                        // Example: _irisSize 2048 and totalbytes 512 give 0.25 × 100 = 25.
                        // Totalbytes 3000 gives 146, which is clamped to 100. With a size of 0 or
                        // -1, progressValue stays -1 and the update below is skipped.
                        if (_irisSize > 0) {
                            progressValue = (int) (((double) totalDownloadedValue / (double) _irisSize) * 100);
                            if (progressValue > 100) {
                                progressValue = 100;
                            }
                        }

                        if (progressValue != -1) {
                            if (_configuringProfileIrisDownloadProgressBar != null) {
                                _configuringProfileIrisDownloadProgressBar.setProgress(progressValue);
                            }

                            if (_configuringProfileIrisDownloadText != null) {
                                _configuringProfileIrisDownloadText.setText(String.format("Downloading configuration %d %% of %s",
                                        progressValue, GeneralPurposeFormatter.formatFilesize(_irisSize)));
                            }
                        }
                    }

                }

                // //////////// IRIS PROCESSING ////////////////
                else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start".equals(intent.getAction())) {
                    // Same row setup as the download phase. The processing row text does not
                    // include a size.
                    _configuringProfileIrisProcessingProgressSection = (RelativeLayout) LayoutInflater.from(_context).
                            inflate(R.layout.profile_configuration_circule_row, null);
                    if (_configuringProfileIrisProcessingProgressSection != null) {
                        _configuringProfileIrisProcessingProgressBar = _configuringProfileIrisProcessingProgressSection.findViewById(R.id.configuringProfileTaskProgressBar);
                        _configuringProfileIrisProcessingText = _configuringProfileIrisProcessingProgressSection.findViewById(R.id.configuringProfileTaskText);
                        ((ViewGroup) _losCirculosProgress).addView(_configuringProfileIrisProcessingProgressSection);
                    }

                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start.size")) {
                        // Stored as the denominator for the running sum below. The start text
                        // shows only the percentage.
                        _irisSizeforProcessing = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start.size", -1);
                        if (_configuringProfileIrisProcessingText != null && _irisSizeforProcessing != -1) {
                            _configuringProfileIrisProcessingText.setText("Processing configuration 0 %");
                        }
                    }

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.finished".equals(intent.getAction())) {
                    new ProgressGroupVisibilityTaker().execute(_configuringProfileIrisProcessingProgressSection);

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress".equals(intent.getAction())) {
                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress.totalbytes")) {

                        long bytesOfIrisProcessed = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress.totalbytes", -1);

                        int progressValue = -1;
                        if (_irisSizeforProcessing > 0) {
                            // Unlike the other phases, each iris processing broadcast carries the
                            // bytes done since the last one, so they are summed. Example: size
                            // 1000 with broadcasts of 200 and then 300 gives 20 and then 50. The
                            // sum is added only when a size is known.
                            _irisSizeAllreadyProcessed += bytesOfIrisProcessed;
                            progressValue = (int) (((double) _irisSizeAllreadyProcessed / (double) _irisSizeforProcessing) * 100);
                            if (progressValue > 100) {
                                progressValue = 100;
                            }
                        }

                        if (progressValue != -1) {
                            if (_configuringProfileIrisProcessingProgressBar != null) {
                                _configuringProfileIrisProcessingProgressBar.setProgress(progressValue);
                            }

                            if (_configuringProfileIrisProcessingText != null) {
                                _configuringProfileIrisProcessingText.setText(String.format("Processing configuration %d %%", (progressValue)));
                            }
                        }
                    }

                }

                // ////////////// RESOURCES DOWNLOADING /////////////////
                else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start".equals(intent.getAction())) {
                    // Resources download follows the iris download pattern, using its own fields
                    // and the _resourcesSize total.
                    _configuringProfileResourcesDownloadProgressSection = (RelativeLayout) LayoutInflater.from(_context).
                            inflate(R.layout.profile_configuration_circule_row, null);
                    if (_configuringProfileResourcesDownloadProgressSection != null) {
                        _configuringProfileResourcesDownloadProgressBar = _configuringProfileResourcesDownloadProgressSection.findViewById(R.id.configuringProfileTaskProgressBar);
                        _configuringProfileResourcesDownloadText = _configuringProfileResourcesDownloadProgressSection.findViewById(R.id.configuringProfileTaskText);
                        ((ViewGroup) _losCirculosProgress).addView(_configuringProfileResourcesDownloadProgressSection);
                    }

                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start.size")) {
                        _resourcesSize = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start.size", -1);
                        if (_configuringProfileResourcesDownloadText != null && _resourcesSize != -1) {
                            _configuringProfileResourcesDownloadText.setText(String.format("Downloading resources 0 %% of %s",
                                    GeneralPurposeFormatter.formatFilesize(_resourcesSize)));
                        }
                    }

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.finished".equals(intent.getAction())) {
                    new ProgressGroupVisibilityTaker().execute(_configuringProfileResourcesDownloadProgressSection);

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress".equals(intent.getAction())) {
                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress.totalbytes")) {

                        long totalDownloadedValue = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress.totalbytes", -1);
                        int progressValue = -1;

                        // The percentage is computed from the cumulative totalbytes in the
                        // broadcast. It is clamped to 100 and skipped when no positive size was
                        // recorded.
                        if (_resourcesSize > 0) {

                            progressValue = (int) (((double) totalDownloadedValue / (double) _resourcesSize) * 100);
                            if (progressValue > 100) {
                                progressValue = 100;
                            }
                        }

                        if (progressValue != -1) {
                            if (_configuringProfileResourcesDownloadProgressBar != null) {
                                _configuringProfileResourcesDownloadProgressBar.setProgress(progressValue);
                            }

                            if (_configuringProfileResourcesDownloadText != null) {
                                _configuringProfileResourcesDownloadText.setText(String.format("Downloading resources %d %% of %s",
                                        progressValue, GeneralPurposeFormatter.formatFilesize(_resourcesSize)));
                            }
                        }
                    }

                }

                // /////// RESOURCES PROCESSING //////////////
                else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start".equals(intent.getAction())) {
                    _configuringProfileResourcesProcessingProgressSection = (RelativeLayout) LayoutInflater.from(_context).
                            inflate(R.layout.profile_configuration_circule_row, null);
                    if (_configuringProfileResourcesProcessingProgressSection != null) {
                        _configuringProfileResourcesProcessingProgressBar = _configuringProfileResourcesProcessingProgressSection.findViewById(R.id.configuringProfileTaskProgressBar);
                        _configuringProfileResourcesProcessingText = _configuringProfileResourcesProcessingProgressSection.findViewById(R.id.configuringProfileTaskText);
                        ((ViewGroup) _losCirculosProgress).addView(_configuringProfileResourcesProcessingProgressSection);
                    }

                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start.size")) {
                        // The resources processing total is kept in _compressedResourcesSize. It
                        // is the denominator for the processing progress below.
                        _compressedResourcesSize = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start.size", -1);
                        if (_configuringProfileResourcesProcessingText != null && _compressedResourcesSize != -1) {
                            _configuringProfileResourcesProcessingText.setText(String.format("Processing resources 0 %%"));
                        }
                    }

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.finished".equals(intent.getAction())) {
                    new ProgressGroupVisibilityTaker().execute(_configuringProfileResourcesProcessingProgressSection);

                } else if ("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress".equals(intent.getAction())) {
                    if (intent.hasExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress.totalbytes")) {

                        long totalDownloadedValue = intent.getLongExtra("gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress.totalbytes", -1);
                        int progressValue = -1;

                        // Resources processing treats totalbytes as a cumulative count, not an
                        // increment. Example: compressed size 400 and totalbytes 100 give 25.
                        if (_compressedResourcesSize > 0) {

                            progressValue = (int) (((double) totalDownloadedValue / (double) _compressedResourcesSize) * 100);
                            if (progressValue > 100) {
                                progressValue = 100;
                            }
                        }

                        if (progressValue != -1) {
                            if (_configuringProfileResourcesProcessingProgressBar != null) {
                                _configuringProfileResourcesProcessingProgressBar.setProgress(progressValue);
                            }

                            if (_configuringProfileResourcesProcessingText != null) {
                                _configuringProfileResourcesProcessingText.setText(String.format("Processing resources %d %%", progressValue));
                            }
                        }
                    }

                }
            }
        };

        // From API 33 a receiver can be registered with RECEIVER_NOT_EXPORTED, which keeps it from
        // receiving broadcasts sent by other apps. Older releases fall back to the two-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            _context.registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(_receiver, filter);
        }
    }

    /**
     * Builds a new dialog each time it is called, with a fresh container view. Rows added after
     * the call go into the new container, and section fields may still point at rows in the
     * previous one.
     */
    public void showProgressDialog(String p_Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        // The dismiss listener is detached before dismissing the old dialog, so replacing it does
        // not reach _eventHandler.onDismissed.
        if (_progressDialog != null) {
            _progressDialog.setOnDismissListener(null);
            _progressDialog.dismiss();
        }

        // Back and touches outside the dialog do not close it. The dialog goes away through
        // dismiss() or when replaced by a new call here.
        builder.setCancelable(false);

        // Inflated with no parent because the AlertDialog takes the view through setView. The text
        // view inside this layout carries the caller's message.
        _losCirculosProgress = LayoutInflater.from(_context).inflate(R.layout.profile_configuration_circule_progress_layout, null);

        TextView progressText = _losCirculosProgress.findViewById(R.id.configuringProfileText);
        progressText.setText(p_Message);

        builder.setView(_losCirculosProgress);

        _progressDialog = builder.create();
        // Listeners are attached after create() and before show(), so the first show and any later
        // close are both reported.
        _progressDialog.setOnCancelListener(_cancelListener);
        _progressDialog.setOnDismissListener(_dismissListener);
        _progressDialog.show();
    }

    /**
     * May be set at any time, since both dialog listeners read the field when they fire. Passing
     * null stops the callbacks.
     */
    public void setEventListener(ProgressIndicatorEvents p_EventListener) {
        _eventHandler = p_EventListener;
    }

    /**
     * Callbacks fired by the dialog's cancel and dismiss listeners. onCancelled is followed by
     * onDismissed when a cancel also dismisses the dialog.
     */
    public interface ProgressIndicatorEvents {
        void onCancelled();

        void onDismissed();
    }

    /**
     * Holds a finished row on screen for a fixed time, then hides it. The wait runs on a
     * background thread and the hide runs on the main thread.
     */
    private class ProgressGroupVisibilityTaker extends AsyncTask<View, Void, Void> {
        private View _viewToDisable;

        @Override
        protected Void doInBackground(View... p_View) {
            // Only the first argument is used. It is kept in a field so that onPostExecute, which
            // receives no arguments here, can reach the view.
            _viewToDisable = p_View[0];

            try {
                // The fixed delay of 3500 ms. AsyncTask.execute runs tasks one after another on a
                // single background thread. Two phases finishing together are therefore hidden
                // about 3.5 s apart, not at the same time.
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, but the row is still hidden in onPostExecute.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void p_Result) {
            // A null view comes from a finished action with no matching start. GONE removes the
            // row from layout, so the remaining rows close up.
            if (_viewToDisable != null) {
                _viewToDisable.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dismissal goes through the Handler, so it runs on the thread whose looper the Handler was
     * bound to at construction. The receiver is unregistered right away. A second call would make
     * unregisterReceiver throw IllegalArgumentException, so call this once per instance.
     */
    public void dismiss() {
        _progressDialogHandler.sendEmptyMessage(0);
        _context.unregisterReceiver(_receiver);
    }
}
