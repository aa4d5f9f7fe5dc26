package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;

import timber.log.Timber;

/**
 * A fragment representing a single group. This fragment displays the
 * details of a group (name, private etc) and also let users add new
 * users to the group
 * <p>
 */
public class GroupDetailFragment extends Fragment {
	/**
	 * Log Debug Tag
	 */
	private static final String TAG = "GroupDetailFragment";
	/**
	 * The fragment argument representing the group that is being viewed.
	 */
	private Group mGroup;

	/**
	 * The User declared group name input textview
	 */
	private TextView groupName;
	/**
	 * The private checkbox
	 */
	private CheckBox isPrivateCheckBox;

	private UserGroupArrayAdapter groupAdapter;

	// user selected for adding to the group
	private User selectedUserForAdding;

	/**
	 * The fragment's current callback object.
	 */
	private Callbacks mCallbacks;

	private UserArrayAdapter mAdapter;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified when a new
	 * group has been created.
	 */
	public interface Callbacks {

		void onCreated();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
        public void onCreated() {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GroupDetailFragment() {
		super();
		mCallbacks = sDummyCallbacks;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("group")) {
			mGroup = (Group) getArguments().getParcelable("group");
			if (mGroup != null) {
				Timber.d("group is private: " + mGroup.isPrivate);
			}
		}
		if (mGroup == null) {
			// we need to add a save option for new group
			setHasOptionsMenu(true);
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		if (mGroup == null) {
			rootView = inflater.inflate(R.layout.fragment_new_group, container,
					false);
			// get the group name input box
			groupName = ((TextView) rootView
					.findViewById(R.id.groupDetailGroupName));
		} else {
			rootView = inflater.inflate(R.layout.fragment_group_detail,
					container, false);
			// setup the adapter and view for adding user to the group
			mAdapter = new UserArrayAdapter(getActivity(),
					R.layout.add_user_to_group_autocomplete,
					android.R.id.text1);
			// get the autocomplete input box and attach the loaded
			// userarray list
			final AutoCompleteTextView textView = (AutoCompleteTextView) rootView
					.findViewById(R.id.groupDetailAutocomplete);
			textView.setAdapter(mAdapter);
			textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// get the selected item
					selectedUserForAdding = mAdapter.getItem(position);
					Timber.d("selected user: "
							+ selectedUserForAdding.fullName);
				}
			});
			textView.setValidator(new AutoCompleteTextView.Validator() {
				@Override
				public boolean isValid(CharSequence text) {
					// check if the text corresponds to any item from the
					// list
					if (text != null && text.length() > 0) {
						for (int i = 0; i < mAdapter.getCount(); i++) {
							Timber.d("validating: "
									+ text
									+ " against "
									+ mAdapter.getItem(i).fullName);
							if (text.toString().equals(
									mAdapter.getItem(i).fullName)) {
								if (selectedUserForAdding == null
										|| !text.toString().equals(selectedUserForAdding.fullName)) {
									selectedUserForAdding = mAdapter.getItem(i);
								}
								return true;
							}
						}
						return false;
					}
					return false;
				}

				@Override
				public CharSequence fixText(CharSequence invalidText) {
					selectedUserForAdding = null;
					return null;
				}
			});

			// setup the list of user in group
			groupAdapter = new UserGroupArrayAdapter(getActivity(),
					R.layout.group_user_list_item, R.id.userListItemUserName,
					mGroup);
			ListView userList = (ListView) rootView
					.findViewById(R.id.groupDetailUserList);
			userList.setAdapter(groupAdapter);
			// setup an event click to add the user
			View addUserButton = rootView
					.findViewById(R.id.groupDetailAddUserButton);
			addUserButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// perform the validation on the text to check if it is a
					// valid user
					if (textView.getText().length() == 0) {
						selectedUserForAdding = null;
					}
					textView.performValidation();
					if (selectedUserForAdding != null) {
						// send the addition request and show the user in the group
						Timber.d("adding user: "
								+ selectedUserForAdding.fullName);
						ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
						actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", mGroup.name);
						actionReplaceableItems.getStorageForOthers().put("${USERFULLNAME}", selectedUserForAdding.fullName);
						String cmd = String
								.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB30_30&ChatRoomId=%s&UserIdToBeAdded=%s&cgo.log=User ${USERFULLNAME} addition to group ${GROUPTITLE}',0,0,'User ${USERFULLNAME} addition to group ${GROUPTITLE}')",
										mGroup.id,
										selectedUserForAdding.id);
                        cmd = VariableResolver.getInstance().resolveVariables(cmd, VariablesPool.getInstance());
						VirtualMachine
                                .getVMExecutionContext()
                                .executeAction("", cmd, actionReplaceableItems);

						groupAdapter.add(selectedUserForAdding);
						// to clear out the text
						textView.setText("");
						selectedUserForAdding = null;
					} else {
						// inform user that no user was selected
						Timber.d("no user selected to add");

					}
				}
			});
		}
		isPrivateCheckBox = ((CheckBox) rootView
				.findViewById(R.id.groupDetailPrivate));
		if (mGroup != null) {
			isPrivateCheckBox.setChecked(mGroup.isPrivate);
			// check for private-ness checkbox
			isPrivateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Timber.d("setting group private: " + isChecked);
                    String statusAsString = isChecked ? "1" : "0";
                    ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                    actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", mGroup.name);
                    String cmd = String
                            .format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB35_33&ChatRoomId=%s&IsPrivate=%s&cgo.log=Change access level of group ${GROUPTITLE} to %s',0,0,'Change access level of group ${GROUPTITLE} to %s')",
                                mGroup.id, statusAsString,
                                statusAsString,
                                statusAsString);
                    cmd = VariableResolver.getInstance().resolveVariables(cmd, VariablesPool.getInstance());
                    VirtualMachine.getVMExecutionContext().executeAction("",
                            cmd, actionReplaceableItems);
                    mGroup.isPrivate = isChecked;
                }
            });
		}
		return rootView;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
		if (mAdapter != null) {
			mAdapter.cleanup();
		}
		if (groupAdapter != null) {
			groupAdapter.cleanup();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			if (mGroup == null) {
				// this is save action
				Timber.d("adding group and closing");
				if (groupName.getText().toString().trim()
						.equalsIgnoreCase("")
						|| groupName.getText().toString().trim()
								.equalsIgnoreCase(" ")
						|| groupName.getText().toString().length() == 0) {
					// invalid title
					groupName.setError(getString(R.string.INCORRECT_GROUP_NAME));
					groupName.requestFocus();
				} else {
					// create group
                    String title = "";
                    if (groupName.getText() != null && groupName.getText().length() > 0) {
                        title = groupName.getText().toString();
                    }
                    ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                    actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", title);
                    String cmd = String
							.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB28_26&under=0&title=${GROUPTITLE}&isPrivate=%s&cgo.log=Create Group ${GROUPTITLE}',0,0,'Create Group ${GROUPTITLE}')",
									isPrivateCheckBox.isChecked()?"1":"0");
                            cmd = VariableResolver.getInstance().resolveVariables(cmd, VariablesPool.getInstance());
                    VirtualMachine.getVMExecutionContext().executeAction("",
                            cmd, actionReplaceableItems);
					mCallbacks.onCreated();
				}
			}
			break;

		default:
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Fragment#onCreateOptionsMenu(android.view.Menu,
	 * android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate a menu with "save" button if group is null
		if (mGroup == null) {
			inflater.inflate(R.menu.citrongogroups_detail_activity, menu);
		}
	}
}
