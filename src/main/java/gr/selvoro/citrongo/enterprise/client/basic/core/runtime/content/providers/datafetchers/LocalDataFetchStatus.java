/*
 * Holds the outcome of one local database query: a result state that starts as FetchNotPerformed,
 * an error message and the returned rows. LocalDataFetchWorker fills it in, and handlers read it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

import android.content.ContentValues;

import java.util.ArrayList;

public class LocalDataFetchStatus {

	public enum FetchResult {
		FetchNotPerformed,
		FetchFailed,
		FetchSuccesful,
	}
	
	private FetchResult _fetchResult;
	private String _errorMessage;
	private ArrayList<ContentValues> _data;

	public LocalDataFetchStatus() {
		_fetchResult = FetchResult.FetchNotPerformed;
		// Starts empty, not null, so callers can read the message without checking for null.
		_errorMessage = "";
	}
	
	public boolean isSuccessful() {
		return _fetchResult == FetchResult.FetchSuccesful;
	}
	
	public void setStatus(FetchResult status) {
		_fetchResult = status;
	}
	
	public void setErrorMessage(String errorMessage) {
		_errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}

	public FetchResult getStatus() {
		return _fetchResult;
	}

	public void setData(ArrayList<ContentValues> data) {
		_data = data;
	}
	
	public boolean hasData() {
		// False both for a null list and for an empty one.
		return (_data != null && _data.isEmpty() == false) ;
	}
	
	public ArrayList<ContentValues> getData() {
		return _data;
	}

}
