package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.LocalDataFetchEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.LocalDataFetchStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.LocalDataFetchWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;

/**
 * Reads rows from a local database on a background worker and hands them to the provider. Only one
 * fetch runs at a time, and at most one more can be queued.
 */
public class DBDataSupplier implements DataSupplier, LocalDataFetchEventHandler {

    private DataProvider _provider;
    private DataBunch _offlineStoredData;
    private boolean _stillFetchingData;
    private boolean _queuedFetchIsPending;
    private String _queuedFetchParameters;
    private String _queuedFetchExtraParameters;
    private LocalDataFetchWorker _dataFetchTask;
    private String _dbName;
    private String _dbTargetTableName;
    private String _dataBunchTransactionIdKey;


    /**
     * Constructor for the DBDataSupplier object
     */
    public DBDataSupplier(DataProvider provider, String storagePath) {

        _provider = provider;
        _stillFetchingData = false;
        _queuedFetchIsPending = false;
        _dbName = null;
        _dbTargetTableName = null;
        _offlineStoredData = new DataBunch();

        // storagePath must split into exactly two parts, "dbName/tableName". For example,
        // "main/orders" gives database "main", table "orders" and transaction key "orders".
        // Anything else leaves both names null, and fetchData then does nothing.
        if (storagePath != null) {
            String[] storagePathComponents = StringUtils.split(storagePath, '/');
            if (storagePathComponents != null) {
                if (storagePathComponents.length == 2) {
                    _dbName = storagePathComponents[0];
                    _dbTargetTableName = storagePathComponents[1];
                    _dataBunchTransactionIdKey = _dbTargetTableName;
                }
            }
        }

    }

