/*
 * Opens a named page through the VM by turning the request's remaining properties into a cgo page
 * action that runs on the UI thread. When the caller's application id is found, it is appended to
 * the page name, and the action, name and AUTH_KEY entries are removed from data. With the JSON
 * implementation selected, parameters go as one Base64 JSON argument to cgo:openV2Page; otherwise
 * they become quoted positional arguments to cgo:openPage, ordered by a number in each key.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

import timber.log.Timber;

public class OpenPageAction extends Action {

	/**
	 * Selects the branch in execute: true builds cgo:openV2Page with Base64 JSON, and false builds
	 * a positional cgo:openPage.
	 */
	private static boolean mUseNewopenPageImplementation = true;

	public OpenPageAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties data, String appId, Properties actionData) throws Exception {
		Response aResponse = null;
		if (mUseNewopenPageImplementation) {
			String pageName = data.getProperty("name");
			String applicationId = null;
			applicationId = getCallerApplicationId(appId);
			if (applicationId != null) {
				// For page Inbox and application id 12, the page name becomes Inbox_12_. If the
				// name property is missing while an id is present, the StringBuilder constructor
				// throws.
				pageName = new StringBuilder(pageName).append("_").append(applicationId).append("_").toString();
			}

			// Removal happens before entries are counted, so only the page's own parameters decide
			// the format; the removals change the caller's Properties object.
			data.remove("action");
			data.remove("name");
			data.remove("AUTH_KEY");

			Set<Map.Entry<Object, Object>> vParamsSet = data.entrySet();

			String openPageAction = null;
			boolean openPageActionIsready = false;
			if (vParamsSet.size() == 0) {
				openPageAction = String.format("cgo:openV2Page(%s)", pageName);
				openPageActionIsready = true;
			} else if (vParamsSet.size() == 1) {
				JSONObject jsonParameters;
				try {
					// A single value that parses as a JSON object is passed on as that object; if
					// parsing fails, the fallback below wraps it as {key: value} instead.
					String key = (String) data.keys().nextElement();
					jsonParameters = new JSONObject(data.getProperty(key));
					// Flag 3 is Base64.NO_PADDING | NO_WRAP, which gives a single line with no
					// trailing = characters.
					String encodedParameters = Base64.encodeToString(jsonParameters.toString().getBytes(), 3);

					openPageAction = "cgo:openV2Page(" + pageName + ",'" + encodedParameters + "')";
					openPageActionIsready = true;
				} catch (Exception e) {
					// falls back to the generic parameter handling below
				}
			}

			if (!openPageActionIsready) {
				if (vParamsSet.size() > 0) {
					try {
						JSONObject jsonParameters = new JSONObject();
						for (Map.Entry<Object, Object> vParamsEntry : vParamsSet) {
							String key = (String) vParamsEntry.getKey();
							String value = (String) vParamsEntry.getValue();
							jsonParameters.put(key, value);
						}

						String encodedParameters = Base64.encodeToString(jsonParameters.toString().getBytes(), 3);
						openPageAction = "cgo:openV2Page(" + pageName + ",'" + encodedParameters + "')";
					} catch (Exception e) {
						// Non-string keys or values make the casts throw, and the error is only
						// logged here.
						Timber.d("cannot create Json params for openPage:" + e.getMessage());
					}
				}
			}

			if (ActionManager.FLAG_ENABLE_LOGS) {
				Timber.d(new StringBuilder().append("executing open page :[")
						.append(openPageAction).append("]").toString());
			}

			final String openPageActionForUiThread = openPageAction;
			final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

			// executeAction is posted to the UI thread, so the success Response returns before the
			// page opens and cannot report a failure from it.
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VirtualMachine.getVMExecutionContext().executeAction("", openPageActionForUiThread, null);
				}
			});

			aResponse = composeResponse(true, null);
		} else {
			String pageName = data.getProperty("name");
			String applicationId = null;
			applicationId = getCallerApplicationId(appId);
			if (applicationId != null) {
				pageName = new StringBuilder(pageName).append("_").append(applicationId).append("_").toString();
			}

			data.remove("action");
			data.remove("name");
			data.remove("AUTH_KEY");

			Set<Map.Entry<Object, Object>> vParamsSet = data.entrySet();

			String openPageAction = null;
			if (vParamsSet.size() > 0) {
				String[] vArrayParams = new String[vParamsSet.size()];

				// keys have the form "<order>^^$$^^<name>"
				for (Map.Entry<Object, Object> vParamsEntry : vParamsSet) {
					String key = (String) vParamsEntry.getKey();
					String value = (String) vParamsEntry.getValue();

					String[] vKeyArray = StringUtils.split(key, "^^$$^^");
					// A key such as 2^^$$^^title stores title^^$$^^value at index 1. Orders must
					// be exactly 1 to n, one per key; a non-numeric or out-of-range order throws
					// here.
					vArrayParams[Integer.parseInt(vKeyArray[0]) - 1] = String.format("%s^^$$^^%s", vKeyArray[1], value);
				}

				// cgo:openPage(V1Emails,'parames1', 'param2', 'param3')
				StringBuilder openPageActionBuilder = new StringBuilder("cgo:openPage(");

				openPageActionBuilder.append(pageName);
				for (String vParamValue : vArrayParams) {
					openPageActionBuilder.append(",'");
					// Only the value part after the separator is emitted, each value in single
					// quotes, for example cgo:openPage(Inbox_12_,'a','b').
					openPageActionBuilder.append(StringUtils.split(vParamValue, "^^$$^^")[1]);
					openPageActionBuilder.append("'");
				}
				openPageActionBuilder.append(")");
				openPageAction = openPageActionBuilder.toString();
			} else {
				openPageAction = String.format("cgo:openPage(%s)", pageName);
			}

			if (ActionManager.FLAG_ENABLE_LOGS) {
				Timber.d(new StringBuilder().append("executing open page :[")
						.append(openPageAction).append("]").toString());
			}

			final String openPageActionForUiThread = openPageAction;
			final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VirtualMachine.getVMExecutionContext().executeAction("", openPageActionForUiThread, null);
				}
			});

			aResponse = composeResponse(true, null);
		}

		return aResponse;
	}

}
