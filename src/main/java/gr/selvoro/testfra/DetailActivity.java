/*
 * Shows one calendar event, read from the local event table by the id in the "idoftheevent" extra,
 * as a form of read-only fields, and offers edit, tracking, response and delete actions on it.
 * onCreate loads the row into _eventData with loadEventFromDb and then calls refreshLayout, which
 * looks up the views and sets their text and visibility from _eventData. A broadcast receiver
 * repeats that load-then-refresh pair when a push names the same storage path. The options menu
 * and its handling depend on whether the event is a meeting and whether the user organizes it.
 * Fetching the HTML body and deleting both run action strings through the VirtualMachine execution
 * context, and refreshLayout closes the fetch progress dialog once a reload brings an HTML body.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities.EventDataConverter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb.CustomWebViewClientForNativeApps;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs.OnDismissListener;
import gr.selvoro.testfra.EventData.Availability;
import gr.selvoro.testfra.EventData.Importance;

import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

public class DetailActivity extends BaseFragmentActivity {

	/**
	 * Activity reference captured for the anonymous listeners and dialogs below, which need a
	 * Context but whose own "this" is the listener.
	 */
	private Context context = this;

	/**
	 * Event shown on screen. loadEventFromDb always assigns it, using an empty EventData when no
	 * row matches, so the menu and layout code reads it without null checks once onCreate has run.
	 */
	private EventData _eventData;

	/**
	 * Storage path that a push broadcast must carry in its STORAGE_PATH_EXTRA to trigger a reload.
	 * It names the same database and table that loadEventFromDb and hasConflict query.
	 */
	String _calendarEventsDbStorageUri = "db:DBCgo/D0_11499_DB85"; 

	CheckBox _isAllDayEventCheckBox; 

	LinearLayout eventPlainTextContentGroup; 

	LinearLayout _attachmentGroup;
	String _dbSelectHtmlBody = "SELECT _HTMLBody from ^!^!^TBLNAME^!^!^  where [Id]='%s'";
	private boolean _viewHtmlcontentProvidersInitialised; 
	private DataProvider _htmlBodyFetchDataProvider; 

	
	Button _viewHtmlBodyButton;
	
	/**
	 * Open "fetching HTML body" dialog. showFetchingHTMLBodyProgressDialog sets it and
	 * dismissProgessDialog resets it to null, so null means no such dialog is showing.
	 */
	private ProgressIndicator _progressIndicator;

	private ImageView _attachmentExpander;

	/**
	 * Id taken from the launching intent. It is kept so the push receiver can reload the same row
	 * and so the conflict lookup can use it.
	 */
	private String eventId = "";

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 * onDestroy clears its queue.
	 */
	private Handler handler = new Handler();

	private CreateEvent cEvent;

	private boolean _startedFromReminderNotification;


	/**
	 * Chooses one of three menus from the event's meeting and organizer flags. onResume schedules
	 * invalidateOptionsMenu, which makes this run again against the latest _eventData.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// A meeting the user does not organize gets menu_not_organizer, a meeting the user
		// organizes gets menu_organizer, and appointments and all other events get menu_selection.
		if (!_eventData.iAmOrganizer() && _eventData.isMeeting()) {
			menuInflater.inflate(R.menu.menu_not_organizer, menu);
		} else if (_eventData.iAmOrganizer() && _eventData.isMeeting()) {
			menuInflater.inflate(R.menu.menu_organizer, menu);
		} else {
			menuInflater.inflate(R.menu.menu_selection, menu);
		}
		return true;

	}

	/**
	 * Dispatches menu items by event kind. Delete works for every event. Edit opens CreateEvent
	 * with the event id, in "Edit" mode, for appointments and for meetings the user organizes.
	 * Tracking works only for organized meetings. Any other combination returns false, so the item
	 * is reported as not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Handle item selection
		if (item.getItemId() == R.id.menu_delete) {
			// Delete is tested before the event kind, so it works no matter which of the three
			// menus was inflated.
			deleteEvent();

		} else if (_eventData.isMeeting()) {
			if (_eventData.iAmOrganizer()) {
				if (item.getItemId() == R.id.menu_edit) {
					// Edit event
					Intent intent = new Intent(context, CreateEvent.class);
					intent.putExtra("EventType", "Meeting");
					intent.putExtra("EventEditMode", "Edit");
					intent.putExtra("EventId", _eventData.getID());
					startActivity(intent);

				} else if (item.getItemId() == R.id.menu_tracking) {
					// Open tracking page
					openTrackingPage();
				} else {
					handled = false;
				}
			} else {
				handled = false;
			}
		} else if (_eventData.isAppointment()) {
			if (item.getItemId() == R.id.menu_edit) {
				// Edit event
				Intent intent = new Intent(context, CreateEvent.class);
				intent.putExtra("EventType", "Appointment");
				intent.putExtra("EventEditMode", "Edit");
				intent.putExtra("EventId", _eventData.getID());
				startActivity(intent);

			} else {
				handled = false;
			}
		} else {
			handled = false;
		}

		return handled;

	}

	@Override
	public void onBackPressed() {

		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Opens the Tracking screen for this event. Any exception thrown while starting it is logged
	 * and the user stays on this screen.
	 */
	private void openTrackingPage() {
		try {
			Intent intent = new Intent(context, Tracking.class);
			intent.putExtra("EventId", _eventData.getID());
			startActivity(intent);
		} catch (Exception e) {
			Timber.d(e, "open tracking page");
		}

	}

	

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, PushSynchronizationService.class);
		// BIND_AUTO_CREATE creates the push synchronization service if it is not already running.
		// The connection callbacks only log.
		this.bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the options menu 500 ms after each resume, so the menu matches flags that a
		// reload may have changed. The pending post is removed in onDestroy.
		handler.postDelayed(new Runnable() {

			public void run() {
				invalidateOptionsMenu();
			}
		}, 500);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the delayed menu rebuild so it cannot run on a destroyed activity. The unbind,
		// stack removal and unregister below undo what onStart and onCreate set up.
		handler.removeCallbacksAndMessages(null);
		this.unbindService(mServerConn);
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
		unregisterReceiver(receiver);

	}

	/**
	 * Both callbacks only write a log line. The binder is not kept, and nothing else in the
	 * activity calls the service.
	 */
	protected ServiceConnection mServerConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			Timber.d("onServiceConnected in DetailActivity");

		}

		public void onServiceDisconnected(ComponentName className) {
			Timber.d("onServiceDisconnected in DetailActivity");

		}
	};

	/**
	 * Shared list from CalendarArray. The conflict click handler scans it to turn conflicting ids
	 * into titles, places and times.
	 */
	ArrayList<EventData> _eventsList;
	private TextView detail_Event_Title;
	private EditText detail_From_time;
	private EditText details_to_time;
	private EditText detail_location_title;
	private EditText details_reminder_title;
	private EditText details_availability_title;
	private EditText details_importance_title;
	private TextView eventDetailsResponseDeclinedValue;
	private TextView eventDetailsResponseTentativeValue;
	private TextView eventDetailsResponseAcceptedValue;

	/**
	 * Order matters here. The layout must be set before refreshLayout looks up views, and eventId
	 * must be read before the first load and before the receiver can fire.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		setContentView(R.layout.event_details);
		// Registers this activity on the global stack. onDestroy removes it.
		GlobalApplicationContext.addCurrentActivityToStack(this);

		eventId = getIntent().getStringExtra("idoftheevent");

		_eventsList = CalendarArray.getInstance();

		IntentFilter filter = new IntentFilter();
		filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
		// Reacts only to the push action and only when the broadcast's storage path equals
		// _calendarEventsDbStorageUri. It then reloads the row and redraws the whole screen, which
		// is also how a fetched HTML body reaches the WebView.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {
					if (_calendarEventsDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
						Timber.d("received broadcast push intent, refreshing");
						loadEventFromDb(eventId);
						refreshLayout();

					}

				}

			}

		};

		registerReceiver(receiver, filter);

		loadEventFromDb(eventId);

		refreshLayout();

	}

	/**
	 * Shows a dialog that cannot be cancelled. Its only button finishes the activity, so the user
	 * cannot stay on the empty event that loadEventFromDb put in place.
	 */
	private void showNotFoundEvent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Sorry the event not found!").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	ArrayList<ContentValues> dbRecords;
	private EditText organizer_name_details;
	private EditText required_attendees_details;
	private EditText optional_attendees_details;
	private EditText resources;
	private RadioButton eventDetailsRequestResponseAcceptButton;
	private RadioButton eventDetailsRequestResponseTentativelyAcceptButton;
	private RadioButton eventDetailsRequestResponseDeclineButton;

	/**
	 * Reads every column for the id. For example, an id of a'b is sent as Id='a''b'. A null id is
	 * formatted as the text null, so it matches only a row whose Id is that word. The first row is
	 * converted to an EventData. With no rows, an empty EventData is used and the not-found dialog
	 * is shown.
	 */
	private void loadEventFromDb(String eventId) {
		// Quotes in the id are doubled so it stays inside the SQL string literal
		String safeEventId = eventId == null ? null : eventId.replace("'", "''");
		dbRecords = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo",
				String.format("select * from D0_11499_DB85 where Id='%s'", safeEventId));

		// If several rows share the id, only the first one is used.
		if (dbRecords.size() > 0) {
			_eventData = EventDataConverter.fromContentValuesToEventData(dbRecords.get(0));

		} else {
			_eventData = new EventData();
			showNotFoundEvent();

		}

	}

	BroadcastReceiver receiver;

	/**
	 * Binds every field from _eventData and can run many times, once at creation and again on each
	 * matching push. Views are looked up again on each call. Most groups are only ever set to
	 * VISIBLE here, so their starting visibility comes from the layout.
	 */
	@SuppressLint("DefaultLocale")
	public void refreshLayout() {

		TextView details_conflict = (TextView) findViewById(R.id.details_conflict);
		detail_location_title = (EditText) findViewById(R.id.detail_location_title);
		detail_location_title.setText(_eventData.getLocation());
		eventPlainTextContentGroup = (LinearLayout) findViewById(R.id.eventDetailsPlainTextBodyGroup);
		_viewHtmlBodyButton = (Button) findViewById(R.id.eventDetailsViewHTMLTextButton);
		_viewHtmlBodyButton.setOnClickListener(_viewHtmlBodyOnClickListener);
		eventPlainTextContentGroup.setVisibility(View.VISIBLE);
		eventDetailsText = (TextView) findViewById(R.id.eventDetailsText);
		
		detail_From_time = (EditText) findViewById(R.id.detail_From_time);
		// The start text joins two formatDateTime results for the same timestamp with a single
		// space. The end time below is built the same way.
		detail_From_time.setText(DateTimeFormatter.getInstance().formatDateTime(_eventData.getStartTime(), 2)+ " " + DateTimeFormatter.getInstance().formatDateTime(_eventData.getStartTime(), 5));
		
		details_to_time = (EditText) findViewById(R.id.details_to_time);
		details_to_time.setText(DateTimeFormatter.getInstance().formatDateTime(_eventData.getEndTime(), 2)+ " " + DateTimeFormatter.getInstance().formatDateTime(_eventData.getEndTime(), 5));
		
		details_reminder_title = (EditText) findViewById(R.id.details_reminder_title);
		eventDetailsResponseDeclinedValue = (TextView) findViewById(R.id.eventDetailsResponseDeclinedValue);
		eventDetailsResponseAcceptedValue = (TextView) findViewById(R.id.eventDetailsResponseAcceptedValue);
		eventDetailsResponseTentativeValue = (TextView) findViewById(R.id.eventDetailsResponseTentativeValue);
		 eventDetailsRequestResponseAcceptButton = (RadioButton) findViewById(R.id.eventDetailsRequestResponseAcceptButton);
		eventDetailsRequestResponseTentativelyAcceptButton = (RadioButton) findViewById(R.id.eventDetailsRequestResponseTentativelyAcceptButton);
		eventDetailsRequestResponseDeclineButton = (RadioButton) findViewById(R.id.eventDetailsRequestResponseDeclineButton);
		required_attendees_details = (EditText) findViewById(R.id.required_attendees_details);
		organizer_name_details = (EditText) findViewById(R.id.organizer_name_details);
		optional_attendees_details = (EditText) findViewById(R.id.optional_attendees_details);
	    resources = (EditText) findViewById(R.id.eventDetailsResourceValue);
	    _attachmentGroup = (LinearLayout) findViewById(R.id.eventDetailsAttachmentsGroup);


		// The conflict label is shown only when the stored _ConflictIds value holds real content,
		// as decided by hasConflict.
		if (hasConflict(eventId)) {
			
			details_conflict.setVisibility(View.VISIBLE);
		}

		// Builds the list of conflicting events when the label is tapped. An event is included
		// when its id occurs anywhere inside the conflict id string, since contains matches
		// substrings. Its date uses the default locale's long date format, and its start and end
		// use the short time format.
		details_conflict.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<ConflictsObject> conflictsObject = new ArrayList<ConflictsObject>();
				String conflictId = EventData.getConflicId(eventId);
				for (int i = 0; i < _eventsList.size(); i++) {

					if (conflictId.contains(_eventsList.get(i).getID())) {
						ConflictsObject confObject = new ConflictsObject(_eventsList.get(i).getTitle(),
								_eventsList.get(i).getLocation(),
								java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(new Date(_eventsList.get(i).getStartTime())),
								java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(_eventsList.get(i).getStartTime())),
								java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(_eventsList.get(i).getEndTime())));
						conflictsObject.add(confObject);
					}
				}
				Intent intent = new Intent(context, DisplayConflicts.class);
				// The list travels to DisplayConflicts as an intent extra.
				intent.putExtra("conflictsObject", conflictsObject);
				context.startActivity(intent);
				conflictsObject.clear();

			}
		});

		// For example, a reminder of 15 minutes shows "15 minutes before". Events without a
		// reminder show "No reminders".
		if (_eventData.hasReminder()) {
			details_reminder_title.setText(String.valueOf(_eventData.getReminderMinutesBeforeStart()) + " minutes before");
		} else {
			details_reminder_title.setText("No reminders");
		}

		detail_Event_Title = (TextView) findViewById(R.id.detail_Event_Title);
		detail_Event_Title.setText(_eventData.getTitle());
		// The action bar title changes only for a non-null title. Otherwise it keeps its previous
		// text.
		if (_eventData.getTitle() != null) {
			getActionBar().setTitle(_eventData.getTitle());

		}

		details_availability_title = (EditText) findViewById(R.id.details_availability_title);
		details_availability_title.setText(convertAvailabilityToString(_eventData.getAvailability()));

		details_importance_title = (EditText) findViewById(R.id.details_importance_title);
		details_importance_title.setText(convertImportanceToString(_eventData.getImportance()));

		_isAllDayEventCheckBox = (CheckBox) findViewById(R.id.eventDetailsAllDayEvent);
		_isAllDayEventCheckBox.setChecked(_eventData.isAllDayEvent());
		// The checkbox only displays the flag. It is made non-clickable so the user cannot toggle
		// it.
		_isAllDayEventCheckBox.setClickable(false);

		// Start and end time rows are shown only for events that do not last all day.
		if (!_eventData.isAllDayEvent()) {

			LinearLayout eventDetailsStartTimeGroup = (LinearLayout) findViewById(R.id.eventDetailsStartTimeGroup);
			eventDetailsStartTimeGroup.setVisibility(View.VISIBLE);

			LinearLayout eventDetailsEndTimeGroup = (LinearLayout) findViewById(R.id.eventDetailsEndTimeGroup);
			eventDetailsEndTimeGroup.setVisibility(View.VISIBLE);
		}


		// Meetings additionally show responses, organizer, required and optional attendees, and
		// resources.
		if (_eventData.isMeeting()) {

			LinearLayout eventDetailsResponseGroup = (LinearLayout) findViewById(R.id.eventDetailsResponseGroup);
			eventDetailsResponseGroup.setVisibility(View.VISIBLE);

			LinearLayout eventDetailsOptionalTOGroup = (LinearLayout) findViewById(R.id.eventDetailsOptionalTOGroup);
			eventDetailsOptionalTOGroup.setVisibility(View.VISIBLE);

			LinearLayout eventDetailsTOGroup = (LinearLayout) findViewById(R.id.eventDetailsTOGroup);
			eventDetailsTOGroup.setVisibility(View.VISIBLE);

			LinearLayout eventDetailsOrganizerGroup = (LinearLayout) findViewById(R.id.eventDetailsOrganizerGroup);
			eventDetailsOrganizerGroup.setVisibility(View.VISIBLE);

			LinearLayout eventDetailsResourcesGroup = (LinearLayout) findViewById(R.id.eventDetailsResourcesGroup);
			eventDetailsResourcesGroup.setVisibility(View.VISIBLE);

			organizer_name_details.setText(_eventData.getOrganizerName());

			// Joins the list with commas: ["A","B","C"] becomes "A, B, C". When the list is null
			// or empty the field is not set, so it keeps whatever text it already had.
			if (_eventData.getRequiredAttendees() != null && _eventData.getRequiredAttendees().size() > 0) {

				StringBuilder resultRequiredAttendees = new StringBuilder(_eventData.getRequiredAttendees().size());
				if (_eventData.getRequiredAttendees().size() > 0) {
					resultRequiredAttendees.append(_eventData.getRequiredAttendees().get(0));
					for (int i = 1; i < _eventData.getRequiredAttendees().size(); i++) {
						resultRequiredAttendees.append(", ").append(_eventData.getRequiredAttendees().get(i));
					}

				}

				required_attendees_details.setText(resultRequiredAttendees.toString());

			}
			// Optional attendees are joined the same way and are skipped in the same way when null
			// or empty.
			if (_eventData.getOptionalAttendees() != null && _eventData.getOptionalAttendees().size() > 0) {

				StringBuilder resultOptionalAttendees = new StringBuilder(_eventData.getOptionalAttendees().size());
				if (_eventData.getOptionalAttendees().size() > 0) {
					resultOptionalAttendees.append(_eventData.getOptionalAttendees().get(0));
					for (int i = 1; i < _eventData.getOptionalAttendees().size(); i++) {
						resultOptionalAttendees.append(", ").append(_eventData.getOptionalAttendees().get(i));
					}

				}

				optional_attendees_details.setText(resultOptionalAttendees.toString());
			}

			// Required resources are joined the same way and are skipped in the same way when null
			// or empty.
			if (_eventData.getRequiredResources() != null && _eventData.getRequiredResources().size() > 0) {

				StringBuilder resultResources = new StringBuilder(_eventData.getRequiredResources().size());
				if (_eventData.getRequiredResources().size() > 0) {
					resultResources.append(_eventData.getRequiredResources().get(0));
					for (int i = 1; i < _eventData.getRequiredResources().size(); i++) {
						resultResources.append(", ").append(_eventData.getRequiredResources().get(i));
					}

				}

				resources.setText(resultResources.toString());
			}

			// The organizer sees how many attendees accepted, tentatively accepted and declined,
			// instead of response buttons.
			if (_eventData.iAmOrganizer()) {

				LinearLayout eventDetailsResponseAcceptedGroup = (LinearLayout) findViewById(R.id.eventDetailsResponseAcceptedGroup);
				eventDetailsResponseAcceptedGroup.setVisibility(View.VISIBLE);

				LinearLayout eventDetailsResponseTentativeGroup = (LinearLayout) findViewById(R.id.eventDetailsResponseTentativeGroup);

				eventDetailsResponseTentativeGroup.setVisibility(View.VISIBLE);

				LinearLayout eventDetailsResponseDeclinedGroup = (LinearLayout) findViewById(R.id.eventDetailsResponseDeclinedGroup);

				eventDetailsResponseDeclinedGroup.setVisibility(View.VISIBLE);

				eventDetailsResponseAcceptedValue.setText(Integer.toString(_eventData.getNumberOfAttendeeAccepted()));
				eventDetailsResponseTentativeValue.setText(Integer.toString(_eventData.getNumberOfTentativelyAccepted()));
				eventDetailsResponseDeclinedValue.setText(Integer.toString(_eventData.getNumberOfAttendeeDeclined()));

			} else {
				// An invitee of a meeting that is not cancelled gets the three response buttons. A
				// cancelled meeting shows none.
				if (!_eventData.isCancelled() && !_eventData.iAmOrganizer()) {

					LinearLayout eventDetailsRequestResponseGroup = (LinearLayout) findViewById(R.id.eventDetailsRequestResponseGroup);
					eventDetailsRequestResponseGroup.setVisibility(View.VISIBLE);

					eventDetailsRequestResponseAcceptButton.setOnClickListener(_myResponseOnEventClickListener);
					eventDetailsRequestResponseTentativelyAcceptButton.setOnClickListener(_myResponseOnEventClickListener);
					eventDetailsRequestResponseDeclineButton.setOnClickListener(_myResponseOnEventClickListener);

					// Restores the stored response by checking its button, tested in the order
					// accepted, declined, tentative. setChecked does not fire the OnClickListener,
					// so restoring the state sends no response.
					if (_eventData.iHaveAcceptedTheInvitation()) {
						eventDetailsRequestResponseAcceptButton.setChecked(true);
					} else if (_eventData.iHaveDeclinedTheInvitation()) {
						eventDetailsRequestResponseDeclineButton.setChecked(true);
					} else if (_eventData.iHaveTentativelyAcceptedTheInvitation()) {
						eventDetailsRequestResponseTentativelyAcceptButton.setChecked(true);
					}

				}

			}

		}
		
		// Shows the attachment header only when the event has attachments. For example, 1 gives "1
		// attachment" and 3 gives "3 attachments".
		if (_eventData.hasAttachment()) {
			
			_attachmentGroup.setVisibility(View.VISIBLE);

			TextView attachmentsSummaryText = (TextView) findViewById(R.id.eventDetailsAttachmentsHeaderSummary);

			attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());
			int numOfAttachments = _eventData.getAttachmentCount();

			String attachmentText;
			if (numOfAttachments == 1) {
				attachmentText = "1 attachment";

			} else {
				attachmentText = String.format("%d attachments", numOfAttachments);

			}

			attachmentsSummaryText.setText(attachmentText);

			// The expander that opens Attachment_details is wired only for a positive count. A
			// count of 0 still shows "0 attachments".
			if (numOfAttachments > 0) {

				_attachmentExpander = (ImageView) findViewById(R.id.eventDetailsAttachmentsHeaderExpander);
				_attachmentExpander.setOnClickListener(_attachmentExpanderOnClickListener);
				_attachmentExpander.setClickable(true);
			}

		} else {
			_attachmentGroup.setVisibility(View.GONE);
		}
		
		WebView eventDetailHTMLBody = (WebView) findViewById(R.id.eventDetailHTMLBody);
		WebSettings webViewSettings = eventDetailHTMLBody.getSettings();
		// JavaScript is disabled, and the WebView saves neither passwords nor form data for the
		// loaded body.
		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		webViewSettings.setDefaultFontSize(18);
		webViewSettings.setJavaScriptEnabled(false); 
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and later, on-screen zoom buttons appear only on devices without
			// multitouch. Devices with multitouch pinch-zoom through the built-in controls enabled
			// below.
			webViewSettings.setDisplayZoomControls((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) ? false : true);
		}
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		eventDetailHTMLBody.setWebViewClient(new CustomWebViewClientForNativeApps(DetailActivity.this));
		webViewSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL); 
		// refreshLayout runs again after a push. If the reloaded event now has an HTML body, this
		// closes the progress dialog opened by the view-HTML button. The WebView shows the HTML
		// body when there is one, and otherwise the body text with links turned into anchors.
		if (_eventData.hasHTMLBody()) {
			String htmlBody = _eventData.getHTMLBody();
			// Closes the HTML fetch dialog if one is open. On the first display, when no dialog
			// exists, this does nothing.
			dismissProgessDialog();
			eventDetailHTMLBody.setVisibility(View.VISIBLE);
			// The initial scale is the percentage from getWebViewZoom, so density and the user's
			// font preference both affect the first rendering.
			eventDetailHTMLBody.setInitialScale(getWebViewZoom());
			
			eventDetailHTMLBody.scrollTo(0, 0);

			eventDetailHTMLBody.loadData(htmlBody, "text/html", "UTF-8");
			// With an HTML body present, the plain-text group is hidden so the body is not shown
			// twice.
			eventPlainTextContentGroup.setVisibility(View.GONE);
		}else{
			eventDetailHTMLBody.setVisibility(View.VISIBLE);
			// Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses,
			// and Html.toHtml turns those spans into anchors inside the generated markup.
			Spannable spannableBodyText = new SpannableString(_eventData.getBody());
			Linkify.addLinks(spannableBodyText, Linkify.ALL);

			String htmlText = "<body>" + Html.toHtml(spannableBodyText) + "</body>";
			eventDetailHTMLBody.loadData(htmlText, "text/html", "UTF-8");
			eventDetailHTMLBody.setVisibility(View.VISIBLE);
			// An empty plain body hides both the body text view and its group. The WebView itself
			// stays visible.
			if (_eventData.getBody().length() > 0) {
				eventPlainTextContentGroup.setVisibility(View.VISIBLE);
			} else {
				eventDetailsText.setVisibility(View.GONE);
				eventPlainTextContentGroup.setVisibility(View.GONE);
			}
			
		}

	
	}

	/**
	 * Asks the table only for the _ConflictIds column of this id. The result is true only when a
	 * row exists and that value is neither empty nor the literal {null}, which counts as no value.
	 */
	private boolean hasConflict(String eventId) {
		// Quotes in the id are doubled so it stays inside the SQL string literal
		String safeEventId = eventId == null ? null : eventId.replace("'", "''");
		ArrayList<ContentValues> dbConflict = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo",
				String.format("select _ConflictIds from D0_11499_DB85 where Id='%s'", safeEventId));

		return dbConflict != null
				&& dbConflict.size() > 0
				&& !TextUtils.isEmpty(dbConflict.get(0).getAsString("_ConflictIds"))
				&& !dbConflict.get(0).getAsString("_ConflictIds").equals("{null}");
	}

	/**
	 * Shared by all three response buttons. It reads which button is checked rather than which one
	 * was clicked, then shows the InvitationResponseSender dialog built with the matching accept,
	 * tentative or decline sender. Clicking a button that is already checked shows the dialog
	 * again.
	 */
	private OnClickListener _myResponseOnEventClickListener = new OnClickListener() {
        public void onClick(View v) {

            if (eventDetailsRequestResponseAcceptButton.isChecked())
                new InvitationResponseSender(new SendAcceptResponse(_eventData.getID(), _eventData.getTitle(), context), context,_eventData.getID()).show();

            if (eventDetailsRequestResponseTentativelyAcceptButton.isChecked())
                new InvitationResponseSender(new SendTentativeAcceptResponse(_eventData.getID(), _eventData.getTitle(), context), context, _eventData.getID()).show();

            if (eventDetailsRequestResponseDeclineButton.isChecked())
                new InvitationResponseSender(new SendDeclineResponse(_eventData.getID(), _eventData.getTitle(), context), context, _eventData.getID()).show();


        }
    };
    
    private OnClickListener _attachmentExpanderOnClickListener =  new OnClickListener(){

		@Override
		public void onClick(View v) {

			try{


			// Opens the attachment list for this event. Any exception thrown while starting it is
			// logged and the screen stays as it is.
			Intent myIntent = new Intent(DetailActivity.this, Attachment_details.class);

			myIntent.putExtra("EventId", _eventData.getID());
			DetailActivity.this.startActivity(myIntent);
			}catch(Exception e)
			{
				Timber.d(e, "_attachmentExpanderOnClickListener" + " " + "exception");
				}
			
		}};

	
	private OnClickListener _viewHtmlBodyOnClickListener = new OnClickListener() {
		public void onClick(View view) {

			// The dialog opened here is closed in refreshLayout when a later reload finds an HTML
			// body.
			showFetchingHTMLBodyProgressDialog();
			String eventId = _eventData.getID();
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			// ${EVENTID} is supplied through the replaceable items at execution time. The
			// ${CONFIG:...} placeholders are filled from the VariablesPool just below, before the
			// action runs.
			actionReplaceableItems.getStorageForOthers().put("${EVENTID}", eventId);
			
			String fetchHtmlBodyAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB108_36&eventId=${EVENTID}&cgo.log=Get event HTML body.',0,0,'')";
			fetchHtmlBodyAction = VariableResolver.getInstance().resolveVariables(fetchHtmlBodyAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", fetchHtmlBodyAction,actionReplaceableItems);
			 
		}
	};
	
	private TextView eventDetailsText;

	/**
	 * Maps each of the three levels to its label. Null or any other value gives an empty string.
	 */
	private String convertImportanceToString(Importance importance) {

		return importance == Importance.High ? "High" : importance == Importance.Low ? "Low" : importance == Importance.Normal ? "Normal"
				: "";
	}

	private String convertAvailabilityToString(Availability availability) {

		// Out of office gets a two-word label. Null or any value outside the four gives an empty
		// string.
		return availability == Availability.Busy ? "Busy" : availability == Availability.Free ? "Free" : availability == Availability.Tentative ? "Tentative" : availability == Availability.OutOfOffice ? "Out of office" : "";
	}

	private void deleteEvent() {
	// A non-empty master id marks an occurrence of a series, so the user first chooses between
	// that one occurrence and the whole series. Other events go straight to the delete
	// confirmation.
	if (!_eventData.getMasterId().equals("")) {

			SetUpDialog(_eventData);

		} else {
			handleTheDeleteId(_eventData, false);
		}

	}

	private void dismissProgessDialog() {
		// The null check lets this run when no dialog is open, as refreshLayout does on every
		// reload with an HTML body.
		if (_progressIndicator != null) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}

	/**
	 * Returns a WebView initial scale in percent. It multiplies screen density by a factor for the
	 * user's font preference and by 100. For example, density 2.0 with the bigger setting gives
	 * 2.0 × 1.2 × 100 = 240, and density 1.5 with the default setting gives 150.
	 */
	private int getWebViewZoom() {
		float displayDensity = context.getResources().getDisplayMetrics().density;

		float pageScaleFactor = 1.0f; 
		int userScalePreference = SessionData.getInstance().getUserFontPreference();
		switch (userScalePreference) {
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER:
				pageScaleFactor = 0.8f;
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_SMALLER:
				pageScaleFactor = 0.9f;
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_BIGGER:
				pageScaleFactor = 1.2f;
				break;
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER:
				pageScaleFactor = 1.5f;
				break;
			default:
				pageScaleFactor = 1.0f;
				break;
		}

		float scalingFactor = displayDensity * pageScaleFactor * 100;
		// The cast truncates any fractional percent.
		return (int) scalingFactor;

	}

	/**
	 * Checks the item for valid content.
	 */
	protected boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
		// True only when the item is non-null and the field is present, non-null, non-empty and
		// not equal to {null} in any letter case.
		return item != null
				&& item.containsKey(fieldName)
				&& item.getAsString(fieldName) != null
				&& item.getAsString(fieldName).length() > 0
				&& !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}");
	}

	/**
	 * Shows HTMl body fetching progress dialog.
	 */
	private void showFetchingHTMLBodyProgressDialog() {

		// Replaces the stored reference, so dismissProgessDialog always closes the most recently
		// opened fetch dialog.
		_progressIndicator = new ProgressIndicator(context);
		_progressIndicator
				.showProgressDialog(context.getResources().getString(R.string.FETCHING_HTML_BODY_IN_PROGRESS), true);
	}

	/**
	 * Swaps the shown event without redrawing. refreshLayout must run afterwards for the change to
	 * appear.
	 */
	public void setData(EventData eventData) {

		_eventData = eventData;

	}

	/**
	 * The positive button deletes only this occurrence and the negative button deletes the series.
	 * Both go through the confirmation in handleTheDeleteId before anything is removed.
	 */
	public void SetUpDialog(final EventData eventData) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("The Event is part of an occurrence");
		dialogBuilder.setMessage("Choose what what you want to delete.");

		dialogBuilder.setPositiveButton("Delete Single event", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				handleTheDeleteId(eventData, false);

				dialog.dismiss();

			}
		});

		dialogBuilder.setNegativeButton("Delete  series", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				handleTheDeleteId(eventData, true);

				dialog.cancel();

			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Asks for confirmation before deleting. Only a positive answer in onConfirmDialogDismiss
	 * continues, with the captured series flag. The other callbacks do nothing, so cancelling
	 * leaves the event untouched.
	 */
	public void handleTheDeleteId(final EventData eventData, final boolean series) {

		String eventTitle = eventData.getTitle();
		
		OnDismissListener deleteConfirmListener = new OnDismissListener() {

			@Override
			public void onAlertDialogDismiss(int triggerId, boolean forwardBackPressEvent) {

			}

			@Override
			public void onVersionDialogDismiss(boolean didClickNow) {

			}
			
			@Override
			public void onDialogCancelled() {
				
			}

			@Override
			public void onConfirmDialogDismiss(boolean value) {
				if (value) {
					proceedWithDeleteEvent(series);
				}

			}

		};
		
		// The event title is substituted into the format placeholder of the confirmation text
		// resource.
		String confirmationMessage = String.format(getString(R.string.U_WANT_TO_DELETE_EVENT), eventTitle);
		
		RuntimeDialogs.displayConfirmation(DetailActivity.this, getResources().getString(R.string.PLEASE_CONFIRM), confirmationMessage, deleteConfirmListener, false);


	}

	/**
	 * Called from Delete Confirm alert box.
	 */
	private void proceedWithDeleteEvent(boolean series) {

		// Deleting a series uses the master id and deleting a single event uses the event's own
		// id. The action string first removes the matching local row, then sends the delete
		// request with the id and title, after the placeholders are filled as in the HTML fetch.
		// Any exception ends the method without the refresh step.
		try {
			String eventId;

			if (series) {
				eventId = _eventData.getMasterId();

			} else {
				eventId = _eventData.getID();
			}
			String eventTitle = _eventData.getTitle();
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${EVENTID}", eventId);
			actionReplaceableItems.getStorageForOthers().put("${TITLE}", eventTitle);

			
			String deleteEventAction = "cgo:delete(False,db:DBCgo/D0_11499_DB85,'[Id]=_iris_apos;${EVENTID}_iris_apos;');cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB91_35&AppointmentId=${EVENTID}&cgo.log=Delete event ${TITLE}.',1,1,'Delete event ${TITLE}')";
			deleteEventAction = VariableResolver.getInstance().resolveVariables(deleteEventAction, VariablesPool.getInstance());

			// Execute delete action.
			VirtualMachine.getVMExecutionContext().executeAction("", deleteEventAction, actionReplaceableItems);

			// Opens the calendar activity with the "deleteRefresh" extra. This activity is not
			// finished here.
			Intent refreshDeleteIntent = new Intent(DetailActivity.this, TestFragmentationCalendarActivity.class);
			refreshDeleteIntent.putExtra("deleteRefresh", "deleteRefresh");
			startActivity(refreshDeleteIntent);

		} catch (Exception e) {
		}

	}

}
