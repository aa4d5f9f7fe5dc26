/*
 * Shows a spinner with an optional message. newInstance stores the message, possibly null, in the
 * arguments, and onCreateDialog reads it back. The fragment's dismissal is passed on to a listener
 * set after construction.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Non-cancelable indeterminate progress dialog with an optional message. A dismiss listener set
 * with setOnDismissListener is told when the dialog goes away.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "message";

    private DialogInterface.OnDismissListener mOnDismissListener;

    public static ProgressDialogFragment newInstance() {
        // Stores a null message, so the dialog shows none.
        return newInstance(null);
    }

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    public ProgressDialogFragment() {
        // empty constructor
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The dialog and the fragment are both non-cancelable, since DialogFragment applies its
        // own flag to the dialog when showing it.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        // Arguments are absent when the public constructor is used directly, hence the check.
        String message = getArguments() != null ? getArguments().getString(KEY_MESSAGE) : null;
        if (message != null) {
            dialog.setMessage(message);
        }
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass's dismiss handling; the listener is a plain field and is lost
        // if the fragment is recreated.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
