/*
 * Replaces the Parse push receiver's handling with a log line, written only when logging is
 * enabled; the superclass onReceive is not called.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.parse;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

public class ParsePushBroadcastReceiver extends com.parse.ParsePushBroadcastReceiver {
	private static final String TAG = "com.parse.MessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (CompilationConfiguration.isLoggingEnabled()) {
			Log.d(TAG, "[" + TAG + "] Intercepted new PARSE message");
		}
	}

}
