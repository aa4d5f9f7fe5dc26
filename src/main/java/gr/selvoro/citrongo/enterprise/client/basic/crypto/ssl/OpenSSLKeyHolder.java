/*
 * Exposes the OpenSSLKey that an implementing object holds.
 */
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

public interface OpenSSLKeyHolder {
    public OpenSSLKey getOpenSSLKey();
}
