/*
 * Serializes network data by wrapping the stored string unparsed, unlike the parent, which parses
 * data as JSON.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains Network results
 *
 */
public class NetworkResults extends Results {

    public NetworkResults() {
        super();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject netStatus = new JSONObject();
            // Example: data "wifi" gives {"networkdata":{"status":"wifi"}}; null data leaves the
            // inner object empty, since put with null removes the key.
            netStatus.put("status", getData());
            json.put("networkdata", netStatus);
        } catch (Exception e) {
        	Timber.d(e, "Error parsing rows to json string.");
        	json = null;
        }
        return json;
    }
}
