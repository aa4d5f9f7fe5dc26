/*
 * Reports the device's current network type. It asks the system ConnectivityManager for the active
 * network and maps it to "wifi", "cell" or "disconnect", which is returned as the Response
 * payload. Any exception during the lookup is logged and turned into a failed Response carrying
 * its localized message, so execute does not throw here.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import timber.log.Timber;

public class NetworkStatusAction extends Action {

    public NetworkStatusAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerScope, Properties attachment) throws Exception {
        return getNetworkStatus();
    }

    private Response getNetworkStatus() {
        try {

            ConnectivityManager connMgr = (ConnectivityManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo actualNetworkInfo = connMgr.getActiveNetworkInfo();
            String Status = "disconnect";

            // Without an active, connected network the status stays "disconnect".
            if (actualNetworkInfo != null) {
                if (actualNetworkInfo.isConnected()) {
                    // A connected network of any other type, such as Ethernet, also leaves the
                    // status at "disconnect".
                    if (actualNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // If the WiFi is enabled and connected to a WiFi network, connection data is available
                        Status = "wifi";
                    } else if (actualNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // If you're connected to a mobile network, connection data is available.
                        Status = "cell";
                    }
                }
            }
            Timber.d("go.getNetworkStatus -> " + Status);
            // The status string itself is the payload, with the success flag set.
            return composeResponse(Status, true, null);
        } catch (Exception e) {
            // For example, a null ConnectivityManager raises NullPointerException at
            // getActiveNetworkInfo and ends up here.
            Timber.d(e, "go.getNetworkStatus failed. Exception -> " + e.getMessage());
            return composeResponse(false, e.getLocalizedMessage());
        }
    }
}
