package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.ApplicationInstanceDetector;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import timber.log.Timber;

/**
 * An activity representing a list of items. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ChatActivity} for the selected group. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link GroupListFragment} and the item details (if present) are a
 * {@link ChatFragment} or a {@link GroupDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link GroupListFragment.Callbacks} interface to listen for item selections.
 */
public class GroupListActivity extends BaseSherlockFragmentActivity implements
		GroupListFragment.Callbacks, ChatFragment.Callbacks, GroupDetailFragment.Callbacks {
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	private ChatFragment mChatFragment;
	private GroupDetailFragment mGroupDetailFragment;

    private boolean _editMode = false;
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
		setContentView(R.layout.activity_group_list);
		GlobalApplicationContext.addCurrentActivityToStack(this);

		if (findViewById(R.id.group_chat_container) != null) {
			// If the chat container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((GroupListFragment) getFragmentManager().findFragmentById(
					R.id.group_list)).setActivateOnItemClick(true);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
	 * )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Callback method from {@link GroupListFragment.Callbacks} indicating that
	 * the given group was selected.
	 */
	@Override
	public void onItemSelected(Group group) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putParcelable("group", group);
			mChatFragment = new ChatFragment();
			mChatFragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.group_chat_container, mChatFragment).commit();
		} else {
			// In single-pane mode, simply start the chat activity
			// for the selected group.
			Intent detailIntent = new Intent(this, ChatActivity.class);
			detailIntent.putExtra("group", group);
			startActivity(detailIntent);
		}
	}

	/**
	 * Returns whether the activity is in two-pane mode
	 *
	 * @return true if the activity is in two-pane mode
	 */
	public boolean isTwoPane() {
		return mTwoPane;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		if (!_editMode) {
		    inflater.inflate(R.menu.citrongogroups_main_activity, menu);
        }
		inflater.inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

    public boolean getEditMode() {
        return _editMode;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new) {
            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                mGroupDetailFragment = new GroupDetailFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.group_chat_container, mGroupDetailFragment)
                        .commit();
            } else {
                // In single-pane mode, simply start the detail activity
                // for a new group.
                Timber.d("starting group detail activity");
                Intent detailIntent = new Intent(this, GroupDetailActivity.class);
                startActivity(detailIntent);
            }
            ret = true;
        } else if (itemId == android.R.id.home) {
            Intent listIntent = new Intent(this, MainDesktop.class);
            NavUtils.navigateUpTo(this, listIntent);
            ret = true;
        } else if (itemId == R.id.menu_home) {
            Intent intent = new Intent(this, MainDesktop.class);
            NavUtils.navigateUpTo(this, intent);
            ret = true;
        } else if (itemId == R.id.menu_search) {
            this.onSearchRequested();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		((GroupListFragment) getFragmentManager().findFragmentById(
				R.id.group_list)).showSearchBox();
		return true;
	}

	@Override
	public void onGroupDeleted() {
		if (mTwoPane) {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.group_chat_container))
					.commit();
			// update the list
			refresh();
		}
	}

	private void refresh() {
		((GroupListFragment) getFragmentManager()
				.findFragmentById(R.id.group_list)).refreshPageContent(false);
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
        ApplicationInstanceDetector.applicationWentInBackground();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
		ClipboardSecurity.getInstance().restoreClipBoardText();
        ApplicationInstanceDetector.applicationCameToForeground();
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
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }

    @Override
	public void onEditGroup(Group selectedGroup, Boolean newGroup) {
		// two pane support basically replace the chat fragment
        if (mTwoPane) {
            // edit mode
            _editMode = newGroup;

    		Bundle arguments = new Bundle();
    		arguments.putParcelable("group", selectedGroup);
    		Fragment fragment = new GroupDetailFragment();
    		fragment.setArguments(arguments);
    		getFragmentManager().beginTransaction()
    				.replace(R.id.group_chat_container, fragment).commit();
        } else {
            // navigate to the second activity
            Intent intent = new Intent(this, GroupDetailActivity.class);
            intent.putExtra("group", selectedGroup);
            startActivity(intent);
        }
	}

	@Override
	public void onCreated() {
		if (mTwoPane) {
			getFragmentManager().beginTransaction()
					.remove(getFragmentManager().findFragmentById(R.id.group_chat_container)).commit();
			// update the list
			refresh();
		}
	}
}
