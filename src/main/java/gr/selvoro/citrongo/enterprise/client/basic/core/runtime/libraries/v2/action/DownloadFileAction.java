package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Builds a cgo:openFile action that targets the server's openfile route, then runs it in the
 * virtual machine. The file is produced by the server from the given method, name and contents.
 */
public class DownloadFileAction extends Action {
    /**
     * Constructor
     *
     * @param action The action name
     */
    public DownloadFileAction(String action) {
        super(action);
    }

    /**
     * Creates and runs an action as if we want to call the specified web service route
     *
     * @param input     An object containing the input params of the action invocation
     * @param callerID  The ID of the page which initiated the action
     * @param extras    Any extra information related to the action invocation
     * @return         A Response object containing information related to the returned value of the action
     */
    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        // Get action parameters
        JSONObject optionsObj = new JSONObject(input.getProperty("options"));
        // "callback" may be absent. Every options field read below is required, and a missing one
        // throws JSONException out of execute.
        String callback = input.getProperty("callback");
        String methodStr = optionsObj.getString("method");
        String nameStr = optionsObj.getString("name");
        String contentsStr = optionsObj.getString("contents");
        JSONObject parametersJObj = optionsObj.getJSONObject("parameters");
        JSONObject headersJObj = optionsObj.getJSONObject("headers");

        // Opens a new file
        return downloadFile(methodStr, nameStr, contentsStr, parametersJObj, headersJObj, callback, callerID);
    }

    /**
     * We try to create and run the action
     *
     * @param method        The method you want to use (POST etc.)
     * @param name          The name passed to the openfile route
     * @param contents      The contents passed to the openfile route
     * @param parameters    Any extra parameters you want to send
     * @param headers       Any extra headers you want to send
     * @param callback      The name of the JS function to call when the method completes
     * @param callerID      The caller of the action
     */
    private Response downloadFile(String method, String name, String contents, JSONObject parameters, JSONObject headers, String callback, String callerID) throws Exception {
        Response response;
        // A standalone build is rejected before connectivity is checked. In both failure cases
        // nothing is sent.
        if (CompilationConfiguration.getInstance().isStandalone()) {
            response = composeResponse(false, "Standalone App doesn't support this method...");
        }
        else if (ConnectivityInfo.hasNetworkConnectivity() == false) {
            response = composeResponse(false, "No network connection available");
        }
        else {
            // Only ${METHOD}, ${NAME}, ${CONTENTS}, ${HEADERS} and ${PARAMETERS} are replaced
            // here. The ${CONFIG:...} placeholders are left for the variable resolver below.
            String downloadFileAction = "cgo:openFile('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=${METHOD}&n=${NAME}&b=${CONTENTS}${HEADERS}${PARAMETERS}',8)";
            // Each value is URL-encoded as UTF-8 so that "&" or "=" inside it cannot split the
            // query. For example, "a b&c" becomes "a+b%26c".
            downloadFileAction = downloadFileAction.replace("${METHOD}", URLEncoder.encode(method, "UTF-8"));
            downloadFileAction = downloadFileAction.replace("${NAME}", URLEncoder.encode(name, "UTF-8"));

            downloadFileAction = downloadFileAction.replace("${CONTENTS}", URLEncoder.encode(contents, "UTF-8"));

            // Put headers parameters, if defined
            StringBuilder headersSb = new StringBuilder();
            // All headers travel as one URL-encoded JSON object in cgo.hdrs. A null or empty
            // object replaces ${HEADERS} with an empty string.
            if ( (headers != null) && (headers.length() > 0) ) {
                headersSb = new StringBuilder();
                headersSb.append("&cgo.hdrs=");
                headersSb.append(URLEncoder.encode(headers.toString(), "UTF-8"));
            }

            // Create the headers section
            downloadFileAction = downloadFileAction.replace("${HEADERS}", headersSb.toString());


            // Put sent parameters, if defined
            StringBuilder parametersSb = new StringBuilder();
            // Each parameter is appended as "&key=value", with both parts encoded. With no
            // parameters, ${PARAMETERS} becomes an empty string.
            if (parameters != null) {
                Iterator<String> parametersIterator = parameters.keys();
                while (parametersIterator.hasNext()) {
                    String parameterKey = parametersIterator.next();
                    parametersSb.append("&");
                    parametersSb.append(URLEncoder.encode(parameterKey, "UTF-8"));
                    parametersSb.append("=");
                    parametersSb.append(URLEncoder.encode(parameters.getString(parameterKey), "UTF-8"));
                }
            }

            // Create the parameters section
            downloadFileAction = downloadFileAction.replace("${PARAMETERS}", parametersSb.toString());

            // Fill in the replaceable vars
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            // Collects the ${CONFIG:...} items still in the string so that parse can substitute
            // the configured scheme and server.
            VariableResolver.getInstance().findReplaceableItems(downloadFileAction, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());

            // Parse the system action
            ActionInterpreter actionInterpreter = new ActionInterpreter();
            CompiledAction action = actionInterpreter.parse(downloadFileAction, actionReplaceableItems);

            // Put the callback
            if (callback != null) {
                JSONObject postActionJSRunnable = new JSONObject();
                postActionJSRunnable.put("pageScope", callerID);
                // pageScope ties the callback to the calling page. The callback source is
                // Base64-encoded before being placed in the JSON runnable.
                postActionJSRunnable.put("callback", Base64.encodeToString(callback.getBytes(), 3));
                action.addPostExecutionJSRunnable(postActionJSRunnable.toString());
            }

            // Execute
            VirtualMachine.getVMExecutionContext().executeAction(action);

            // We return success
            response = composeResponse(true, null);
        }

        // Success only means the action was handed to the virtual machine. The download's outcome
        // reaches the page through the callback.
        return response;
    }
}
