package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;

/**
 * It shows a message and by default an indeterminate progress bar. The progress bar can also be set to a determinate one
 * whose progress value is changed accordingly. If the user presses Back button to cancel this a listener is notified.
 */
public class ProgressDialog {

    private AlertDialog dialog;
    private Context context;
    private String message;
    private ProgressBar progressView;
    private TextView messageView;
    private boolean indeterminate;
    private boolean cancelable;
    private String title;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Only settings are copied here. The views and the dialog exist only after create().
     */
    private ProgressDialog(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.message = builder.message;
        this.cancelable = builder.cancelable;
        this.indeterminate = builder.indeterminate;
        this.onCancelListener = builder.onCancelListener;
        this.onDismissListener = builder.onDismissListener;
    }

    /**
     * Creates the progress dialog appearance
     */
    public ProgressDialog create() {
        // Each call inflates a new view tree and replaces the dialog and view references. Show and
        // dismiss then act on the newest dialog.
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_progress, null);
        messageView = root.findViewById(R.id.message);
        // A null message hides the message view, so no empty gap is left.
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        progressView = root.findViewById(R.id.progress);
        // The Builder default is indeterminate. setProgress() switches to determinate later.
        progressView.setIndeterminate(indeterminate);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_Go_Dialog)
                .setCancelable(cancelable)
                .setOnCancelListener(onCancelListener)
                .setOnDismissListener(onDismissListener)
                .setView(root);
        // The title is set only when given, so a dialog without one has no title area.
        if (title != null)
            dialogBuilder.setTitle(title);

        dialog = dialogBuilder.create();
        return this;
    }

    /**
     * Displays this progress dialog, creating it first if needed.
     */
    public void show() {
        // The dialog is created lazily, so a ProgressDialog built but never created can still be
        // shown.
        if (dialog == null)
            create();

        dialog.show();
    }

    /**
     * Dismisses this progress dialog.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns whether this dialog is currently showing or not
     *
     * @return true if the dialog is showing, false otherwise
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Sets the message for this dialog that should be shown to the user.
     *
     * @param message the message to show
     */
    public void setMessage(String message) {
        // Before the dialog exists, the message is stored and create() builds the views with it.
        // Afterwards only the view is updated and the stored field keeps its old value.
        if (dialog == null) {
            this.message = message;
            create();
        }

        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the progress value for this dialog that should be shown to the user. The progress bar is switched to determinate.
     *
     * @param progress the progress value
     */
    public void setProgress(int progress) {
        // Before create() there is no progress view, and the call is ignored. Once switched to
        // determinate, the bar is never switched back here.
        if (progressView != null) {
            progressView.setIndeterminate(false);
            progressView.setProgress(progress);
        }
    }

    /**
     * <p>Builds a new instance of {@link ProgressDialog}.</p>
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        /**
         * By default the dialog can be cancelled with Back and shows an indeterminate bar.
         */
        private boolean cancelable = true;
        private boolean indeterminate = true;
        private DialogInterface.OnCancelListener onCancelListener = null;
        private DialogInterface.OnDismissListener onDismissListener = null;

        /**
         * Create a new builder using the given {@link Context context}.
         */
        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Sets the title for this dialog which will be shown to the user.
         *
         * @param title the title to show
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets the title resource id for this dialog which will be shown to the user.
         *
         * @param titleResId the title to show
         */
        public Builder title(@StringRes int titleResId) {
            // The resource is resolved immediately with the builder's context, so a later change
            // of configuration does not affect it.
            this.title = context.getString(titleResId);
            return this;
        }

        /**
         * Sets the message for this dialog which will be shown to the user.
         *
         * @param message the message to show
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the message resource id for this dialog which will be shown to the user.
         *
         * @param messageResId the message resource id to show
         */
        public Builder message(@StringRes int messageResId) {
            this.message = context.getString(messageResId);
            return this;
        }

        /**
         * Indeterminate by default.
         *
         * @param value true if a indeterminate progress bar should be displayed
         */
        public Builder indeterminate(boolean value) {
            this.indeterminate = value;
            return this;
        }

        /**
         * Sets whether this dialog is cancelable with the BACK key.
         */
        public Builder cancelable(boolean value) {
            this.cancelable = value;
            return this;
        }

        /**
         * If set the listener will be notified when the progress dialog is dismissed.
         */
        public Builder onDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /**
         * If set the listener will be notified when the progress dialog is cancelled by user back press.
         */
        public Builder onCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        /**
         * Creates an instance of the progress dialog without displaying it. Call {@link ProgressDialog#show()} to display the dialog on
         * the screen.
         */
        public ProgressDialog create() {
            // This builds the views and the dialog but does not display them.
            return new ProgressDialog(this).create();
        }
    }
}
