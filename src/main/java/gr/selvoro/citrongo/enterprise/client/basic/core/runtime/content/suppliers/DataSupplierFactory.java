/*
 * Picks a DataSupplier from the scheme at the front of a source URI. "db" and "xml" suppliers
 * receive only the part after the scheme, while "http" and "https" suppliers receive the whole
 * URI. A null URI or an unknown scheme yields null, so callers must check the result.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class DataSupplierFactory {

    private static final String DB_SCHEMA = "db";
    private static final String DB_SCHEMA_PREFIX = DB_SCHEMA + ":";
    private static final String HTTP_SCHEMA = "http";
    private static final String HTTP_SCHEMA_PREFIX = HTTP_SCHEMA + ":";
    private static final String HTTPS_SCHEMA = "https";
    private static final String HTTPS_SCHEMA_PREFIX = HTTPS_SCHEMA + ":";
    private static final String XML_SCHEMA = "xml";
    private static final String XML_SCHEMA_PREFIX = XML_SCHEMA + ":";


    public static DataSupplier createSupplier(DataProvider provider, String sourceURI) {

        DataSupplier supplier = null;

        if (sourceURI != null) {
            String[]  sourceURIcomponents = StringUtils.split(sourceURI, ':');
            if (sourceURIcomponents.length != 2) {
                //string does not comply to our format of source uri and needs adjustment
                sourceURIcomponents = new String[2];
                if (StringUtils.startsWith(sourceURI, DB_SCHEMA_PREFIX)) {
                    sourceURIcomponents[0] = DB_SCHEMA;
                    sourceURIcomponents[1] = StringUtils.substring(sourceURI, DB_SCHEMA_PREFIX.length());
                } else if (StringUtils.startsWith(sourceURI, HTTP_SCHEMA_PREFIX)) {
                    sourceURIcomponents[0] = HTTP_SCHEMA;
                    sourceURIcomponents[1] = StringUtils.substring(sourceURI, HTTP_SCHEMA_PREFIX.length());
                } else if (StringUtils.startsWith(sourceURI, HTTPS_SCHEMA_PREFIX)) {
                    sourceURIcomponents[0] = HTTPS_SCHEMA;
                    sourceURIcomponents[1] = StringUtils.substring(sourceURI, HTTPS_SCHEMA_PREFIX.length());
                } else if (StringUtils.startsWith(sourceURI, XML_SCHEMA_PREFIX)) {
                    sourceURIcomponents[0] = XML_SCHEMA;
                    sourceURIcomponents[1] = StringUtils.substring(sourceURI, XML_SCHEMA_PREFIX.length());
                } else {
                    // With no known prefix, return at once, since both slots of the new array are
                    // still null and the comparisons below would fail on them.
                    return supplier;
                }
            }
            // The scheme match ignores case; "db:main/items" creates a DBDataSupplier that is
            // given "main/items".
            if (sourceURIcomponents[0].equalsIgnoreCase(DB_SCHEMA)) {
                 supplier = new DBDataSupplier(provider, sourceURIcomponents[1]);
            } else if ((sourceURIcomponents[0].equalsIgnoreCase(HTTP_SCHEMA)) || ((sourceURIcomponents[0].equalsIgnoreCase(HTTPS_SCHEMA)))) {
                // The full sourceURI is passed here, scheme included, unlike the other two
                // branches.
                supplier = new WebServiceDataSupplier(provider, sourceURI);
            } else if ((sourceURIcomponents[0].equalsIgnoreCase(XML_SCHEMA))) {
                supplier = new XMLFileDataSupplier(provider, sourceURIcomponents[1]);
            }
        }

        // A two-part URI with an unknown scheme, such as "ftp:x", matches no branch and also ends
        // here as null.
        return supplier;

    }


}
