/*
 * Fetches data from a web service on a background AsyncTask thread. GenericDataProcessor turns the
 * response into a RemoteDataFetchStatus, which is sent to the handler's complete or error callback
 * depending on its status.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus.FetchResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;

import java.util.HashMap;

public class RemoteDataFetchWorker extends AsyncTask<HashMap<String, String>, Void, RemoteDataFetchStatus> {

	private RemoteDataFetchEventHandler _handler;
	
	public RemoteDataFetchWorker(RemoteDataFetchEventHandler handler) {
		_handler = handler;
	}
			
	@Override
	protected RemoteDataFetchStatus doInBackground(@SuppressWarnings("unchecked") HashMap<String, String>...params) {
	    
	    // Two maps are required: the first gives "wsuri" and "txnidkey", and the second gives the
	    // request parameters.
	    HashMap<String, String> wsData = params[0];
	    String wsUri = wsData.get("wsuri");
	    String transactionIdKey = wsData.get("txnidkey");
	    
	    Thread.currentThread().setName("RemoteDataFetchWorker:" + wsUri); 	    
	    
	    HashMap<String, String> parameters = params[1];
	    
 	    // The request and the processing of its result both run on this background thread.
 	    return GenericDataProcessor.fillDataBunch(CitronGoServicesProvider.getInstance().requestDatafromWebService(wsUri, transactionIdKey, parameters));
	}

    @Override
    protected void onPostExecute(RemoteDataFetchStatus result) {
    	FetchResult fetchStastus = result.getStatus();
    	// Any status other than FetchSuccesful, including network, server and application errors,
    	// goes to onFetchError.
    	if (fetchStastus == FetchResult.FetchSuccesful) {
    		_handler.onFetchComplete(result);
    	}
    	else {
    		_handler.onFetchError(result);
    	}
    }
	
}
