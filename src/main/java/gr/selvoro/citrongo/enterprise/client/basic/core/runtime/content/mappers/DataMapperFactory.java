/*
 * Builds a data mapper from a storage URI of the form scheme:path. Only the "db" scheme, in any
 * case, with exactly one colon yields a DBDataMapper: "db:Main/Orders" passes "Main/Orders".
 * Anything else, including null, returns null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class DataMapperFactory {
	
	private static final String DB_SCHEMA = "db";

	public static DataMapper createMapper(String storageURI, String itemMappingDefinition) {

		DBDataMapper mapper = null;
		if (storageURI != null) {
			String[] storageURIcomponents = StringUtils.split(storageURI, ':');
			if (storageURIcomponents.length == 2) {
				if (storageURIcomponents[0].equalsIgnoreCase(DB_SCHEMA)) {
					mapper = new DBDataMapper(storageURIcomponents[1], itemMappingDefinition);		
				}
			}
		}

		return mapper;
	}

}
