/*
 * Cancels every local notification alarm that LocalNotificationHelper has stored, then clears its
 * list of active notifications. For each stored id it rebuilds a PendingIntent broadcast aimed at
 * LocalNotificationsReceiver, with the id as the request code. AlarmManager.cancel only removes an
 * alarm whose PendingIntent matches the one used to schedule it, that is, the same receiver and
 * the same request code. So these intents must be built the same way as the ones created at
 * scheduling time.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.local.LocalNotificationsReceiver;

import java.util.ArrayList;
import java.util.Properties;

/**
 * c:go.cancelAllLocalNotifications
 */
public class CancelAllLocalNotification extends Action {
    /**
     * Initializing.
     *
     * @param actionName action type
     */
    public CancelAllLocalNotification(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.cancelAllLocalNotifications
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        VirtualMachineExecutionContext context = VirtualMachine.getVMExecutionContext();
        LocalNotificationHelper notificationHelper = new LocalNotificationHelper();

        ArrayList<Integer> notificationsIds = notificationHelper.getAllActiveNotifications();

        //Cancel Notifications
        if (notificationsIds != null) {
            for (int i = 0; i < notificationsIds.size(); i++) {
                Intent intentCancel = new Intent(context.getContext(), LocalNotificationsReceiver.class);
                // The request code is the notification id. Android uses it, together with the
                // intent, to find the scheduled PendingIntent to cancel.
                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context.getContext(), notificationsIds.get(i), intentCancel, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManagerCancel = (AlarmManager) context.getContext().getSystemService(Context.ALARM_SERVICE);
                alarmManagerCancel.cancel(pendingIntentCancel);
            }
        }
        // This runs even when the list of ids was null, so the stored active list is always
        // cleared.
        notificationHelper.deleteAllActiveNotifications();

        return composeResponse(true, null);
    }
}
