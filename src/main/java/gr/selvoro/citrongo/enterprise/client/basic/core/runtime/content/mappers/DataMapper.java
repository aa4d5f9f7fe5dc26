package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;

/**
 * An interface defining what a data mapper should offer
 */
public interface DataMapper {
	void avoidMainThreadforEvents();
	void dataAvailableFromProvider(DataProvider provider, DataBunch data);

}
