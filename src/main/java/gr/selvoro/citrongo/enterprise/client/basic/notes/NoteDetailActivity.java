package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;

/**
 * An activity representing a single Note detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link NoteDetailFragment}.
 */
public class NoteDetailActivity extends BaseSherlockFragmentActivity implements NoteDetailFragment.Callbacks {
    /**
     * This same instance is passed to both bindService and unbindService, and is the key for
     * registering and removing the push binding.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        /*
         * (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GlobalApplicationContext.addPushServiceBinding(mServerConn, NoteDetailActivity.this);
        }

        /*
         * (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the service connection drops. It removes the
            // registration added in onServiceConnected.
            GlobalApplicationContext.removePushServiceBinding(mServerConn);
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Set the layout
         */
        this.setContentView(R.layout.activity_note_detail);
        /*
         * For the details activity we don't need to show the 'Home' icon
         */
        this.getActionBar().setDisplayShowHomeEnabled(false);
        /*
         * Add this current activity in the current stack so later we can remove it when user logs out
         */
        GlobalApplicationContext.addCurrentActivityToStack(this);
        // On recreation the fragment manager restores the fragment added earlier, so adding
        // another here would stack a duplicate detail fragment.
        if (savedInstanceState == null) {
            /*
             * Create the detail fragment and add it to the activity using a fragment transaction.
             * NOTE: Adding the Parcelable in the arguments
             */
            Bundle arguments = new Bundle();
            // The note from the launching intent is forwarded as-is under the same "note" key.
            arguments.putParcelable("note", this.getIntent().getParcelableExtra("note"));
            /*
             * Create the new fragment
             */
            NoteDetailFragment fragment = new NoteDetailFragment();
            // Arguments must be set before the fragment is added; setting them on an active
            // fragment throws IllegalStateException.
            fragment.setArguments(arguments);
            // The commit is asynchronous, so the fragment is attached after this method returns.
            getFragmentManager().beginTransaction().add(R.id.note_detail_container, fragment).commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        /*
         * Bind to the synchronization service
         */
        this.bindService(new Intent(this, PushSynchronizationService.class), this.mServerConn,
                Context.BIND_AUTO_CREATE);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The clipboard is cleared on pause, stop and destroy, so it is empty whenever this screen
        // is not in the foreground. onResume puts the text back.
        super.onPause();
        /*
         * Clear clip board
         */
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        /*
         * Clear clip board
         */
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // This undoes the clearing done in onPause and onStop.
        super.onResume();
        /*
         * Restore clip board text
         */
        ClipboardSecurity.getInstance().restoreClipBoardText();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*
         * Clear clip board
         */
        ClipboardSecurity.getInstance().clearClipBoard();
        /*
         * Remove this activity from the current stack
         */
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
        /*
         * Unbind the listener
         */
        GlobalApplicationContext.removePushServiceBinding(this.mServerConn);
        this.unbindService(this.mServerConn);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Home/Up item goes explicitly to the note list rather than back through the task
            // stack.
            case android.R.id.home:
                /*
                 * This ID represents the Home or Up button.
                 * Use NavUtils to navigate up one level in the application structure.
                 */
                NavUtils.navigateUpTo(this, new Intent(this, NoteListActivity.class));
                return true;
        }
        // Any other item is left to the base activity.
        return super.onOptionsItemSelected(item);
    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /*
         * Menu
         */
        super.onPrepareOptionsMenu(menu);
        // findItem returns null for an id the menu lacks, so the inflated menu must contain all
        // five ids used below or this throws NullPointerException.
        MenuItem menuItem = null;
        /*
         * Show the search
         */
        menuItem = menu.findItem(R.id.menu_search);
        menuItem.setVisible(true);
        menuItem.setEnabled(true);
        /*
         * Show the new one +
         */
        menuItem = menu.findItem(R.id.menu_new);
        menuItem.setVisible(true);
        menuItem.setEnabled(true);
        /*
         * Show the refresh
         */
        menuItem = menu.findItem(R.id.menu_refresh);
        menuItem.setVisible(true);
        menuItem.setEnabled(true);
        /*
         * Hide the cancel
         */
        menuItem = menu.findItem(R.id.menu_cancel_new_one);
        // The cancel and done items are hidden and disabled on this screen.
        menuItem.setVisible(false);
        menuItem.setEnabled(false);
        /*
         * Hide the done
         */
        menuItem = menu.findItem(R.id.menu_done_new_one);
        menuItem.setVisible(false);
        menuItem.setEnabled(false);
        /*
         * All done
         */
        return true;
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.notes.NoteDetailFragment.Callbacks#onItemEdit(gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note)
     */
    @Override
    public void onItemEdit(Note note) {
        /*
         * Build the open note activity Intent
         */
        Intent editIntent = new Intent(this, NoteEditActivity.class);
        /*
         * Pass the note as a parcelable extra
         */
        editIntent.putExtra("note", note);
        /*
         * Launch the activity
         */
        this.startActivity(editIntent);
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.notes.NoteDetailFragment.Callbacks#onNoteDeleted()
     */
    @Override
    public void onNoteDeleted() {
        // Closes the detail screen once its note is deleted, so a removed note is not left on
        // display.
        this.finish();
    }
}
