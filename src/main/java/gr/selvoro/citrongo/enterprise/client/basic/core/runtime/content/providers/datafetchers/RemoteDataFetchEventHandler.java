/*
 * Callback pair through which RemoteDataFetchWorker reports a web-service fetch's outcome.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

public interface RemoteDataFetchEventHandler {
	
	public abstract void onFetchComplete(RemoteDataFetchStatus caller);
	public abstract void onFetchError(RemoteDataFetchStatus caller);
	
}
