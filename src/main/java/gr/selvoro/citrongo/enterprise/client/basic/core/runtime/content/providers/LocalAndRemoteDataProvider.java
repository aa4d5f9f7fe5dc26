/*
 * Combines a local storage supplier with a remote supplier: local data goes straight to consumers,
 * while remote data goes only to mappers for storage. When a mapper reports it has finished, the
 * local supplier is asked to fetch again with the parameters saved by the last fetchData, so
 * consumers see stored remote data through the local read. A remote URI carrying the datasource
 * prefix can be left out of fetches and supplier counts.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DBDataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplierFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class LocalAndRemoteDataProvider extends BasicDataProvider {

    private DataSupplier _remoteSupplier;
    private DataSupplier _localSupplier;
    private boolean _isRemoteSupplierAnRDatasource;
    private Object _readDataFromSupplierLock = new Object();
    private String _dbStoragePath;
    private String _fetchParameters;
    private String _extraFetchParameters;
    /**
     * Its own dying flag, set at the start of cleanUpIfPossible so this class's overrides return
     * early; the base class keeps a separate flag.
     */
    private boolean _providerIsDying;

    public LocalAndRemoteDataProvider(String dbStoragePath, String remoteSourceURL) {
        _localSupplier = DataSupplierFactory.createSupplier(this, dbStoragePath);

        if (StringUtils.startsWith(remoteSourceURL, DataProvider.RDATASOURCE_PREFIX)) {
            _isRemoteSupplierAnRDatasource = true;
            remoteSourceURL = StringUtils.removeStart(remoteSourceURL, DataProvider.RDATASOURCE_PREFIX);
        }

        _remoteSupplier = DataSupplierFactory.createSupplier(this, remoteSourceURL);
        _dbStoragePath = dbStoragePath;

        // The remote supplier takes the local supplier's transaction id retrieval key, so both use
        // the same key.
        _remoteSupplier.setTransactionIdRetrievalKey(_localSupplier.getTransactionIdRetrievalKey());

        registerSupplier(_localSupplier);
        registerSupplier(_remoteSupplier);

        _providerIsDying = false;
    }

    public void fetchData(String transactionId, String requestToken, boolean includeRDatasource) {

        if (_providerIsDying == true) {
            return;
        }

        // Saved for dataMapperFinished, which repeats the local fetch with these values.
        _fetchParameters = transactionId;
        _extraFetchParameters = requestToken;

        for (DataSupplier supplier : _registeredSuppliers) {
            // The remote supplier is skipped only when it is prefixed and the caller did not allow
            // it; the local one is always fetched.
            if ((supplier == _remoteSupplier) && (_isRemoteSupplierAnRDatasource == true) && (includeRDatasource == false)) {
                continue;
            }
            supplier.fetchData(transactionId, requestToken);
        }
    }

    public int getNumberOfRegisteredSuppliers(boolean includeRdatasource) {

        if (_providerIsDying == true) {
            return 0;
        }
        int result = super.getNumberOfRegisteredSuppliers(includeRdatasource);
        // For example, two suppliers with a prefixed remote and includeRdatasource false give 1;
        // otherwise the count stays 2.
        if ((result > 0) && (_isRemoteSupplierAnRDatasource == true) && (includeRdatasource == false)) {
            result--;
        }

        return result;
    }

    public void dataAvailableFromSupplier(DataSupplier supplier) {

        if (_providerIsDying == true) {
            return;
        }

        synchronized (_readDataFromSupplierLock) {

            DataBunch data = supplier.getData();

            // Remote bunches never reach consumers directly; if the supplier declines storage they
            // reach no one here.
            if (supplier == _localSupplier) {
                for (DataConsumer consumer : _registeredConsumers) {
                    consumer.dataAvailableFromProvider(this, data);
                }
            } else if (supplier.shouldStoreData()) {
                for (DataMapper mapper : _registeredMappers) {
                    mapper.dataAvailableFromProvider(this, data);
                }
            }
        }
    }

    /**
     * The result arguments are not examined: any finish, failed or not, triggers a local re-read.
     */
    public void dataMapperFinished(String dataStoragePath, boolean success, int itemsAdded, int ItemsDeleted, int itemsUpdated) {

        if (_providerIsDying == true) {
            return;
        }
        
        if (_localSupplier instanceof DBDataSupplier == false) {
            _localSupplier.fetchData(_fetchParameters, _extraFetchParameters);
        }else{
        	
        	// A DBDataSupplier that is still fetching is not asked to fetch again at once;
        	// doExtraFetchAfterCompletion receives the parameters instead.
        	if (_localSupplier.isFetchingData()==false)
        		_localSupplier.fetchData(_fetchParameters, _extraFetchParameters);
        	else{
        		DBDataSupplier supplier=(DBDataSupplier)_localSupplier;            
        		supplier.doExtraFetchAfterCompletion(_fetchParameters, _extraFetchParameters);
        	}	
        }
    }

    public boolean hasExtraParameters() {
        return (_providerIsDying == true) ? false : _remoteSupplier.hasExtraParameters();
    }

    public String getExtraParameters() {
        return (_providerIsDying == true) ? null : _remoteSupplier.getExtraParameters();
    }

    public String getLocalStoragePath() {
        return _dbStoragePath;
    }

    public DataSupplier getLocalSupplier() {
        return _localSupplier;
    }

    public DataSupplier getRemoteSupplier() {
        return _remoteSupplier;
    }

    public void cleanUpIfPossible() {
        _providerIsDying = true;

        super.cleanUpIfPossible();

        _localSupplier = null;
        _remoteSupplier = null;        
    }
}
