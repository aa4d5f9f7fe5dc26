/*
 * Loads the list of other users from a data provider that is backed by a local database table and
 * a remote source, and keeps this ArrayAdapter of User filled with them. The constructor resolves
 * the source URL, creates the provider, registers this adapter as its consumer along with a field
 * mapper, and then starts a first fetch. Fetched rows arrive in dataAvailableFromProvider, which
 * rebuilds the whole list without the signed-in user and sorts it. A broadcast receiver,
 * registered on the first refresh, fetches again whenever a push names this storage path, and
 * cleanup unregisters it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;

import java.util.Map;

import timber.log.Timber;

public class UserArrayAdapter extends ArrayAdapter<User> implements
		DataConsumer {
	// //////////////////////////////////////////////////////////////////////
	// content provider variables
	// //////////////////////////////////////////////////////////////////////
	private DataProvider mDataProvider;
	private BroadcastReceiver receiver;
	private String mDbStorageUri = "db:DBCgo/D0_4545_DB0";
	private String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  order by [FullName] Asc";
	private String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB0&cgo.fpo=1";
	private String mDataMap = "UserId:UserId,FullName:FullName,LastName:LastName,FirstName:FirstName,CellPhone:CellPhone,Address:Address,AddressNo:AddressNo,PostalCode:PostalCode,City:City,Country:Country,Phone:Phone,Fax:Fax,Gender:Gender,BirthYear:BirthYear,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl,Email:Email,NickName:NickName,OnlineStatusId:OnlineStatusId,OnlineStatusName:OnlineStatusName,ChatNickName:ChatNickName";
	private Activity mActivity;
	public UserArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		// The context is cast to Activity, so passing any other kind of context throws
		// ClassCastException; the activity is used only to switch the progress spinner on and off.
		mActivity = (Activity)context;
		// Begin fetching Data from provider
		initialiseContentProviders();
		// This must come after initialiseContentProviders, because refreshPageContent skips the
		// fetch while mDataProvider is null; this first call also registers the push receiver.
		refreshPageContent(false);
	}
	
	/**
	 * Clearing the field makes a second call do nothing, and a later refresh would register a
	 * fresh receiver.
	 */
	public void cleanup() {
		if (getContext() != null && receiver != null) {
			getContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// DataConsumer methods
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

		Timber.d("getting user list");
		Timber.d(data == null ? "data is null" : "data is not null");

		if (mActivity != null) {
			mActivity.setProgressBarIndeterminateVisibility(false);
		}

		// Check if we have data and update lists
		if (data != null && data.hasDataForInsertion()) {

			// clear list
			setNotifyOnChange(false);
			// Change notifications stay off while the list is cleared and refilled, so the view is
			// told only once, after sorting, rather than on every add.
			clear();

			for (ContentValues dataItem : data.getDataForInsertion()) {

				Timber.d("dataItem");

				// dump the contents of this field
				for (Map.Entry<String,Object> entry : dataItem.valueSet()) {
					Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
				}

				// do not include myself in the list
				if (!SessionData.getInstance().getUserId().equals(dataItem.getAsString("UserId"))) {

					User.State state;
					// Status 0 maps to ONLINE and 2 maps to IDLE; every other value, for example
					// 1, maps to OFFLINE.
					switch (dataItem.getAsInteger("OnlineStatusId")) {
					case 0:
						state = User.State.ONLINE;
						break;
					case 2:
						state = User.State.IDLE;
						break;
					default:
						state = User.State.OFFLINE;
					}

					String avatarUrl = null;
					// The avatar URL is read only when HasAvatar is non-zero; otherwise the user
					// gets a null URL.
					if (dataItem.getAsInteger("HasAvatar") != 0) {
						avatarUrl = dataItem.getAsString("AvatarUrl");
					}

					// create the new user
					User user = new User(dataItem.getAsString("UserId"), dataItem.getAsString("FullName"), state,
							avatarUrl);

					Timber.d("adding user: " + user.toString());
					add(user);
					Timber.d("Number of users: " + getCount());
				}
			}

			// sort
			sort(User.nameComparator);
			// ArrayAdapter.sort uses Collections.sort, which is stable, so sorting by name first
			// and then by state groups users by state while keeping them alphabetical within each
			// state.
			sort(User.stateComparator);
			// pass new data to list to refresh display
			notifyDataSetChanged();
			setNotifyOnChange(true);
		}

		Timber.d("Number of users: " + getCount());
	}

	// //////////////////////////////////////////////////////////////////////
	// data provider methods
	// //////////////////////////////////////////////////////////////////////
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
	 * Refresh the UI with latest data. If "includeRdatasource" is true, make a
	 * request to server in order to yet fetch a new Data set.
	 * 
	 * @param includeRdatasource
	 *            - indicates if refresh should be getting Data from server (if
	 *            not exist locally)
	 */
	private void refreshPageContent(boolean includeRdatasource) {

		// The receiver is created lazily and only once per registration. Because cleanup resets it
		// to null, the next refresh registers a new one.
		if (receiver == null) {
			// register broadcast receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A push is handled only when its storage-path extra equals this adapter's
					// table URI, so pushes for other tables, such as the group list, are ignored
					// here. The refresh passes false, so it does not ask the server for data.
					if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())
							&& mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
						Timber.d("received broadcast push intent, refreshing");
						refreshPageContent(false);
					}
				}
			};
			if (getContext() != null) {
				getContext().registerReceiver(receiver, filter);
			}
		}

		if (mDataProvider != null) {

			// resolve the query for the data storage
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(mDbSelect,
					VariablesPool.getInstance());

			String resolvedextraParameters = null;
			// resolve any extra parameters
			if (mDataProvider.hasExtraParameters()) {
				// Extra parameters come from the provider itself and are resolved against the
				// shared variables pool before each fetch.
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(
						mDataProvider.getExtraParameters(), VariablesPool.getInstance());
			}

			// The spinner is turned on here and turned off again in dataAvailableFromProvider when
			// the rows arrive.
			if (mActivity != null) {
				mActivity.setProgressBarIndeterminateVisibility(true);
			}

			// Fetch data from provider
			mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
		}
	}
}
