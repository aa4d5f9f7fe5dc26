package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

import javax.net.ssl.SSLSession;

/**
 * Cache for SSL session data to enable session reuse.
 */
public interface SSLClientSessionCache {

    /**
     * Finds and returns session data.
     *
     * @param hostName remote hostname
     * @param port remote port
     * @return session data
     */
    byte[] getSessionData(String hostName, int port);

    /**
     * Stores data for a session. getSessionData later looks it up by host name and port.
     */
    void putSessionData(SSLSession session,
                        byte[] sessionData);
}
