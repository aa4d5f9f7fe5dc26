/*
 * Flattens a JSON response into a list of ContentValues rows, with each attribute read as a
 * string. Only the key that names() lists first is used. If its value is an array, each element
 * becomes one row. Otherwise the value is taken as a single object and yields one row.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.extractors;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExtractor {

    public DataExtractor() {
    }

    public ArrayList<ContentValues> extract(JSONObject data) throws JSONException {

        ArrayList<ContentValues> webServiceResponseData = new ArrayList<ContentValues>();
        ContentValues itemsData;
        JSONObject item;
        JSONArray itemsAttributes;

        JSONArray dataArrayNames = data.names();
        // An empty object gives null from names(), so the method returns an empty list instead of
        // failing.
        if (dataArrayNames != null && dataArrayNames.length() != 0) { //there might be no data

            String responseItemName = dataArrayNames.getString(0);

            //check if there are many items to process or just one
            if (data.optJSONArray(responseItemName) != null) {

                JSONArray items = data.getJSONArray(responseItemName);
                for (int i = 0; i < items.length(); i++) {
                    itemsData = new ContentValues();
                    item = items.getJSONObject(i);
                    itemsAttributes = item.names();
                    for (int j = 0; itemsAttributes != null && j < itemsAttributes.length(); j++) {
                        String attributeName = itemsAttributes.getString(j);
                        itemsData.put(attributeName, item.getString(attributeName));
                    }
                    // names() is null for an object with no keys, so empty objects add no row;
                    // {"rows":[{"a":"1"},{}]} gives one row {a=1}.
                    if (itemsAttributes != null) {
                        webServiceResponseData.add(itemsData);
                    }
                }

            } else {
                itemsData = new ContentValues();
                // Throws JSONException when the value is not an object, such as a plain string,
                // and the exception reaches the caller.
                item = data.getJSONObject(responseItemName);
                itemsAttributes = item.names();
                for (int j = 0; itemsAttributes != null && j < itemsAttributes.length(); j++) {
                    String attributeName = itemsAttributes.getString(j);
                    itemsData.put(attributeName, item.getString(attributeName));
                }
                if (itemsAttributes != null) {
                    webServiceResponseData.add(itemsData);
                }

            }

        }

        return webServiceResponseData;

    }

}
