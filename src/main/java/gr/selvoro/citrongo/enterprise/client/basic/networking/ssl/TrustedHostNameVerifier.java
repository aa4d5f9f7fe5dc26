/*
 * Accepts a host name only if it matches an entry in a fixed list, ignoring case, and the
 * platform's default verifier also accepts the session for that name.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.ssl;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustedHostNameVerifier implements HostnameVerifier {
    /*
     * Platform host name verifier, captured before any instance of this class exists
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /*
     * Trusted servers
     */
    private String[] trustedHostList = {"e.vendor.example", "e2.vendor.example", "www.showcase.example"};

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        for (String trustedHost : this.trustedHostList) {
            if (StringUtils.equalsIgnoreCase(hostname, trustedHost)) {
                // A listed name still fails unless the platform check passes, so the list only
                // narrows what the default verifier accepts.
                return PLATFORM_VERIFIER.verify(hostname, sslSession);
            }
        }
        // No listed host matched, so the platform verifier is never consulted.
        return false;
    }
}
