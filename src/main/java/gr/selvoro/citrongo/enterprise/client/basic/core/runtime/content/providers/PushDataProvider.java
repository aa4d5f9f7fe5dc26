/*
 * Singleton provider for the push channel: fetchData ignores its arguments and starts
 * PushChannelService, and shutDown stops it. autoregisterMapper adds at most one mapper per
 * lowercased storage path and registers it through the base class. When a mapper reports success,
 * dataMapperFinished broadcasts the storage path and row counts and, if a VM exists, asks it for a
 * live update; failed runs send nothing. The consumer and mapper getters return copies taken under
 * the lock.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import timber.log.Timber;

/**
 * The provider behind the server push channel: fetching starts the channel, and each data bunch
 * the channel receives goes to the registered consumers and to a mapper per target storage, which
 * is registered the first time that storage arrives. When a mapper has stored a bunch, the pages
 * are told through the push-received broadcast and the VM's live update.
 */
public class PushDataProvider extends BasicDataProvider {

    private static PushDataProvider sInstance;

    private final HashMap<String, DataMapper> mMappersByStorage = new HashMap<String, DataMapper>();

    private PushDataProvider() {
    }

    public static synchronized PushDataProvider getInstance() {
        if (sInstance == null) {
            sInstance = new PushDataProvider();
        }
        return sInstance;
    }

    /**
     * Lets callers check for the provider without creating it.
     */
    public static synchronized boolean hasInstance() {
        return sInstance != null;
    }

    @Override
    public void fetchData(String suffix, String params, boolean includeRDataSource) {
        PushChannelService.startService(GlobalApplicationContext.getGlobalApplicationContext());
    }

    public void shutDown() {
        PushChannelService.stopService();
    }

    /** Registers a mapper for the storage path, once per path. */
    public synchronized void autoregisterMapper(String storagePath, String mapping) {
        // Paths differing only in case share one key, e.g. "DB:A" and "db:a"; the mapper is still
        // built with the path as given, and a null path is ignored.
        String key = storagePath == null ? null : storagePath.toLowerCase();
        if (key == null || mMappersByStorage.containsKey(key)) {
            return;
        }
        DataMapper mapper = DataMapperFactory.createMapper(storagePath, mapping);
        // When the factory returns null, nothing is recorded, so a later call for the same path
        // tries again.
        if (mapper != null) {
            mapper.avoidMainThreadforEvents();
            mMappersByStorage.put(key, mapper);
            registerMapper(mapper);
        }
    }

    public synchronized Iterable<DataConsumer> getRegisteredConsumers() {
        // Copies let callers iterate while registrations change; a null base list yields an empty
        // one.
        return _registeredConsumers == null ? new ArrayList<DataConsumer>() : new ArrayList<DataConsumer>(_registeredConsumers);
    }

    public synchronized Iterable<DataMapper> getRegisteredMappers() {
        return _registeredMappers == null ? new ArrayList<DataMapper>() : new ArrayList<DataMapper>(_registeredMappers);
    }

    @Override
    public void dataMapperFinished(String storagePath, boolean success, int addedItems, int deletedItems, int updatedItems) {
        // The base class is told of every run; only successful ones go on to notify pages.
        super.dataMapperFinished(storagePath, success, addedItems, deletedItems, updatedItems);
        if (!success) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
        // The path is sent as the mapper reported it, not lowercased; receivers such as the chat
        // user list compare it with their own storage path to decide whether to re-read.
        intent.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", storagePath);
        intent.putExtra("gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA", addedItems);
        intent.putExtra("gr.selvoro.citrongo.enterprise.client.DELETED_ROWS_EXTRA", deletedItems);
        intent.putExtra("gr.selvoro.citrongo.enterprise.client.MODIFIED_ROWS_EXTRA", updatedItems);
        GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(intent);
        Timber.d("[Push] stored data for %s", storagePath);
        // The live update is skipped when no VM instance exists.
        if (VirtualMachine.hasInstance()) {
            VirtualMachine.getVMExecutionContext().notifyForLiveUpdate(storagePath, false);
        }
    }

    @Override
    public String getLocalStoragePath() {
        // No storage path or suppliers of its own: its rows come from the channel service and are
        // stored by the registered mappers.
        return null;
    }

    @Override
    public DataSupplier getRemoteSupplier() {
        return null;
    }

    @Override
    public DataSupplier getLocalSupplier() {
        return null;
    }
}
