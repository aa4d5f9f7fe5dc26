/*
 * Callback contract for receiving a DataBunch from a provider; this one is typed against the
 * providers-package DataProvider, unlike the same-named interface in the interfaces package.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;

// Receives the data supplied by DataProvider instances.
public interface DataConsumer {

  public void dataAvailableFromProvider(DataProvider pProvider, DataBunch pData);
}
