/*
 * Applies one data bunch to a single database table on an AsyncTask background thread. Each row of
 * ContentValues becomes SQL through the field-to-column mapping, and the statements go to the
 * virtual machine's execution context. The worker first reads the table's version, so that values
 * tagged {dt} can be converted for version-2 tables. It then runs a clear, deletions, edits,
 * inserts and injected statements in that order. The handler is notified from onPostExecute on the
 * main thread, or directly from doInBackground when executePostEventsOutsideMainThread was called
 * before execute.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class DBDataMapperWorker extends AsyncTask<DataBunch, Void, Boolean> {

	private static final String SQL_DELETE_ALL_DATA_STATEMENT = "delete from %s";

	private DBDataMapperEventHandler _handler;

	private String _dbName;
	private String _dbTargetTableName;
	
	/**
	 * Keys are source data names, values are database field names
	 */
	private HashMap<String, String> _dataMapping;
	
	/**
	 * When true, doInBackground calls the handler itself and onPostExecute returns early, so the
	 * handler is not notified from both places.
	 */
	private boolean _executePostEventsOutsideMainThread;
	
	/**
	 * Set by checkTableVersion and read by transformDateTimeField. It stays false when no version
	 * row exists or the version is not "2".
	 */
	private boolean _targetTableIsV2;
	
	public DBDataMapperWorker(DBDataMapperEventHandler handler, String dbName, String dbTargetTableName, HashMap<String, String> dataMapping) {
		_handler = handler;
		_dbName = dbName;
		_dbTargetTableName = dbTargetTableName;
		_dataMapping = dataMapping;
		_executePostEventsOutsideMainThread = false;
		_targetTableIsV2 = false;
	}
	
    public void executePostEventsOutsideMainThread() {
    	_executePostEventsOutsideMainThread = true;
    }

	@Override
	protected Boolean doInBackground(DataBunch... params) {
		
		try {
			
			Timber.d("[DBDataMapperWorker] Data is null");
			
			// This must run before the handlers below, since every value they write passes through
			// transformDateTimeField, which depends on the version flag.
			checkTableVersion();
			
			DataBunch data = params[0];
			
			// Clearing comes first so the edits and inserts of the same bunch survive it.
			// Deletions run before inserts, so a row that is both deleted and inserted ends up
			// present.
			if (data.shouldDeleteAllData()) {
				handleClearData();
			}
			if (data.hasDataForDeletion()) {
				handleDataDelete(data.getDataForDeletion(), data.getDeletionKeys());
			}
			if (data.hasDataForEditing()) {
				handleDataEdit(data.getDataForEditing(), data.getEditingKeys());			
			}
			if (data.hasDataForInsertion()) {
				handleDataInsert(data.getDataForInsertion());
			}
			
			if (data.hasDataForInjection()) {
				handleDataInjection(data.getDataForInjection());
			}
			
			if (_executePostEventsOutsideMainThread && _handler != null) {
				Timber.d("[DBDataMapperWorker] doInBackground(): Sending result to handler.");
				_handler.onDataMappingComplete();
			}

			return true;
		}
		catch (Exception e) {
			
			if (CompilationConfiguration.isDebugBuild()) {
				e.printStackTrace();
			}
			
			if (_executePostEventsOutsideMainThread && _handler != null) {
				Timber.d("[DBDataMapperWorker] doInBackground(): Can't execute outside main thread.");
				_handler.onDataMappingError();
			}
			
			return false;
		}
		
	}

	private void checkTableVersion(){
		DBStorage dbStorage = DBStorage.getInstance();

		/* Compose the statement */
		String checkTableVersionSql = 
				dbStorage.VmDatabasesAccessControl.getCheckTableVersionStatement(_dbName, _dbTargetTableName);

		/* Execute the statement */
		List<ContentValues> tableVersionInfo = dbStorage.select(dbStorage.VmDatabasesAccessControl, checkTableVersionSql, null);

		// Only the first row's _tableversion is read; an empty result leaves the flag false.
		if (tableVersionInfo.size()!=0) {
			_targetTableIsV2 = StringUtils.equalsIgnoreCase(tableVersionInfo.get(0).getAsString("_tableversion"), "2");
			Timber.d(String.format("table %s:%s is of version %s", _dbName, _dbTargetTableName, tableVersionInfo.get(0).getAsString("_tableversion")));
		}
	}

	/**
	 * On a version-2 table, "{dt}12345" becomes "12", the number divided by 1000 with integer
	 * truncation. On other tables, or when the rest does not parse as a long, the value comes back
	 * unchanged with its {dt} prefix.
	 */
	private String transformDateTimeField(String dataItemValue){

		/*
		Condition 1 - Field is wrapped in {dt} because it is a datetime Field
		Condition 2 - Source table is version == 2, don't transform non v2 sources
		 */
		if (StringUtils.startsWithIgnoreCase(dataItemValue, "{dt}") && _targetTableIsV2) {
			String strippedDateTimeField = StringUtils.removeStartIgnoreCase(dataItemValue, "{dt}");
			try {
				dataItemValue = String.valueOf(Long.parseLong(strippedDateTimeField)/1000);
			}
			catch (Exception e){
				Timber.d(String.format("timestamp transformation failed for table %s:%s.ts %s --> %s",
						_dbName, _dbTargetTableName, dataItemValue, e.getMessage()));
			}
		}

		return dataItemValue;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// The handler was already called from doInBackground in this mode, so returning here
		// avoids a second notification.
		if (_executePostEventsOutsideMainThread) {
			Timber.d("[DBDataMapperWorker] onPostExecute(): Will post outside main thread.");
			return;
		}
		
		if (_handler == null) {
			Timber.d("[DBDataMapperWorker] onPostExecute(): Handler is null");
			
		} else if (result == Boolean.TRUE) {
			Timber.d("[DBDataMapperWorker] onPostExecute(): Result is TRUE");
            _handler.onDataMappingComplete();
		} else {
			Timber.d("[DBDataMapperWorker] onPostExecute(): Result is FALSE");
			_handler.onDataMappingError();
		}
	}

	/**
	 * Normally empties the whole target table with one statement. For the single table named in
	 * the literal below, it instead deletes only rows whose GAL is not 2, on the database named in
	 * that literal rather than _dbName.
	 */
	private void handleClearData() {
		if (!_dbTargetTableName.equals("D0_11499_DB61")) {
			String sqlStatement = String.format(SQL_DELETE_ALL_DATA_STATEMENT, _dbTargetTableName);
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, sqlStatement);
		}
		else 
		{
			String sqlAction = "Delete from D0_11499_DB61 where GAL != 2";
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo", sqlAction);
		}
	}
	
	private void handleDataDelete(ArrayList<ContentValues> data, ArrayList<String> deletionKeys) {
		
		if (_dataMapping != null) { // sanity check
			
			StringBuilder whereClauseFormatter = new StringBuilder();
			ArrayList<String> deleteStatements = new ArrayList<String>();
			
			for (ContentValues dataItem:data) {

				// The where clause matches on every mapped field of the item. For example, mapping
				// {id→ID, n→NAME} and item id=5, n=x give delete from T where (ID='5' and
				// NAME='x'); unmapped fields are ignored.
				Set<Map.Entry<String, Object>> keyValueSet = dataItem.valueSet();
				for (Map.Entry<String, Object> entry:keyValueSet) {
					String dataItemName = entry.getKey();

					if (_dataMapping.containsKey(dataItemName)) {
						// The cast assumes each mapped value is stored as a String; any other type
						// throws and fails the whole bunch.
						String dataItemValue = (String)entry.getValue();
                        whereClauseFormatter.append(_dataMapping.get(dataItemName) + "=" + DatabaseUtils.sqlEscapeString(transformDateTimeField(dataItemValue)) + " and ");
					}
				}
				if (whereClauseFormatter.length() > 0) { // edge case where data contains an empty dataBunch
					if (StringUtils.endsWith(whereClauseFormatter.toString(), " and ")) {
						// Drops the trailing five-character " and " left by the loop.
						whereClauseFormatter.setLength(whereClauseFormatter.length() - 5);
					}
				}
				deleteStatements.add("delete from " + _dbTargetTableName + " " + "where (" + whereClauseFormatter.toString() + ")");
                // Reset so the next item starts with an empty clause.
                whereClauseFormatter.setLength(0);
			}

			if (CompilationConfiguration.isLoggingOnPushDataProcessingEnabled()) {
				Timber.d(String.format("mapper delete sql:%s",deleteStatements));
			}
            // All delete statements for the bunch are sent in one call after the loop.
            VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, deleteStatements);
		}
	}

	private void handleDataEdit(ArrayList<ContentValues> data, ArrayList<String> editingKeys) {
		
		if (_dataMapping != null) {

			StringBuilder dataUpdateValuesFormatter = new StringBuilder();
			StringBuilder whereClauseFormatter = new StringBuilder();
			ArrayList<String> editStatements = new ArrayList<String>();

			for (ContentValues dataItem:data) {

				Set<Map.Entry<String, Object>> keyValueSet = dataItem.valueSet();
				// Every mapped field goes into the SET list, but only fields whose source name is
				// in editingKeys also go into the where clause. For example, keys [id] with item
				// id=5, n=x give update T set ID='5',NAME='x' where (ID='5').
				for (Map.Entry<String, Object> entry:keyValueSet) {
					String dataItemName = entry.getKey();

					if (_dataMapping.containsKey(dataItemName)) {
						dataUpdateValuesFormatter.append(_dataMapping.get(dataItemName) + "=");

						String dataItemValue = (String)entry.getValue();
						dataItemValue = transformDateTimeField(dataItemValue);
						dataUpdateValuesFormatter.append(DatabaseUtils.sqlEscapeString(dataItemValue) + ",");

						if (editingKeys.contains(dataItemName)) {
                            // dataItemValue was already transformed above, so this second call
                            // finds no {dt} prefix and leaves it as it is.
                            whereClauseFormatter.append(_dataMapping.get(dataItemName) + "=" + DatabaseUtils.sqlEscapeString(transformDateTimeField(dataItemValue)) + " and ");
						}
					}
				}
				if (whereClauseFormatter.length() > 0) {
					if (StringUtils.endsWith(whereClauseFormatter.toString(), " and ")) {
						whereClauseFormatter.setLength(whereClauseFormatter.length() - 5);
					}
				}
				if (dataUpdateValuesFormatter.length() > 0) {
					if (StringUtils.endsWith(dataUpdateValuesFormatter.toString(), ",")) {
						dataUpdateValuesFormatter.setLength(dataUpdateValuesFormatter.length() - 1);
					}
				}
				editStatements.add("update " + _dbTargetTableName + " " + "set " + dataUpdateValuesFormatter.toString() + " where (" + whereClauseFormatter.toString() + ")");

				// Both buffers are cleared so each item builds its own statement.
				dataUpdateValuesFormatter.setLength(0);
                whereClauseFormatter.setLength(0);

			}

			if (CompilationConfiguration.isLoggingOnPushDataProcessingEnabled()) {
				Timber.d(String.format("mapper edit sql:%s",editStatements));
			}

            VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, editStatements);
		}
	}
	
	private void handleDataInsert(ArrayList<ContentValues> data) {
		
		if (_dataMapping != null) {

			StringBuilder dataMappingColumnFormatter = new StringBuilder();
			StringBuilder dataMappingValuesFormatter = new StringBuilder();
			ArrayList<String> insertStatements = new ArrayList<String>();

			for (ContentValues dataItem:data) {
				
				Set<Map.Entry<String, Object>> keyValueSet = dataItem.valueSet();
				for (Map.Entry<String, Object> entry:keyValueSet) {
					String dataItemName = entry.getKey();
					
					// Columns and values are appended in the same iteration, so their positions
					// line up: id=5, n=x give replace into T (ID,NAME) values ('5','x'). SQLite's
					// REPLACE removes any row conflicting on a unique key before inserting.
					if (_dataMapping.containsKey(dataItemName)) {
						dataMappingColumnFormatter.append(_dataMapping.get(dataItemName) + ",");
						String dataItemValue = (String)entry.getValue();
						dataMappingValuesFormatter.append(DatabaseUtils.sqlEscapeString(transformDateTimeField(dataItemValue)) + ",");
					}
				}

				if (dataMappingColumnFormatter.length() > 0) {
					if (StringUtils.endsWith(dataMappingColumnFormatter.toString(), ",")) {
						dataMappingColumnFormatter.setLength(dataMappingColumnFormatter.length() - 1);
					}
				}
				if (dataMappingValuesFormatter.length() > 0) {
					if (StringUtils.endsWith(dataMappingValuesFormatter.toString(), ",")) {
						dataMappingValuesFormatter.setLength(dataMappingValuesFormatter.length() - 1);
					}
				}

				insertStatements.add("replace into " + _dbTargetTableName + " " + "(" + dataMappingColumnFormatter.toString() + ") values (" + dataMappingValuesFormatter.toString() + ")");

				dataMappingColumnFormatter.setLength(0);
				dataMappingValuesFormatter.setLength(0);
				
			}

			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, insertStatements);
		}
	}

	/**
	 * Each entry carries a complete SQL string under the key "inject". It is executed as given,
	 * one call per statement, with no mapping or {dt} transformation.
	 */
	private void handleDataInjection(ArrayList<ContentValues> injectionStatements) {

		for (ContentValues values:injectionStatements) {
			String sqlStatement = values.getAsString("inject");

			if (CompilationConfiguration.isLoggingOnPushDataProcessingEnabled()) {
				Timber.d("mapper insert sql:" + sqlStatement);
			}

			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(_dbName, sqlStatement);
		}
	}

}
