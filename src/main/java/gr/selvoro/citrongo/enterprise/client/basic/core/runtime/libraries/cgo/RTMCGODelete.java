/*
 * Implements the cgo:delete script call. It checks that at least three parameters are given, turns
 * the second into a database and table name and the third into a WHERE clause, and hands both to a
 * background AsyncTask that builds and runs a delete statement. withParams waits for that task
 * unless the shadow parameters ask for non-blocking database operations; in that case it returns
 * without waiting for the delete to finish. The worker keeps its own parsed database and table
 * names, which it sets and reads within the same background run.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;

import java.util.ArrayList;

import timber.log.Timber;

/*
 RTMSpecificScript - cgo:delete

 {call RTM::cgo:delete(True, "db:APP_DB/TABLE_NAME", 'table_column="value"')}

 deletes the rows of a database table that match the where clause

Inputs
  [String] a leading flag that is not read (True or False), as in cgo:insert and cgo:update
  [String] db located url (in format db:DATABASE_NAME/TABLE_NAME)
  [String] sql query used in the where clause of the delete

*/

@SuppressWarnings({"unused"})
public class RTMCGODelete implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // internals
    private DBDeleteWorker _deleteTask;

    //-------------------------------------------------------------------------------------
    // RTMCGODelete implementation

    public RTMCGODelete() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // check parameters
        if ((params == null) || (params.size() < 3))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:delete() expects more parameters");
        // The target must use the db: scheme. Anything else aborts the call before any work is
        // queued.
        String dbStoragePath = (String) params.get(1).getValue(vm);
        if (!StringUtils.startsWith(dbStoragePath, "db:"))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:delete() expects a local DB scheme ('db:') for target ");
        // Strips the scheme so the worker sees only DATABASE/TABLE; for example,
        // db:APP_DB/TABLE_NAME becomes APP_DB/TABLE_NAME.
        dbStoragePath = StringUtils.remove(dbStoragePath, "db:");

        // extract WHERE clause
        String whereClause = (String) params.get(2).getValue(vm);
        // Restores quote characters that arrive as _iris_apos; and _iris_quote; placeholders, and
        // turns &amp; back into &. The combined forms must be replaced before the lone
        // placeholder. For name=_iris_apos;'abc'_iris_apos; the first two steps give name='abc',
        // whereas replacing the lone placeholder first would leave name=''abc''.
        whereClause = StringUtils.replace(whereClause, "_iris_apos;'", "'");
        whereClause = StringUtils.replace(whereClause, "'_iris_apos;", "'");
        whereClause = StringUtils.replace(whereClause, "_iris_apos;_iris_apos;", "'");
        whereClause = StringUtils.replace(whereClause, "_iris_apos;", "'");
        whereClause = StringUtils.replace(whereClause, "_iris_quote;", "\"");
        whereClause = StringUtils.replace(whereClause, "&amp;", "&");

        // initialize the agent ready to do the work in the background
        DBDeleteRequest deleteRequest = new DBDeleteRequest(dbStoragePath, whereClause);
        // A new worker is created on every call because an AsyncTask instance can be executed only
        // once. The field keeps the latest one so that get can wait on it.
        _deleteTask = new DBDeleteWorker();
        _deleteTask.execute(deleteRequest); // perform in the background
        // In blocking mode, get waits for doInBackground to finish. Any exception it raises,
        // including a failure inside the worker, is reported as one generic delete failure.
        if (!shadowParameters.NonBlockingDbOperations) {
            try {
                _deleteTask.get(); // block for result
            } catch (Exception e) {
                throw new RunTimeMethodExecutionException("RTM::cgo:delete() delete failed");
            }
        }

        // The delete produces no value for the script.
        return null;
    }


    //-------------------------------------------------------------------------------------
    // DBDeleteRequest

    private class DBDeleteRequest {
        /**
         * A fixed pair, built once in withParams and read only by the worker.
         */
        private String _dbStoragePath, _whereClause;

        public DBDeleteRequest(String dbStoragePath, String whereClause) {
            // save info
            _dbStoragePath = dbStoragePath;
            _whereClause = whereClause;
        }

        public String getDbStoragePath() {
            return _dbStoragePath;
        }

        public String getWhereClause() {
            return _whereClause;
        }
    }


    //-------------------------------------------------------------------------------------
    // DBDeleteWorker

    private class DBDeleteWorker extends AsyncTask<DBDeleteRequest, Void, Void> {
        /**
         * Filled as table, then clause. For example, TABLE_NAME and table_column="value" give
         * delete from TABLE_NAME where (table_column="value"). The parentheses keep the whole
         * clause grouped as one condition.
         */
        private static final String SQL_DELETE_STATEMENT = "delete from %s where (%s)";

        /**
         * Set by extractDBStorageInfo at the start of doInBackground and read right after. A null
         * value marks a path that did not split into exactly two parts.
         */
        private String _dbName, _dbTargetTableName;

        @Override
        protected Void doInBackground(DBDeleteRequest... params) {
            // Only the first request is used, since withParams passes exactly one.
            DBDeleteRequest deleteRequest = params[0]; // the parameter is always one

            extractDBStorageInfo(deleteRequest.getDbStoragePath()); // extracts DB Target info

            // An unusable path or an empty clause ends the task quietly, without running SQL or
            // raising an error, so a blocking caller still sees success.
            if ((_dbName == null) || (_dbTargetTableName == null) || (deleteRequest.getWhereClause().length() == 0))
                return null; // cancel operation, because at least one parameter is invalid

            // form delete SQL command and execute delete sql
            String sqlDeleteStatement = String.format(SQL_DELETE_STATEMENT, _dbTargetTableName, deleteRequest.getWhereClause());
            // Logs the statement only when DB logging is enabled. With a filter active, only
            // statements on the table named by the filter are logged, compared ignoring case.
            if (CompilationConfiguration.isLoggingOnDbEnabled()) {
                if (CompilationConfiguration.isDbFilterActive()) {
                    if (StringUtils.equalsIgnoreCase(CompilationConfiguration.getDbFilter(), _dbTargetTableName))
                        Timber.d(String.format("sql:%s", sqlDeleteStatement));
                } else {
                    Timber.d(String.format("delete sql:%s", sqlDeleteStatement));
                }
            }
            // Runs through the static VM execution context rather than the context passed to
            // withParams.
            VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, sqlDeleteStatement);

            // After a delete on this one table (name compared ignoring case),
            // countUnreadInboxEmails is called on the BadgeCounter singleton.
            if (StringUtils.equalsIgnoreCase(_dbTargetTableName, "D0_11499_DB1")) {
                BadgeCounter.getInstance().countUnreadInboxEmails();
            }

            // done
            return null;
        }

        /**
         * Both fields are cleared first, so a null or malformed path leaves them null for the
         * check in doInBackground. APP_DB/TABLE_NAME yields APP_DB and TABLE_NAME, while APP_DB
         * alone or APP_DB/X/TABLE yields neither.
         */
        private void extractDBStorageInfo(String storagePath) {
            _dbName = null;
            _dbTargetTableName = null;

            if (storagePath == null) return;

            String[] storagePathComponents = StringUtils.split(storagePath, '/');
            if ((storagePathComponents == null) || (storagePathComponents.length != 2))
                return;

            _dbName = storagePathComponents[0];
            _dbTargetTableName = storagePathComponents[1];
        }
    }
}
