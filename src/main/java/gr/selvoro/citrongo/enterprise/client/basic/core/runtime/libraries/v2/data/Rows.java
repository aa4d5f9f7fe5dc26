/*
 * Holds the added, deleted and changed row counts as strings and turns them into a JSONObject.
 * Counts that were never set are left out, because putting a null value removes the key.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Number of rows an action added, deleted and changed: {"added":..,"deleted":..,"changed":..}
 */
public class Rows {

    private String added;
    private String deleted;
    private String changed;

    public void setAdded(String added) {
        this.added = added;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    /**
     * Returns null if building the object fails.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("added", this.added);
            json.put("deleted", this.deleted);
            json.put("changed", this.changed);
        } catch (Exception e) {
            Timber.d(e, "Error parsing rows to json string.");
            json = null;
        }
        return json;
    }
}
