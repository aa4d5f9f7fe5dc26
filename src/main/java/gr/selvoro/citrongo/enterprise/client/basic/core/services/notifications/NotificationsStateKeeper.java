/*
 * Process-wide singleton holding an in-memory map from a key to NotificationInfo, which carries
 * the alert text, the target page and a running message count. Callers add, look up and total
 * entries, and the notification receiver removes them by target page when a notification is
 * cleared. Each method that touches the map catches every exception and falls back to doing
 * nothing, to null or to the count gathered so far.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsStateKeeper {

	private static NotificationsStateKeeper _instance;
	/**
	 * Keys are caller-chosen strings; removeNotificationInfo also treats an entry's alert text as
	 * a key.
	 */
	private HashMap<String, NotificationInfo> _badgeMap = new HashMap<String, NotificationInfo>();

	private NotificationsStateKeeper() { }

	public static NotificationsStateKeeper getInstance() {
		if (_instance == null) {
			_instance = new NotificationsStateKeeper();
		}
		return _instance;
	}

	public void addNotificationInfo(String key, NotificationInfo info) {
		try {
			// An existing entry under the same key is replaced, not merged, so its message count
			// is lost.
			_badgeMap.put(key, info);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Example: for the map {"inbox": A, "hello": B}, where B has alert "hello" and page "INBOX",
	 * remove("inbox") deletes "inbox", finds B by a case-insensitive page match and deletes key
	 * "hello". Matches are collected first and removed afterwards, so the map is not changed while
	 * its values are being iterated. An absent key removes nothing.
	 */
	public void removeNotificationInfo(String key) {
		try {
			if (_badgeMap.containsKey(key)) {
				_badgeMap.remove(key);
				ArrayList<NotificationInfo> itemsToDelete = new ArrayList<NotificationsStateKeeper.NotificationInfo>();
				for (NotificationInfo itemInfo : _badgeMap.values()) {
					if ( StringUtils.equalsIgnoreCase(itemInfo.getTargetPage(), key) ) {
						itemsToDelete.add(itemInfo);
					}
				}
				for ( NotificationInfo item : itemsToDelete ) {
					if (_badgeMap.containsKey(item.getAlertText())) {
						_badgeMap.remove(item.getAlertText());
					}
				}
			}
		}
		catch (Exception e) {

		}
	}

	public NotificationInfo getNotificationInfo(String key) {
		NotificationInfo info = null;
		try {
			info =  _badgeMap.containsKey(key) ? _badgeMap.get(key) : null;
		}
		catch (Exception e) {
			
		}
		return info;
	}

	/**
	 * Sums the counts of all entries; an empty map gives 0.
	 */
	public int getTotalNumberOfMessages() {
		int totalMessages = 0;
		try {
			for (NotificationInfo itemInfo : _badgeMap.values()) {
				totalMessages += itemInfo.getTotalNumberOfMessages();
			}
		}
		catch (Exception e) {
			
		}
		return totalMessages;
	}

	public HashMap<String, NotificationInfo> getItems() {
		// Returns the live map, so changes made by callers change the keeper's state.
		return _badgeMap;
	}


	
	public static class NotificationInfo {
		private String _alertText;
		private String _targetPage;
		private int _totalMessages;

		public NotificationInfo(String alertText, String targetPage) {
			_alertText = alertText;
			_targetPage = targetPage;
			_totalMessages = 0;
		}

		/**
		 * Returns the running total; for example, starting from 0, adding 3 and then 2 returns 5.
		 */
		public int addNumberOfMessage(int numberOfMessages) {
			_totalMessages += numberOfMessages;
			return _totalMessages;
		}

		public int getTotalNumberOfMessages() {
			return _totalMessages;
		}

		public String getAlertText() {
			return _alertText;
		}

		public String getTargetPage() {
			return _targetPage;
		}

	}

}
