/*
 * Carries a getData outcome whose results arrive as a JSON string, and serializes it by extending
 * the parent's status JSON. The raw string goes under "value" as is, while results are parsed, as
 * an object first and an array on failure, and placed under "results".
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains a getData status and raw results
 *
 */
public class DataRawResponse extends Response {

    private String results;
    private String rawData;

    public void setResults(String results) {
        this.results = results;
    }

    public String getResults() {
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
                try {
                    JSONObject jObject = new JSONObject(this.results);
                    json.put("results", jObject);
                } catch (JSONException jex) {
                    Timber.d(jex, "result is not a JSONObject, retrying parsing it as JSONArray...");
                    // A string that is neither object nor array throws here; the outer catch then
                    // discards the whole JSON, status included, and returns null.
                    JSONArray jArray = new JSONArray(this.results);
                    json.put("results", jArray);
                }
            }
        } catch (Exception e) {
            Timber.d(e, "Error parsing response to json string.");
            json = null;
        }
        return json;
    }
}
