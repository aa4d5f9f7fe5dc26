/*
 * Returns the device and network details gathered by ClientInfo, using the global application
 * context, as JSON text in a successful Response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ClientInfo;

import java.util.Properties;

import org.json.JSONObject;

public class GetClientInfoAction extends Action {

    public GetClientInfoAction(String action) {
        super(action);
    }

    /**
     * Returns the device and network information collected by {@link ClientInfo} as JSON.
     */
    @Override
    protected Response execute(Properties scope, String pCallerID, Properties parentScope) throws Exception {

        ClientInfo clientInfo = ClientInfo.getClientInfo(GlobalApplicationContext.getGlobalApplicationContext());
        JSONObject resultsJObj = clientInfo.getClientInfoJSONObject();
        // The JSON goes into composeResponse's first argument, unlike the data-string argument
        // used by the neighbouring actions.
        return composeResponse(resultsJObj.toString(), null, true, null);
    }
}
