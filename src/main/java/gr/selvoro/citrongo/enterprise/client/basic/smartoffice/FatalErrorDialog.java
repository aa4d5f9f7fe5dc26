/*
 * Adds one step to the error dialog: its OK button also finishes the screen that showed it.
 * onClick casts the stored context to Activity, so it must be built with an Activity and not an
 * application context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class FatalErrorDialog extends ErrorDialog implements DialogInterface.OnClickListener
{
	private Context app = null;
	public FatalErrorDialog(Context context,int message)
	{
		super(context,message);
		app = context;
	}

    public FatalErrorDialog(Context context,String message)
    {
        super(context,message);
        app = context;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		((Activity)app).finish();
	}
}
