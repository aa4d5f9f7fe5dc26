/*
 * Wipes the app's local state and restarts it at the welcome screen. wipeData clears the current
 * account, debug settings and image caches on the calling thread and stores an optional message in
 * a static field. It then starts two background tasks: one posts a push-reset request, and the
 * other waits 3000 ms and runs removeEverything. removeEverything shuts down services, dialogs,
 * notifications and databases, deletes stored data and database files, posts the message as a
 * notification when one was given, clears preferences and then calls restart. The message is read
 * only inside the erase task, so it is set before that task starts.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.AccountHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.FileUploadOverViewStrip;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.ServerNotifications;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class WipeDataHelper {

    public static String TAG = "WipeDataHelper";

    /**
     * Used both as the notification id and as the request code of that notification's
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 1248464012;

    /**
     * Message from the latest wipeData call; the erase task reads it to decide whether to post the
     * notification and uses it as the notification text.
     */
    private static String msg = null;

    /**
     * Names of the SharedPreferences files that clearPreferences empties; a preferences file not
     * listed here survives the wipe.
     */
    private static String[] preferences = {
            "AppData",
            "badges",
            "app_indicator",
            "app_rating",
            "SIGPolicy",
            "terms_preferences",
            "root_prefs",
            "native_application_helper"
    };

    /**
     * Wipes without a message, so no notification is posted.
     */
    public static void wipeData() {
        wipeData(null);
    }

    /**
     * The account, debug settings and image caches are cleared right away on the caller's thread,
     * while files, databases and preferences are removed later by EraseDataAsyncTask.
     */
    @SuppressLint("NewApi")
    public static void wipeData(String msg) {

        Context controllerContext = GlobalApplicationContext.getGlobalApplicationContext();

        AccountHelper.getInstance(controllerContext).clearCurrentAccount();
        DebugUtils.getInstance(controllerContext).resetDebugSettings();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        WipeDataHelper.msg = msg;

        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor; the
        // thread pool lets the push-reset request and the erase task run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new PostResetPushNotificationsRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new EraseDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new PostResetPushNotificationsRequestAsyncTask().execute();
            new EraseDataAsyncTask().execute();
        }

        // Called as soon as the tasks are started, without waiting for either of them to finish.
        ServerNotifications.getInstance(controllerContext).unRegister();
    }

    /**
     * Runs last in removeEverything, after the data is gone. It resets in-memory flags and the
     * stored security policy hash, empties upload state, stops the job queue and push service, and
     * then opens the welcome screen.
     */
    private static void restart(Context context) {
        Timber.d("Reseting flags and restarting...");

        GlobalApplicationContext.resetFlags();
        SessionData.getInstance().setSecurityPolicyHashValue("");

        Timber.d("--Reset PHV...");

        UploadFileManager.getInstance().clear();
        FileUploadOverViewStrip.getInstance().clear();
        PendingActionJobQueue.getInstance().stopService();

        // FLAG_ACTIVITY_CLEAR_TASK was added in Honeycomb; below it, the launcher intent is also
        // scheduled through AlarmManager to fire 1000 ms from now.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent mPendingIntent = PendingIntent.getActivity(
                    context, 0,
                    mStartActivity, 0);
            AlarmManager mgr = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        }

        Intent stopPushService = new Intent(context, PushSynchronizationService.class);
        context.stopService(stopPushService);

        Intent welcomeIntent = new Intent(context, WelcomeScreen.class);
        // NEW_TASK allows the start from a non-Activity context, and CLEAR_TASK with CLEAR_TOP
        // removes the existing back stack so the user cannot navigate back into wiped screens.
        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(welcomeIntent);

    }

    /**
     * Order matters: databases are closed and access to them is blocked before their files are
     * deleted. The message notification is posted only after cancelAll, so it is not cancelled
     * along with the others.
     */
    private static void removeEverything(VirtualMachineExecutionContext vm) {

        Context controllerContext = GlobalApplicationContext.getGlobalApplicationContext();

        GlobalApplicationContext.unbindAllPushServiceActiveBindings();

        GlobalApplicationContext.dismissAllDialogActivities();

        InactivityGuard.getInstance().terminate();

        NotificationManager notificationManager = (NotificationManager) controllerContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        vm.closeDatabases();

        vm.getNativeServiceProvider().blockDbAccess();

        FileSystemOperations.deleteFolderRecursive(FileSystemLocations.getStoreDataDirPath());
        FileSystemOperations.deleteApplicationDataBases(true);

        if (msg != null) {
            handleIndicator(controllerContext);
        }

        clearPreferences(controllerContext);

        restart(controllerContext);

    }

    /**
     * Shows the stored wipe message as a notification; BigTextStyle lets a long message show in
     * full when the notification is expanded.
     */
    private static void handleIndicator(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The content intent wraps an empty Intent, and FLAG_ONE_SHOT lets it be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_alert_danger)
                .setColor(NotificationUtils.getNotificationColor(context))
                .setContentTitle(res.getString(R.string.ADMINISTRATOR_REMOTE_CMD_TITLE))
                .setLargeIcon(((BitmapDrawable) res.getDrawable(R.drawable.go_notification_icon)).getBitmap())
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        Notification notification = mBuilder.build();
        // This assignment replaces any flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * commit() writes synchronously, so every listed file is empty before restart runs; rating
     * data is cleared separately through RatingHelper.
     */
    private static void clearPreferences(Context context) {

        for (String pref : preferences) {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
        }

        RatingHelper.get(context).clear();
    }

    /**
     * Pauses 3000 ms, then runs removeEverything against the current VM execution context; an
     * interrupt during the pause is only logged, and the wipe still goes ahead.
     */
    public static class EraseDataAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(3000);

            } catch (InterruptedException ex) {
                Timber.d(ex.getLocalizedMessage());
            }

            removeEverything(VirtualMachine.getVMExecutionContext());

            return null;
        }
    }

    /**
     * Sends the push-notification reset request off the main thread; its result is discarded.
     */
    public static class PostResetPushNotificationsRequestAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            CitronGoServicesProvider.getInstance().postResetPushNotificationsRequest();
            return null;
        }
    }
}
