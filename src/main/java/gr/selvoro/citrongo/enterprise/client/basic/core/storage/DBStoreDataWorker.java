/*
 * Saves the variables pool into the shared database storage on a background thread, returning
 * false without saving when database access is blocked; the first task parameter picks a full save
 * or an LTID-only save.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;

/**
 * Class for handling DBStoreWorker events.
 */
public class DBStoreDataWorker extends AsyncTask<Integer, Integer, Boolean> {

    /**
     * Public Constructor
     */
    public DBStoreDataWorker() {

    }

    /*
     * Saves all variables, or only the LTIDs when the first parameter is 0.
     */
    @Override
    protected Boolean doInBackground(Integer...param) {

        if (DBStorage.isDbAccessBlocked() == true) {
            return (false);
        }

        boolean secureData = true;
        // Only an explicit 0 picks the LTID-only save: execute(0) saves LTIDs, while execute() or
        // execute(1) saves all variables.
        if(param.length > 0 && param[0] == 0) {
            secureData = false;
        }

        DBStorage storage = DBStorage.getInstance();
        boolean resolve;
        if(secureData) {
            resolve = VariablesPool.getInstance().saveVariablesToDatabase(storage);
        } else {
            resolve = VariablesPool.getInstance().saveLTIDsToDatabase(storage);
        }
        // The save method's own success flag becomes the task result.
        return (resolve);
    }
}
