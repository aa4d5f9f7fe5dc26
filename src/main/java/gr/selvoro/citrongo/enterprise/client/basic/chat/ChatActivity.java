package gr.selvoro.citrongo.enterprise.client.basic.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;

/**
 * An activity representing a single Chat page. This activity is mostly just a
 * 'shell' activity containing nothing more than a {@link ChatFragment}.
 */
public class ChatActivity extends BaseSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_chat);
		
		GlobalApplicationContext.addCurrentActivityToStack(this);


		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(ChatFragment.ARG_ITEM_ID, getIntent().getStringExtra(ChatFragment.ARG_ITEM_ID));
            arguments.putString( ChatFragment.USERNAME, getIntent().getStringExtra(ChatFragment.USERNAME));
			ChatFragment fragment = new ChatFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.chat_container, fragment).commit();
            
            final String userName = getIntent().getStringExtra(ChatFragment.USERNAME);
            getActionBar().setTitle(userName);
                        
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

			NavUtils.navigateUpTo(this, new Intent(this,
					UserListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClipboardSecurity.getInstance().clearClipBoard();
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		ClipboardSecurity.getInstance().clearClipBoard();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ClipboardSecurity.getInstance().clearClipBoard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ClipboardSecurity.getInstance().restoreClipBoardText();
	}
	
}
