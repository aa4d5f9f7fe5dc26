/*
 * Builds a NetworkInfo snapshot from the global application context and returns its JSON object as
 * text in the data slot of a success response. The input properties, caller id and extras are
 * ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NetworkInfo;

import java.util.Properties;

import org.json.JSONObject;

public class GetNetworkInfoAction extends Action {

    public GetNetworkInfoAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        NetworkInfo networkInfo = NetworkInfo.getNetworkInfo(GlobalApplicationContext.getGlobalApplicationContext());
        JSONObject resultsJObj = networkInfo.getNetworkInfoJSONObject();
        return composeResponse(resultsJObj.toString(), null, true, null);
    }
}
