package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ScreenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ApplicationPauseResumeManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.List;

/**
 * All state lives in static fields, so every instance reads and changes the same flags.
 */
public class GlobalApplicationMethods {

    /** Variable for showing lock screen when fast switching to other app and coming back to application from background. */
    public static boolean isAppWentToBg = true;
    /** Variable for showing lock screen when fast switching to other app and coming back to application from background. */
    public static boolean isWindowFocused = false;
    /** flag for check whether back button is pressed or not. */
    public static boolean isBackPressed = false;

    /**variable to keep track of app visibility.*/
    public static boolean isAppVisible  = false;

    /**
     * application broadcast receiver for intent ACTION_SCREEN_ON and ACTION_SCREEN_OFF.
     */
    public static BroadcastReceiver _screenReceiver = null;

    /**variable to check invisibility of application.*/
    private static boolean INVISIBILITY = false;

    /**
     * Method to be called when the application is about to enter the foreground
     */
    public void applicationWillEnterForeground() {
        // Read before anything changes. When true, the token password is emptied at the end of
        // this method.
        boolean bgstatus = DataToolProvider.getSharedPreferences(
                GlobalApplicationContext.getGlobalApplicationContext(),
                "AppData", Context.MODE_PRIVATE).getBoolean("bgdrstStatus", false);
        // Starts as false and becomes true only when the lock check below runs.
        ApplicationPauseResumeManager._isValidPauseResumeEvent = false;

        ActivityManager activityManager = (ActivityManager) (GlobalApplicationContext
                .getGlobalApplicationContext().getApplicationContext())
                .getSystemService("activity");

        // Only the front task is inspected.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
                .getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            final ComponentName topActivity = taskInfo.get(0).topActivity;
            int numOfAct = taskInfo.get(0).numRunning;

            // Check if the app is returning to the main desktop or was left invisible
            if (topActivity.getShortClassName()
                    .equals(".basic.ui.screens.MainDesktop")
                    || INVISIBILITY || (numOfAct == 1) ) {

                // The lock screen is shown only when a PIN is required at startup and the guard is
                // not already locked. Otherwise, with auto-lock on, the inactivity cycle restarts
                // from the beginning.
                if (SessionData.getInstance().getPinRequiredForStartup()
                        && !InactivityGuard.getInstance().isAllreadyLocked()) {

                    // Show the lock screen
                    // set the secure startup (lock screen) status
                    GlobalApplicationContext.setScreenIsLocked(true);
                    VirtualMachine.getVMExecutionContext()
                            .getHandlerForUiThreadEvents()
                            .sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayLockScreen);

                } else if (SessionData.getInstance().getShouldAutoLockOnInactivity()) {
                    // We need to start the cycle again from the start
                    InactivityGuard.getInstance().start();
                }
                ApplicationPauseResumeManager._isValidPauseResumeEvent = true;
            }
        }

        // The token is emptied after the lock decision, so it does not affect that decision.
        if(bgstatus) {
            SessionData.getInstance().setTokenPassword("");
        }

        // set the flag that the app went to background to false
        isAppWentToBg = false;
        isAppVisible = true;
        // Reset so that the next foreground check counts only a new background transition.
        INVISIBILITY = false;
    }

    /**
     * Method to be called when the application enters the background
     */
    public void applicationDidEnterBackground() {

        // Becomes true again only when another package's activity is in front.
        ApplicationPauseResumeManager._isValidPauseResumeEvent = false;
        // show lock screen when user switch to other app and now coming back to from background
        isAppWentToBg = true;
        GlobalApplicationContext.getGlobalApplicationContext().getApplicationContext();
        ActivityManager manager = (ActivityManager) ((GlobalApplicationContext
                .getGlobalApplicationContext().getApplicationContext())).getSystemService("activity");

        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            final ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals((GlobalApplicationContext
                    .getGlobalApplicationContext().getApplicationContext()).getPackageName())) {
                // Set only when another app's activity is on top, not when switching between this
                // app's own screens.
                INVISIBILITY = true;
                ApplicationPauseResumeManager._isValidPauseResumeEvent = true;
            }
        }

        // make app visibility to false as app is going background
        isAppVisible = false;
    }

    /**
     * Records that the back button was pressed.
     */
    public void onBackPressed(){
        //we are setting a flag here so that we can check for that flag in onWindowFocusChanged.
        // to differentiate home button pressed and back button pressed.
        isBackPressed = true;
    }
    /**
     * Updates the window focus flag. When focus is lost right after a back press,
     * the back press flag is cleared and the window is still treated as focused.
     */
    public void onWindowFocusChanged(boolean isFocused) {
        isWindowFocused = isFocused;
        // The back flag is consumed by the first focus loss that follows it, so only that one loss
        // is still treated as focused.
        if (isBackPressed && !isFocused) {
            isBackPressed = false;
            isWindowFocused = true;
        }
    }

    /**
     * registers the screen receiver.
     */
    public void registerGlobalScreenReceiver() {
        // The static field guards against registering the receiver twice.
        if (_screenReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            _screenReceiver = new ScreenReceiver();
            GlobalApplicationContext.getGlobalApplicationContext().getApplicationContext().registerReceiver(_screenReceiver, filter);
        }
    }

    /**
     * unregisters screen receiver.
     */
    public void unregisterGlobalScreenReceiver() {
        // The null check skips unregistering a receiver that was never registered, which would
        // otherwise throw IllegalArgumentException.
        if (_screenReceiver != null) {
            GlobalApplicationContext.getGlobalApplicationContext().getApplicationContext().unregisterReceiver(_screenReceiver);
            _screenReceiver = null;
        }
    }
}
