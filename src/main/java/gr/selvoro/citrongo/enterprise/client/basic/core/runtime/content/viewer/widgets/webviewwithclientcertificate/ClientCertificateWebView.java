/*
 * Loads a private key and certificate chain from a PKCS#12 file and answers TLS client-certificate
 * requests with them. Every WebViewClient set on this view is wrapped, so the listed callbacks
 * reach the caller's client unchanged. useCertificate has to run before a request arrives; until a
 * key has been loaded, requests go to the wrapped client.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate;

import android.content.Context;
import android.webkit.ClientCertRequest;
import android.webkit.WebViewClient;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.MyWebView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import timber.log.Timber;

/**
 * WebView that answers the server's client-certificate requests with the key and chain of a
 * PKCS#12 file.
 */
public class ClientCertificateWebView extends MyWebView {

	/**
	 * Stays null until useCertificate finds a key entry; onReceivedClientCertRequest tests it to
	 * decide whether to answer the request itself.
	 */
	private PrivateKey mPrivateKey;
	private X509Certificate[] mCertificateChain;

	public ClientCertificateWebView(Context context) {
		super(context);
	}

	/**
	 * Loads the key and chain of the certificate file; they answer client-certificate requests
	 * from then on.
	 */
	public void useCertificate(ClientCertificate certificate) {
		// A null password becomes an empty array, so both the keystore load and getKey receive a
		// non-null password.
		char[] password = certificate.getPassword() == null ? new char[0] : certificate.getPassword().toCharArray();
		try (InputStream in = new FileInputStream(certificate.getPath())) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only the first alias holding a key entry is used; certificate-only entries are
				// skipped, and the break stops the search at that first key.
				if (keyStore.isKeyEntry(alias)) {
					mPrivateKey = (PrivateKey) keyStore.getKey(alias, password);
					Certificate[] chain = keyStore.getCertificateChain(alias);
					// The chain is copied into an X509Certificate array because
					// ClientCertRequest.proceed takes that type.
					mCertificateChain = new X509Certificate[chain.length];
					for (int i = 0; i < chain.length; i++) {
						mCertificateChain[i] = (X509Certificate) chain[i];
					}
					break;
				}
			}
		} catch (Exception e) {
			// The failure is only logged, not rethrown, so the caller cannot tell from the call
			// whether a key was loaded.
			Timber.e(e, "Could not load client certificate %s", certificate.getPath());
		}
	}

	@Override
	public void setWebViewClient(final WebViewClient client) {
		// Wraps the caller's client so this class can intercept client-certificate requests while
		// passing the other callbacks on.
		super.setWebViewClient(new ClientCertificateWebViewClient(client));
	}

	/** Passes everything on to the given client and answers client-certificate requests itself. */
	private class ClientCertificateWebViewClient extends WebViewClient {
		private final WebViewClient mClient;

		ClientCertificateWebViewClient(WebViewClient client) {
			mClient = client;
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			return mClient.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
			mClient.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			mClient.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			mClient.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
			mClient.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
			// With no key loaded, the caller's client decides how to answer the request.
			if (mPrivateKey != null) {
				request.proceed(mPrivateKey, mCertificateChain);
			} else {
				mClient.onReceivedClientCertRequest(view, request);
			}
		}
	}
}
