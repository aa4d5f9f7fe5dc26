package com.valrofen.tgv.lib.locale;

/**
 * This class provides access to the TGV locale settings.
 */
public final class TGVLocale {

	private static TGVLocale instance = null;

	/**
	* Obtain an instance of TGVLocale. Only one instance of
	* TGVLocale can exist at a time.
	*
	* @return Instance of TGVLocale.
	*
	*/
	public static synchronized TGVLocale getInstance()
	{
		// Created on first call; synchronized so concurrent first calls cannot create two
		// instances.
		if( instance == null )
		{
			instance = new TGVLocale();
		}

		return instance;
	}

	/**
	 * Set the locale.
	 *
	 * @param locale TGVLocaleLocales enum value of the desired locale
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean set(TGVLocaleLocales locale)
	{
		// The enum is turned into an RFC 3066 tag string for the native call; a null locale throws
		// NullPointerException here.
		return nativeSet( locale.toRFC3066Format() ) == 1;
	}

	/**
	 * Set a locale by raw localization constant.
	 *
	 * @param tgvLangId localization constant.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setFromLocaleId(int tgvLangId)
	{
		// Like every setter here, success means the native call returned exactly 1; any other
		// value gives false.
		return nativeSetFromLocaleId( tgvLangId ) == 1;
	}

	/**
	 * Set UTC time difference and daylight saving time.
	 *
	 * @param utcTimeZone seconds to be added to UTC to obtain local time.
	 * @param daylightSaving daylight saving time code.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setUtcDifference(int utcTimeZone, int daylightSaving)
	{
		// The offset is in seconds, e.g. UTC+05:30 is 5*3600 + 30*60 = 19800 and UTC-03:00 is
		// -10800.
		return nativeSetUtcDifference( utcTimeZone, daylightSaving ) == 1;
	}

	/**
	 * Set number conventions.
	 *
	 * @param decimalPoint decimal point (ex. ".").
	 * @param thousandsSep thousands separator char or string. null to not change.
	 * @param grouping group of digits. null to not change.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setNumberConventions(String decimalPoint, String thousandsSep, String grouping)
	{
		return nativeSetNumberConventions( decimalPoint, thousandsSep, grouping ) == 1;
	}

	/**
	 * Set number conventions; grouping is left unchanged.
	 *
	 * @param decimalPoint decimal point (ex. ".").
	 * @param thousandsSep thousands separator char or string. null to not change.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setNumberConventions(String decimalPoint, String thousandsSep)
	{
		// A null grouping leaves the current grouping unchanged, as in the three-argument form.
		return nativeSetNumberConventions( decimalPoint, thousandsSep, null ) == 1;
	}

	/**
	 * Set number conventions; thousands separator and grouping are left unchanged.
	 *
	 * @param decimalPoint decimal point (ex. ".").
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setNumberConventions(String decimalPoint)
	{
		// Both nulls leave the separator and grouping unchanged; only the decimal point is set.
		return nativeSetNumberConventions( decimalPoint, null, null ) == 1;
	}

	/**
	 * Set strings used for dates, times, day names and month names.
	 *
	 * @param dateLongFormat long date format.
	 * @param dateFormat date format.
	 * @param timeFormat time format.
	 * @param dateAndTimeFormat date and time format.
	 * @param dayNames list of day names.
	 * @param dayNamesAbbr list of abbreviated day names.
	 * @param monthNames list of month names.
	 * @param monthNamesAbbr list of abbreviated month names.
	 * @param ampmNames AM and PM strings.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean setDateStrings (String dateLongFormat,
								   String dateFormat,
								   String timeFormat,
								   String dateAndTimeFormat,
								   String[] dayNames,
								   String[] dayNamesAbbr,
								   String[] monthNames,
								   String[] monthNamesAbbr,
								   String[] ampmNames
								   )
	{
		// All strings and arrays are passed as given; their lengths are not checked here.
		return nativeSetDateStrings(dateLongFormat, dateFormat, timeFormat, dateAndTimeFormat,
								    dayNames, dayNamesAbbr, monthNames, monthNamesAbbr, ampmNames) == 1;
	}



	//
	// native methods
	//
	private native int nativeSet(String rfc3066Locale);

	private native int nativeSetDateStrings(String dateLongFormat,
											String dateFormat,
											String timeFormat,
											String dateAndTimeFormat,
											String[] dayNames,
											String[] dayNamesAbbr,
											String[] monthNames,
											String[] monthNamesAbbr,
											String[] ampmNames);

	private native int nativeSetFromLocaleId(int tgvLangId);

	private native int nativeSetNumberConventions(String decimalPoint, String thousandsSep, String grouping);

	private native int nativeSetUtcDifference(int utcTimeZone, int daylightSaving);

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private TGVLocale()
	{}
}
