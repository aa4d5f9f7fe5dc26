/*
 * Handles registration outcomes for device push messaging, though onReceive itself does nothing
 * with the broadcast. The private helpers share one "AppData" preferences file through
 * DataToolProvider. The Blackberry registration id is kept under PROPERTY_BLACKBERRY_REG_ID,
 * cleared by writing an empty string, and compared against a new id to detect a refresh.
 * handleC2DMError turns an error code into either a retry alarm or a status bar message for the UI
 * thread. registerDeviceToServer restarts the push channel by broadcast.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.c2d;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;

import timber.log.Timber;

/**
 * Broadcast receiver for c2dm registration; received broadcasts are currently ignored.
 *
 */
public class RegistrationReceiver extends BroadcastReceiver {

	/**
	 * The Blackberry Registration ID used to identify app on push server.
	 */
	public static final String PROPERTY_BLACKBERRY_REG_ID = "blackberry_registration_id";

	/**
	 * The incoming context and intent are left untouched, so none of the helpers below runs from a
	 * broadcast here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}


	/**
	 * Maps an error code to one of two reactions: "SERVICE_NOT_AVAILABLE" schedules a relogin
	 * broadcast, and every other code, including an unknown one, goes to the notification branch.
	 */
	private void handleC2DMError(Context context, String error) {
	    // Both stay null for a code not matched below, so the UI message is then sent with an
	    // empty bundle.
	    String notificationTitle = null,
	           notificationText = null;

	    if (StringUtils.equalsIgnoreCase(error, "SERVICE_NOT_AVAILABLE")){
	      Intent c2dmReloginIntent = new Intent(context.getString(R.string.intent_gcm_login_again_intent));

	      PendingIntent reloginIntent = PendingIntent.getBroadcast(context, 0, c2dmReloginIntent, 0);
	      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	      // RTC uses wall-clock time and does not wake the device, so the broadcast fires about
	      // 60000 ms, one minute, from now. Setting an alarm with a matching PendingIntent
	      // replaces an earlier one, so repeated errors keep a single pending retry.
	      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, reloginIntent);
	    } else {
	      // Every listed code shares the same title string; only the text differs.
	      if (StringUtils.equalsIgnoreCase(error, "ACCOUNT_MISSING")){
	        notificationTitle = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INITIALISE_ERROR_TEXT);
	        notificationText = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_ACCOUNT_MISSING_ERROR_TEXT);
	      } else if (StringUtils.equalsIgnoreCase(error, "AUTHENTICATION_FAILED")) {
	        notificationTitle = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INITIALISE_ERROR_TEXT);
	        notificationText = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_AUTHENTICATION_FAILED_ERROR_TEXT);
	      } else if (StringUtils.equalsIgnoreCase(error, "TOO_MANY_REGISTRATIONS")) {
	        notificationTitle = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INITIALISE_ERROR_TEXT);
	        notificationText = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_TOO_MANY_REGISTRATIONS_ERROR_TEXT);
	      } else if (StringUtils.equalsIgnoreCase(error, "INVALID_SENDER")) {
	        notificationTitle = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INITIALISE_ERROR_TEXT);
	        notificationText = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INVALID_SENDER_ERROR_TEXT);
	      } else if (StringUtils.equalsIgnoreCase(error, "PHONE_REGISTRATION_ERROR")) {
	        notificationTitle = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_INITIALISE_ERROR_TEXT);
	        notificationText = context.getResources().getString(R.string.SERVER_NOTIFICATIONS_PHONE_REGISTRATION_ERROR_ERROR_TEXT);
	      }

	      // The message can reach the UI only when a VM execution context and its UI handler both
	      // exist; otherwise nothing is shown and the error state is not saved.
	      VirtualMachineExecutionContext vmExecutionContext = VirtualMachine.getVMExecutionContext();
	      if (vmExecutionContext != null) {
	        Handler uiHandler = vmExecutionContext.getHandlerForUiThreadEvents();
	        if (uiHandler != null) {
	          Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayStatusBarNotification);
	          Bundle dataBundle = new Bundle();
	          if (notificationTitle != null){
	            dataBundle.putSerializable("notificationtitle", notificationTitle);
	          }
	          if (notificationText != null) {
	            dataBundle.putSerializable("notificationtext", notificationText);
	          }
	          msg.setData(dataBundle);
	          uiHandler.sendMessage(msg);
	          // Runs only after the message is queued; it clears the stored id and marks
	          // notifications unavailable.
	          saveRegistrationErrorState(context);
	        }
	      }

	    }
	  }


	/**
	 * Check if device registration id already changed.
	 * @param newRegistrationId The new registration ID
	 * @return True if registration id changed.
	 */
	private boolean isRegistrationIdRefreshed(Context context, String newRegistrationId) {
	  // Stays false on any exception, which is logged at debug level.
	  boolean result = false;
	  // check if device is already registered with a diferent ID
	  try {
	    SharedPreferences prefs = DataToolProvider.getSharedPreferences(context, "AppData", Context.MODE_PRIVATE);
	    String previousRegId = prefs.getString(PROPERTY_BLACKBERRY_REG_ID, "");
	    // A refresh needs a previous id. With nothing stored, or "" stored, a first registration
	    // returns false. A stored "a" with a new "b" returns true, and equal ids return false.
	    if (!previousRegId.isEmpty() && !StringUtils.equals(previousRegId, newRegistrationId)) {
	      Timber.d("[C2DM] The device registration id was refreshed...");
	      result = true;
	    }
	  } catch (Exception exception) {
	    Timber.d("[C2DM] error: " + exception.getMessage());
	  }
	  return result;
	}

	/**
	 * Stores the received registration id in shared preferences.
	 */
	private void saveRegistrationId(Context context, String blackberryRegistrationId) {
	    SharedPreferences prefs = DataToolProvider.getSharedPreferences(context, "AppData", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // commit writes synchronously and replaces any earlier id under the same key.
	    editor.putString(PROPERTY_BLACKBERRY_REG_ID, blackberryRegistrationId);
	    editor.commit();
	  }
	

	/**
	 * Removes the stored registration id in shared preferences.
	 */
	private void removeRegistrationId(Context context) {
		SharedPreferences prefs = DataToolProvider.getSharedPreferences(context, "AppData",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes an empty string instead of removing the key; isRegistrationIdRefreshed treats
		// that the same as no stored id.
		editor.putString(PROPERTY_BLACKBERRY_REG_ID, "");
		editor.commit();
	}
	
	
	/**
	 * Both values go into one commit, so the cleared id and the "notifications.availablenow" false
	 * flag are stored together.
	 */
	private void saveRegistrationErrorState(Context context) {
	    SharedPreferences prefs = DataToolProvider.getSharedPreferences(context, "AppData", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_BLACKBERRY_REG_ID, "");
	    editor.putBoolean("notifications.availablenow", false);
	    editor.commit();
	  }
	  

	/**
	 * Invoke this method when device is successfully registered.
	 * @param deviceId The device ID.
	 * @param registrationId The registration ID.
	 * @param isRegistrationIdRefreshed True if registration id changed.
	 */
	private void registerDeviceToServer(Context context, String deviceId, String registrationId, boolean isRegistrationIdRefreshed) {
	  Timber.d("registerDeviceToServer()");
	  // The restart broadcast goes out only when ConnectivitySelector allows C2DM notifications;
	  // otherwise the method only logs.
	  if(ConnectivitySelector.useC2DMNotifications()){
	      Timber.d("[C2DM] register device to server");
	      Intent broadcastIntent;

	      Timber.d("[C2DM] registerDeviceToServer():restarting push...");
	      broadcastIntent = new Intent();
	      // The action name comes from the intent_restart_push_channel string resource, so a
	      // receiver must register for that same resource value.
	      broadcastIntent.setAction(context.getString(R.string.intent_restart_push_channel));
	      // Sent through the global application context rather than the context passed in.
	      GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);
	      Timber.d("[C2DM] Broadcasting push restart intent...");
	  }
	}
	
	

	/**
	 * Placeholder for removing the device registration from the server; does nothing.
	 * @param deviceId The device ID.
	 */
	private void unRegisterDeviceFromServer(String deviceId) {
	}


    }
