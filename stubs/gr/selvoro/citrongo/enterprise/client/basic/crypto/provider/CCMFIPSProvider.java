// Stand-in for the FIPS OpenSSL JCA provider: registers no services of its own; lookups hand on to the providers after it, and on a JVM it adds BouncyCastle, which Android carries built in ("BC": PKCS7Padding, the PBE key of the databases).
package gr.selvoro.citrongo.enterprise.client.basic.crypto.provider;

import java.security.Provider;
import java.security.Security;

public final class CCMFIPSProvider extends Provider {

    private static CCMFIPSProvider sInstance;

    private CCMFIPSProvider() {
        super("CCMFIPS", 1.0, "FIPS provider stand-in");
    }

    public static synchronized CCMFIPSProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CCMFIPSProvider();
        }
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        return sInstance;
    }
}
