package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

import javax.net.ssl.SSLSession;

/**
 * Cache for SSL session data to enable session reuse.
 */
public interface SSLServerSessionCache {

    /**
     * Finds and returns session data.
     *
     * @param sessionId session ID
     * @return session data
     */
    byte[] getSessionData(byte[] sessionId);

    /**
     * Stores data for a session. getSessionData later looks it up by session ID.
     */
    void putSessionData(SSLSession session,
                        byte[] sessionData);
}
