/*
 * Collects a file's type, size and dates as strings and turns them into a JSONObject with one key
 * for each field. JSONObject.put with a null value removes the key, so fields that were never set
 * are missing from the output rather than present as null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * File attributes returned by the file system actions:
 * {"type":..,"size":..,"modificationDate":..,"creationDate":..}
 */
public class IOResults {

    private String type;
    private String size;
    private String modificationDate;
    private String creationDate;

    public void setType(String type) {
        this.type = type;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns null instead of throwing if building the object fails, so callers have to check for
     * null.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("type", this.type);
            json.put("size", this.size);
            json.put("modificationDate", this.modificationDate);
            json.put("creationDate", this.creationDate);
        } catch (Exception e) {
            Timber.d(e, "Error parsing file attributes to json string.");
            json = null;
        }
        return json;
    }
}
