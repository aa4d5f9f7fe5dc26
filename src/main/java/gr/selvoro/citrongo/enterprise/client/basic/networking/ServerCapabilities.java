/*
 * Turns the server's capabilities reply into connection settings. The reply is a token followed by
 * one indicator character. parse splits the two, maps the indicator to HTTPS and OTA flags, writes
 * the flags, the token and the matching URL scheme into the SessionData singleton, and returns
 * them in a ServerCapabilities object.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class ServerCapabilities {

    boolean useHTTPS;
    boolean useOTA;
    String token;

    public ServerCapabilities(boolean useHTTPS, boolean useOTA, String token) {
        this.useHTTPS = useHTTPS;
        this.useOTA = useOTA;
        this.token = token;
    }

    public boolean useHTTPS() {
        return useHTTPS;
    }

    public boolean useOTA() {
        return useOTA;
    }

    public String getToken() {
        return token;
    }

    public static ServerCapabilities parse(String response) {

        // A null or empty reply throws IllegalArgumentException.
        if (TextUtils.isEmpty(response)) {
            throw new IllegalArgumentException("Capabilities string must not be empty.");
        }

        // One trailing newline is dropped first. For example, "abc2\n" gives the indicator "2" and
        // the token "abc".
        String trimmed = StringUtils.removeEnd(response, "\n");
        String encryptionIndicator = trimmed.substring(trimmed.length() - 1);

        boolean useHTTPS;
        boolean useOTA;
        // As in the login's capabilities step: "0" HTTPS without OTA, "1" OTA over HTTP, "2" (and
        // anything else) HTTPS with OTA.
        switch (encryptionIndicator) {

            case "0": {
                useHTTPS = true;
                useOTA = false;
                break;
            }

            case "1": {
                useHTTPS = false;
                useOTA = true;
                break;
            }

            case "2": {
                useHTTPS = true;
                useOTA = true;
                break;
            }

            // Any unknown indicator is treated like "2", with both HTTPS and OTA on.
            default: {
                useHTTPS = true;
                useOTA = true;
                break;
            }
        }
        String token = trimmed.substring(0, trimmed.length() - 1);

        // parse also updates shared session state, so each call replaces the current session's
        // encryption settings, token and URL scheme.
        SessionData.getInstance().setUseHTTPSEncryption(useHTTPS);
        SessionData.getInstance().setUseOTAEncryption(useOTA);
        SessionData.getInstance().setServerToken(token);

        // establish the corresponding session URL scheme depending on the selected connection mode
        String urlScheme = useHTTPS ? "https" : "http";
        SessionData.getInstance().setURLScheme(urlScheme);

        return new ServerCapabilities(useHTTPS, useOTA, token);
    }
}
