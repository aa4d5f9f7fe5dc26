/*
 * Tracks the screen state from the screen on/off broadcasts. On screen off it either locks at
 * once, when a PIN is required at startup, or starts the inactivity countdown, when auto-lock is
 * on.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Starts true, on the assumption that the screen is on when the class loads; updated only by
     * onReceive.
     */
    public static boolean _screenIsOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // SCREEN OFF
            _screenIsOn = false;
            // The PIN branch takes precedence over auto-lock. It is skipped when the guard is
            // already locked, so a second lock screen is not queued.
            if (SessionData.getInstance().getPinRequiredForStartup() && !InactivityGuard.getInstance().isAllreadyLocked()) {

                // Marks the guard as locked, so timer expiry, start and userInteracted do nothing
                // until restart.
                InactivityGuard.getInstance().setManualLock(true);
                GlobalApplicationContext.setScreenIsLocked(true);
                Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                Message lockScreenMessage = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayLockScreen);

                Bundle dataBundle = new Bundle();
                // The "isstartup" extra sets this lock apart from the timer's lock message, which
                // carries no data.
                dataBundle.putSerializable("isstartup", true);
                lockScreenMessage.setData(dataBundle);
                uiHandler.sendMessage(lockScreenMessage);

            } else if (SessionData.getInstance().getShouldAutoLockOnInactivity()) {
                // Has no effect if no timeout has been set or the guard is already locked.
                InactivityGuard.getInstance().start();
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // SCREEN ON
            _screenIsOn = true;

        }

    }

    public static boolean isScreenOn() {
        return _screenIsOn;
    }

}
