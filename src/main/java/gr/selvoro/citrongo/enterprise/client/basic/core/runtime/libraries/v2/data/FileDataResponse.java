/*
 * Carries file information as an IOResults object, serialized under "results" on top of the
 * parent's status JSON.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains file information
 *
 */
public class FileDataResponse extends Response {

	private IOResults  ioResults;

    public void setResults(IOResults ioResults) {
    	this.ioResults = ioResults;
    }

    public IOResults getResults() {
        return this.ioResults;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            // If the parent returns null because status is unset, the put below throws and this
            // method also returns null.
            json = super.toJSON();
            if (this.ioResults != null) {
                json.put("results", this.ioResults.toJSON());
            }
        } catch (Exception e) {
        		Timber.d(e, "Error parsing response to json string.");
        		json = null;
        }
        return json;
    }
}
