/*
 * Contract for a data provider: suppliers, consumers and mappers register with it, fetchData
 * starts loading, suppliers report back through dataAvailableFromSupplier, and mappers report
 * storage results through dataMapperFinished.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;

public interface DataProvider {

	void registerSupplier(DataSupplier supplier);

	void registerConsumer(DataConsumer consumer);

	void unRegisterConsumer(DataConsumer consumer);

	void registerMapper(DataMapper mapper);

	void fetchData(String transactionId, String requestToken,
			boolean allowRDataSource);

	void dataAvailableFromSupplier(DataSupplier supplier);

	int getNumberOfRegisteredSuppliers(boolean isRDatasource);

	int getNumberOfRegisteredConsumers();

	int getNumberOfRegisteredMappers();

	String getLocalStoragePath();

	DataSupplier getRemoteSupplier();

	DataSupplier getLocalSupplier();

	void dataMapperFinished(String dataStoragePath, boolean success,
			int itemsAdded, int ItemsDeleted, int itemsUpdated);

	boolean hasExtraParameters();

	String getExtraParameters();

	void setOwner(String owner);

	String getOwner();

	void cleanUpIfPossible();

	/**
	 * A remote URI starting with this prefix marks a remote source that fetches and supplier
	 * counts leave out unless the caller allows it; the prefix is removed before the supplier is
	 * created.
	 */
	static final String RDATASOURCE_PREFIX = "^rdsrc^";
}
