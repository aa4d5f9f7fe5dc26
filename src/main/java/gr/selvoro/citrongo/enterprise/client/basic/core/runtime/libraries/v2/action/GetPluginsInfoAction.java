/*
 * Answers a plugin-list request by asking the GoPluginLinker singleton for its available plugins
 * and returning them, as a JSON array string, in a successful response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import com.selvoro.plugin.library.util.GoPluginLinker;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import org.json.JSONArray;

public class GetPluginsInfoAction extends Action {

	public GetPluginsInfoAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
		
		JSONArray results = GoPluginLinker.getInstance().getAvailablePlugins();

		// A null array and an empty array both give failure responses, told apart only by their
		// messages, which start with the action name.
		if (results != null){
			if (results.length() > 0) return composeResponse(results.toString(), null, true, null);
			else return composeResponse(false, String.format("%s error: No Plugins found", mAction));
		} else {
			return composeResponse(false, String.format("%s error: PluginManager is null", mAction));
		}
	}

}
