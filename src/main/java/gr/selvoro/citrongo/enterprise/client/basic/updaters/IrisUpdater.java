/*
 * Handles the broadcasts sent when the user taps an IRIS or client update notification, by
 * shutting the app down and arranging what runs next. Both branches clear the notification, stop
 * the push synchronization service and start a thread that waits 2.5 seconds, schedules a one-shot
 * alarm one second ahead and then kills the process. Because AlarmManager holds the alarm, its
 * PendingIntent still fires after the process is gone. The IRIS branch first records pending
 * updates in the AppData preferences and has the alarm relaunch WelcomeScreen; the client branch's
 * alarm opens the update URL instead.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;

public class IrisUpdater extends BroadcastReceiver
{
    public static final String TAG = "IrisUpdater";

    /**
     * Ignores the broadcast entirely while the password check fails, HTTP connections are blocked
     * or the re-enter-password dialog is showing.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if(!GlobalApplicationContext.isPasswordOk())
            return;

        if(GlobalApplicationContext.isHTTPConnectionsBlocked())
            return;

        if(GlobalApplicationContext.isReEnterPasswordDialogVisible())
            return;

        try
        {
            // Runs for any broadcast that passes the guards, before the action is checked, so
            // activities close even when the action matches neither branch.
            GlobalApplicationContext.closeAllActivities();

            // The action is matched case-insensitively against string resources, so the sender and
            // this receiver must use the same resource text.
            if(intent.getAction().equalsIgnoreCase(GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.intent_iris_update_intent)))
            {
                // IRIS update notification
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the system notification and drops it from ActiveNotificationsCache, so
                // both agree that it is gone.
                nm.cancel(NotificationIdentifiersPool.IrisUpdateNotificationId);
                ActiveNotificationsCache.getInstance().removeNotification(NotificationIdentifiersPool.IrisUpdateNotificationId);

                // Unbind anything from the push synchronization service that is currently bound
                GlobalApplicationContext.unbindAllPushServiceActiveBindings();

                // HARD-STOP the push synchronization service. We are about to restart the application
                Intent pushSync = new Intent(context, PushSynchronizationService.class);
                context.stopService(pushSync);

                // Mark the app as not initialized and flag the pending updates
                SharedPreferences preferences = DataToolProvider.getSharedPreferences(context, "AppData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("initialized", false);
                editor.putBoolean("updatesavailable", true);

                // Without this extra, any irisupdateurl stored earlier is left as it is.
                if(intent.hasExtra("irisupdateurl"))
                    editor.putString("irisupdateurl", intent.getExtras().getString("irisupdateurl"));

                // commit, unlike apply, writes synchronously, so these values are stored before
                // the process is killed a few seconds later.
                editor.commit();

                // Notify AppZone
                if (CompilationConfiguration.isAppZone())
                {
                    // postSticky keeps the event in EventBus, so a subscriber that registers after
                    // this point still receives the latest one.
                    Bundle eventData = new Bundle();
                    eventData.putBoolean("finishAppZoneMainActivity", true);

                    StatusUpdateEvent statusEvent = new StatusUpdateEvent.Builder()
                            .setTag("IrisUpdater")
                            .setData(eventData)
                            .build();

                    EventBus.getDefault().postSticky(statusEvent);
                }

                // The delay and the kill run on their own thread, so onReceive returns at once
                // instead of blocking its thread for 2.5 seconds.
                Thread restartThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(2500);

                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(new ComponentName(GlobalApplicationContext.getGlobalApplicationContext(), WelcomeScreen.class));
                            // CLEAR_TASK together with NEW_TASK discards the existing task, so
                            // WelcomeScreen starts as the root of a fresh one, carrying the
                            // startwithupdates extra.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("startwithupdates", true);
                            PendingIntent restartIntent = PendingIntent.getActivity(GlobalApplicationContext.getGlobalApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                            //Following code will restart your application after 1 second
                            AlarmManager mgr = (AlarmManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            // RTC alarms use wall-clock time and do not wake a sleeping device, so
                            // the relaunch may wait until the device is awake.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

                            //This will stop your application and take out from it.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                restartThread.start();
            }
            else if(intent.getAction().equalsIgnoreCase(GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.intent_client_update_intent)))
            {
                // Client update notification
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NotificationIdentifiersPool.ClientUpdateNotificationId);
                ActiveNotificationsCache.getInstance().removeNotification(NotificationIdentifiersPool.ClientUpdateNotificationId);

                // Without extras or an updateurl extra, only the notification is cleared and the
                // activities closed; the process is not killed.
                if(intent.getExtras() != null)
                {
                    final String updateUrl = intent.getExtras().getString("updateurl");

                    if(updateUrl != null)
                    {
                        // Unbind anything from the push synchronization service that is currently bound
                        GlobalApplicationContext.unbindAllPushServiceActiveBindings();

                        // HARD-STOP the push synchronization service. We are about to leave the application
                        Intent pushSync = new Intent(context, PushSynchronizationService.class);
                        context.stopService(pushSync);

                        Thread restartThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    Thread.sleep(2500);

                                    //Open the update url
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
                                    PendingIntent restartIntent = PendingIntent.getActivity(GlobalApplicationContext.getGlobalApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                                    //Following code will open the update url after 1 second
                                    AlarmManager mgr = (AlarmManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

                                    //This will stop your application and take out from it.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        };

                        restartThread.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
