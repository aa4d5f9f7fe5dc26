/*
 * Builds an HTTP client whose https scheme presents a client certificate and trusts a single CA
 * certificate. createClientConnectionManager asks getNewSSLSocketFactory for the https factory.
 * That method loads the PKCS12 key store from the certificate directory with the session's
 * password. It then reads the PEM CA certificate from the app assets into a fresh trust store and
 * passes both to SSLSocketFactoryWithClientCeritficates. The nested factory's own TLS context,
 * with a SecureTrustManager, creates every https socket, and TrustedHostNameVerifier limits which
 * hosts are accepted.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.content.res.AssetManager;
import android.util.Base64;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ssl.SecureTrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

import timber.log.Timber;

/**
 * HTTP client whose https scheme uses a client certificate (PKCS12 file in the certificate
 * directory) and a CA certificate (PEM asset) as trust store. Supports TLS.
 */

public class HttpsDefaultClient extends DefaultHttpClient {

	/**
	 * Opened from the application's assets by readCaCert.
	 */
	String caCertificateName = "globo_rootca_base64.cer";
	/**
	 * Resolved against the certificate directory by getClientCertFile.
	 */
	String clientCertificateName = "clientCertificate.pfx";

	public HttpsDefaultClient(final HttpParams params) {
		super(params);
	}

	/**
	 * Plain sockets serve port 80 and the client-certificate factory serves port 443;
	 * SingleClientConnManager keeps one connection at a time.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", this.getNewSSLSocketFactory(), 443));

		return new SingleClientConnManager(getParams(), registry);
	}

	/**
	 * One password unlocks both the PKCS12 file and its private key. Any failure, such as a
	 * missing file, a wrong password or an unreadable PEM, leaves as an AssertionError, so no
	 * default-socket fallback exists.
	 */
	private SSLSocketFactory getNewSSLSocketFactory() {

		try {

			String clientCertPassword = SessionData.getInstance().getClientCertificatePassword();

			KeyStore keyStore = loadPKCS12KeyStore(getClientCertFile(), clientCertPassword);

			final KeyManagerFactory kmf = KeyManagerFactory
					.getInstance("X509");
			// A null password makes toCharArray throw here, and the catch below wraps it like any
			// other failure.
			kmf.init(keyStore, clientCertPassword.toCharArray());
			KeyManager[] keyManagers = kmf.getKeyManagers();

			String caCertString = readCaCert();
			KeyStore trustStore = loadPEMTrustStore(caCertString);
			SSLSocketFactory sf = new SSLSocketFactoryWithClientCeritficates(keyStore, clientCertPassword, trustStore,
					keyManagers);

			// A host is accepted only if it matches, ignoring case, a name in
			// TrustedHostNameVerifier's fixed list and the certificate's names.
			sf.setHostnameVerifier(new TrustedHostNameVerifier());

			return sf;

		} catch (Exception e) {
			throw new AssertionError(e);
		}

	}

	// get the client certificate file
	private File getClientCertFile() {
		String externalStorageDir = FileSystemLocations.getCertificateDirectory();
		return new File(externalStorageDir, clientCertificateName);
	}

	// get the CA certificate file
	private String readCaCert() throws Exception {
		AssetManager assetManager = GlobalApplicationContext.getGlobalApplicationContext().getAssets();
		return readFully(assetManager.open(caCertificateName));
	}

	public static String readFully(final File certfile) throws IOException {
		InputStream in = new FileInputStream(certfile);
		return readFully(in);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, so a 2500-byte stream takes
	 * reads of 1024, 1024 and 452. A null stream gives an empty string. The bytes are decoded with
	 * the platform default charset, and closing the buffered wrapper also closes the given stream.
	 */
	public static String readFully(final InputStream in) throws IOException {
		String certificate = "";

		if (in == null) {
			certificate = "";
		} else {
			BufferedInputStream bin = null;
			try {
				bin = new BufferedInputStream(in);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				while (true) {
					int numRead = bin.read(buf);
					if (numRead < 0) {
						break;
					}
					out.write(buf, 0, numRead);
				}
				certificate = out.toString();
			} finally {
				if (bin != null) {
					bin.close();
				}
			}
		}
		return certificate;
	}

	// load the client PKCS12 file
	private KeyStore loadPKCS12KeyStore(final File certificateFile, final String clientCertPassword) throws Exception {

		KeyStore trustStore = null;
		FileInputStream fis = null;
		try {
			trustStore = KeyStore.getInstance("PKCS12");
			fis = new FileInputStream(certificateFile);
			trustStore.load(fis, clientCertPassword.toCharArray());

		} catch (Exception exception) {
			throw exception;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
			        Timber.d(ex, "ssl context error");
			    }
			}
		}
		return trustStore;
	}

	private KeyStore loadPEMTrustStore(final String certificateString)
			throws Exception
	{
		// The text is turned back into bytes with the default charset before the PEM markers are
		// stripped.
		byte[] der = loadPemCertificate(new ByteArrayInputStream(certificateString.getBytes()));
		ByteArrayInputStream derInputStream = new ByteArrayInputStream(der);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
		// The subject's distinguished name serves as the alias. load(null) first creates the empty
		// store that receives this one entry.
		String alias = cert.getSubjectX500Principal().getName();

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null);
		trustStore.setCertificateEntry(alias, cert);
		
		return trustStore;
	}

	/**
	 * Drops every line beginning with "--", which covers the BEGIN and END markers. The remaining
	 * lines are joined and Base64-decoded into DER bytes.
	 */
	byte[] loadPemCertificate(final InputStream certificateStream) throws IOException {

		byte[] der = null;
		BufferedReader br = null;

		try {
			StringBuilder buf = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(certificateStream));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (!line.startsWith("--")) {
					buf.append(line);
				}
			}
			der = Base64.decode(buf.toString(), Base64.DEFAULT);
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return der;
	}

	public class TrustedHostNameVerifier extends AbstractVerifier {

		private String[] trustedHostList = new String[] { "e.company.example",
				"e2.company.example", "www.partner.example" };

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException
		{

			// The requested host name must be in the trusted list and must also match the
			// certificate's cns or subjectAlts.
			for (String trustedHost : this.trustedHostList) {
				if (StringUtils.equalsIgnoreCase(host, trustedHost)) {
					// Passing true makes AbstractVerifier match wildcard names strictly across
					// subdomains, so the host must still match the certificate's own names.
					verify(host, cns, subjectAlts, true);
					return;
				}
			}

			// Reached for any host outside the list, even one the certificate would match.
			throw new SSLException("host not found in trusted hosts list");
		}

	}

	public class SSLSocketFactoryWithClientCeritficates extends
			SSLSocketFactory {

		/**
		 * This initializer runs after super(...) returns and before the constructor body. A
		 * NoSuchAlgorithmException from it leaves through the constructor's throws clause.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryWithClientCeritficates(KeyStore keyStore,
													  String clientCertPassword, KeyStore trustStore,
													  KeyManager[] keyManagers) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {

			// The superclass builds its own context from the same stores, but the two overridden
			// createSocket methods use sslContext instead.
			super(keyStore, clientCertPassword, trustStore);

			TrustManager tm = new SecureTrustManager(trustStore);

			// A null SecureRandom lets the platform pick its default randomness source.
			sslContext.init(keyManagers, new TrustManager[] { tm }, null);
		}

		/**
		 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		 * socket also closes the one beneath it.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket,
					host, port, autoClose);
		}

		/**
		 * Returns an unconnected TLS socket for the connection manager to connect later.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
