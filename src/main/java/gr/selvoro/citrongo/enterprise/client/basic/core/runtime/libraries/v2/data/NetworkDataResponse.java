/*
 * Carries a network type result and serializes it under "results" on top of the parent's status
 * JSON, with the nested shape coming from NetworkResults.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains a network type
 *
 */
public class NetworkDataResponse extends Response {

	private NetworkResults results;

    public void setNetworkResults(NetworkResults results) {
    	this.results = results;
    }

    /**
     * The getter widens the return type to Results, so callers need a cast to reach
     * NetworkResults; the stored object keeps its NetworkResults serialization.
     */
    public Results getNetworkResults() {
        return this.results;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = super.toJSON();
            if (this.results != null) {
                json.put("results", this.results.toJSON());
            }
        } catch (Exception e) {
        	Timber.d(e, "Error parsing response to json string.");
        	json = null;
        }
        return json;
    }
}
