/*
 * Asks the server to reset one application parameter by name. execute refuses standalone builds,
 * and refuses a missing or blank "name" in the JSON "options" parameter. resetApplicationParam
 * builds the web-service URL from configuration variables and posts the parameter name and the
 * caller's application id. An "error" or "ERROR" field in the reply becomes a failed response
 * carrying that message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ResetApplicationParamAction extends Action {

	public ResetApplicationParamAction(String actionName) {
		super(actionName);
	}

	@Override
	protected gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response execute(Properties parameters, String callerScope, Properties out) throws Exception {
		Response response = null;
		if (CompilationConfiguration.getInstance().isStandalone()) {
			response = composeResponse(false, "Standalone App doesn't support this method...");
		} else {
			JSONObject options = new JSONObject(parameters.getProperty("options"));
			String nameStr = options.optString("name");
			// optString returns "" for a missing key, so a missing name and a whitespace-only name
			// both become null and fail below.
			if (nameStr.trim().equalsIgnoreCase("")) {
				nameStr = null;
			}
			if (nameStr == null) {
				response = composeResponse(false, "Parameter name is missing");
			} else {
				response = resetApplicationParam(nameStr, callerScope);
			}
		}
		return response;
	}

	private Response resetApplicationParam(String nameStr, String callerScope) {

		final String method = "resetvalue";
		// Placeholders are filled in two passes: first ${METHODNAME} from the local items, then
		// the ${CONFIG:...} entries from the variables pool, giving a URL ending in
		// /ws/?cgo.m=resetvalue.
		String methodUrl = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}";
		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		actionReplaceableItems.getStorageForOthers().put("${METHODNAME}", method);
		methodUrl = VariableResolver.getInstance().replaceVariables(methodUrl, actionReplaceableItems.getStorageForOthers());
		String methodCallUrl = VariableResolver.getInstance().resolveVariables(methodUrl, VariablesPool.getInstance());
		HashMap<String, String> webServiceData = new HashMap<String, String>();
		webServiceData.put("cgo.pname", nameStr);
		String appId = ActionManager.getApplicationID(callerScope);
		webServiceData.put("cgo.appId", appId);
		Timber.d("go.resetApplicationParam params [" + webServiceData.toString() + "]");
		// The reply comes back as a string, so execute waits here for the server to answer.
		String serverResponseStr = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(methodCallUrl, webServiceData, false);
		boolean success = true;
		String errorStr = null;

		// A reply that is not a JSON object is only logged; the raw text is then returned as data
		// with success.
		try {
			JSONObject response = new JSONObject(serverResponseStr);
			// The lowercase key is checked first. On either error the data is blanked, so only the
			// error message is returned.
			if (response.has("error")) {
				errorStr = response.getString("error");
				success = false;
				serverResponseStr = "";
			} else if (response.has("ERROR")) {
				errorStr = response.getString("ERROR");
				success = false;
				serverResponseStr = "";
			}
		} catch (JSONException e) {
			Timber.d(e, e.getMessage());
		}

		return composeResponse(null, serverResponseStr, success, errorStr);
	}
}
