/*
 * Starts an AlertDialogActivity that shows the erase-data warning and returns success right away;
 * what the user chooses there is not reported back through this response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AlertDialogActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

public class ResetAction extends Action {

	public ResetAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

		Context context = VirtualMachine.getVMExecutionContext().getContext();

		Intent intent = new Intent(context, AlertDialogActivity.class);
		// This extra tells AlertDialogActivity which dialog to show.
		intent.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_DATA_WARNING);
		context.startActivity(intent);

		return composeResponse(true, null);

	}

}
