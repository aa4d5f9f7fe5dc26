/*
 * Base class that holds a native context handle and rejects zero with a NullPointerException.
 */
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

public abstract class OpenSSLNativeReference {
    final long context;

    public OpenSSLNativeReference(long ctx) {
        if (ctx == 0) {
            throw new NullPointerException("ctx == 0");
        }
        context = ctx;
    }
}
