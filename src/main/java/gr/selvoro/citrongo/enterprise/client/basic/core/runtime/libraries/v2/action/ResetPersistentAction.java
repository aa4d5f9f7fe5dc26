/*
 * Removes a persistent value by key. It first checks that the persistent table in DBStorage has a
 * row for the key, and then removes the key from the "persistence_current_values" shared
 * preferences. The database row itself is only read here.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.ContentValues;
import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.ArrayList;
import java.util.Properties;

import timber.log.Timber;

public class ResetPersistentAction extends Action {

	public ResetPersistentAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

		final String key = parameters.getProperty("key");

		Response response;

		if (key == null) {
			Timber.d("--resetPersistent key null");
			response = composeResponse(false, "'key' parameter cannot be null.");
		} else {
			DBStorage dbStorage = DBStorage.getInstance();
			// The lookup only confirms that the key exists. A key with no row fails with "key not
			// found", even if a preference with that name is present.
			ArrayList<ContentValues> results = dbStorage.select(dbStorage.PersistentTable, dbStorage.PersistentTable.getPersistentValueByKeyStatement(key), null);
			if (results.size() == 0) {
				response = composeResponse(false, "key not found");
			} else {
				// commit writes synchronously and returns whether the write succeeded; that result
				// becomes the response's success flag.
				boolean outcome = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "persistence_current_values",
						Context.MODE_PRIVATE).edit().remove(key).commit();
				response = composeResponse(outcome, null);
			}
		}
		return response;
	}

}
