/*
 * Handles broadcasts fired from notification actions: clearing a push notification and its badge
 * state, registering again for push messages, resetting update-notification state, and opening a
 * notification's page. Each action is matched against a string resource, except the open-page
 * action, which is a literal. To open a page, the receiver starts MainDesktop from the virtual
 * machine's context when a machine exists, is not shutting down and has a context. Otherwise it
 * relaunches the app through WelcomeScreen in a new, cleared task.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.ServerNotifications;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.UpdateNotifier;

import timber.log.Timber;

public class NotificationsAssistReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(action, context.getString(R.string.intent_clear_gcm_notification_intent))) {
			// The target page keys both the badge state and the shown notification, so both are
			// dropped for the same page; removeNotificationInfo also drops entries whose target
			// page matches it.
			String targetPage = intent.getExtras().getString("targetpage");
			NotificationsStateKeeper.getInstance().removeNotificationInfo(targetPage);
			NotificationHelper.get().clear(targetPage);
			
			// The group id defaults to 0 when the extra is absent, and its stored data is cleared
			// separately from the page's notification.
			int id = intent.getExtras().getInt("extra_group_id", 0);
			NotificationHelper.get().clearData(id);
		}
		else if (TextUtils.equals(action, context.getString(R.string.intent_gcm_login_again_intent))) {
			// Registers this device with the push service again.
			ServerNotifications.getInstance(context).register(context);
		}
		else if (TextUtils.equals(action, context.getString(R.string.intent_clear_iris_update_notification_intent))) {
			// An update to the IRIS component keeps state in two places, the notifier's static
			// state and the background updater singleton, so both are reset.
			UpdateNotifier.resetIrisUpdateNotificationState();
			BackgroundUpdater.getInstance().resetIrisUpdateNotificationState();
		}
		else if (TextUtils.equals(action, context.getString(R.string.intent_clear_client_update_notification_intent))) {
			UpdateNotifier.resetClientUpdateNotificationState();
		}
		else if (TextUtils.equals(intent.getAction(), "GO_ES_NOTIFICATION_OPEN_PAGE")) {
			try {
				// Records whether the desktop path started an activity, so that the welcome-screen
				// fallback runs only when it did not.
				boolean launchedStarted = false;
				
				// The desktop can be reused only when the virtual machine exists, is not shutting
				// down and still has a context to build the intent from.
				if (VirtualMachine.hasInstance() == true && VirtualMachine.getVMExecutionContext().isShutingDown() == false && VirtualMachine.getVMExecutionContext().getContext() != null) {
					Intent openPageIntent = new Intent(VirtualMachine.getVMExecutionContext().getContext(), MainDesktop.class);
					// A GCM notification passes on all its extras.
					if(intent.getBooleanExtra("isLocalNotification", false) == false){
						openPageIntent.putExtras(intent.getExtras());
						openPageIntent.setAction(intent.getAction());
					}else{
						// Local notifications pass on their target page and group, and the app-zone
						// flag; outside App Zone the open-page action lets a running desktop open it.
						if (!CompilationConfiguration.isAppZone()) openPageIntent.setAction(intent.getAction());
						openPageIntent.putExtra("targetpage", intent.getStringExtra("targetpage"));
						openPageIntent.putExtra("extra_group_id", intent.getIntExtra("extra_group_id", 0));
						openPageIntent.putExtra("isLocalNotificationAndAppzone", CompilationConfiguration.isAppZone());
					}
					// NEW_TASK is needed when starting an activity from a receiver context, and
					// CLEAR_TOP with SINGLE_TOP reuses a running MainDesktop and hands it this
					// intent instead of stacking a new one.
					openPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(openPageIntent);
					launchedStarted = true;
				}
				
				// Cold-start path: the app is launched from its entry screen instead of an
				// existing desktop.
				if (launchedStarted == false){
					Intent openPageIntent = new Intent(Intent.ACTION_MAIN);
					openPageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Only applies the extras if is a notification from GCM. If is a
					// notification from LocalNotification, there are no extras...
					if(intent.getBooleanExtra("isLocalNotification", false) == false){
						openPageIntent.putExtras(intent.getExtras());
						// For push notifications this replaces ACTION_MAIN with the open-page
						// action, so WelcomeScreen can tell that it should open the page carried
						// in the extras.
						openPageIntent.setAction(intent.getAction());
					}
					openPageIntent.setComponent(new ComponentName(GlobalApplicationContext.getGlobalApplicationContext(), WelcomeScreen.class));
					// CLEAR_TASK with NEW_TASK wipes any existing task, so the app starts fresh
					// from WelcomeScreen.
					openPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(openPageIntent);
				}
			}
			catch (Exception e) {
				// Any failure is only logged at debug level, and the notification tap then does
				// nothing.
				Timber.d(e, "An error occurred while trying to process the open page notification.");
			}
		}
	}
}
