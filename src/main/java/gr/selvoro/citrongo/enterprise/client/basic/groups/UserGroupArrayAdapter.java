/*
 * Keeps an ArrayAdapter of a group's members, filled by a DataProvider that fetches from a remote
 * source into local storage and calls back dataAvailableFromProvider with the rows. The
 * constructor must create the provider before the first refresh, and each refresh fetches the
 * group's rows with a query. A broadcast receiver registered on the first refresh triggers a new
 * fetch when a push arrives for the same storage path. Each row's delete button asks for
 * confirmation, sends a removal action through the VirtualMachine and drops the user from the
 * list. cleanup() must be called to unregister the receiver.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview.FlexibleImageView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import timber.log.Timber;

/**
 * Lists the members of a group and lets them be removed from it
 */
public class UserGroupArrayAdapter extends ArrayAdapter<User> implements DataConsumer
{
	private static final String TAG = "UserGroupArrayAdapter";

	private BroadcastReceiver receiver;
	private DataProvider mDataProvider;
	
    /**
     * Storage path shared by the provider, the mapper and the push filter in onReceive; all three
     * must use the same value or pushes will not trigger a refresh.
     */
    private String mDbStorageUri = "db:DBCgo/D0_4545_DB31";
    /**
     * The %s is filled with mGroup.id by String.format; the table-name token goes through format
     * unchanged and is handed to resolveDbQuery.
     */
    private String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ where GroupId = %s ";
    /**
     * The ${CONFIG:...} placeholders are resolved once, in initialiseContentProviders.
     */
    private String mDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB31_28";
    /**
     * Comma-separated name:name pairs given to DataMapperFactory; here each column maps to a
     * column of the same name.
     */
    private String mDataMap = "GroupId:GroupId,UserId:UserId,UserFullName:UserFullName,IsGroupCreator:IsGroupCreator,PostedFromServer:PostedFromServer,OnlineStatusId:OnlineStatusId,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl";
   
