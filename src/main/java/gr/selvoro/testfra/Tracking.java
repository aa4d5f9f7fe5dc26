/*
 * Shows the attendees of one event, whose id comes from the "EventId" intent extra, and lets the
 * user email any of them by tapping a row. onCreate builds the list and adapter first, then
 * creates a data provider from a templated URL holding that id, registers this activity as its
 * consumer and asks it to fetch. When data arrives, dataAvailableFromProvider replaces the
 * contents of the list it shares with TrackingAdapter and refreshes the rows. A row tap reads the
 * "_Email" value and opens either the in-app compose screen, an external mail app or a warning
 * toast, depending on the mail policy flag.
 */
package gr.selvoro.testfra;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ExternalEmailApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;

import java.util.ArrayList;

public class Tracking extends BaseFragmentActivity  implements DataConsumer {

	/**
	 * Filled in onCreate from the "EventId" extra and put into the %s of the data-source URL; a
	 * missing extra makes String.format write "null" there.
	 */
	String _eventId;
	/**
	 * The same list object is handed to TrackingAdapter, so it must be cleared and refilled in
	 * place; assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<ContentValues> _attendeeList;	
	private TrackingAdapter _attendeesListAdapter;
	ArrayList<EventData> _eventsList;
	// DataSource URL
	private String _dataSourceURL =  "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB90_60&meetingId=%s";

	TrackingAdapter _trackingadapter;

	/**
	 * The data Provider and data consumer for the component
	 */
	private DataProvider _dataProvider;
	private ComponentRefreshSynchronizer _componentSynchronizer;

	// Intent return codes of start activity
	public static final int CONTACT_FOR_REQUIRED_USER_SELECTED = 3;
	/**
	 * Read once in onCreate from the mail policy; true limits row taps to the in-app composer or a
	 * warning, false also allows an external mail app.
	 */
	private boolean block_external_email = false;

	Context mcontext;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		// Paired with the removal in onDestroy so the global activity stack does not keep this
		// activity after it closes.
		GlobalApplicationContext.addCurrentActivityToStack(this);
		mcontext = getApplicationContext();
		block_external_email = EmailUrlPolicyHelper.get(mcontext).getBlockExternalMail();
		Intent activityPassedIntent = getIntent();
		_eventId = activityPassedIntent.getStringExtra("EventId");
		setContentView(R.layout.calendar_tracking_list);
		actionBar.setTitle(mcontext.getString(R.string.Tracking_page_name));
		ListView _attendeesListView = (ListView) findViewById(R.id.attendeesList);
		TextView attendeesListEmptyView = (TextView) findViewById(R.id.trackingEmptyView);

		_eventsList = CalendarArray.getInstance();

		// The list and adapter must exist before the provider is created, because a provider
		// callback writes straight into _attendeeList.
		_attendeeList = new ArrayList<ContentValues>();
		_attendeesListAdapter = new TrackingAdapter(this, R.layout.calendar_tracking_list_row,_attendeeList);
		_attendeesListView.setAdapter(_attendeesListAdapter);
		_attendeesListView.setEmptyView(attendeesListEmptyView);  

		
		_attendeesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				ContentValues selectedItem = (ContentValues) parent.getItemAtPosition(position);
			
				String _sendTo = selectedItem.getAsString("_Email"); 
				// The flag is not changed between these two checks, so exactly one of the two
				// compose paths runs per tap.
				if (block_external_email){
					openComposeEmailPageOrWarning(_sendTo);
				} 
				if (block_external_email == false){
					openComposeEmailPage(_sendTo);
				}
			
			}
		});
	
		

		// Runs after _eventId is read, since the URL is built from it; the refresh that follows
		// asks for a fetch that includes the remote data source.
		initialiseContentProviders();

		refreshPageContent(true);
	}

	/**
	 * With local email available, starts the in-app compose activity by class name, passing the
	 * address as "emailTo" and request code 3 so a result comes back here; otherwise it starts
	 * ExternalEmailApplication with the address as "to". Any exception from either launch is
	 * caught and not rethrown.
	 */
	private void openComposeEmailPage(String emailAddress) {

		try {

			if (GlobalApplicationContext.hasLocalEmail()) {
				Intent intent = new Intent();
				intent.setClassName(this,
						"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
				// SINGLE_TOP makes Android reuse the compose activity if it is already on top of
				// the stack instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("emailTo", emailAddress);
				startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);
			} else {

				Intent i = new Intent(mcontext, ExternalEmailApplication.class);
				i.putExtra("to", emailAddress);
				startActivity(i);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * Same in-app path as openComposeEmailPage, but with no external fallback: without local email
	 * it only shows the NO_EMAIL_PERMISSION toast.
	 */
	private void openComposeEmailPageOrWarning(String emailTo) {
		if (GlobalApplicationContext.hasLocalEmail()) {
			Intent intent = new Intent();
			intent.setClassName(this, 
					"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("emailTo", emailTo);
			startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);
		} else {
			Toast.makeText(mcontext, mcontext.getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For event id "42" the format gives a URL ending in "meetingId=42", whose ${CONFIG:...}
	 * placeholders are then resolved from VariablesPool. If the factory returns null, nothing is
	 * registered and refreshPageContent does nothing.
	 */
	private void initialiseContentProviders() {
		String dataSourceUrl = String.format(_dataSourceURL,_eventId);
		_dataProvider = DataProviderFactory.createProvider(VariableResolver.getInstance().resolveVariables(dataSourceUrl, VariablesPool.getInstance()), null);
		if (_dataProvider != null )
		{
			// The owner string set here is what dataAvailableFromProvider passes to the refresh
			// synchronizer.
			_dataProvider.setOwner("");
			_dataProvider.registerConsumer(this);
		}

	}

	/**
	 * Sends no filter, and sends the provider's extra parameters only after resolving variables in
	 * them the same way as the URL; the flag is passed through to fetchData unchanged.
	 */
	private void refreshPageContent(boolean includeRdatasource) {
		if (_dataProvider != null) {
			if (_dataProvider != null) {
				// extra parameters if any
				String filter = null;
				String extraParameters = null;
				if (_dataProvider.hasExtraParameters())
				{
					extraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(),VariablesPool.getInstance());
				}
				_dataProvider.fetchData(filter, extraParameters,includeRdatasource);
			}
		}
	}

	/**
	 * Reports this source as finished to the synchronizer when one is set, and drops it once every
	 * source has finished. Insertion data replaces the whole attendee list rather than adding to
	 * it, so a refresh never duplicates rows; null data, or data with nothing to insert, leaves
	 * the list as it was.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

		if ((_componentSynchronizer != null))
		{
			_componentSynchronizer.sourceFinished(provider.getOwner());
		}


		if ((_componentSynchronizer != null))
		{
			if(_componentSynchronizer.allSourcesFinished())
			{
				_componentSynchronizer = null;
			}
		}

		if (data != null)
		{

			if (data.hasDataForInsertion())
			{

				// Handle data
				if (data.hasDataForInsertion())
				{
					_attendeeList.clear();
					for(ContentValues dataItem : data.getDataForInsertion()){

						_attendeeList.add(dataItem);
					}
				}
				// The adapter reads _attendeeList directly, so this call is what makes the
				// ListView redraw, and it swaps to the empty view when the list is empty.
				_attendeesListAdapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Reset the timer when the user interacts with the application
		InactivityGuard.getInstance().userInteracted();
	}
}
