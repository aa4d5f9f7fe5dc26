/*
 * Loads the shared VariablesPool from the DBStorage singleton on an AsyncTask background thread
 * and ignores the Activity arguments.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.app.Activity;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;

public class DBReadDataWorker extends AsyncTask<Activity, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Activity... params) {
    	// When database access is blocked, this returns false without touching DBStorage; true
    	// means the load ran.
    	if(DBStorage.isDbAccessBlocked()) {
    		return false;
    	} else {    	
	        DBStorage dbStorage = DBStorage.getInstance();
	        VariablesPool.getInstance().loadVariablesFromDatabase(dbStorage);
	        return true;
    	}
    }
    
}
