/*
 * Answers a system-info request by building a SystemInfo from the global application context and
 * returning its JSON object, serialized to a string, in a successful response; the input, caller
 * ID and extras are not read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SystemInfo;

import java.util.Properties;

import org.json.JSONObject;

public class GetSystemInfoAction extends Action {

	public GetSystemInfoAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		SystemInfo systemInfo = SystemInfo.getSystemInfo(GlobalApplicationContext.getGlobalApplicationContext());
		
		JSONObject resultsJObj = systemInfo.getSystemInfoJSONObject();

		return composeResponse(resultsJObj.toString(), null, true, null);
	}
}
