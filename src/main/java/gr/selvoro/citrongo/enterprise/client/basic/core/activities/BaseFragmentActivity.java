/*
 * Gives fragment-hosting screens the same hooks, in the same order, as BaseActivity. They are
 * written out again because this class extends Activity directly rather than BaseActivity. Resume
 * and pause go to GlobalApplicationContext, start and stop to Analytics, and the foreground signal
 * comes before super.onStart.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;

public abstract class BaseFragmentActivity extends Activity {
	/**
	 * Per-instance helper, so this screen's receiver is registered in onCreate and removed in
	 * onDestroy independently of other screens.
	 */
	private GlobalApplicationMethods _methods = new GlobalApplicationMethods();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_methods.registerGlobalScreenReceiver();
	}

	@Override
	protected void onStart() {
		_methods.applicationWillEnterForeground();
		super.onStart();
		Analytics.trackActivityStart(this);
	}

	@Override
	protected void onDestroy() {
		_methods.unregisterGlobalScreenReceiver();
		super.onDestroy();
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
}
