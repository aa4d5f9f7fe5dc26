// Stand-in for the FIPS OpenSSL JCA provider: registers no services, so every lookup hands on to the JDK/Android providers after it.
package gr.selvoro.citrongo.enterprise.client.basic.crypto.provider;

import java.security.Provider;

public final class CCMFIPSProvider extends Provider {

    private static CCMFIPSProvider sInstance;

    private CCMFIPSProvider() {
        super("CCMFIPS", 1.0, "FIPS provider stand-in");
    }

    public static synchronized CCMFIPSProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CCMFIPSProvider();
        }
        return sInstance;
    }
}
