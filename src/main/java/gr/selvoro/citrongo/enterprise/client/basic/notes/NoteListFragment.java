/*
 * Lists the notes of one folder, narrows them with a search box, and reports taps and the new-note
 * action to the host activity through Callbacks. setFolder creates a DataProvider from the
 * resolved source URL and storage URI, registers this fragment as its consumer, and then calls
 * refreshPageContent. That method puts the folder id into the select query and asks the provider
 * to fetch. dataAvailableFromProvider receives the rows and replaces the adapter's contents. A
 * receiver registered in onCreate and removed in onDestroy refreshes again when a push names this
 * fragment's storage URI; before setFolder runs there is no provider, so such refreshes do
 * nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.ProgressListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.NotesFolder;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * A list fragment representing a list of notes. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NoteListFragment extends ProgressListFragment implements DataConsumer {
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	//
	private MyAdapter mAdapter;
	/**
	 * Folder whose notes are shown; set by setFolder, read by refreshPageContent for the query and
	 * handed to the host with new notes.
	 */
	private NotesFolder mFolder;
	/**
	 * Assigned in onCreateView, so showSearchBox must not run before the view exists.
	 */
	private EditText searchBox;
	/**
	 * Created and registered on the activity in onCreate and unregistered in onDestroy; the two
	 * calls must stay paired.
	 */
	private BroadcastReceiver receiver;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Note note, NotesFolder folder);

		/**
		 * Called after the fragment itself starts a reload from the refresh menu item.
		 */
		public void refresh();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Note note, NotesFolder folder) {
		}

		@Override
		public void refresh() {
		}
	};

	/**
	 * Binds each note to three views of note_list_item; super.getView inflates or reuses the row
	 * before the texts are set.
	 */
	class MyAdapter extends ArrayAdapter<Note> {

		public MyAdapter(Context context) {
			// ArrayAdapter writes each item's toString into text1, so that id must name a TextView
			// in the row layout.
			super(context, R.layout.note_list_item, R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Note note = getItem(position);

			TextView subject = (TextView) view.findViewById(R.id.text1);
			TextView date = (TextView) view.findViewById(R.id.noteListNoteDate);

			// Shows only the time when the note was posted on the same day as now, otherwise only
			// the date, both in MEDIUM style.
			String strDate = DateUtils.formatSameDayTime(note.date.getTime(), new Date().getTime(), DateFormat.MEDIUM, DateFormat.MEDIUM).toString();
			date.setText(strDate);

			TextView body = (TextView) view.findViewById(R.id.taskBodyLine);
			body.setText(note.text);

			// Overwrites the text that super.getView put into text1.
			subject.setText(note.subject);

			return view;
		}
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NoteListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is built in onCreate, before onCreateView, so the search listener and the
		// data callback always find it.
		mAdapter = new MyAdapter(getActivity());
		setListAdapter(mAdapter);

		setHasOptionsMenu(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {
					// Refreshes only for pushes whose storage extra equals this fragment's URI; a
					// missing extra gives null and fails the equals.
					if (mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
						Timber.d("received broadcast push intent, refreshing");
						// Passes false for includeRdatasource, while setFolder and the refresh
						// menu item pass true.
						refreshPageContent(false);
					}
				}
			}
		};
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notelist, container, false);

		searchBox = (EditText) rootView.findViewById(R.id.noteListSearchBox);
		searchBox.addTextChangedListener(new SimpleTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text filters the list; empty text clears the filter and forces a
				// redraw.
				if (s != null && s.length() > 0) {
					filter(s.toString());
				}
				else {
					filter(null);
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setEmptyText(R.string.empty_list_notes);
		// The list is shown at once; loading progress appears in the activity's indeterminate
		// progress bar instead.
		setListShown(true);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Fails at attach time rather than at the first callback.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Unlike the new-note action, a tapped note is reported with a null folder.
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(mAdapter.getItem(position), null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only real positions are saved, so the restore step in onViewCreated never sees
		// INVALID_POSITION.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			// INVALID_POSITION unchecks the row that was activated before, not the invalid index.
			getListView().setItemChecked(mActivatedPosition, false);
		}
		else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Timber.d("menu item selected: " + item.toString());

		boolean handled = false;

		if (item.getItemId() == R.id.menu_new) {
			// An empty note with id "-1", dated now, is handed over with the current folder.
			Note note = new Note("-1", new Date(), "", "", "");
			mCallbacks.onItemSelected(note, mFolder);
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_refresh) {
			// true also includes the remote source, unlike the push-triggered refresh.
			refreshPageContent(true);
			mCallbacks.refresh();
		}

		return handled;
	}

	@Override()
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.citrongonotes_main_activity, menu);
	}

	/*
	 * Data Provider required methods
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		Timber.d("getting notes list");
		Timber.d(data == null ? "data is null" : "data is not null");

		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		if (data != null) {
			if (data.hasDataForInsertion()) {
				// Notifications are off so that clear and each add don't redraw; a single notify
				// follows the loop.
				mAdapter.setNotifyOnChange(false);
				// Each delivery replaces the list rather than merging into it.
				mAdapter.clear();
				Timber.d("count after clear: " + mAdapter.getCount());

				for (ContentValues dataItem : data.getDataForInsertion()) {
					Timber.d("dataItem");
					// Per-field logging only when the build configuration enables it.
					if (CompilationConfiguration.isDataSetLoggingEnabled()) {
						for (Map.Entry<String, Object> entry : dataItem.valueSet()) {
							Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
						}
					}

					// The "{dt}" prefix is stripped and the rest parsed as epoch milliseconds,
					// e.g. "{dt}5000" gives 5000, a Date five seconds after the epoch; non-numeric
					// text makes Long.parseLong throw and stops the loop with the list partly
					// filled.
					mAdapter.add(new Note(dataItem.getAsString("_Id"),
							new Date(Long.parseLong(StringUtils.removeStart(dataItem.getAsString("_postedDate"), "{dt}"))),
							dataItem.getAsString("_subject"),
							dataItem.getAsString("_BodyText"),
							dataItem.getAsString("_BodyHTML")));
					Timber.d("count after add: " + mAdapter.getCount());
				}
				mAdapter.notifyDataSetChanged();
				// Restores notify-on-change so that later adapter changes redraw on their own.
				mAdapter.setNotifyOnChange(true);

				Timber.d("count: " + mAdapter.getCount());
				Timber.d("count: " + getListAdapter().getCount());
			}
		}
	}

	private void initialiseContentProviders() {
		// Variables in the URL are resolved against the global pool before the provider is made.
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL, VariablesPool.getInstance());
		// A null provider leaves nothing registered, and refreshPageContent then does nothing.
		mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);

		if (mDataProvider != null) {
			mDataProvider.setOwner("chatpage");
			// Results for this provider arrive in dataAvailableFromProvider.
			mDataProvider.registerConsumer(this);

			// initialise the explicitly declared data mapper
			DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			mDataProvider.registerMapper(datamapper);
		}
	}

	void refreshPageContent(boolean includeRdatasource) {

		// Needs mFolder set; its id fills the %s with single quotes doubled, e.g. a'b becomes
		// a''b, so the quoted SQL literal stays intact.
		if (mDataProvider != null) {

			// get the select string
			String dbSelectQuery = String.format(mDbSelect, String.valueOf(mFolder.id).replace("'", "''"));

			// resolve variables and general database magic
			dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());

			// resolve variables
			String resolvedextraParameters = null;
			// Extra parameters are resolved only when the provider has them; otherwise null is
			// passed.
			if (mDataProvider.hasExtraParameters()) {
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(),
						VariablesPool.getInstance());
			}

			if (getActivity() != null) {
				// The bar is hidden again in dataAvailableFromProvider; the null check covers
				// refreshes that run while no activity is attached.
				getActivity().setProgressBarIndeterminateVisibility(true);
			}

			mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
		}
	}

	/*
	 * Data loading properties
	 */
	private String mDbStorageUri = "db:DBCgo/D0_11499_DB30";
	/**
	 * Has one %s slot, filled with the folder id, and orders the newest notes first.
	 */
	private String mDbSelect = "select  _Id,_subject,_from,_postedDate,_folderId,_hasAttachments,_importance,_isRead,_BodyText from ^!^!^TBLNAME^!^!^ where _folderId='%s'  order by _postedDate DESC";
	private DataProvider mDataProvider;
	private String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB30&cgo.fpo=1";
	private String mDataMap = "_Id:_Id,_subject:_subject,_from:_from,_postedDate:_postedDate,_folderId:_folderId,_hasAttachments:_hasAttachments,AttachmentsCount:AttachmentsCount,_importance:_importance,_isRead:_isRead,_BodyText:_BodyText,_BodyHTML:_BodyHTML";

	/**
	 * Builds a fresh provider on each call before refreshing, because refreshPageContent uses the
	 * provider.
	 */
	public void setFolder(NotesFolder item) {
		mFolder = item;

		initialiseContentProviders();
		refreshPageContent(true);
	}

	public void filter(String query) {
		Timber.d("filtering notes: " + query);
		// ArrayAdapter filters asynchronously and publishes the result itself; a null query clears
		// the filter.
		mAdapter.getFilter().filter(query);
	}

	public void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// List mode shows search, new and refresh and hides the editing items; each findItem
		// result is used without a null check, so the inflated menu must contain all seven ids.
		super.onPrepareOptionsMenu(menu);

		MenuItem item;

		item = menu.findItem(R.id.menu_search);
		item.setVisible(true);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_new);
		item.setVisible(true);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_refresh);
		item.setVisible(true);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_cancel_new_one);
		item.setVisible(false);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_done_new_one);
		item.setVisible(false);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_edit_new_one);
		item.setVisible(false);
		item.setEnabled(false);

		item = menu.findItem(R.id.menu_delete_new_one);
		item.setVisible(false);
		item.setEnabled(false);
	}

	/**
	 * Returns the URI that push broadcasts are compared against.
	 */
	public String getDbStorageUri() {
		return mDbStorageUri;
	}
}
