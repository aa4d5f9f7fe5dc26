/*
 * Fetches a persistent value by key for the caller. getPersistent rejects a null key, then checks
 * the "persistence_current_values" shared preferences and returns the stored string when the key
 * is present. Only an absent key falls through to getPersistentFromDB, which queries the
 * persistent table of DBStorage and returns the "_value" of the first row.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.DataRawResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.ArrayList;
import java.util.Properties;

import timber.log.Timber;

public class GetPersistentAction  extends Action {

    public GetPersistentAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        final String keyStr = input.getProperty("key");
        return getPersistent(keyStr, callerID);
    }

    private Response getPersistent(String key, String callerScope) {
        Response response;
        if (key == null) {
            Timber.d("--getPersistent key null");
            response = composeResponse(false, "'key' parameter cannot be null.");
        } else {
            SharedPreferences appParamPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "persistence_current_values", Context.MODE_PRIVATE);
            // contains is checked instead of relying on a default value, so a key stored with an
            // empty string returns "" instead of triggering the database lookup.
            if (!appParamPreferences.contains(key)) {
                // Not in the preferences, fall back to the database
                response = getPersistentFromDB(key, callerScope);
            } else {
                String currentPersistentVariableValue = appParamPreferences.getString(key, "");
                response = composeResponse(null, currentPersistentVariableValue, true, null);
            }
        }
        return response;
    }

    private Response getPersistentFromDB(String key, String callerScope) {
        DataRawResponse response;
        if (key == null) {
            Timber.d("--getPersistent key null");
            response = composeResponse(null, null,false,"'key' parameter cannot be null.");
        } else {
            DBStorage storage = DBStorage.getInstance();
            ArrayList<ContentValues> result = storage.select(storage.PersistentTable, storage.PersistentTable.getPersistentValueByKeyStatement(key), null);
            // An empty result set yields a failure with no message; with several rows only the
            // first one's "_value" is used.
            response = ((result.size() == 0)
                    ? composeResponse(null, null, false, null)
                    : composeResponse(null, result.get(0).getAsString("_value"), true, null));
        }
        return response;
    }

}
