/*
 * Declares two string callbacks; refreshMapOnDay may pass a ParseException to its caller.
 */
package gr.selvoro.testfra;

import java.text.ParseException;

public interface OnDayListenner {

	void refreshMapOnDay(String date) throws ParseException;

	void selectableChoice(String value);

}
