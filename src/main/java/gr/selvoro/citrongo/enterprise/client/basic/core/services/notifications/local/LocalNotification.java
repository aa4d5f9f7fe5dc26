/*
 * String keys for the message, target page and show date carried in local notification extras.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.local;

public class LocalNotification {

		public static final String KEY_MESSAGE = "message";
		public static final String KEY_PAGE = "targetpage";
		public static final String KEY_DATE_SHOW = "dateShow";
		
	}
