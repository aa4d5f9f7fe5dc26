/*
 * Callback pair for a local fetch, each receiving the LocalDataFetchStatus of the fetch that
 * failed or completed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.LocalDataFetchStatus;

public interface LocalDataFetchEventHandler {

  public void onFetchError(LocalDataFetchStatus pStatus);
  public void onFetchComplete(LocalDataFetchStatus pStatus);
  
}
