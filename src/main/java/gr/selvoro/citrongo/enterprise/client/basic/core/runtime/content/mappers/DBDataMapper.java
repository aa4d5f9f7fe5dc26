/*
 * Receives data bunches from a provider and checks that each one targets the database and table
 * parsed from this mapper's storage path. Matching bunches go to a new DBDataMapperWorker, which
 * writes them to that table using a map from source field names to column names. The worker
 * reports back through onDataMappingComplete or onDataMappingError. Either path clears the current
 * worker and tells the provider whether mapping succeeded, along with row counts taken from the
 * bunch. The transaction id, worker and counters live in fields that each new matching bunch
 * overwrites.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;

import java.util.HashMap;

import timber.log.Timber;

public class DBDataMapper implements DataMapper, DBDataMapperEventHandler {

	private DataProvider _provider;

	private String _dbName = null;
	private String _dbTargetTableName = null;
	private boolean _avoidMainThreadForEvents = false;

	private String _dataBunchTransactionIdKey;
	private String _dataBunchTransactionId;

	private DBDataMapperWorker _mapperTask;

	private String _storagePath;
	private HashMap<String, String> _dataMapping;

	private int _numOfAddedRows = 0;
	private int _numOfDeletedRows = 0;
	private int _numOfUpdatedRows = 0;

	public DBDataMapper(String storagePath, String itemMappingDefinition) {

		// The "db:" prefix gives the same scheme:path form that the factory parses, and this
		// string is what the provider gets back in dataMapperFinished; a null path yields
		// "db:null".
		_storagePath = "db:" + storagePath;

		// parse target database name and table name from target path
		if (storagePath != null) {
			String[] storagePathComponents = StringUtils.split(storagePath, '/');
			// Only exactly two segments are accepted: "Main/Orders" gives database Main and table
			// Orders. Any other shape leaves both null, so no bunch can ever match this mapper and
			// _dataMapping stays null.
			if (storagePathComponents != null && storagePathComponents.length == 2) {
				// FORMAT IS <DBName>/<DBTableName>
				_dbName = storagePathComponents[0];
				_dbTargetTableName = storagePathComponents[1];

			}

		}
		if (_dbName != null && _dbTargetTableName != null && itemMappingDefinition != null) {
			// The transaction id of a finished bunch is stored in SessionData under the target
			// table name.
			_dataBunchTransactionIdKey = _dbTargetTableName;
			_dataMapping = new HashMap<String, String>();

			// A definition like "id:ID,name:NAME" becomes {id→ID, name→NAME}. Pairs without
			// exactly two parts are skipped, and a repeated source name keeps its last column.
			String[] dataMappingPairs = StringUtils.split(itemMappingDefinition, ',');
			for (String mappingPair : dataMappingPairs) {

				String[] dataMappingDefinition = StringUtils.split(mappingPair, ':');
				if (dataMappingDefinition != null && dataMappingDefinition.length == 2) {
					if (dataMappingDefinition[0] != null && dataMappingDefinition[1] != null) {
						_dataMapping.put(dataMappingDefinition[0], dataMappingDefinition[1]);
					}
				}

			}

		}
	}

	@Override
	public void avoidMainThreadforEvents() {
		_avoidMainThreadForEvents = true;
	}

	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

		_provider = provider;
		if (data == null) {
			Timber.d("[DBDataMapper] Data is null");
			onDataMappingError();
		} else {
			if (!data.hasTargetStorage()) {
				Timber.d("[DBDataMapper] Data has no target storage");
				onDataMappingError();
			} else {
				// Names compare case-insensitively, and a bunch for another database or table
				// starts no worker and sends no callback to the provider.
				if (_dbName != null && _dbTargetTableName != null && _dbName.equalsIgnoreCase(data._targetDBName) && _dbTargetTableName.equalsIgnoreCase(data._targetDBTableName)) {
					_dataBunchTransactionId = null;
					if (data.hasTransctionId()) {
						_dataBunchTransactionId = data._transactionId;
					}
					_mapperTask = new DBDataMapperWorker(this, _dbName, _dbTargetTableName, _dataMapping);
					if (_avoidMainThreadForEvents) {
						// This must happen before execute, because the worker reads the flag
						// inside doInBackground.
						_mapperTask.executePostEventsOutsideMainThread();
					}

					// Counts are the sizes of the bunch's delete, edit and insert lists, taken
					// before execution rather than reported by the database. For example, 3
					// inserts and 1 deletion give added 3, deleted 1, updated 0.
					updateAffectedRowsCounters(data);
					_mapperTask.execute(data);
				}
			}
		}

	}

	private void updateAffectedRowsCounters(DataBunch data) {
		_numOfDeletedRows = 0;
		_numOfUpdatedRows = 0;
		_numOfAddedRows = 0;
		if (data.hasDataForDeletion()) {
			_numOfDeletedRows = data.getDataForDeletion().size();
		}
		if (data.hasDataForEditing()) {
			_numOfUpdatedRows = data.getDataForEditing().size();
		}
		if (data.hasDataForInsertion()) {
			_numOfAddedRows = data.getDataForInsertion().size();
		}

	}

	/**
	 * Runs on the main thread from onPostExecute, or on the worker's background thread when
	 * main-thread events are avoided.
	 */
	@Override
	public void onDataMappingComplete() {

		/* If this bunch of data has a transaction id that is not "0" */
		if ((_dataBunchTransactionId != null) && (!_dataBunchTransactionId.equalsIgnoreCase("0"))) {
			
			/* Set the transaction id of the current storage data received from server */
			SessionData.getInstance().setSessionIdForStorage(_dataBunchTransactionIdKey, _dataBunchTransactionId);
		}

		/* update badges for Navbars */
		BadgeCounter.getInstance().updateBadgesOnDbAction(_dbTargetTableName);

		_mapperTask = null;

		if (_provider != null) {
			_provider.dataMapperFinished(_storagePath, true, _numOfAddedRows, _numOfDeletedRows, _numOfUpdatedRows);
		}
	}

	@Override
	public void onDataMappingError() {
		// A failure reports zero for all three counters, whatever the bunch held.
		_mapperTask = null;
		if (_provider != null) {
			_provider.dataMapperFinished(_storagePath, false, 0, 0, 0);
		}

	}

}
