/*
 * Receives a DataBunch from a provider, typed against this package's DataProvider interface.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;

public interface DataConsumer {
  public void dataAvailableFromProvider(DataProvider pProvider, DataBunch pData);
}
