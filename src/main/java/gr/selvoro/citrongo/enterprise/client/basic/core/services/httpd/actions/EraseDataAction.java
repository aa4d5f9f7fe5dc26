/*
 * Handles the erase-data request by opening a warning dialog activity and replying with a success
 * status.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.actions;

import android.app.Activity;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AlertDialogActivity;

import java.util.Properties;

public class EraseDataAction extends HttpServerAction
{
	public EraseDataAction(Activity mainActivity)
	{
		super(mainActivity);
	}

	@Override
	public String executeAction(Properties parms)
	{
		//the data wipe itself is handled by the dialog activity started here
		Intent dialog=new Intent(mContext, AlertDialogActivity.class);            
		dialog.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_DATA_WARNING);
		mContext.startActivity(dialog);
				
		// Success means only that the dialog was launched; the user's answer is not awaited.
		return composeResponse(true, null);
	}
}
