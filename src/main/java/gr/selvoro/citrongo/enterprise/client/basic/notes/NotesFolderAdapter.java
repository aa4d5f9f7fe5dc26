/*
 * Fills itself with note folders loaded through a DataProvider and keeps them current on pushes.
 * The constructor creates the provider, registering itself as consumer and a mapper, and then runs
 * a first refresh. refreshPageContent registers a push receiver on its first call and then asks
 * the provider to fetch. The rows come back in dataAvailableFromProvider, which replaces the
 * adapter's contents. cleanup unregisters the receiver and clears the field, so a later refresh
 * would register it again.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.NotesFolder;

import timber.log.Timber;

public class NotesFolderAdapter extends ArrayAdapter<NotesFolder> implements DataConsumer {
	private BroadcastReceiver receiver;

	public NotesFolderAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);

		// Field initializers have already run after super(), so the URI, query and map are set
		// here; the provider must exist before the first refresh.
		initialiseContentProviders();
		refreshPageContent(false);
	}

	public void cleanup() {
		if (getContext() != null) {
			if (receiver != null) {
				getContext().unregisterReceiver(receiver);
				// Clearing the field lets a later refreshPageContent register the receiver again.
				receiver = null;
			}
		}
	}

	/*
	 * Data Provider required methods
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		Timber.d("getting folder list");
		Timber.d(data == null ? "data is null" : "data is not null");

		if (data != null) {
			if (data.hasDataForInsertion()) {
				// Notifications are suspended while the list is cleared and refilled, then sent
				// once after the loop.
				setNotifyOnChange(false);
				clear();

				for (ContentValues dataItem : data.getDataForInsertion()) {
					// Reads the FolderID, FolderName and ParentFolderID columns, in that order,
					// for each row.
					add(new NotesFolder(dataItem.getAsString("FolderID"),
							dataItem.getAsString("FolderName"),
							dataItem.getAsString("ParentFolderID")));
				}
				notifyDataSetChanged();
				setNotifyOnChange(true);
			}
		}
		Timber.d("Number of users: " + getCount());
	}

	private void initialiseContentProviders() {
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL, VariablesPool.getInstance());
		mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);

		if (mDataProvider != null) {
			// Uses the same owner tag as the notes list fragment.
			mDataProvider.setOwner("chatpage");
			mDataProvider.registerConsumer(this);

			// initialise the explicitly declared data mapper
			DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			mDataProvider.registerMapper(datamapper);
		}
	}

	void refreshPageContent(boolean includeRdatasource) {
		// register the push receiver once, on first refresh
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {
						// Only pushes carrying this adapter's storage URI refresh it; pushes for
						// the notes storage URI don't match.
						if (mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
							Timber.d("received broadcast push intent, refreshing");
							refreshPageContent(false);
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

			// Without a context the registration is skipped, but the field stays set, so later
			// refreshes don't try to register again.
			if (getContext() != null) {
				getContext().registerReceiver(receiver, filter);
			}
		}

		if (mDataProvider != null) {

			// get the select string
			String dbSelectQuery = mDbSelect;

			// resolve variables and general database magic
			dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());

			// resolve variables
			String resolvedextraParameters = null;
			if (mDataProvider.hasExtraParameters()) {
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(),
						VariablesPool.getInstance());
			}

			// The constructor and pushes both pass false for includeRdatasource.
			mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
		}
	}

	/*
	 * Data loading properties
	 */
	private String mDbStorageUri = "db:DBCgo/D0_11499_DB20";
	private String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^";
	private DataProvider mDataProvider;
	private String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB20&cgo.fpo=1";
	private String mDataMap = "FolderID:FolderID,ParentFolderID:ParentFolderID,FolderName:FolderName,UnreadedNotes:UnreadedNotes";
}
