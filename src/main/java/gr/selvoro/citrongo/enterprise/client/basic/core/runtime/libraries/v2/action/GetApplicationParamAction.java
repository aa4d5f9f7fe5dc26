/*
 * Fetches one named application parameter from the server for the calling application. The request
 * goes to the "getvalue" web-service method, and the server's reply text is returned directly in
 * the Response. A standalone build refuses the request.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GetApplicationParamAction extends Action {

    public GetApplicationParamAction(String action) {
        super(action);
    }

    /**
     * Requests the value of the application parameter given in the "name" option
     * from the server ("getvalue" method).
     */
    @Override
    protected Response execute(Properties scope, String callerScope, Properties parentScope) throws Exception {

        // The standalone check runs before the options are parsed, so in a standalone build even
        // malformed options give this message.
        if (CompilationConfiguration.getInstance().isStandalone()) {
            return composeResponse(false, "Standalone App doesn't support this method...");
        }

        // ** get the name
        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        // optString returns an empty string for a missing key, so a missing, empty or
        // whitespace-only name all reach the "Parameter name is missing" failure.
        String name = cgoOptions.optString("name");

        if (name.trim().equalsIgnoreCase("")) {
            name = null;
        }

        if (name == null) {
            return composeResponse(false, "Parameter name is missing");
        } else {
            return getApplicationParam(name, callerScope);
        }
    }

    /**
     * Runs synchronously: builds the service URL, posts the parameter name and the caller's
     * application ID, and maps an error field in the reply to a failed Response.
     */
    private Response getApplicationParam(String parameter, String callerScope) {

        String method = "getvalue";
        String methodUrl = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}";
        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
        actionReplaceableItems.getStorageForOthers().put("${METHODNAME}", method);
        // The two passes run in this order: the first fills ${METHODNAME} with "getvalue", and the
        // second resolves the ${CONFIG:...} placeholders from the variables pool.
        methodUrl = VariableResolver.getInstance().replaceVariables(methodUrl, actionReplaceableItems.getStorageForOthers());
        methodUrl = VariableResolver.getInstance().resolveVariables(methodUrl, VariablesPool.getInstance());

        // Send the request. Get the response
        HashMap<String, String> webServiceData = new HashMap<>();
        webServiceData.put("cgo.pname", parameter);
        // The application ID is taken from the caller's scope, so the same parameter name can
        // yield different values for different calling applications.
        String appId = ActionManager.getApplicationID(callerScope);
        webServiceData.put("cgo.appId", appId);
        Timber.d("go.getApplicationParam params [" + webServiceData.toString() + "]");

        String serverResponse = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(methodUrl, webServiceData, false);
        boolean success = true;
        String errorMessage = null;

        try {
            JSONObject response = new JSONObject(serverResponse);
            // Both lower- and upper-case "error" keys are recognised; either one marks failure,
            // supplies the message and empties the returned data.
            if (response.has("error")) {
                errorMessage = response.getString("error");
                success = false;
                serverResponse = "";
            } else if (response.has("ERROR")) {
                errorMessage = response.getString("ERROR");
                success = false;
                serverResponse = "";
            }
        } catch (JSONException e) {
            Timber.d(e, e.getMessage());
        }


        // Every "{null}" in the reply is removed before it is returned, e.g. "{null}" alone
        // becomes an empty string.
        return composeResponse(null, StringUtils.replace(serverResponse, "{null}", ""), success, errorMessage);
    }
}
