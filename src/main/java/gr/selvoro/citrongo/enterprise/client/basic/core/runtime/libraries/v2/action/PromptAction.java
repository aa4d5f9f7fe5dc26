/*
 * Shows a non-cancelable dialog with a title, a message and an editable default text, and reports
 * the user's choice back to the script through an optional callback. execute only reads the
 * parameters. displayPrompt queues the dialog on the UI thread and returns success at once, so the
 * answer arrives later through ActionManager.triggerCallback in the caller's scope. OK sends the
 * typed text as a JSON string and Cancel sends false; with no callback, nothing is sent.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

import org.json.JSONObject;

public class PromptAction extends Action {

	public PromptAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

		final String title = parameters.getProperty("title");
		final String message = parameters.getProperty("message");
		final String defaultText = parameters.getProperty("defaultText");
		final String callback = parameters.getProperty("callback");

		return displayPrompt(title, message, defaultText, callback, callerScope);
	}

	/**
	 * Returns before the dialog is shown or answered, so the response only confirms that the
	 * prompt was queued.
	 */
	private Response displayPrompt(final String title, final String message, final String defaultText, final String callback, final String callerScope) {

		final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

		hostActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// inflate the layout
				LayoutInflater inflater = hostActivity.getLayoutInflater();

				// Inflated without a parent because setView below places it inside the dialog.
				View view = inflater.inflate(R.layout.js_prompt, null);

				TextView promptMessage = (TextView) view.findViewById(R.id.jsPromptMessage);
				promptMessage.setText(message);
				final EditText promptInput = (EditText) view.findViewById(R.id.jsPromptInput);
				promptInput.setText(defaultText);

				// create an alert dialog
				AlertDialog.Builder jsPromptDialog = new AlertDialog.Builder(hostActivity, R.style.Theme_Go_Dialog);

				// title the dialog
				jsPromptDialog.setTitle(title);

				// alert dialog no cancelable
				jsPromptDialog.setCancelable(false);

				// handle Ok button click
				jsPromptDialog.setPositiveButton(hostActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// hide the keyboard
						InputMethodManager imm = (InputMethodManager) hostActivity
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard opened for the input field, using that field's
						// window token, so it does not stay up once the dialog closes.
						imm.hideSoftInputFromWindow(promptInput.getWindowToken(), 0);

						// dismiss the alert dialog
						dialog.dismiss();

						// Read after dismiss; dismissing the dialog leaves the EditText's text in
						// place.
						String value = promptInput.getText().toString();
						sendPromptResponse(value, false);
					}
				});

				// handle Cancel button click
				jsPromptDialog.setNegativeButton(hostActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// dismiss the alert dialog
						dialog.dismiss();

						// The empty value is ignored because isCancel is set, so the callback
						// receives false instead of a string.
						sendPromptResponse("", true);
					}
				});

				// load the layout inside the alert dialog
				jsPromptDialog.setView(view);

				// show the alert dialog
				jsPromptDialog.show();

			}

			// Builds the callback payload. Typing He said "hi" gives {"value":"He said \"hi\""}
			// through JSONObject.quote, and Cancel gives {"value":false}. A null, empty or blank
			// callback name skips the callback.
			private void sendPromptResponse(String value, boolean isCancel) {
				if (callback != null && !callback.trim().equalsIgnoreCase("")) {
					String output = String.format("{\"value\":%s}", (isCancel) ? "false" : JSONObject.quote(value));
					ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, output));
				}
			}
		});

		return composeResponse(true, null);

	}

}
