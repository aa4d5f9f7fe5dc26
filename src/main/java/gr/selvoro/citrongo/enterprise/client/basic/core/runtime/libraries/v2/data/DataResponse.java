/*
 * Carries a getData outcome with a Results object and serializes it onto the parent's status JSON,
 * adding the raw string under "value" and the Results' own JSON under "results".
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains a getData status and result
 *
 */
public class DataResponse extends Response {

    private Results results;
    private String rawData;

    public void setResults(Results results) {
        this.results = results;
    }

    public Results getResults() {
        return this.results;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return this.rawData;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = super.toJSON();
            if (this.rawData != null) {
                json.put("value", this.rawData);
            }
            if (this.results != null) {
                // Results.toJSON returns null when its data parses as neither array nor object;
                // org.json's put with a null value drops the key instead of failing.
                json.put("results", this.results.toJSON());
            }
        } catch (Exception e) {
            Timber.d(e, "Error parsing response to json string.");
            json = null;
        }
        return json;
    }
}
