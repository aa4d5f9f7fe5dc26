/*
 * Sets a runtime value for a key that must already exist in the database's persistent table,
 * keeping the value in the private "persistence_current_values" shared preferences. The table row
 * supplies the key's default: a value equal to it clears the override, and any other value is
 * written. The response reports whether the preference commit succeeded.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.ArrayList;
import java.util.Properties;

import timber.log.Timber;

public class SetPersistentAction extends Action {

	public SetPersistentAction(String action) {
		super(action);
	}
	
	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		final String key = input.getProperty("key");
		final String value = input.getProperty("value");
		Response response;
		
		// A null key or null value is rejected before any database or preference access, and each
		// case gets its own message.
		if(key == null){
			Timber.d("--setPersistent key null");
			response = composeResponse(false, "'key' parameter cannot be null.");
		}else if(value == null){
			Timber.d("--setPersistent value null");
			response = composeResponse(false, "'value' parameter cannot be null.");
		}else{
		
		DBStorage dbInstance = DBStorage.getInstance();
		// Only keys with at least one row in the persistent table may be set, and the table itself
		// is only read here, never changed.
		ArrayList<ContentValues> returnValue = dbInstance.select(dbInstance.PersistentTable, dbInstance.PersistentTable.getPersistentValueByKeyStatement(key), null);
		
		if (returnValue.size() == 0) {
			response = composeResponse(false, "key not found");
			
		} else {
			
			// When several rows match, the first row's "_value" column is used as the default.
			String defaultValueFromStorage = returnValue.get(0).getAsString("_value");
			SharedPreferences pref = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
    				"persistence_current_values", Context.MODE_PRIVATE);
			// A value equal to the stored default, ignoring case, removes any earlier value
			// from preferences.
			if(value.equalsIgnoreCase(defaultValueFromStorage)){
				response = composeResponse(pref.edit().remove(key).commit(), null);
			}else{
        		boolean commited = pref.edit().putString(key, value).commit();
				response = composeResponse(commited, null);
			}
		}		

	  }
		
		return response;
	}
	
}
