/*
 * Performs a web request synchronously through StandAloneConnector. It wraps the web response,
 * together with the url, type and data, into the action's response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneConnector;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneWebResponse;

import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class WebRequestAction extends Action {

	public WebRequestAction(String action) {
		super(action);
	}
	
	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		String inputUrl = input.getProperty("url");
		String requestTypeParam = input.getProperty("type");
		String requestData = input.getProperty("data");
		String requestHeaders = input.getProperty("headers");
		JSONObject headerJObj = null;
		// Headers are parsed only when non-empty. A malformed headers string throws here, outside
		// the try in execWebRequest, so it leaves execute instead of becoming a failure response.
		if ((requestHeaders != null) && (requestHeaders.length() > 0)) {
			headerJObj = new JSONObject(requestHeaders);
		}

		return execWebRequest(inputUrl, requestTypeParam, requestData, headerJObj);
	}
	

	private Response execWebRequest(String url, String type, String data, JSONObject requestHeaders) {
		Response response;

		try {
			StandAloneWebResponse swr = StandAloneConnector.execWebRequest(url, type, data, requestHeaders);
			response = composeResponse(swr, url, type, data, true, null);
		} catch (Exception e) {
			Timber.d(e, e.getLocalizedMessage());
			response = composeResponse(false, e.getLocalizedMessage());
		}

		return response;
	}
	
}
