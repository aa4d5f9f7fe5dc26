/*
 * Reads the scan type and the callback, but always returns a failure saying that barcode scanning
 * is not enabled; no scanner starts and no callback is fired.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import timber.log.Timber;

public class ScanCodeAction extends Action {

	public ScanCodeAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

		String type  		= parameters.getProperty("type");
		final String callback	= parameters.getProperty("callback");

		return scanBarcode(type, callback, callerScope);
	}

	/**
	 * None of the arguments are used here.
	 */
	private Response scanBarcode(String type, final String callback, final String callerScope) {
		Timber.d("Barcode scanning functionality is not enabled.");
		return composeResponse(false, "Barcode scanning functionality is not enabled.");
	}
}
