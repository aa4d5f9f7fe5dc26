/*
 * Shows one calendar event read from the local table D0_11499_DB85 and lets the user edit, delete,
 * track or answer it. onCreateView takes the event id from the "title" argument and registers a
 * push receiver. It then calls loadEvent, which fills the shared _eventData field from the
 * database, and refreshLayout, which binds that field to the views; a push for the matching
 * storage path repeats the same pair. The options menu, the click listeners and the delete path
 * all read _eventData, so it must be set before any of them run. Deleting either asks for a
 * confirmation straight away or first offers a single-or-series choice, then runs a script action
 * through the VirtualMachine and restarts the calendar activity.
 */
package gr.selvoro.testfra;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities.EventDataConverter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb.CustomWebViewClientForNativeApps;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.text.DateFormat;
import java.util.ArrayList;

import timber.log.Timber;

public class EventDetails extends Fragment {
	/**
	 * Event on screen. setData, the list lookup in onCreateView and loadEvent each overwrite it,
	 * and the last one to run wins.
	 */
	private EventData _eventData;
	View		rootView;
	/**
	 * Fragment most recently made by newInstance, or lazily by getInstance. One made by
	 * getInstance carries no arguments bundle.
	 */
	private static EventDetails instance = null;
	private TextView detail_Event_Title, date_details, eventDetailsText;
	private EditText detail_location_title, details_availability_title, details_importance_title, detail_From_time, details_to_time, details_reminder_title;
	private EditText required_attendees_details, organizer_name_details, optional_attendees_details, resources;
	private TextView body_details;
	/**
	 * Reassigned from getActivity() by most methods just before use, so no single setup step is
	 * relied on.
	 */
	private Context context;
	private CreateEvent cEvent;
	private ImageButton edit_event, remove_event;
	/**
	 * Rows returned by the last loadEvent query. The HTML body button reads the event Id back out
	 * of these rows.
	 */
	ArrayList<ContentValues> dbRecords;
	/**
	 * Shared list from CalendarArray. It is used to find the event by id and to collect
	 * conflicting events.
	 */
	ArrayList<EventData> _eventsList;
	private CreateEvent.EventType _eventType;
	LinearLayout _attachmentGroup;
	BroadcastReceiver receiver;
	/**
	 * Taken from the "startedfromreminder" argument, defaulting to false when the key is absent.
	 */
	private boolean _startedFromReminderNotification;
	/**
	 * Progress dialog opened by showFetchingHTMLBodyProgressDialog. dismissProgessDialog closes it
	 * and clears it once refreshLayout finds an HTML body.
	 */
	private ProgressIndicator			_progressIndicator;
	private TextView _eventPlainTextContent;
	LinearLayout  eventPlainTextContentGroup;
	private ImageView					_attachmentExpander;
	
	private RadioButton	eventDetailsRequestResponseDeclineButton, eventDetailsRequestResponseAcceptButton, eventDetailsRequestResponseTentativelyAcceptButton;
	private TextView eventDetailsResponseDeclinedValue, eventDetailsResponseAcceptedValue, eventDetailsResponseTentativeValue;

	Button _viewHtmlBodyButton;
	CheckBox _isAllDayEventCheckBox;
	private boolean _viewHtmlcontentProvidersInitialised;
	
	/**
	 * Compared with the storage-path extra of incoming pushes. It names the same table that
	 * hasConflict and loadEvent query.
	 */
	String _calendarEventsDbStorageUri="db:DBCgo/D0_11499_DB85";
	private DataProvider				_htmlBodyFetchDataProvider;
	String _dbSelectHtmlBody = "SELECT _HTMLBody from ^!^!^TBLNAME^!^!^  where [Id]='%s'";
	
	
	
	/**
	 * Replaces the displayed event directly. onCreateView later overwrites it through the list
	 * lookup and loadEvent.
	 */
	public void setData(EventData eventData) {
		
		this._eventData = eventData;
	
	}
	/**
	 * Stores the event id under the key "title", which onCreateView reads back. The literal text
	 * "null" makes onCreateView return an empty layout.
	 */
	public static EventDetails newInstance(String title) {
		EventDetails pageFragment = new EventDetails();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		pageFragment.setArguments(bundle);

		instance = pageFragment;
		return pageFragment;
	}

