package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers;

/*
 * Callbacks notified when mapping data from DataBunches to DB Table fields completes or fails
 */
public interface DBDataMapperEventHandler {
	void onDataMappingComplete();
	void onDataMappingError();
}
