/*
 * Non-cancelable indeterminate progress dialog with a restarting title and message from resources.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.R;

/**
 * Progress dialog shown while AppZone switches the current application and the client restarts.
 */
public class AppZoneUpdateDialogFragment extends DialogFragment {

	public AppZoneUpdateDialogFragment() {
		// Sets the fragment's flag as well, since DialogFragment copies it onto the dialog when
		// showing it.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.appzone_dialog_restarting_title));
		dialog.setMessage(getString(R.string.appzone_dialog_restarting_message));
		return dialog;
	}
}
