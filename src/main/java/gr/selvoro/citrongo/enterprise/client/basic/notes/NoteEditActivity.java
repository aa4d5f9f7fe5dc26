/*
 * Hosts NoteEditFragment, passing on the "note" and "folder_id" extras from the starting intent.
 * It binds to PushSynchronizationService while it runs and records that binding in
 * GlobalApplicationContext. It clears the clipboard on pause, stop and destroy, and restores it on
 * resume. When the fragment reports an edit is finished, or Up is pressed, it navigates up to
 * NoteListActivity.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;

public class NoteEditActivity extends BaseSherlockFragmentActivity implements NoteEditFragment.Callbacks
{

	private static final String	TAG	= "NoteEditActivity";

	/**
	 * Connection to the {@link PushSynchronizationService}
	 */
	protected ServiceConnection	mServerConn	= new ServiceConnection()
											{
												@Override
												public void onServiceConnected(ComponentName name, IBinder binder)
												{
													// The binder itself is not used; only the connection
													// and this activity are recorded globally.
													GlobalApplicationContext.addPushServiceBinding(mServerConn, NoteEditActivity.this);
												}

												@Override
												public void onServiceDisconnected(ComponentName name)
												{
													GlobalApplicationContext.removePushServiceBinding(mServerConn);
												}
											};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_note_detail);

		GlobalApplicationContext.addCurrentActivityToStack(this);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, so adding again would duplicate it.
		if(savedInstanceState == null)
		{

			Bundle arguments = new Bundle();
			arguments.putParcelable("note", getIntent().getParcelableExtra("note"));
			arguments.putString("folder_id", getIntent().getStringExtra("folder_id"));

			NoteEditFragment fragment = new NoteEditFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().add(R.id.note_detail_container, fragment).commit();
		}

		// The mere presence of a folder_id extra selects the new-note title, whatever its value.
		if(getIntent().hasExtra("folder_id"))
		{
			setTitle(R.string.new_note);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running. onDestroy undoes this with
		// unbindService.
		bindService(new Intent(this, PushSynchronizationService.class), mServerConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clear the clipboard
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restores the clipboard text that onPause cleared, so it is available only while this
		// screen is in the foreground.
		ClipboardSecurity.getInstance().restoreClipBoardText();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ClipboardSecurity.getInstance().clearClipBoard();
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
		GlobalApplicationContext.removePushServiceBinding(mServerConn);
		unbindService(mServerConn);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level to the note list.
			Intent upIntent = new Intent(this, NoteListActivity.class);
			NavUtils.navigateUpTo(this, upIntent);
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Called by NoteEditFragment once an edit completes; it returns to the note list just as the
	 * Up button does.
	 */
	@Override
	public void onItemEdited()
	{

		Intent upIntent = new Intent(this, NoteListActivity.class);
		NavUtils.navigateUpTo(this, upIntent);
	}
}
