/*
 * A runtime method that runs an SQL UPDATE on a table of a local database addressed as "db:"
 * followed by database/table. Parameter 2 is that path, parameter 3 is the WHERE condition, and
 * the rest are column name and value pairs; parameter 1 is skipped and never read. The where
 * clause is decoded, the pairs are gathered into ContentValues, and a DBUpdateRequest is handed to
 * an AsyncTask worker that builds and runs the statement on a background thread. Unless
 * ShadowParameters.NonBlockingDbOperations is set, the caller waits for the worker, and any
 * failure becomes a RunTimeMethodExecutionException.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.ContentValues;
import android.database.DatabaseUtils;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class RTMCGOUpdate implements RunTimeMethod {
    /***
     * Executes an sql update operation into a local DB schema table (scheme::db)
     *
     * @return null
     * @throws RunTimeMethodExecutionException
     */
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // Five is the minimum: the unread first parameter, the path, the where clause and one
        // column/value pair.
        if (params == null || params.size() < 5)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:update() expects more parameters");

        // For example, 7 parameters leave 4, which is two pairs; 6 parameters leave 3 and are
        // rejected.
        int dbParameters = params.size() - 3;
        if (dbParameters % 2 != 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:update() expects database parameters in pairs of column names and values");

        String dbStoragePath = (String) params.get(1).getValue(vm);
        if (!StringUtils.startsWith(dbStoragePath, "db:"))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:update() expects a local DB scheme ('db:') for target ");

        // Strips the scheme, so "db:main/orders" becomes "main/orders", which extractDBStorageInfo
        // later splits at the slash.
        dbStoragePath = StringUtils.remove(dbStoragePath, "db:");

        String dbWhereClause = (String) params.get(2).getValue(vm);

        // Order matters: tokens next to an apostrophe and doubled tokens collapse to one
        // apostrophe before single tokens are replaced, then quotes and "&amp;" follow. This runs
        // whatever the SQL escaping configuration flag says.
        dbWhereClause = StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(dbWhereClause, "_iris_apos;'", "'"), "'_iris_apos;", "'"), "_iris_apos;_iris_apos;", "'"), "_iris_apos;", "'"), "_iris_quote;", "\""), "&amp;", "&");

        // ContentValues is keyed by column name, so a repeated column keeps only its last value.
        ContentValues updateParameters = new ContentValues();

        // skip the first three parameters, the rest are column name / value pairs
        Iterator<RunTimeMethodParameter> updateParametersIterator = params.iterator();
        // These three next() calls skip parameters 1 to 3. The parity check above ensures each
        // name has a value, so the paired next() in the loop never runs past the end.
        updateParametersIterator.next();
        updateParametersIterator.next();
        updateParametersIterator.next();
        String columnName;
        String columnValue;
        while (updateParametersIterator.hasNext()) {
            columnName = (String) updateParametersIterator.next().getValue(vm);
            columnValue = (String) updateParametersIterator.next().getValue(vm);
            updateParameters.put(columnName, columnValue);
        }

        DBUpdateRequest updateRequest = new DBUpdateRequest(dbStoragePath, dbWhereClause, updateParameters);
        // A new worker is made for each call because an AsyncTask instance can be executed only
        // once.
        _updateTask = new DBUpdateWorker();

        _updateTask.execute(updateRequest);
        if (!shadowParameters.NonBlockingDbOperations) {
            try {
                // Blocks until doInBackground finishes. Any exception from the wait, including one
                // thrown inside the worker, becomes a generic execution exception.
                _updateTask.get();
            } catch (Exception ex) {
                throw new RunTimeMethodExecutionException("RTM::cgo:update() update failed");
            }
        }

        return null;
    }

    /**
     * Holds the worker started last; it is overwritten by each call on this instance.
     */
    private DBUpdateWorker _updateTask;

    /**
     * Carries the decoded path, where clause and column values from the calling thread to the
     * worker.
     */
    private class DBUpdateRequest {
        private String _dbStoragePath;
        private ContentValues _updateParameters;
        private String _whereClause;

        public DBUpdateRequest(String dbStoragePath, String whereClause, ContentValues updateParameters) {
            _dbStoragePath = dbStoragePath;
            _updateParameters = updateParameters;
            _whereClause = whereClause;
        }

        public String getDbStoragePath() {
            return _dbStoragePath;
        }

        public ContentValues getUpdateParameters() {
            return _updateParameters;
        }

        public String getWhereClause() {
            return _whereClause;
        }
    }

    private class DBUpdateWorker extends AsyncTask<DBUpdateRequest, Void, Void> {
        /**
         * Filled in as table name, comma-joined assignments, and the where clause wrapped in
         * parentheses.
         */
        private static final String SQL_UPDATE_STATEMENT = "update %s set %s where (%s)";

        /**
         * Both fields are set by extractDBStorageInfo at the start of each doInBackground and read
         * by the steps after it.
         */
        private String _dbName;
        private String _dbTargetTableName;

        @Override
        protected Void doInBackground(DBUpdateRequest... params) {
            DBUpdateRequest updateRequest = params[0];

            extractDBStorageInfo(updateRequest.getDbStoragePath());
            // The worker quietly skips the update when the path is not exactly database/table,
            // there are no columns, or the where clause is empty, so a blocking caller still sees
            // success.
            if (_dbName == null || _dbTargetTableName == null || updateRequest.getUpdateParameters().size() == 0 || updateRequest.getWhereClause().length() == 0)
                return null;

            String updateStatement = createSQLUpdateStatement(updateRequest.getWhereClause(), updateRequest.getUpdateParameters());

            // With a filter active, only statements on the matching table are logged; without one,
            // every statement is logged.
            if (CompilationConfiguration.isLoggingOnDbEnabled()) {
                if (CompilationConfiguration.isDbFilterActive()) {
                    if (StringUtils.equalsIgnoreCase(CompilationConfiguration.getDbFilter(), _dbTargetTableName))
                        Timber.d(String.format("sql:%s", updateStatement));
                } else {
                    Timber.d(String.format("sql:%s", updateStatement));
                }
            }

            // Runs through the static VM execution context, not the vm that was passed to
            // withParams.
            VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, updateStatement);
            // After an update to this one table, the unread inbox badge count is refreshed.
            if (StringUtils.equalsIgnoreCase(_dbTargetTableName, "D0_11499_DB1")) {
                BadgeCounter.getInstance().countUnreadInboxEmails();
            }

            if (CompilationConfiguration.isLoggingOnDbEnabled()) {
                if (CompilationConfiguration.isDbFilterActive()) {
                    if (StringUtils.equalsIgnoreCase(CompilationConfiguration.getDbFilter(), _dbTargetTableName))
                        Timber.d(String.format("done sql:%s", updateStatement));
                } else {
                    Timber.d(String.format("done sql:%s", updateStatement));
                }
            }

            return null;
        }

        /**
         * Builds "col=value" pairs joined by commas. A value already wrapped in single quotes
         * loses them before sqlEscapeString adds quotes again, so 'abc' and abc both become 'abc'.
         * For example, 'O'Brien' becomes 'O''Brien'. A null value becomes the SQL null literal,
         * and column names are inserted as they are.
         */
        private String createSQLUpdateStatement(String whereClause, ContentValues updateRequestParameters) {
            StringBuilder dataUpdateValuesFormatter = new StringBuilder();

            Set<Map.Entry<String, Object>> keyValueSet = updateRequestParameters.valueSet();
            for (Map.Entry<String, Object> entry : keyValueSet) {
                String dataItemName = entry.getKey();
                dataUpdateValuesFormatter.append(dataItemName);
                dataUpdateValuesFormatter.append("=");
                String dataItemValue = (String) entry.getValue();
                if (dataItemValue != null && dataItemValue.length() >= 2 && dataItemValue.startsWith("'") && dataItemValue.endsWith("'")) {
                    dataItemValue = dataItemValue.substring(1, dataItemValue.length() - 1);
                }
                dataItemValue = dataItemValue == null ? "null" : DatabaseUtils.sqlEscapeString(dataItemValue);
                dataUpdateValuesFormatter.append(dataItemValue);
                dataUpdateValuesFormatter.append(",");
            }

            // Drops the trailing comma, so "a='1',b='2'," becomes "a='1',b='2'".
            if (dataUpdateValuesFormatter.length() > 0 && StringUtils.endsWith(dataUpdateValuesFormatter.toString(), ",")) {
                dataUpdateValuesFormatter.setLength(dataUpdateValuesFormatter.length() - 1); // trim last comma
            }

            // For example, table orders, assignments status='done' and where clause id=5 give
            // "update orders set status='done' where (id=5)".
            return String.format(SQL_UPDATE_STATEMENT, _dbTargetTableName, dataUpdateValuesFormatter.toString(), whereClause);
        }

        /**
         * Both fields are reset first so nothing from an earlier request is left over. Only a path
         * with exactly two parts is accepted: "main/orders" sets both fields, while "orders" or
         * "a/b/c" leaves both null.
         */
        private void extractDBStorageInfo(String storagePath) {
            _dbName = null;
            _dbTargetTableName = null;

            if (storagePath != null) {
                String[] storagePathComponents = StringUtils.split(storagePath, '/');
                if (storagePathComponents != null && storagePathComponents.length == 2) {
                    _dbName = storagePathComponents[0];
                    _dbTargetTableName = storagePathComponents[1];
                }
            }
        }
    }
}
