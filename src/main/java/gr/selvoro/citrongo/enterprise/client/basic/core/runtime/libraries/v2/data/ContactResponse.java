/*
 * Holds the outcome of a contact lookup and turns it into JSON on top of the base status object.
 * toJSON starts from the parent's status JSON and adds the raw string under "value" unparsed. It
 * parses the results string first as an object, then as an array, and stores it under "contact",
 * or "contacts" when the array flag is set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Contains the results of a get contact(s) request
 *
 */
public class ContactResponse extends Response {

    private String results;
    private String rawData;
    private boolean isArrayOfContacts;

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
    
    public boolean getIsArrayOfContacts(){
    	return this.isArrayOfContacts;
    }
    
    public void setIsArrayOfContacts(boolean isArrayOfContacts){
    	this.isArrayOfContacts = isArrayOfContacts;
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
                	String keyContact = "contact";
                	JSONObject jObject = new JSONObject(this.results);
									// Example: flag true and results "[{...}]" fail the object
									// parse, succeed as an array and give
									// {"status":...,"contacts":[...]}. The flag only picks the key
									// name, never the parse.
									if(getIsArrayOfContacts())
										keyContact = keyContact + "s";
                    json.put(keyContact, jObject);
                } catch (JSONException jex) {
                	Timber.d(jex, "result is not a JSONObject, retrying parsing it as JSONArray...");
                    // If the array parse also fails, its JSONException reaches the outer catch, so
                    // an unreadable results string makes the whole method return null, status
                    // included.
                    JSONArray jArray = new JSONArray(this.results);
                    String keyContact = "contact";
                    if(getIsArrayOfContacts())
											keyContact = keyContact + "s";
                    json.put(keyContact, jArray);
                }
            }
        } catch (Exception e) {
            Timber.d(e, "Error parsing response to json string.");
            json = null;
        }
        return json;
    }
}
