/*
 * Holds fixed notification identifiers and ranges, and hands out rotating identifiers for file
 * downloads and C2D notifications. Each kind has its own counter, advanced under the class lock so
 * that concurrent callers get different values.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.constants;

public class NotificationIdentifiersPool
{

	public static final int FILE_DOWNLOAD_START_ID = 600;
	public static final int FILE_DOWNLOAD_MAX_COUNT = 500;

	public static int CalendarEventStartingNotificationId = 1;
	public static int MaximumCalendarEventNotifications = 100;

	public static int IrisUpdateNotificationId = 198;
	
	public static int ClientUpdateNotificationId = 199;

	public static int VMSimpleNotifications = 200;
	public static int MaximumVMSimpleNotifications = 300;

	public static int LocationUpdateNotificationId = 5999;

	public static int C2D_START_ID = 1400;
	public static int C2D_MAX_COUNT = 500;

	private static int c2dNotificationId = C2D_START_ID;
	private static int fileDownloadNotificationId = FILE_DOWNLOAD_START_ID;

	/**
	 * The counter starts at 600, so the first call returns 601; at 1101 it wraps to 600 + 1101 %
	 * 1100 = 601, so values cycle through 601..1100 and 600 is never returned.
	 */
	public static synchronized int allocateFileDownloadNotificationId()
	{
		fileDownloadNotificationId++;
		if (fileDownloadNotificationId > FILE_DOWNLOAD_START_ID + FILE_DOWNLOAD_MAX_COUNT)
		{
			fileDownloadNotificationId = FILE_DOWNLOAD_START_ID
					+ (fileDownloadNotificationId % (FILE_DOWNLOAD_START_ID + FILE_DOWNLOAD_MAX_COUNT));
		}

		return fileDownloadNotificationId;
	}

	/**
	 * This works the same way as the file download counter: values cycle through 1401..1900, and
	 * 1901 wraps to 1400 + 1901 % 1900 = 1401.
	 */
	public static synchronized int allocateC2DNotificationId()
	{
		c2dNotificationId++;
		if (c2dNotificationId > C2D_START_ID + C2D_MAX_COUNT)
		{
			c2dNotificationId = (C2D_START_ID + c2dNotificationId % (C2D_START_ID + C2D_MAX_COUNT));
		}

		return c2dNotificationId;
	}
}
