/*
 * Plays vibration patterns requested from web pages and reports completion back to the page
 * through a JavaScript callback. The shared manager keeps at most one active worker. Each new
 * request cancels the previous one, which stops the vibrator and marks that worker so its pending
 * callback is skipped. A worker turns the JSON array into an Android vibrator pattern, plays it
 * once, and schedules the callback on the main looper after the pattern's total length.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;

import org.json.JSONArray;

import timber.log.Timber;

public class VibratorManager
{
    private static VibratorManager sInstance = null;
    private VibratorWorker mVibratorWorker;

    private VibratorManager()
    {
    }

    public static VibratorManager getInstance()
    {
        if (sInstance == null)
            sInstance = new VibratorManager();
        return sInstance;
    }

    public void vibrate(String pageScope, JSONArray pattern, String callback) throws Exception
    {
        // Cancelling first means a request that arrives mid-pattern cuts the old vibration short,
        // and the old page never gets its callback.
        if(mVibratorWorker != null)
            mVibratorWorker.cancel();
        mVibratorWorker = new VibratorWorker(pageScope, pattern, callback);
        mVibratorWorker.vibrate();
    }

    private class VibratorWorker
    {
        private String mPageScope;
        private String mCallback;
        private Vibrator mVibrator;
        private long[] mPattern;
        long mDuration;
        private boolean mCanceled;

        private VibratorWorker(String pageScope, JSONArray pattern, String callback) throws Exception
        {
            mPageScope = pageScope;
            mCallback = callback;
            mCanceled = false;
            mVibrator = (Vibrator) GlobalApplicationContext.getGlobalApplicationContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            calculateVibrationDuration(pattern);
        }

        private void vibrate() throws Exception{
            // An empty array or all-zero entries give a duration of 0. In that case the vibrator
            // is cancelled and no callback is sent.
            if(mDuration <= 0)
                cancel();
            else{
                // A repeat index of -1 plays the pattern once without looping.
                mVibrator.vibrate(mPattern, -1);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if(!mCanceled) {
                                String response = HttpServer.composeResponse(null, null, true, null);
                                final String jsCallback = HttpServer.createCallback(mCallback, response);
                                // The VM execution context must hold an Activity. A failed cast is
                                // caught below and only logged.
                                Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
                                hostActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        HttpServer.executePostActionCallBackFunctionOnWebViewNoWait(mPageScope, jsCallback);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Timber.d(e, "go.vibrate - > Error on callback execution.");
                        }
                    }
                }, mDuration);
            }
        }

        private void cancel() {
            mVibrator.cancel();
            mCanceled = true;
        }

        private void calculateVibrationDuration(JSONArray patternJArray) throws Exception {
            int len = patternJArray.length();
            // Android reads the pattern as a start delay followed by alternating on and off times,
            // so a 0 delay is prepended. Example: [200,100,300] gives the pattern [0,200,100,300]
            // and a duration of 600 ms, so the callback fires 600 ms after the start.
            mPattern = new long[len+1];
            mPattern[0] = 0;
            mDuration = mPattern[0];
            for(int i = 0; i < len; i++) {
                // Each entry is parsed from its string form. A non-integer value throws
                // NumberFormatException out of the constructor and vibrate(), after the previous
                // worker has already been cancelled.
                mPattern[i + 1] = Long.valueOf(patternJArray.get(i).toString());
                mDuration += mPattern[i + 1];
            }
        }
    }

}
