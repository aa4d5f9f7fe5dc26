/*
 * Callback pair telling a listener whether a data-mapping run failed or finished; neither call
 * carries details.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

public interface DBDataMapperEventHandler {

  public void onDataMappingError();
  public void onDataMappingComplete();
  
}
