package gr.selvoro.citrongo.enterprise.client.basic.chat;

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
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/**
 * An activity representing a list of Users. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ChatActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link UserListFragment} and the item details (if present) is a
 * {@link ChatFragment}.
 */
public class UserListActivity extends BaseSherlockFragmentActivity implements UserListFragment.Callbacks {
    private boolean mTwoPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Window features must be requested before setContentView below; Android throws if content is
	// already set.
	this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

	// Show the Up button in the action bar.
	getActionBar().setDisplayHomeAsUpEnabled(true);

	setContentView(R.layout.activity_user_list);

	// This is paired with removeCurrentActivityFromStack in onDestroy. Keep both so the stack
	// never holds a destroyed activity.
	GlobalApplicationContext.addCurrentActivityToStack(this);

	// Two-pane mode is detected only from the layout. The check works only after setContentView,
	// and the chat container exists only in two-pane layouts.
	if (findViewById(R.id.chat_container) != null) {
	    // The detail container view is present only in the
	    // two-pane layouts. If this view is present, then the
	    // activity should be in two-pane mode.
	    mTwoPane = true;

	    // In two-pane mode, list items should be given the
	    // 'activated' state when touched.
	    ((UserListFragment) getFragmentManager().findFragmentById(R.id.user_list)).setActivateOnItemClick(true);
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    /**
     * Callback method from {@link UserListFragment.Callbacks} indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id, String username) {

	if (mTwoPane) {
	    // In two-pane mode, show the detail view in this activity by
	    // adding or replacing the detail fragment using a
	    // fragment transaction.
	    Bundle arguments = new Bundle();
	    // Both modes pass the same two keys, so the chat screen gets the same data either way.
	    arguments.putString("item_id", id);
	    arguments.putString("username", username);
	    ChatFragment fragment = new ChatFragment();
	    fragment.setArguments(arguments);
	    // replace keeps at most one ChatFragment in the container, however many users are picked.
	    getFragmentManager().beginTransaction().replace(R.id.chat_container, fragment).commit();

	} else {
	    // In single-pane mode, simply start the detail activity
	    // for the selected item ID.
	    Intent detailIntent = new Intent(this, ChatActivity.class);
	    detailIntent.putExtra("item_id", id);
	    detailIntent.putExtra("username", username);
	    startActivity(detailIntent);
	}
    }

    public boolean isTwoPane() {
	return mTwoPane;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

	// Inflate the menu; this adds items to the action bar if it is present.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.citrongochat_main_activity, menu);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	boolean consumed = true;
	final int actionId = item.getItemId();

	if (actionId == R.id.menu_search) {
	    onSearchRequested();
	} else if (actionId == android.R.id.home) {
	    NavUtils.navigateUpTo(this, new Intent(this, MainDesktop.class));
	} else {
	    // menu_home navigates up like the Up button but still falls through to super, and super's
	    // result is returned.
	    if (actionId == R.id.menu_home) {
		NavUtils.navigateUpTo(this, new Intent(this, MainDesktop.class));
	    }
	    consumed = super.onOptionsItemSelected(item);
	}

	return consumed;
    }

    @Override
    public boolean onSearchRequested() {
	// This assumes the user_list fragment is in the layout; it is not null-checked.
	UserListFragment listFragment = (UserListFragment) getFragmentManager().findFragmentById(R.id.user_list);
	listFragment.showSearchBox();
	return true;
    }

    @Override
    protected void onResume() {
	super.onResume();

	// The clipboard is cleared whenever the activity leaves the foreground and restored when it
	// returns. The foreground and background notices follow the same pause/resume pairing.
	ClipboardSecurity.getInstance().restoreClipBoardText();
	ApplicationInstanceDetector.applicationCameToForeground();
    }

    @Override
    protected void onPause() {
	super.onPause();

	ClipboardSecurity.getInstance().clearClipBoard();
	ApplicationInstanceDetector.applicationWentInBackground();
    }

    @Override
    protected void onStop() {
	super.onStop();

	ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	ClipboardSecurity.getInstance().clearClipBoard();
	GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }
}
