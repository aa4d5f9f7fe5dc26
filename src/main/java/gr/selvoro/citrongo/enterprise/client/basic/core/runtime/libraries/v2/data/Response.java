/*
 * Base for action responses: holds a Status and serializes it under "status", and subclasses
 * extend that object by calling toJSON here first and adding their own keys. toJSONStr turns the
 * object into text for the caller.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Represents a response for an action
 * 
 */
public class Response {

    private Status status;

    /**
     * Returns the status
     * 
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the status
     * 
     * @param status
     *            the status to set
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public String toJSONStr() {
        String out = "";
        try {
            // If toJSON returned null, for example because status was never set, toString throws
            // and the fixed error JSON below is returned instead, so the caller still gets
            // parseable text.
            out = toJSON().toString();
        } catch (Exception e) {
        	Timber.d(e, "Error parsing response to json string.");
            out = "{\"status\":{\"complete\":\"error\",\"error\":\"JSON exception when creating response\"}}";
        }
        return out;
    }

    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // A null status makes this line throw, which is caught and turns the result into null,
            // and every subclass's toJSON then fails the same way.
            json.put("status", this.status.toJSON());
        } catch (Exception e) {
        	Timber.d(e, "Error parsing response to json string.");
        	json = null;
        }
        return json;
    }
}
