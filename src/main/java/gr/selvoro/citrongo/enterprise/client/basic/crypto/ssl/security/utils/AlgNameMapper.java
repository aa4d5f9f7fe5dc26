/*
 * Static-only helper that turns an OID into its long algorithm name through NativeCrypto.
 */
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl.security.utils;

import gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl.NativeCrypto;

public class AlgNameMapper {

    private AlgNameMapper(){}

    public static String map2AlgName(String oid) {
    	return NativeCrypto.OBJ_txt2nid_longName(oid);
    }

    /**
     * Empty body, so the given source never changes mapping.
     */
    public static void setSource(Object source) {
    }
}
