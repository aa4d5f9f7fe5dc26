// Stand-in for the Splunk MINT crash-reporting SDK (not served by any registry): keeps the session state and extra data in memory and logs locally.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Mint {
    private static final String TAG = "Mint";
    private static final Map<String, String> sExtraData = new HashMap<String, String>();
    private static boolean sNetworkMonitoring = true;
    private static String sApiKey;

    private Mint() {
    }

    public static synchronized void disableNetworkMonitoring() {
        sNetworkMonitoring = false;
    }

    /**
     * Unlike the MINT SDK, no crash handler is installed and nothing is sent anywhere; only the
     * key is kept.
     */
    public static synchronized void initAndStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.i(TAG, "session started for " + context.getPackageName() + ", network monitoring " + sNetworkMonitoring);
    }

    public static synchronized void addExtraData(String key, String value) {
        sExtraData.put(key, value);
    }

    public static synchronized void logExceptionMessage(String key, String value, Exception exception) {
        Log.e(TAG, key + ": " + value + " " + sExtraData, exception);
    }

    public static synchronized boolean isSessionStarted() {
        return sApiKey != null;
    }

    public static synchronized Map<String, String> getExtraData() {
        return new HashMap<String, String>(sExtraData);
    }
}
