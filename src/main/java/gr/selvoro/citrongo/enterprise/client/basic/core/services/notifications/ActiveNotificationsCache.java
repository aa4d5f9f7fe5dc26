/*
 * Process-wide list of the notification ids that have been posted, kept so other code can look
 * them up or drop them.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import java.util.ArrayList;

public class ActiveNotificationsCache
{
	private static ActiveNotificationsCache _instance = null;
	
	private ArrayList<Integer> _activeNotifications;
	
	private ActiveNotificationsCache()
	{
		_activeNotifications = new ArrayList<Integer>();
	}
	
	/**
	 * Lazily created without synchronization.
	 */
	public static ActiveNotificationsCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new ActiveNotificationsCache();
		}
		
		return _instance;
	}
	
	public void addNotification(int notificationId)
	{
		// Duplicates are kept, so adding an id twice stores it twice.
		_activeNotifications.add(new Integer(notificationId));
	}
	
	public void removeNotification(int notificationId)
	{
		// Passing an Integer picks remove(Object), which removes one matching value rather than
		// removing by index.
		_activeNotifications.remove(new Integer(notificationId));
	}	
	
	public ArrayList<Integer> getActiveNotifications()
	{
		// Returns the live list, not a copy.
		return _activeNotifications;
	}
}
