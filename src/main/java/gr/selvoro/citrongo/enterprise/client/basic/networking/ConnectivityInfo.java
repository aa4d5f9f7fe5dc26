/*
 * Answers connectivity questions from Android system services: whether a network is active,
 * whether airplane mode is on, and whether the active link is Wi-Fi or cellular. It also throttles
 * a UI notice about lost connectivity. That notice is posted through the VM execution context's UI
 * handler, at most once per 40-second window. The time of the last posting is kept in SessionData,
 * so the throttle is shared by all callers. hasNetworkConnectivity looks up its
 * ConnectivityManager once and keeps it in a static field, while getConnectionType fetches its own
 * on each call.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ConnectivityInfo {

    /**
     * The two values getConnectionType can return.
     */
    public static final String CONNECTION_TYPE_CELL = "cell";
    public static final String CONNECTION_TYPE_WIFI = "wifi";


    /**
     * Error codes accepted by displayNoConnectivityMessage; any other value makes it return
     * without doing anything.
     */
    public static final int AIRPLANE_MODE_IS_ON = 0;
    public static final int NO_CONNECTION_AVAILABLE = 1;

    /**
     * Minimum gap between two connectivity notices, in milliseconds: 40000 ms is 40 seconds.
     */
    private final static int delayBetweenNoConenctivityMessagesInMsec = 40000;

    /**
     * Set on the first hasNetworkConnectivity call and reused afterwards.
     */
    private static ConnectivityManager cm = null;

    public static boolean hasNetworkConnectivity() {
        if (cm == null) {
            cm = (ConnectivityManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(GlobalApplicationContext.getGlobalApplicationContext().CONNECTIVITY_SERVICE);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network means no connectivity. A network that is still connecting counts as
        // available here, whereas getConnectionType requires isConnected.
        if (info == null || !info.isConnectedOrConnecting()) {
            return false;
        }

        return true;
    }

    private static void displayNoConnectivityMessage(int connectivityError) {
        if (connectivityError != AIRPLANE_MODE_IS_ON && connectivityError != NO_CONNECTION_AVAILABLE) {
            return;
        }

        try {
            long lastMessageDisplayTimestamp = SessionData.getInstance().getLastNoConnectivityMsgTimeStamp();
            Calendar timeStamper = GregorianCalendar.getInstance();
            // A stored timestamp of 0 means no notice has been shown yet. Example: last notice at
            // 100000 ms and now 130000 ms give a gap of 30000, which is under 40000, so nothing is
            // posted.
            if ((lastMessageDisplayTimestamp != 0) && (timeStamper.getTimeInMillis() - lastMessageDisplayTimestamp < delayBetweenNoConenctivityMessagesInMsec)) {
                return;
            }

            // The timestamp is stored before the context and handler checks, so a call that finds
            // neither still starts a new 40-second quiet window.
            SessionData.getInstance().setLastNoConnectivityMsgTimeStamp(timeStamper.getTimeInMillis());

           VirtualMachineExecutionContext vmExecutionContext = VirtualMachine.getVMExecutionContext();
            if (vmExecutionContext == null) {
                return;
            }

            Handler uiHandler = vmExecutionContext.getHandlerForUiThreadEvents();
            if (uiHandler == null) {
                return;
            }

            // The UI thread receives the localized text under the "msgbody" key.
            Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayConnectivityMessage);

            Bundle dataBundle = new Bundle();
            if (connectivityError == AIRPLANE_MODE_IS_ON) {
                dataBundle.putSerializable("msgbody", GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.NO_CONNECTION_DUE_TO_AIRPLANE_MODE));
            } else if (connectivityError == NO_CONNECTION_AVAILABLE) {
                dataBundle.putSerializable("msgbody", GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.NO_CONNECTION_AT_ALL));
            }
            msg.setData(dataBundle);

            uiHandler.sendMessage(msg);
        } catch (Exception ex) {
            // Every failure is printed and swallowed, so callers never see an exception from this
            // method.
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn() {
        boolean result = false;
        // Airplane mode is read from Settings.System up to Jelly Bean and from Settings.Global
        // after it. A missing setting reads as 0, which means off.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            result = Settings.System.getInt(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            result = Settings.Global.getInt(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return result;

    }

    public static String getConnectionType() {
        String result = CONNECTION_TYPE_WIFI;

        // On an emulator, and when no network is connected, the result stays at the wifi default.
        if (DeviceProperties.isRunningOnEmulator()) {
            return result;
        }

        ConnectivityManager cm = (ConnectivityManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(GlobalApplicationContext.getGlobalApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return result;
        }

        int netType = info.getType();
        // Every type other than Wi-Fi is reported as cell.
        if (netType == ConnectivityManager.TYPE_WIFI) {
            result = CONNECTION_TYPE_WIFI;
        } else {
            result = CONNECTION_TYPE_CELL;
        }

        return result;
    }
}
