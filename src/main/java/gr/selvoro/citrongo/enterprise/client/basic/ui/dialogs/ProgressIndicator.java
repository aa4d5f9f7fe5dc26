/*
 * Shows modal Android progress dialogs for one context and can pass cancel and dismiss events to a
 * single listener. The three show methods differ in what they set up. The one-argument
 * showProgressDialog is indeterminate, cannot be cancelled and has no listeners.
 * showProgressZipDialog can be cancelled but has no listeners. The two-argument showProgressDialog
 * attaches both forwarding listeners. dismiss() closes the dialog through a Handler, while
 * dismissZipProgressDialog() closes it directly.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Holds one ProgressDialog at a time. Every show method dismisses any showing dialog, creates a
 * new one and overwrites _progressDialog, so dismiss() only reaches the most recent one.
 */
public class ProgressIndicator
{
    private Context _context;
    private ProgressDialog _progressDialog;
    /**
     * Receives onCancelled and onDismissed, but only from dialogs made by the two-argument
     * showProgressDialog, since only that method attaches the forwarding listeners.
     */
    private ProgressIndicatorEvents _eventHandler;

    public interface ProgressIndicatorEvents
    {
        void onCancelled();

        void onDismissed();
    }

    public void setEventListener(ProgressIndicatorEvents listener)
    {
        this._eventHandler = listener;
    }

    /**
     * Shared by every dialog made with the two-argument show method. It fires only when the user
     * cancels a dialog whose cancelable flag was true. The handler is read at event time, so
     * setEventListener also affects dialogs already showing.
     */
    private DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (ProgressIndicator.this._eventHandler != null)
            {
                ProgressIndicator.this._eventHandler.onCancelled();
            }
        }
    };

    private DialogInterface.OnDismissListener _dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
            if (ProgressIndicator.this._eventHandler != null)
            {
                ProgressIndicator.this._eventHandler.onDismissed();
            }
        }
    };

    public ProgressIndicator(Context context)
    {
        this._context = context;
    }

    private void dismissExisting()
    {
        if (this._progressDialog != null && this._progressDialog.isShowing())
        {
            // The dismiss listener is cleared first, so replacing a dialog does not call
            // onDismissed for the old one.
            this._progressDialog.setOnDismissListener(null);
            this._progressDialog.dismiss();
        }
    }

    public void showProgressDialog(String text)
    {
        dismissExisting();
        this._progressDialog = new ProgressDialog(this._context);

        this._progressDialog.setMessage(text);
        this._progressDialog.setIndeterminate(true);
        this._progressDialog.setCancelable(false);
        this._progressDialog.show();
    }

    public void showProgressZipDialog(String text)
    {
        dismissExisting();
        this._progressDialog = new ProgressDialog(this._context);

        this._progressDialog.setMessage(text);
        this._progressDialog.setCancelable(true);
        this._progressDialog.show();
    }

    public void showProgressDialog(String text, boolean calcelable)
    {
        dismissExisting();
        this._progressDialog = new ProgressDialog(this._context);

        this._progressDialog.setMessage(text);
        this._progressDialog.setIndeterminate(true);
        this._progressDialog.setCancelable(calcelable);
        this._progressDialog.setCanceledOnTouchOutside(false);

        this._progressDialog.setOnCancelListener(this._cancelListener);
        this._progressDialog.setOnDismissListener(this._dismissListener);
        this._progressDialog.show();
    }

    /**
     * Calls dismiss on the current dialog directly and leaves the field set, so a dialog must have
     * been shown first.
     */
    public void dismissZipProgressDialog()
    {
        this._progressDialog.dismiss();
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that built this object, and handleMessage runs there whichever thread calls dismiss(). The
     * field is set to null afterwards, so repeated dismiss() calls do nothing. If the dismiss
     * listener is attached, onDismissed still fires.
     */
    final Handler _progressDialogHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (_progressDialog != null && _progressDialog.isShowing())
            {
                _progressDialog.dismiss();
                _progressDialog = null;
            }
        }
    };

    public void dismiss()
    {
        // The message code is never read; any message dismisses.
        this._progressDialogHandler.sendEmptyMessage(0);
    }

}
