/*
 * Contract for a data source hub that registers consumers, mappers and suppliers, exposes a local
 * and a remote supplier, and fetches by type and ID with an option to force remote retrieval.
 * Suppliers report back through dataAvailableFromSupplier, and mappers through dataMapperFinished.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.interfaces;

public interface DataProvider {

  public static final String RDATASOURCE_PREFIX = "^rdsrc^";
  
  public void registerConsumer(DataConsumer pConsumer);

  public void registerMapper(DataMapper pMapper);

  public void registerSupplier(DataSupplier pSupplier);

  public DataSupplier getLocalSupplier();
  
  public DataSupplier getRemoteSupplier();

  public void cleanUpIfPossible();

  public void dataAvailableFromSupplier(DataSupplier pCaller);
  
  public void fetchData(String pFetchType, String pID, boolean pForceRemoteRetrieval);

  /**
   * The flag decides whether local suppliers are included in the count.
   */
  public int getNumberOfRegisteredSuppliers(boolean pIncludeLocalSuppliers);
  
  /**
   * Reports the request type, whether mapping was error-free, and input, output and error record
   * counts.
   */
  public void dataMapperFinished(String pRequestType, boolean pErrorFree, int pInRecords, int pOutRecords, int pErrorRecords);
  
  public String getLocalStoragePath();
  
  public String getOwner();
  
  public void setOwner(String pValue);
  
  boolean hasExtraParameters();

  String getExtraParameters();

}
