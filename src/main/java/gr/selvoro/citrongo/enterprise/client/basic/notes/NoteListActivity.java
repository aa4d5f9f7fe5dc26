package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.ApplicationInstanceDetector;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.NotesFolder;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import timber.log.Timber;

/**
 * An activity representing a list of Notes. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link NoteDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link NoteListFragment} and the item details
 * (if present) is a {@link NoteDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link NoteListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class NoteListActivity extends BaseSherlockFragmentActivity implements NoteListFragment.Callbacks,
        NoteDetailFragment.Callbacks, NoteEditFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    private BroadcastReceiver receiver;

    private NoteListFragment listFragment;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.activity_note_list);

        GlobalApplicationContext.addCurrentActivityToStack(this);

        listFragment = new NoteListFragment();
        getFragmentManager().beginTransaction().replace(R.id.note_list, listFragment).commit();

        if (findViewById(R.id.note_detail_container) != null) {
            // The detail container view is present only in large-screen
            // layouts; if it is present, the activity is in two-pane mode.
            mTwoPane = true;
        }

        ActionBar actionBar = getActionBar();

        // setup the action bar
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        mSpinnerAdapter = (new NotesFolderAdapter(
                actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1));
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });

        actionBar.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                Timber.d("changing folder");
                listFragment = new NoteListFragment();
                getFragmentManager().beginTransaction().replace(R.id.note_list, listFragment).commit();
                listFragment.setFolder(mSpinnerAdapter.getItem(itemPosition));
                return true;
            }
        });


    }


    /**
     * Callback method from {@link NoteListFragment.Callbacks}
     * indicating that the given note was selected.
     */
    @Override
    public void onItemSelected(Note note, NotesFolder folder) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putParcelable("note", note);
            Fragment fragment;
            if ("-1".equals(note.id)) {
                arguments = new Bundle();
                arguments.putString(NoteEditFragment.ARG_FOLDER_ID, folder.id);
                fragment = new NoteEditFragment();
                arguments.putParcelable("note", note);
                fragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .replace(R.id.note_detail_container, fragment)
                        .commit();

            } else {
                fragment = (NoteDetailFragment) new NoteDetailFragment();
            }
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(R.id.note_detail_container, fragment)
                    .commit();

        } else {

            Intent intent = null;

            if ("-1".equals(note.id)) {
                if (folder != null) {
                    intent = new Intent(this, NoteEditActivity.class);
                    intent.putExtra(NoteEditFragment.ARG_FOLDER_ID, folder.id);
                }

            } else {
                // Default one Note to show
                intent = new Intent(this, NoteDetailActivity.class);
            }

            if (intent != null) {
                intent.putExtra("note", note);
                startActivity(intent);
            }

        }
    }

    @Override
    public void onItemEdit(Note note) {
        if (mTwoPane) {
            // In two-pane mode, show the edit view in this activity by
            // replacing the detail fragment using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putParcelable("note", note);
            NoteEditFragment fragment = new NoteEditFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(R.id.note_detail_container, fragment)
                    .commit();

        } else {
            Intent editIntent = new Intent(this, NoteEditActivity.class);
            editIntent.putExtra("note", note);
            startActivity(editIntent);
        }
    }

    @Override
    public void onNoteDeleted() {
        if (mTwoPane) {
            // In two-pane mode, remove the detail fragment and refresh the list.
            getFragmentManager().beginTransaction()
                    .remove(getFragmentManager().findFragmentById(R.id.note_detail_container))
                    .commit();

            refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClipboardSecurity.getInstance().restoreClipBoardText();
        ApplicationInstanceDetector.applicationCameToForeground();

        if (null == receiver) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Refresh only when the push concerns the storage shown by the list
                    if (("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION").equals(intent.getAction()) &&
                            listFragment.getDbStorageUri().equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
                        Timber.d("received broadcast push intent, refreshing");
                        listFragment.refreshPageContent(false);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
            Context app = this.getApplicationContext();
            if (app != null) {
                this.getApplicationContext().registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, PushSynchronizationService.class), mServerConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    protected ServiceConnection mServerConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GlobalApplicationContext.addPushServiceBinding(mServerConn, NoteListActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GlobalApplicationContext.removePushServiceBinding(mServerConn);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
        GlobalApplicationContext.removePushServiceBinding(mServerConn);
        unbindService(mServerConn);
    }

    private NotesFolderAdapter mSpinnerAdapter;

    @Override
    protected void onPause() {
        super.onPause();
        mSpinnerAdapter.cleanup();

        if (null != receiver && this.getApplicationContext() != null) {
            this.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        ApplicationInstanceDetector.applicationWentInBackground();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    public void refresh() {
        NoteListFragment fragment = (NoteListFragment) getFragmentManager().findFragmentById(R.id.note_list);
        fragment.refreshPageContent(true);
        mSpinnerAdapter.refreshPageContent(true);
    }

    @Override
    public void onItemEdited() {
        if (mTwoPane) {
            // In two-pane mode, remove the edit fragment and refresh the list.
            getFragmentManager().beginTransaction()
                    .remove(getFragmentManager().findFragmentById(R.id.note_detail_container))
                    .commit();

            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_search:
                this.onSearchRequested();
                break;

            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MainDesktop.class));
                break;

            case R.id.menu_home:
                NavUtils.navigateUpTo(this, new Intent(this, MainDesktop.class));
                // falls through to the default handling

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onSearchRequested() {
        NoteListFragment fragment = (NoteListFragment) getFragmentManager().findFragmentById(R.id.note_list);
        fragment.showSearchBox();
        return true;
    }
}
