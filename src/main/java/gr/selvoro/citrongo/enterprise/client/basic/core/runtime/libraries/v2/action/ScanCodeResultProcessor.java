/*
 * Handles activity results for request code 55. On RESULT_OK it takes the scanned text from the
 * "SCAN_RESULT" extra and sends it to the script callback as JSON; a cancel is only logged. Any
 * other request or result code is ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Intent;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import org.json.JSONObject;

import timber.log.Timber;

class ScanCodeResultProcessor implements ActivityResultProcessor {

	final ScanCodeAction owner;
	/**
	 * The scope and the callback name route the scan result back to the script that asked for it.
	 */
	final String callerScope;
	final String callback;

	ScanCodeResultProcessor(ScanCodeAction owner, String callerScope, String callback){
		this.owner = owner;
		this.callerScope = callerScope;
		this.callback = callback;
	}

	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == 55 && resultCode == Activity.RESULT_CANCELED) {
			Timber.d("onActivityResult - user cancelled");
		}

		if (requestCode == 55 && resultCode == Activity.RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
			Timber.d("barcode scanner: data[" + contents + "], format[" + format + "]");

			// quote escapes the text and wraps it in quotes, so ab"c gives
			// {"data":[{"text":"ab\"c"}]}. A null extra becomes an empty JSON string.
			contents = JSONObject.quote(contents);

			String response = "{\"data\":[{\"text\":" + contents + "}]}";
			ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, response));
		}
	}

}
