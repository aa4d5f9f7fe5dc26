package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.IndicatorController;

import timber.log.Timber;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("Action: " + intent.getAction());
		// Registered at run time, it is first handed the sticky current state, which is no change.
		if (isInitialStickyBroadcast())
			return;
		// EXTRA_NO_CONNECTIVITY defaults to false when it is absent, so such broadcasts are
		// handled as the network coming back.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				Timber.d("network is lost");
				
				
			} else {
				Timber.d("network is back");
				// Give it a bit of time to kick-in, posted to the main looper instead of holding the main thread
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						//Restart all jobs on connectivity restored
						UploadFileManager.getInstance().restartAllJobs();
					}
				}, 2000);
			}
			
			// Http data channel check to see if we need to create request to indicator regarding the network status
			if (HttpDataChannel.STATUS != IndicatorController.PUSH_STOPPING) {
				// The indicator broadcast goes out both on loss and on restore, unless
				// HttpDataChannel.STATUS equals PUSH_STOPPING.
				Intent updateIntent = new Intent();
				updateIntent.setAction(context.getString(R.string.intent_indicator_controller_networkstatus_event));
				// to this package: from API 26 an implicit broadcast reaches no manifest receiver (IndicatorController)
				updateIntent.setPackage(context.getPackageName());
					context.sendBroadcast(updateIntent);
			}
		}
	}
}
