/*
 * Turns a script call with a "db:" target and column/value pairs into a SQLite "replace into"
 * statement and runs it on an AsyncTask. withParams checks the argument count and pairing, strips
 * the scheme, packs the pairs into ContentValues and hands one DBInsertRequest to a new
 * DBInsertWorker. Unless NonBlockingDbOperations is set, it then waits on that task, so failures
 * come back as a RunTimeMethodExecutionException. The worker splits the path into database and
 * table, builds the statement with quoted identifiers and values, executes it through the VM
 * execution context and may log it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.ContentValues;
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

public class RTMCGOInsert implements RunTimeMethod {

	/**
	 * Holds the most recently started worker; each call replaces it, and blocking mode waits only
	 * on the one just started.
	 */
	private DBInsertWorker _insertTask;

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		// Parameter 0 is never read here, parameter 1 is the target, and at least one column/value
		// pair must follow, hence the minimum of 4.
		if (params == null || params.size() < 4)
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:insert() expects more parameters");
		// For example, 6 parameters leave 4, which is 2 pairs; 5 parameters leave 3, which is odd
		// and rejected.
		int dbParameters = params.size() - 2;
		if (dbParameters % 2 != 0)
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:insert() expects database parameters in pairs of column names and values");
		String dbStoragePath = (String) params.get(1).getValue(vm);
		if (!StringUtils.startsWith(dbStoragePath, "db:"))
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:insert() expects a local DB scheme ('db:') for target ");
		// After the "db:" text is removed, the rest is expected to be "database/table", which the
		// worker splits on '/'.
		dbStoragePath = StringUtils.remove(dbStoragePath, "db:");
		ContentValues insertParameters = new ContentValues();
		Iterator<RunTimeMethodParameter> insertParametersIterator = params
				.iterator();
		// Skips the first two parameters; the parity check above guarantees that the two next()
		// calls in each loop pass never run past the end.
		insertParametersIterator.next();
		insertParametersIterator.next();
		while (insertParametersIterator.hasNext()) {
			String columnName = (String) insertParametersIterator.next()
					.getValue(vm);
			String columnValue = (String) insertParametersIterator.next()
					.getValue(vm);
			// ContentValues is keyed by column, so a repeated column name keeps only its last
			// value.
			insertParameters.put(columnName, columnValue);
		}
		DBInsertRequest insertRequest = new DBInsertRequest(dbStoragePath,
				insertParameters);
		_insertTask = new DBInsertWorker();
		// AsyncTask runs doInBackground off the calling thread.
		_insertTask.execute(new DBInsertRequest[] { insertRequest });
		if (!shadowParameters.NonBlockingDbOperations) {
			try {
				// get() blocks until doInBackground finishes, and any failure, including
				// interruption, is reported with this one generic message. In non-blocking mode,
				// background failures are not reported to the caller.
				_insertTask.get();
			} catch (Exception e) {
				throw new RunTimeMethodExecutionException(
						"RTM::cgo:insert() insert failed");
			}
		}
		return null;
	}

	/**
	 * Carries the stripped storage path and the column values from withParams into the worker.
	 */
	private class DBInsertRequest {
		private ContentValues _insertParameters;
		private String _dbStoragePath;

		public DBInsertRequest(String storagePath,
				ContentValues insertParameters) {
			_dbStoragePath = storagePath;
			_insertParameters = insertParameters;
		}

		public String getDbStoragePath() {
			return _dbStoragePath;
		}

		public ContentValues getInsertParameters() {
			return _insertParameters;
		}
	}

	/**
	 * An AsyncTask instance can be executed only once, which is why withParams creates a new
	 * worker for every call.
	 */
	private class DBInsertWorker extends AsyncTask<DBInsertRequest, Void, Void> {
		/**
		 * With SQLite's "replace into", a row that clashes on a unique or primary key replaces the
		 * existing row instead of failing.
		 */
		private static final String SQL_INSERT_STATEMENT = "replace into %s (%s) values (%s)";

		private String _dbName;
		private String _dbTargetTableName;

		@Override
		protected Void doInBackground(DBInsertRequest... params) {
			DBInsertRequest insertRequest = params[0];
			extractDBStorageInfo(insertRequest.getDbStoragePath());
			// The call does nothing when the path does not split into exactly two parts or when
			// there are no columns.
			if (_dbName != null && _dbTargetTableName != null
					&& insertRequest.getInsertParameters().size() != 0) {
				String insertStatement = createSQLInsertStatement(insertRequest
						.getInsertParameters());
				VirtualMachine.getVMExecutionContext().databaseExecuteSQL(
						_dbName, insertStatement);
				// After an insert into the table with this name (compared ignoring case),
				// BadgeCounter's countUnreadInboxEmails is called.
				if (StringUtils.equalsIgnoreCase(_dbTargetTableName,
						"D0_11499_DB1")) {
					BadgeCounter.getInstance().countUnreadInboxEmails();
				}
				// The statement is logged only when DB logging is on; with a filter active, it is
				// logged only for the table that matches the filter, ignoring case.
				if (CompilationConfiguration.isLoggingOnDbEnabled()) {
					if (CompilationConfiguration.isDbFilterActive()) {
						if (StringUtils.equalsIgnoreCase(
								CompilationConfiguration.getDbFilter(),
								_dbTargetTableName)) {
							Timber.d(String.format("done sql:%s",
									insertStatement));
						}
					} else {
						Timber.d(String.format("done sql:%s", insertStatement));
					}
				}
			}
			return null;
		}

		private String createSQLInsertStatement(
				ContentValues insertRequestParameters) {
			StringBuilder dataMappingColumnFormatter = new StringBuilder();
			StringBuilder dataMappingValuesFormatter = new StringBuilder();

			Set<Map.Entry<String, Object>> keyValueSet = insertRequestParameters
					.valueSet();
			for (Map.Entry<String, Object> entry : keyValueSet) {
				String dataItemName = entry.getKey();
				// A column name the interpreter SQL-escaped ('col') is unquoted first, so the
				// identifier quoting below names the column itself.
				if (isQuotedLiteral(dataItemName)) {
					// For example, 'it''s' becomes it's.
					dataItemName = dataItemName.substring(1, dataItemName.length() - 1).replace("''", "'");
				}
				dataMappingColumnFormatter.append(quoteIdentifier(dataItemName));
				dataMappingColumnFormatter.append(",");
				String dataItemValue = (String) entry.getValue();
				// A value that is already a well-formed quoted literal is used as-is. Otherwise it
				// is wrapped: O'Neil becomes 'O''Neil'. A null value is stored as SQL NULL.
				if (dataItemValue == null) {
					// The unquoted word null makes SQLite store NULL rather than the text "null".
					dataItemValue = "null";
				} else if (!isQuotedLiteral(dataItemValue)) {
					// escape embedded quotes so the value stays a single SQL literal
					dataItemValue = String.format("'%s'", dataItemValue.replace("'", "''"));
				}
				dataMappingValuesFormatter.append(dataItemValue);
				dataMappingValuesFormatter.append(",");
			}
			// Drops the trailing separator, so "a","b", becomes "a","b"; the values list below is
			// trimmed the same way.
			if (dataMappingColumnFormatter.length() > 0) {
				if (StringUtils.endsWith(
						dataMappingColumnFormatter.toString(), ",")) {
					dataMappingColumnFormatter
							.setLength(dataMappingColumnFormatter.length() - 1);
				}
			}
			if (dataMappingValuesFormatter.length() > 0) {
				if (StringUtils.endsWith(
						dataMappingValuesFormatter.toString(), ",")) {
					dataMappingValuesFormatter
							.setLength(dataMappingValuesFormatter.length() - 1);
				}
			}
			// For table Notes and the pair title=Hi, this gives: replace into "Notes" ("title")
			// values ('Hi').
			String sqlStatement = String.format(SQL_INSERT_STATEMENT,
					quoteIdentifier(_dbTargetTableName),
					dataMappingColumnFormatter.toString(),
					dataMappingValuesFormatter.toString());
			if (CompilationConfiguration.isLoggingOnDbEnabled()) {
				if (CompilationConfiguration.isDbFilterActive()) {
					if (StringUtils.equalsIgnoreCase(
							CompilationConfiguration.getDbFilter(),
							_dbTargetTableName)) {
						Timber.d(String.format("sql:%s", sqlStatement));
					}
				} else {
					Timber.d(String.format("sql:%s", sqlStatement));
				}
			}
			return sqlStatement;
		}

		private String quoteIdentifier(String identifier) {
			// Doubles each embedded double quote, so my"col becomes "my""col".
			return "\"" + identifier.replace("\"", "\"\"") + "\"";
		}

		/**
		 * A value counts as quoted only if it starts and ends with a single quote and every inner
		 * quote is part of a doubled pair. 'a''b' passes; 'a'b' fails at the lone quote; '' passes
		 * as an empty literal; ''' fails because its inner quote has no partner.
		 */
		private boolean isQuotedLiteral(String value) {
			if (value.length() < 2 || !value.startsWith("'")
					|| !value.endsWith("'"))
				return false;
			for (int i = 1; i < value.length() - 1; i++) {
				if (value.charAt(i) == '\'') {
					if (i + 1 >= value.length() - 1
							|| value.charAt(i + 1) != '\'')
						return false;
					i++;
				}
			}
			return true;
		}

		private void extractDBStorageInfo(String storagePath) {
			// Both fields are reset first, so a bad path cannot reuse the database or table from
			// an earlier request.
			_dbName = null;
			_dbTargetTableName = null;
			if(storagePath!=null){
				String[]storagePathComponents = StringUtils.split(storagePath, '/');
				if(storagePathComponents!=null){
					// Only a path with exactly two parts is accepted: main/Notes gives database
					// main and table Notes, while a/b/c leaves both fields null.
					if(storagePathComponents.length==2){
						_dbName = storagePathComponents[0];
						_dbTargetTableName = storagePathComponents[1];
					}
				}
			}
		}
	}
}
