/*
 * Shows one month as a seven-column grid of day buttons and reports day choices to the host
 * activity, which must implement the nested callback interface. onCreateView reads the month from
 * the "title" argument or uses the current month. The GridCellAdapter constructor then runs
 * printMonth once to build a list of "day-STATUS-MonthName-year" strings: padding days from the
 * previous month, every day of the month, then next-month days that complete the last row. getView
 * turns each string into a styled button. keepTrack, shared by getView and the cell click handler,
 * holds the cells drawn in the selection colour so the next click can restore them. Picking a day
 * in the grid or in the date-picker dialog sends a date string to the host through setLayout.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MonthFragment extends Fragment implements OnClickListener {

	/**
	 * Most recent fragment made by newInstance, or the one made by getInstance when none was
	 * recorded.
	 */
	private static MonthFragment instance = null;
	private static final String dateTemplate = "MMMM yyyy";
	/**
	 * Events tested for each grid day; assigned in onCreateView from CalendarArray.getInstance()
	 * and read directly by the inner adapter's printMonth.
	 */
	ArrayList<EventData> _eventsList;
	private Calendar _calendar;
	/**
	 * One-based month (1 = January) and year of the month on display; the picker listener updates
	 * both.
	 */
	private int month, year;
	private GridCellAdapter adapter;
	/**
	 * Day part of the "title" argument; assigned only when that argument is not the string "null".
	 */
	private int dayThatChanges;
	private GridView calendarView;
	private Button currentMonth;
	Context context;
	String printButton = "";
	/**
	 * Cells currently drawn in the selection colour; getView appends to it, and the adapter's
	 * onClick restores and clears it before marking the newly clicked cell.
	 */
	ArrayList<View> keepTrack = new ArrayList<View>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnDayOfTheMonthchange; otherwise attaching fails
			// with a ClassCastException naming the activity.
			dayOfMonthChanged = (OnDayOfTheMonthchange) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDayOfTheMonthchange");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Stores the date string as the "title" argument that onCreateView later parses, and records
	 * the fragment as the shared instance.
	 */
	public static MonthFragment newInstance(String title) {

		MonthFragment pageFragment = new MonthFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		pageFragment.setArguments(bundle);
		instance = pageFragment;
		return pageFragment;
	}

	/**
	 * Returns the last recorded fragment, creating one with no arguments bundle if none exists
	 * yet.
	 */
	public static MonthFragment getInstance() {
		if (instance == null) {
			instance = new MonthFragment();
		}
		return instance;
	}
	int day;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.month_by_week, container, false);
		context = MonthFragment.this.getActivity();
		_eventsList = CalendarArray.getInstance();
		_calendar = Calendar.getInstance(Locale.getDefault());
		String dateMonth = getArguments().getString("title");
		// The title is either the literal "null", meaning the current month, or a "year-month-day"
		// string; splitting on "-" puts the year at index 0, the month at 1 and the day at 2.
		String[] dateParts = dateMonth.split("-");
		if (dateMonth.equals("null")) {
			// Calendar.MONTH is zero-based, so adding 1 gives the one-based month the adapter
			// expects.
			month = _calendar.get(Calendar.MONTH) + 1;
			year = _calendar.get(Calendar.YEAR);
		} else {
			dayThatChanges = Integer.parseInt(dateParts[2]);
			month = Integer.parseInt(dateParts[1]);
			year = Integer.parseInt(dateParts[0]);
		}
		currentMonth = (Button) view.findViewById(R.id.currentMonth);

		// _calendar still holds the current time here, so the header first shows today's month;
		// setGridCellAdapterToDate below relabels it with the month actually shown.
		currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
		currentMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});
		calendarView = (GridView) view.findViewById(R.id.calendar);
		// Initialize Adapter
		adapter = new GridCellAdapter(context,
				R.id.calendar_day_gridcell, month, year);
		adapter.notifyDataSetChanged();
		// Set Adapter
		calendarView.setAdapter(adapter);

		// Replaces the adapter just installed with a new one for the same month and syncs the
		// header text to it.
		setGridCellAdapterToDate(month, year);
		return view;
	}

	public void setMenuVisibility(final boolean visible) 
	{
		super.setMenuVisibility(visible);
		if (visible) 
		{

			String visibleDate = getArguments().getString("title");
			if (visibleDate != null && dayOfMonthChanged != null) 
			{
			}

		}
	}

	void showDateDialog() {
		// DatePickerDialog takes a zero-based month; the dialog opens on day 1 of the displayed
		// month.
		int monthForPicker = month - 1;
		DatePickerDialog datePickerDialog = new DatePickerDialog(context,
				monthSetListener, year, monthForPicker, 1);
		datePickerDialog.show();
	}

	/**
	 * Host activity cast in onAttach; the adapter and the picker listener call it, so both need
	 * the fragment to be attached first.
	 */
	private OnDayOfTheMonthchange dayOfMonthChanged;

	/**
	 * getSelectedDate must return a "year-month-day" string, because printMonth splits it on "-"
	 * and parses all three parts as integers for every day of the shown month.
	 */
	public interface OnDayOfTheMonthchange {
		void onDayOfMonth(String value) throws ParseException;

		void setLayout(String date) throws ParseException;

		void setDayIntoCorrectDateDualP(String date) throws ParseException;

		void setMonthUpToDate(String date);

		String getSelectedDate();
	}

	/**
	 * Stores the picked year, month and day, then tells the host about the new date in two
	 * formats.
	 */
	private DatePickerDialog.OnDateSetListener monthSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			MonthFragment.this.year = year;
			// The picker's month is zero-based; the fragment keeps it one-based.
			MonthFragment.this.month = monthOfYear + 1;
			day = dayOfMonth;
			int whatMonth = monthOfYear + 1; // because in calendar view we have +1
			// Sent without zero padding, so month 3 day 5 becomes "yyyy-3-5", whereas setLayout
			// below receives "yyyy-03-05".
			dayOfMonthChanged.setMonthUpToDate(MonthFragment.this.year + "-" + whatMonth
					+ "-" + day);
			try {
				// A ParseException from the host is only printed; the fields set above keep their
				// new values.
				dayOfMonthChanged.setLayout(String.format("%04d-%02d-%02d", year,
						whatMonth, day));
			} catch (ParseException e) {

				e.printStackTrace();
			}

		}
	};

	/**
	 * Only redraws the cells from the adapter's existing list; printMonth is not rerun, so event
	 * or selection changes appear only after a new adapter is built.
	 */
	public void refreshMonth() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new adapter for the given one-based month and year, points _calendar at day 1 of
	 * that month to label the header, then installs the adapter in the grid. It needs onCreateView
	 * to have set context, _calendar, currentMonth and calendarView first.
	 */
	private void setGridCellAdapterToDate(int month, int year) {
		adapter = new GridCellAdapter(context,
				R.id.calendar_day_gridcell, month, year);
		_calendar.set(year, month - 1, 1);
		currentMonth.setText(
				DateFormat.format(dateTemplate, _calendar.getTime()));
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Steps back one month and rebuilds, then steps forward one month and rebuilds again. From
		// month 1 it moves to month 12 of the previous year and then back to month 1, so month and
		// year end as they began.
		if (month <= 1) {
			month = 12;
			year--;
		} else {
			month--;
		}
		setGridCellAdapterToDate(month, year);
		if (month > 11) {
			month = 1;
			year++;
		} else {
			month++;
		}
		setGridCellAdapterToDate(month, year);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	View view;

	/**
	 * Builds the day list once, in its constructor, and renders each entry as a button; it reads
	 * the fragment's _eventsList, dayOfMonthChanged and keepTrack directly.
	 */
	@SuppressLint("SimpleDateFormat")
	public class GridCellAdapter extends BaseAdapter implements OnClickListener {
		private static final int DAY_OFFSET = 1;
		/**
		 * Index 0 is a placeholder so one-based month numbers index directly; these English names
		 * end up in the cell tags parsed by dateFormatter.
		 */
		private final String[] months = { "def", "January", "February", "March", "April", "May",
				"June", "July", "August", "September", "October", "November",
				"December" };
		/**
		 * Non-leap lengths indexed by one-based month; printMonth adds a day for February of a
		 * leap year.
		 */
		private final int[] daysOfMonth = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30,
				31, 30, 31 };
		/**
		 * Grid entries in display order, each "day-STATUS-MonthName-year"; getView relies on
		 * exactly four "-"-separated parts.
		 */
		private final List<String> list;
		private final Context _context;
		/**
		 * One-based month and year shown by this adapter; they shadow the fragment's fields of the
		 * same names.
		 */
		private final int month, year;
		@SuppressWarnings("unused")
		private int daysInMonth, currentDayOfMonth, currentWeekDay;
		private Button gridcell;
		/**
		 * Today's zero-based month and year, read when the adapter is built and used to mark
		 * today's cell.
		 */
		private int cMonth, cYear;

		Locale english = new Locale("en", "US");
		/**
		 * Parses the "day-MonthName-year" cell tags; when parsing, SimpleDateFormat's MMM also
		 * accepts full month names, and the US English locale matches the months array.
		 */
		private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"dd-MMM-yyyy", english);
		private long timeStampStart;
		private long timeStampEnd;
		/**
		 * Left at its default of 0, so getDay() supplies day 0 to printMonth.
		 */
		private int day;

		public GridCellAdapter(Context context, int textViewResourceId, int month,
				int year) {
			_context = context;
			this.list = new ArrayList<>();
			this.month = month;
			this.year = year;
			Calendar calendar = Calendar.getInstance();
			setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
			cMonth = calendar.get(Calendar.MONTH);
			cYear = calendar.get(Calendar.YEAR);
			setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
			printMonth(month, year);
		}

		private String getMonthAsString(int i) {
			return months[i];
		}

		private int getNumberOfDaysOfMonth(int i) {
			return daysOfMonth[i];
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Fills list with the whole grid, in order: leading days from the previous month, every
		 * day of mm, then next-month days until the count is a multiple of 7. Each day is tested
		 * for events, for being today and for being the host's selected date, and the result
		 * becomes the STATUS part of its entry.
		 */
		private void printMonth(int mm, int yy) {
			int prevMonth, nextMonth, prevYear, nextYear, daysInPrevMonth;
			int currentMonth = mm;
			daysInMonth = getNumberOfDaysOfMonth(currentMonth);

			// Day 0 of the month resolves to the last day of the previous month
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, getDay());
			cal.set(Calendar.MONTH, currentMonth - 1);

			cal.set(Calendar.YEAR, yy);

			// Setting the week start does not change DAY_OF_WEEK values, which stay SUNDAY = 1
			// through SATURDAY = 7.
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			// Works out the neighbouring months, wrapping December to January and January to
			// December, and the length of the previous month.
			if (currentMonth == 12) {
				prevMonth = currentMonth - 1;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
				nextMonth = 1;
				prevYear = yy - 1;
				nextYear = yy + 1;
			} else if (currentMonth == 1) {
				prevMonth = 12;
				prevYear = yy - 1;
				nextYear = yy + 1;
				nextMonth = 2;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			} else {
				prevMonth = currentMonth - 1;
				nextMonth = currentMonth + 1;
				nextYear = yy + 1;
				prevYear = yy - 1;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
				if (prevMonth == 2 && new GregorianCalendar().isLeapYear(yy)) {
					++daysInPrevMonth;
				}
			}

			// Weekday of the last day of the previous month. The number of leading cells is one
			// less than this value, so each row starts on Monday: a Wednesday (4) gives three
			// leading cells, a Sunday (1) gives none.
			int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK);
			int trailingSpaces = currentWeekDay;

			// The year of cal equals yy, so only a leap-year February gets 29 days.
			if (((GregorianCalendar) cal).isLeapYear(cal.get(Calendar.YEAR))
					&& mm == 2) {
				++daysInMonth;
			}

			/*
			 * Previous month's days shown at the start of the current month
			 */
			if (mm == 1) {
				prevMonth = 12;
				// January's leading days fall in December of prevYear, so month index 11 and
				// prevYear are used here.
				for (int i = 1; i < trailingSpaces; i++) {
					Calendar c = Calendar.getInstance();
					// Day number for cell i: with daysInPrevMonth 31 and trailingSpaces 4, i = 1,
					// 2, 3 give 29, 30 and 31. The two set calls bound that local day from 00:00
					// to 23:59.
					c.set(prevYear, 11, daysInPrevMonth - trailingSpaces + 1 + i, 0, 0);
					timeStampStart = c.getTimeInMillis();
					c.set(prevYear, 11, daysInPrevMonth - trailingSpaces + 1 + i, 23, 59);
					timeStampEnd = c.getTimeInMillis();
					boolean hasEvent = false;
					// A day has events if some event starts within its 00:00 to 23:59 span, or if
					// the event's whole-day span covers this day's span.
					for (int k = 0; k < _eventsList.size(); k++) {
						long timeOfTheEvent = _eventsList.get(k).getStartTime();
						long endtimeOfTheEvent = _eventsList.get(k).getEndTime();
						if (timeStampStart <= timeOfTheEvent
								&& timeOfTheEvent <= timeStampEnd) {
							hasEvent = true;
						} else {
							// Dividing milliseconds by 86,400,000 (milliseconds per day) gives
							// whole days since the epoch, counted in UTC.
							int startDayStampOfEvent = ((int) (timeOfTheEvent / (1000 * 60 * 60 * 24)));
							int endDayStampOfEvent = ((int) (endtimeOfTheEvent / (1000 * 60 * 60 * 24)));
							int startDayStamp = ((int) (timeStampStart / (1000 * 60 * 60 * 24)));
							int endDayStamp = ((int) (timeStampEnd / (1000 * 60 * 60 * 24)));
							if (startDayStampOfEvent <= startDayStamp
									&& endDayStamp <= endDayStampOfEvent) {
								hasEvent = true;
							}
						}
					}
					// The _EVENTS variant makes getView draw the event background instead of grey
					// text.
					if (hasEvent) {
						list.add(String.valueOf(daysInPrevMonth
								- trailingSpaces + 1 + i)
								+ "-PREV_DAYS_EVENTS-"
								+ getMonthAsString(prevMonth) + "-"
								+ prevYear);
					} else {
						list.add(String.valueOf(daysInPrevMonth
								- trailingSpaces + 1 + i)
								+ "-PREV_DAYS-"
								+ getMonthAsString(prevMonth) + "-"
								+ prevYear);
					}
				}
			} else {
				// For any other month the previous month is in the same year, so the adapter's
				// year is used.
				for (int i = 1; i < trailingSpaces; i++) {
					Calendar c = Calendar.getInstance();
					c.set(year, prevMonth - 1, daysInPrevMonth - trailingSpaces
							+ 1 + i, 0, 0);
					timeStampStart = c.getTimeInMillis();
					c.set(year, prevMonth - 1, daysInPrevMonth - trailingSpaces
							+ 1 + i, 23, 59);
					timeStampEnd = c.getTimeInMillis();
					boolean hasEvent = false;
					for (int k = 0; k < _eventsList.size(); k++) {
						long timeOfTheEvent = _eventsList.get(k).getStartTime();
						long endtimeOfTheEvent = _eventsList.get(k).getEndTime();
						if (timeStampStart <= timeOfTheEvent
								&& timeOfTheEvent <= timeStampEnd) {
							hasEvent = true;
						} else {
							int startDayStampOfEvent = ((int) (timeOfTheEvent / (1000 * 60 * 60 * 24)));
							int endDayStampOfEvent = ((int) (endtimeOfTheEvent / (1000 * 60 * 60 * 24)));
							int startDayStamp = ((int) (timeStampStart / (1000 * 60 * 60 * 24)));
							int endDayStamp = ((int) (timeStampEnd / (1000 * 60 * 60 * 24)));
							if (startDayStampOfEvent <= startDayStamp
									&& endDayStamp <= endDayStampOfEvent) {
								hasEvent = true;
							}
						}
					}
					if (hasEvent) {
						list.add(String.valueOf((daysInPrevMonth
								- trailingSpaces + 1 + i)
								+ "-PREV_DAYS_EVENTS-"
								+ getMonthAsString(prevMonth) + "-" + year));
					} else {
						list.add(String.valueOf((daysInPrevMonth
								- trailingSpaces + 1 + i)
								+ "-PREV_DAYS-"
								+ getMonthAsString(prevMonth) + "-" + year));
					}

				}
			}

			/*
			 * Current month days
			 */
			for (int i = 1; i <= daysInMonth; i++) {
				// The adapter's month field equals mm here; subtracting 1 gives the zero-based
				// month Calendar.set expects.
				Calendar c = Calendar.getInstance();
				c.set(year, month - 1, i, 0, 0);
				timeStampStart = c.getTimeInMillis();
				c.set(year, month - 1, i, 23, 59);
				timeStampEnd = c.getTimeInMillis();
				boolean hasEvent = false;
				for (int k = 0; k < _eventsList.size(); k++) {

					long timeOfTheEvent = _eventsList.get(k).getStartTime();
					long endtimeOfTheEvent = _eventsList.get(k).getEndTime();
					if (timeStampStart <= timeOfTheEvent
							&& timeOfTheEvent <= timeStampEnd) {

						hasEvent = true;
					} else {
						int startDayStampOfEvent = ((int) (timeOfTheEvent / (1000 * 60 * 60 * 24)));
						int endDayStampOfEvent = ((int) (endtimeOfTheEvent / (1000 * 60 * 60 * 24)));
						int startDayStamp = ((int) (timeStampStart / (1000 * 60 * 60 * 24)));
						int endDayStamp = ((int) (timeStampEnd / (1000 * 60 * 60 * 24)));
						if (startDayStampOfEvent <= startDayStamp
								&& endDayStamp <= endDayStampOfEvent) {
							hasEvent = true;
						}
					}
				}
				// The host's selected date is fetched and parsed again for each day of the month.
				String dateMonth = dayOfMonthChanged.getSelectedDate();
				String[] dateParts = dateMonth.split("-");
				int selectedDay = Integer.parseInt(dateParts[2]);
				int selectedMonth = Integer.parseInt(dateParts[1]);
				int selectedYear = Integer.parseInt(dateParts[0]);
				// An event day becomes SET_CDAY if it is today and selected, CDAY_WITH_EVENT if
				// only today, SET_DAYS if only selected, otherwise DAYS_WITH_EVENT. A day without
				// events becomes SET_CDAY_WITHOUT_EVENT, CDAY_WITHOUT_EVENT, COMMON_DAY or
				// DAYS_WITHOUT_EVENT by the same tests.
				if (hasEvent) {
					// cMonth is zero-based, hence currentMonth - 1.
					if (i == getCurrentDayOfMonth()
							&& cMonth == (currentMonth - 1) && cYear == yy) {
						if (i == selectedDay && currentMonth == selectedMonth
								&& yy == selectedYear) {
							list.add(String.valueOf(i) + "-SET_CDAY-"
									+ getMonthAsString(currentMonth) + "-" + yy);
						} else {
							list.add(String.valueOf(i) + "-CDAY_WITH_EVENT-"
									+ getMonthAsString(currentMonth) + "-" + yy);
						}
					} else {
						if (i == selectedDay && currentMonth == selectedMonth
								&& yy == selectedYear) {
							list.add(String.valueOf(i) + "-SET_DAYS-"
									+ getMonthAsString(currentMonth) + "-" + yy);
						} else {
							list.add(String.valueOf(i)
									+ "-DAYS_WITH_EVENT-"
									+ getMonthAsString(currentMonth) + "-" + yy);
						}
					}
				} else {
					if (i == getCurrentDayOfMonth()
							&& cMonth == (currentMonth - 1) && cYear == yy
							&& i == selectedDay && currentMonth == selectedMonth
							&& yy == selectedYear) {
						list.add(String.valueOf(i)
								+ "-SET_CDAY_WITHOUT_EVENT-"
								+ getMonthAsString(currentMonth) + "-" + yy);
					} else if (i == getCurrentDayOfMonth()
							&& cMonth == (currentMonth - 1) && cYear == yy
							&& !(i == selectedDay && currentMonth == selectedMonth
							&& yy == selectedYear)) {
						list.add(String.valueOf(i)
								+ "-CDAY_WITHOUT_EVENT-"
								+ getMonthAsString(currentMonth) + "-" + yy);
					} else if (currentMonth == selectedMonth && i == selectedDay
							&& yy == selectedYear) {
						list.add(String.valueOf(i) + "-COMMON_DAY-"
								+ getMonthAsString(currentMonth) + "-" + yy);

					} else {
						list.add(String.valueOf(i)
								+ "-DAYS_WITHOUT_EVENT-"
								+ getMonthAsString(currentMonth) + "-" + yy);
					}
				}
			}

			/*
			 * Trailing Month days
			 */

			for (int i = 0; i < (list.size()) % 7; i++) {
				// The loop rereads list.size() % 7 after each add, so it completes the last row:
				// 33 entries (remainder 5) get 2 more, reaching 35, and a remainder of 0 adds
				// none.
				Calendar c = Calendar.getInstance();
				// The one-based month, used as a zero-based Calendar month, names the next month;
				// for month 12 the lenient calendar rolls over to January of the following year.
				c.set(year, (month), i + 1, 0, 0);
				timeStampStart = c.getTimeInMillis();
				c.set(year, (month), i + 1, 23, 59);
				timeStampEnd = c.getTimeInMillis();
				boolean hasEvent = false;
				for (int k = 0; k < _eventsList.size(); k++) {
					long timeOfTheEvent = _eventsList.get(k).getStartTime();
					long endtimeOfTheEvent = _eventsList.get(k).getEndTime();
					if (timeStampStart <= timeOfTheEvent
							&& timeOfTheEvent <= timeStampEnd) {
						hasEvent = true;
					} else {
						int startDayStampOfEvent = ((int) (timeOfTheEvent / (1000 * 60 * 60 * 24)));
						int endDayStampOfEvent = ((int) (endtimeOfTheEvent / (1000 * 60 * 60 * 24)));
						int startDayStamp = ((int) (timeStampStart / (1000 * 60 * 60 * 24)));
						int endDayStamp = ((int) (timeStampEnd / (1000 * 60 * 60 * 24)));
						if (startDayStampOfEvent <= startDayStamp
								&& endDayStamp <= endDayStampOfEvent) {
							hasEvent = true;
						}
					}
				}
				if (hasEvent) {
					// Next-month days reuse the PREV_DAYS tags and so get the leading days'
					// styling; the year advances only when the next month is January.
					list.add(String.valueOf(i + 1) + "-PREV_DAYS_EVENTS-" + getMonthAsString(nextMonth) + "-" + (nextMonth == 1 ? nextYear : year));
				} else {
					list.add(String.valueOf(i + 1) + "-PREV_DAYS-" + getMonthAsString(nextMonth) + "-" + (nextMonth == 1 ? nextYear : year));

				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused rather than inflated again; its listener and tags
			// are still rebound below, because the row may have shown another day.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.calendar_day_gridcell, null);
			} else {
				gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
				gridcell.setOnClickListener(this);
			}
			gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
			gridcell.setOnClickListener(this);
			// Parts are day, status, month name and year, in the order printMonth writes them.
			String[] dayParts = list.get(position).split("-");
			String theday = dayParts[0];
			String themonth = dayParts[2];
			String theyear = dayParts[3];

			gridcell.setText(theday);
			// The tag omits the status so onClick can parse it with dateFormatter.
			gridcell.setTag(R.id.calendar_month_grid_date_tag, theday + "-" + themonth + "-" + theyear);
			// A color_info tag of 1000 marks a cell that has the event background, which onClick
			// restores when the cell loses the selection highlight; null means transparent.
			if (dayParts[1].equals("PREV_DAYS")) {
				gridcell.setTextColor(getResources().getColor(R.color.grey));
			}
			if (dayParts[1].equals("PREV_DAYS_EVENTS")) {
				gridcell.setTextColor(Color.BLACK);
				gridcell.setBackgroundColor(getResources().getColor(R.color.blue));
				gridcell.setTag(R.id.calendar_month_grid_color_info, 1000);

			}
			if (dayParts[1].equals("DAYS_WITHOUT_EVENT")) {
				gridcell.setTextColor(Color.BLACK);
				gridcell.setTag(R.id.calendar_month_grid_color_info, null);
			}
			if (dayParts[1].equals("CDAY_WITH_EVENT")) {
				gridcell.setTextColor(Color.BLACK);
				gridcell.setTypeface(null, Typeface.BOLD);
				gridcell.setBackgroundColor(getResources().getColor(R.color.blue));
				gridcell.setTag(R.id.calendar_month_grid_color_info, 1000);
			}

			if (dayParts[1].equals("SET_CDAY")) {
				gridcell.setBackgroundColor(getResources().getColor(
						R.color.myholoapptheme_color));
				gridcell.setTextColor(Color.BLACK);
				gridcell.setTypeface(null, Typeface.BOLD);
				// Highlighted cells are recorded so the next click can clear their highlight.
				keepTrack.add(gridcell);
				gridcell.setTag(R.id.calendar_month_grid_color_info, 1000);
			}
			if (dayParts[1].equals("SET_CDAY_WITHOUT_EVENT")) {
				gridcell.setBackgroundColor(getResources().getColor(
						R.color.myholoapptheme_color));
				gridcell.setTextColor(Color.WHITE);
				gridcell.setTypeface(null, Typeface.BOLD);
				keepTrack.add(gridcell);
				gridcell.setTag(R.id.calendar_month_grid_color_info, null);
			}
			if (dayParts[1].equals("CDAY_WITHOUT_EVENT")) {
				gridcell.setTextColor(Color.BLACK);
				gridcell.setTypeface(null, Typeface.BOLD);
			}
			if (dayParts[1].equals("SET_DAYS")) {
				gridcell.setBackgroundColor(getResources().getColor(
						R.color.myholoapptheme_color));
				gridcell.setTextColor(Color.WHITE);
				keepTrack.add(gridcell);
				gridcell.setTag(R.id.calendar_month_grid_color_info, 1000);
			}
			if (dayParts[1].equals("COMMON_DAY")) {
				gridcell.setBackgroundColor(getResources().getColor(
						R.color.myholoapptheme_color));
				gridcell.setTextColor(Color.WHITE);
				keepTrack.add(gridcell);
				gridcell.setTag(R.id.calendar_month_grid_color_info, null);
			}
			if (dayParts[1].equals("DAYS_WITH_EVENT")) {
				gridcell.setTextColor(Color.BLACK);
				gridcell.setBackgroundColor(getResources().getColor(R.color.blue));
				gridcell.setTag(R.id.calendar_month_grid_color_info, 1000);
			}

			return row;
		}

		@Override
		public void onClick(View view) {
			// Restores each tracked cell's own background, highlights the clicked cell, and sends
			// its date to the host as "yyyy-MM-dd".
			String date_month_year = (String) view
					.getTag(R.id.calendar_month_grid_date_tag);
			String dateToSend = "";
			try {
				for (int i = 0; i < keepTrack.size(); i++) {
					keepTrack.get(i).setSelected(false);
					// A null colour tag means no event background, so the cell goes transparent;
					// 1000 means blue.
					if (keepTrack.get(i).getTag(R.id.calendar_month_grid_color_info) == null) {
						keepTrack.get(i).setBackgroundColor(
								Color.TRANSPARENT);
					} else {
						int tag = (Integer) keepTrack.get(i).getTag(
								R.id.calendar_month_grid_color_info);
						if (tag == 1000) {
							keepTrack.get(i).setBackgroundColor(
									getResources().getColor(R.color.blue));
						} else {
							keepTrack.get(i).setBackgroundColor(
									Color.TRANSPARENT);
						}
					}
				}
				// After this step only the clicked cell is tracked as selected.
				keepTrack.clear();

				view.setBackgroundColor(getResources().getColor(
						R.color.myholoapptheme_color));
				keepTrack.add(view);

				// A tag of day 5, "March" and year yyyy parses and is reformatted as "yyyy-03-05".
				Date parsedDate = dateFormatter.parse(date_month_year);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				dateToSend = sdf.format(parsedDate);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				// If parsing failed, the host still receives dateToSend as the empty string.
				dayOfMonthChanged.setLayout(dateToSend);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Day of the month when the adapter was built, compared with each day to find today's
		 * cell.
		 */
		public int getCurrentDayOfMonth() {
			return currentDayOfMonth;
		}

		private void setCurrentDayOfMonth(int currentDayOfMonth) {
			this.currentDayOfMonth = currentDayOfMonth;
		}

		public void setCurrentWeekDay(int currentWeekDay) {
			this.currentWeekDay = currentWeekDay;
		}

		public int getCurrentWeekDay() {
			return currentWeekDay;
		}

		public int getDay() {
			return day;
		}

		public int getMonth() {
			return month;
		}

		public int getYear() {
			return year;
		}
	}
}
