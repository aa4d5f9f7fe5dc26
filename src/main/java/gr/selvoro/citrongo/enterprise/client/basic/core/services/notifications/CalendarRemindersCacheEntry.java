/*
 * Serializable record of one reminder, stored in the reminders cache file.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import java.io.Serializable;

public class CalendarRemindersCacheEntry implements Serializable
{
	/**
	 * Fixed so that earlier cache files stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 7680895290827469357L;

	public String eventId;
	public String title;
	public String location;
	public long startTime;
	public long endTime;
	public long reminderTime;
}
