/*
 * Stores action data as a string and serializes it under "data" after parsing it as JSON, trying
 * an array before an object.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Store action request data
 * 
 */
public class Results {

    private String data;

    public Results() {
    }

    public void setData(String value) {
        // Every "{null}" marker is stripped before storing, so the text parsed by toJSON no longer
        // contains it.
        value = StringUtils.replace(value, "{null}", "");
        data = value;
    }

    public String getData() {
        return data;
    }
    
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            try {
                json.put("data", new JSONArray(data));
            } catch (JSONException e) {
            	Timber.d(e, "Parsing as JSONArray failed, trying as JSONObject...");
                // Example: "{\"a\":1}" fails as an array and lands here; text that is neither
                // makes this method return null.
                json.put("data", new JSONObject(data));
            }
        } catch (Exception e) {
        	Timber.d(e, "Error parsing rows to json string.");
        	json = null;
        }
        return json;
    }
}