	/**
	 * Creates a bare fragment only when no instance has been recorded yet. Otherwise it returns
	 * the last fragment from newInstance.
	 */
	public static EventDetails getInstance() {
		if (instance == null) {
			instance = new EventDetails();
		}
		return instance;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(_startedFromReminderNotification){
		}
		
		// Uses the activity's inflater rather than the parameter. A meeting the user does not
		// organize gets menu_not_organizer, any other event gets menu_selection, and nothing is
		// inflated while there is no event.
		MenuInflater menuInflater= getActivity().getMenuInflater();
		if(_eventData != null) {
			if (!_eventData.iAmOrganizer() && _eventData.isMeeting())
				menuInflater.inflate(R.menu.menu_not_organizer, menu);
			else
				menuInflater.inflate(R.menu.menu_selection, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refreshes context first, because the edit intent and openTrackingPage both build their
		// intents from it.
		context = getActivity();
		boolean retVal= true;
		
		// Delete is handled for every event type. Edit and tracking are handled only for meetings
		// the user organizes, and edit also for appointments.
		if(item.getItemId() == R.id.menu_delete){
			deleteEvent(_eventData);
		}else{
			
			if(_eventData.isMeeting()){
				if(_eventData.iAmOrganizer()){
					if(item.getItemId() == R.id.menu_edit){
						// CreateEvent receives the type, the "Edit" mode and the event id. These
						// three extras identify which event to reopen for editing.
						Intent intent= new Intent(context, CreateEvent.class);
						intent.putExtra("EventType","Meeting");
						intent.putExtra("EventEditMode","Edit");
						intent.putExtra("EventId",_eventData.getID());
						startActivity(intent);
					}else if (item.getItemId() == R.id.menu_tracking) {
						openTrackingPage();
					}
					else{
						retVal= false;
					}
				}else{
					// A meeting organized by someone else returns false for every item except
					// delete. The menu item is then left to any other handler.
					retVal= false;
				}
			}else{
				if(_eventData.isAppointment()){
					if(item.getItemId() == R.id.menu_edit){
						Intent intent= new Intent(context, CreateEvent.class);
						intent.putExtra("EventType","Appointment");
						intent.putExtra("EventEditMode","Edit");
						intent.putExtra("EventId",_eventData.getID());
						startActivity(intent);
					}else{
						retVal= false;
					}
				}else{
					retVal= false;
				}
			}
		}
		// true means the selection was consumed. Example: an appointment with menu_tracking
		// reaches the inner else and returns false.
		return retVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
	}
	
	/**
	 * Relies on context having been set by onOptionsItemSelected just before. Any exception from
	 * building or starting the intent is only logged.
	 */
	private void openTrackingPage(){
		try
		{
			Intent intent= new Intent(context, Tracking.class);
			intent.putExtra("EventId",_eventData.getID());
			startActivity(intent);
		}
		catch (Exception e)
		{
			Timber.d(e, "open tracking page");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView= inflater.inflate(R.layout.event_details, container, false);

		// The event id travels under the "title" key set by newInstance.
		String eventId= getArguments().getString("title");

		
		_eventsList= CalendarArray.getInstance();
		context= this.getActivity();

		// The literal string "null" yields the inflated layout with no menu, no receiver and no
		// data bound.
		if (eventId.equals("null")) {
			return rootView;
		}

		setHasOptionsMenu(true);  
		
		// Linear scan of the shared list in which the last matching entry wins. loadEvent below
		// replaces the result with a fresh database read in any case.
		for (int i=0; i < _eventsList.size(); ++i){
			if(eventId.equals(_eventsList.get(i).getID())){
				_eventData = _eventsList.get(i);
			}
		}
		
		_startedFromReminderNotification = getArguments().getBoolean("startedfromreminder",false);
		
		Timber.d("received open notification for event id "+eventId);
		
		// The receiver registered here is unregistered in onDestroyView. Each created view
		// therefore holds exactly one registration.
		IntentFilter filter = new IntentFilter();
		filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

		 receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
				if("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())){
					// Only pushes for this storage path reload the event. eventId is the id
					// captured from the arguments, so the same event is read again.
					if(_calendarEventsDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))){
						Timber.d("received broadcast push intent, refreshing");

						//reload screen
						loadEvent(eventId);
						refreshLayout();
					}
				}
			}
		};
		context.registerReceiver(receiver, filter);
		
