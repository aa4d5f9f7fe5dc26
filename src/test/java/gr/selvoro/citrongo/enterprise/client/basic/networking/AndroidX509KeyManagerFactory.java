/*
 * Makes the name "X509" usable for key manager factories on a desktop JVM by registering a JCA
 * provider whose factory forwards every call to the JVM's SunX509 factory. install() has to run
 * before the first KeyManagerFactory.getInstance("X509").
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Test support: Android's key manager factory is named "X509" (what HttpsDefaultClient asks for);
 * the JVM's SunJSSE names the same factory "SunX509". install() adds the Android name.
 */
public class AndroidX509KeyManagerFactory extends KeyManagerFactorySpi {

    private final KeyManagerFactory delegate;

    /**
     * The JCA creates this class by reflection from the class name registered in install(), so it
     * needs a public no-argument constructor; each getInstance call gets its own delegate.
     */
    public AndroidX509KeyManagerFactory() throws Exception {
        delegate = KeyManagerFactory.getInstance("SunX509");
    }

    /**
     * The provider-name check means repeated calls add it once; addProvider appends it at the
     * lowest preference, so a provider already offering X509 would be chosen first.
     */
    public static void install() {
        if (Security.getProvider("AndroidX509") == null) {
            // Provider's constructor is protected, hence the empty anonymous subclass.
            Provider provider = new Provider("AndroidX509", "1", "Android's X509 key manager factory name") { };
            provider.put("KeyManagerFactory.X509", AndroidX509KeyManagerFactory.class.getName());
            Security.addProvider(provider);
        }
    }

    @Override
    protected void engineInit(KeyStore keyStore, char[] password) throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
        delegate.init(keyStore, password);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters parameters) throws java.security.InvalidAlgorithmParameterException {
        delegate.init(parameters);
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        return delegate.getKeyManagers();
    }
}
