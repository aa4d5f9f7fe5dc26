/*
 * Extends the base response JSON with the web reply and a description of the request. The reply
 * goes under status.value, and url, method and body go under action.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneWebResponse;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Reply of go.webRequest: the status carries the web response as "value" (as in
 * StandAloneConnector.createStandAloneJSONWebResponse) and "action" the request that was made.
 */
public class WebDataResponse extends Response {

    private StandAloneWebResponse standAloneWebResponse;
    private String url;
    private String requestMethod;
    private String body;

    public void setStandAloneWebResponse(StandAloneWebResponse standAloneWebResponse) {
        this.standAloneWebResponse = standAloneWebResponse;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            // The base JSON must already hold a "status" object. If it does not, getJSONObject
            // throws, and the whole result becomes null through the catch below.
            json = super.toJSON();
            if (this.standAloneWebResponse != null) {
                json.getJSONObject("status").put("value", this.standAloneWebResponse.toJSONFormat());
            }
            // The action block is added only when a url was set; a null method or body is simply
            // left out of it.
            if (this.url != null) {
                JSONObject action = new JSONObject();
                action.put("url", this.url);
                action.put("type", this.requestMethod);
                action.put("data", this.body);
                json.put("action", action);
            }
        } catch (Exception e) {
            Timber.d(e, "Error parsing response to json string.");
            json = null;
        }
        return json;
    }
}
