/*
 * Lets the app run only on devices whose SIM passes two checks; on failure it shows a toast and
 * kills the process about three seconds later. checkSimCard inspects the SIM state, and
 * checkDeviceIMSI compares the first five characters of the subscriber ID with a fixed prefix. The
 * checks share the static deviceSupportsSIM flag. An unknown SIM state clears it, and
 * checkDeviceIMSI then skips its prefix test, so checkSimCard must run first for that skip to
 * happen. Neither check reads its intent argument.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import timber.log.Timber;

public class ImsiPrefixDetection {

    /**
     * Static, so it lasts for the whole process; nothing in this class sets it back to true.
     */
    static boolean deviceSupportsSIM = true;

    public static void checkDeviceIMSI( Activity activity, Intent intent )
    {

        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId can return null, for example when no SIM is readable; that case is
        // treated as incompatible below.
        String deviceIMSI = telephonyManager.getSubscriberId();

        Timber.d("getDeviceIMSI is: " + deviceIMSI);

        if (deviceSupportsSIM)
        {
            // The comparison ignores case and looks only at the first five characters of the ID.
            if (deviceIMSI == null || !deviceIMSI.substring(0, 5).equalsIgnoreCase("20201"))
            {
                showNotCompatible(activity);
            }
        }
    }

    public static void showNotCompatible(Activity activity) {

        // Returns at once: the toast and the process kill happen later through the AsyncTask's
        // callbacks.
        new sleep(activity).execute();

    }

    public static void checkSimCard( Activity activity, Intent intent )
    {
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();


        switch (simState)
        {

            // An unknown state is taken as a device without SIM support. No toast is shown, and
            // later IMSI checks are skipped.
            case TelephonyManager.SIM_STATE_UNKNOWN:

                deviceSupportsSIM = false;
                Timber.d("Device does not support SIM card");

                break;

            // No SIM present counts as incompatible. Every other SIM state falls through with no
            // action.
            case TelephonyManager.SIM_STATE_ABSENT:

                showNotCompatible(activity);
                Timber.d("SIM card state: no SIM card is available in the device");
                break;


        }
    }

    // Shows a toast, waits a few seconds and then kills the process
    static class sleep extends AsyncTask<Void, Void, Void>{

        Activity activity;

        public sleep(Activity activity) {

            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Runs on a background thread, so the 3000 ms wait gives the toast time to show
                // without blocking the UI. An interrupt only ends the wait early.
                Thread.sleep(3000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the delay and kills the whole app process, not just the
            // activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so the toast appears
            // before the wait starts.
            Toast.makeText(activity, "This is not a Northwind Mobile compatible device", Toast.LENGTH_LONG).show();

        }
    }

}
