/*
 * Screen for creating or editing a calendar appointment or meeting, and for sending the result to
 * the server as a scripted action. onCreate reads the intent extras, finds the record to edit
 * (cached list or database), binds the views and seeds the int date and time fields that every
 * picker listener updates. saveEvent reads those fields back through the create*Timestamp helpers,
 * checks the input, copies the form into _eventdData, schedules a reminder and calls
 * saveEventOnServer. saveEventOnServer builds the action text, form data and upload jobs for local
 * attachments, then hands them to the virtual machine. Contact and file pickers run through
 * startActivityForResult and come back by request code in onActivityResult.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities.EventDataConverter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.utilities.ContactsAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.token_autocomplete.TokenCompleteTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.CalendarRemindersManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * All form state lives in instance fields shared by the listeners. The date fields hold Calendar
 * months, which count from 0, so January is 0 and December is 11.
 */
public class CreateEvent extends BaseFragmentActivity implements Serializable {


	/**
	 * Android creates activities through the no-argument constructor, so both modes start as
	 * Unknown until onCreate matches the intent extras.
	 */
	public CreateEvent() {

		this._eventType = EventType.Unknown;
		this._editMode = EventEditMode.Unknown;

	}

	/**
	 * onCreate still replaces these values whenever the extras read "Appointment"/"Meeting" or
	 * "New"/"Edit". A value that matches none of them leaves the constructor's value in place.
	 */
	public CreateEvent (EventType eventType, EventEditMode editMode) 
	{
		this._eventType = eventType;
		this._editMode = editMode;

	}


	/**
	 * In edit mode, onCreate keeps a record stored here unless the cached list holds an entry with
	 * the same id. A matching cached entry replaces it.
	 */
	public void setData (EventData eventData)
	{
		_eventdData= eventData;
	}

	/**
	 * Removes this activity from the application-level stack. onCreate added it there.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		ClipboardSecurity.getInstance().clearClipBoard();

		GlobalApplicationContext.removeCurrentActivityFromStack(this);

	}

	/**
	 * The clipboard is cleared on pause, on stop and on destroy. onResume calls the restore side.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	@Override
	protected void onStop() {
		super.onStop();

		ClipboardSecurity.getInstance().clearClipBoard();
	}

	/**
	 * Pairs with the clearClipBoard calls in onPause and onStop.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		ClipboardSecurity.getInstance().restoreClipBoardText();
	}


	/**
	 * Each touch or key event counts as activity for the inactivity guard.
	 */
	@Override
	public void onUserInteraction() 
	{
		super.onUserInteraction();

		InactivityGuard.getInstance().userInteracted();
	}

	/**
	 * The order of steps matters. The intent extras must set _eventType, _editMode and the start
	 * date fields first, because the view wiring, the spinner setup and the three set*PickersText
	 * calls at the end all read them.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);



		// Hides the LOGO
		getActionBar().setDisplayShowHomeEnabled( false );

		// Set the view
		setContentView(R.layout.event_form);

		/** Registers current activity instance on the activity stack maintained at the application level.
		 *  (See method - GlobalApplicationContext.removeCurrentActivityFromStack for the other end.) 
		 */
		GlobalApplicationContext.addCurrentActivityToStack(this);





		// Callers must supply "EventType" and "EventEditMode". Both are compared with equals below
		// without a null check.
		String AppOrMeeting = getIntent().getStringExtra("EventType");
		String currentDate = getIntent().getStringExtra("Current_Date");

		// "Current_Date" is split on "-" into year, month and day, in that order. Without this
		// extra, the date fields keep their default value of 0.
		if(currentDate != null)
		{
			String delemeter = "-";
			String[] dates = currentDate.split(delemeter);

			start_Year= Integer.parseInt(dates[0]);
			// Converts the month to Calendar's zero-based form. A month part of "3" becomes 2.
			start_Month= Integer.parseInt(dates[1])-1;
			start_Day= Integer.parseInt(dates[2]);

			// A new event's end date starts on the same day as its start.
			end_Year=start_Year;
			end_Month=start_Month;
			end_Day=start_Day;
		}

		// Any other value leaves _eventType as the constructor set it.
		if (AppOrMeeting.equals("Appointment"))
			_eventType = EventType.Appointment;
		else if (AppOrMeeting.equals("Meeting"))
			_eventType = EventType.Meeting;

		String NewOrEdit = getIntent().getStringExtra("EventEditMode");

		String eventId = getIntent().getStringExtra("EventId");
		// The title joins the two extras, for example "Edit Meeting".
		getActionBar().setTitle(NewOrEdit + " " +AppOrMeeting);





		if (NewOrEdit.equals("New"))
			_editMode = EventEditMode.New;

		else if (NewOrEdit.equals("Edit"))
		{
			// Edit mode needs a record. After the lookup below, _eventdData is never null, because
			// loadEvent falls back to a new EventData.
			_editMode = EventEditMode.Edit;

			_eventsList= CalendarArray.getInstance();


			// The database is queried first when the cached list is empty. The loop below then
			// finds nothing, and the loaded record stays in _eventdData.
			if (_eventsList.isEmpty())
			{
				loadEvent(eventId);
			}

			// If several entries share the id, the last one wins. If none match and no record is
			// held yet, the record is loaded from the database.
			for (int i=0; i< _eventsList.size() ;i++)
			{
				String id = _eventsList.get(i).getID();

				if (id.equals(eventId))
				{
					_eventdData = _eventsList.get(i);
				}
			}

			if (_eventdData == null)
			{
				loadEvent(eventId);
			}
		}


		// get the views
		mStartDateButton = (Button) findViewById(R.id.start_date);
		// All views must be looked up before the listeners and spinners below use them.
		mEndDateButton = (Button) findViewById(R.id.end_date);
		mStartTimeButton = (Button) findViewById(R.id.start_time);
		mEndTimeButton = (Button) findViewById(R.id.end_time);


		availabilitySpinner = (Spinner) findViewById(R.id.spiner_availability_event);
		importanceSpinner = (Spinner) findViewById(R.id.spinner_importance_event);
		alertSpinner = (Spinner) findViewById(R.id.spiner_alert_event);
		repeatSpinner = (Spinner) findViewById(R.id.spiner_repeat_event);
		_isAllDayEventCheckBox = (CheckBox)findViewById(R.id.is_all_day);

		repeat_EndDate = (Button) findViewById(R.id.repeat_end_date);
		repeat_EndTime = (Button) findViewById(R.id.repeat_end_time);

		body= (EditText) findViewById(R.id.body);
		mLocation = (EditText) findViewById(R.id.location);
		mEventTitle= (EditText) findViewById(R.id.event_title);

