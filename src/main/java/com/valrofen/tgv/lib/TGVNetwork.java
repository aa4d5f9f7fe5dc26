/*
 * Keeps the device's current network state for native code. The constructor runs the native init,
 * `queryNetworkInfo` caches the active `NetworkInfo` from `ConnectivityManager`, and
 * `getNetworkType` and `getConnected` only read that cached value. After
 * `registerNetworkStateBroadcastReceiver`, each connectivity-change broadcast refreshes the cache
 * and then notifies native code. Until a query or broadcast fills the cache, the getters report
 * None and 0.
 */
package com.valrofen.tgv.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class TGVNetwork {

    /**
     * Tag passed to every `TGVLog` call in this class.
     */
    private final static String debugTag = "TGVNetwork.java";

    /**
     * Each type code except None is a distinct single bit, so codes can be OR-ed into a mask,
     * though `getNetworkType` returns exactly one; for example WiFi is 0x200, bit 9.
     */
    public static final int TGVNetworkType_None = 0x00;
    public static final int TGVNetworkType_Unknown = 0x01;
    public static final int TGVNetworkType_Bluetooth = 0x02;
    public static final int TGVNetworkType_Dummy = 0x04;
    public static final int TGVNetworkType_Ethernet = 0x08;
    public static final int TGVNetworkType_Mobile = 0x10;
    public static final int TGVNetworkType_DUN = 0x20;
    public static final int TGVNetworkType_HiPri = 0x40;
    public static final int TGVNetworkType_MMS = 0x80;
    public static final int TGVNetworkType_SUPL = 0x100;
    public static final int TGVNetworkType_WiFi = 0x200;
    public static final int TGVNetworkType_WiMAX = 0x400;

    /**
     * Native hooks: the constructor calls the init once, and the receiver calls the state-change
     * hook after each cache refresh.
     */
    private native void nativeInitTgvNetwork();

    private native void nativeInformNetworkStateChange();

    /**
     * Used for the system service lookup and receiver registration; when null, `queryNetworkInfo`
     * returns false without touching the cache.
     */
    private Context context;

    /**
     * Fetched lazily on the first query and reused afterwards.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Last known active network, shared by the receiver and the getters; null means no active
     * network or nothing queried yet.
     */
    private NetworkInfo networkInfo;

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh query is preferred; the NetworkInfo carried in the broadcast extra is used
            // only when the query fails for lack of a context or ConnectivityManager.
            if (!queryNetworkInfo()) {
                networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }
            // Native code is told only after the cache is updated, so getters it calls back into
            // see the new state.
            nativeInformNetworkStateChange();
        }
    };

    /**
     * Does not query the network; `networkInfo` stays null until `queryNetworkInfo` or a broadcast
     * sets it.
     */
    public TGVNetwork(Context ntcontext) {
        context = ntcontext;
        networkInfo = null;
        // Native init runs last, after the fields are set.
        nativeInitTgvNetwork();
    }

    /**
     * Returns true whenever a ConnectivityManager was obtained, even if there is no active network
     * and the cache ends up null.
     */
    public boolean queryNetworkInfo() {
        if (context == null) {
            return false;
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                TGVLog.d(debugTag, "queryNetworkInfo - connectivityManager==null");
                return false;
            }
        }
        // May return null when there is no default network, which the getters map to None and 0.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return true;
    }

    /**
     * Maps the cached Android type constant to one of the bit codes above, e.g.
     * `TYPE_MOBILE_HIPRI` gives 0x40; a null cache gives None (0).
     */
    public int getNetworkType() {
        int rval;
        if(networkInfo == null){
            TGVLog.d(debugTag, "queryNetworkInfo - No active Network");
            rval = TGVNetworkType_None;
        } else {
            Integer ntype = networkInfo.getType();
            switch(ntype)
            {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Bluetooth");
                    rval = TGVNetworkType_Bluetooth;
                    break;
                case ConnectivityManager.TYPE_DUMMY:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Dummy");
                    rval = TGVNetworkType_Dummy;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Ethernet");
                    rval = TGVNetworkType_Ethernet;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Mobile");
                    rval = TGVNetworkType_Mobile;
                    break;
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_DUN");
                    rval = TGVNetworkType_DUN;
                    break;
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_HiPri");
                    rval = TGVNetworkType_HiPri;
                    break;
                case ConnectivityManager.TYPE_MOBILE_MMS:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_MMS");
                    rval = TGVNetworkType_MMS;
                    break;
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_SUPL");
                    rval = TGVNetworkType_SUPL;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiFi");
                    rval = TGVNetworkType_WiFi;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiMAX");
                    rval = TGVNetworkType_WiMAX;
                    break;
                default:
                    TGVLog.d(debugTag, "queryNetworkInfo - Detected Unknown network Type!");
                  //Any network type not listed above is reported as an unknown network.
                    rval = TGVNetworkType_Unknown;
                    break;
            }
        }
        return rval;
    }

    /**
     * Returns an int rather than a boolean; 0 also covers a cache that was never filled.
     */
    public int getConnected() {
        return (networkInfo!=null && networkInfo.isConnected()) ? 1 : 0;
    }

	/**
	 * The context must be non-null here; after this call every `CONNECTIVITY_ACTION` broadcast
	 * runs the receiver above.
	 */
	public void registerNetworkStateBroadcastReceiver() {
	  //Register the Broadcast Receiver to listen for the Network State Change Intent
	  IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	  context.registerReceiver(mConnReceiver, mIntentFilter);
	}

	/**
	 * Must follow a matching register call, since Android throws `IllegalArgumentException` for a
	 * receiver that is not registered.
	 */
	public void unregisterNetworkStateBroadcastReceiver() {
	  //Unregister the Broadcast Receiver listening for the Network State Change Intent
	  context.unregisterReceiver(mConnReceiver);
	}

}
