/*
 * Stores a named application parameter on the server for the calling application. execute checks
 * that 'name' is present and not blank and that 'value' exists. setApplicationParam then posts
 * both, with the app id, to the 'setvalue' service method and reads any error from the reply.
 * Standalone builds fail without contacting a server.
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

public class SetApplicationParamAction extends Action {
    public SetApplicationParamAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{
        Response response;
        if(CompilationConfiguration.getInstance().isStandalone()){
            response=composeResponse(false,"Standalone App doesn't support this method...");
        }else {
            JSONObject options = new JSONObject(input.getProperty("options"));

            String varName = options.optString("name");

            if (varName.trim().equalsIgnoreCase(""))
                varName = null;

            if (varName == null) {
                response = composeResponse(false, "Parameter name is missing");
            } else {
                String value = null;
                try {
                    // getString throws when the key is missing, which leaves value null. An empty
                    // string is accepted, since the value is not trimmed or checked.
                    value = options.getString("value");
                } catch (JSONException e) {
                    Timber.d(e,e.getMessage());
                }

                if (value == null) {
                    response = composeResponse(false, "Parameter value is missing");
                } else {

                    response = setApplicationParam(varName, value,callerID);
                }
            }
        }
        return response;
    }

    private Response setApplicationParam(String nameStr,String valueStr,String callerScope) {
        final String method = "setvalue";

        // The URL is built the same way as for ServiceExecuteAction: the method name first, then
        // the pool's CONFIG values.
        String urlTemplate = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}";

        ReplaceableItemsCollection replaceableItems = new ReplaceableItemsCollection();
        replaceableItems.getStorageForOthers().put("${METHODNAME}", method);

        //replace the method name placeholder in the url
        urlTemplate = VariableResolver.getInstance().replaceVariables(urlTemplate, replaceableItems.getStorageForOthers());

        //get the global variables from the pool
        urlTemplate = VariableResolver.getInstance().resolveVariables(urlTemplate, VariablesPool.getInstance());

        final String methodToCall = urlTemplate;

        HashMap<String, String> params = new HashMap<String,String>();

        params.put("cgo.pname",nameStr);
        params.put("cgo.pvalue",valueStr);
        // The app id is derived from the caller's scope, so the parameter is stored for that
        // application.
        final String appId=ActionManager.getApplicationID(callerScope);
        params.put("cgo.appId",appId);

        Timber.d("go.setApplicationParam params [" + (params.toString()) + "]");

        String answer = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(methodToCall,params,false);
        String errorMessage = null;
        boolean isSuccess = true;
        try{
            // A reply that is not JSON is logged and treated as success, and its text is returned
            // unchanged.
            JSONObject messageJSON = new JSONObject(answer);
            // Either a lower-case or an upper-case 'error' key marks failure. The answer is then
            // cleared, so only the message is returned.
            if (messageJSON.has("error")){
                errorMessage = messageJSON.getString("error");
                answer = "";
                isSuccess=false;
            } else if (messageJSON.has("ERROR")){
                errorMessage = messageJSON.getString("ERROR");
                answer = "";
                isSuccess=false;
            }
        }catch(JSONException e){
            Timber.d(e,e.getMessage());
        }
        return composeResponse(null,answer,isSuccess,errorMessage);
    }
}
