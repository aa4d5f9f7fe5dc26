/*
 * Keeps one database entry per name listed in DBStorage's VM databases table and routes each call
 * to the entry for the given name. Entries are created once in the constructor, so a database
 * added to that table afterwards is not reachable through this instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;

import java.util.ArrayList;
import java.util.HashMap;

public class VMDatabaseStorage {

    /**
     * Keyed by _dbname; if the same name appears twice, the later row's entry replaces the earlier
     * one.
     */
    private HashMap<String, VMDatabaseEntry> _vm_databases = null;

    public VMDatabaseStorage() {
        super();
        this._vm_databases = new HashMap<String, VMDatabaseEntry>();

        DBStorage dbInstance = DBStorage.getInstance();
        ArrayList<ContentValues> dbs = dbInstance.selectAll(dbInstance.VmDatabasesTable);

        for (ContentValues db : dbs) {
            String dbname = db.getAsString("_dbname");
            this._vm_databases.put(dbname, VMDatabaseEntry.createInstance(dbname));
        }
    }

    public String databaseExecuteSQL(String dbname, String sqlStatement) {
        // An unknown name returns the text "DB <name> does not exist" rather than "", the same
        // shape as a failed statement's message.
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).databaseExecuteSQL(sqlStatement) : ("DB " + dbname + " does not exist");
    }

    public String databaseExecuteSQL(String dbname, ArrayList<String> sqlStatements) {
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).databaseExecuteSQL(sqlStatements) : ("DB " + dbname + " does not exist");
    }

    /**
     * The batch forms answer null for a database that does not exist.
     */
    public ArrayList<String> databaseExecuteSQLTransactional(String dbname, ArrayList<String> sqlStatements) {
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).databaseExecuteSQLTransactional(sqlStatements) : null;
    }

    public ArrayList<String> databaseExecuteSQLStopOnError(String dbname, ArrayList<String> sqlStatements) {
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).databaseExecuteSQLStopOnError(sqlStatements) : null;
    }

    public ArrayList<String> databaseExecuteSQLContOnError(String dbname, ArrayList<String> sqlStatements) {
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).databaseExecuteSQLContOnError(sqlStatements) : null;
    }

    /**
     * An unknown name gives null, while a known database with no matching rows gives an empty
     * list.
     */
    public ArrayList<ContentValues> executeQuery(String dbname, String sqlStatement) {
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).executeQuery(sqlStatement) : null;
    }

    public boolean tableExists(String dbname, String tablename) {
        // false covers both an unknown database and a missing table.
        return (this._vm_databases.containsKey(dbname)) ? this._vm_databases.get(dbname).tableExists(tablename) : false;
    }

    /**
     * Closes every entry but keeps them in the map, so later calls still find them by name.
     */
    public void closeDatabases() {
        for (VMDatabaseEntry vmDb : this._vm_databases.values()) {
            vmDb.close();
        }
    }


}
