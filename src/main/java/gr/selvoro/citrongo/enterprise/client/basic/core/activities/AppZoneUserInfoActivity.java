/*
 * Shows the user's details as preference summaries. They come from
 * GlobalApplicationContext.getUinfo(); while that is still null, a title-bar spinner shows until
 * an EventBus "update" event addressed to this screen arrives.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.UserInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;

public class AppZoneUserInfoActivity extends BaseSherlockPreferenceActivity{
	public static final String TAG = "AppZoneUserInfoActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Window features must be requested before content is added, and super.onCreate adds it,
		// so this call has to come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.appzone_user_info);
		UserInfo u = GlobalApplicationContext.getUinfo();
		if (u != null)
			updateData(u);
		else
			setProgressBarIndeterminateVisibility(true);
		// Sticky registration also delivers the last sticky BasicBusEvent at once, so an update
		// posted before this screen opened still reaches it.
		EventBus.getDefault().registerSticky(this);
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
		
	}
	
	public void onEventMainThread(BasicBusEvent event){
		// Only a "finish" tagged "any" closes the screen and only an "update" tagged with this
		// screen's name refreshes it, as on the sibling screens. Finish is checked before update.
		if (TextUtils.equals(event.tag, "any") && event.args.get("action").equals("finish"))
			finish();
		else if (TextUtils.equals(event.tag, "AppZoneUserInfoActivity") && event.args.get("action").equals("update"))
			updateData(GlobalApplicationContext.getUinfo());

	}
	/**
	 * u must not be null. Every summary is overwritten and the spinner is hidden, even when the
	 * data was already shown.
	 */
	private void updateData(UserInfo u){
		setProgressBarIndeterminateVisibility(false);
		findPreference("pref_appzone_userinfo_id").setSummary(u.getDevId());
		findPreference("pref_appzone_userinfo_fname").setSummary(u.getfName());
		findPreference("pref_appzone_userinfo_lname").setSummary(u.getlName());
		findPreference("pref_appzone_userinfo_email").setSummary(u.getEmail());
		findPreference("pref_appzone_userinfo_msisdn").setSummary(u.getMsisdn());
	}

}
