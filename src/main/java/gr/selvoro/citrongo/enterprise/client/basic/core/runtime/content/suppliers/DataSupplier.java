package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;

/**
 * A source of rows for a DataProvider. After fetchData, the supplier reports through
 * dataAvailableFromSupplier, either synchronously or from a background worker depending on the
 * implementation, and the provider then reads the rows with getData.
 */
public interface DataSupplier {

    /**
     * Request the content to make itself available to the provider automatically
     * through the DataProvider#dataAvailableFromSupplier method
     *
     * @param requestURI
     * @param extraFetchParameters
     */
    void fetchData(String requestURI, String extraFetchParameters);

    /**
     * Read the data that is currently supplied by the supplier
     *
     * @return
     */
    DataBunch getData();

    /**
     * Indicates if the data that this supplier supplies is able to be stored in the
     * DB or not
     *
     * @return
     */
    boolean shouldStoreData();

    /**
     * Returns the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @return
     */
    String getTransactionIdRetrievalKey();

    /**
     * Sets the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @param transactionIdKey
     */
    void setTransactionIdRetrievalKey(String transactionIdKey);

    /**
     * Returns the extra parameters that can be passed into fetchData method in order
     * to override the URL generated from filters and sort over a content provider
     *
     * @return
     */
    String getExtraParameters();


    /**
     * Checks if the fetchData includes extra parameters, one of which can
     * be a customized URL
     *
     * @return
     */
    boolean hasExtraParameters();


    /**
     * Returns current data fetching status
     *
     * @return
     */
    boolean isFetchingData();


}
