/*
 * Base activity that forwards lifecycle events to a per-activity GlobalApplicationMethods helper,
 * to Analytics and to GlobalApplicationContext. Subclasses such as Attachment_details get
 * screen-receiver registration, foreground and background notices, and resume and pause tracking
 * simply by calling super.
 */
package gr.selvoro.testfra;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods;

public class BaseFragmentActivity extends FragmentActivity {
    private GlobalApplicationMethods _methods = new GlobalApplicationMethods();	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_methods.registerGlobalScreenReceiver();

	}
	
	@Override
	protected void onStart() {
		// The foreground notice comes before super.onStart, while in onStop the background notice
		// follows super, so the helper's calls bracket the visible period.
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
		// The receiver registered in onCreate is unregistered here, before super.onDestroy.
		_methods.unregisterGlobalScreenReceiver();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		_methods.onBackPressed();
		super.onBackPressed();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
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
