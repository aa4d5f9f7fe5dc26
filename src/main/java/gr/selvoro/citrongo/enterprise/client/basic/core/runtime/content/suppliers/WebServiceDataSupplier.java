package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;

/**
 * Fetches from an HTTP or HTTPS service on a background worker. The configured URI may carry
 * default parameters after its first '&'.
 */
public class WebServiceDataSupplier implements DataSupplier, RemoteDataFetchEventHandler {

    private static final String OFFLINE_QUERY_SELECT_PREFIX = "SELECT";

    private DataProvider _provider;
    private boolean _stillFetchingData;
    private RemoteDataFetchWorker _dataFetchTask;
    private DataBunch _webServiceResponseData;
    private String _webServiceUri;
    private String _webServiceUrlParameters;
    private String _transactionIdRetrievalKey;

    /**
     * Constructor for the WebServiceDataSupplier object
     */
    public WebServiceDataSupplier(DataProvider provider, String webServiceURI) {

        _provider = provider;
        _stillFetchingData = false;

        splitUrl(webServiceURI);


    }

    /**
     * Make an asynchronous request to read data from a web service
     *
     * @param filterAndSortData
     * @param extraParameters
     */
    public void fetchData(String filterAndSortData, String extraParameters) {

        try {

            // Calls made while a fetch is running are dropped, not queued.
            if (!_stillFetchingData) {

                _stillFetchingData = true;

                HashMap<String, String> webServiceData = new HashMap<String, String>();
                webServiceData.put("wsuri", _webServiceUri);
                // This is the key set through setTransactionIdRetrievalKey, or null if it was
                // never set.
                webServiceData.put("txnidkey", _transactionIdRetrievalKey);


                HashMap<String, String> webServiceParameters = new HashMap<String, String>();
                splitWebServiceParameters(webServiceParameters, filterAndSortData);
                // Extra parameters are added second, so when a name appears twice their value
                // replaces the filter/sort value.
                splitWebServiceParameters(webServiceParameters, extraParameters);


                _dataFetchTask = new RemoteDataFetchWorker(this);


                // executeOnExecutor exists only from API 11. The pool lets this request run in
                // parallel with other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    _dataFetchTask.executeOnExecutor(RemoteDataFetchWorker.THREAD_POOL_EXECUTOR, webServiceData, webServiceParameters);
                } else {
                    _dataFetchTask.execute(webServiceData, webServiceParameters);
                }


            }

        } catch (Exception e) {
            // Clears the busy flag so later fetches are not blocked; the provider is not notified
            // of this failure.
            _stillFetchingData = false;
        }

    }


    public DataBunch getData() {

        return _webServiceResponseData;

    }


    public boolean shouldStoreData() {

        return true;

    }


    /*
     *  RemoteDataFetchEventHandler interface methods
     */

    /**
     * Interface implementation which is invoked once data fetching has successfully
     * completed. Implementation stores the retrieved data in a DataBunch object and
     * notifies registered provider
     *
     * @param fetchResult
     */
    public void onFetchComplete(RemoteDataFetchStatus fetchResult) {

        // The result is stored before notifying so the provider can read it through getData in the
        // callback. The busy flag is cleared only afterwards, so a fetchData call from inside the
        // callback is ignored.
        _webServiceResponseData = fetchResult.getDataBunch();
        _provider.dataAvailableFromSupplier(this);
        _stillFetchingData = false;

    }


    /**
     * Interface implementation which is invoked once data fetching has failed.
     * Implementation notifies registered provider that there was a problem fetching data
     *
     * @param fetchResult
     */
    public void onFetchError(RemoteDataFetchStatus fetchResult) {

        // Here the flag is cleared before notifying, so the provider can start a new fetch from
        // inside the error callback.
        _stillFetchingData = false;
        _webServiceResponseData = fetchResult.getDataBunch();
        _provider.dataAvailableFromSupplier(this);

    }

    /**
     * Returns the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @return java.lang.String
     */
    public String getTransactionIdRetrievalKey() {

        return _transactionIdRetrievalKey;

    }


    /**
     * Sets the key for retrieving the corresponding transaction id for the
     * request resulting in the data currently stored in DataBunch
     *
     * @param transactionIdKey
     */
    public void setTransactionIdRetrievalKey(String transactionIdKey) {

        _transactionIdRetrievalKey = transactionIdKey;

    }


    //splits the url to get the web service uri and the web service parameters
    //called by constructor
    private void splitUrl(String url) {
        try {
            // Only the first '&' separates the address from its parameters, and everything after
            // it stays as one string.
            int startOfURLParameters = StringUtils.indexOf(url, '&');
            if (startOfURLParameters != -1) {
                _webServiceUri = StringUtils.substring(url, 0, startOfURLParameters);
                _webServiceUrlParameters = StringUtils.substring(url, startOfURLParameters + 1);
            } else {
                _webServiceUri = url;
            }
        } catch (Exception e) {
            // On any failure the whole URL becomes the address and no parameters are kept.
            _webServiceUri = url;
        }
    }


    /**
     * Extract the parameter names and values from an '&' separated list of
     * name=value pairs. Offline SELECT queries are ignored.
     *
     * @param webServiceParameters
     * @param filterAndSort
     */
    private void splitWebServiceParameters(HashMap<String, String> webServiceParameters, String filterAndSort) {


        // Null, empty or SELECT-prefixed strings add nothing. A pair without '=' is skipped, and
        // only the first '=' splits, so "q=a=b" maps q to "a=b". Values are not decoded.
        if ((filterAndSort != null) && (filterAndSort.length() > 0) && (!StringUtils.startsWith(filterAndSort, OFFLINE_QUERY_SELECT_PREFIX))) {
            String[] params = StringUtils.split(filterAndSort, '&');
            for (String param : params) {
                int parameterDelimiterPosition = StringUtils.indexOf(param, '=');
                if (parameterDelimiterPosition != -1) {
                    String parameterName = StringUtils.substring(param, 0, parameterDelimiterPosition);
                    String parameterValue = StringUtils.substring(param, parameterDelimiterPosition + 1);
                    webServiceParameters.put(parameterName, parameterValue);
                }
            }
        }

    }


    /**
     * Returns the extra parameters that can be passed into fetchData method in order
     * to override the URL generated from filters and sort over a content provider
     *
     * @return
     */
    public String getExtraParameters() {

        return _webServiceUrlParameters;

    }


    /**
     * Checks if the fetchData includes extra parameters, one of which can
     * be a customized URL
     *
     * @return
     */
    public boolean hasExtraParameters() {

        return ((_webServiceUrlParameters != null) && (_webServiceUrlParameters.length() > 0));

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
