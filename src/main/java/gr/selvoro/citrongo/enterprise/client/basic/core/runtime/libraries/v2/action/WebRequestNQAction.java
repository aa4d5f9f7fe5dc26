/*
 * Queues a web request instead of running it. execute reads the request and queue options, and
 * execWebRequestNQ fills a PendingActionItem and adds it to the PendingActionJobQueue singleton.
 * The response returned right away carries the item's id, not the web result. The callback string
 * and caller scope travel with the item so that the result can be delivered later.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.DataRawResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;

import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class WebRequestNQAction extends Action {

	public WebRequestNQAction(String action) {
		super(action);
	}
	
	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		String inputUrl = input.getProperty("url");
		String requestTypeParam = input.getProperty("type");
		String requestData = input.getProperty("data");
		String requestHeaders = input.getProperty("headers");

		String visibleParam = input.getProperty("visible");
		String retryParam = input.getProperty("retry");
		String labelParam = input.getProperty("log");
		String callbackStr = input.getProperty("callback");

		// Only "true" or "1", ignoring case and surrounding spaces, enables the flag; any other
		// text, such as "yes", gives false.
		boolean visibleValue = visibleParam.trim().equalsIgnoreCase("true") || visibleParam.trim().equalsIgnoreCase("1") ? true : false;
		boolean retryValue = retryParam.trim().equalsIgnoreCase("true") || retryParam.trim().equalsIgnoreCase("1") ? true : false;

		JSONObject headerJObj = null;
		// As in the direct web request, empty headers leave the item with null headers, and a
		// malformed string throws before anything is queued.
		if ((requestHeaders != null) && (requestHeaders.length() > 0)) {
			headerJObj = new JSONObject(requestHeaders);
		}
		return execWebRequestNQ(inputUrl, requestTypeParam, requestData, headerJObj, visibleValue, retryValue, labelParam, callbackStr, callerID);
	}
	
	private Response execWebRequestNQ(String url, String type, String data, JSONObject requestHeaders, 
			boolean visible, boolean retry, String label, String callback, String callerScope) {
		DataRawResponse response;

		try {
			PendingActionItem item = new PendingActionItem();
			item.setURL(url);
			item.setType(type);
			item.setRequestData(data);
			item.setRequestHeaders(requestHeaders);
			item.setVisible(visible);
			item.setRetry(retry);
			item.setLabel(label);
			item.setCallback(callback);
			item.setPageScope(callerScope);
			item.shouldKeepInQueueAtFailureCriteriaMet(true); // actionRequest must always be included in persistent queue
			item.formatInputData(null);
			PendingActionJobQueue.getInstance().add(item); // enqueue request in the action request pending queue
			response = composeResponse(null, item.getId(), true, null);
		} catch (Exception e) {
			Timber.d(e, "go.webRequest failed. Exception -> "+e.getMessage());
			// Any failure while building or enqueuing the item gives a failed response with no id.
			response = composeResponse(null, null, false, e.getLocalizedMessage());
		}
		return response;
	}
	
}
