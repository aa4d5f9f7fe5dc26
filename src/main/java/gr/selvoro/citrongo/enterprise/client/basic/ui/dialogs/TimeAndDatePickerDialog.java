/*
 * Dialog that lets the user pick a date, and optionally a time, for an EditText. It keeps its
 * value in tags on that EditText. On creation it reads the TIMESTAMP_EXTRA tag, or else the
 * current time, into the year-to-minute fields, builds a timestamp from them and shows it
 * formatted in the title. Each picker change updates the fields, rebuilds the timestamp and
 * refreshes the title. Accept writes the formatted text and both tags back to the EditText. Cancel
 * leaves the EditText unchanged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;

import java.util.Calendar;

public class TimeAndDatePickerDialog extends Dialog
{
    private long _localTimestamp;
    /**
     * createTimestampsFromCurrentValues always sets this to the same value as _localTimestamp. It
     * differs only briefly, when initPickerDate has loaded it from the tag.
     */
    private long _utcTimeStamp;
    private int _year;
    /**
     * Zero-based month, as returned by Calendar.MONTH and expected by DatePicker.init.
     */
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;
    /**
     * Set only in the constructor and passed unchanged to DateTimeFormatter.formatDateTime for the
     * title and the EditText text.
     */
    private int _dateFormat;
    private boolean _displayBothPickers;

    private EditText _dateTimeBox;
    private TextView _dialogDateTitle;
    private DatePicker _datePicker;
    private TimePicker _timePicker;

    private Button _acceptDateButton;
    private Button _cancelButton;

    /**
     * Tag keys shared with any code that reads the EditText. TIMESTAMP_EXTRA holds a Long and
     * BOTH_PICKERS_EXTRA holds a Boolean. They are static and not final, so reassigning them would
     * stop existing tags from being found.
     */
    public static int TIMESTAMP_EXTRA = 927391747;
    public static int BOTH_PICKERS_EXTRA = 927354747;

    /**
     * @param context               : DatePickerDialog needs context
     * @param dateTimeBox           : The EditText to which the DatePickerDialog refers
     * @param pickupBothDateAndTime : true = date + time calendars are present in dialog, false = only date calendar
     * @param dateFormat            : replaced by the format matching pickupBothDateAndTime
     */
    public TimeAndDatePickerDialog(Context context, EditText dateTimeBox, boolean pickupBothDateAndTime, int dateFormat)
    {
        super(context);
        this._dateTimeBox = dateTimeBox;
        this._displayBothPickers = pickupBothDateAndTime;
        this._dateFormat = dateFormat;

        // The dateFormat argument is always overwritten: 1 when only the date picker is used, 3
        // when both are.
        if (this._displayBothPickers == false)
        {
            this._dateFormat = 1;
        }
        else
        {
            this._dateFormat = 3;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the Android Dialog throws if a window feature
        // is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_date_picker_dialog_layout);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        this._datePicker = (DatePicker) findViewById(R.id.datePicker);
        this._timePicker = (TimePicker) findViewById(R.id.timePicker);
        this._dialogDateTitle = (TextView) findViewById(R.id.pickerTimeDateString);

        // The time picker is hidden but still given the hour and minute below, so in date-only
        // mode the stored timestamp keeps the initial time of day. For example, with no tag it
        // keeps the current hour and minute.
        if (this._displayBothPickers == false)
        {
            this._timePicker.setVisibility(View.GONE);
        }

        this.initPickerDate();
        this.createTimestampsFromCurrentValues();
        this._dialogDateTitle.setText(DateTimeFormatter.getInstance().formatDateTime(this._localTimestamp, this._dateFormat));

        // The time change listener is attached after the hour and minute are set, so the initial
        // values do not trigger a title refresh.
        this._timePicker.setCurrentHour(this._hour);
        this._timePicker.setCurrentMinute(this._minute);
        this._timePicker.setOnTimeChangedListener(_timeChangedListener);
        this._timePicker.setIs24HourView(true);
        // Sets the date and attaches the date change listener in one call.
        this._datePicker.init(this._year, this._month, this._day, _dateChangedListener);

        this._acceptDateButton = (Button) findViewById(R.id.dateTimePickerAccept);
        this._cancelButton = (Button) findViewById(R.id.dateTimePickerCancel);
        this._acceptDateButton.setOnClickListener(_clickListener);
        this._cancelButton.setOnClickListener(_clickListener);
    }

    private void initPickerDate()
    {
        //checks if box contains a valid utc timestamp, which is set as tag
        //to the edittext (an optional parameter, it exists if dateTime box had a timestamp before)
        //if tag exists, it checks if timestamp != 0
        //if timestamp is valid it initiates date/time picker with this date
        //if timestamp = 0 initiates with current date
        //else (if no tag exists) initiates with current date
        Object timeStampTag = this._dateTimeBox.getTag(TIMESTAMP_EXTRA);
        if (timeStampTag != null)
        {

            // The tag must be a Long, matching what the accept button stores; any other type
            // throws ClassCastException here.
            this._utcTimeStamp = (Long) timeStampTag;
            if (this._utcTimeStamp != 0)
            {
                this.setDateFromTimestamp();
            }
            else
            {
                this.getCurrentDateTime();
            }
        }
        else
        {
            this.getCurrentDateTime();
        }
    }

    /**
     * Reads the stored millisecond value in the default time zone, so the pickers show local clock
     * fields for it.
     */
    private void setDateFromTimestamp()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(this._utcTimeStamp);
        this._year = c.get(Calendar.YEAR);
        this._month = c.get(Calendar.MONTH);
        this._day = c.get(Calendar.DAY_OF_MONTH);
        this._hour = c.get(Calendar.HOUR_OF_DAY);
        this._minute = c.get(Calendar.MINUTE);
    }

    private void getCurrentDateTime()
    {
        Calendar c = Calendar.getInstance();
        this._year = c.get(Calendar.YEAR);
        this._month = c.get(Calendar.MONTH);
        this._day = c.get(Calendar.DAY_OF_MONTH);
        this._hour = c.get(Calendar.HOUR_OF_DAY);
        this._minute = c.get(Calendar.MINUTE);
    }


    /**
     * Builds a local-time instant from the picker fields, with seconds zeroed. Milliseconds are
     * not cleared, so the result carries the current clock's millisecond part (0–999). Both
     * timestamp fields receive the result.
     */
    private void createTimestampsFromCurrentValues()
    {
        Calendar c = Calendar.getInstance();
        c.set(this._year, this._month, this._day, this._hour, this._minute, 0);
        this._localTimestamp = c.getTimeInMillis();
        this._utcTimeStamp = this._localTimestamp;
    }

    /**
     * Each time change rebuilds both timestamps and the title from all five fields, so the title
     * always matches the pickers.
     */
    private TimePicker.OnTimeChangedListener _timeChangedListener = new TimePicker.OnTimeChangedListener()
    {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            _hour = hourOfDay;
            _minute = minute;
            createTimestampsFromCurrentValues();


            _dialogDateTitle.setText(DateTimeFormatter.getInstance().formatDateTime(_localTimestamp, _dateFormat));
        }
    };

    private DatePicker.OnDateChangedListener _dateChangedListener = new DatePicker.OnDateChangedListener()
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            _year = year;
            _month = monthOfYear;
            _day = dayOfMonth;
            createTimestampsFromCurrentValues();


            _dialogDateTitle.setText(DateTimeFormatter.getInstance().formatDateTime(_localTimestamp, _dateFormat));
        }
    };

    /**
     * One listener serves both buttons and tells them apart by reference.
     */
    private View.OnClickListener _clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == _acceptDateButton)
            {
                // Rebuilt from the fields so the stored value matches them even if no picker event
                // fired.
                createTimestampsFromCurrentValues();
                _dateTimeBox.setText(DateTimeFormatter.getInstance().formatDateTime(_localTimestamp, _dateFormat));
                // Autoboxed to Long, so the next dialog opened on this EditText starts at the
                // accepted value.
                _dateTimeBox.setTag(TIMESTAMP_EXTRA, _utcTimeStamp);
                _dateTimeBox.setTag(BOTH_PICKERS_EXTRA, _displayBothPickers);
                TimeAndDatePickerDialog.this.dismiss();
            }
            else if (v == _cancelButton)
            {
                TimeAndDatePickerDialog.this.dismiss();
            }
        }
    };
}
