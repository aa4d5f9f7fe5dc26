/*
 * Schedules a local notification from a JSON options string holding a message, a show time in
 * epoch seconds and an optional title. An alarm is registered whose broadcast carries the current
 * page id, message, title and a generated id to the notifications receiver, and that id is
 * returned in the response.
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

import java.util.Calendar;
import java.util.Properties;

import org.json.JSONObject;

public class DisplayLocalNotificationAction extends Action {
	public DisplayLocalNotificationAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
		JSONObject options = new JSONObject(input.getProperty("options"));
		String message = options.getString("message");
		String dateShow = options.getString("dateShow");
        String title = null;
        // opt returns null only when the key is absent, so title stays null and no title extra is
        // added.
        if(options.opt("title") != null) {
            title = options.getString("title");
        }

		// Seconds become milliseconds, e.g. "60" gives 60000; a non-numeric value throws
		// NumberFormatException out of execute.
		long dateShowAsMillis = Long.parseLong(dateShow) * 1000;

		return goLocalNotification(message, dateShowAsMillis, title);
	}

	private Response goLocalNotification(final String message, final long dateShowAsMillis, final String title) {
		VirtualMachineExecutionContext vm = VirtualMachine.getVMExecutionContext();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateShowAsMillis);

		AlarmManager alarmMgr = (AlarmManager) vm.getContext().getSystemService(Context.ALARM_SERVICE);

		// The time cast to int serves as both notification id and PendingIntent request code, so
		// each call gets its own PendingIntent unless two share a millisecond.
		int id = (int) System.currentTimeMillis();

		Intent intent = new Intent(vm.getContext(), LocalNotificationsReceiver.class);
		intent.putExtra("targetpage", VirtualMachine.getVMExecutionContext().getCurrentPage().getId());
		intent.putExtra("message", message);
		intent.putExtra("notificationId", id);
        LocalNotificationHelper helper = new LocalNotificationHelper();
        if(title != null) {
            intent.putExtra("title", title);
        }

		PendingIntent pendingIntent = PendingIntent.getBroadcast(vm.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		helper.addActiveNotification(id);
		// RTC_WAKEUP reads the trigger as wall-clock time and wakes the device when it fires.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		// Return the id of the notification
		return composeResponse(null, Integer.toString(id), true, null);
	}

}
