package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 *the purpose of this implementation is to offer an isolation from the integration's impl
 */
public abstract class VMDatabaseEntry {

    public abstract void close();

    public abstract String databaseExecuteSQL(String sqlStatement);

    public abstract String databaseExecuteSQL(ArrayList<String> sqlStatementsArray);

    /**
     * The batch forms answer one entry a statement run: "" when it succeeded, else its error.
     * Transactional runs all in one transaction and stops (rolling all back) at the first error;
     * stop-on-error commits each statement and stops at the first error; continue-on-error runs
     * every statement.
     */
    public abstract ArrayList<String> databaseExecuteSQLTransactional(ArrayList<String> sqlStatementsArray);

    public abstract ArrayList<String> databaseExecuteSQLStopOnError(ArrayList<String> sqlStatementsArray);

    public abstract ArrayList<String> databaseExecuteSQLContOnError(ArrayList<String> sqlStatementsArray);

    public abstract ArrayList<ContentValues> executeQuery(String sqlStatement);

    public abstract boolean tableExists(String tableName);

    /**
     * Stays null until the first successful lookup, then reused by every later call.
     */
    private static Constructor<?> _VMDatabaseEntryImplConstructor = null;

    /**
     * Loads the implementation by class name through reflection, so this type has no compile-time
     * link to it. Returns null on any failure, including a missing class or a throwing
     * constructor. The stack trace is printed only when logging is enabled.
     */
    public static VMDatabaseEntry createInstance(String dbname) {
        VMDatabaseEntry toreturn = null;
        try {
            // get the class
            if (_VMDatabaseEntryImplConstructor == null) {
                Class<?> VMDatabaseEntryImpl = Class.forName("gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage.VMDatabaseEntryImpl");
                Class<?>[] cArg = new Class[1];
                cArg[0] = String.class;
                // retrieve the constructor
                _VMDatabaseEntryImplConstructor = VMDatabaseEntryImpl.getConstructor(cArg);
            }
            toreturn = (VMDatabaseEntry) _VMDatabaseEntryImplConstructor.newInstance(dbname);

        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
            toreturn = null;
        }
        return toreturn;

    }
}
