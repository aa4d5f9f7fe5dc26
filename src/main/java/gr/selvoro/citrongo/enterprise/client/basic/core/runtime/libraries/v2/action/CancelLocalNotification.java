/*
 * Cancels one local notification chosen by the "id" field of the JSON "options" parameter. It
 * rebuilds the PendingIntent broadcast for LocalNotificationsReceiver, using that id as the
 * request code, and passes it to AlarmManager.cancel. It then removes the id from
 * LocalNotificationHelper's active list. Any parsing failure throws out of execute before the
 * alarm is touched.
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

import java.util.Properties;

import org.json.JSONObject;

/**
 * c:go.cancelLocalNotification
 */
public class CancelLocalNotification extends Action {
    /**
     * Initializing.
     *
     * @param actionName action type
     */
    public CancelLocalNotification(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.cancelLocalNotification
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        String optionsStr = actionParams.getProperty("options");
        // Options that are not valid JSON make the constructor throw a JSONException.
        JSONObject optionsJSON = new JSONObject(optionsStr);
        // getString throws when "id" is missing. A numeric value is turned into text, so {"id":7}
        // gives "7".
        String id = optionsJSON.getString("id");

        VirtualMachineExecutionContext context = VirtualMachine.getVMExecutionContext();

        //Cancel the notification
        Intent intentCancel = new Intent(context.getContext(), LocalNotificationsReceiver.class);
        // Integer.parseInt throws a NumberFormatException for text such as "7.0" or "abc". Because
        // that happens here, before the cancel, a bad id leaves both the alarm and the stored list
        // unchanged.
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context.getContext(), Integer.parseInt(id), intentCancel, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManagerCancel = (AlarmManager) context.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManagerCancel.cancel(pendingIntentCancel);

        //Remove the notification from the active ones
        LocalNotificationHelper notificationHelper = new LocalNotificationHelper();
        // The id is parsed again here and gives the same integer that was used as the request code
        // above.
        notificationHelper.deleteActiveNotification(Integer.parseInt(id));

        return composeResponse(true, null);
    }
}
