/*
 * Handles a script action that opens a native date or time picker and sends the chosen moment back
 * through a named callback. execute reads type, callback and params from the parameters and passes
 * them to showDateTimePicker. That method posts a Runnable to the host activity's UI thread and
 * returns a success response at once, before the user picks anything. The Runnable holds the date
 * and time fields shared by the dialog listeners. Each picker is seeded with the current local
 * date and time, its set listener overwrites part of those fields, and its dismiss listener turns
 * all of them into Unix seconds and fires the callback only if a value was set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Calendar;
import java.util.Properties;

import timber.log.Timber;

public class SelectDatetimeAction extends Action {

    public SelectDatetimeAction(final String action) {
        super(action);
    }

    @Override
    protected Response execute(final Properties parameters, final String scope, final Properties moreParams) throws Exception {
        // type picks the dialog: "date" or "time", matched ignoring case. Any other value,
        // including null, shows no dialog, fires no callback and still returns success.
        final String type = parameters.getProperty("type");
        final String callback = parameters.getProperty("callback");
        final String params = parameters.getProperty("params");
        return showDateTimePicker(type, params, callback, scope);
    }

    private Response showDateTimePicker(final String type, final String params, final String callback, final String callerScope) {
        // The VM execution context must hold an Activity; any other Context fails this cast with a
        // ClassCastException before anything is shown.
        final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        // The two flags are computed once and captured by the Runnable. Because "date" and "time"
        // differ, at most one is true.
        final boolean isDatePicker = StringUtils.equalsIgnoreCase(type, "date");
        final boolean isTimePicker = StringUtils.equalsIgnoreCase(type, "time");

        // Dialogs have to be built and shown on the UI thread, so the work is posted there and
        // this method does not wait for it.
        hostActivity.runOnUiThread(new Runnable() {

            // These fields are the picker state shared by the set and dismiss listeners. The month
            // is zero-based, as Calendar and DatePicker both use it.
            private int _day;
            private int _month;
            private int _year;
            private boolean _timeChanged = false;
            private boolean _dateChanged = false;
            private int _hour;
            private int _minute;

            private void getCurrentDateTime() {
                prepareDateTime(false, 0L);
            }

            // With hasInitialValue false, the fields come from the current local time; with true,
            // initialValue is read as epoch milliseconds. Here it is only reached with false.
            private void prepareDateTime(final boolean hasInitialValue, final long initialValue) {
                final Calendar calendar = Calendar.getInstance();

                if (hasInitialValue) calendar.setTimeInMillis(initialValue);

                this._year = calendar.get(Calendar.YEAR);
                this._month = calendar.get(Calendar.MONTH);
                this._day = calendar.get(Calendar.DAY_OF_MONTH);
                this._hour = calendar.get(Calendar.HOUR_OF_DAY);
                this._minute = calendar.get(Calendar.MINUTE);
            }

            // Builds a Calendar in the default time zone from the fields, with seconds set to
            // zero. The milliseconds of now survive set(), but the division by 1000 drops them,
            // e.g. 1700000000456 ms becomes 1700000000 s.
            private long createTimestampsFromCurrentValues() {
                final Calendar cal = Calendar.getInstance();
                final int seconds = 0;
                cal.set(_year, _month, _day, _hour, _minute, seconds);
                return (cal.getTimeInMillis() / 1000);
            }

            private void sendDatetimeToWebView(final long timestamp) {
                // The timestamp is sent as a JSON string, not a number, e.g.
                // {"datetime":"1700000000"}.
                final String resultData = String.format("{\"datetime\":\"%d\"}", timestamp);
                ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, resultData));
            }

            @Override
            public void run() {

                // *************************************************
                // Create time picker
                // *************************************************
                if (isTimePicker) {
                    // Only hour and minute are stored, so the date fields keep the values taken
                    // when the dialog opened, and the result is that day at the picked time.
                    final TimePickerDialog.OnTimeSetListener _timeSetListener =
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(final TimePicker tp, final int hrs, final int min) {
                                    _hour = hrs;
                                    _minute = min;
                                    _timeChanged = true;
                                }
                            };

                    // Dismiss runs both after OK and after cancel; _timeChanged tells them apart,
                    // so a cancelled dialog sends no callback.
                    final DialogInterface.OnDismissListener _timePickerDismissedListener =
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    if (_timeChanged) {
                                        final long selectedTimeStamp = createTimestampsFromCurrentValues();
                                        Timber.d("Time picker selected timestamp: " + selectedTimeStamp + "[year=" + _year + ",month=" + _month + ",day=" + _day + ",hour=" + _hour + ",min=" + _minute + "]");
                                        sendDatetimeToWebView(selectedTimeStamp);
                                    } else {
                                        Timber.d("Time not changed....");
                                    }
                                }
                            };

                    // Must run before the dialog is built, because the dialog's initial hour and
                    // minute are read from these fields.
                    getCurrentDateTime();

                    // The last argument selects the 24-hour clock view.
                    final TimePickerDialog timePicker = new TimePickerDialog(hostActivity, _timeSetListener, _hour, _minute, true);
                    // The back key cancels the dialog and the dismiss listener then sends nothing,
                    // while a touch outside does not close it.
                    timePicker.setCancelable(true);
                    timePicker.setCanceledOnTouchOutside(false);
                    timePicker.setOnDismissListener(_timePickerDismissedListener);
                    timePicker.show();
                }

                if (isDatePicker) {
                    // *************************************************
                    // Create date picker
                    // *************************************************
                    final DatePickerDialog.OnDateSetListener _dateSetListener =
                            new DatePickerDialog.OnDateSetListener() {

                                // Stores the year, zero-based month and day. Hour and minute stay
                                // at the clock time when the dialog opened, so the timestamp
                                // carries that time of day.
                                @Override
                                public void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {
                                    _year = year;
                                    _month = month;
                                    _day = dayOfMonth;
                                    _dateChanged = true;
                                }
                            };

                    final DialogInterface.OnDismissListener _datePickerDismissedListener =
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    // Only a date confirmed through onDateSet produces a callback;
                                    // cancelling leaves _dateChanged false.
                                    if (_dateChanged) {
                                        final long selectedTimeStamp = createTimestampsFromCurrentValues();
                                        Timber.d("Date picker selected timestamp: " + selectedTimeStamp + "[year=" + _year + ",month=" + _month + ",day=" + _day + ",hour=" + _hour + ",min=" + _minute + "]");
                                        sendDatetimeToWebView(selectedTimeStamp);
                                    } else {
                                        Timber.d("Date not changed....");
                                    }
                                }
                            };

                    // Seeds the dialog's initial year, month and day with today's date.
                    getCurrentDateTime();

                    final DatePickerDialog datePicker = new DatePickerDialog(hostActivity, _dateSetListener, _year, _month, _day);
                    datePicker.setCancelable(true);
                    datePicker.setCanceledOnTouchOutside(false);
                    datePicker.setOnDismissListener(_datePickerDismissedListener);
                    datePicker.show();
                }
            }
        });

        // Success only means the dialog was queued; the value arrives later through the callback,
        // or never if the user cancels.
        return composeResponse(true, null);
    }

}
