/*
 * Delegates every X509 trust check to the platform's trust manager built over a given key store.
 * The constructor asks a TrustManagerFactory initialised with that store for its managers and
 * keeps the first X509 one. If there is none, it fails with KeyStoreException.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose chain leads to a certificate of the given trust store (the company CA).
 */
public class SecureTrustManager implements X509TrustManager {

    private final X509TrustManager mTrustManager;

    public SecureTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with the store makes its certificates the only trust anchors.
        factory.init(trustStore);
        X509TrustManager found = null;
        // The factory can return several managers; only the first X509TrustManager is kept.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new KeyStoreException("No X509 trust manager for the trust store");
        }
        mTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the chain does not lead to a certificate in the store,
        // and that aborts the handshake.
        mTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mTrustManager.getAcceptedIssuers();
    }
}
