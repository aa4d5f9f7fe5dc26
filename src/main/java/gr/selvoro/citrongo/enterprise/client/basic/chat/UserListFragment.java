package gr.selvoro.citrongo.enterprise.client.basic.chat;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;
import gr.selvoro.citrongo.enterprise.client.basic.chat.data.UserArrayAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview.FlexibleImageView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

/**
 * A list fragment representing a list of Users. This fragment also supports tablet devices by allowing list items to be given an 'activated' state upon selection. This helps indicate which item is currently being viewed in a {@link ChatFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */

public class UserListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Only push broadcasts whose storage-path extra equals this value refresh the list.
     */
    private static final String mDbStorageUri = "db:DBCgo/D0_4545_DB41";

    /**
     * This is static, so it is shared by all instances and outlives the fragment. onCreate resets
     * it so onResume does not act on a user picked by an earlier instance.
     */
    static User userSelected = null;

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    int lastPosition;

    /**
     * getView compares each row against this to highlight the selected user in two-pane mode.
     */
    int position; // user selected position;

    private EditText searchBox;

    private BroadcastReceiver receiver;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item selections.
     */
    public interface Callbacks {

	/**
	 * Callback for when an item has been selected.
	 */
	public void onItemSelected(String userId, String userName);
    }

    private MyAdapter mAdapter;

    boolean mTwoPane = false;

    @Override
    public void onDestroy() {

	// The receiver is registered in onCreate, and this unregisters it on the same activity.
	getActivity().unregisterReceiver(receiver);

	super.onDestroy();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
	@Override
	public void onItemSelected(String userId, String userName) {
	}
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public UserListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	userSelected = null;

	IntentFilter filter = new IntentFilter();
	filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

	receiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {

		if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {

		    String storagePath = intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA");
		    if (mDbStorageUri.equals(storagePath)) {

			refreshPageContent();
		    }
		}
	    }
	};

	getActivity().registerReceiver(receiver, filter);

	mAdapter = new MyAdapter(getActivity());
	setListAdapter(mAdapter);
    }

    public void newRefresh() {
	// userSelected must not be null here; onResume checks that before calling.
	userSelected.hasNewMessages = false;
	mAdapter.notifyDataSetChanged();
    }

    public void refreshPageContent() {
	mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View rootView = inflater.inflate(R.layout.fragment_userlist, container, false);

	searchBox = (EditText) rootView.findViewById(R.id.userListSearchBox);
	searchBox.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty search text clears the filter
		if (s != null && s.length() > 0) {
		    filter(s.toString());
		} else {
		    // Empty or null text passes a null query, which clears the filter and shows every user
		    // again.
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

	getListView().setFastScrollEnabled(true);

	// Single choice is set for every layout, not only when setActivateOnItemClick(true) is called.
	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);

	// Activities containing this fragment must implement its callbacks.
	if (!(activity instanceof Callbacks)) {
	    // Attaching to a host that does not implement Callbacks fails at once, not at the first
	    // click.
	    throw new IllegalStateException("Activity must implement fragment's callbacks.");
	}

	mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
	super.onDetach();

	// Reset the active callbacks interface to the dummy implementation.
	mCallbacks = sDummyCallbacks;

	mAdapter.cleanup();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
	super.onListItemClick(listView, view, position, id);

	User user = mAdapter.getItem(position);
	userSelected = user;
	view.setSelected(true);

	// The host is cast to UserListActivity, so it must be that class and not just any Callbacks
	// implementer.
	if (((UserListActivity) getActivity()).isTwoPane()) {
	    mTwoPane = true;
	}

	this.position = position;

	if (user.hasNewMessages) {
	    // The %s becomes the user id through String.format. The ${CONFIG:...} placeholders are
	    // resolved afterwards by VariableResolver.
	    String sendAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB37_19&SenderUserId=%s&cgo.log=Mark Messages as Read',0,0,'Mark Messages as Read')";
	    sendAction = String.format(sendAction, user.id);
	    sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());
	    VirtualMachine.getVMExecutionContext().executeAction("", sendAction, null);
	    // The flag is cleared locally right after sending, so the row redraws without the unread
	    // overlay.
	    user.hasNewMessages = false;
	    mAdapter.notifyDataSetChanged();
	}

	/* get message sender user Id and user name here */
	mCallbacks.onItemSelected(user.id, user.fullName);
    }

    @Override
    public void onResume() {

	super.onResume();

	if (userSelected != null) {
	    newRefresh();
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
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
	// When setting CHOICE_MODE_SINGLE, ListView will automatically
	// give items the 'activated' state when touched.
	getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {

	if (position == ListView.INVALID_POSITION) {
	    // INVALID_POSITION unchecks the previously activated row instead of checking a new one.
	    getListView().setItemChecked(mActivatedPosition, false);
	} else {
	    getListView().setItemChecked(position, true);
	}

	mActivatedPosition = position;
    }

    public void filter(String query) {
	mAdapter.getFilter().filter(query);
    }

    public void showSearchBox() {
	searchBox.setVisibility(View.VISIBLE);
    }

    class MyAdapter extends UserArrayAdapter {

	public MyAdapter(Context context) {
	    super(context, R.layout.userlist_item, R.id.userListUserName);
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    // A fresh row is inflated on every call, so preview and date stay at the layout defaults
	    // when a user has no last message.
	    View row = getActivity().getLayoutInflater().inflate(R.layout.userlist_item, null);

	    User user = getItem(position);

	    TextView userName = (TextView) row.findViewById(R.id.userListUserName);

	    ImageView stateImg = (ImageView) row.findViewById(R.id.userListState);

	    FlexibleImageView userPic = (FlexibleImageView) row.findViewById(R.id.userListUserPic);

	    TextView bodyPreview = (TextView) row.findViewById(R.id.userListPreviewbody);

	    TextView lastMessageDate = (TextView) row.findViewById(R.id.userListUserDate);

	    // Preview and date are set only when both body and date exist.
	    if (user.lastMessageBody != null && user.lastMessageDate != null) {

		bodyPreview.setText(user.lastMessageBody);

		// The "{dt}" prefix is stripped before the date string is formatted.
		String lastMesgTime = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(user.lastMessageDate, "{dt}"), 7);

		lastMessageDate.setText(lastMesgTime);
	    }

	    userName.setText(user.fullName);

	    // Any state other than ONLINE or IDLE shows the offline icon.
	    switch (user.state) {
	    case ONLINE:
		stateImg.setImageResource(android.R.drawable.presence_online);
		break;

	    case IDLE:
		stateImg.setImageResource(android.R.drawable.presence_away);
		break;

	    default:
		stateImg.setImageResource(android.R.drawable.presence_offline);
		break;
	    }

	    if (user.avatarUrl != null) {
		// Load the avatar through the server's image service
		String imageurl = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + user.avatarUrl;

		// Placeholders in the image-service URL are resolved first. The avatar URL is appended
		// unchanged.
		String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());
		userPic.setImageSource(loadPath);
	    } else {
		userPic.setImageResource(R.drawable.userlist_user);
	    }

	    if (mTwoPane) {

		// This must run before the overlay check below. Clearing the flag here hides the unread
		// overlay on the row currently open in two-pane mode.
		if (UserListFragment.this.position == position) {
		    row.setBackgroundColor(0xFFC4ECF5);
		    user.hasNewMessages = false;
		} else {
		    row.setBackgroundColor(Color.WHITE);
		}
	    }

	    View overlay = row.findViewById(R.id.overlayUserPic);
	    if (user.hasNewMessages) {

		overlay.setVisibility(View.VISIBLE);
		overlay.invalidate();
		userName.setTypeface(null, Typeface.BOLD);
	    } else {
		overlay.setVisibility(View.INVISIBLE);
		userName.setTypeface(null, Typeface.NORMAL);
	    }

	    return row;
	}

    }

}
