/*
 * Provider for a single local storage path: it creates one supplier for that path, registers it,
 * and passes every fetch to it; with no remote supplier, the remote-allowed flag has no effect.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplierFactory;

public class LocalDataProvider extends BasicDataProvider {

    private DataSupplier _localSupplier;
    private String _dbStoragePath;
    private boolean _providerIsDying = false;

    public LocalDataProvider(String dbStoragePath) {
        _dbStoragePath = dbStoragePath;
        _localSupplier = DataSupplierFactory.createSupplier(this, dbStoragePath);
        registerSupplier(_localSupplier);
    }

    public void fetchData(String transactionId, String requestToken, boolean allowRemoteDataSource) {
        if (_providerIsDying == true) {
            return;
        }

        for (DataSupplier supplier : _registeredSuppliers) {
            supplier.fetchData(transactionId, requestToken);
        }
    }

    public String getLocalStoragePath() {
        return _dbStoragePath;        
    }

    public DataSupplier getRemoteSupplier() {
        return null;
    }

    public DataSupplier getLocalSupplier() {
        return _localSupplier;        
    }

    public void cleanUpIfPossible() {
        // Set before the base cleanup so fetchData returns early instead of iterating the supplier
        // list, which the base sets to null.
        _providerIsDying = true;
        super.cleanUpIfPossible();
        _localSupplier = null;
    }
}
