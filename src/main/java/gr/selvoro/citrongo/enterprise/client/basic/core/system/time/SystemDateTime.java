/*
 * Produces timestamps as the "{dt}" prefix followed by epoch milliseconds, and rewrites the hour
 * and minute of such a timestamp while keeping its date. The rewrite acts only on a four-digit
 * HHmm string. An out-of-range or non-numeric time leaves the input unchanged, while an empty or
 * unparsable millisecond part yields "".
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.time;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SystemDateTime {

	private static final String DATE_PREFIX = "{dt}";

	public static String getCurrentTimestamp() {
		Calendar calendar = GregorianCalendar.getInstance();
		long timestamp = calendar.getTimeInMillis();
		return String.format("%s%s", DATE_PREFIX, String.valueOf(timestamp));
	}

	public static String modifyTimeOnTimestamp(String timestamp, String fixedTime) {
		// Example: "0930" gives hour 9 and minutes 30, and "2460" fails the range check. Any
		// length other than 4 returns the timestamp untouched.
		if (fixedTime.length() == 4) {
			int hour = -1;
			int minutes = -1;
			try {
				hour = Integer.parseInt(fixedTime.substring(0, 2));
				minutes = Integer.parseInt(fixedTime.substring(2, 4));
				boolean timeValid = (hour >= 0 && hour <= 23 && minutes >= 0 && minutes <= 59);
				if (!timeValid)
					return timestamp;

			} catch (Exception e) {
				return timestamp;
			}

			// Strips double quotes and the prefix, so both {dt}123 and "{dt}123" reduce to the
			// bare digits.
			timestamp = StringUtils.replace(StringUtils.remove(timestamp, "\""), DATE_PREFIX, "");

			if (timestamp.length() == 0)
				return "";

			try {
				long dt = Long.parseLong(timestamp);

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(dt);
				// Seconds and milliseconds of the original are kept and only hour and minute
				// change, in the device's default time zone.
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minutes);

				long fixedTimeTimestamp = c.getTimeInMillis();
				timestamp = String.format("%s%s", DATE_PREFIX, String.valueOf(fixedTimeTimestamp));
				return timestamp;

			} catch (NumberFormatException e) {
				return "";

			}
		}
		return timestamp;
	}

}