		// loadEvent must run before refreshLayout, because refreshLayout dereferences _eventData
		// throughout. loadEvent puts an empty EventData there when no row matches.
		loadEvent(eventId);

		refreshLayout();

		return rootView;
	}
	
	/**
	 * Looks up every view again and rebinds it from _eventData, both on creation and after each
	 * push reload. Groups are only ever switched to visible here, except the attachment and
	 * plain-text groups, so their hidden state comes from the layout.
	 */
	public void refreshLayout() {
		TextView details_conflict = (TextView) rootView.findViewById(R.id.details_conflict);
		
		detail_location_title = (EditText) rootView.findViewById(R.id.detail_location_title);
		
		detail_location_title.setText(_eventData.getLocation());
		
		eventPlainTextContentGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsPlainTextBodyGroup);
		_eventPlainTextContent= (TextView) rootView.findViewById(R.id.eventDetailPlainTextBody);
		_viewHtmlBodyButton = (Button) rootView.findViewById(R.id.eventDetailsViewHTMLTextButton);
		// The button starts a server fetch of the HTML body through _viewHtmlBodyOnClickListener.
		_viewHtmlBodyButton.setOnClickListener(_viewHtmlBodyOnClickListener);
	
		eventPlainTextContentGroup.setVisibility(View.VISIBLE);
		
		detail_From_time = (EditText) rootView.findViewById(R.id.detail_From_time);

		// Date and time are two formatDateTime outputs joined by a space. The end field below uses
		// the same pair of styles.
		detail_From_time.setText(DateTimeFormatter.getInstance().formatDateTime(_eventData.getStartTime(), 2)+" "+ DateTimeFormatter.getInstance().formatDateTime(_eventData.getStartTime(), 5));
		
		details_to_time = (EditText) rootView.findViewById(R.id.details_to_time);
		details_to_time.setText(DateTimeFormatter.getInstance().formatDateTime(_eventData.getEndTime(), 2)+" "+ DateTimeFormatter.getInstance().formatDateTime(_eventData.getEndTime(), 5));
		
		details_reminder_title = (EditText) rootView.findViewById(R.id.details_reminder_title);
		eventDetailsResponseDeclinedValue= (TextView) rootView.findViewById(R.id.eventDetailsResponseDeclinedValue);
		eventDetailsResponseAcceptedValue= (TextView) rootView.findViewById(R.id.eventDetailsResponseAcceptedValue);
		eventDetailsResponseTentativeValue= (TextView) rootView.findViewById(R.id.eventDetailsResponseTentativeValue);
		eventDetailsText= (TextView) rootView.findViewById(R.id.eventDetailsText);
		eventDetailsRequestResponseAcceptButton= (RadioButton) rootView.findViewById(R.id.eventDetailsRequestResponseAcceptButton);
		eventDetailsRequestResponseTentativelyAcceptButton= (RadioButton) rootView.findViewById(R.id.eventDetailsRequestResponseTentativelyAcceptButton);
		eventDetailsRequestResponseDeclineButton= (RadioButton) rootView.findViewById(R.id.eventDetailsRequestResponseDeclineButton);

		required_attendees_details = (EditText) rootView.findViewById(R.id.required_attendees_details);
		organizer_name_details = (EditText) rootView.findViewById(R.id.organizer_name_details);
		optional_attendees_details = (EditText) rootView.findViewById(R.id.optional_attendees_details);
		resources= (EditText) rootView.findViewById(R.id.eventDetailsResourceValue);
		
		_attachmentGroup = (LinearLayout) rootView.findViewById(R.id.eventDetailsAttachmentsGroup);

		// The conflict label is shown only when hasConflict finds a usable _ConflictIds value. The
		// click listener is attached either way.
		if(hasConflict(_eventData.getID()))
			details_conflict.setVisibility(View.VISIBLE);
		details_conflict.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ConflictsObject> conflictsObject= new ArrayList<ConflictsObject>();
				// Selects every listed event whose id occurs as a substring of the conflict
				// string, since contains performs no token split.
				String conflictId= EventData.getConflicId(_eventData.getID());
				for(int i= 0; i < _eventsList.size(); ++i){
					if(conflictId.contains(_eventsList.get(i).getID())){
						// Each conflict carries title, location, a long date, a short start time
						// and a short end time, formatted in the default locale.
						ConflictsObject conflict= new ConflictsObject(_eventsList.get(i).getTitle(), _eventsList.get(i).getLocation(), DateFormat.getDateInstance(DateFormat.LONG).format(_eventsList.get(i).getStartTime()), DateFormat.getTimeInstance(DateFormat.SHORT).format(_eventsList.get(i).getStartTime()) , DateFormat.getTimeInstance(DateFormat.SHORT).format(_eventsList.get(i).getEndTime()));
						conflictsObject.add(conflict);
					}
				}
				
				Intent intent = new Intent(context, DisplayConflicts.class);
				intent.putExtra("conflictsObject",conflictsObject);
				context.startActivity(intent);
				conflictsObject.clear();
			}
		});

		// Example: 15 reminder minutes gives "15 minutes before".
		if(_eventData.hasReminder())
			details_reminder_title.setText(String.valueOf(_eventData.getReminderMinutesBeforeStart())+" minutes before");
		else
			details_reminder_title.setText("No reminders");

		detail_Event_Title = (TextView) rootView.findViewById(R.id.detail_Event_Title);
		detail_Event_Title.setText(_eventData.getTitle());
						
		details_availability_title = (EditText) rootView.findViewById(R.id.details_availability_title);
		details_availability_title.setText(convertAvailabilityToString(_eventData.getAvailability()));
		details_importance_title = (EditText) rootView.findViewById(R.id.details_importance_title);
		details_importance_title.setText(convertImportanceToString(_eventData.getImportance()));

		_isAllDayEventCheckBox = (CheckBox) rootView.findViewById(R.id.eventDetailsAllDayEvent);
		// The box only mirrors the flag, and setClickable(false) keeps the user from toggling it.
		_isAllDayEventCheckBox.setChecked(_eventData.isAllDayEvent());
		_isAllDayEventCheckBox.setClickable(false);
		
		// Start and end groups are shown only for timed events.
		if(!_eventData.isAllDayEvent()){
			LinearLayout  eventDetailsStartTimeGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsStartTimeGroup);
			eventDetailsStartTimeGroup.setVisibility(View.VISIBLE);
			LinearLayout  eventDetailsEndTimeGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsEndTimeGroup);
			eventDetailsEndTimeGroup.setVisibility(View.VISIBLE);
		}

		// Attendee, organizer and resource groups appear only for meetings.
		if (_eventData.isMeeting()) {
			LinearLayout  eventDetailsResponseGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsResponseGroup);
			eventDetailsResponseGroup.setVisibility(View.VISIBLE);		
			LinearLayout  eventDetailsOptionalTOGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsOptionalTOGroup);
			eventDetailsOptionalTOGroup.setVisibility(View.VISIBLE);
			LinearLayout  eventDetailsTOGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsTOGroup);
			eventDetailsTOGroup.setVisibility(View.VISIBLE);
			LinearLayout  eventDetailsOrganizerGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsOrganizerGroup);
			eventDetailsOrganizerGroup.setVisibility(View.VISIBLE);
			LinearLayout  eventDetailsResourcesGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsResourcesGroup);
			eventDetailsResourcesGroup.setVisibility(View.VISIBLE);
			
			organizer_name_details.setText(_eventData.getOrganizerName());
			// Joins the list with ", ", so ["x","y","z"] becomes "x, y, z". A null or empty list
			// leaves the field's existing text in place.
			if(_eventData.getRequiredAttendees()!=null && _eventData.getRequiredAttendees().size()>0) {
				StringBuilder resultRequiredAttendees= new StringBuilder(_eventData.getRequiredAttendees().size());			
				if(_eventData.getRequiredAttendees().size()>0) {
					resultRequiredAttendees.append(_eventData.getRequiredAttendees().get(0));
					for(int i= 1; i < _eventData.getRequiredAttendees().size(); ++i){
						resultRequiredAttendees.append(", ").append(_eventData.getRequiredAttendees().get(i));
					}
				}
				required_attendees_details.setText(resultRequiredAttendees.toString());
			}

			if(_eventData.getOptionalAttendees()!=null && _eventData.getOptionalAttendees().size()>0) {
				StringBuilder resultOptionalAttendees= new StringBuilder(_eventData.getOptionalAttendees().size());
				if(_eventData.getOptionalAttendees().size()>0) {
					resultOptionalAttendees.append(_eventData.getOptionalAttendees().get(0));
					for(int i= 1; i < _eventData.getOptionalAttendees().size(); ++i){
						resultOptionalAttendees.append(", ").append(_eventData.getOptionalAttendees().get(i));
					}
				}
				optional_attendees_details.setText(resultOptionalAttendees.toString());
			}

			if(_eventData.getRequiredResources()!=null && _eventData.getRequiredResources().size()>0) {
				StringBuilder resultResources= new StringBuilder(_eventData.getRequiredResources().size());			
				if(_eventData.getRequiredResources().size()>0) {
					resultResources.append(_eventData.getRequiredResources().get(0));
					for(int i= 1; i < _eventData.getRequiredResources().size(); ++i){
						resultResources.append(", ").append(_eventData.getRequiredResources().get(i));
					}
				}
				resources.setText(resultResources.toString());
			}
			
			// The organizer sees counts of accepted, tentative and declined answers. Anyone else
			// gets radio buttons to send their own answer.
			if(_eventData.iAmOrganizer()){
				LinearLayout  eventDetailsResponseAcceptedGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsResponseAcceptedGroup);
				eventDetailsResponseAcceptedGroup.setVisibility(View.VISIBLE);		
				LinearLayout  eventDetailsResponseTentativeGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsResponseTentativeGroup);
				eventDetailsResponseTentativeGroup.setVisibility(View.VISIBLE);		
				LinearLayout  eventDetailsResponseDeclinedGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsResponseDeclinedGroup);
				eventDetailsResponseDeclinedGroup.setVisibility(View.VISIBLE);
				
				eventDetailsResponseAcceptedValue.setText(Integer.toString(_eventData.getNumberOfAttendeeAccepted()));
				eventDetailsResponseTentativeValue.setText(Integer.toString(_eventData.getNumberOfTentativelyAccepted()));
				eventDetailsResponseDeclinedValue.setText(Integer.toString(_eventData.getNumberOfAttendeeDeclined()));
			}else{
				LinearLayout  eventDetailsRequestResponseGroup= (LinearLayout) rootView.findViewById(R.id.eventDetailsRequestResponseGroup);
				eventDetailsRequestResponseGroup.setVisibility(View.VISIBLE);
				
				eventDetailsRequestResponseAcceptButton.setOnClickListener(_myResponseOnEventClickListener);
				eventDetailsRequestResponseTentativelyAcceptButton.setOnClickListener(_myResponseOnEventClickListener);
				eventDetailsRequestResponseDeclineButton.setOnClickListener(_myResponseOnEventClickListener);
				
				// The checks run in order, so if several flags were set, accepted wins over
				// declined and declined over tentative.
				if(_eventData.iHaveAcceptedTheInvitation()){
					eventDetailsRequestResponseAcceptButton.setChecked(true);
				}
				else if (_eventData.iHaveDeclinedTheInvitation()) {
					eventDetailsRequestResponseDeclineButton.setChecked(true);
				}
				else if (_eventData.iHaveTentativelyAcceptedTheInvitation()) {
					eventDetailsRequestResponseTentativelyAcceptButton.setChecked(true);
				}
			}
			
		}
		
		// Example: 3 gives "3 attachments" and 1 gives "1 attachment". A count of 0 with
		// hasAttachment true shows "0 attachments" with no expander listener.
		if(_eventData.hasAttachment()){
			_attachmentGroup.setVisibility(View.VISIBLE);
			
			TextView attachmentsSummaryText = (TextView) rootView.findViewById(R.id.eventDetailsAttachmentsHeaderSummary);
			attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());

			int numOfAttachments = _eventData.getAttachmentCount();
			String attachmentText;
			if(numOfAttachments == 1){
				attachmentText = "1 attachment";
			}else{
				attachmentText = String.format("%d attachments", Integer.valueOf(numOfAttachments));			
			};
			attachmentsSummaryText.setText(attachmentText);
			 
			if (numOfAttachments > 0) {
				_attachmentExpander = (ImageView) rootView.findViewById(R.id.eventDetailsAttachmentsHeaderExpander);
				_attachmentExpander.setOnClickListener( _attachmentExpanderOnClickListener);
				_attachmentExpander.setClickable(true);
			}
		}else {
			_attachmentGroup.setVisibility(View.GONE);
		}
		
		WebView eventDetailHTMLBody= (WebView) rootView.findViewById(R.id.eventDetailHTMLBody);
		//Setting web view properties
		WebSettings webViewSettings= eventDetailHTMLBody.getSettings();
		// JavaScript is off and passwords and form data are not saved. Zoom is enabled, and from
		// Honeycomb onward on-screen zoom buttons show only on devices without multitouch.
		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		webViewSettings.setDefaultFontSize(18);
		webViewSettings.setJavaScriptEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webViewSettings.setDisplayZoomControls(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
		}
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		eventDetailHTMLBody.setWebViewClient(new CustomWebViewClientForNativeApps(this.getActivity()));
		webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			// When the HTML body is present, any fetch dialog opened by the button is closed. The
			// web view then shows the body at the user's zoom and the plain-text group is hidden.
			if(_eventData.hasHTMLBody()){
				String htmlBody= _eventData.getHTMLBody();
				dismissProgessDialog();
				
				eventDetailHTMLBody.setVisibility(View.VISIBLE);
				eventDetailHTMLBody.setInitialScale(getWebViewZoom());
				eventDetailHTMLBody.scrollTo(0, 0);

				eventDetailHTMLBody.loadData(htmlBody, "text/html", "UTF-8");
				eventPlainTextContentGroup.setVisibility(View.GONE);
			}
			else {
				eventDetailHTMLBody.setVisibility(View.VISIBLE);

				// With no HTML body, the plain body is linkified, converted to HTML and loaded
				// into the web view. The plain-text group stays visible only when that body is
				// non-empty.
				Spannable spannableBodyText = new SpannableString(_eventData.getBody());
				Linkify.addLinks(spannableBodyText, Linkify.ALL);
				
				String htmlBody= "<body>" + Html.toHtml(spannableBodyText) + "</body>";
				
				eventDetailHTMLBody.loadData(htmlBody, "text/html", "UTF-8");				
				eventDetailHTMLBody.setVisibility(View.VISIBLE);
				
				if(_eventData.getBody().length()>0){
					eventPlainTextContentGroup.setVisibility(View.VISIBLE);
				}
				else{
					eventDetailsText.setVisibility(View.GONE);
					eventPlainTextContentGroup.setVisibility(View.GONE);
				}
			}
		
	}
	
	/**
	 * Returns true only when the first row's _ConflictIds is non-empty and is not the literal
	 * "{null}". A null or empty result gives false.
	 */
	private boolean hasConflict(String id){
		ArrayList<ContentValues> dbConflict= VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", String.format("select _ConflictIds from D0_11499_DB85 where Id='%s'", escapeSqlValue(id)));
		if(dbConflict!= null && dbConflict.size() > 0 && !TextUtils.isEmpty(dbConflict.get(0).getAsString("_ConflictIds")) && !dbConflict.get(0).getAsString("_ConflictIds").equals("{null}"))
			return true;

		return false;
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlValue(String value){
		// Example: a'b becomes a''b. A null id stays null, and String.format writes it as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Safe to call repeatedly, because clearing the field makes later calls do nothing.
	 */
	private void dismissProgessDialog(){
		if(_progressIndicator!= null){
			_progressIndicator.dismiss();
			_progressIndicator= null;
		}
	}
	
	// initial web view scale in percent, following the user's font size preference
	private int getWebViewZoom(){
		// The scale is multiplier × screen density × 100, truncated. Example: density 1.5 with
		// XTRA_BIGGER gives 1.5 × 1.5 × 100 = 225. An unmatched preference uses the multiplier
		// 1.0.
		int retValue= 0;
		float factor= this.context.getResources().getDisplayMetrics().density;
		
		switch (SessionData.getInstance().getUserFontPreference()) {
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER:
				retValue= (int)(0.8f * factor * 100);
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_SMALLER:
				retValue= (int)(0.9f * factor * 100);
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_BIGGER:
				retValue= (int)(1.2f * factor * 100);
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER:
				retValue= (int)(1.5f * factor * 100);
				break;
			default:
				retValue= (int)(1.0f * factor * 100);
				break;
		}
		
		return retValue;
	}
	
	/**
	 * True only when the key exists and its string is non-null, non-empty and not "{null}" in any
	 * letter case.
	 */
	protected boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
		if(item != null && item.containsKey(fieldName) && item.getAsString(fieldName) != null && item.getAsString(fieldName).length()>0 && !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}"))
			return true;
		else
			return false;
	}
	
	/**
	 * Keeps the indicator in a field so that refreshLayout can dismiss it once an HTML body is
	 * present.
	 */
	private void showFetchingHTMLBodyProgressDialog(){
		context = getActivity();
		_progressIndicator= new ProgressIndicator(context);
		_progressIndicator.showProgressDialog(context.getResources().getString(R.string.FETCHING_HTML_BODY_IN_PROGRESS), true);
	}
	
	private View.OnClickListener	_viewHtmlBodyOnClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//show progress dialog

			showFetchingHTMLBodyProgressDialog();
			
			// Takes the Id of the last row in dbRecords that has a valid Id. It stays "" when none
			// does.
			String eventId= "";
			for (ContentValues entry : dbRecords) {
				if(itemHasValidContentOnField(entry, "Id"))
					eventId= entry.getAsString("Id");
			}
			
			
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			// ${EVENTID} is supplied through the replaceable items passed to executeAction. The
			// config placeholders are filled by resolveVariables.
			actionReplaceableItems.getStorageForOthers().put("${EVENTID}",eventId);
			
			String fetchHtmlBodyAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB108_36&eventId=${EVENTID}&cgo.log=Get event HTML body.',0,0,'')";
			fetchHtmlBodyAction= VariableResolver.getInstance().resolveVariables(fetchHtmlBodyAction, VariablesPool.getInstance());
			// Nothing here waits for a reply. The dialog closes only when a later refreshLayout
			// finds an HTML body, for example after a push reload.
			VirtualMachine.getVMExecutionContext().executeAction("", fetchHtmlBodyAction, actionReplaceableItems);
		}
	};
	
	/**
	 * One listener is shared by all three response buttons. Each checked button opens an
	 * InvitationResponseSender wrapping the matching response object, built from the event id and
	 * title.
	 */
	private View.OnClickListener	_myResponseOnEventClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(eventDetailsRequestResponseAcceptButton.isChecked()){
				new InvitationResponseSender(new SendAcceptResponse(_eventData.getID(), _eventData.getTitle(), context), context, _eventData.getID()).show();
			}
			
			if(eventDetailsRequestResponseTentativelyAcceptButton.isChecked()){
				new InvitationResponseSender(new SendTentativeAcceptResponse(_eventData.getID(), _eventData.getTitle(), context), context, _eventData.getID()).show();
			}
			
			if(eventDetailsRequestResponseDeclineButton.isChecked()){
				new InvitationResponseSender(new SendDeclineResponse(_eventData.getID(), _eventData.getTitle(), context), context, _eventData.getID()).show();
			}

		}
	};
	
	/**
	 * Any value other than the four listed, null included, yields an empty string.
	 */
	private String convertAvailabilityToString(EventData.Availability availability){
		
		return (availability == EventData.Availability.Busy) ? "Busy" : 
					(availability == EventData.Availability.Free) ? "Free" :
						(availability == EventData.Availability.Tentative) ? "Tentative" : 
							(availability == EventData.Availability.OutOfOffice) ?  "Out of office" : "";
	}
	
	/**
	 * Any value other than High, Low or Normal, null included, yields an empty string.
	 */
	private String convertImportanceToString(EventData.Importance importance){
		
		return (importance == EventData.Importance.High) ? "High" : 
				(importance == EventData.Importance.Low) ? "Low" : 
					(importance == EventData.Importance.Normal) ? "Normal" : "";
	}
	
	/**
	 * A non-empty master id marks an occurrence of a recurring series, so the user is asked
	 * whether to delete the single event or the whole series. Otherwise the flow goes straight to
	 * confirmation.
	 */
	public void deleteEvent(EventData eventData) {
		
		if (!eventData.getMasterId().equals("")) {
			SetUpDialog(eventData);
		} else {
			//giving FALSE as second parameter as this is not part of recurring event
			handleTheDeleteId(eventData, false);
		}
	}
	
		/**
		 * Both buttons still pass through handleTheDeleteId's confirmation. The positive button
		 * targets the occurrence and the negative button the series.
		 */
		public void SetUpDialog (final EventData eventData) {
		 context = this.getActivity();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
	 
		dialogBuilder.setTitle("The Event is part of an occurrence");
		dialogBuilder.setMessage("Choose what what you want to delete.");
	 
		dialogBuilder.setPositiveButton("Delete Single event", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//giving FALSE as second parameter as user have selected not to delete entire series
				handleTheDeleteId(eventData, false);
				dialog.dismiss();
			}
		 });
	 
		dialogBuilder.setNegativeButton("Delete  series", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//giving TRUE as second parameter as user have selected to delete the entire series
				handleTheDeleteId(eventData, true);
				dialog.cancel();
			}
			});
			 
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
	 
		}
	
		/**
		 * The parameter only supplies the title for the message. proceedWithDeleteEvent reads the
		 * ids from _eventData, so the two must refer to the same event.
		 */
		public void handleTheDeleteId(final EventData eventData, final boolean series) {
			final String eventTitle = eventData.getTitle();
			String confirmationMessage = String.format(getString(R.string.U_WANT_TO_DELETE_EVENT), eventTitle);
			RuntimeDialogs.OnDismissListener deleteConfirmListener = new RuntimeDialogs.OnDismissListener() {
	
			@Override
			public void onConfirmDialogDismiss(boolean confirmed) {
				//User confirmed delete
				if (confirmed) {
					// Only a confirmed dialog proceeds. Cancel and the other callbacks do nothing.
					proceedWithDeleteEvent(series);
					}
				}
			
			@Override
			public void onDialogCancelled() { }
			
				@Override
			public void onVersionDialogDismiss(boolean getVersionNow) { }
			
				@Override
			public void onAlertDialogDismiss(int callerId, boolean abortApplication) { }
		};
		
		context = this.getActivity();
		
		RuntimeDialogs.displayConfirmation(context, getResources().getString(
				R.string.PLEASE_CONFIRM), confirmationMessage, deleteConfirmListener, false);
	}


	/**
	 * Picks the occurrence id, or the master id for a series. It then runs a single action that
	 * deletes the local row with that Id and sends the delete request, and finally restarts the
	 * calendar activity. Any exception is swallowed.
	 */
	private void proceedWithDeleteEvent(boolean series)
	{
	
		try {
			//giving by default the ID even for the occurrence event, so that that one can be removed.
			String eventId = _eventData.getID();
			//If want to delete series then give ID of the master
			if ( series)
			{
				//ID of the master event
				eventId = _eventData.getMasterId();
			}
			String eventTitle = _eventData.getTitle();
	
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${EVENTID}", eventId);
			actionReplaceableItems.getStorageForOthers().put("${TITLE}", eventTitle);
			
			String deleteEventAction = "cgo:delete(False,db:DBCgo/D0_11499_DB85,'[Id]=_iris_apos;${EVENTID}_iris_apos;');cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB91_35&AppointmentId=${EVENTID}&cgo.log=Delete event ${TITLE}.',1,1,'Delete event ${TITLE}')";
			// resolveVariables fills the config placeholders. ${EVENTID} and ${TITLE} are passed
			// in the replaceable items.
			deleteEventAction= VariableResolver.getInstance().resolveVariables(deleteEventAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", deleteEventAction, actionReplaceableItems);
			context = this.getActivity();
			
			Intent refreshDeleteIntent= new Intent(context, TestFragmentationCalendarActivity.class);
			// The "deleteRefresh" extra is what the calendar activity receives to mark this
			// restart.
			refreshDeleteIntent.putExtra("deleteRefresh","deleteRefresh");
			startActivity(refreshDeleteIntent);
		}
	catch(Exception e)
	{
		//do nothing
	}
}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	} 
	
	@Override
	public void onDestroyView() {
		// Nulling the receiver makes a second call skip the unregister step.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}
	
	private void loadEvent(String eventID){
		// Takes the first row only. No matching row gives an empty EventData, so refreshLayout
		// always has an object to bind.
		dbRecords= VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", String.format("select * from D0_11499_DB85 where Id='%s'", escapeSqlValue(eventID)));
		if(dbRecords.size() > 0){
			_eventData= EventDataConverter.fromContentValuesToEventData(dbRecords.get(0));
		}
		else {
			_eventData= new EventData();
		}
	}
	
	private View.OnClickListener _attachmentExpanderOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try
			{
				context= getActivity();
				// Opens the attachment screen for the current event id. Any failure is only
				// logged.
				Intent myIntent= new Intent(context, Attachment_details.class);
				myIntent.putExtra("EventId",_eventData.getID());
				startActivity(myIntent);
			}
			catch(Exception ex)
			{
				Timber.d(ex,"_attachmentExpanderOnClickListener exception");
			}
			
		}
	};
	



}
