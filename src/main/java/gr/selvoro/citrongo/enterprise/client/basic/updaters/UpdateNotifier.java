/*
 * Announces available IRIS and client updates, choosing between two routes by the importance flag.
 * An important update is posted as a mandatory-update message to the virtual machine's UI-thread
 * handler. Any other update is shown as a system notification whose tap broadcasts the action
 * IrisUpdater handles and whose dismissal goes to NotificationsAssistReceiver. A private singleton
 * holds one displayed flag per kind, set only after a notification is posted, so each notification
 * appears at most once until a reset method clears it. The client route also stores the pending
 * update's details in the AppData preferences.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationsAssistReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

public class UpdateNotifier
{
    /**
     * Holder of the two displayed flags, created on first use and shared by all the static
     * methods. It is separate from BackgroundUpdater's own notification flag.
     */
    private static class UpdateNotificationDisplayed
    {
        private static UpdateNotificationDisplayed _instance = null;

        private boolean _irisUpdateNotificationDisplayed = false;
        private boolean _clientUpdateNotificationDisplayed = false;

        public static UpdateNotificationDisplayed getInstance()
        {
            if (_instance == null)
                _instance = new UpdateNotificationDisplayed();

            return _instance;
        }

        public boolean isIrisNotificationDisplayed()
        {
            return _irisUpdateNotificationDisplayed;
        }

        public boolean isClientNotificationDisplayed()
        {
            return _clientUpdateNotificationDisplayed;
        }

        public void setIrisNotificationDisplayed(boolean value)
        {
            _irisUpdateNotificationDisplayed = value;
        }

        public void setClientNotificationDisplayed(boolean value)
        {
            _clientUpdateNotificationDisplayed = value;
        }
    }

    public static void resetIrisUpdateNotificationState()
    {
        UpdateNotificationDisplayed.getInstance().setIrisNotificationDisplayed(false);
    }

    public static void resetClientUpdateNotificationState()
    {
        UpdateNotificationDisplayed.getInstance().setClientNotificationDisplayed(false);
    }

    /**
     * Clears both flags; BackgroundUpdater.resetState calls this.
     */
    public static void resetState()
    {
        UpdateNotificationDisplayed.getInstance().setIrisNotificationDisplayed(false);
        UpdateNotificationDisplayed.getInstance().setClientNotificationDisplayed(false);
    }

    /**
     * Does nothing for a null or empty url, or while an IRIS notification is already displayed.
     */
    public static void notifyForIRISUpdate(String url, boolean updateisImportant)
    {
        if (url == null || url.length() == 0)
            return;

        if (UpdateNotificationDisplayed.getInstance().isIrisNotificationDisplayed())
            return;

        // The blocking route does not set the displayed flag, so every important call posts
        // another message.
        if (updateisImportant)
            displayBlockingIRISUpdateMessage(url);
        else
        {
            Context context = GlobalApplicationContext.getGlobalApplicationContext();

            // setPackage limits the broadcast to this app's own receivers.
            Intent notifyIntent = new Intent(context.getString(R.string.intent_iris_update_intent));
            notifyIntent.setPackage(context.getPackageName());
            if(url != null)
                notifyIntent.putExtra("irisupdateurl", url);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // tap always carries the latest url. FLAG_IMMUTABLE stops the receiving side from
            // filling in or changing the intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Fired when the user dismisses the notification instead of tapping it.
            Intent notificationClearIntent = new Intent(context, NotificationsAssistReceiver.class);
            notificationClearIntent.setAction(context.getString(R.string.intent_clear_iris_update_notification_intent));
            // Shares request code 0 with the content intent but differs in action and component,
            // so neither PendingIntent replaces the other.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, notificationClearIntent, PendingIntent.FLAG_IMMUTABLE);

            String notificationText = "";

            // Perhaps a unique push notification text has been configured
            if(!TextUtils.isEmpty(CompilationConfiguration.getInstance().getIrisUpdateMessage()))
            {
                notificationText = CompilationConfiguration.getInstance().getIrisUpdateMessage();
            }
            else
            {
                notificationText = context.getString(R.string.IRIS_UPDATE_NOTIFICATION_TEXT);
            }

            // setAutoCancel removes the notification when it is tapped; the content intent then
            // delivers the broadcast to IrisUpdater.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                        .setAutoCancel(true)
                                        .setColor(NotificationUtils.getNotificationColor(context))
                                        .setSmallIcon(R.drawable.go_notification_icon)
                                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                                        .setContentIntent(pendingIntent)
                                        .setDeleteIntent(deletePendingIntent)
                                        .setContentTitle(context.getString(R.string.iris_update_notification_title))
                                        .setContentText(notificationText);

            // Get an instance of the Notification manager
            NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted and cached under the same id that IrisUpdater later cancels and removes.
            mNotifyMgr.notify(NotificationIdentifiersPool.IrisUpdateNotificationId, builder.build());

            ActiveNotificationsCache.getInstance().addNotification(NotificationIdentifiersPool.IrisUpdateNotificationId);

            // Set last, so if a step above throws, the flag stays clear and a later call can try
            // again.
            UpdateNotificationDisplayed.getInstance().setIrisNotificationDisplayed(true);
        }
    }

    /**
     * Same guards and routing as the IRIS method, but using the client flag and the client
     * notification id.
     */
    public static void notifyForClientUpdate(String url, boolean updateisImportant)
    {
        if (url == null || url.length() == 0)
            return;

        if (UpdateNotificationDisplayed.getInstance().isClientNotificationDisplayed())
            return;

        if(updateisImportant)
        {
            displayBlockingClientUpdateMessage(url);
        }
        else
        {
            Resources resources = GlobalApplicationContext.getGlobalApplicationContext().getResources();

            Intent notifyIntent = new Intent(resources.getString(R.string.intent_client_update_intent));
            notifyIntent.setPackage(GlobalApplicationContext.getGlobalApplicationContext().getPackageName());
            // IrisUpdater reads this extra, and without it a tap only clears the notification.
            notifyIntent.putExtra("updateurl", url);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(GlobalApplicationContext.getGlobalApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent notificationClearIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), NotificationsAssistReceiver.class);
            notificationClearIntent.setAction(resources.getString(R.string.intent_clear_client_update_notification_intent));

            String notificationTitle = GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.client_update_notification_title);
            String notificationText = GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.CLIENT_UPDATE_NOTIFICATION_TEXT);

            Notification _pushNotification = new NotificationCompat.Builder(GlobalApplicationContext.getGlobalApplicationContext())
                                        .setSmallIcon(R.drawable.go_notification_icon)
                                        .setTicker(notificationText)
                                        .setWhen(System.currentTimeMillis())
                                        .setContentTitle(notificationTitle)
                                        .setContentText(notificationText)
                                        .setContentIntent(pendingIntent)
                                        .build();

            // Has the same effect as setAutoCancel on the builder: the notification is removed
            // when tapped.
            _pushNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The delete intent is attached after build, directly on the Notification object.
            _pushNotification.deleteIntent = PendingIntent.getBroadcast(GlobalApplicationContext.getGlobalApplicationContext(), 0, notificationClearIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(GlobalApplicationContext.getGlobalApplicationContext().NOTIFICATION_SERVICE);
            notificationManager.notify(NotificationIdentifiersPool.ClientUpdateNotificationId, _pushNotification);

            ActiveNotificationsCache.getInstance().addNotification(NotificationIdentifiersPool.ClientUpdateNotificationId);

            UpdateNotificationDisplayed.getInstance().setClientNotificationDisplayed(true);

            // Records in the AppData preferences that a client update is pending, along with the
            // version installed before it and its url. commit writes these synchronously.
            SharedPreferences preferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            String clientVersion = preferences.getString("clientversion", "");
            editor.putString("clientversionbeforeupdate", clientVersion);
            editor.putBoolean("clientupdatepending", true);
            // Always false here, since this branch runs only when updateisImportant is false.
            editor.putBoolean("clientupdatiscritical", updateisImportant);
            editor.putString("clientupdaturl", url);
            editor.commit();
        }
    }

    /**
     * Sends the URL under updateurl to the VM UI thread handler as DisplayNewMandatoryClientUpdate. The IRIS variant
     * differs only in its message, DisplayNewMandatoryIrisUpdate.
     */
    private static void displayBlockingClientUpdateMessage(String url)
    {
        // Let's get the UI thread handler of the VM execution context
        Handler scheduledMessagesHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();

        // Let's create the event message
        Message message = Message.obtain(scheduledMessagesHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayNewMandatoryClientUpdate);

        Bundle bundle = new Bundle();

        if(url != null)
            bundle.putSerializable("updateurl", url);

        // Message.obtain bound the message to the handler, so sendMessage queues it on that
        // handler's thread and returns at once, without waiting for it to be handled.
        message.setData(bundle);

        // Let's enqueue the event
        scheduledMessagesHandler.sendMessage(message);
    }

    /**
     * Called only for an important IRIS update. The url is never null here, because
     * notifyForIRISUpdate returns earlier for a null or empty url.
     */
    private static void displayBlockingIRISUpdateMessage(String url)
    {
        // Let's get the UI thread handler of the VM execution context
        Handler scheduledMessagesHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();

        // Let's create the event message
        Message message = Message.obtain(scheduledMessagesHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayNewMandatoryIrisUpdate);

        Bundle bundle = new Bundle();

        if(url != null)
            bundle.putSerializable("updateurl", url);

        message.setData(bundle);

        // Let's enqueue the event
        scheduledMessagesHandler.sendMessage(message);
    }
}
