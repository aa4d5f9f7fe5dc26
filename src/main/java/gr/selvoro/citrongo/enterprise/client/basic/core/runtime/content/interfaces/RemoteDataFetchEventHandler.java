/*
 * Callback pair for a remote fetch, each receiving the RemoteDataFetchStatus of the fetch that
 * failed or completed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus;

public interface RemoteDataFetchEventHandler {
  
  public void onFetchError(RemoteDataFetchStatus pStatus);
  
  public void onFetchComplete(RemoteDataFetchStatus pStatus);
  
}
