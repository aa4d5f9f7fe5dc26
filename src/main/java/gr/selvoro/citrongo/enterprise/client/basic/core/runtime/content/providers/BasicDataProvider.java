/*
 * Shared base for data providers: it keeps registration lists of suppliers, consumers and mappers,
 * and routes each supplier's DataBunch to them. When a supplier reports data, every registered
 * consumer receives it, and the mappers receive it too when the supplier says its data should be
 * stored. Subclasses supply fetchData, the storage path and the local and remote suppliers. After
 * cleanUpIfPossible the lists are null, so the public methods that use them check the dying flag
 * first.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;

import java.util.ArrayList;

public abstract class BasicDataProvider implements DataProvider{
    /**
     * Serializes delivery of supplier data with cleanUpIfPossible, so the lists are not cleared
     * while a bunch is being routed.
     */
    private Object _readDataFromSupplierLock = new Object();
    private String _owner;

    protected ArrayList<DataConsumer> _registeredConsumers = new ArrayList<DataConsumer>();
    protected ArrayList<DataSupplier> _registeredSuppliers = new ArrayList<DataSupplier>();
    protected ArrayList<DataMapper> _registeredMappers = new ArrayList<DataMapper>();
    private boolean _providerIsDying = false;

    public void registerConsumer(DataConsumer consumer) {
        // Registration is skipped once the provider is dying, because the lists are then null;
        // null and duplicate consumers are ignored.
        if ((_providerIsDying == false) && (consumer != null) && (_registeredConsumers.contains(consumer) == false)) {
            _registeredConsumers.add(consumer);
        }
    }

    public void unRegisterConsumer(DataConsumer consumer) {
        if ((_providerIsDying == false) && (consumer != null) && (_registeredConsumers.contains(consumer) == true)) {
            _registeredConsumers.remove(consumer);
        }
    }

    public String getExtraParameters() {
        return null;
    }

    public boolean hasExtraParameters() {
        return false;
    }

    public abstract DataSupplier getRemoteSupplier();

    public abstract DataSupplier getLocalSupplier();

    public void dataAvailableFromSupplier(DataSupplier supplier) {
        if (_providerIsDying == false) {
            synchronized (_readDataFromSupplierLock) {
                // Checked again inside the lock, because cleanUpIfPossible may have run between
                // the first check and acquiring the lock.
                if (_providerIsDying == true) {
                    return;
                }
                DataBunch data = supplier.getData();

                for (DataConsumer consumer : _registeredConsumers) {
                    consumer.dataAvailableFromProvider(this, data);
                }

                // Consumers get the bunch first; mappers get the same bunch only when the supplier
                // asks for it to be stored.
                if (supplier.shouldStoreData()) {
                    for (DataMapper mapper : _registeredMappers) {
                        mapper.dataAvailableFromProvider(this, data);
                    }
                }
            }
        }
    }

    public void registerSupplier(DataSupplier supplier) {
        if ((_providerIsDying == false) && (supplier != null) && (_registeredSuppliers.contains(supplier) == false)) {
            _registeredSuppliers.add(supplier);
        }
    }

    public void registerMapper(DataMapper mapper) {
        if ((_providerIsDying == false) && (mapper != null) && (_registeredMappers.contains(mapper) == false)) {
            _registeredMappers.add(mapper);
        }
    }

    /**
     * The flag is not consulted here; the count is the full list size, e.g. 2 with a local and a
     * remote supplier registered.
     */
    public int getNumberOfRegisteredSuppliers(boolean includeRdatasource) {
        return (_providerIsDying == true) ? 0 : _registeredSuppliers.size();
    }

    public int getNumberOfRegisteredConsumers() {
        return (_providerIsDying == true) ? 0 : _registeredConsumers.size();
    }

    public int getNumberOfRegisteredMappers() {
        return (_providerIsDying == true) ? 0 : _registeredMappers.size();
    }

    public abstract void fetchData(String suffix, String params, boolean includeRDataSource);

    public abstract String getLocalStoragePath();

    public void dataMapperFinished(String storagePath, boolean success, int addedItems, int deletedItems, int updatedItems) {
        if (_providerIsDying == true) {
            return;
        }
    }

    public void setOwner(String owner) {
        _owner = owner;
    }

    public String getOwner() {
        return _owner;
    }

    public void cleanUpIfPossible() {
        synchronized (_readDataFromSupplierLock) {
            // Set before the lists are nulled, so any method entering later sees the flag and
            // returns instead of touching a null list.
            _providerIsDying = true;

            _registeredConsumers.clear();
            _registeredConsumers = null;

            _registeredSuppliers.clear();
            _registeredSuppliers = null;

            _registeredMappers.clear();
            _registeredMappers = null;
        }
    }
}
