/*
 * Presents two tabs, the current app and a list of apps, both built with the default app passed in
 * the intent. Tapping an app runs the VM action named by the EXTRA_APP_ACTION extra on the current
 * page and closes the screen. Tapping download opens AlertDialogActivity to confirm a switch, and
 * that activity starts AppChangeRequestService. The service's StatusUpdateEvents show and hide an
 * update dialog here. On success, on an updater event that asks for it, or on back, the activity
 * finishes and posts a sticky StatusUpdateEvent carrying finishMainDesktop=true. A non-exported
 * broadcast also closes it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneAplicationListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneCurrentFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneUpdateDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.views.PagerSlidingTabStrip;

import timber.log.Timber;

public class AppZoneMainActivity extends BaseSherlockFragmentActivity implements AppZoneApplication.OnAppClickListener, AppZoneApplication.OnAppDownloadClickListener {
	public static final String TAG = "AppZoneMainActivity";
	public static final String EXTRA_APP_ACTION = "appzone_app_action";
	/**
	 * Also the key AlertDialogActivity uses when it hands the chosen version id to
	 * AppChangeRequestService.
	 */
	public static final String EXTRA_APP_VERSION_ID = "appzone_app_version_id";
	public static final String EXTRA_APPS = "appzone.extra_apps";
    public static final String EXTRA_APP_DEFAULT = "appzone_app_default";

	/**
	 * Action of the broadcast that closes this screen; the receiver is registered as not exported,
	 * so broadcasts from other apps do not reach it.
	 */
	public static final String FORCE_CLOSE_BROADCAST = "appzone.mainactivity.force_close";

	/**
	 * Page indexes shared by the adapter and the saved "selection" value.
	 */
	private static final int TAB_CURRENT = 0;
	private static final int TAB_APPS = 1;

	private ViewPager mPager;
	private PagerSlidingTabStrip mStrip;
	private AppZoneUpdateDialogFragment mUpdateDialog;
    private AppZoneApplication mDefaultApp;
	private String mAppAction;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_zone);

        mDefaultApp = getIntent().getParcelableExtra(EXTRA_APP_DEFAULT);
		mAppAction = getIntent().getStringExtra(EXTRA_APP_ACTION);
		mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new AppsPageAdapter(getFragmentManager()));
		mStrip = (PagerSlidingTabStrip) findViewById(R.id.strip);

		mStrip.setViewPager(mPager);

		// Restores the tab that was selected before recreation; on a fresh start it opens on the
		// current-app tab.
		int currentItem = savedInstanceState != null ? savedInstanceState.getInt("selection") : TAB_CURRENT;
		mPager.setCurrentItem(currentItem);
		// Registered here and unregistered in onDestroy, so events are handled for the activity's
		// whole lifetime, including while it is in the background.
		EventBus.getDefault().register(this);

		IntentFilter filter = new IntentFilter(FORCE_CLOSE_BROADCAST);
		registerReceiver(forceClose, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Both registrations are undone before teardown; unregisterReceiver throws if the receiver
		// is not registered.
		unregisterReceiver(forceClose);
		super.onDestroy();
	}

	BroadcastReceiver forceClose = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("selection", mPager.getCurrentItem());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_app_zone, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled; returning false for any other item lets the framework
		// process it.
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, AppZoneSettingsActivity.class));
			handled = true;
		}
		return handled;
	}

	public void onEventMainThread(StatusUpdateEvent event) {
		// Events from AppChangeRequestService report progress: while running, the dialog is shown;
		// when stopped, it is dismissed and the outcome is read from event.e.
		if (TextUtils.equals(AppChangeRequestService.class.getSimpleName(), event.tag)) {
			if (event.isRunning) {
                // The dialog is created once and reused for later running events.
                if (mUpdateDialog == null) {
                    mUpdateDialog = new AppZoneUpdateDialogFragment();
                }
                mUpdateDialog.show(getFragmentManager(), "update_dialog");
            } else {
                if (mUpdateDialog != null && !mUpdateDialog.isHidden()) {
                    mUpdateDialog.dismiss();
                }
                // A null error means the switch succeeded. The screen closes, a sticky event is
                // posted so that a subscriber registering later still receives it, and the update
                // broadcast is sent.
                if (event.e == null) {
                    Timber.d("Setting app as current success!");
                    finish();
					Bundle bundle = new Bundle();
	                bundle.putBoolean("finishMainDesktop", true);
					EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
							.setTag(AppZoneMainActivity.class.getSimpleName())
							.setData(bundle).build());
                    sendBroadcast(new Intent(getString(R.string.intent_iris_update_intent)));
                } else {
                    Timber.d("Setting app as current failed!");
                    Toast.makeText(this, R.string.appzone_toast_app_download_error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (TextUtils.equals("IrisUpdater", event.tag)) {
			// An updater event closes the screen only when its data carries
			// finishAppZoneMainActivity=true, and it then posts the same sticky finishMainDesktop
			// event.
			if (event.data != null && event.data.getBoolean("finishAppZoneMainActivity", false)) {
                Timber.d("Will close AppZoneMainActivity");
                finish();
				Bundle bundle = new Bundle();
				bundle.putBoolean("finishMainDesktop", true);
				EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
						.setTag(AppZoneMainActivity.class.getSimpleName())
						.setData(bundle).build());
            }
        }
	}

	@Override
	public void onBackPressed() {
		// Back does more than the default: besides finishing, it posts the sticky
		// finishMainDesktop event.
		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("finishMainDesktop", true);
		EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
				.setTag(AppZoneMainActivity.class.getSimpleName())
				.setData(bundle).build());
	}

	/**
	 * Fixed two-page adapter. FragmentPagerAdapter calls getItem only when a page's fragment is
	 * not already in the manager, so mDefaultApp is read at that moment.
	 */
	class AppsPageAdapter extends FragmentPagerAdapter {

		public AppsPageAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment fragment;
			switch (position) {
				case TAB_CURRENT:
                    fragment = AppZoneCurrentFragment.newInstance(mDefaultApp);
				break;
				case TAB_APPS:
                    fragment = AppZoneAplicationListFragment.newInstance(mDefaultApp);
				break;
                default:
                    // Not reached while getCount() returns 2.
                    fragment = null;
			}
            return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {
				case TAB_CURRENT:
					title = getString(R.string.appzone_tab_current);
				break;
				case TAB_APPS:
					title = getString(R.string.appzone_tab_apps);
				break;
                default:
                    title = null;
			}
            return title;
		}
	}

	@Override
	public void onAppClick(AppZoneApplication app) {
		// The action named by mAppAction from the launching intent is resolved on the VM's current
		// page and executed, and then the screen closes without a transition animation.
		CompiledAction action = VirtualMachine.getVMExecutionContext()
											  .getCurrentPage()
											  .resolveAction(mAppAction);
		VirtualMachine.getVMExecutionContext()
					  .executeAction(action);
		finish();
		overridePendingTransition(0, 0);

	}

	@Override
	public void onAppDownloadClick(AppZoneApplication app) {
		// Hands the choice to AlertDialogActivity, which asks for confirmation and then starts
		// AppChangeRequestService with this version id. This activity stays open to receive the
		// service's status events.
		Intent intent = new Intent(this, AlertDialogActivity.class);
		intent.putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_SWITCH_APPLICATION);
		intent.putExtra(AlertDialogActivity.DIALOG_APPID, app.getVersionId());
		startActivity(intent);
	}
}
