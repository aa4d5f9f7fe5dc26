/*
 * Contract for a source that fetches by type and ID, reports whether a fetch is running, exposes
 * the fetched DataBunch, and says whether that data should be stored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;

public interface DataSupplier {
  
  public boolean shouldStoreData();
  
  public void fetchData(String pFetchType, String pID);
  
  public void setTransactionIdRetrievalKey(String pValue);
  
  public String getTransactionIdRetrievalKey();
  
  public boolean isFetchingData();
  
  public DataBunch getData();
  
  public boolean hasExtraParameters();

  public String getExtraParameters();
  
}
