package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * A list fragment representing a list of Groups. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in the
 * detail pane.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class GroupListFragment extends ListFragment implements DataConsumer {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Group group) {
		}
	};
	private static final String TAG = "GroupListFragment";
	private DataProvider mDataProvider;
	private BroadcastReceiver receiver;
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Data provider pointing to local cache
	 */
	private String mDbStorageUri = "db:DBCgo/D0_4545_DB25";
	private String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ ";
	private String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB25&cgo.fpo=1";
	private String mDataMap = "Rm_Id:Rm_Id,Rm_Parent:Rm_Parent,Rm_Title:Rm_Title,Rm_Description:Rm_Description,Rm_LastPost_By:Rm_LastPost_By,Rm_LastPost_ByFullName:Rm_LastPost_ByFullName,Rm_LastPost_At:Rm_LastPost_At,Rm_Create_By:Rm_Create_By,Rm_Create_ByFullName:Rm_Create_ByFullName,Rm_Create_At:Rm_Create_At,Rm_Deleted:Rm_Deleted,Rm_UpdateDate:Rm_UpdateDate,Rm_Ausr_Id:Rm_Ausr_Id,Rm_IsPrivate:Rm_IsPrivate,Rm_IsCreator:Rm_IsCreator,Rm_Logged_FullName:Rm_Logged_FullName,PostedFromServer:PostedFromServer,Unread:Unread,LoggedHasAvatar:LoggedHasAvatar,LoggedAvatarUrl:LoggedAvatarUrl,total_posts:total_posts";
	private MyAdapter mAdapter;
	boolean mTwoPane = false;
	int position;
	private EditText searchBox;
	private Handler _delayedCallHandler = new Handler() {
		/*
		 * handleMessage() defines the operations to perform when the Handler
		 * receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message inputMessage) {
			// refresh our data
			refreshPageContent(false);
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GroupListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new MyAdapter(getActivity());
		setListAdapter(mAdapter);

		// Begin fetching Data from provider
		initialiseContentProviders();
		refreshPageContent(false);

		// register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())
						&& mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
					Timber.d("received broadcast push intent for group list, refreshing now!");
					refreshPageContent(true);
				}
			}
		};

		getActivity().registerReceiver(receiver, filter);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grouplist, container, false);
		searchBox = (EditText) rootView.findViewById(R.id.groupListSearchBox);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0) {
					filter(s.toString());
				} else {
					filter(null);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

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
	public void onDestroy() {

		getActivity().unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		if (((GroupListActivity) getActivity()).isTwoPane()) {
			mTwoPane = true;
		}

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		Group group = mAdapter.getItem(position);
		this.position = position;
		mCallbacks.onItemSelected(group);

		// Update group as seen
		String sendAction = String.format(
				"cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB45_23&ChatRoomId=%s&cgo.log=Update of last visit to group %s',0,0,'Update of last visit to group %s')",
				group.id, encodeForAction(group.name), encodeForAction(group.name));

		sendAction += ";cgo:update(True,db:DBCgo/D0_4545_DB25,'[Rm_Id]=_iris_apos;" + group.id
				+ "_iris_apos;',Unread:0)";

		sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());

		VirtualMachine.getVMExecutionContext().executeAction("", sendAction, null);

		_delayedCallHandler.removeMessages(0);
		_delayedCallHandler.sendEmptyMessageDelayed(0, 2000); // refresh the list shortly after

		BadgeCounter.getInstance().countUnreadGroupMessages();
	}

	private static String encodeForAction(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Group group);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshPageContent(true);
			break;
		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!((GroupListActivity) getActivity()).getEditMode()) {
			inflater.inflate(R.menu.citrongogroups_list_activity, menu);
		}
	}

	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

		Timber.d("getting group list");
		Timber.d(data == null ? "data is null" : "data is not null");

		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		// Check if we have data and update lists
		if (data != null && data.hasDataForInsertion()) {

			// clear the list, as we repopulate it
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();

			Timber.d("dataAvailableFromProvider:received " + String.valueOf(data.getDataForInsertion().size()) + " items");

			for (ContentValues dataItem : data.getDataForInsertion()) {

				if (CompilationConfiguration.isDataSetLoggingEnabled()) {
					// dump the contents of this field
					for (Map.Entry<String, Object> entry : dataItem.valueSet()) {
						Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
					}
				}

				String createdBy = dataItem.getAsString("Rm_Create_ByFullName");

				//
				// Convert creation date string to a formatted date
				//
				// Strip the "{dt}" prefix
				String creationDate = StringUtils.removeStart(dataItem.getAsString("Rm_Create_At"), "{dt}");
				// format 7 gives relative wording, format 4 a full date for older entries
				String createdByDate = DateTimeFormatter.getInstance().formatDateTime(creationDate, 7);
				if (StringUtils.equalsIgnoreCase("older", createdByDate)) {
					createdByDate = DateTimeFormatter.getInstance().formatDateTime(creationDate, 4);
				}

				String lastPostBy = dataItem.getAsString("Rm_LastPost_ByFullName");
				// "{null}" comes back when there are no posts in the group
				if ("{null}".equals(lastPostBy)) {
					lastPostBy = null;
				}

				// create the new group
				Group group = new Group(dataItem.getAsString("Rm_Id"), dataItem.getAsString("Rm_Title"), dataItem
						.getAsInteger("Unread") == 1, lastPostBy, new Date(Long.parseLong(StringUtils.removeStart(
						dataItem.getAsString("Rm_UpdateDate"), "{dt}"))),
				// Is creator of group
						dataItem.getAsInteger("Rm_IsCreator") != 0,
						// private or public
						dataItem.getAsInteger("Rm_IsPrivate") != 0,

						// created by
						createdBy,

						// created by date
						createdByDate);

				mAdapter.add(group);
			}

			// sort
			mAdapter.sort(Group.unreadComparator);
			mAdapter.sort(Group.dateComparator);
			// pass new data to list to refresh display
			mAdapter.notifyDataSetChanged();
			mAdapter.setNotifyOnChange(true);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// data provider methods
	// //////////////////////////////////////////////////////////////////////////
	private void initialiseContentProviders() {
		String resolvedDataSourceURL = null;

		// resolve variables for data provider
		resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL,
				VariablesPool.getInstance());

		// resolve database for data provider
		mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);

		if (mDataProvider != null) {
			mDataProvider.setOwner("chatpage");
			mDataProvider.registerConsumer(this);

			DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			mDataProvider.registerMapper(datamapper);
		}
	}

	/**
	 * Refresh the UI with latest data. If "engageServerFetch" is true, make a
	 * request to server in order to yet fetch a new Data set
	 * 
	 * @param engageServerFetch
	 *            - indicates if refresh should be getting Data from server (if
	 *            not exist locally)
	 */
	public void refreshPageContent(boolean engageServerFetch) {

		if (mDataProvider != null) {

			// resolve the query for the data storage
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(mDbSelect,
					VariablesPool.getInstance());

			String resolvedextraParameters = null;
			// resolve any extra parameters
			if (mDataProvider.hasExtraParameters()) {
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(
						mDataProvider.getExtraParameters(), VariablesPool.getInstance());
			}

			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}

			// Fetch data from provider
			mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, engageServerFetch);
			mAdapter.notifyDataSetChanged();
		}
	}

	class MyAdapter extends ArrayAdapter<Group> {
		public MyAdapter(Context context) {
			super(context, R.layout.groupview_listentry, R.id.groupListGroupName);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Group group = getItem(position);

			TextView lastPostDate = (TextView) view.findViewById(R.id.groupListLastPostDate);
			TextView lastPostBy = (TextView) view.findViewById(R.id.groupListLastPostBy);
			TextView groupName = (TextView) view.findViewById(R.id.groupListGroupName);
			ImageView groupPic = (ImageView) view.findViewById(R.id.groupPic);

			// load appropriate group image
			if (group.isMine && group.isPrivate) {
				// load group image of owner of private group
				groupPic.setImageResource(R.drawable.group_private_owner_icon);
			} else {
				if (group.isPrivate) {
					// load group image of private group
					groupPic.setImageResource(R.drawable.group_private_icon);
				} else {
					groupPic.setImageResource(R.drawable.group_new_icon);
				}
			}

			// last posted - date
			if (group.lastPostBy == null) {
				lastPostBy.setText("");
				lastPostBy.setVisibility(View.GONE);
				lastPostDate.setVisibility(View.GONE);
				lastPostDate.setText("");
			} else {
				lastPostBy.setText(group.lastPostBy);
				lastPostBy.setVisibility(View.VISIBLE);
				lastPostDate.setVisibility(View.VISIBLE);
				// format post date
				String strDate = DateTimeFormatter.getInstance().formatDateTime(group.lastPostDate.getTime(), 7);
				if (StringUtils.equalsIgnoreCase("older", strDate)) {
					strDate = DateTimeFormatter.getInstance().formatDateTime(group.lastPostDate.getTime(), 4);
				}
				lastPostDate.setText(strDate);
			}

			View overlay = view.findViewById(R.id.overlayGroupPic);
			// 2 pane support for click feedback
			if (mTwoPane) {
				if (position == GroupListFragment.this.position) {
					view.setBackgroundColor(0xFFC4ECF5);
					group.hasUnreadMessages = false; // in case it had unread messages, do not show bold as they will be marked as read 
				} else {
					view.setBackgroundColor(Color.WHITE);
				}
			}

			if (group.hasUnreadMessages) {
				overlay.setVisibility(View.VISIBLE);
				overlay.invalidate();
				groupName.setTypeface(null, Typeface.BOLD);
			} else {
				overlay.setVisibility(View.INVISIBLE);
				// remove bold
				groupName.setTypeface(null, Typeface.NORMAL);
			}

			return view;
		}

	}

	public void filter(String query) {
		Timber.d("group list fragment filtering:" + query);
		mAdapter.getFilter().filter(query);
	}

	public void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
	}
}
