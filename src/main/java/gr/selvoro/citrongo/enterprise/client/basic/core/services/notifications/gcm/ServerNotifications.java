package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.c2d.RegistrationReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.io.IOException;

import timber.log.Timber;

/**
 * Server notifications provider for GCM/GoogleApi.
 *
 */
public class ServerNotifications {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * There is a single instance, so the context from the first getInstance call is kept. Contexts
     * passed to later calls are ignored here.
     */
    private static ServerNotifications mInstance;

    private GoogleCloudMessaging mGoogleCloudMessaging;
    private Context mContext;
    private String mSenderId;
    private String mRegistrationId;

    /**
     * initialize the notifications provider and the sender
     *
     * @param context
     */
    public static synchronized ServerNotifications getInstance(Context context) {
        if (mInstance == null) {
            String senderId = "YOUR_GCM_SENDER_ID";
            Timber.d("Init server notifications with GCM API KEY: %s", senderId);

            mInstance = new ServerNotifications(context, senderId);
        }
        return mInstance;
    }

    private ServerNotifications(Context context, String senderId) {
        this.mContext = context;
        this.mSenderId = senderId;
    }

    /**
     * register to GCM server using the sender id
     */
    public void register(Context context) {
        // A stored id that is valid for the current versionCode is reused. A new id is requested
        // only when getRegistrationId returns "".
        if (checkPlayServices()) {
            mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(context);
            mRegistrationId = getRegistrationId(context);

            // If there is no registration ID, the app has to get one
            if (mRegistrationId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Timber.d("[GCM] No valid Google Play Services APK found.");
        }
    }

    /**
     * unregister to GCM server using the sender id
     */
    public void unRegister() {
        unregisterInBackground();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        boolean isPlayServiceAvailable = false;

        // This checks mContext, the first context ever passed, not the one given to register.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (resultCode != ConnectionResult.SUCCESS) {
            Activity currentActivity = GlobalApplicationContext.getCurrentActivity();

            // The dialog appears only for a recoverable error while an activity is current. In
            // every failing case the result is false and this register call does nothing.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && currentActivity != null) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, currentActivity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.d("[GCM] This device is not supported.");
            }
        } else {
            isPlayServiceAvailable = true;
        }

        return isPlayServiceAvailable;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Timber.d("[GCM] Registration not found.");
            return "";
        }

        Timber.d("[GCM] Found registration id: " + registrationId);

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The stale id is not erased here. A successful new registration overwrites it.
        if (registeredVersion != currentVersion) {
            Timber.d("[GCM] App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("[GCM] Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return DataToolProvider.getSharedPreferences(context, "AppData",
          Context.MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // GoogleCloudMessaging.register blocks on the network, so it runs on the AsyncTask worker
        // thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                Timber.d("[GCM] Registering for push notifications...");

                String msg;
                try {
                    if (mGoogleCloudMessaging == null) {
                        mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
                    }
                    mRegistrationId = mGoogleCloudMessaging.register(mSenderId);
                    msg = "[GCM] Device registered, registration ID=" + mRegistrationId;
                    // The restart broadcast goes out before the id is committed. A receiver that
                    // reads AppData immediately may still see the previous id.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(mContext, mRegistrationId);
                } catch (IOException ex) {
                    // On IOException nothing is stored, so the next register call tries again.
                    msg = "[GCM] Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Timber.d(msg);
            }

        }.execute();
    }

    /**
     * Unregisters the application with GCM servers asynchronously.
     * <p/>
     * Erase the registration ID from the backend server and also from the  application's shared preferences.
     */
    private void unregisterInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                Timber.d("[GCM] Unregistering push notifications...");

                // On success this returns "", and onPostExecute ignores the result.
                String msg = "";
                try {
                    if (mGoogleCloudMessaging == null) {
                        mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
                    }
                    mGoogleCloudMessaging.unregister();
                    // This reads the stored id from AppData, so it must run before
                    // clearRegistrationId.
                    eraseRegistrationIdFromBackend();

                    // Clear the regID - no need to unregister again.
                    clearRegistrationId(mContext);

                } catch (IOException ex) {
                    msg = "[GCM] Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }

        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID to server on the backend
     */
    private void sendRegistrationIdToBackend() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(mContext.getString(R.string.intent_restart_push_channel));
        mContext.sendBroadcast(broadcastIntent);
        Timber.d("[GCM] Broadcasting push restart intent...");
    }

    /**
     * Erase the registration id on server and local storage.
     */
    private void eraseRegistrationIdFromBackend() {

        // For example, an id of abc gives the body "deviceid=abc".
        String registrationData = String.format("deviceid=%s",
          getGCMPreferences(mContext).getString(PROPERTY_REG_ID, ""));

        SessionData sessionData = SessionData.getInstance();

        // The URL is the session scheme, "://", the registration server name, then
        // "/ws/unregister".
        String url = String.format(sessionData.getURLScheme() + "://%s/ws/unregister", sessionData
          .getRegistrationServerName());

        CitronGoServicesProvider.getInstance().postDataToService(url, registrationData);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The versionCode is stored with the id so getRegistrationId can reject the id after an
        // app update.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);

        Timber.d("[GCM] Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Clear the stored registration ID and all registration info on application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    private void clearRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        Timber.d("[GCM] Clear regId");
        SharedPreferences.Editor editor = prefs.edit();
        // Only the GCM keys are removed. Other AppData entries, such as the Blackberry id and the
        // "initialized" flag that GcmBroadcastReceiver checks, stay.
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.commit();
    }

    /**
     * Check if a Blackberry registration id is already stored.
     *
     * @return True if the device is already registered.
     */
    private boolean isAlreadyRegistered(Context context) {
        try {
            SharedPreferences prefs = getGCMPreferences(context);
            // This reads the Blackberry key that RegistrationReceiver writes to the same AppData
            // file.
            String previousRegId = prefs.getString(RegistrationReceiver.PROPERTY_BLACKBERRY_REG_ID, "");
            if (!previousRegId.isEmpty()) {
                Timber.d("[C2DM] The device is already registered with id [%s]... Ignore", previousRegId);
                return true;
            }
        } catch (Exception exception) {
            // Any failure reading preferences counts as not registered.
            return false;
        }
        return false;
    }
}
