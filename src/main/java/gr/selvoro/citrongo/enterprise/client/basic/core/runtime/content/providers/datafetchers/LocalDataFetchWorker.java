/*
 * Runs one SQL query on a background AsyncTask thread and hands the outcome to a
 * LocalDataFetchEventHandler on completion. The query map names the database and the statement.
 * The result goes into a LocalDataFetchStatus marked successful, or into a fresh one marked failed
 * when anything throws. Logging of the SQL, the row count and an optional row dump is controlled
 * by CompilationConfiguration flags and an optional text filter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

import android.content.ContentValues;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.LocalDataFetchStatus.FetchResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class LocalDataFetchWorker extends AsyncTask<HashMap<String, String>, Void, LocalDataFetchStatus> {

	private LocalDataFetchEventHandler _handler;
	/**
	 * Keys the caller must put in the query map: the SELECT statement and the database name.
	 */
	public static final String DBSelect = "_dbSelect";
	public static final String DBName = "_dbName";
	
	
	public LocalDataFetchWorker(LocalDataFetchEventHandler handler) {
		_handler = handler;
	}
			
	@Override
	protected LocalDataFetchStatus doInBackground(@SuppressWarnings("unchecked") HashMap<String, String>...params) {
		LocalDataFetchStatus resultDataBunch;
		boolean dumpHasBeenDone = false;
	    try {
	    	// Only the first map passed to execute is read; any others are ignored.
	    	HashMap<String, String> queryParams = params[0];
	    	String dbName = queryParams.get(DBName);
	    	String sql = queryParams.get(DBSelect);
	    	// Names the thread after the database and at most the first 50 characters of the SQL,
	    	// which helps identify it in thread dumps.
	    	Thread.currentThread().setName("LocalDataFetchWorker:" + dbName + ":" + StringUtils.substring(sql, 0, 50));
	    	
			resultDataBunch = new LocalDataFetchStatus();
			
			if (CompilationConfiguration.isLoggingOnDbEnabled()) {
				if (CompilationConfiguration.isDbFilterActive()) {
					// With a filter active, only SQL containing the filter text, ignoring case, is
					// logged.
					if (StringUtils.containsIgnoreCase(sql, CompilationConfiguration.getDbFilter())) {
						Timber.d("sql:%s", sql);
					}
				}
				else {
					Timber.d("sql:%s", sql);
				}
			}

	    	ArrayList<ContentValues> queryResult = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(dbName, sql);
	    	resultDataBunch.setData(queryResult);
    		resultDataBunch.setStatus(FetchResult.FetchSuccesful);
		    if (CompilationConfiguration.isLoggingOnDbEnabled()) {
				if (CompilationConfiguration.isDbFilterActive()) {
					if (StringUtils.containsIgnoreCase(sql, CompilationConfiguration.getDbFilter())) {
						// When dumping is enabled, the count line is logged further down with the
						// dump instead of here.
						if (CompilationConfiguration.shouldDumpDbFilterTable()) {
							dumpHasBeenDone = true;
						}
						else {
					    	Timber.d("success  %s data [sql:%s]", ((resultDataBunch.hasData() ? String.valueOf(resultDataBunch.getData().size()) : "no")), sql);
						}
					}
				}
				else {
			    	Timber.d("success  %s data [sql:%s]", ((resultDataBunch.hasData() ? String.valueOf(resultDataBunch.getData().size()) : "no")), sql);
				}
			}
			
	    	if (dumpHasBeenDone) {
				Timber.d("success  %s data [sql:%s] : dump follows:", ((resultDataBunch.hasData() ? String.valueOf(resultDataBunch.getData().size()) : "no")), sql);
	    		int i = 0;
	    		for (ContentValues nextItem : resultDataBunch.getData()) {
	    			Timber.d("item # %d [%s]", ++i, nextItem.toString());
					// A limit of -1 means no limit; with a limit of 3, items 1 to 3 are logged and
					// the loop stops.
					if (CompilationConfiguration.shouldDumpMaxDbTableItems() != -1 && i >= CompilationConfiguration.shouldDumpMaxDbTableItems()) {
						break;
					}
	    		}
	    	}
	    }
	    catch (Exception exception) {
		    if (CompilationConfiguration.isLoggingOnDbEnabled()) {
					Timber.d("failed %s ", exception.getMessage());
		    }
			resultDataBunch = new LocalDataFetchStatus();
			resultDataBunch.setStatus(FetchResult.FetchFailed);
	    }
	    
	    return resultDataBunch;
	}

    @Override
    protected void onPostExecute(LocalDataFetchStatus result) {
    	// Runs on the UI thread after doInBackground, so handler callbacks can touch UI state;
    	// only FetchSuccesful counts as complete.
    	FetchResult fetchStastus = result.getStatus();
    	if (fetchStastus == FetchResult.FetchSuccesful) {
    		_handler.onFetchComplete(result);
    	}
    	else {
    		_handler.onFetchError(result);
    	}
    }
	
}
