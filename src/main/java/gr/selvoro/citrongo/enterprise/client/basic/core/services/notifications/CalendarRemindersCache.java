/*
 * Keeps every calendar reminder in a singleton map from event id to a list of entries. The map is
 * loaded from a serialized object file on first use and the whole map is written back after each
 * change. Within an event, reminders are told apart by reminder time alone: adding a time already
 * present is ignored, and removal matches on that time only. The file path depends on whether the
 * first getInstance call supplied a Context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.collections.CollectionUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.collections.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import timber.log.Timber;

public class CalendarRemindersCache
{
	private static CalendarRemindersCache _instance = null;
	/**
	 * Set only by the constructor, so the first getInstance call fixes the path for the life of
	 * the process.
	 */
	private static String CALENDAR_REMINDERS_CACHE_NAME = null;
	
	//this map will hold all of our reminders in it!
	//for every event (eventids) we will have a arraylist of calendarreminderobjects
	private HashMap<String, ArrayList< CalendarRemindersCacheEntry >> _remindersCache;
	
	private CalendarRemindersCacheEntry createReminderEntry(String eventId, String eventTitle, String eventLocation, long eventStartTime, long eventEndTime, long reminderTime)
	{
		CalendarRemindersCacheEntry newReminder = new CalendarRemindersCacheEntry();
		newReminder.eventId = eventId;
		newReminder.title = eventTitle;
		newReminder.location = eventLocation;
		newReminder.startTime = eventStartTime;
		newReminder.endTime = eventEndTime;
		newReminder.reminderTime = reminderTime;
		
		return newReminder;
	}
	
	/**
	 * Matches on reminderTime alone; title, location and event times are never compared. Each list
	 * element is assumed to be a CalendarRemindersCacheEntry.
	 */
	private class ReminderTimePredicate implements Predicate<Object> 
	{
		private long _reminderTime;
		
		public ReminderTimePredicate(long reminderTime)
		{
			_reminderTime = reminderTime;
		}
		
		@Override
		public boolean evaluate(Object o)
		{
			return (_reminderTime == ((CalendarRemindersCacheEntry)o).reminderTime);
		}

	};
	
	private CalendarRemindersCache()
	{
		// Delegates with a null Context, which selects the path overload that takes no Context.
		this(null);
	}

	@SuppressWarnings("unchecked")
	private CalendarRemindersCache(Context ctx) 
	{
		try
		{
			if (ctx != null)
				CALENDAR_REMINDERS_CACHE_NAME = FileSystemLocations.getCalendarRemindersCacheFilePath(ctx);
			else
				CALENDAR_REMINDERS_CACHE_NAME = FileSystemLocations.getCalendarRemindersCacheFilePath();
			
			// Assigned before reading, so when the file is missing or the read or cast throws, the
			// cache starts as an empty map.
			_remindersCache = new HashMap< String, ArrayList< CalendarRemindersCacheEntry > >();
	
			File f = new File(CALENDAR_REMINDERS_CACHE_NAME);			
			if (f.exists())
			{
				Object o = FileSystemOperations.readObjectFile(f);
				_remindersCache = (HashMap< String, ArrayList< CalendarRemindersCacheEntry > >)o;
			}	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Not synchronized, and ctx matters only on the very first call; later calls return the
	 * existing instance whatever they pass.
	 */
	public static CalendarRemindersCache getInstance(Context ctx)
	{
		if (_instance == null)
			_instance = new CalendarRemindersCache(ctx);
			
		return _instance;
	}

	public static CalendarRemindersCache getInstance()
	{
		return getInstance(null);
	}

	/**
	 * Creates the event's list on demand. Adding time 1000 twice for "e1" leaves one entry, and
	 * the first entry's title and other fields are kept. It logs and saves even when nothing was
	 * added.
	 */
	public void addReminderForEvent(String eventId, String eventTitle, String eventLocation, long eventStartTime, long eventEndTime, long reminderTime)
	{
		if (!_remindersCache.containsKey(eventId))
		{
			_remindersCache.put(eventId, new ArrayList<CalendarRemindersCacheEntry>());
		}
		
		ArrayList<CalendarRemindersCacheEntry> eventReminders = _remindersCache.get(eventId);
		CalendarRemindersCacheEntry existingReminder = (CalendarRemindersCacheEntry) CollectionUtils.find(eventReminders, new ReminderTimePredicate(reminderTime));
		if (existingReminder == null)
		{
			//we are adding new elements only if we do not have the same reminder for the same event id
			eventReminders.add(createReminderEntry(eventId, eventTitle, eventLocation, eventStartTime, eventEndTime, reminderTime));
		}
				
		Timber.d("CalendarRemindersCache - added reminder @:" + DateTimeFormatter.getInstance().formatDateTime(reminderTime, 3) + " for event " + eventId);
		save();
	}
	
	//removes the reminder matching the reminder time only
	public void removeReminderFromEvent(String eventId, long reminderTime)
	{
		// The null and zero arguments are placeholders, since the six-argument overload uses only
		// eventId and reminderTime.
		removeReminderFromEvent(eventId, null, null, 0, 0, reminderTime);
	}

	public void removeReminderFromEvent(String eventId, String eventTitle, String eventLocation, long eventStartTime, long eventEndTime, long reminderTime)
	{
		if (_remindersCache.containsKey(eventId))
		{
			ArrayList<CalendarRemindersCacheEntry> eventReminders = _remindersCache.get(eventId);
			CalendarRemindersCacheEntry existingReminder = (CalendarRemindersCacheEntry) CollectionUtils.find(eventReminders, new ReminderTimePredicate(reminderTime));
			if (existingReminder != null)
			{
				// The event keeps its list even when it becomes empty, so containsKey stays true;
				// that is why haveRemindersForEvent checks size.
				eventReminders.remove(existingReminder);
			}

			Timber.d("CalendarRemindersCache - removed reminder @:" + DateTimeFormatter.getInstance().formatDateTime(reminderTime, 3) + " for event " + eventId);
			// Saves whenever the event is known, even if no reminder matched.
			save();
		}
	}

	public void removeAllRemindersFromEvent(String eventId)
	{
		if (_remindersCache.containsKey(eventId))
		{
			_remindersCache.remove(eventId);
			Timber.d("CalendarRemindersCache - removed all reminders for event " + eventId);
			save();
		}
	}
	
	/**
	 * Returns null for an unknown event, but an empty list for a known event whose reminders were
	 * all removed.
	 */
	public ArrayList<Long> getAllRemindersForEvent(String eventId)
	{
		ArrayList<Long> retArr = null;
		
		if (_remindersCache.containsKey(eventId))
		{
			retArr = new ArrayList<Long>();
			ArrayList<CalendarRemindersCacheEntry> reminders = _remindersCache.get(eventId);
			Iterator<CalendarRemindersCacheEntry> it = reminders.iterator();
			while (it.hasNext())
			{
				retArr.add(it.next().reminderTime);
			}
		}
		return retArr;
	}
	
	/**
	 * Returns the live map; changes made through it reach the file only at the next save triggered
	 * by this class.
	 */
	public HashMap< String, ArrayList< CalendarRemindersCacheEntry > > getAllReminders()
	{
		return _remindersCache;
	}
	
	public boolean haveRemindersForEvent(String eventId)
	{
		return (_remindersCache.containsKey(eventId) ? (_remindersCache.get(eventId).size() > 0) : false);
	}
	
	public boolean isReminderSetForEvent(String eventId, long reminderTime)
	{
		boolean isset = false;
		
		if (haveRemindersForEvent(eventId))
		{
			ArrayList<CalendarRemindersCacheEntry> eventReminders = _remindersCache.get(eventId);
			CalendarRemindersCacheEntry existingReminder = (CalendarRemindersCacheEntry) CollectionUtils.find(eventReminders, new ReminderTimePredicate(reminderTime));
			if (existingReminder != null)
				isset = true;
		}
		
		return isset;
	}

	/**
	 * Rewrites the whole map each time, and the result of the write is ignored, so a failed write
	 * goes unreported.
	 */
	private void save() 
	{
		File f = new File(CALENDAR_REMINDERS_CACHE_NAME);
		FileSystemOperations.writeObjectFile(f, _remindersCache); //we're ignoring output operation here
	}
}
