/*
 * Receives policy-change callbacks from the three SecurityPolicyManager listener interfaces and
 * turns them into UI, timer, event-bus or location work. Dialog and expiry callbacks post messages
 * to the UI-thread handler taken from VirtualMachine's execution context. Inactivity callbacks
 * configure the shared InactivityGuard singleton from SessionData. The wipe callback posts a
 * BasicBusEvent on the default EventBus. GPS callbacks post location start or stop onto the main
 * looper. The class keeps no fields, so all shared state lives in these singletons.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;

import timber.log.Timber;

public class SecurityActions implements SecurityPolicyManager.PasswordSecurityPolicyEventListener, SecurityPolicyManager.ApplicationSecurityPolicyEventListener, SecurityPolicyManager.PassphraseSecurityPolicyEventListener{

	@Override
	public void onPassphraseEnabled() {
		Timber.d("onPassphraseEnabled()");
		// The dialog message is queued first; the preference write below runs right away on the
		// calling thread, so it may land before the dialog is shown.
		VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayChangePassphraseDialog);
		// commit() writes synchronously, so the checkbox flag is stored in "AppData" before this
		// callback returns.
		GlobalApplicationContext.getGlobalApplicationContext().getSharedPreferences("AppData", Context.MODE_PRIVATE).
		edit().putBoolean("settings_pref_security_passcode_checkbox",true).commit(); 
	}

	@Override
	public void onPassphraseDisabled() {
		Timber.d("onPassphraseDisabled()");		
	}

	@Override
	public void onPassphraseIsAboutToExpire(int expiresInDays) {
		Timber.d("onPassphraseIsAboutToExpire() in "+String.valueOf(expiresInDays)+" days");
		
		try{
			// Zero days sends only the bare message code 20 with no data; any other value,
			// negative ones included, builds a what=1 notification instead.
			if(expiresInDays==0){
				VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(20);
			}else{
				Handler notificationHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
				// Message.obtain returns a pooled Message already targeted at the handler, with
				// what=1; the receiver reads the three bundle keys set below.
				Message msgToSend = Message.obtain(notificationHandler,1);
				Bundle bundleWithData = new Bundle();
				// The title resource is used as a format string with the day count, so a value of
				// 5 fills its placeholder with 5.
				String curMsg = String.format(VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TITLE), expiresInDays);				
				bundleWithData.putSerializable("notificationtitle",curMsg);
				bundleWithData.putSerializable("notificationtext",VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TEXT));
				// The class name of ChangePassphrase is stored so the notification tap can open
				// that screen.
				bundleWithData.putSerializable("notificationonclicktargetclass", ChangePassphrase.class.getName());
				msgToSend.setData(bundleWithData);
				notificationHandler.sendMessage(msgToSend);
			}
		}catch(Exception e){
			Timber.d("exception", e.getMessage());
		}
		
	}

	@Override
	public void onStongerPassphraseRequired() {
		Timber.d("onStongerPassphraseRequired()");
		VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayChangePassphraseDialog);
	}

	@Override
	public void onApplicationInactivityLockEnabled(int minutes) {
		Timber.d("onApplicationInactivityLockEnabled() in "+String.valueOf(minutes)+" minutes");
		// With no foreground activity there is no UI thread to post to, so the change is dropped
		// rather than deferred.
		if(GlobalApplicationContext.getCurrentActivity()==null){
			Timber.d("onApplicationInactivityLockEnabled(): sorry cannot apply the change at the moment...");
		}else{
			GlobalApplicationContext.getCurrentActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The guard is given a context only once; later calls reuse the one already
					// set.
					if(!InactivityGuard.getInstance().isInitialised()){
						InactivityGuard.getInstance().setContext(VirtualMachine.getVMExecutionContext().getContext());
					}
					// A running timer is stopped first so the restart below picks up the new
					// timeout and auto-lock values.
					if(InactivityGuard.getInstance().isTimerRunning()){
						InactivityGuard.getInstance().stop();
					}
					// The timeout comes from SessionData; the minutes argument is used only in the
					// log line.
					InactivityGuard.getInstance().setInactivityTimeout(SessionData.getInstance().getInactivityLockTimeout());
					InactivityGuard.getInstance().setAutoLockOnInactivity(SessionData.getInstance().getShouldAutoLockOnInactivity());
					InactivityGuard.getInstance().start();
				}			
			});
		}

	}

	@Override
	public void onApplicationInactivityLockDisabled() {
		Timber.d( "onApplicationInactivityLockDisabled()");
		// terminate() runs on the calling thread, unlike the enable path, which posts to the UI
		// thread.
		InactivityGuard.getInstance().terminate();
	}

	@Override
	public boolean onApplicationShouldWipeData(String wipeMsg) {
		Timber.d("onApplicationShouldWipeData(): "+wipeMsg);
		
		// The bundle carries an "action" of "restart", a localized title and the caller's message
		// as the body; subscribers pick it up by the "ChangePassword" tag.
		Bundle curBundle = new Bundle();
		curBundle.putString("action", "restart");
		curBundle.putString("msgtitle", VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_WIPE_DATA_MSG_TITLE));
		curBundle.putString("msgbody", wipeMsg);		
		EventBus.getDefault().post(new BasicBusEvent.Builder().setTag("ChangePassword").setArgs(curBundle).build());
		
		
		// Returns true on every call, whatever the message.
		return true;
	}

	@Override
	public void onPasswordEnabled() {
		Timber.d("onPasswordEnabled()");
		VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayChangePasswordDialog);
	}

	@Override
	public void onPasswordDisabled() {
		Timber.d("onPasswordDisabled()");		
	}

	@Override
	public void onPasswordIsAboutToExpire(int expiresInDays) {
		Timber.d("onPasswordIsAboutToExpire() in "+String.valueOf(expiresInDays)+" days");
		
		// Builds the same what=1 notification as the passphrase path, but the tap target is
		// ChangePassword. There is no zero-day branch and no try/catch, so exceptions reach the
		// caller.
		Handler notificationHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
		Message msgToSend = Message.obtain(notificationHandler,1);
		Bundle bundleWithData = new Bundle();
		String curMsg = String.format(VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TITLE), expiresInDays);
		bundleWithData.putSerializable("notificationtitle",curMsg);
		bundleWithData.putSerializable("notificationtext",VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TEXT));		
		bundleWithData.putSerializable("notificationonclicktargetclass", ChangePassword.class.getName());
		msgToSend.setData(bundleWithData);
		notificationHandler.sendMessage(msgToSend);		
	}

	@Override
	public void onStongerPasswordRequired() {
		Timber.d("onStongerPasswordRequired()");
		VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayChangePasswordDialog);
	}

	@Override
	public void onPasswordCanChange(boolean userCanChangePassword) {
		Timber.d("onPasswordCanChange("+String.valueOf(userCanChangePassword)+")");
		
	}

	@Override
	public void onApplicationGPSenabled() {
		Timber.d("onApplicationGPSenabled()");
		// Location updates start on the main thread, whether or not an activity is in foreground.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
				VirtualMachine.getVMExecutionContext().startLocationUpdates();
			}
		});
	}

	@Override
	public void onApplicationGPSdisabled() {
		Timber.d("onApplicationGPSdisabled()");
		// Mirrors the enable path, so stop and start requests run on the main thread in the order
		// they were posted.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
				VirtualMachine.getVMExecutionContext().stopLocationUpdates();
			}
		});
	}

}
