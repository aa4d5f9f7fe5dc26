/*
 * Base for PreferenceActivity screens, including the AppZone settings and user info screens. It
 * gives them the same hooks and call order as BaseActivity: the receiver is registered after
 * super.onCreate and removed before super.onDestroy, and foreground is signaled before
 * super.onStart. Resume and pause go to GlobalApplicationContext, start and stop to Analytics.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;

public abstract class BaseSherlockPreferenceActivity extends PreferenceActivity {
	/**
	 * Per-instance helper; each settings screen registers and unregisters its own receiver through
	 * it.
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
	protected void onStop() {
		super.onStop();
		_methods.applicationDidEnterBackground();
		Analytics.trackActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		_methods.unregisterGlobalScreenReceiver();
		super.onDestroy();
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
