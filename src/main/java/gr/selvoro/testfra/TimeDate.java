/*
 * Hands out one lazily created TimeDate. For each call it builds a new SimpleDateFormat in the
 * default locale, so calls share no formatter state. Parsing and formatting both go through
 * formatFor, which rejects any style other than 1, 2 or 3.
 */
package gr.selvoro.testfra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses and formats the calendar's date strings by style: 1 "yyyy-MM-dd", 2 "dd-MM-yyyy",
 * 3 "yyyy-MM".
 */
public class TimeDate {

    private static TimeDate instance;

    public static TimeDate getInstance() {
        if (instance == null) {
            instance = new TimeDate();
        }
        return instance;
    }

    private static SimpleDateFormat formatFor(int style) throws ParseException {
        switch (style) {
        case 1:
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        case 2:
            return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        case 3:
            return new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        default:
            // An unknown style is reported as a ParseException at offset 0, so callers need only
            // the one checked exception they already catch for bad date strings.
            throw new ParseException("unknown date style " + style, 0);
        }
    }

    public Date formatDateTimeInDate(String date, int style) throws ParseException {
        // parse throws a ParseException when the text does not fit the pattern. With style 3 there
        // is no day in the text, so the resulting Date falls on the first of the month.
        return formatFor(style).parse(date);
    }

    public String formatParseDateTimeInDate(Date date, int style) throws ParseException {
        return formatFor(style).format(date);
    }
}
