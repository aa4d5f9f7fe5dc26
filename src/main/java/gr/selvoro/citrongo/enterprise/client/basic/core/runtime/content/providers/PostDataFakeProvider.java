/*
 * Implements DataProvider so that only dataMapperFinished does real work, while every
 * registration, fetch, owner and supplier method is a no-op or returns null, false or zero. On a
 * successful mapping it broadcasts an intent through the application context carrying the bunch's
 * storage path, the three row counts and, when present, its request token. It then asks the VM
 * execution context for a live update of that path, cleans up the bunch and drops it. An
 * unsuccessful mapping sends nothing and keeps the bunch.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import timber.log.Timber;

/**
 * Provide a way to trigger LDS notifications for action (e.g. post data from mobile to server),
 * that do not generate content itself.
 */
public class PostDataFakeProvider implements DataProvider {
	
	/**
	 * Supplies the storage path and request token for the broadcast; it is released after the
	 * first successful mapping.
	 */
	private DataBunch _dataBunch;
	
	public PostDataFakeProvider(DataBunch dataBunch) {
		_dataBunch = dataBunch;
	}
	
	@Override
	public void registerConsumer(DataConsumer consumer) {
		;
	}

	@Override
	public void registerSupplier(DataSupplier supplier) {
		;
	}

	@Override
	public void registerMapper(DataMapper mapper) {
		;
	}

	@Override
	public void unRegisterConsumer(DataConsumer consumer) {
		;
	}

	@Override
	public String getExtraParameters() {
		return null;
	}

	@Override
	public boolean hasExtraParameters() {
		return false;
	}

	@Override
	public void fetchData(String params, String txnId, boolean includeRDatasource) {
		;
	}

	@Override
	public void dataAvailableFromSupplier(DataSupplier dataSupplier) {
		;
	}

	/**
	 * Called when mapping ends; a false successfull flag skips the broadcast, the live update and
	 * the cleanup.
	 */
	@Override
	public void dataMapperFinished(String storagePath, boolean successfull, int addedRows, int deletedRows, int modifiedRows) {
		if (successfull) {
			Intent intent = new Intent();
	    	intent.setAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
	    	// The path sent comes from the bunch, not from the storagePath argument.
	    	intent.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", _dataBunch._storagePath);
	    	intent.putExtra("gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA", addedRows);
	    	intent.putExtra("gr.selvoro.citrongo.enterprise.client.DELETED_ROWS_EXTRA", deletedRows);
	    	intent.putExtra("gr.selvoro.citrongo.enterprise.client.MODIFIED_ROWS_EXTRA", modifiedRows);
	    	// The token extra is added only when the bunch reports one, so receivers must treat it
	    	// as optional.
	    	if (_dataBunch.hasRequestToken()) {
	    		intent.putExtra("gr.selvoro.citrongo.enterprise.client.REQUEST_TOKEN_EXTRA", _dataBunch._requestToken);
	    	}	    	
	    	GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(intent);
	    	Timber.d("Broadcasting intent with storage path: " + _dataBunch._storagePath + ", requestToken:" +  _dataBunch._requestToken);
			// Runs after the broadcast, so receivers of the intent are notified before the live
			// update for the same path.
			VirtualMachine.getVMExecutionContext().notifyForLiveUpdate(_dataBunch._storagePath, false);
			
			// The bunch is cleaned up before the reference is cleared, so it is released exactly
			// once.
			_dataBunch.cleanUp();
	    	_dataBunch = null;
		}
	}

	/**
	 * Zero counts report that this provider owns no suppliers, consumers or mappers.
	 */
	@Override
	public int getNumberOfRegisteredSuppliers(boolean countRemoteSuppliers) {
		return 0;
	}

	@Override
	public int getNumberOfRegisteredConsumers() {
		return 0;
	}

	@Override
	public int getNumberOfRegisteredMappers() {
		return 0;
	}

	@Override
	public void setOwner(String owner) {
		;
	}

	@Override
	public String getOwner() {
		return null;
	}

	@Override
	public void cleanUpIfPossible() {
		;
	}

	@Override
	public String getLocalStoragePath() {
		return null;
	}

	@Override
	public DataSupplier getLocalSupplier() {
		return null;
	}

	@Override
	public DataSupplier getRemoteSupplier() {
		return null;
	}

}
