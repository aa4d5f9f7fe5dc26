package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;

/**
 * An activity representing a single group detail screen. This activity is only
 * used on handset devices. On tablet-size devices, item details are presented
 * side-by-side with a list of items in a {@link GroupListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link GroupDetailFragment}.
 */
public class GroupDetailActivity extends BaseSherlockFragmentActivity implements
		GroupDetailFragment.Callbacks {

	/**
	 * Log Debug Tag
	 */
	private static final String TAG = "GroupDetailActivity";

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_group_detail);
		GlobalApplicationContext.addCurrentActivityToStack(this);
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (bundle == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putParcelable("group", getIntent().getParcelableExtra(
					"group"));
			GroupDetailFragment fragment = new GroupDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.group_detail_container, fragment).commit();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			if (getIntent().hasExtra("group")) {
				Intent detailIntent = new Intent(this, ChatActivity.class);
				detailIntent.putExtra("group", (Parcelable) getIntent()
						.getParcelableExtra("group"));
				NavUtils.navigateUpTo(this, detailIntent);
			} else {
				Intent listIntent = new Intent(this, GroupListActivity.class);
				NavUtils.navigateUpTo(this, listIntent);
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onCreated() {
		Intent listIntent = new Intent(this, GroupListActivity.class);
		NavUtils.navigateUpTo(this, listIntent);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClipboardSecurity.getInstance().restoreClipBoardText();
	}

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }

}
