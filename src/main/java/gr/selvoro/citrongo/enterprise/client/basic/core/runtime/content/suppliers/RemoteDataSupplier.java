/*
 * A DataSupplier that holds no data. fetchData reports back to the provider at once, on the
 * caller's thread, and getData then returns null. The constructor does not keep the service URL.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;

public class RemoteDataSupplier implements DataSupplier {

    private DataProvider _provider;



    public RemoteDataSupplier(DataProvider provider, String remoteServiceURL) {

        _provider = provider;

    }



    /**
     * Both arguments are ignored, and the provider is notified before this method returns.
     */
    public void fetchData(String requestURI, String extraParameters) {


        _provider.dataAvailableFromSupplier(this);


    }


    public DataBunch getData() {

        return null;

    }


    public boolean shouldStoreData() {

        return true;

    }


    public String getTransactionIdRetrievalKey() {

        return null;

    }


    public void setTransactionIdRetrievalKey(String transactionIdKey) {

    }


    public String getExtraParameters() {

        return null;

    }



    public boolean hasExtraParameters() {

        return false;

    }


    public boolean isFetchingData() {

        return false;

    }


}
