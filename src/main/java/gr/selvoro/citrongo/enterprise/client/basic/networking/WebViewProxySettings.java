package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.content.Context;
import android.webkit.WebView;

/**
 * Points the web views of this process at an HTTP proxy (the local end of the SSH tunnel) and
 * takes it away again, through the process-wide proxy properties the HTTP stack reads.
 */
public class WebViewProxySettings {

	private static final String[] HOST_KEYS = {"http.proxyHost", "https.proxyHost"};
	private static final String[] PORT_KEYS = {"http.proxyPort", "https.proxyPort"};

	public static boolean setProxy(Context context, String host, int port, WebView webView) {
		for (String key : HOST_KEYS) {
			System.setProperty(key, host);
		}
		for (String key : PORT_KEYS) {
			System.setProperty(key, String.valueOf(port));
		}
		return true;
	}

	public static void resetProxy(Context context, WebView webView) throws Exception {
		for (String key : HOST_KEYS) {
			System.clearProperty(key);
		}
		for (String key : PORT_KEYS) {
			System.clearProperty(key);
		}
	}
}
