/*
 * Callback pair through which LocalDataFetchWorker reports a query's success or failure.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

public interface LocalDataFetchEventHandler {
	
	public abstract void onFetchComplete(LocalDataFetchStatus caller);
	public abstract void onFetchError(LocalDataFetchStatus caller);
	
}
