/*
 * Reports the device's current network state by querying Android system services on each call: the
 * connection type, the carrier name, non-loopback IPv4 addresses, the Wi-Fi MAC, SSID and BSSID,
 * and the Bluetooth adapter address. Instances come only from the static factory and hold just the
 * Context used to look up services, so nothing is cached between calls. Each getter returns null,
 * or an empty list, when its source is unavailable. getNetworkInfoJSONObject calls all of them and
 * folds the results into one nested JSON object.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class NetworkInfo {

    private Context context;

    public static NetworkInfo getNetworkInfo(Context context) {
        return new NetworkInfo(context);
    }

    private NetworkInfo(Context context) {
        this.context = context;
    }

    /**
     * Maps the active network to "wifi", "cell" or "ethernet". It returns null when there is no
     * active network, when that network is not connected, or when its type is any other kind.
     */
    public String getNetworkType() {
        String netStatus = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                netStatus = "wifi";
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                netStatus = "cell";
            } else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                netStatus = "ethernet";
            }
        }
        return netStatus;
    }

    public String getNetworkName() {
        String networkName;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            networkName = manager.getNetworkOperatorName();
        } else {
            Timber.d("Could not get network name.");
            networkName = null;
        }
        return networkName;
    }

    /**
     * Collects every non-loopback IPv4 address on all interfaces, in interface order; the
     * isIPv4Address check drops IPv6 addresses. Any exception stops the scan and the list gathered
     * so far is returned, so the result can be empty but is never null.
     */
    public List<String> getIpAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            // Get only Ipv4
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface i : interfaces) {
                List<InetAddress> addrs = Collections.list(i.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String address = addr.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(address)) {
                            addresses.add(address);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Could not get IP Addresses.");
        }
        return addresses;
    }

    public String getMacAddress() {
        String macAddress;
        WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if (wifiInf != null) {
            macAddress = wifiInf.getMacAddress();
        } else {
            Timber.d("Could not get MAC address.");
            macAddress = null;
        }
        return macAddress;
    }

    /**
     * The default adapter is null on devices without Bluetooth, and in that case null is returned.
     */
    public String getBluetoothAddress() {
        String btAddress;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            btAddress = btAdapter.getAddress();
        } else {
            Timber.d("Could not get Bluetooth address.");
            btAddress = null;
        }
        return btAddress;
    }

    /**
     * The SSID from WifiInfo may be wrapped in double quotes, and it is passed through unchanged.
     */
    public String getSSID() {
        String ssid;

        WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        if (wifiInf != null) {
            ssid = wifiInf.getSSID();
        } else {
            Timber.w("Could not getSSID.");
            ssid = null;
        }
        return ssid;
    }

    public String getBSSID() {
        String bssid;
        WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        if (wifiInf != null) {
            bssid = wifiInf.getBSSID();
        } else {
            Timber.w("Could not get BSSID.");
            bssid = null;
        }
        return bssid;
    }

    public JSONObject getNetworkInfoJSONObject() throws Exception {
        JSONObject resultsJObj = new JSONObject();
        JSONObject networkInfoJObj = new JSONObject();
        JSONObject addressJObj;

        String networkName = getNetworkName();
        String networkType = getNetworkType();
        List<String> networkIPs = getIpAddresses();
        String macAddress = getMacAddress();
        String bluetoothAddress = getBluetoothAddress();
        String ssid = getSSID();
        String bssid = getBSSID();

        if (networkName != null) {
            networkInfoJObj.put("networkname", networkName);
        } else {
            networkInfoJObj.put("networkname", "");
        }

        addressJObj = new JSONObject();
        // The address object stays empty when there is no IPv4 address or when getNetworkType
        // returned null, because the type is needed as the key.
        if (networkIPs != null && networkIPs.size() > 0) {
            if (networkType != null) {
                addressJObj.put(networkType, networkIPs.get(0));
            }
        }
        networkInfoJObj.put("address", addressJObj);

        if (macAddress != null) {
            networkInfoJObj.put("macaddress", macAddress);
        } else {
            networkInfoJObj.put("macaddress", "");
        }

        if (bluetoothAddress != null) {
            networkInfoJObj.put("bluetoothaddress", bluetoothAddress);
        } else {
            networkInfoJObj.put("bluetoothaddress", "");
        }

        if (ssid != null) {
            networkInfoJObj.put("ssid", ssid);
        } else {
            networkInfoJObj.put("ssid", "");
        }

        if (bssid != null) {
            networkInfoJObj.put("bssid", bssid);
        } else {
            networkInfoJObj.put("bssid", "");
        }

        resultsJObj.put("networkinfo", networkInfoJObj);

        return resultsJObj;
    }
}