    /**
     * Its id fills the select query and the removal action; its name goes into the removal log
     * text.
     */
    private Group mGroup;

    
    /**
     * Lists the members of the given group
     * 
     * @param context
     * @param resource
     * @param textViewResourceId
     * @param group
     */
    public UserGroupArrayAdapter(Context context, int resource, int textViewResourceId, Group group)
    {
        super(context, resource, textViewResourceId);
        mGroup = group;

        // Order matters: with mDataProvider still null, refreshPageContent would only register the
        // receiver and skip the fetch.
        initialiseContentProviders();
        refreshPageContent(false);
    }

    
    /**
     * Nulling the receiver after unregistering lets a later refreshPageContent register a fresh
     * one; without this call the receiver stays registered with the context.
     */
    public void cleanup()
	{
    	if (getContext() != null && receiver != null) {
    		getContext().unregisterReceiver(receiver);
    		receiver = null;
    	}
	}    

	
    @Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data)
	{
		Timber.d("getting user list");

		Timber.d(data == null ? "data is null" : "data is not null");
	
		// With null data or nothing to insert, the current list is kept as is rather than cleared.
		if (data != null && data.hasDataForInsertion())
		{
	    	// Turns off per-call notification so clear, each add and sort do not each redraw; a
	    	// single notifyDataSetChanged follows once the list is complete.
	    	setNotifyOnChange(false);
	
			clear();
	
			Timber.d("dataAvailableFromProvider received " + String.valueOf(data.getDataForInsertion().size()) + " itmes");
			
			for (ContentValues dataItem : data.getDataForInsertion()) {
	
		        if(CompilationConfiguration.isDataSetLoggingEnabled()) {
		            for (Map.Entry<String, Object> entry : dataItem.valueSet()) {
		                Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
		            }
		        }

		        // the group creator is not listed
		        if(dataItem.getAsInteger("IsGroupCreator") != 1) 
		        {
		        	// convert state 
		        	User.State state;
		        	// OnlineStatusId 0 gives ONLINE, 2 gives IDLE, and any other value, such as 1,
		        	// gives OFFLINE.
		        	switch(dataItem.getAsInteger("OnlineStatusId")) {
		        		case 0: state = User.State.ONLINE; break;
		        		case 2: state = User.State.IDLE; break;
		        		default: state = User.State.OFFLINE; break;
		        	}
		        	
		        	// check whether there is an avatar url
		        	String avatarUrl = null;
		        	// With HasAvatar 0 the url stays null, and getView then shows the built-in
		        	// userlist_user drawable.
		        	if(dataItem.getAsInteger("HasAvatar") != 0) 
		        	{
		        		avatarUrl = dataItem.getAsString("AvatarUrl");
		        	}
		        		
		        	User user = new User(dataItem.getAsString("UserId"), dataItem.getAsString("UserFullName"), state, avatarUrl);
	
		        	Timber.d("adding user: " + user.toString());
	
		        	add(user);
		        }
			}

	    	// String.compareTo is case-sensitive, so "Zoe" sorts before "bob".
	    	sort(User.nameComparator);
	
	    	notifyDataSetChanged();
	
	        setNotifyOnChange(true);
		}

    	Timber.d("Number of users: " +  getCount());
	}


    
	/**
     * Creates the data provider for the data source and registers this adapter
     * as its consumer, together with the data mapper for the storage.
     */
	private void initialiseContentProviders()
    {
		// Provider creation needs a concrete URL, so the placeholders are resolved before the
		// factory is called.
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL , VariablesPool.getInstance());

		mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);
        
		// If no provider can be created the adapter stays empty and refreshes only register the
		// receiver.
		if(mDataProvider != null) 
		{
			mDataProvider.setOwner("chatpage");

			// Registration is what makes the provider deliver results to
			// dataAvailableFromProvider.
			mDataProvider.registerConsumer(this);
			
	        DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			
	        mDataProvider.registerMapper(datamapper);
		}
    }

	
	/**
	 * includeRdatasource is passed straight to fetchData; refreshes from the constructor and from
	 * push broadcasts pass false.
	 */
	public void refreshPageContent(boolean includeRdatasource)
    {
		// The null check keeps repeated refreshes from registering more than one receiver.
		if(receiver == null) 
		{
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
	
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Both the action and the storage path extra must match, so pushes for other
					// data sources are ignored.
					if("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction()) 
							&& mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) 
					{
						Timber.d("received broadcast push intent, refreshing");
						
						// a push notification for this data source has arrive => refresh
						refreshPageContent(false);
					}
				}
			};
			
			// Without a context the receiver is created but never registered, and the non-null
			// field stops later refreshes from registering it.
			if(getContext() != null) getContext().registerReceiver(receiver, filter);
		}

        if(mDataProvider != null) 
        {
        	// For a group id of "17" this gives "SELECT * from ^!^!^TBLNAME^!^!^ where GroupId =
        	// 17 ".
        	String select = String.format(mDbSelect, mGroup.id);

        	String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(select, VariablesPool.getInstance());
        	String resolvedextraParameters = null;
        	
			// When the provider has no extra parameters, null is passed to fetchData.
			if(mDataProvider.hasExtraParameters()) {
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(), VariablesPool.getInstance());
			}

        	mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
        }
    }
	
    /**
     * URL-encodes a value as UTF-8 for embedding in an action string: "Ann Lee" becomes "Ann+Lee",
     * and a null value becomes the text "null" through String.valueOf.
     */
    private static String encodeForAction(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The cast requires the adapter to be built with an Activity context.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.group_user_list_item, null);
        final User user = getItem(position);
        TextView userName = (TextView) view.findViewById(R.id.userListItemUserName);
        ImageView stateImg = (ImageView) view.findViewById(R.id.userListState);
        FlexibleImageView userPic = (FlexibleImageView) view.findViewById(R.id.userListUserPic);
        
        userName.setText(user.fullName);
        switch(user.state) {
            case ONLINE:
                stateImg.setImageResource(android.R.drawable.presence_online);
                break;
            case IDLE:
                stateImg.setImageResource(android.R.drawable.presence_away);
                break;
            case OFFLINE:
            default:
                stateImg.setImageResource(android.R.drawable.presence_offline);
                break;
        }

        // The avatar url is appended unencoded after the image-service prefix, then the whole
        // string's placeholders are resolved.
        if(user.avatarUrl != null) {
        	String imageurl = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + user.avatarUrl;
        	String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());

        	userPic.setImageSource(loadPath);
        }
        else {
            userPic.setImageResource(R.drawable.userlist_user);
        }

        View deleteButton = view.findViewById(R.id.userListItemDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Timber.d("showing delete dialog");

                AlertDialog.Builder builder = new AlertDialog.Builder(UserGroupArrayAdapter.this.getContext());
                // Not cancelable, so only YES or NO closes the dialog.
                builder.setMessage(R.string.dialog_confirm_delete_user)
                .setCancelable(false)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int id) {
                        Timber.d("deleting user: " + user.fullName);

                        // Format arguments fill the six %s in order: group id, user id, encoded
                        // user name, encoded group name, then the user and group names again for
                        // the trailing message.
                        String sendAction = "cgo:sendData('" +
                                "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB32_29&ChatRoomId=%s&UserIdToBeRemoved=%s&cgo.log=User %s removal from group %s" +
                                "',0,0,'User %s removal from group %s')";

                        String encodedUserName = encodeForAction(user.fullName);
                        String encodedGroupName = encodeForAction(mGroup.name);
                        sendAction = String.format(sendAction, mGroup.id, user.id, encodedUserName, encodedGroupName, encodedUserName, encodedGroupName);
                        sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());

                        // The row is removed locally right after the action is handed to the VM,
                        // without waiting for any server result; remove redraws because
                        // notify-on-change is on again.
                        VirtualMachine.getVMExecutionContext().executeAction("", sendAction, null);
                        UserGroupArrayAdapter.this.remove(user);
                    }
                })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });


        return view;
    }
}
