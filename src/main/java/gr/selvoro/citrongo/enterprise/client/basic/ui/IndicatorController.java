/*
 * Receives network and push status broadcasts and shows, updates or removes one ongoing
 * notification about connectivity. onReceive starts a probe only while the push channel is not
 * stopping and an activity is visible. The background probe sets the shared static networkStatus
 * from airplane mode, the Wi-Fi or mobile link and an HTTP request to a test host. onPostExecute
 * then combines that result with the push channel status, picks what handleIndicator shows, and
 * may switch push off or broadcast a restart. Nothing is posted unless the enabled flag in shared
 * preferences is true.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpDataChannel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class IndicatorController extends BroadcastReceiver {

    /**
     * Codes 0 to 3, 7 and 8 describe connectivity, while 4 to 6 and -1 are push channel states
     * compared with HttpDataChannel.getStatus(). All ten values are distinct, so one int can be
     * tested against any of them.
     */
    public static final int  NO_NETWORK = 0,
                             HAS_INTERNET = 3,
                             PUSH_OFF = 5,
                             INTERNET_ONLY = 7,
                             INTERNET_AND_SERVER = 8,
                             AIRPLANE_MODE = 1,
                             NETWORK_ONLY = 2,
                             PUSH_STOPPING = 4,
                             PUSH_ON = 6,
                             NOT_SET = -1;
    
    /**
     * One id is used for every notify and cancel, so each update replaces the previous indicator.
     * The same id also serves as the PendingIntent request code.
     */
    private static final int    NOTIFICATION_ID = 1248974012,
                                COLOR_ERROR = Color.parseColor("#F44336"),
                                COLOR_WARNING = Color.parseColor("#FF9800");
    
    
    /**
     * An absent key counts as disabled, because isEnabled defaults to false.
     */
    public static final String  PREF_NAME = "app_indicator", PREF_KEY_INDICATOR_ENABLED = "indicator_enabled";

    /**
     * Static, so the value written by the background task is visible to isConnected and to later
     * receivers. It starts at 0, which equals NO_NETWORK.
     */
    private static int          networkStatus;
    
    private NotificationManager mNotificationManager;
    /**
     * Reloaded on every broadcast; enable and disable load it themselves while it is still null.
     */
    private SharedPreferences   mPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        /**
         * Initialize NotificationManager
         */
        if (mNotificationManager == null) {
            // Taken from the application context rather than the receiver's context and cached in
            // the field after the first broadcast.
            mNotificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Timber.d("Action: " + intent.getAction());

        mPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                PREF_NAME, Context.MODE_PRIVATE);
        
        Context c = GlobalApplicationContext.getGlobalApplicationContext();
        
        // Only the network-status and push-status actions named in string resources are handled;
        // any other action is logged and ignored.
        if (intent.getAction().equals(c.getString(R.string.intent_indicator_controller_networkstatus_event)) || 
                intent.getAction().equals(c.getString(R.string.intent_indicator_controller_pushstatus_event))) {
            
            // While push is stopping, no probe runs and the current notification is left as it is.
            if (HttpDataChannel.getStatus() == PUSH_STOPPING) {
                Timber.d("Push is stopping! Skipping getting Connectivity status...");
            } else {
                if (GlobalApplicationContext.isActivityVisible()) {
                    Timber.d("Activity is visible! Getting Connectivity status...");
                    getConnectivityStatus();
                } else {
                    Timber.d("Activity is NOT visible! Skipping getting Connectivity status...");
                    // With no visible activity, the indicator is removed instead of refreshed.
                    mNotificationManager.cancel(NOTIFICATION_ID);
                }
            }
        }
    }

    /**
     * Handles the indicator and updates GUI according to given status
     * 
     * @param status
     */
    private void handleIndicator(int status) {

        // When disabled, nothing is posted or cancelled here, so an indicator already showing
        // stays until another path cancels it.
        if (isEnabled()) {
            // A fully working connection needs no indicator, so it is removed.
            if (status == INTERNET_AND_SERVER) {
                mNotificationManager.cancel(NOTIFICATION_ID);
            } else {
                // The content intent wraps an empty Intent, with NOTIFICATION_ID as its request
                // code.
                Intent pushIntent = new Intent();
                PendingIntent pushPendingIntent = PendingIntent.getActivity(
                        GlobalApplicationContext.getGlobalApplicationContext(), NOTIFICATION_ID, pushIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(GlobalApplicationContext.getGlobalApplicationContext())
                        .setColor(NotificationUtils.getNotificationColor(GlobalApplicationContext.getGlobalApplicationContext())).setContentIntent(pushPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                Resources res = GlobalApplicationContext.getGlobalApplicationContext().getResources();

                // Airplane mode and no network share the red error text and icon. onPostExecute
                // maps NETWORK_ONLY to NO_NETWORK, so a link without internet lands here too.
                if (status == AIRPLANE_MODE || status == NO_NETWORK) {
                	notiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(res.getString(R.string.CONNECTIVITY_INDICATOR_NET_TEXT)))
                            .setColor(COLOR_ERROR)
                            .setContentText(res.getString(R.string.CONNECTIVITY_INDICATOR_NET_TEXT))
                            .setSmallIcon(R.drawable.ic_stat_connection_error)
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                            .setContentTitle(res.getString(R.string.CONNECTIVITY_INDICATOR_NET_TITLE));
                } else {
                	// INTERNET_ONLY is passed when the test host was reached but push was off, and
                	// it gets the orange server warning.
                	if (status == INTERNET_ONLY) {
                            notiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(res.getString(R.string.CONNECTIVITY_INDICATOR_SERVER_TEXT)))
                                    .setColor(COLOR_WARNING)
                                    .setContentText(res.getString(R.string.CONNECTIVITY_INDICATOR_SERVER_TEXT))
                                    .setSmallIcon(R.drawable.ic_stat_connection_warning)
                                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                                    .setContentTitle(res.getString(R.string.CONNECTIVITY_INDICATOR_SERVER_TITLE));
                		}
                }

                Notification notification = notiBuilder.build();
                // Assigning the field replaces any flags the builder set and leaves only ongoing,
                // so the user cannot swipe the indicator away.
                notification.flags = Notification.FLAG_ONGOING_EVENT;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

    }
    
    /**
     * Fire AsyncTask to get current network status
     */
    private void getConnectivityStatus() {
        HostAvailabilityTask hostAvailChecker = new HostAvailabilityTask();
        // The thread pool lets the probe run alongside other AsyncTasks instead of queuing behind
        // them on the serial executor.
        // the system property "connectivity.check.server" (host[:port]) points the probe elsewhere
        hostAvailChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "http://" + System.getProperty("connectivity.check.server", "www.google.com"));
    }

    /**
     * Reads mPreferences, so onReceive, enable or disable must have loaded it first.
     */
    public boolean isEnabled() {
        return mPreferences.getBoolean(PREF_KEY_INDICATOR_ENABLED, false);
    }

    @SuppressLint("CommitPrefEdits")
    public void enable() {
        if (mPreferences == null) {
            mPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                    PREF_NAME, Context.MODE_PRIVATE);
        }
        // commit stores the flag before returning, so the next isEnabled call sees it.
        mPreferences.edit().putBoolean(PREF_KEY_INDICATOR_ENABLED, true).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void disable() {
        if (mPreferences == null) {
            mPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                    PREF_NAME, Context.MODE_PRIVATE);
        }
        mPreferences.edit().putBoolean(PREF_KEY_INDICATOR_ENABLED, false).commit();
    }
    
    /**
     * True only after the latest probe reached the test host; airplane mode, a failed probe or no
     * probe yet all give false.
     */
    public static boolean isConnected() {
        return networkStatus == HAS_INTERNET;
    }
    
    /**
     * Runs the probe off the main thread, then drives the indicator and the push channel from
     * onPostExecute on the main thread.
     */
    private class HostAvailabilityTask extends AsyncTask<String, Void, Void> {

        /**
         * A new task is created for each probe, so this starts at -1 every time. It changes only
         * when Wi-Fi or mobile is connected and available, which lets the catch block tell a link
         * without internet from no link at all.
         */
        private int networkType = -1;
        
        @Override
        protected Void doInBackground(String... params) {
            URL urlToTest = null;
            HttpURLConnection urlConnect = null;

            try {
                // Airplane mode short-cuts the probe: no link check and no HTTP request are made.
                if (ConnectivityInfo.isAirplaneModeOn()) {
                    networkStatus = AIRPLANE_MODE;
                } else {
                    /**
                     * Checking which connection type is being used
                     */
                    ConnectivityManager cm = (ConnectivityManager) GlobalApplicationContext
                            .getGlobalApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Wi-Fi is checked before mobile data, so when both are up networkType records
                    // Wi-Fi.
                    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                        networkType = ConnectivityManager.TYPE_WIFI;
                    } else {
                        netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                            networkType = ConnectivityManager.TYPE_MOBILE;
                        }
                    }

                    /**
                     * Try to connect to a well known site to check for connectivity
                     */
                    urlToTest = new URL(params[0]);
                    // Any HTTP response, even an error status, counts as reachable. Only an
                    // IOException, such as a refused connection or the 5-second connect timeout,
                    // leads to the catch below.
                    urlConnect = (HttpURLConnection) urlToTest.openConnection();
                    urlConnect.setConnectTimeout(5000);
                    urlConnect.getResponseCode();

                    networkStatus = HAS_INTERNET;
                }
            } catch (IOException e) {
                Timber.d(e, "No connection?");
                // Example: Wi-Fi is connected but the host cannot be reached, so networkType is
                // TYPE_WIFI and the status becomes NETWORK_ONLY. With no connected link,
                // networkType stays -1 and the status is NO_NETWORK.
                if (networkType != -1) { // A network is connected but the host is unreachable
                    networkStatus = NETWORK_ONLY;
                } else {
                    networkStatus = NO_NETWORK;
                }
            } finally {
                // Releases the connection after success or failure. It is still null when airplane
                // mode skipped the request or opening the URL threw.
                if (urlConnect != null) {
                    urlConnect.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Timber.d("INDICATOR STATUS=" + networkStatus);

            // Airplane mode shows the error indicator and always marks push off.
            if (networkStatus == AIRPLANE_MODE) {
                handleIndicator(AIRPLANE_MODE);
                HttpDataChannel.setStatus(PUSH_OFF);
            } else if (networkStatus == NO_NETWORK || networkStatus == NETWORK_ONLY) {
                handleIndicator(NO_NETWORK);
                // A push channel that was never set up stays NOT_SET; any other state, including
                // PUSH_STOPPING, becomes PUSH_OFF.
                if (HttpDataChannel.getStatus() != NOT_SET) {
                    HttpDataChannel.setStatus(PUSH_OFF);
                }
            } else if (networkStatus == HAS_INTERNET) {
                int status = HttpDataChannel.getStatus();
                
                // Internet is back but push is off, so a broadcast asks for the push channel to
                // restart and the warning is shown meanwhile. A later probe that finds PUSH_ON
                // removes the warning.
                if (status == PUSH_OFF) {
                    GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(
                        new Intent().setAction(GlobalApplicationContext.getGlobalApplicationContext().getResources()
                                .getString(R.string.intent_restart_push_channel)));
                    Timber.d("Broadcasting push restart intent...");
                    
                    handleIndicator(INTERNET_ONLY);
                } else if (status == NOT_SET) {
                    // Without a push channel, the indicator is removed directly, whatever the
                    // enabled flag says.
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    Timber.d("Push has not be set! Showing nothing...");
                } else if (status == PUSH_ON) {
                    // handleIndicator turns INTERNET_AND_SERVER into a cancel. Other push states,
                    // such as PUSH_STOPPING, leave the notification unchanged.
                    handleIndicator(INTERNET_AND_SERVER);
                }
            }
        }
    }
}
