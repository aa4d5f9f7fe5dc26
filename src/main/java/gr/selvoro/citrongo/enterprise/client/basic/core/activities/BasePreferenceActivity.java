/*
 * Base for preference screens built on AppCompatPreferenceActivity. It forwards lifecycle, back
 * and focus events to a GlobalApplicationMethods instance, reports resume and pause to
 * GlobalApplicationContext, reports start and stop to Analytics, and maps the action-bar home item
 * to back.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.os.Bundle;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;

/**
 * Same hooks as the other bases, but every override calls super first. Stopping signals
 * applicationDidEnterBackground.
 */
public abstract class BasePreferenceActivity extends AppCompatPreferenceActivity {
	private GlobalApplicationMethods mGlobalApplicationMethods = new GlobalApplicationMethods();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGlobalApplicationMethods.registerGlobalScreenReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The foreground signal comes after super.onStart here, whereas the bases extending
		// Activity or PreferenceActivity send it before.
		mGlobalApplicationMethods.applicationWillEnterForeground();
		Analytics.trackActivityStart(this);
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
	protected void onStop() {
		super.onStop();
		mGlobalApplicationMethods.applicationDidEnterBackground();
		Analytics.trackActivityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered after super.onDestroy, the reverse of the other bases.
		mGlobalApplicationMethods.unregisterGlobalScreenReceiver();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The helper is told about back only after the default back handling has run.
		mGlobalApplicationMethods.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mGlobalApplicationMethods.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Only android.R.id.home is consumed, by going back; any other item returns the superclass
	 * result, so subclass menu handling still applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
