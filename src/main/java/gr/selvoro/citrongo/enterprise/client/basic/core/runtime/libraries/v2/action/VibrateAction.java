/*
 * Starts a vibration pattern taken from the options JSON and returns success at once.
 * VibratorManager receives the caller id and the callback string, so any later result goes through
 * it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.VibratorManager;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class VibrateAction extends Action {
	
	public VibrateAction(String action) {
		super(action);
	}
	
	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		// An options object without a "pattern" array makes getJSONArray throw, so nothing
		// vibrates.
		JSONArray pattern = new JSONObject(input.getProperty("options")).getJSONArray("pattern");
		String callbackStr = input.getProperty("callback");
	
		VibratorManager.getInstance().vibrate(callerID, pattern, callbackStr);
		
		return composeResponse(true, null);
	}
	
}
