/*
 * Formats millisecond timestamps as text, with an integer style number choosing the output. A
 * lazily created shared instance keeps one SimpleDateFormat per fixed pattern, built with the
 * default locale. Style 7 instead measures the distance from now and returns relative text such as
 * "3 hours ago" through the day, hour and minute helpers. Any unknown style gives an empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.regional;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class DateTimeFormatter {

	// //////////////////////////////////////////////////////////////////////
	// SINGLETON PATTERN
	// //////////////////////////////////////////////////////////////////////
	private static DateTimeFormatter _instance;

	// Creates the instance on the first call and returns that same object afterwards.
	public static DateTimeFormatter getInstance() {
		if (_instance == null)
			_instance = new DateTimeFormatter();

		return _instance;
	}

	// /////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR AND INITIALIZATION
	// /////////////////////////////////////////////////////////////////////
	private DateTimeFormatter() {
	}



	// Each pattern is built once with the default locale and time zone. Style 7 has no pattern,
	// and style 10 prints the week-of-year number.
	private SimpleDateFormat _dateFormatter_style_1 = new SimpleDateFormat("EEEE d MMMM yyyy");
	private SimpleDateFormat _dateFormatter_style_2 = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat _dateFormatter_style_3 = new SimpleDateFormat("EEEE d MMMM yyyy HH:mm");
	private SimpleDateFormat _dateFormatter_style_4 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private SimpleDateFormat _dateFormatter_style_5 = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat _dateFormatter_style_6 = new SimpleDateFormat("hh:mm a");
	private SimpleDateFormat _dateFormatter_style_8 = new SimpleDateFormat("d MMMM yyyy HH:mm");
	private SimpleDateFormat _dateFormatter_style_9 = new SimpleDateFormat("yyyy-MM-dd");
	
	private SimpleDateFormat _dateFormatter_style_10 = new SimpleDateFormat("w");
	private SimpleDateFormat _dateFormatter_style_11 = new SimpleDateFormat("MM");
	private SimpleDateFormat _dateFormatter_style_12 = new SimpleDateFormat("yyyy");
	private SimpleDateFormat _dateFormatter_style_13 = new SimpleDateFormat("dd");
	private SimpleDateFormat _dateFormatter_style_14 = new SimpleDateFormat("EEE d MMMM yyyy HH:mm");
	
	/**
	 * Formats a date time based on the style defined by formatStyle parameter
	 * @param date
	 * @param formatStyle
	 * @return the formatted String otherwise an empty String
	 */
	public String formatDateTime(long date, int formatStyle) {
		// Style numbers that match no case, such as 0 or 15, leave this empty string as the
		// result.
		String res = "";
		Date dateValue = new Date(date);
		switch (formatStyle) {
			case 1:
				res = _dateFormatter_style_1.format(dateValue);
				break;
			case 2:
				res = _dateFormatter_style_2.format(dateValue);
				break;
			case 3:
				res = _dateFormatter_style_3.format(dateValue);
				break;
			case 4:
				res = _dateFormatter_style_4.format(dateValue);
				break;
			case 5:
				res = _dateFormatter_style_5.format(dateValue);
				break;
			case 6:
				res = _dateFormatter_style_6.format(dateValue);
				break;
			case 7:
				res = formatSmartTimeStamp(date);
				break;
			case 8:
				res = _dateFormatter_style_8.format(dateValue);
				break;
			case 9:
				res = _dateFormatter_style_9.format(dateValue);
				break;
			case 10:
				res = _dateFormatter_style_10.format(dateValue);
				break;
			case 11:
				res = _dateFormatter_style_11.format(dateValue);
				break;
			case 12:
				res = _dateFormatter_style_12.format(dateValue);
				break;
			case 13:
				res = _dateFormatter_style_13.format(dateValue);
				break;
			case 14:
				res = _dateFormatter_style_14.format(dateValue);
				break;
		}

		return res;
	}
	
	
	// 60,000 ms per minute, 3,600,000 per hour and 86,400,000 per day.
	private static final long MILLISECS_PER_MINUTE = 60 * 1000;
	private static final long MILLISECS_PER_HOUR = 60 * MILLISECS_PER_MINUTE;
	private static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;

	// The difference is made absolute, so future times also read as "ago". The largest unit with a
	// whole count of at least one wins; for example, 90 minutes is 5,400,000 ms, giving 0 days and
	// 1 hour, so the result is "1 hour ago".
	private String formatSmartTimeStamp(long date) {
		Calendar datePriorToNow = new GregorianCalendar();
		datePriorToNow.setTimeInMillis(date);

		Calendar dateAfterNow = new GregorianCalendar();
		dateAfterNow.setTime(new Date());

		long timeDifferenceInMsec = differenceInMilliseconds(dateAfterNow,
				datePriorToNow);
		if (timeDifferenceInMsec < 0)
			timeDifferenceInMsec = -timeDifferenceInMsec;

		String res = "";
		int timeDifference = 0;

		if (timeDifferenceInMsec/MILLISECS_PER_DAY > 0) {
			timeDifference = (int) (timeDifferenceInMsec / MILLISECS_PER_DAY);
			res = formatDifferenceInDaysOrWeeks(timeDifference);
		} else if (timeDifferenceInMsec/MILLISECS_PER_HOUR > 0) {
			timeDifference = (int) (timeDifferenceInMsec / MILLISECS_PER_HOUR);
			res = formatDifferenceInHours(timeDifference);
		} else if (timeDifferenceInMsec/MILLISECS_PER_MINUTE > 0) {
			timeDifference = (int) (timeDifferenceInMsec / MILLISECS_PER_MINUTE);
			res = formatDifferenceInMinutes(timeDifference);
		}else if (timeDifferenceInMsec/MILLISECS_PER_MINUTE == 0) {			
			res = formatDifferenceInMinutes(timeDifference);
		}

		return res;
	}

	private String formatDifferenceInMinutes(int timeDifference) {
		String res = "";
		if(timeDifference == 0){
			res = "< 1 min ago";
		}else if (timeDifference == 1)
			res = "1 min ago";
		else
			res = String.format("%d mins ago", timeDifference);
		return res;
	}

	// The caller only passes 1 to 23 here, because a gap of 24 hours or more is handled in days.
	private String formatDifferenceInHours(int timeDifference) {
		String res = "";

		if (timeDifference == 1)
			res = "1 hour ago";
		else if (timeDifference < 24)
			res = String.format("%d hours ago", timeDifference);

		return res;
	}

	// For example, 1 gives "1 day ago" and 2 to 6 give days. From 7 to 30 the count is shown in
	// weeks by integer division, so 13 gives "1 week ago" and 30 gives "4 weeks ago". From 31 on
	// the result is "older".
	private String formatDifferenceInDaysOrWeeks(int timeDifference) {
		String res = "";
		if (timeDifference == 1)
			res = "1 day ago";
		else if (timeDifference < 7)
			res = String.format("%d days ago", timeDifference);
		else if (timeDifference >= 7 && timeDifference <= 30)
			if (timeDifference / 7 == 1)
				res = String.format("1 week ago");
			else
				res = String.format("%d weeks ago", timeDifference / 7);
		else
			res = "older";

		return res;
	}
	
	// Adds each calendar's zone offset at its own instant before subtracting. If daylight saving
	// changes between the two moments, the change in offset is included in the result.
	private long differenceInMilliseconds(Calendar date1, Calendar date2) {
		long gdate1 = date1.getTimeInMillis()
				+ date1.getTimeZone().getOffset(date1.getTimeInMillis());
		long gdate2 = date2.getTimeInMillis()
				+ date2.getTimeZone().getOffset(date2.getTimeInMillis());

		return gdate1 - gdate2;
	}
	
	/**
	 * Formats a date time based on the style defined by formatStyle parameter
	 * @param dateString
	 * @param formatStyle
	 * @return the formatted String otherwise an empty String
	 */
	public String formatDateTime(String dateString, int formatStyle) {
		
		// Expects a decimal millisecond count; Long.parseLong throws NumberFormatException for
		// null or non-numeric text.
		return formatDateTime(Long.parseLong(dateString), formatStyle);
	}
	
	
}
