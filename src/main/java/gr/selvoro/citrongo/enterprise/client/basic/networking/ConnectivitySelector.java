/*
 * Holds process-wide networking switches as static fields behind static getters. The HTTPS and
 * over-the-air encryption switches are read live from SessionData on each call. The other flags
 * start as true and nothing here assigns them again; only the HTTP listening port has a setter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

public class ConnectivitySelector {
    public  static final int   HTTP_PORT_RETRIES        = 1000;

    /**
     * Reads the session's HTTPS flag on every call, so it follows later session changes.
     */
    public static boolean useSecureHTTPWhenUndefined() {
        return  SessionData.getInstance().getUseHTTPSEncryption();
    }

    private static boolean _shouldUseDataCompression = true;
    public static boolean useDataCompression() {
        return  _shouldUseDataCompression;
    }

    public static boolean useOTADataEncryption() {
        return  SessionData.getInstance().getUseOTAEncryption();
    }

    private static boolean _shouldUsePendingItemsQueue  = true;
    public static boolean useDataPendingItemsQueue()  { return _shouldUsePendingItemsQueue;}

    private static boolean _shouldUseDispatcher         = true;
    public static boolean useDataPendingItemsDispatcher() { return  _shouldUseDispatcher; }

    private static boolean _shouldUsePushChannel        = true;
    public static boolean usePushChannel() { return  _shouldUsePushChannel; }

    private static boolean _shouldUseC2DMNotifications  = true;
    public static boolean useC2DMNotifications() {
        boolean ret = false;
        try {
            // C2DM needs a real device on Froyo or later with the flag on. Any exception from
            // these checks leaves the result false.
            ret = !DeviceProperties.isRunningOnEmulator() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                    _shouldUseC2DMNotifications;
        } catch (Exception ex){}

        return ret;
    }

    /**
     * Defaults to 9191. The setter stores any value it is given, and the change applies to the
     * whole process.
     */
    private static int _httpListeningPort = 9191;
    public static int getHTTPListeningPort() {
        return _httpListeningPort;
    }
    public static void setHTTPListeningPort(final int httpListeningPort) {
        _httpListeningPort = httpListeningPort;
    }

}
