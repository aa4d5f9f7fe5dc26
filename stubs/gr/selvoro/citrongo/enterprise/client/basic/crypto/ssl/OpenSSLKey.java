// Stand-in for the FIPS OpenSSL binding's key handle (type only: nothing creates one without the native library).
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

public class OpenSSLKey {
}
