/*
 * Contract for translating between OID strings and algorithm names, both ways.
 */
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl.security.utils;

public interface AlgNameMapperSource {
    String mapOidToName(String oid);

    String mapNameToOid(String name);
}
