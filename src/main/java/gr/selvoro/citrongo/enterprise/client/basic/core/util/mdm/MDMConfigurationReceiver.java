/*
 * Base receiver for the MDM's configuration reply. It reads the server name, user name and
 * password from the "config" bundle, passes them to the subclass's onNewConfiguration, then
 * unregisters itself, so one reply is handled per registration. onReceive is final, so subclasses
 * only supply onNewConfiguration, and any other action is ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import timber.log.Timber;

/**
 * Receives configuration from MDM
 */
public abstract class MDMConfigurationReceiver extends BroadcastReceiver {

    private static final String EXTRA_CONFIG = "config";
    private static final String EXTRA_SERVER = "ServerName";
    private static final String EXTRA_USERNAME = "UserName";
    private static final String EXTRA_PASSWORD = "Password";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), MDMUtils.MDM_RECEIVE_CONFIG_ACTION)) {
            Timber.d("Received MDM configuration");
            Bundle configuration = intent.getBundleExtra(EXTRA_CONFIG);
            String server = configuration.getString(EXTRA_SERVER);
            String username = configuration.getString(EXTRA_USERNAME);
            String password = configuration.getString(EXTRA_PASSWORD);
            onNewConfiguration(server, username, password);
            // After this, a MDMUtils.unregisterReceiver call with the same receiver throws
            // IllegalArgumentException, which that method logs and swallows.
            context.unregisterReceiver(this);
            // The password is left out of this log line.
            Timber.d("MDM configuration: [%s][%s]", server, username);
        }
    }

    /**
     * Called when a new configuration has been received
     * @param server received server
     * @param username received username
     * @param password received password
     */
    public abstract void onNewConfiguration(String server, String username, String password);
}
