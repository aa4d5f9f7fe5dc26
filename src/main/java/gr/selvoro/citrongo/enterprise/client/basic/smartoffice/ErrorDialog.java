/*
 * Shows a non-cancelable alert with the error title, a message given as a string resource id or as
 * text, and one OK button. The OK handler is the dialog itself and does nothing, so OK only
 * dismisses it; subclasses override onClick to add behaviour.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public ErrorDialog(Context context,int message)
	{
		super(context);
		setTitle(context.getString(R.string.error_dialog_title));
		setMessage(context.getString(message));
		setCancelable(false);
		setButton(context.getString(android.R.string.ok), (DialogInterface.OnClickListener)this);
	}

    public ErrorDialog(Context context,String message)
    {
        super(context);
        setTitle(context.getString(R.string.error_dialog_title));
        setMessage(message);
        setCancelable(false);
        setButton(context.getString(android.R.string.ok), (DialogInterface.OnClickListener)this);
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
