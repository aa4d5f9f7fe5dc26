/*
 * Builds one TLS SSLContext from the authentication parameters when the factory is constructed,
 * then makes every socket from that context's socket factory. A PKCS12 client certificate file,
 * when given, is opened with its password and supplies the key managers. A PEM CA string, when
 * given, becomes a one-entry trust store wrapped in SecureTrustManager. A part that is left out
 * reaches SSLContext.init as null, so JSSE uses its default for that side. The context is built
 * only once, so changing the parameters afterwards has no effect on an existing factory.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.ssl;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.AuthenticationParameters;

/**
 * TLS sockets that present the PKCS12 client certificate of the parameters and trust the given PEM
 * CA (or, when none is given, the system's CAs).
 */
public class SecureSocketFactory extends SSLSocketFactory {

    /**
     * Backs both createSocket overrides and getSSLContext, and stays the same for the factory's
     * lifetime.
     */
    private final SSLContext mSslContext;

    public SecureSocketFactory(AuthenticationParameters params) throws Exception {
        // The superclass gets no trust store; the createSocket overrides below use mSslContext
        // rather than anything the superclass sets up.
        super((KeyStore) null);
        mSslContext = buildContext(params);
    }

    private static SSLContext buildContext(AuthenticationParameters params) throws Exception {
        KeyManager[] keyManagers = null;
        if (params.getClientCertificate() != null) {
            // A missing password becomes an empty char array. The same array both opens the PKCS12
            // file and unlocks its keys in the KeyManagerFactory.
            char[] password = params.getClientCertificatePassword() != null
                    ? params.getClientCertificatePassword().toCharArray() : new char[0];
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // getClientCertificate is used as a file path. The stream is closed in finally even
            // when load fails, for example on a wrong password or a corrupt file.
            InputStream in = new FileInputStream(params.getClientCertificate());
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        // Only a non-empty CA string builds a custom trust store. Otherwise trustManagers stays
        // null and the system CAs apply.
        if (!StringUtils.isEmpty(params.getCaCertificate())) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, which must exist before
            // setCertificateEntry.
            trustStore.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The string is turned into US-ASCII bytes and parsed as one X.509 certificate.
            Certificate ca = cf.generateCertificate(new ByteArrayInputStream(params.getCaCertificate().getBytes("US-ASCII")));
            trustStore.setCertificateEntry("ca", ca);
            trustManagers = new TrustManager[]{new SecureTrustManager(trustStore)};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, null trust managers and a null SecureRandom each make JSSE fall back
        // to its default.
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    public SSLContext getSSLContext() {
        return mSslContext;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS from mSslContext. autoClose decides whether
        // closing the TLS socket also closes the underlying one.
        return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected TLS socket that the caller must connect.
        return mSslContext.getSocketFactory().createSocket();
    }
}
