/*
 * Wraps one remote DataSupplier, created by DataSupplierFactory from a data-source string and
 * registered through BasicDataProvider. A source marked with the "^rdsrc^" prefix is fetched and
 * counted only when the caller asks for it. After cleanUpIfPossible sets the dying flag, fetching
 * does nothing, the supplier count is zero, and the extra-parameter queries return null or false
 * instead of using the released supplier. The local storage path and the local supplier are always
 * null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplierFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class RemoteDataProvider extends BasicDataProvider{
	
	private DataSupplier _remoteSupplier;
	private boolean _isRemoteSupplierAnRDatasource;
	private boolean _providerIsDying = false;
	
	public RemoteDataProvider(String remoteDataSource) {
		super();
		// data sources prefixed this way are skipped unless explicitly included
		if (StringUtils.startsWith(remoteDataSource, "^rdsrc^")) {
			_isRemoteSupplierAnRDatasource = true;
			// The prefix is stripped before the factory call, so "^rdsrc^orders" is created as
			// "orders".
			remoteDataSource = StringUtils.removeStart(remoteDataSource, "^rdsrc^");
		}
		_remoteSupplier = DataSupplierFactory.createSupplier(this, remoteDataSource);
		registerSupplier(_remoteSupplier);
	}
	
	@Override
	public void fetchData(String params, String txnId,
			boolean includeRDatasource) {
		if (_providerIsDying == false) {
			for (DataSupplier dataSupplier : _registeredSuppliers) {
				// Fetches from any supplier other than the remote one, from a remote supplier that
				// is not flagged, or from a flagged one when includeRDatasource is true.
				if ((dataSupplier != _remoteSupplier) || (_isRemoteSupplierAnRDatasource == false) || includeRDatasource) {
					dataSupplier.fetchData(params, txnId);
				}
			}
		}
	}

	@Override
	public String getLocalStoragePath() {
		return null;
	}
		
	@Override
	public DataSupplier getRemoteSupplier() {
		return _remoteSupplier;
	}	
	
	@Override
	public DataSupplier getLocalSupplier() {
		return null;
	}
	
	@Override
	public int getNumberOfRegisteredSuppliers(boolean countRemoteSuppliers) {
		if (_providerIsDying) {
			return 0;
		}
		else {
			int numberOfDataSuppliers = super.getNumberOfRegisteredSuppliers(countRemoteSuppliers);
			// A flagged remote supplier is left out of the count when countRemoteSuppliers is
			// false; a base count of 3 becomes 2. The >0 guard keeps the result from going
			// negative.
			if ((numberOfDataSuppliers > 0) && _isRemoteSupplierAnRDatasource && (countRemoteSuppliers == false)) {
				--numberOfDataSuppliers;
			}
			return numberOfDataSuppliers;
		}
	}

	@Override
	public void cleanUpIfPossible() {
		// The flag is set first so the guarded methods stop using _remoteSupplier before it is
		// nulled.
		_providerIsDying = true;
		super.cleanUpIfPossible();
		_remoteSupplier = null;
	}

	@Override
	public String getExtraParameters() {
		return _providerIsDying ? null : _remoteSupplier.getExtraParameters();
	}	
	
	@Override
	public boolean hasExtraParameters() {
		return _providerIsDying ? false : _remoteSupplier.hasExtraParameters();
	}
}
