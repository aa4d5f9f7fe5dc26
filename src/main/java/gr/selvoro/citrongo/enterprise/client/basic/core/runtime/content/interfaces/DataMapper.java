/*
 * Receives incoming data from a DataProvider and exposes a no-argument switch named
 * avoidMainThreadforEvents.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;

public interface DataMapper {
  public void dataAvailableFromProvider(DataProvider pProvider, DataBunch incomingData);
  public void avoidMainThreadforEvents();
}
