package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Store action request status
 * 
 */
public class Status {

    /**
     * Holds a textual state. isComplete tests it against "success", and the fallback in Response
     * uses "error".
     */
    private String complete;
    private String error;
    private Rows rows;

    /**
     * Returns a string representing when the request is complete or not.
     * 
     * @return the complete
     */
    public String getComplete() {
        return complete;
    }

    /**
     * Sets the complete 'complete'
     * 
     * @param complete
     *            the complete to set
     */
    public void setComplete(String complete) {
        this.complete = complete;
    }

    /**
     * Return true if the complete field equals 'success', case insensitive
     * @return
     */
    public boolean isComplete() {
        // Any other value, such as "error", counts as not complete.
        return StringUtils.equalsIgnoreCase(this.complete, "success");
    }

    /**
     * Returns an error message
     * 
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * Sets an error message
     * 
     * @param error
     *            the error to set
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Returns the number of rows returned or affected
     * 
     * @return the rows
     */
    public Rows getRows() {
        return rows;
    }

    /**
     * Sets the number of rows returned or affected
     * 
     * @param rows
     *            the rows to set
     */
    public void setRows(Rows rows) {
        this.rows = rows;
    }

    /**
     * Always writes "complete", but org.json drops a key whose value is null, so a null complete
     * is left out. "error" and "rows" are written only when set. Returns null if serialising
     * throws.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("complete", this.complete);
            if (this.error != null) {
                json.put("error", this.error);
            }
            if (this.rows != null) {
                json.put("rows", this.rows.toJSON());
            }
        } catch (Exception e) {
        	Timber.d(e, "Error parsing status to json string.");
        	json = null;
        }
        return json;
    }
}
