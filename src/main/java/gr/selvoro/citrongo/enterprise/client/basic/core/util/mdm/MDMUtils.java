/*
 * Talks to the MDM app through a broadcast request and reply. isMDMInstalled checks for the MDM
 * package. requestMDMConfiguration registers the caller's MDMConfigurationReceiver for the reply
 * action and only then broadcasts the request, so a quick reply is not missed. unregisterReceiver
 * undoes that registration whether or not the receiver has already removed itself after handling a
 * reply.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.mdm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import timber.log.Timber;

public final class MDMUtils {

    public static final String MDM_PACKAGE_NAME = "net.notify.notifymdm";

    public static final String MDM_RECEIVE_CONFIG_ACTION = "com.selvoro.goenterprise.intent.ACTION_MDM_CONFIG_CHANGED";
    public static final String MDM_RECEIVE_CONFIG_PERMISSION = "com.selvoro.goenterprise.permission.MDM_CONFIG";
    public static final String MDM_REQUEST_CONFIG_ACTION = MDM_PACKAGE_NAME + ".REQUEST_CONFIG";
    public static final String MDM_REQUEST_CONFIG_PERMISSION = "net.notify.permission.GLOBO_CONFIGURE";

    public static final long MDM_CONFIGURATION_TIMEOUT_MILLIS = 3000;

    private MDMUtils() {
    }

    /**
     * Returns whether the MDM is installed on this device
     * @param context A ContextWrapper instance.
     */
    public static boolean isMDMInstalled(Context context) {
        boolean mdmPresent;
        try {
            context.getPackageManager().getPackageInfo(MDM_PACKAGE_NAME, 0);
            mdmPresent = true;
        } catch (Exception e) {
            mdmPresent = false;
        }
        return mdmPresent;
    }

    /**
     * Requests MDM configuration
     * @param context A ContextWrapper instance.
     * @param receiver the receiver for the configuration
     */
    public static void requestMDMConfiguration(final Context context, MDMConfigurationReceiver receiver) {
        IntentFilter filter = new IntentFilter(MDMUtils.MDM_RECEIVE_CONFIG_ACTION);
        // Only broadcasters holding MDM_RECEIVE_CONFIG_PERMISSION can deliver to this receiver.
        // The null handler makes onReceive run on the main thread.
        context.registerReceiver(receiver, filter, MDMUtils.MDM_RECEIVE_CONFIG_PERMISSION, null);
        Intent requestIntent = new Intent(MDMUtils.MDM_REQUEST_CONFIG_ACTION);
        // The request reaches only receivers that hold MDM_REQUEST_CONFIG_PERMISSION.
        context.sendBroadcast(requestIntent, MDMUtils.MDM_REQUEST_CONFIG_PERMISSION);
    }

    /**
     * Unregisters MDMConfigurationReceiver, if it is not yet unregistered.
     */
    public static void unregisterReceiver(final Context context, MDMConfigurationReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ill) {
            Timber.w("Tried to unregister MDMConfigurationReceiver that was not registered.");
        }
    }

}