    /**
     * Make an asynchronous request to read data available only locally in the
     * device
     *
     * @param requestURI
     * @param extraParameters
     */
    public void fetchData(String requestURI, String extraParameters) {

        try {

            // A call made while a fetch is running is dropped; doExtraFetchAfterCompletion queues
            // it instead.
            if (!_stillFetchingData) {

                if ((_dbName != null) && (_dbTargetTableName != null)) {

                    // Set before the worker starts so that overlapping calls are rejected. The
                    // catch below resets it if starting fails.
                    _stillFetchingData = true;


                    // requestURI holds the SQL text with a table placeholder, which is replaced by
                    // the table configured in the constructor.
                    String selecString = StringUtils.replace(requestURI, "^!^!^TBLNAME^!^!^", _dbTargetTableName);


                    // Restores quotes and ampersands that arrive encoded in the query text.
                    selecString = StringUtils.replace(selecString, "_iris_apos;", "\'");
                    selecString = StringUtils.replace(selecString, "_iris_quote;", "\"");

                    selecString = StringUtils.replace(selecString, "&amp;", "&");


                    boolean shouldEscapeQueriesMySelf = CompilationConfiguration.shouldPerformSQLEscapingMyself();
                    if (shouldEscapeQueriesMySelf) {
                        // Merges a standalone '%' literal into the quoted text next to it. For
                        // example, "LIKE '%'abc'%' " becomes "LIKE '%abc%' ".
                        selecString = StringUtils.replace(selecString, " '%'", " '%");
                        selecString = StringUtils.replace(selecString, "'%' ", "%' ");
                        selecString = StringUtils.replace(selecString, "'%')", "%')");
                    }


                    // The worker reads the database name and the final SELECT text under these
                    // keys.
                    HashMap<String, String> dbQueryData = new HashMap<String, String>();
                    dbQueryData.put("_dbName", _dbName);
                    dbQueryData.put("_dbSelect", selecString);

                    _dataFetchTask = new LocalDataFetchWorker(this);

                    // executeOnExecutor exists only from API 11. The thread pool lets this fetch
                    // run alongside other tasks instead of waiting in the serial queue.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        _dataFetchTask.executeOnExecutor(LocalDataFetchWorker.THREAD_POOL_EXECUTOR, dbQueryData);
                    } else {
                        _dataFetchTask.execute(dbQueryData);
                    }


                }

            }
        } catch (Exception e) {
            // Clears the busy flag so that later fetches are not blocked; the provider is not
            // notified of this failure.
            _stillFetchingData = false;
        }

    }


    /**
     * Checks if still fetching data and in that case it sets up things for a data
     * fetch to take place upon completion of current task
     *
     * @param requestURI
     * @param extraParameters
     */
    public void doExtraFetchAfterCompletion(String requestURI, String extraParameters) {

        // Only one queued fetch is kept. While one is pending, further calls are dropped rather
        // than replacing it.
        if (!_queuedFetchIsPending) {
            if (_stillFetchingData) {
                _queuedFetchParameters = requestURI;
                _queuedFetchExtraParameters = extraParameters;
                _queuedFetchIsPending = true;
            } else {
                fetchData(requestURI, extraParameters);
            }
        }

    }


    /**
     * Always returns the same DataBunch, whose contents each finished fetch replaces.
     */
    public DataBunch getData() {

        return _offlineStoredData;

    }


    /**
     * Data read from the local database is never stored again.
     */
    public boolean shouldStoreData() {

        return false;

    }



    /*
     *  LocalDataFetchEventHandler interface methods
     */

    /**
     * Interface implementation which is invoked once data fetching has successfully
     * completed. Implementation stores the retrieved data in a DataBunch object and
     * notifies registered provider
     *
     * @param fetchResult
     */
    public void onFetchComplete(LocalDataFetchStatus fetchResult) {


        // Clearing first means a result without data leaves the bunch empty instead of keeping the
        // previous rows.
        _offlineStoredData.setDataForInsertion(null); //reset storage first
        if (fetchResult.hasData()) {
            _offlineStoredData.setDataForInsertion(fetchResult.getData());
        }

        // The provider is notified before the busy flag is cleared, so a fetchData call from
        // inside the callback is ignored. The queued fetch below runs afterwards.
        _provider.dataAvailableFromSupplier(this);
        _stillFetchingData = false;
        if (_queuedFetchIsPending) {
            fetchData(_queuedFetchParameters, _queuedFetchExtraParameters);
            _queuedFetchIsPending = false;
        }


    }


    /**
     * Interface implementation which is invoked once data fetching has failed.
     * Implementation notifies registered provider that there was a problem fetching data
     *
     * @param fetchResult
     */
    public void onFetchError(LocalDataFetchStatus fetchResult) {

        // Like the completion path, this path starts the queued fetch once the flag is cleared.
        _offlineStoredData.setDataForInsertion(null); //reset storage first
        if (fetchResult.hasData()) {
            _offlineStoredData.setDataForInsertion(fetchResult.getData());
        }

        _provider.dataAvailableFromSupplier(this);
        _stillFetchingData = false;
        if (_queuedFetchIsPending) {
            fetchData(_queuedFetchParameters, _queuedFetchExtraParameters);
            _queuedFetchIsPending = false;
        }

    }

    /**
     * Returns the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @return java.lang.String
     */
    public String getTransactionIdRetrievalKey() {

        // The key is the table name set in the constructor; the setter leaves it unchanged.
        return _dataBunchTransactionIdKey;

    }

    /**
     * Sets the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @param transactionIdKey
     */
    public void setTransactionIdRetrievalKey(String transactionIdKey) {

        // we'll use the table name as the transaction id retrieval key
    }


    /**
     * Returns the extra parameters that can be passed into fetchData method
     *
     * @return
     */
    public String getExtraParameters() {

        return null;

    }


    /**
     * Checks if the fetchData includes extra parameters
     *
     * @return
     */
    public boolean hasExtraParameters() {

        return false;

    }


    /**
     * Returns current data fetching status
     *
     * @return
     */
    public boolean isFetchingData() {

        return _stillFetchingData;

    }


}
