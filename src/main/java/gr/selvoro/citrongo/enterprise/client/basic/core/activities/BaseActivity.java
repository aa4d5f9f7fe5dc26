/*
 * Base for plain screens. It forwards create, destroy, start, stop, back and focus to its own
 * GlobalApplicationMethods instance, reports resume and pause to GlobalApplicationContext, and
 * reports start and stop to Analytics. The receiver is registered after super.onCreate and
 * unregistered before super.onDestroy. The foreground signal comes before super.onStart and the
 * background signal after super.onStop.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;

public abstract class BaseActivity extends Activity {
	/**
	 * One per activity, so each screen registers and unregisters its own receiver.
	 */
	private GlobalApplicationMethods  _methods = new GlobalApplicationMethods();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_methods.registerGlobalScreenReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalApplicationContext.activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalApplicationContext.activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		_methods.unregisterGlobalScreenReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		_methods.applicationWillEnterForeground();
		super.onStart();
		Analytics.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		_methods.applicationDidEnterBackground();
		Analytics.trackActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		_methods.onBackPressed();
		super.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		_methods.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
}