		// View.setOnDragListener exists only from API 11, so the three text fields get the drag
		// listener only above API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			body.setOnDragListener(_defaultDragListener);
			mLocation.setOnDragListener(_defaultDragListener);
			mEventTitle.setOnDragListener(_defaultDragListener);
		}

		//set the buttons
		_eventSaveButton = (Button)findViewById(R.id.Save_Event);


		// An Unknown type keeps the button text from the layout.
		if (_eventType == EventType.Appointment)
			_eventSaveButton.setText("Save");
		else if (_eventType == EventType.Meeting)
			_eventSaveButton.setText("Send");

		_addAttachmentButton = (Button)findViewById(R.id.Attach_File);
		_eventCreationCancelButton = (Button)findViewById(R.id.Cancel_Event);

		//set the attachment group
		_attachmentGroup = (LinearLayout)findViewById(R.id.calendarEventCreateAttachmentsGroup);
		_attachedFilesHeadersummary = (TextView)findViewById(R.id.calendarEventCreateAttachmentsHeaderSummary);
		_attachmentGroupExpander = (ImageView)findViewById(R.id.calendarEventCreateAttachmentsHeaderExpander);
		// The same expander listener is set again in the edit-mode attachment branch. Its onClick
		// decides by _editMode what a click does.
		_attachmentGroupExpander.setOnClickListener(_attachmentGroupExpanderOnClickListener);
		_attachmentGroupExpander.setClickable(true);

		_attachmentGroupSeparator = findViewById(R.id.calendarEventCreateAttachmentItemsDetailsSeparator);
		_attachmentItemsGroup = (LinearLayout)findViewById(R.id.calendarEventCreateAttachmentItemsDetails);

		//fix the font size for the attachments in Appointment
		_attachedFilesHeadersummary.setTextSize(StyleManager.getNormalFontSize());


		// Only meetings wire the three token fields. For appointments these fields stay null, so
		// any code that touches them must check _eventType == Meeting first.
		if (_eventType == EventType.Meeting)
		{
			LinearLayout attendeesGroup = (LinearLayout) findViewById(R.id.attendeesGroup);
			attendeesGroup.setVisibility(View.VISIBLE);


			// One ContactsAdapter serves all three fields. appendToEmailAddressView detaches it
			// for a moment and then puts it back.
			_autocompleteAdapter = new ContactsAdapter(this);


			_requiredAttendees = (EmailAddressTextView) findViewById(R.id.calendarEventCreateRequiredAttendeesValue);
			_requiredAttendees.setAdapter(_autocompleteAdapter);
			_requiredAttendees.setOnItemClickListener(_autocompleteAdapter.getOnItemClickedListener());
			_requiredAttendees.setOnFocusChangeListener(_defaultOnFocusChangesListener);
			// Stops the same address from being added twice to one field.
			_requiredAttendees.allowDuplicates(false);
			_requiredAttendees.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);
			_requiredAttendees.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
			_requiredAttendees.setOnLongClickListener(_emailOnLongClickListener);

			_addRequiredAttendeeButton = (ImageView) findViewById(R.id.calendarEventCreateSelectContactForRequiredAttendees);
			_addRequiredAttendeeButton.setOnClickListener(_addRequiredAttendeeOnClickListener);
			_addRequiredAttendeeButton.setClickable(true);


			_optionalAttendees = (EmailAddressTextView) findViewById(R.id.calendarEventCreateOptionalAttendeesValue);
			_optionalAttendees.setAdapter(_autocompleteAdapter);
			_optionalAttendees.setOnItemClickListener(_autocompleteAdapter.getOnItemClickedListener());
			_optionalAttendees.setOnFocusChangeListener(_defaultOnFocusChangesListener);
			_optionalAttendees.allowDuplicates(false);
			_optionalAttendees.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);
			_optionalAttendees.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
			_optionalAttendees.setOnLongClickListener(_emailOnLongClickListener);

			_addOptionalAttendeeButton = (ImageView) findViewById(R.id.calendarEventCreateSelectContactForOptionalAttendees);
			_addOptionalAttendeeButton.setOnClickListener(_addOptionalAttendeeOnClickListener);
			// The long-click listener returns false, so the default long-click handling still
			// runs.
			_addOptionalAttendeeButton.setOnLongClickListener(_emailOnLongClickListener);
			_addOptionalAttendeeButton.setClickable(true);


			_requiredResources = (EmailAddressTextView) findViewById(R.id.calendarEventCreateResourcesValue);
			_requiredResources.setAdapter(_autocompleteAdapter);
			_requiredResources.setOnItemClickListener(_autocompleteAdapter.getOnItemClickedListener());
			_requiredResources.setOnFocusChangeListener(_defaultOnFocusChangesListener);
			_requiredResources.allowDuplicates(false);
			_requiredResources.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);
			_requiredResources.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
			_requiredResources.setOnLongClickListener(_emailOnLongClickListener);

			_addResourceButton = (ImageView) findViewById(R.id.calendarEventCreateSelectResource);
			_addResourceButton.setOnClickListener(_addResourceOnClickListener);
			_addResourceButton.setClickable(true);

		}

		else if (_eventType == EventType.Appointment)

		{
			// Appointments hide the attendees block. The attendee fields stay unset.
			LinearLayout attendeesGroup = (LinearLayout) findViewById(R.id.attendeesGroup);
			attendeesGroup.setVisibility(View.GONE);

		}

		if (this._editMode == EventEditMode.New)
		{
			LinearLayout tableGroup = (LinearLayout) findViewById(R.id.tableGroup);
			tableGroup.setVisibility(View.VISIBLE);

		}

		else if (this._editMode == EventEditMode.Edit)
		{
			// Edit mode hides the repeat-end row, the attach button and the repeat and alert
			// pickers. The hidden spinners still get adapters further down, so _repeatMode and
			// _eventAlert hold their initial values unless a selection callback changes them.
			LinearLayout tableGroup = (LinearLayout) findViewById(R.id.tableGroup);
			tableGroup.setVisibility(View.VISIBLE);

			LinearLayout repeatDateTimeGroupButton = (LinearLayout) findViewById(R.id.repeatDateTimeGroupButton);
			repeatDateTimeGroupButton.setVisibility(View.GONE);

			_addAttachmentButton.setVisibility(View.GONE);

			TextView end_repeat_text = (TextView) findViewById(R.id.end_repeat_text);
			end_repeat_text.setVisibility(View.GONE);

			TextView repeat_text = (TextView) findViewById(R.id.repeat_text);
			repeat_text.setVisibility(View.GONE);
			repeatSpinner.setVisibility(View.GONE);
			TextView alert_text = (TextView) findViewById(R.id.alert_text);
			alert_text.setVisibility(View.GONE);

			alertSpinner.setVisibility(View.GONE);


			// Safe to dereference here because the lookup above always leaves a record in edit
			// mode.
			mLocation.setText(_eventdData.getLocation());

			//now for subject
			mEventTitle.setText(_eventdData.getTitle());

			//now for body
			body.setText(_eventdData.getBody());

			//now for date (style 2) and time (style 5)

			mStartDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getStartTime(), 2));


			mEndDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getEndTime(), 2));

			// setStartPickersText, setEndPickersText and setRepeatPickersText later set these
			// button texts again from the same timestamps.
			repeat_EndDate.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getRepeatEnd(), 2));


			mStartTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getStartTime(), 5));

			mEndTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getEndTime(), 5));

			repeat_EndTime.setText(DateTimeFormatter.getInstance().formatDateTime(_eventdData.getRepeatEnd(), 5));


			//is all day event
			if (_eventdData.isAllDayEvent())
				_isAllDayEventCheckBox.setChecked(true);
			//now for Attendees

			if (_eventType == EventType.Meeting)
			{
				// Pre-fills the token fields from the stored email lists. saveEvent reads them
				// back with getEmailAddresses.
				_requiredAttendees.addRecipitents(_eventdData.getRequiredAttendeesEmail());

				_optionalAttendees.addRecipitents(_eventdData.getOptionalAttendeesEmail());


				_requiredResources.addRecipitents(_eventdData.getRequiredResourcesEmail());

			}


			// In edit mode only the count is shown. The files themselves are listed by the
			// Attachment_details screen that the expander opens.
			if (_eventdData.hasAttachment())
			{
				_attachmentGroup.setVisibility(View.VISIBLE);


				TextView attachmentsSummaryText = (TextView)findViewById(R.id.calendarEventCreateAttachmentsHeaderSummary);
				attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());


				int numOfAttachments = _eventdData.getAttachmentCount();
				// The default is replaced by the branch below. A count of 0 shows "0 attachments",
				// and any count other than 1 uses the plural form.
				String attachmentText = "1 attachment";

				if (numOfAttachments == 1)
					attachmentText = "1 attachment";
				else
					attachmentText = String.format("%d attachments", numOfAttachments);


				attachmentsSummaryText.setText(attachmentText);

				// The chevron icon marks the expander as a link. In edit mode its click opens the
				// details screen instead of expanding a list.
				if (numOfAttachments > 0)
				{
					_attachmentGroupExpander = (ImageView) findViewById(R.id.calendarEventCreateAttachmentsHeaderExpander);
					_attachmentGroupExpander.setImageResource(R.drawable.ic_action_chevron_right);
					_attachmentGroupExpander.setOnClickListener(_attachmentGroupExpanderOnClickListener);
					_attachmentGroupExpander.setClickable(true);

				}

			}

			else
				_attachmentGroup.setVisibility(View.GONE);


		}


		// The spinners are set up after the mode and record are known, because edit mode
		// preselects importance and availability from _eventdData.
		setViewForRepeatSpinner();

		setViewForImportanceSpinner();

		setViewForAvailabilitySpinner();

		setViewForAlertSpinner();


		_eventSaveButton.setOnClickListener
		(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{

						saveEvent();

					}
				}
				);

		_addAttachmentButton.setOnClickListener(_addAttachmentOnClickListener);


		// Cancel closes the screen and sends nothing.
		_eventCreationCancelButton.setOnClickListener
		(	
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{

						finish();
					}
				});

		//now set the start times and date

		mStartDateButton.setOnClickListener(	
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						showDateDialog();


					}
				});


		mEndDateButton.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						showEndDateDialog();

					}
				}
				);

		mStartTimeButton.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Before the start picker opens in edit mode, incrementHour records the
						// stored start and duration. The start-time listener then uses them to
						// move the end by the same amount.
						if (_editMode == EventEditMode.Edit) {
							incrementHour();
							showStartTimeDialog();
						} else {

							showStartTimeDialog();
						}

					}
				}
				);



		mEndTimeButton.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{


						showEndTimeDialog();

					}
				}
				);

		repeat_EndDate.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						showRepeatEndDateDialog();

					}
				}
				);


		repeat_EndTime.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{


						showRepeatEndTimeDialog();

					}
				}
				);


		//set pickers
		setRepeatPickersText();
		// setRepeatPickersText runs first, while end_* still holds the start date from the extras.
		// setEndPickersText then sets the end fields themselves.
		setStartPickersText();
		setEndPickersText();




	}

	/**
	 * Reads the record from the "DBCgo" source through the VM execution context. Only the first
	 * returned row is used.
	 */
	private void loadEvent(String eventId)
	{

		// escape quotes so the id cannot break out of the SQL literal
		String safeEventId = (eventId == null) ? null : eventId.replace("'", "''");

		// The id goes into the quoted literal after the quote doubling above. A null id is
		// formatted as the text "null".
		ArrayList<ContentValues> dbRecords = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", String.format("select * from D0_11499_DB85 where Id='%s'", safeEventId));

		if (dbRecords.size() > 0)
		{
			_eventdData = EventDataConverter.fromContentValuesToEventData(dbRecords.get(0));
		}

		else
		{
			// With no matching row, the form is filled from an empty EventData. The edit-mode code
			// that reads the record never sees null.
			_eventdData = new EventData();
		}
	}
	//start date dialog
	DatePickerDialog dlg;
	/**
	 * Opening the start picker also resets the end date fields to the current start date, before
	 * the user picks anything. The extra end dialog built here is not shown; showEndDateDialog
	 * builds its own.
	 */
	void  showDateDialog(){

		dlg = new DatePickerDialog(this, mDateSetListener, start_Year,start_Month,start_Day );

		dlg.updateDate(start_Year,start_Month,start_Day);

		dlg.show();

		end_Year=start_Year;
		end_Month=start_Month;
		end_Day=start_Day;

		dlgEnd = new DatePickerDialog(this, mEndDateSetListener, end_Year,end_Month,end_Day);

		dlgEnd.updateDate(end_Year,end_Month,end_Day);

	}

	//end date dialog

	DatePickerDialog dlgEnd;

	/**
	 * Opens at the current end date. The choice reaches only the end fields, through
	 * mEndDateSetListener.
	 */
	void showEndDateDialog()
	{

		dlgEnd = new DatePickerDialog(this, mEndDateSetListener, end_Year,end_Month,end_Day);

		dlgEnd.updateDate(end_Year,end_Month,end_Day);

		dlgEnd.show();
	}

	//dialog for repeat end date
	DatePickerDialog dlg_end_date;
	/**
	 * Opens at the event's end date, not the repeat end fields. RepeatDateSetListener then stores
	 * the choice in repeat_end_*.
	 */
	void showRepeatEndDateDialog()
	{

		dlg_end_date = new DatePickerDialog(this, RepeatDateSetListener, end_Year,end_Month,end_Day);


		dlg_end_date.updateDate(end_Year,end_Month,end_Day);

		dlg_end_date.show();

	}

	//time dilaog
	TimePickerDialog start_time_dlg;
	private TimePickerDialog end_time_dlg;
	/**
	 * The last argument, false, selects 12-hour display. The second dialog built here for the end
	 * time is not shown.
	 */
	void showStartTimeDialog()
	{

		start_time_dlg = new TimePickerDialog(this, mStartTimeSetListener,
				start_Hour, start_Minute, false);

		start_time_dlg.updateTime( start_Hour, start_Minute);

		start_time_dlg.show();


		end_time_dlg = new TimePickerDialog(this, mEndTimeSetListener,
				end_Hour, end_Minute, false);

		end_time_dlg.updateTime( end_Hour, end_Minute);




	}



	void showEndTimeDialog()
	{


		end_time_dlg = new TimePickerDialog(this, mEndTimeSetListener,
				end_Hour, end_Minute, false);

		end_time_dlg.updateTime( end_Hour, end_Minute);

		end_time_dlg.show();



	}

	//repeat end time dialog

	TimePickerDialog time_repeat_dlg;
	/**
	 * Seeded from the repeat end hour and minute that setRepeatPickersText or an earlier pick
	 * stored.
	 */
	void showRepeatEndTimeDialog()
	{

		time_repeat_dlg = new TimePickerDialog(this, repeatEndTimeSetListener,
				repeat_end_Hour, repeat_end_Minute, false);

		time_repeat_dlg.updateTime( repeat_end_Hour, repeat_end_Minute);

		time_repeat_dlg.show();

	}



	/**
	 * In edit mode, the repeat end date and time come from the record's repeat end. For a new
	 * event the date is the end date, and the time of day is the current clock, because
	 * Calendar.set with only year, month and day keeps the hour and minute from getInstance.
	 * Opening the form at 14:37 gives a repeat end of 14:37 on the end date.
	 */
	private void setRepeatPickersText() {
		// get current time



		final Calendar c = Calendar.getInstance();

		if (_editMode == EventEditMode.Edit)
		{
			c.setTimeInMillis(_eventdData.getRepeatEnd());

			repeat_end_Year = c.get(Calendar.YEAR);
			repeat_end_Month = c.get(Calendar.MONTH);
			repeat_end_Day = c.get(Calendar.DAY_OF_MONTH);
		}

		else
		{
			c.set(end_Year,end_Month, end_Day);

			repeat_end_Year=end_Year;
			repeat_end_Month=end_Month;
			repeat_end_Day=end_Day;
		}

		// Both return values are discarded. The get calls below read the recomputed fields.
		c.getTime();
		c.getTimeInMillis();
		repeat_end_Hour = c.get(Calendar.HOUR_OF_DAY);
		repeat_end_Minute = c.get(Calendar.MINUTE);

		// set the date to the button
		repeat_EndDate.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));
		// set the time to the button
		repeat_EndTime.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));



	}

	/**
	 * A new event starts on the chosen date at the current time of day, since only year, month and
	 * day are set. Opening at 10:05 shows a start of 10:05. In edit mode, everything comes from
	 * the stored start, and the start date fields are refreshed too.
	 */
	private void setStartPickersText() {
		Calendar c = Calendar.getInstance();

		if (_editMode == EventEditMode.Edit)
		{
			c.setTimeInMillis(_eventdData.getStartTime());

			start_Year = c.get(Calendar.YEAR);
			start_Month = c.get(Calendar.MONTH);
			start_Day = c.get(Calendar.DAY_OF_MONTH);
		}

		else
		{
			c.set(start_Year, start_Month, start_Day);
		}

		start_Hour = c.get(Calendar.HOUR_OF_DAY);
		start_Minute = c.get(Calendar.MINUTE);

		mStartDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));
		mStartTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));
	}

	/**
	 * A new event ends 30 minutes after the current time of day, on the end date. Opening at 10:05
	 * shows 10:35. In edit mode, setTimeInMillis replaces the added 30 minutes with the stored end
	 * time.
	 */
	private void setEndPickersText() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 30);

		if (_editMode == EventEditMode.Edit)
		{
			c.setTimeInMillis(_eventdData.getEndTime());

			end_Year = c.get(Calendar.YEAR);
			end_Month = c.get(Calendar.MONTH);
			end_Day = c.get(Calendar.DAY_OF_MONTH);
		}

		else
		{
			c.set(end_Year, end_Month, end_Day);
		}

		end_Hour = c.get(Calendar.HOUR_OF_DAY);
		end_Minute = c.get(Calendar.MINUTE);

		mEndDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));
		mEndTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));
	}

	// start  date the date picker

	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener()
	{
		// Picking a start date moves the start and end date together. Both button texts and the
		// repeat end button text show the chosen day.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			// The time of day that getInstance supplies does not matter here, because format style
			// 2 shows only the date.
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			// set the selected date as the button's text
			mStartDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));
			mEndDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));
			repeat_EndDate.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));

			end_Year=year;
			end_Month=monthOfYear;
			end_Day=dayOfMonth;

			start_Year=year;
			start_Month=monthOfYear;
			start_Day=dayOfMonth;



		}
	};

	// end date the date picker
	private DatePickerDialog.OnDateSetListener mEndDateSetListener =
			new DatePickerDialog.OnDateSetListener()
	{
		// Changes only the end date fields and button. The start stays as it was.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			// set the selected date as the button's text
			mEndDateButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));

			end_Year=year;
			end_Month=monthOfYear;
			end_Day=dayOfMonth;


		}
	};


	private DatePickerDialog.OnDateSetListener RepeatDateSetListener =
			new DatePickerDialog.OnDateSetListener()
	{
		// Stores the chosen repeat end date. createEventEndRepeatTimeTimestamp reads these fields
		// during saveEvent.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			// set the selected date as the button's text
			repeat_EndDate.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 2));

			repeat_end_Year=year;
			repeat_end_Month=monthOfYear;
			repeat_end_Day=dayOfMonth;

		}
	};

	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
			new TimePickerDialog.OnTimeSetListener()
	{
		// For a new event, the end follows the start by 30 minutes. Picking 23:45 sets the end to
		// 00:15, but only the hour and minute are stored, so the end date fields stay unchanged.
		// In edit mode, if the picked moment differs from the stored start, the end moves by the
		// original duration that incrementHour recorded. With a stored 09:00 to 10:30 and a pick
		// of 13:00, the new end is 14:30.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{

			if (_editMode == EventEditMode.New)
			{

				Calendar c = Calendar.getInstance();
				c.set(start_Year,start_Month, start_Day, hourOfDay, minute);



				// set the selected time to the button
				mStartTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));


			    // add 30 minutes to the start time
				c.add(Calendar.MINUTE,30);

				mEndTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));

				start_Hour = hourOfDay;
				start_Minute = minute;


				end_Hour=c.get(Calendar.HOUR_OF_DAY);
				end_Minute=c.get(Calendar.MINUTE);
				
				c.set(end_Year,end_Month,end_Day,end_Hour,end_Minute);


			}

			else if (_editMode == EventEditMode.Edit)
			{
				Calendar c = Calendar.getInstance();
				c.set(start_Year, start_Month, start_Day, hourOfDay, minute);



				// set the selected time to the button
				mStartTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));


				// When this test fails, neither the start nor the end fields change; only the
				// start button text shows the pick.
				if (beforeEditTimestamp != c.getTimeInMillis())
				{

					c.add(Calendar.MINUTE,minutesToIncrement);

					mEndTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));

					start_Hour = hourOfDay;
					start_Minute = minute;


					end_Hour=c.get(Calendar.HOUR_OF_DAY);
					end_Minute=c.get(Calendar.MINUTE);
					
					c.set(end_Year,end_Month,end_Day,end_Hour,end_Minute);

				}
			}
		}

	};

	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
			new TimePickerDialog.OnTimeSetListener()
	{
		// Changes only the end hour and minute. The end date comes from the end date fields.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{

			Calendar c = Calendar.getInstance();
			c.set(end_Year,end_Month, end_Day, hourOfDay, minute);


			mEndTimeButton.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));

			end_Hour = hourOfDay;
			end_Minute = minute;

		}

	};




	private TimePickerDialog.OnTimeSetListener repeatEndTimeSetListener =
			new TimePickerDialog.OnTimeSetListener()
	{
		// The end date is used only to build a Calendar for display, since format style 5 shows
		// just the time. Only the hour and minute are stored.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{

			Calendar c = Calendar.getInstance();
			c.set(end_Year, end_Month, end_Day, hourOfDay, minute);


			c.getTimeInMillis();

			repeat_EndTime.setText(DateTimeFormatter.getInstance().formatDateTime(c.getTimeInMillis(), 5));

			repeat_end_Hour = hourOfDay;
			repeat_end_Minute = minute;

		}

	};

	/**
	 * Filled by createList through prepareRecipientLists and read right after by collectFormData.
	 */
	private String _requiredAttendeesList;
	private String _optionalAttendeesList;
	private String _requiredResourcesList;
	/**
	 * These values serve both as startActivityForResult request codes and as the field selectors
	 * that createList uses.
	 */
	public static final int CONTACT_FOR_REQUIRED_ATTENDEE_SELECTED = 1;
	public static final int CONTACT_FOR_OPTIONAL_ATTENDEE_SELECTED = 2;
	public static final int CONTACT_FOR_RESOURCES_SELECTED = 3;
	/**
	 * Request code for the file picker. onActivityResult handles it in its own branch.
	 */
	private static final int FILE_FOR_ATTACHMENT_SELECTED = 0;
	private Button _addAttachmentButton;
	/**
	 * Running total in bytes. addNewAttachmentItem adds to it and the remove listener subtracts
	 * from it, both through computeFileSize.
	 */
	private double _totalSizeOfAttachments;
	/**
	 * Set by showAttachments and cleared by hideAttachments. Only the new-event expander click
	 * reads it.
	 */
	private boolean _attachmentGroupIsExpanded;
	private View _attachmentGroupSeparator;
	private LinearLayout _attachmentItemsGroup;

	public enum EventType
	{
		Unknown,
		Appointment,
		Meeting
	}

	/**
	 * The repeat spinner offers no entry that maps to EveryTwoWeeks.
	 */
	public  enum EventRepeat

	{
		OneTimeEvent,
		Daily,
		EveryWeek,
		EveryTwoWeeks,
		EveryMonth,
		EveryYear
	}

	/**
	 * The availability spinner's positions 0 to 3 are Free, Tentative, Busy and OutOfOffice. That
	 * is not this declaration order, so ordinals must not be used as positions.
	 */
	public enum EventAvailability

	{
		Busy,
		Free,
		Tentative,
		OutOfOffice

	}

	/**
	 * The spinner positions are Normal 0, High 1, Low 2. The server codes from
	 * convertImportanceToString and collectFormData are Low 0, Normal 1, High 2.
	 */
	public enum EventImportance

	{
		Normal,
		High,
		Low
	}



	public enum EventEditMode
	{
		Unknown,
		New,
		Edit,

	}


	/**
	 * The alert spinner positions 0 to 5 follow this declaration order. saveEvent turns them into
	 * 0, 5, 15, 30 or 60 minutes, and None into no reminder.
	 */
	public  enum EventAlert
	{
		None,
		AtTimeOfEvent,
		FiveMinutesBefore,
		FifteenMinutesBefore,
		ThirtyMinutesBefore,
		OneHourBefore,
	}

	private EventType _eventType;
	private EventEditMode _editMode;
	/**
	 * These defaults are what saveEvent sees until a spinner callback changes them.
	 */
	private EventRepeat _repeatMode = EventRepeat.OneTimeEvent;
	private EventAvailability _Availability = EventAvailability.Free;
	private EventImportance _Importance = EventImportance.Normal;
	private EventAlert _eventAlert = EventAlert.None;

	private Button mStartDateButton;
	private Button mEndDateButton;
	private Button mStartTimeButton;
	private Button mEndTimeButton;
	private Button repeat_EndDate;
	private Button repeat_EndTime;


	/**
	 * Date parts for start, end and repeat end. The months count from 0 as in Calendar, and the
	 * create*Timestamp methods rebuild epoch times from these fields.
	 */
	private int start_Year;
	private int start_Month;
	private int start_Day;
	private int end_Year;
	private int end_Month;
	private int end_Day;
	private int repeat_end_Year;
	private int repeat_end_Month;
	private int repeat_end_Day;

	/**
	 * Hours use the 24-hour HOUR_OF_DAY range, 0 to 23, even though the dialogs display 12-hour
	 * time.
	 */
	private int start_Hour;
	private int start_Minute;

	private int end_Hour;
	private int end_Minute;

	private int repeat_end_Hour;
	private int repeat_end_Minute;

	/**
	 * Context for adapters, dialogs and intents inside the anonymous listeners, where this means
	 * the listener.
	 */
	Context context = this;

	private ImageView _addRequiredAttendeeButton;
	private ImageView _addOptionalAttendeeButton;
	private ImageView _addResourceButton;

	private Button _eventSaveButton;
	private Button _eventCreationCancelButton;
	private Spinner availabilitySpinner;
	private Spinner importanceSpinner;
	private Spinner alertSpinner;

	private Spinner repeatSpinner;
	private Fragment mFragm=null;
	private EditText attendees_names;
	private EditText body;
	private EditText mLocation;
	private EditText mEventTitle;
	private EmailAddressTextView _requiredAttendees;
	private EmailAddressTextView _optionalAttendees;
	private EmailAddressTextView _requiredResources;

	private CheckBox _isAllDayEventCheckBox;


	private LinearLayout _attachmentGroup;
	private TextView _attachedFilesHeadersummary;
	private ImageView _attachmentGroupExpander;

	private ContactsAdapter _autocompleteAdapter;


	/**
	 * The record being edited. saveEvent replaces it with a fresh EventData for a new event.
	 */
	private EventData _eventdData;
	/**
	 * Assigned only in edit mode, from CalendarArray.getInstance().
	 */
	ArrayList<EventData> _eventsList;

	SimpleDateFormat sdf;





	/**
	 * When a token field loses focus with typed text that is not yet a token, the text is turned
	 * into a token, so a typed address still counts.
	 */
	private View.OnFocusChangeListener _defaultOnFocusChangesListener = new View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus) 
		{
			if (!hasFocus &&  view instanceof EmailAddressTextView) 
			{
				EmailAddressTextView emailAddressTextView = ((EmailAddressTextView) view);

				// An empty completion text is skipped, so focus loss on an empty field adds no
				// token.
				if (!emailAddressTextView.currentCompletionText().equalsIgnoreCase("")) 
				{
					emailAddressTextView.performCompletion();
				}
			}
		}
	};


	private View.OnDragListener _defaultDragListener = new View.OnDragListener() 
	{
		@Override
		public boolean onDrag(View v, DragEvent event) 
		{
			switch (event.getAction()) 
			{

			}

			// Returns true for every drag action, including ACTION_DRAG_STARTED, so the view keeps
			// receiving the whole drag.
			return true;
		}
	};


	/**
	 * openSelectRecipientPage maps each value to its request code.
	 */
	private enum AttendeeSelectionType
	{
		Required,
		Optional,
		Resource
	}


	private View.OnClickListener _addRequiredAttendeeOnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View view) 
		{
			openSelectRecipientPage(AttendeeSelectionType.Required);

		}
	};

	private View.OnClickListener _addOptionalAttendeeOnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View view) 
		{
			openSelectRecipientPage(AttendeeSelectionType.Optional);

		}
	};


	private View.OnClickListener _addResourceOnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View view) 
		{
			openSelectRecipientPage(AttendeeSelectionType.Resource);

		}
	};


	/**
	 * Opens the file picker. The chosen files come back in onActivityResult under
	 * FILE_FOR_ATTACHMENT_SELECTED.
	 */
	private View.OnClickListener _addAttachmentOnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{

			openAttachmentPage();


		}
	};


	/**
	 * convertImportanceToString and convertAvailabilityToString set these just before
	 * saveEventOnServer reads them.
	 */
	private String _importanceStatus = "";
	private String _availabilityStatus = "";

	private View.OnLongClickListener _emailOnLongClickListener = new View.OnLongClickListener() 
	{
		@Override
		public boolean onLongClick(View view) 
		{
			return false;
		}
	};


	/**
	 * Records the stored start and the stored duration in whole minutes, for
	 * mStartTimeSetListener. A stored 09:00 to 10:30 gives 90. Partial minutes are truncated by
	 * toMinutes, and an end before the start gives a negative value.
	 */
	private void incrementHour()
	{
		Calendar calstart = Calendar.getInstance();
		calstart.setTimeInMillis(_eventdData.getStartTime());

		Calendar calend = Calendar.getInstance();
		calend.setTimeInMillis(_eventdData.getEndTime());

		beforeEditTimestamp = calstart.getTimeInMillis();

		beforeEditTimestamp = calstart.getTimeInMillis();

		long durationMillis = calend.getTimeInMillis() - calstart.getTimeInMillis();

		minutesToIncrement = (int) TimeUnit.MILLISECONDS.toMinutes(durationMillis);

	}

	/**
	 * The start timestamp captured when the start picker is opened in edit mode.
	 */
	long beforeEditTimestamp;
	int minutesToIncrement=0;



	/**
	 * The labels come from the importance_values resource. Its order must match the position
	 * mapping below.
	 */
	private void setViewForImportanceSpinner() 
	{

		String[] valuesImportant = this.getResources().getStringArray(R.array.importance_values);
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context, R.layout.spinner_textview, 
						android.R.id.text1, valuesImportant);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
		importanceSpinner.setAdapter(adapter);
		importanceSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						if(position ==0)

							_Importance=EventImportance.Normal;

						else if (position ==1)

							_Importance=EventImportance.High;

						else if (position ==2)

							_Importance=EventImportance.Low;





					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						_Importance=EventImportance.Normal;

					}
				});

		// Only edit mode preselects a value. An importance that matches none of the three leaves
		// importance at -1.
		if (_editMode == EventEditMode.Edit)
		{

			int importance=-1;

			if(_eventdData.getImportance() == EventData.Importance.Normal)

				importance=0;

			else if(_eventdData.getImportance() == EventData.Importance.High)

				importance=1;

			else if(_eventdData.getImportance() == EventData.Importance.Low)

				importance=2;


			setRefreshViewForImportanceSpinner(importance);





		}

	}


	/**
	 * The labels come from the availability_values resource. Its order must match positions 0 to 3
	 * below.
	 */
	private void setViewForAvailabilitySpinner() 
	{

		String[] values = this.getResources().getStringArray(R.array.availability_values);
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context, R.layout.spinner_textview, 
						android.R.id.text1, values); 
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
		availabilitySpinner.setAdapter(adapter);
		availabilitySpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						if(position ==0)

							_Availability=EventAvailability.Free;

						else if (position ==1)

							_Availability=EventAvailability.Tentative;

						else if (position ==2)

							_Availability=EventAvailability.Busy;

						else if (position ==3)

							_Availability=EventAvailability.OutOfOffice;


					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						_Availability=EventAvailability.Free;

					}
				});


		if (_editMode == EventEditMode.Edit)
		{


			// Stays -2 when the stored availability matches none of the four values.
			int availability=-2;

			if(_eventdData.getAvailability() == EventData.Availability.Free)

				availability=0;

			else if(_eventdData.getAvailability() == EventData.Availability.Tentative)

				availability=1;
			else if(_eventdData.getAvailability() == EventData.Availability.Busy)

				availability=2;

			else if(_eventdData.getAvailability() == EventData.Availability.OutOfOffice)

				availability=3;



			setRefreshVieWForAvailabilitySpinner(availability);



		}
	}


	/**
	 * postInvalidate asks for a redraw on the UI thread after the selection changes.
	 */
	private void setRefreshViewForImportanceSpinner(int pos)
	{

		importanceSpinner.setSelection(pos);
		importanceSpinner.postInvalidate();

	}

	private void setRefreshVieWForAvailabilitySpinner(int pos)
	{

		availabilitySpinner.setSelection(pos);
		availabilitySpinner.postInvalidate();

	}
	private void setViewForRepeatSpinner() 
	{
		// Positions 0 to 4 map to OneTimeEvent, Daily, EveryWeek, EveryMonth and EveryYear. So
		// position 3 is EveryMonth even though it is the fifth enum constant.
		String[] values = { 
				"One-time event", 
				"Daily", 
				"Every Week", 
				"Every Month", 
				"Every Year", }; 

		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(context, R.layout.spinner_textview, 
						android.R.id.text1, values); 
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
		repeatSpinner.setAdapter(adapter);
		repeatSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						if(position ==0)

							_repeatMode=EventRepeat.OneTimeEvent;

						else if (position ==1)

							_repeatMode=EventRepeat.Daily;


						else if (position ==2)

							_repeatMode=EventRepeat.EveryWeek;

						else if (position ==3)

							_repeatMode=EventRepeat.EveryMonth;


						else if (position ==4)

							_repeatMode=EventRepeat.EveryYear;


					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {


						_repeatMode=EventRepeat.OneTimeEvent;

					}
				});


	}

	private void setViewForAlertSpinner() 
	{
		// Six labels for positions 0 to 5, in the same order as EventAlert.
		String[] Alertvalues = { 
				"None", 
				"At time of event", 
				"5 minutes before", 
				"15 minutes before", 
				"30 minutes before",
				"1 hour before"}; 	     


		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(context, R.layout.spinner_textview, 
						android.R.id.text1, Alertvalues); 
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
		alertSpinner.setAdapter(adapter);
		alertSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						if(position ==0)

							_eventAlert = EventAlert.None;

						else if (position ==1)

							_eventAlert = EventAlert.AtTimeOfEvent;


						else if (position ==2)

							_eventAlert = EventAlert.FiveMinutesBefore;

						else if (position ==3)

							_eventAlert = EventAlert.FifteenMinutesBefore;


						else if (position ==4)

							_eventAlert = EventAlert.ThirtyMinutesBefore;

						else if (position ==5)

							_eventAlert = EventAlert.OneHourBefore;


					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						_eventAlert = EventAlert.None;


					}
				});


	}

	/**
	 * Checks the input, copies the form into _eventdData, schedules any reminder and then saves.
	 * Validation stops marking further fields once the flag is set: if a new meeting has no
	 * attendees, a blank title on its own is not marked. The both-empty test checks raw length,
	 * while the single-field tests trim first, so a title of two spaces is caught by the trimmed
	 * check.
	 */
	private void saveEvent()
	{
		//Subject and Location are mandatory
		boolean mandatoryFieldsMissing = false;
		// Clears earlier error marks, so only the problems found in this pass show.
		mEventTitle.setError(null);
		mLocation.setError(null);

		//New meetings additionally need at least one required attendee

		if (_eventType == EventType.Meeting && _editMode == EventEditMode.New )
		{

			// When attendees, subject and location are all empty, all three errors are set at
			// once. Otherwise only the attendee check applies here.
			if (_requiredAttendees.getText().toString().length()==0 && mEventTitle.getText().toString().length()==0 && mLocation.getText().toString().length()==0)
			{	
				mandatoryFieldsMissing= true;
				_requiredAttendees.setError("ATTENDEES CANNOT BE EMPTY");
				mEventTitle.setError("SUBJECT CANNOT BE EMPTY");
				mLocation.setError("LOCATION CANNOT BE EMPTY");

			}

			else if (_requiredAttendees.getText().toString().length()==0)
			{	
				mandatoryFieldsMissing= true;
				_requiredAttendees.setError("ATTENDEES CANNOT BE EMPTY");
			}

		}


		if (mEventTitle.getText().toString().length()==0 && mLocation.getText().toString().length()==0)
		{
			mandatoryFieldsMissing= true;
			mEventTitle.setError("SUBJECT CANNOT BE EMPTY");
			mLocation.setError("LOCATION CANNOT BE EMPTY");


		}

		else if (mEventTitle.getText().toString().trim().equalsIgnoreCase("") && !mandatoryFieldsMissing)
		{
				mandatoryFieldsMissing = true;
				mEventTitle.setError("SUBJECT CANNOT BE EMPTY");

		}

		else if (mLocation.getText().toString().trim().equalsIgnoreCase("") && !mandatoryFieldsMissing)
		{
				mandatoryFieldsMissing = true;
				mLocation.setError("LOCATION CANNOT BE EMPTY");

		}


		// The end time must be after the start time.
		if (createEventEndTimeTimestamp() <= createEventStartTimeTimestamp() && !mandatoryFieldsMissing)
		{
			// An end equal to the start also fails, because the test uses <=.
			mandatoryFieldsMissing = true;

			mEndTimeButton.setError(getResources().getString(R.string.time_error));

		}


		//the repeat end must not lie in the past
		if(!(_editMode == EventEditMode.Edit) && !(_repeatMode == EventRepeat.OneTimeEvent))
		{

			// Both sides are cut to whole minutes and then scaled by 1000, so the comparison
			// ignores seconds. A current time of 10:00:30 against a repeat end of 10:00:00 is not
			// treated as past. Only new events that repeat are checked.
			if (createTimestampForCurrentDate()/1000/60*1000 >  createEventEndRepeatTimeTimestamp()/1000/60*1000)

			{
				mandatoryFieldsMissing = true;

				Toast.makeText(context,
						getResources().getString(R.string.repeat_warning), Toast.LENGTH_LONG).show();


			}
		}


		if (!mandatoryFieldsMissing)
		{

			if (_editMode == EventEditMode.New)
			{
				// A new event starts from an empty EventData. Fields that the form does not set,
				// such as the id, keep the defaults of that class.
				_eventdData = new EventData();

				if (_eventType == EventType.Appointment)
					_eventdData.setEventType(EventData.Type.Appointment);

				else if (_eventType == EventType.Meeting)

				{
					_eventdData.setEventType( EventData.Type.Meeting);

					_eventdData.setRequiredAttendees(_requiredAttendees.getEmailAddresses());
					_eventdData.setOptionalAttendees(_optionalAttendees.getEmailAddresses());
					_eventdData.setRequiredResources(_requiredResources.getEmailAddresses());
				}

			}

			// In edit mode, meetings refresh the address lists and also store the first address of
			// each list as that list's single-email value.
			if (_editMode == EventEditMode.Edit && _eventType == EventType.Meeting)
			{
				_eventdData.setEventType( EventData.Type.Meeting);

				_eventdData.setRequiredAttendees(_requiredAttendees.getEmailAddresses());
				_eventdData.setOptionalAttendees(_optionalAttendees.getEmailAddresses());
				_eventdData.setRequiredResources(_requiredResources.getEmailAddresses());

				if (_requiredAttendees.getEmailAddresses().size() != 0)
				{
					_eventdData.setRequiredAttendeesEmail(_requiredAttendees.getEmailAddresses().get(0));
				}


				if (_optionalAttendees.getEmailAddresses().size() != 0)
				{
					_eventdData.setOptionalAttendeesEmail(_optionalAttendees.getEmailAddresses().get(0));
				}

				if (_requiredResources.getEmailAddresses().size() != 0)
				{
					_eventdData.setRequiredResources(_requiredResources.getEmailAddresses().get(0));
				}



			}


			_eventdData.setTitle(mEventTitle.getText().toString());
			_eventdData.setLocation(mLocation.getText().toString());
			_eventdData.setBody(body.getText().toString());

			_eventdData.setStartTime(createEventStartTimeTimestamp());
			_eventdData.setEndTime(createEventEndTimeTimestamp());
			// Any alert other than None turns the reminder on. The minutes are set just below.
			_eventdData.setHasReminder(!(_eventAlert == EventAlert.None));
			_eventdData.setIsAllDayEvent(_isAllDayEventCheckBox.isChecked());



			// None sets no minutes, so the record's existing value remains.
			if(_eventAlert == EventAlert.AtTimeOfEvent)

				_eventdData.setReminderMinutesBeForeStart(0);

			else if (_eventAlert == EventAlert.FiveMinutesBefore)

				_eventdData.setReminderMinutesBeForeStart(5);

			else if (_eventAlert == EventAlert.FifteenMinutesBefore)

				_eventdData.setReminderMinutesBeForeStart(15);

			else if (_eventAlert == EventAlert.ThirtyMinutesBefore)

				_eventdData.setReminderMinutesBeForeStart(30);

			else if (_eventAlert == EventAlert.OneHourBefore)


				_eventdData.setReminderMinutesBeForeStart(60);



			if(_Importance == EventImportance.Normal)

				_eventdData.setImportance(EventData.Importance.Normal);

			else if (_Importance==EventImportance.High)

				_eventdData.setImportance(EventData.Importance.High);

			else if (_Importance==EventImportance.Low)

				_eventdData.setImportance(EventData.Importance.Low);

			if(_Availability==EventAvailability.Busy)

				_eventdData.setAvailability(EventData.Availability.Busy);

			else if(_Availability==EventAvailability.Free)

				_eventdData.setAvailability(EventData.Availability.Free);

			else if(_Availability==EventAvailability.Tentative)

				_eventdData.setAvailability(EventData.Availability.Tentative);

			else if(_Availability==EventAvailability.OutOfOffice)

				_eventdData.setAvailability(EventData.Availability.OutOfOffice);




			// OneTimeEvent sets nothing, so the record keeps whatever repeat mode it already had.
			if(_repeatMode == EventRepeat.Daily)

				_eventdData.setRepeatMode(EventData.RepeatMode.Daily);

			else if(_repeatMode == EventRepeat.EveryWeek)

				_eventdData.setRepeatMode(EventData.RepeatMode.EveryWeek);

			else if(_repeatMode == EventRepeat.EveryMonth)

				_eventdData.setRepeatMode(EventData.RepeatMode.EveryMonth);

			else if(_repeatMode == EventRepeat.EveryYear)

				_eventdData.setRepeatMode(EventData.RepeatMode.EveryYear);

			// The repeat end is always written, even for one-time events and in edit mode where
			// the repeat controls are hidden.
			_eventdData.setRepeatEnd(createEventEndRepeatTimeTimestamp());


			// The reminder is registered before the past-event check below, whichever way that
			// check goes.
			if (_eventdData.hasReminder())
			{

				setReminderAlarm(_eventdData);
			}

			// An event counts as past only when both its start and its end lie before now. Past
			// events go to a confirmation dialog; all others are sent and the screen closes.
			if ((createTimestampForCurrentDate() > createEventStartTimeTimestamp()) && (createTimestampForCurrentDate() > createEventEndTimeTimestamp()))

				createWarningForPastEvent();
			else
			{
				saveEventOnServer((_editMode == EventEditMode.Edit), _eventdData);
				finish();
			}



		}


	}

	/**
	 * The dialog cannot be cancelled from outside, so the user must press one of its two buttons.
	 * "Yes" only closes the dialog and leaves the form open. "No" sends the event and closes the
	 * screen.
	 */
	private void createWarningForPastEvent()
	{

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(getString(R.string.Confirm));

		String error_message = getString(R.string.Past_date_alert_for_appointments);

		// Every type other than Appointment, including Unknown, gets the meetings message.
		if (_eventType != EventType.Appointment)
			error_message = getString(R.string.Past_date_alert_for_meetings);

		alertDialogBuilder.setMessage(error_message)
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {


				dialog.cancel();

			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				saveEventOnServer((_editMode == EventEditMode.Edit), _eventdData);
				finish();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();


	}

	private long createTimestampForCurrentDate()
	{
		final Calendar c = Calendar.getInstance();

		return c.getTimeInMillis();
	}
	/**
	 * set zeroes the seconds but not MILLISECOND, so the result carries the current millisecond
	 * from getInstance.
	 */
	private long createEventStartTimeTimestamp()
	{
		Calendar c = Calendar.getInstance();

		c.set(start_Year, start_Month, start_Day, start_Hour, start_Minute, 0);

		return c.getTimeInMillis();

	}

	private long createEventEndTimeTimestamp()
	{

		Calendar c = Calendar.getInstance();

		c.set(end_Year, end_Month, end_Day, end_Hour, end_Minute, 0);

		return c.getTimeInMillis();

	}
	/**
	 * Built from the repeat_end_* fields, which setRepeatPickersText and the two repeat listeners
	 * fill.
	 */
	private long createEventEndRepeatTimeTimestamp()
	{
		Calendar c = Calendar.getInstance();

		c.set(repeat_end_Year, repeat_end_Month, repeat_end_Day, repeat_end_Hour, repeat_end_Minute, 0);

		return c.getTimeInMillis();

	}

	/**
	 * Sends the event as an action text with ${...} placeholders. Edit mode uses the update post
	 * and appends a local database update for the same Id. A new event chooses the appointment or
	 * meeting post by type. The form data goes in as %FORMDATA. When local attachments exist, the
	 * action is compiled and each file becomes an upload dependency before execution.
	 */
	public void saveEventOnServer(boolean isEditMode, EventData eventdata)
	{
		// Stays null when a new record is neither an appointment nor a meeting.
		String formAction = null;

		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();



		if (isEditMode)
		{


			// The title is referenced through the ${EVENTSUBJECT} item, both in the URL log
			// parameter and in the log message. The URL ends with a dot, since a parameter that
			// starts with "${" and ends with "}" is taken as one named item.
			formAction = StringUtils.replace("cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB141_99&cgo.log=Update appointment %txtSubject_11499_.',%FORMDATA,1,1,'Update appointment %txtSubject_11499_')",


					"%txtSubject_11499_", "${EVENTSUBJECT}");

			// __________________________DATABASE UPDATE STARTS_____________________

			formAction += ";cgo:update(True,db:DBCgo/D0_11499_DB85,'[Id]=_iris_apos;${EVENTID}_iris_apos;',_Title:${EVENTSUBJECT},_Importance:${EVENTIMPORTANCE},_Location:${EVENTLOCATION},_Availability:${EVENTAVAILABILITY},_Body:${EVENTBODY},_EndTime:${EVENTENDTIME},_StartTime:${EVENTSTARTTIME})";

			// Placeholder values for the update. The times go in as epoch milliseconds prefixed
			// with "{dt}".
			actionReplaceableItems.getStorageForOthers().put("${EVENTID}",eventdata.getID());
			actionReplaceableItems.getStorageForOthers().put("${EVENTSUBJECT}",eventdata.getTitle());
			// This call sets _importanceStatus, which the next line reads, so the two lines must
			// stay in this order. The same holds for availability below.
			convertImportanceToString(eventdata.getImportance());
			actionReplaceableItems.getStorageForOthers().put("${EVENTIMPORTANCE}",_importanceStatus);
			actionReplaceableItems.getStorageForOthers().put("${EVENTLOCATION}",eventdata.getLocation());
			convertAvailabilityToString(eventdata.getAvailability());
			actionReplaceableItems.getStorageForOthers().put("${EVENTAVAILABILITY}",_availabilityStatus);
			actionReplaceableItems.getStorageForOthers().put("${EVENTBODY}",eventdata.getBody());
			actionReplaceableItems.getStorageForOthers().put("${EVENTSTARTTIME}","{dt}"+String.valueOf(eventdata.getStartTime()));
			actionReplaceableItems.getStorageForOthers().put("${EVENTENDTIME}","{dt}"+String.valueOf(eventdata.getEndTime()));

		}

		else 
		{
			if (eventdata.isAppointment())
			{

				formAction =
						StringUtils.replace(
								"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB139_97&cgo.log=Create appointment %txtSubject_11499_.',%FORMDATA,1,1,'Create appointment %txtSubject_11499_')", 
								"%txtSubject_11499_", "${EVENTSUBJECT}");

			}


			else if (eventdata.isMeeting())
			{
				formAction =
						StringUtils.replace(
								"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB140_98&cgo.log=Create meeting %txtSubject_11499_.',%FORMDATA,1,1,'Create meeting %txtSubject_11499_')", 
								"%txtSubject_11499_", "${EVENTSUBJECT}");

			}

			// A new event's action text uses only the subject placeholder.
			actionReplaceableItems.getStorageForOthers().put("${EVENTSUBJECT}",eventdata.getTitle());
		}

		// A pool with a single ContentValues under an empty key, holding the encoded form data as
		// %FORMDATA.
		ContentValuesPool formValuesDataPool = new ContentValuesPool();


		ContentValues formDataValues = new ContentValues();

		// The mapping is built once and passed to both collectFormData and the dependency loop.
		// That way, the ids in the form data match the upload jobs.
		HashMap<String, AttachmentInfo> localAttachmentMapping = getLocalAttachmentJobMapping();
		formDataValues.put("%FORMDATA", collectFormData(isEditMode, eventdata, localAttachmentMapping));


		formValuesDataPool.addContentValues("", formDataValues);

		// The action is scanned twice, first against the form-values pool and then against the
		// global VariablesPool. Both scans use the same storage map.
		VariableResolver.getInstance().findReplaceableItems(formAction, formValuesDataPool, actionReplaceableItems.getStorageForOthers());

		VariableResolver.getInstance().findReplaceableItems(formAction, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());


		// A non-null mapping means some attachments exist. It can still be empty when none of them
		// is local, and then the compiled action gets no dependencies.
		if (localAttachmentMapping != null)
		{

			ActionInterpreter actionInterpreter = new ActionInterpreter();
			CompiledAction action = actionInterpreter.parse(formAction, actionReplaceableItems);

			for (String localAttachmentId : localAttachmentMapping.keySet())
			{
				AttachmentInfo attachmentInfo = localAttachmentMapping.get(localAttachmentId);

				// Each upload job gets the file's path and its size from LocalFileIndexer. The key
				// is the generated id that the form data refers to.
				action.addExternalDependency(localAttachmentId, new UploadFileJob(attachmentInfo.getAttachmentId(), LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
			}

			VirtualMachine.getVMExecutionContext().executeAction(action);
		}

		else
		{
			VirtualMachine.getVMExecutionContext().executeAction("", formAction, actionReplaceableItems);
		}
	}

	/**
	 * Server codes: Low 0, Normal 1, High 2. Any other value, null included, keeps the default 1.
	 */
	private void convertImportanceToString(EventData.Importance importanceStatus)
	{

		int importance = 1;

		if (importanceStatus == EventData.Importance.Low)
			importance = 0;

		else if (importanceStatus == EventData.Importance.Normal)
			importance = 1;


		else if (importanceStatus == EventData.Importance.High)
			importance = 2;



		_importanceStatus = Integer.toString(importance);

	}


	/**
	 * Server codes: Free 0, Tentative 1, Busy 2, OutOfOffice 3. Anything else gives "-2".
	 */
	private void convertAvailabilityToString(EventData.Availability availabilityStatus)
	{

		int availability=-2;

		if (availabilityStatus == EventData.Availability.Free)
			availability = 0;

		else if (availabilityStatus == EventData.Availability.Tentative)
			availability = 1;


		else if (availabilityStatus == EventData.Availability.Busy)
			availability = 2;

		else if (availabilityStatus == EventData.Availability.OutOfOffice)
			availability = 3;


		_availabilityStatus = Integer.toString(availability);

	}

	/**
	 * Returns null when there are no attachments. Otherwise it returns a map of generated ids to
	 * local-file attachments. Attachments that are not local are left out and sent by name and id
	 * instead.
	 */
	private HashMap<String, AttachmentInfo> getLocalAttachmentJobMapping() 
	{

		HashMap<String,AttachmentInfo> attachmentJobMapping;

		if (_attachments == null || _attachments.size() == 0)
			attachmentJobMapping = null;
		else
		{	

			attachmentJobMapping = new HashMap<String, CreateEvent.AttachmentInfo>();


			int currentAttachmentId = 1;

			for (CreateEvent.AttachmentInfo attachment : _attachments)
			{


				if (attachment.isLocalFile())
				{
					// The counter is padded to three digits and counts only local files. The
					// second local file gets "002" in its id.
					String attachmentId = String.format("LocalFileAPA91bFxLP135gB0c_%03d_", currentAttachmentId);

					attachmentJobMapping.put(attachmentId, attachment);

					currentAttachmentId += 1;
				}

			}

		} 

		return attachmentJobMapping;
	}


	/**
	 * Builds the three local-file form fields. The prefix is LocalFile40 for meetings and
	 * LocalFile30 for appointments. With no local files, all three fields are sent empty.
	 */
	private  String getLocalAttachmentsList(boolean isMeeting, HashMap<String, AttachmentInfo> attachmentJobMapping)
	{

		String attachmentsList;

		if (attachmentJobMapping == null || attachmentJobMapping.size() == 0)
			attachmentsList = isMeeting? "&LocalFile40_11499_.Binary=&LocalFile40_11499_.FileName=&LocalFile40_11499_.DateTime=": "&LocalFile30_11499_.Binary=&LocalFile30_11499_.FileName=&LocalFile30_11499_.DateTime=";
		else
		{
			StringBuilder sb = new StringBuilder();

			StringBuilder binariesBuilder = new StringBuilder();
			StringBuilder filenamesBuilder = new StringBuilder();
			StringBuilder datetimesBuilder = new StringBuilder();

			// HashMap order is not the numbering order, but all three lists walk the same keySet,
			// so they stay aligned. With ids A and B, the Binary list reads "A.Binary=,B.Binary=".
			for (String attachmentId : attachmentJobMapping.keySet())
			{
				binariesBuilder.append(attachmentId).append(".Binary=").append(",");
				filenamesBuilder.append(attachmentId).append(".FileName=").append(",");
				datetimesBuilder.append(attachmentId).append(".DateTime=").append(",");
			}

			String binariesString = binariesBuilder.toString();

			// The trailing comma from the last entry is removed from each list.
			if (StringUtils.endsWith(binariesString, ","))
				binariesString = StringUtils.removeEnd(binariesString, ",");

			String filenamesString = filenamesBuilder.toString();

			if (StringUtils.endsWith(filenamesString, ","))
				filenamesString = StringUtils.removeEnd(filenamesString, ",");

			String datetimesString = datetimesBuilder.toString();

			if (StringUtils.endsWith(datetimesString, ","))
				datetimesString = StringUtils.removeEnd(datetimesString, ",");


			if (isMeeting)
			{
				sb.append("&LocalFile40_11499_.Binary=").append(binariesString);
				sb.append("&LocalFile40_11499_.FileName=").append(filenamesString);
				sb.append("&LocalFile40_11499_.DateTime=").append(datetimesString);
			}	
			else
			{
				sb.append("&LocalFile30_11499_.Binary=").append(binariesString);
				sb.append("&LocalFile30_11499_.FileName=").append(filenamesString);
				sb.append("&LocalFile30_11499_.DateTime=").append(datetimesString);
			}

			attachmentsList = sb.toString();
		}

		return attachmentsList;	

	}



	/**
	 * Collapses the item list and shows the "expand more" icon. The group header itself stays
	 * visible.
	 */
	private void hideAttachments()
	{
		_attachmentGroupSeparator.setVisibility(View.GONE);
		_attachmentItemsGroup.setVisibility(View.GONE);
		_attachmentGroupExpander.setImageResource(R.drawable.ic_action_expand_more);

		_attachmentGroupIsExpanded = false;
	}


	private void showAttachments()
	{
		_attachmentGroupSeparator.setVisibility(View.VISIBLE);
		_attachmentItemsGroup.setVisibility(View.VISIBLE);
		_attachmentGroupExpander.setImageResource(R.drawable.ic_action_expand_less);

		_attachmentGroupIsExpanded = true;
	}


	/**
	 * Called after every add and removal. It rebuilds the header text, for example "2 attachments
	 * (…)" with the formatted total, and shows the list expanded, or hides the whole group when
	 * none are left.
	 */
	private void updateAttachmentGroupState()
	{
		if (_attachments != null && _attachments.size() > 0)
		{
			String totalSize = GeneralPurposeFormatter.formatFilesize(_totalSizeOfAttachments);

			int numberOfAttachments = _attachments.size();

			if (numberOfAttachments == 1)
				_attachedFilesHeadersummary.setText(String.format("1 attachment (%s)", totalSize));
			else
				_attachedFilesHeadersummary.setText(String.format("%d attachments (%s)", numberOfAttachments, totalSize));

			_attachmentGroup.setVisibility(View.VISIBLE);

			showAttachments();
		}

		else
		{
			_attachmentGroup.setVisibility(View.GONE);

			hideAttachments();
		}	
	}

	private View.OnClickListener _attachmentGroupExpanderOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			// In edit mode, a click opens the attachment details screen for this event id, and any
			// failure is only logged. For a new event, the click toggles the list.
			if(_editMode == EventEditMode.Edit)
			{
				try
				{
					Intent myIntent = new Intent(context, Attachment_details.class);	
					myIntent.putExtra("EventId", _eventdData.getID());
					startActivity(myIntent);

				}

				catch(Exception e) 
				{
					Timber.d(e,"_attachmentExpanderOnClickListener exception");
				}


			}
			else
			{
				if (_attachmentGroupIsExpanded)
				{

					hideAttachments();

				}

				else
				{

					showAttachments();

				}
			}
		}
	};


	/**
	 * Appends to the list that both the form data and the upload mapping read, creating the list
	 * on first use. It then builds a row for the file.
	 */
	private void addNewAttachmentItem(AttachmentInfo attachmentInfo)
	{
		if (_attachments == null)
			_attachments = new ArrayList<CreateEvent.AttachmentInfo>();

		_attachments.add(attachmentInfo);

		LayoutInflater inflater = LayoutInflater.from(context);
		View attachmentRow = inflater.inflate(R.layout.cgc_native_page_email_compose_attachment, null);

		ImageView fileIcon = (ImageView)attachmentRow.findViewById(R.id.emailComposeAttachmentFileHeaderClip);
		TextView fileName = (TextView)attachmentRow.findViewById(R.id.emailComposeAttachmentsFileHeaderSummary);
		ImageView attachmentRemover = (ImageView)attachmentRow.findViewById(R.id.emailComposeAttachmentFileRemove);

		// The icon is chosen from the file name. A null name falls back to the generic document
		// icon.
		if (attachmentInfo.getAttachmentName() != null)
			fileIcon.setImageBitmap(NativePagesResourceProvider.getIconForFileType(getApplicationContext(), attachmentInfo.getAttachmentName(), 10.0f));
		else

			fileIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getApplicationContext(), R.drawable.unknown_document_icon, 10.0f));


		fileName.setTextSize(StyleManager.getNormalFontSize());
		fileName.setText(String.format("%s (%s)", attachmentInfo.getAttachmentName(), attachmentInfo.getAttachmentSize()));

		attachmentRemover.setOnClickListener(_attachmentRemoverOnClickListener);
		attachmentRemover.setClickable(true);
		// The two tags let the remove listener find the row from the button, and the attachment
		// from the row.
		attachmentRemover.setTag(attachmentRow); // <-- link removal target to its corresponding view

		attachmentRow.setTag(attachmentInfo); // <-- link attachmentInfo to its corresponding view

		_attachmentItemsGroup.addView(attachmentRow);

		// Sizes arrive as display text such as "12 KB" and are turned into bytes for the running
		// total.
		_totalSizeOfAttachments += computeFileSize(attachmentInfo.getAttachmentSize());

	}


	/**
	 * Turns a size text into bytes. A "KB" or "MB" suffix is stripped and sets a multiplier of
	 * 1024 or 1048576, and text without either counts as bytes. "1,5 MB" becomes "1,5 ", which
	 * parses as 1.5 under German rules and gives 1572864.
	 */
	private double computeFileSize(String attachmentSize)
	{


		double multiplier = 1;

		if (StringUtils.contains(attachmentSize, "KB"))
		{
			attachmentSize = StringUtils.remove(attachmentSize, "KB");
			multiplier = 1024;
		}

		if (StringUtils.contains(attachmentSize, "MB"))
		{
			attachmentSize = StringUtils.remove(attachmentSize, "MB");
			multiplier = 1024 * 1024;
		}

		double size = 0;

		try
		{
			// German number rules come first. The US rules are tried only when that parse throws,
			// and text that neither can parse counts as 0.
			Number value = NumberFormat.getNumberInstance(Locale.GERMAN).parse(attachmentSize);
			size = value.doubleValue();
			size *= multiplier;
		}

		catch (ParseException e)
		{
			try
			{
				Number value = NumberFormat.getNumberInstance(Locale.US).parse(attachmentSize);
				size = value.doubleValue();
				size *= multiplier;
			}

			catch (ParseException e1)
			{
				size = 0;
			}
		}


		return size;
	}

	private View.OnClickListener _attachmentRemoverOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{


			// The clicked view's tag is the row that addNewAttachmentItem linked to it.
			View attachmentRow = (View)v.getTag();

			_attachmentItemsGroup.removeView(attachmentRow);

			CreateEvent.AttachmentInfo attachmentInfo = (CreateEvent.AttachmentInfo)attachmentRow.getTag();  // <-- Get the corresponding attachmentInfo

			if (attachmentInfo != null && _attachments != null)
				_attachments.remove(attachmentInfo);

			// Subtracts the same computeFileSize value that was added. The total therefore stays
			// consistent as long as the size text is unchanged.
			_totalSizeOfAttachments -= computeFileSize(attachmentInfo.getAttachmentSize());

			updateAttachmentGroupState();

		}
	};



	/**
	 * Holds the picker's name, size text and file id. The id is either a server id or a local
	 * path, and isLocalFile decides which way the file is sent.
	 */
	private class AttachmentInfo
	{
		private String _attachedFileName;
		private String _attachedFileSize;
		private String _attachedFileId;

		public AttachmentInfo(String fileName, String filesize, String fileId)
		{
			_attachedFileName = fileName;
			_attachedFileSize = filesize;
			_attachedFileId = fileId;
		}

		public String getAttachmentName() { return _attachedFileName; }

		public String getAttachmentSize() { return _attachedFileSize; }

		public String getAttachmentId() { return _attachedFileId; }

		/**
		 * Local means the id starts with "/data/" and contains the app's internal storage root
		 * path.
		 */
		public boolean isLocalFile() 
		{
			return (StringUtils.startsWith(_attachedFileId, "/data/") && StringUtils.contains(_attachedFileId, FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root)));
		}
	}



	/**
	 * Null until the first attachment is added. Readers check for both null and empty.
	 */
	private ArrayList<AttachmentInfo> _attachments;




	/**
	 * Builds the form data for the post as "&name=value" pairs, URL-encoded in UTF-8. Booleans are
	 * written as "1"/"0" and times as epoch milliseconds. There are three layouts: edit, new
	 * appointment and new meeting. If anything throws along the way, the empty string is returned,
	 * never a partial result.
	 */
	private String collectFormData(boolean edit_event, EventData eventdata, HashMap<String, AttachmentInfo> localAttachmentMapping) 
	{


		String formData = "";

		try
		{
			StringBuffer sb = new StringBuffer();
			if (edit_event)
			{

				sb.append("&txtSubject_11499_=").append(URLEncoder.encode(eventdata.getTitle(),"UTF-8"));
				sb.append("&txtLocation_11499_=").append(URLEncoder.encode(eventdata.getLocation(),"UTF-8"));
				sb.append("&txtBody_11499_=").append(URLEncoder.encode(eventdata.getBody(),"UTF-8"));
				sb.append("&dtmStartTime_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getStartTime()),"UTF-8"));
				sb.append("&dtmEndTime_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getEndTime()),"UTF-8"));
				sb.append("&txtAllDayEvent_11499_=").append(eventdata.isAllDayEvent()?"1":"0");
				sb.append("&txtReminderSet_11499_=").append(eventdata.hasReminder()?"1":"0");
				sb.append("&txtReminderMinutesBeforeStart_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getReminderMinutesBeforeStart()),"UTF-8"));

				// Uses the same codes as convertAvailabilityToString, so an unmatched value is
				// sent as -2.
				int availability=-2;
				if (eventdata.getAvailability() == EventData.Availability.Free)
					availability = 0;

				else if (eventdata.getAvailability() == EventData.Availability.Tentative)
					availability = 1;


				else if (eventdata.getAvailability() == EventData.Availability.Busy)
					availability = 2;

				else if (eventdata.getAvailability() == EventData.Availability.OutOfOffice)
					availability = 3;



				sb.append("&txtAvailability_11499_=").append(URLEncoder.encode(String.valueOf(availability),"UTF-8")); 


				int importance = 1;
				if (eventdata.getImportance() == EventData.Importance.Low)
					importance = 0;
				else if (eventdata.getImportance() == EventData.Importance.Normal)
					importance = 1;
				else if (eventdata.getImportance() == EventData.Importance.High)
					importance = 2;
				sb.append("&txtImportance_11499_=").append(URLEncoder.encode(String.valueOf(importance),"UTF-8")); 

				// Edit mode identifies the record by its id.
				sb.append("&txtAppointmentId_11499_=").append(URLEncoder.encode(eventdata.getID(),"UTF-8"));

				// Must run before the three appends below, which read the fields it fills.
				prepareRecipientLists(eventdata);
				sb.append("&txtRequiredAttendees_11499_=").append(URLEncoder.encode(_requiredAttendeesList, "UTF-8"));
				sb.append("&txtOptionalAttendees_11499_=").append(URLEncoder.encode(_optionalAttendeesList, "UTF-8"));
				sb.append("&txtResourcesAttendees_11499_=").append(URLEncoder.encode(_requiredResourcesList, "UTF-8"));


			}

			else if (eventdata.isAppointment()) 
			{

				sb.append("&txtSubject_11499_=").append(URLEncoder.encode(eventdata.getTitle(),"UTF-8"));
				sb.append("&txtLocation_11499_=").append(URLEncoder.encode(eventdata.getLocation(),"UTF-8"));
				sb.append("&txtDescription_11499_=").append(URLEncoder.encode(eventdata.getBody(),"UTF-8"));
				sb.append("&DateTimePicker1_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getStartTime()),"UTF-8"));
				sb.append("&DateTimePicker2_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getEndTime()),"UTF-8"));
				sb.append("&cmbAllDayEvent_11499_=").append(eventdata.isAllDayEvent()?"1":"0");
				// Names and ids of non-local attachments, in matching order. Local files go
				// through getLocalAttachmentsList instead.
				sb.append("&lkAttachments_11499_=").append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));
				sb.append("&hfldAttachmentPath_11499_=").append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

				// Maps the repeat mode to a period and an interval, for example EveryTwoWeeks to
				// "weeks" and 2. A mode that matches none of them sends an empty period and 0.
				String repeatPeriod = "";
				int repeatInterval = 0;
				
				if (eventdata.getRepeatMode() == EventData.RepeatMode.OneTimeEvent)
				{
					repeatPeriod = "never";
					repeatInterval = 1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.Daily)
				{
					repeatPeriod = "days";
					repeatInterval = 1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryWeek)
				{
					repeatPeriod = "weeks";
					repeatInterval = 1;
				} 
				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryTwoWeeks)
				{
					repeatPeriod = "weeks";
					repeatInterval = 2;
				}
				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryMonth)
				{
					repeatPeriod = "months";
					repeatInterval =1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryYear)
				{
					repeatPeriod = "years";
					repeatInterval = 1;
				}

				sb.append("&cmbRepeats_11499_=").append(URLEncoder.encode(repeatPeriod, "UTF-8"));	
				sb.append("&cmbInterval_11499_=").append(URLEncoder.encode(String.valueOf(repeatInterval), "UTF-8"));
				sb.append("&dtmRepeatEnds_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getRepeatEnd()), "UTF-8"));				
				sb.append("&cmbSetReminder_11499_=").append(eventdata.hasReminder() ? "1" : "0");
				sb.append("&txtReminder_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getReminderMinutesBeforeStart()), "UTF-8"));

				int availability=-2;
				if (eventdata.getAvailability() == EventData.Availability.Free)
					availability = 0;

				else if (eventdata.getAvailability() == EventData.Availability.Tentative)
					availability = 1;


				else if (eventdata.getAvailability() == EventData.Availability.Busy)
					availability = 2;

				else if (eventdata.getAvailability() == EventData.Availability.OutOfOffice)
					availability = 3;



				sb.append("&txtAvailability_11499_=").append(URLEncoder.encode(String.valueOf(availability),"UTF-8")); 


				int importance = 1;
				if (eventdata.getImportance() == EventData.Importance.Low)
					importance = 0;
				else if (eventdata.getImportance() == EventData.Importance.Normal)
					importance = 1;
				else if (eventdata.getImportance() == EventData.Importance.High)
					importance = 2;
				sb.append("&txtImportance_11499_=").append(URLEncoder.encode(String.valueOf(importance),"UTF-8")); 

				// Passes false here because this branch handles appointments, so the LocalFile30
				// field names are used.
				sb.append(getLocalAttachmentsList(eventdata.isMeeting(), localAttachmentMapping));    

			}

			else if (eventdata.isMeeting())
			{	

				// Meetings send their recipients first. The lists are empty when
				// prepareRecipientLists finds the event has already occurred.
				prepareRecipientLists(eventdata);
				sb.append("&lkRequiredAttendees_11499_=").append(URLEncoder.encode(_requiredAttendeesList, "UTF-8"));
				sb.append("&lkOptionalAttendees_11499_=").append(URLEncoder.encode(_optionalAttendeesList, "UTF-8"));
				sb.append("&lkResources_11499_=").append(URLEncoder.encode(_requiredResourcesList, "UTF-8"));

				sb.append("&txtSubject_11499_=").append(URLEncoder.encode(eventdata.getTitle(),"UTF-8"));
				sb.append("&txtLocation_11499_=").append(URLEncoder.encode(eventdata.getLocation(),"UTF-8"));
				sb.append("&txtBody_11499_=").append(URLEncoder.encode(eventdata.getBody(),"UTF-8"));
				sb.append("&DateTimePicker1_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getStartTime()),"UTF-8"));
				sb.append("&DateTimePicker2_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getEndTime()),"UTF-8"));
				sb.append("&dtpckrRepeatEnds_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getRepeatEnd()),"UTF-8"));
				sb.append("&ComboBox1_11499_=").append(eventdata.isAllDayEvent()?"1":"0");
				sb.append("&lkAttachments_11499_=").append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));
				sb.append("&hfldAttachments_11499_=").append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));



				String repeatPeriod = "";
				int repeatInterval = 0;

				if (eventdata.getRepeatMode() == EventData.RepeatMode.OneTimeEvent)
				{
					repeatPeriod = "never";
					repeatInterval = 1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.Daily)
				{
					repeatPeriod = "days";
					repeatInterval = 1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryWeek)
				{
					repeatPeriod = "weeks";
					repeatInterval = 1;
				} 
				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryTwoWeeks)
				{
					repeatPeriod = "weeks";
					repeatInterval = 2;
				}
				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryMonth)
				{
					repeatPeriod = "months";
					repeatInterval =1;
				}

				else if (eventdata.getRepeatMode() == EventData.RepeatMode.EveryYear)
				{
					repeatPeriod = "years";
					repeatInterval = 1;
				}

				sb.append("&cmbRepeats_11499_=").append(URLEncoder.encode(repeatPeriod, "UTF-8"));	
				sb.append("&cmbInterval_11499_=").append(URLEncoder.encode(String.valueOf(repeatInterval), "UTF-8"));
				sb.append("&dtpckrRepeatEnds_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getRepeatEnd()), "UTF-8"));
				
				sb.append("&cmbSetReminder_11499_=").append(eventdata.hasReminder() ? "1" : "0");
				sb.append("&txtReminder_11499_=").append(URLEncoder.encode(String.valueOf(eventdata.getReminderMinutesBeforeStart()), "UTF-8"));

				int availability=-2;
				if (eventdata.getAvailability() == EventData.Availability.Free)
					availability = 0;

				else if (eventdata.getAvailability() == EventData.Availability.Tentative)
					availability = 1;


				else if (eventdata.getAvailability() == EventData.Availability.Busy)
					availability = 2;

				else if (eventdata.getAvailability() == EventData.Availability.OutOfOffice)
					availability = 3;



				sb.append("&txtAvailability_11499_=").append(URLEncoder.encode(String.valueOf(availability),"UTF-8")); 


				int importance = 1;
				if (eventdata.getImportance() == EventData.Importance.Low)
					importance = 0;
				else if (eventdata.getImportance() == EventData.Importance.Normal)
					importance = 1;
				else if (eventdata.getImportance() == EventData.Importance.High)
					importance = 2;
				sb.append("&txtImportance_11499_=").append(URLEncoder.encode(String.valueOf(importance),"UTF-8")); 

				sb.append(getLocalAttachmentsList(eventdata.isMeeting(), localAttachmentMapping)); 


			}

			// Reached only when no step above threw. A record that is neither edit, appointment
			// nor meeting gives an empty string.
			formData = sb.toString();	

		}

		catch(Exception e) {}

		return formData;
	}



	private void prepareRecipientLists(EventData eventdata)
	{

		// Recipient lists are built only for non-appointments that have not yet occurred. In every
		// other case, all three are set to the empty string.
		if (!eventdata.isAppointment() && !eventdata.hasOccurred() ) 
		{


			createList(eventdata.getRequiredAttendees(), CONTACT_FOR_REQUIRED_ATTENDEE_SELECTED);
			createList(eventdata.getOptionalAttendees(), CONTACT_FOR_OPTIONAL_ATTENDEE_SELECTED);
			createList(eventdata.getRequiredResources(), CONTACT_FOR_RESOURCES_SELECTED);

		}

		else
		{

			_requiredAttendeesList = "";
			_optionalAttendeesList = "";
			_requiredResourcesList = "";
		}



	}


	/**
	 * Joins the addresses with commas, with none after the last one: ["a","b","c"] becomes "a,b,c"
	 * and an empty list gives "". The selector picks which field receives the text, and an unknown
	 * selector stores nothing.
	 */
	private void createList(ArrayList<String> emailAddresses, int whichField)
	{


		StringBuilder sb = new StringBuilder();

		int addressCounter = 0;

		for (String emailAddress : emailAddresses)
		{
			sb.append(emailAddress);

			if (++addressCounter != emailAddresses.size())
				sb.append(",");		// Delimeter
		}


		if (whichField == CONTACT_FOR_REQUIRED_ATTENDEE_SELECTED)
			_requiredAttendeesList = sb.toString();
		else if (whichField == CONTACT_FOR_OPTIONAL_ATTENDEE_SELECTED)
			_optionalAttendeesList = sb.toString();
		else if (whichField == CONTACT_FOR_RESOURCES_SELECTED)
			_requiredResourcesList = sb.toString();
	}




	public void setReminderAlarm(EventData eventdata)
	{
		// The reminder uses the record's id. For a new event, that is whatever the fresh EventData
		// holds at this point.
		CalendarRemindersManager.getInstance(this).addReminder(this, eventdata.getTitle(), eventdata.getLocation(),
				eventdata.getStartTime(), eventdata.getEndTime(), eventdata.getReminderTime(), eventdata.getID());
	}




	private void openSelectRecipientPage(AttendeeSelectionType attendeeType)
	{



		Intent intent = new Intent();

		// The contacts screen is started by class name, with a flag marking it as a selection. The
		// request code tells onActivityResult which field receives the chosen contact.
		intent.setClassName(this ,"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.contacts.ContactMainPageWrapActivity");

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("launchedforcontactselection", true);

		switch (attendeeType)
		{
		case Required:
			startActivityForResult(intent, CONTACT_FOR_REQUIRED_ATTENDEE_SELECTED);
			break;

		case Optional:
			startActivityForResult(intent, CONTACT_FOR_OPTIONAL_ATTENDEE_SELECTED);
			break;

		case Resource:
			startActivityForResult(intent, CONTACT_FOR_RESOURCES_SELECTED);
			break;
		}
	}



	private void openAttachmentPage()
	{

		Intent intent = new Intent();
		// The file screen opens with the attachment-selection flag. It returns parallel lists of
		// ids, names and sizes.
		intent.setClassName(this ,"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.FilesAndFoldersMainPageWrapActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("launchedforattachmentselection", true);


		startActivityForResult(intent, FILE_FOR_ATTACHMENT_SELECTED );


	}

	@SuppressWarnings({"unchecked"})
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are handled. Any other result, including a cancel, is ignored
		// without calling super.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case FILE_FOR_ATTACHMENT_SELECTED:

				if (resultCode != Activity.RESULT_CANCELED && data.hasExtra("fileids") && data.hasExtra("filenames") && data.hasExtra("filesizes"))
				{


					// The three extras are parallel lists, matched by position. An entry with any
					// null or empty part is skipped, but the index still advances so the lists
					// stay aligned. With ids [a, b] and names [x, ""], only a is added.
					int i = 0;

					for (String fileId : (ArrayList<String>) data.getSerializableExtra("fileids"))
					{
						String fileName = ((ArrayList<String>) data.getSerializableExtra("filenames")).get(i);
						String filesize = ((ArrayList<String>) data.getSerializableExtra("filesizes")).get(i);

						if (fileId != null && fileId.length() > 0 && fileName != null && fileName.length() > 0 && filesize != null && filesize.length() > 0)
						{
							AttachmentInfo attachmentInfo = new AttachmentInfo(fileName, filesize, fileId);
							addNewAttachmentItem(attachmentInfo);
							// The header is refreshed after each added file, not once after the
							// loop.
							updateAttachmentGroupState();
						}

						++i;
					}


				}

				break;


			case CONTACT_FOR_REQUIRED_ATTENDEE_SELECTED:

				appendToEmailAddressView(data, _requiredAttendees);

				break;


			case CONTACT_FOR_OPTIONAL_ATTENDEE_SELECTED:

				appendToEmailAddressView(data, _optionalAttendees);
				break;



			case CONTACT_FOR_RESOURCES_SELECTED:

				appendToEmailAddressView(data, _requiredResources);

				break;

			default:

				// An unknown request code goes to the base class.
				super.onActivityResult(requestCode, resultCode, data);

				break;


			}
		}
	}


	/**
	 * Comma-joined ids of attachments that are not local files. getAttachmentsFileNameList walks
	 * the same list with the same filter, so ids and names pair by position.
	 */
	private String getAttachmentsFileIdList()
	{

		String attachmentsFileIdList;


		if (_attachments == null || _attachments.size() == 0)
			attachmentsFileIdList = "";
		else
		{

			StringBuilder sb = new StringBuilder();

			for (AttachmentInfo attachment : _attachments)
			{
				if (!attachment.isLocalFile())
				{

					sb.append(attachment.getAttachmentId());
					sb.append(",");
				}
			}

			attachmentsFileIdList = sb.toString();

			if (StringUtils.endsWith(attachmentsFileIdList, ","))
				attachmentsFileIdList = StringUtils.removeEnd(attachmentsFileIdList, ","); 
		}

		return attachmentsFileIdList;

	} 

	private String getAttachmentsFileNameList()
	{

		String attachmentsFileNameList;


		if (_attachments == null || _attachments.size() == 0)
			attachmentsFileNameList = "";
		else
		{

			StringBuilder sb = new StringBuilder();

			for (AttachmentInfo attachment : _attachments)
			{	
				if (!attachment.isLocalFile())
				{
					sb.append(attachment.getAttachmentName());
					sb.append(",");
				}
			}

			attachmentsFileNameList = sb.toString();	

			if (StringUtils.endsWith(attachmentsFileNameList, ","))
				attachmentsFileNameList = StringUtils.removeEnd(attachmentsFileNameList, ",");
		}	

		return attachmentsFileNameList;

	}

	private void appendToEmailAddressView(Intent data, EmailAddressTextView target)
	{

		// Does nothing unless the result carries "contactEmailAddress".
		if (data != null && data.hasExtra("contactEmailAddress"))
		{
			String contactEmailAddress = data.getStringExtra("contactEmailAddress");
			String contactDisplayName = data.getStringExtra("contactDisplayName");

			// The autocomplete adapter is detached while the token is added and reattached
			// afterwards.
			target.setAdapter((ArrayAdapter<?>) null);

			HashMap<String, String> recipient = new HashMap<String, String>();
			// The token is a map with "emailaddress" and, when the name is not blank,
			// "displayname".
			recipient.put("emailaddress", contactEmailAddress);

			if (contactDisplayName != null && !contactDisplayName.trim().equalsIgnoreCase(""))
				recipient.put("displayname", contactDisplayName);
			target.addObject(recipient);

			target.setAdapter(_autocompleteAdapter);
		}
	}
}
