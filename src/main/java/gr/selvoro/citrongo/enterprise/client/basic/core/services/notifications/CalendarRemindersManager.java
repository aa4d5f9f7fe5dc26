/*
 * Keeps Android alarm reminders in step with calendar event rows. refreshReminders takes a
 * DataBunch of deleted, edited and inserted rows: it cancels alarms for deleted and edited events,
 * and it registers a new alarm when a row's _IsReminderSet is 1. Each alarm is a broadcast
 * PendingIntent to CalendarReminderWakeUpReceiver, and its request code is the hash of title,
 * location, start, end and reminder time, so adding and cancelling must build that string from the
 * same values. A shared CalendarRemindersCache records scheduled reminders per event id, which
 * lets edits cancel alarms built from older values, blocks duplicates and allows alarms to be set
 * again after a reboot. Every public method except getInstance does nothing, or returns false,
 * unless CompilationConfiguration reports reminder support.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import timber.log.Timber;

public class CalendarRemindersManager {

	/**
	 * Created by the first getInstance call and reused afterwards; later calls ignore the context
	 * they pass.
	 */
	private static CalendarRemindersManager _instance;

	/**
	 * Record of reminders already handed to AlarmManager, keyed by event id; it is chosen once, in
	 * the constructor.
	 */
	private CalendarRemindersCache _reminders;

	/**
	 * Uses the context-taking cache factory when a context is given, otherwise the no-argument
	 * one.
	 */
	private CalendarRemindersManager(Context context) {
		if (context != null)
			_reminders = CalendarRemindersCache.getInstance(context);
		else
			_reminders = CalendarRemindersCache.getInstance();
	}

	/**
	 * The first call decides which cache the manager uses.
	 */
	public static CalendarRemindersManager getInstance(Context context) {
		if (_instance == null)
			_instance = new CalendarRemindersManager(context);

		return _instance;
	}

	/**
	 * Passes a null context, so if this is the first call the cache is obtained without a context.
	 */
	public static CalendarRemindersManager getInstance() {
		return CalendarRemindersManager.getInstance(null);
	}


	/**
	 * Returns true only when reminder support is compiled in and storagePath equals the fixed
	 * calendar storage path, ignoring case. A null path or disabled support gives false, and a
	 * match is also logged.
	 */
	public boolean isCalendarStorage(String storagePath) {
		boolean handleAsCalendar = false;
		if (CompilationConfiguration.isCalendarRemindersSupported()) {
			boolean isCalendarDb = storagePath != null &&
					StringUtils.equalsIgnoreCase(storagePath,
														"db:DBCgo/D0_11499_DB85");

			if (isCalendarDb)
				Timber.d("Received sth for calendar db :" + storagePath);

			handleAsCalendar = storagePath != null &&
					StringUtils.equalsIgnoreCase(storagePath,
														"db:DBCgo/D0_11499_DB85");
		}
		return handleAsCalendar;
	}


	/**
	 * For newly created events: add any reminders if specified (set flag is true)
	 * For updated events: remove any reminders (if set)
	 * updated events with reminder flag set: add any reminders
	 * deleted events:  remove any reminders (if set)
	 */
	public void refreshReminders(Context context, DataBunch data) {
		// Deletions run first, then edits, then insertions. An edit always cancels before it may
		// re-add, so alarms recorded with the event's old values are gone before any new one is
		// set.
		if (CompilationConfiguration.isCalendarRemindersSupported()) {

			boolean reminderState;

			if (data.hasDataForDeletion()) {
				// delete
				Iterator<ContentValues> iter = data.getDataForDeletion().iterator();
				while (iter.hasNext()) {
					ContentValues currentItem = iter.next();
					removeAllRemindersFromEvent(context, currentItem);
				}
			}

			if (data.hasDataForEditing()) {
				// edit
				Iterator<ContentValues> iter = data.getDataForEditing().iterator();
				ContentValues currentItem;
				while (iter.hasNext()) {
					currentItem = iter.next();
					// remove all reminders
					removeAllRemindersFromEvent(context, currentItem);

					// Reset for every row so the previous row's state cannot carry over. A
					// missing, empty or "{null}" flag leaves it false, and only a value equal to 1
					// turns it on; 0 or 2 stay false.
					reminderState = false;

					// Всичко добре - проверим новото състояние
					/**
					 * Checking integer value.
					 **/
					if (itemHasValidContentOnField(currentItem, "_IsReminderSet")) {
						// check reminder state
						// it's true only if data member is 1, otherwise false.
						reminderState = (currentItem.getAsInteger("_IsReminderSet") == 1);
					}

					Timber.d("Checking updated event ["
							+ currentItem.getAsString("_Title")
							+ "],[" + currentItem.getAsString("_Location")
							+"] reminderset = " +
							Boolean.toString(reminderState));

					// add reminder item
					if (reminderState) {
						addReminder(context, currentItem);
					}

				}
			}

			if (data.hasDataForInsertion()) {
				// insert new
				Iterator<ContentValues> iter = data.getDataForInsertion().iterator();
				while (iter.hasNext()) {
					ContentValues currentItem = iter.next();

					// Inserted rows are not cancelled first. The duplicate check inside
					// addReminder still keeps a repeated insert at the same reminder time from
					// adding a second alarm.
					reminderState = false;
					// Всичко добре - проверим новото състояние
					if (itemHasValidContentOnField(currentItem, "_IsReminderSet")) {
						// check reminder state
						// it's true only if data member is 1, otherwise false.
						reminderState = (currentItem.getAsInteger("_IsReminderSet") == 1);
					}

					Timber.d("Checking new event ["
							+ currentItem.getAsString("_Title")
							+ "],[" + currentItem.getAsString("_Location")
							+"] reminderset = " +
							Boolean.toString(reminderState));

					// add reminder item
					if (reminderState)
						addReminder(context, currentItem);
				}
			}
		}
	}


	/**
	 * Walks every cached reminder and registers its alarm again through the public addReminder,
	 * which does not write to the cache, so entries are not duplicated. An exception from any
	 * entry stops the remaining ones and is only logged, and the DONE line is logged either way.
	 */
	public void addAllRemindersAfterDeviceReboot(Context context) {
		if (CompilationConfiguration.isCalendarRemindersSupported()) {
			Timber.d("Re-setting all reminders on device boot...");

			try {

				Collection<ArrayList<CalendarRemindersCacheEntry>> remindersToSet =
						_reminders.getAllReminders().values();
				for (ArrayList<CalendarRemindersCacheEntry> remindersForEvent : remindersToSet)
					for (CalendarRemindersCacheEntry reminder : remindersForEvent)
						addReminder(context, reminder.title, reminder.location,
							reminder.startTime, reminder.endTime,
							reminder.reminderTime, reminder.eventId);

			}
			catch (Exception ex) {
				Timber.d("Cannot re-set all reminders on device boot:" + ex.getMessage());
			}

			Timber.d("Re-setting all reminders on device boot...DONE!");
		}
	}


	/**
	 * Cancels the alarm that matches the event's current title, location and times, and every alarm
	 * recorded in the cache for the event id, because those values form the alarm's identity. It
	 * then drops every cache entry for the event id.
	 */
	private void removeAllRemindersFromEvent(Context context, ContentValues event) {
		String eventId = getEventId(event);
		long remTime = getReminderTimeStamp(event);

		String remTitle = getReminderTitle(event);
		String remLocation = getReminderLocation(event);
		long remStartTime = getReminderStartTime(event);
		long remEndTime = getReminderEndTime(event);
		removeReminder(context, remTitle, remLocation, remStartTime, remEndTime, remTime, eventId);

		ArrayList<CalendarRemindersCacheEntry> cachedReminders = _reminders.getAllReminders().get(eventId);
		if (cachedReminders != null)
			for (CalendarRemindersCacheEntry reminder : cachedReminders)
				removeReminder(context, reminder.title, reminder.location, reminder.startTime,
				               reminder.endTime, reminder.reminderTime, eventId);

		// Cache entries are dropped only after the loop above has cancelled them. Afterwards the
		// cache holds nothing for this id, including the empty id used for rows without Id.
		_reminders.removeAllRemindersFromEvent(eventId);
	}


	/**
	 * Schedules the alarm and records it, unless the cache already holds a reminder for the same
	 * event id at the same reminder time. Only id and time are compared, so a change in title
	 * alone does not add a second alarm.
	 */
	private void addReminder(Context context, ContentValues event) {
		String eventId = getEventId(event);
		long remTime = getReminderTimeStamp(event);

		String remTitle = getReminderTitle(event);
		String remLocation = getReminderLocation(event);
		long remStartTime = getReminderStartTime(event);
		long remEndTime = getReminderEndTime(event);


		if (_reminders.isReminderSetForEvent(eventId, remTime)) {
			Timber.d("event id " + eventId + " has already a reminder set for " +
					DateTimeFormatter
							.getInstance()
							.formatDateTime(remTime, 3));
		}
		else {
			// The alarm is set before the cache entry is written, so an entry exists only for a
			// reminder that reached AlarmManager.
			addReminder(context, remTitle, remLocation, remStartTime, remEndTime, remTime, eventId);
			_reminders.addReminderForEvent(eventId, remTitle, remLocation, remStartTime, remEndTime, remTime);
		}
	}


	/**
	 * Falls back to an empty string when Id is absent, empty or "{null}", so all such events share
	 * one cache key.
	 */
	private String getEventId(ContentValues event) {
		return itemHasValidContentOnField(event, "Id") ?
				event.getAsString("Id") : "";
	}


	private String getReminderTitle(ContentValues event) {
		return itemHasValidContentOnField(event, "_Title") ?
				event.getAsString("_Title") : "";
	}

	private String getReminderLocation(ContentValues event) {
		return itemHasValidContentOnField(event, "_Location") ?
				event.getAsString("_Location") : "";
	}

	/**
	 * Drops the first four characters of the stored value and parses the rest as a long, so
	 * "abcd12345" gives 12345. A missing field, a value of four characters or fewer, or a
	 * non-numeric rest yields 0 and a log line.
	 */
	private long getReminderStartTime(ContentValues event) {
		long startTime = 0;
		try {
			if (itemHasValidContentOnField(event, "_StartTime"))
				startTime = Long.parseLong(event.getAsString("_StartTime").substring(4));

		}
		catch (Exception ex) {
			Timber.d("start time exception:" + ex.getMessage());
		}

		return startTime;
	}

	/**
	 * Parses _EndTime the same way as the start time.
	 */
	private long getReminderEndTime(ContentValues event) {
		long endTime = 0;
		try {
			if (itemHasValidContentOnField(event, "_EndTime"))
				endTime = Long.parseLong(event.getAsString("_EndTime").substring(4));

		}
		catch (Exception ex) {
			Timber.d("end time exception:" + ex.getMessage());
		}

		return endTime;
	}


	/**
	 * The reminder time is the parsed start minus _ReminderMinutesBeforeStart minutes; for
	 * example, a start of 3,600,000 ms and 15 minutes gives 3,600,000 - 900,000 = 2,700,000 ms. If
	 * the start fails to parse, the offset is never read and the result is 0.
	 */
	private long getReminderTimeStamp(ContentValues event) {
		long startTime = 0;
		int minutesBeforeReminder = 0;

		try {
			if (itemHasValidContentOnField(event, "_StartTime"))
				startTime = Long.parseLong(event.getAsString("_StartTime").substring(4));

			if (itemHasValidContentOnField(event, "_ReminderMinutesBeforeStart"))
				minutesBeforeReminder = event.getAsInteger("_ReminderMinutesBeforeStart");
		}
		catch (Exception ex) {
			Timber.d("start time exception:" + ex.getMessage());
		}

		Calendar reminderCalendar = null;
		long remTime = startTime;
		// With no offset the reminder fires at the start itself. A negative offset moves it after
		// the start.
		if (minutesBeforeReminder != 0) {
			reminderCalendar = Calendar.getInstance();
			reminderCalendar.setTimeInMillis(startTime);
			reminderCalendar.add(Calendar.MINUTE, -minutesBeforeReminder);
			remTime = reminderCalendar.getTimeInMillis();
		}

		return remTime;
	}


	/**
	 * Rebuilds the PendingIntent that addReminder registered, with the same receiver, action,
	 * request code and flags. PendingIntent equality covers the request code and the intent's
	 * action, component and data but not its extras, so the id string must come from the same five
	 * values in the same order; "Meet", "Room", 1000, 2000, 500 gives "Meet-Room-1000-2000-500".
	 * Reminders with equal values resolve to the same alarm.
	 */
	private PendingIntent createAlarmIntent(Context context, String remTitle, String remLocation,
	                                        long remStartTime, long remEndTime, long remTime, String eventId) {

		Intent calendarAlarmIntent = new Intent(context,
		                                        CalendarReminderWakeUpReceiver.class);
		calendarAlarmIntent.setAction(context
		                                      .getString(R.string.intent_event_alarm_wake_up));

		// Should be equal to adding it:
		String alarmIdString = String.format("%s-%s-%d-%d-%d", remTitle, remLocation, remStartTime, remEndTime,
		                                     remTime);
		Timber.d("creating alarm intent:" + alarmIdString);

		calendarAlarmIntent.putExtra("eventid", eventId);
		calendarAlarmIntent.putExtra("eventtitle", remTitle);
		calendarAlarmIntent.putExtra("eventlocation", remLocation);
		calendarAlarmIntent.putExtra("eventstarttime", remStartTime);
		calendarAlarmIntent.putExtra("eventendtime", remEndTime);
		calendarAlarmIntent.putExtra("remindertime", remTime);
		int alarmId = alarmIdString.hashCode();
		// Carries the same hash that serves as the request code.
		calendarAlarmIntent.putExtra("alarmid", alarmId);

		return PendingIntent.getBroadcast(
				context.getApplicationContext(),
				alarmId,
				calendarAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);

	}


	/**
	 * Registers an RTC_WAKEUP alarm at remTime, in wall-clock milliseconds, so it wakes the device
	 * when it fires. Building the same id string as createAlarmIntent is what lets removeReminder
	 * find this alarm later. The cache is not touched here; callers record the entry when they
	 * need it.
	 */
	public void addReminder(Context context, String remTitle, String remLocation,
	                        long remStartTime, long remEndTime, long remTime, String eventId) {
		if (CompilationConfiguration.isCalendarRemindersSupported()) {

			Intent calendarAlarmIntent = new Intent(context, CalendarReminderWakeUpReceiver.class);
			calendarAlarmIntent.setAction(context
					                              .getString(R.string.intent_event_alarm_wake_up));

			calendarAlarmIntent.putExtra("eventid", eventId);
			calendarAlarmIntent.putExtra("eventtitle", remTitle);
			calendarAlarmIntent.putExtra("eventlocation", remLocation);
			calendarAlarmIntent.putExtra("eventstarttime", remStartTime);
			calendarAlarmIntent.putExtra("eventendtime", remEndTime);
			calendarAlarmIntent.putExtra("remindertime", remTime);

			String alarmIdString = String.format("%s-%s-%d-%d-%d", remTitle, remLocation, remStartTime, remEndTime,
			                                     remTime);

			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same identity keep its
			// token and take these new extras.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
			                                                         alarmIdString.hashCode(),
			                                                         calendarAlarmIntent,
			                                                         PendingIntent.FLAG_UPDATE_CURRENT | Intent
					                                                         .FILL_IN_DATA);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Timber.d("setting reminder for event [" + remTitle + "] at " +
					DateTimeFormatter
							.getInstance()
							.formatDateTime(remTime, 3));

			am.setRepeating(AlarmManager.RTC_WAKEUP, remTime, 0, pendingIntent);
		}
	}


	/**
	 * Cancels the alarm whose PendingIntent matches the five values. When no such alarm was
	 * registered, the cancel has no effect.
	 */
	public void removeReminder(Context context, String remTitle, String remLocation,
	                           long remStartTime, long remEndTime, long remTime, String eventId) {
		if (CompilationConfiguration.isCalendarRemindersSupported()) {

			Timber.d("removing reminder for event [" + remTitle + "] at " +
					DateTimeFormatter
							.getInstance()
							.formatDateTime(remTime, 3));

			PendingIntent pendingIntent = createAlarmIntent(context, remTitle, remLocation,
			                                                remStartTime, remEndTime,
			                                                remTime, eventId);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
	}


	/**
	 * Checks if a given item's given content field has valid data in it (not null or empty).
	 *
	 * @param item      item to check.
	 * @param fieldName name of the field to check.
	 * @return true if item has valid data in the respective field, false otherwise.
	 */
	static private boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
		// Besides null and empty values, the literal text "{null}" in any letter case also counts
		// as no value, and a null item gives false.
		return item != null &&
				item.containsKey(fieldName) &&
				item.getAsString(fieldName) != null &&
				(item.getAsString(fieldName).length() > 0) &&
				(!StringUtils.equalsIgnoreCase(item.getAsString(fieldName),
				                               "{null}"));
	}

}
