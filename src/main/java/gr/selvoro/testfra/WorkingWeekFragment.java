/*
 * Shows one Monday-to-Friday week as a scrollable grid of event buttons, plus day headers that
 * mark and list all-day events. The week and year come from the "title" argument, and drawing
 * starts only after the first global layout. At that point the Monday column width is known, and
 * control runs getStartEndOFWeek, then setCurentDateToTheWeek, then setTheWeeKInitial.
 * setTheWeeKInitial clears every per-day field, routes each event from CalendarArray either to
 * setUpAllDayEvent or to setUpDay, and then calls the setWeek methods to split overlapping buttons
 * across the column width. Taps on buttons and marked headers go through handleClickOfEvenListener
 * to the host activity's OnDayListenner.
 */
package gr.selvoro.testfra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("all")
public class WorkingWeekFragment extends Fragment {
	/**
	 * Counts of timed events passed to setUpDay for Monday, Tuesday, Thursday, Wednesday and
	 * Friday, in that order of names. All five are int fields, so they start at 0, and
	 * setTheWeeKInitial sets them back to 0.
	 */
	int hmem, hmet, hmeth, hmew, hmef = 0;
	/**
	 * Maps each weekday name to the IDs of its all-day events. It is filled only by
	 * setTheAlldaysFinally, after every event has been processed, and read by the click listener
	 * to build the dialog.
	 */
	Map<String, ArrayList<String>> alldays = new HashMap<String, ArrayList<String>>();
	Context mcontext;
	ScrollView scroll;
	/**
	 * Scroll offset restored from saved state. A value of 0 means nothing was restored, and in
	 * that case onGlobalLayout scrolls to the Monday marker instead.
	 */
	float posScroll;
	/**
	 * Pixel width of the Monday column, measured after layout. All five setWeek methods divide
	 * this single width among overlapping events.
	 */
	int actualWidthOfLayout;
	/**
	 * Shared pointer to whichever day column is being worked on. Many methods reassign it, so it
	 * is only meaningful right after a findViewWithTag call.
	 */
	RelativeLayout dayColumn;
	View view;
	/**
	 * Per-event lists of slot times, rebuilt at the start of each setUpDay call and stored by
	 * event ID in the matching eventAndTimes map.
	 */
	ArrayList<String> timesOfEvent;
	TextView txt;
	/**
	 * Incremented by 15 each time a Monday event starts at a time already recorded in eventsTime;
	 * the t, th, w and f variants do the same for the other days.
	 */
	int marginValue = 0;
	/**
	 * Day-of-month numbers of the displayed week, written by getStartEndOFWeek. setUpAllDayEvent
	 * builds its day bounds from mon_d.
	 */
	private int mon_d;
	private int tue_d;
	private int wed_d;
	private int thu_d;
	private int frid_d;
	private int satur_d;
	private int sund_d;
	int marginValuet = 0;
	int marginValueth = 0;
	int marginValuew = 0;
	int marginValuef = 0;
	/**
	 * Scratch bounds for the day that setUpAllDayEvent is currently testing, overwritten once for
	 * each of the five days.
	 */
	long timeStampBeg;
	long timeStampEnd;
	/**
	 * Event ID to the layout params of that event's Monday button. setWeekMonday changes these
	 * objects in place, so each key must have a matching button in the Monday column.
	 */
	Map<String, RelativeLayout.LayoutParams> mondayParams = new HashMap<String, RelativeLayout.LayoutParams>();
	/**
	 * Event ID to the slot-time list built for it in setUpDay.
	 */
	Map<String, ArrayList<String>> eventAndTimes = new HashMap<String, ArrayList<String>>();
	/**
	 * IDs of Monday events whose start matched a time already in eventsTime.
	 */
	ArrayList<String> equality = new ArrayList<String>();
	/**
	 * Every slot end and start time recorded on Monday so far this week, kept in insertion order
	 * across events.
	 */
	ArrayList<String> eventsTime = new ArrayList<String>();

	/**
	 * The same four structures for Tuesday; the Wednesday, Thursday and Friday groups below follow
	 * the same pattern with w, th and f suffixes.
	 */
	Map<String, RelativeLayout.LayoutParams> tuesdayParams = new HashMap<String, RelativeLayout.LayoutParams>();
	Map<String, ArrayList<String>> eventAndTimest = new HashMap<String, ArrayList<String>>();
	ArrayList<String> equalityt = new ArrayList<String>();
	ArrayList<String> eventsTimet = new ArrayList<String>();

	Map<String, RelativeLayout.LayoutParams> wednesdayParams = new HashMap<String, RelativeLayout.LayoutParams>();
	Map<String, ArrayList<String>> eventAndTimesw = new HashMap<String, ArrayList<String>>();
	ArrayList<String> equalityw = new ArrayList<String>();
	ArrayList<String> eventsTimew = new ArrayList<String>();

	Map<String, RelativeLayout.LayoutParams> thursdayParams = new HashMap<String, RelativeLayout.LayoutParams>();
	Map<String, ArrayList<String>> eventAndTimesth = new HashMap<String, ArrayList<String>>();
	ArrayList<String> equalityth = new ArrayList<String>();
	ArrayList<String> eventsTimeth = new ArrayList<String>();

	Map<String, RelativeLayout.LayoutParams> fridayParams = new HashMap<String, RelativeLayout.LayoutParams>();
	Map<String, ArrayList<String>> eventAndTimesf = new HashMap<String, ArrayList<String>>();
	ArrayList<String> equalityf = new ArrayList<String>();
	ArrayList<String> eventsTimef = new ArrayList<String>();
	/**
	 * Buttons laid out by the most recent setWeek call. Each of those methods replaces this list
	 * at the start, so it only reflects the last day processed.
	 */
	ArrayList<View> myViews;
	ArrayList<String> timesOfEventt;
	ArrayList<String> timesOfEventw;
	ArrayList<String> timesOfEventth;
	ArrayList<String> timesOfEventf;
	/**
	 * Parsed from the "title" argument in onCreateView; getStartEndOFWeek receives both values
	 * from onGlobalLayout.
	 */
	Integer year;
	Integer weekN;
	private static WeekFragment instance = null;

	/**
	 * The host activity, cast in onAttach. It receives either an event ID or a weekday name
	 * through selectableChoice.
	 */
	private OnDayListenner dayListenner;
	/**
	 * Copies of the week and year last passed to getStartEndOFWeek. setTheWeeKInitial compares
	 * each event's week number against WeekNumberToInsert.
	 */
	private int WeekNumberToInsert;
	private int YearNumberToInsert;
	/**
	 * Month of the displayed Monday, 1-based, taken from a GMT calendar with Monday as the first
	 * day; setUpAllDayEvent passes month-1 to Calendar.set.
	 */
	int month;
	/**
	 * IDs of the all-day events that fall on each weekday. They are collected by setUpAllDayEvent
	 * and published into alldays by setTheAlldaysFinally.
	 */
	ArrayList<String> Monday = new ArrayList<String>();
	ArrayList<String> Tusday = new ArrayList<String>();
	ArrayList<String> Wend = new ArrayList<String>();
	ArrayList<String> Thurs = new ArrayList<String>();
	ArrayList<String> Friday = new ArrayList<String>();

	/**
	 * The title must have the form "week-year", for example "48-2014". onCreateView splits it on
	 * '-' and parses both halves, so "48" alone throws ArrayIndexOutOfBoundsException and
	 * non-digits throw NumberFormatException.
	 */
	public static WorkingWeekFragment newInstance(String title) {
		WorkingWeekFragment pageFragment = new WorkingWeekFragment();
		Bundle bundle = new Bundle();    
		bundle.putString("title", title);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}
	/**
	 * Replaced from CalendarArray.getInstance() on every setTheWeeKInitial call. The click
	 * listener and calculateTheConflicts read whatever list is current at that moment.
	 */
	ArrayList<EventData> _eventsList;
	/**
	 * Scratch formatter, reassigned to several patterns in turn; a call only uses the pattern it
	 * set itself.
	 */
	SimpleDateFormat sdf;

	// using an activity to hold fragment
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnDayListenner. Otherwise the ClassCastException is rethrown
			// with the activity's name in the message.
			dayListenner = (OnDayListenner)activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDayListenner");
		}
	}
	@Override 
	public void onSaveInstanceState(Bundle outState) //Keep the scroll position when the fragment is recreated
	{
		// Reads the vertical offset, which assumes onCreateView has already set scroll.
		float scrollY = scroll.getScrollY();

		// Stored under the key "x" even though it is a vertical position; onCreateView reads the
		// same key, so both must change together.
		outState.putFloat("x", scrollY);
	}

	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		// Reset before any restore, so a fragment with no saved state starts at offset 0.
		this.posScroll=0;
		super.onCreate(savedInstanceState);

	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching; the view field keeps this layout for every later
		// findViewWithTag call.
		view = inflater.inflate(R.layout.workingweekfrag, container, false);

		mcontext =  getActivity();
		scroll = (ScrollView)view.findViewById(R.id.scrollView1);
		String numberOfWeekAndYear =  getArguments().getString("title"); //Get the week and year from the bundle.
		String[] splited = numberOfWeekAndYear.split("-"); //We split them since we get a string like this 48-2014...
		// For "48-2014", weekN is 48 and year is 2014.
		weekN = Integer.parseInt(splited[0]); 
		if (weekN==0)
		{

		}

		year = Integer.parseInt(splited[1]); 

		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow(); //Hold to the time in variable



		// A saved offset of 0.0 is treated the same as no saved state, which leaves posScroll at 0
		// and lets onGlobalLayout scroll to Monday.
		if (savedInstanceState != null)
		{

			float savedScroll= savedInstanceState.getFloat("x");

			if (savedScroll!=0.0)
			{
				posScroll = savedScroll;
			}


		}

		// Posted so the scroll runs once the view is attached and measured. posScroll is used as
		// both the x and the y target.
		scroll.post(new Runnable() {
			public void run() {
				scroll.scrollTo((int)posScroll, (int)posScroll);
			}
		});
		// The ZoomView wrapping lineartop is what the fragment returns as its root, so
		// onViewCreated receives the ZoomView and looks up its tags inside it.
		ZoomView viewzoom = new ZoomView(mcontext);
		LinearLayout lll =  (LinearLayout)view.findViewById(R.id.lineartop);
		viewzoom.addView(lll);
		return viewzoom;
	}

	@Override 
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.viewsrel);
		final TextView starting = (TextView)rl.findViewWithTag("weekmondaystart");
		/* Here we are just forcing the scrollview to be aligned with the monday that is the starting point
		 * for the scrollview.*/
		ViewTreeObserver vto = starting.getViewTreeObserver();
		// Column widths are 0 until the first layout pass, so everything that depends on
		// actualWidthOfLayout waits for this callback.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Only the Monday column is measured, and its width is used for all five days.
				LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");
				dayColumn = (RelativeLayout)ll.findViewWithTag("Monday");

				actualWidthOfLayout = dayColumn.getWidth();
				// Must run after actualWidthOfLayout is set, because the setWeek methods it leads
				// to divide that width.
				getStartEndOFWeek(weekN, year, view, mcontext);

				scroll.post(new Runnable() {
					public void run() {
						// Brings the "weekmondaystart" marker to the top of the visible area after
						// the events are placed, unless a saved position was restored.
						if (posScroll == 0)
							scroll.smoothScrollTo(0, starting.getBottom());
					}
				});

				// Removed after the first call; otherwise every later layout pass would clear and
				// rebuild the whole week.
				starting.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				 
			}
		});

	}



	/**
	 * Public entry point that sets the view and context only when either field is still null, then
	 * computes the week's dates and draws them. Dates come from the default time zone and the
	 * locale's week rules; for "48-2014", Monday is 24 November under both Sunday-first and
	 * Monday-first rules, giving mon 24, friday 28 and month 11.
	 */
	public void getStartEndOFWeek(int enterWeek, int enterYear, View v, Context context) {
		if (view==null || mcontext==null)
		{
			view=v;
			mcontext=context;


		}
		// clear() removes the current time, so only the fields set below decide the date.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.WEEK_OF_YEAR,enterWeek);
		cal.set(cal.YEAR,enterYear);

		// Each set of DAY_OF_WEEK moves to that weekday inside the week chosen by WEEK_OF_YEAR and
		// YEAR, and DAY_OF_MONTH then gives its date. A Friday in the next month shows a smaller
		// number than Monday.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		int friday = cal.get(cal.DAY_OF_MONTH);

		cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		int thu = cal.get(cal.DAY_OF_MONTH);

		cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		int wed = cal.get(cal.DAY_OF_MONTH);

		cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		int tue = cal.get(cal.DAY_OF_MONTH);

		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		int mon = cal.get(cal.DAY_OF_MONTH);




		// Kept for setTheWeeKInitial, which filters events by this week number.
		WeekNumberToInsert = enterWeek;
		YearNumberToInsert = enterYear;
		//Store the day numbers of the week
		mon_d = mon;
		tue_d = tue;
		wed_d = wed;
		thu_d = thu;
		frid_d = friday;




		// A second calendar with Monday forced as the first day and GMT as the zone decides the
		// month label, independent of the locale's week start.
		Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calGMT.clear();
		calGMT.setFirstDayOfWeek(Calendar.MONDAY);
		calGMT.set(Calendar.WEEK_OF_YEAR, enterWeek);
		calGMT.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calGMT.set(calGMT.YEAR, enterYear);

		// Calendar.MONTH is 0-based, so November gives 10 and month becomes 11.
		int monthGMT = calGMT.get(Calendar.MONTH);




		month = monthGMT+1;
		//Now we are having to go to print the dates
		setCurentDateToTheWeek(mon, tue, wed, thu, friday, monthGMT+1, enterWeek, enterYear);


	}

	/**
	 * Writes the five day headers and the month label, then starts event placement. monthGMT
	 * arrives already 1-based here.
	 */
	private void setCurentDateToTheWeek(int mon, int tue, int wed, int thu,
			int friday, int monthGMT, int enterWeek, int enterYear) {
		String dayOfTheWeek;
		Integer counter = 0;
		RelativeLayout rl = (RelativeLayout)view.findViewWithTag("rl");//Gett relative layout to get all the views to display the dates with their weeks

		LinearLayout dayHeaders =  (LinearLayout)rl.findViewWithTag("ll");
		// Index 0 is a placeholder so a 1-based month indexes directly; 11 gives "November".
		String[] monthName = {"Default-0-NotUsed", "January", "February",
				"March", "April", "May", "June", "July",
				"August", "September", "October", "November",
		"December"};
		// The label for the next day is set at the end of each case, so the switch must run cases
		// 0 to 4 in order; Monday 24 shows "Mon" and "24" on two lines.
		dayOfTheWeek = "Mon";
		for (int jj=0;jj<=4;jj++)
		{

			switch(jj){

			case 0: 
				txt = (TextView)dayHeaders.findViewWithTag("Monday");
				txt.setText(dayOfTheWeek.toString()+"\n"+mon);
				dayOfTheWeek = "Tue";
				break;
			case 1: 
				txt = (TextView)dayHeaders.findViewWithTag("Tuesday");
				txt.setText( dayOfTheWeek.toString()+"\n"+tue);
				dayOfTheWeek = "Wed";
				break;
			case 2: 
				txt = (TextView)dayHeaders.findViewWithTag("Wednesday");
				txt.setText(dayOfTheWeek.toString()+"\n"+wed);
				dayOfTheWeek = "Thu";
				break;
			case 3: 
				txt = (TextView)dayHeaders.findViewWithTag("Thursday");
				txt.setText(dayOfTheWeek.toString()+"\n"+thu);
				dayOfTheWeek = "Fri";
				break;
			case 4: 
				txt = (TextView)dayHeaders.findViewWithTag("Friday");
				txt.setText(dayOfTheWeek.toString()+"\n"+friday);
				break;
			}
		}
		// The month row is found by its tag, and the label shows the month and year separated by
		// two spaces, for example "November  2014".
		LinearLayout monthRow = (LinearLayout)view.findViewWithTag("000000-00"); 

		//Also set the month of the space
		txt = (TextView)monthRow.findViewWithTag("monthrepre");
		txt.setText(monthName[monthGMT]+"  "+enterYear);
		//Set the week initial---This will call the function to add the views to the layout
		setTheWeeKInitial(enterYear);//We are going to create and position themm based on the time 

	}
	
	/**
	 * Rebuilds every event for the displayed week. The year parameter shadows the field and is the
	 * value compared against each event's start year.
	 */
	public void setTheWeeKInitial(int year)
	{
			// The shared event list is fetched fresh, so events added since the last call appear.
			_eventsList = CalendarArray.getInstance();
			
			// Buttons from a previous week are removed from every column before new ones are
			// added.
			LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");
			dayColumn = (RelativeLayout)ll.findViewWithTag("Monday");
			dayColumn.removeAllViews();
			dayColumn = (RelativeLayout)ll.findViewWithTag("Tuesday");
			dayColumn.removeAllViews();
			dayColumn = (RelativeLayout)ll.findViewWithTag("Wednesday");
			dayColumn.removeAllViews();
			dayColumn = (RelativeLayout)ll.findViewWithTag("Thursday");
			dayColumn.removeAllViews();
			dayColumn = (RelativeLayout)ll.findViewWithTag("Friday");
			dayColumn.removeAllViews();
			resetAllDays();//Here i am just resetting the work day
			//set the 0 things that accumulate the previous ones that have been painted
			
			hmem=0;
			// Every per-day counter, margin and map is reset here, so repeated calls do not carry
			// over state from a previous week.
			hmet=0;
			hmeth=0;
			hmew=0;
			hmef=0;
			marginValue = 0;
			marginValuet = 0;
			marginValueth = 0;
			marginValuew= 0;
			marginValuef = 0;
			// Cleared before the loop because setUpDay adds to these maps and lists, and the
			// setWeek methods lay out every entry they find.
			mondayParams.clear();
			eventAndTimes.clear();
			equality.clear();
			eventsTime.clear();
			tuesdayParams.clear();
			eventAndTimest.clear();
			equalityt.clear();
			eventsTimet.clear();
			wednesdayParams.clear();
			eventAndTimesw.clear();
			equalityw.clear();
			eventsTimew.clear();
			thursdayParams.clear();
			eventAndTimesth.clear();
			equalityth.clear();
			eventsTimeth.clear();
			fridayParams.clear();
			eventAndTimesf.clear();
			equalityf.clear();
			eventsTimef.clear();
			alldays.clear();
			Monday.clear();
			Tusday.clear();
			Wend.clear();
			Thurs.clear();
			Friday.clear();

			
			
			
			// Each event is filtered to this week, its start and end are rounded to half-hour row
			// tags, and it is then routed to the all-day or timed path.
			for (int i=0;i<_eventsList.size();i++)
			{
				// Set when the event ends at 23:59; setUpDay then stretches it across the whole
				// day.
				boolean flag_all_day_that_changed=false;
				long timeS = _eventsList.get(i).getStartTime(); //GET TIME START
				long timeEnd = _eventsList.get(i).getEndTime(); //GET TIME END
				Date d = new Date(timeS);
				Date dEnd = new Date(timeEnd);
				// The "w" pattern gives the week of year under the default locale's rules, so week
				// numbers near New Year depend on that locale.
				sdf = new SimpleDateFormat("w");
				String weekNoStart = sdf.format(d); //We are dealing with that since the first week may belong to the last year.
				String weekNoEnd = sdf.format(dEnd); //We are dealing with that since the first week may belong to the last year.
				String weekN = sdf.format(d);
				// Day names are formatted in US English so they match the "Monday" to "Friday"
				// tags and the branches in setUpDay; a weekend name matches no branch and draws
				// nothing.
				Locale english = new Locale("en", "US");

				sdf = new SimpleDateFormat("EEEE",english);

				String day = sdf.format(d);
				String weekC = Integer.toString(WeekNumberToInsert);
				sdf = new SimpleDateFormat("yyyy");
				// The start year is compared, not the end year, so an event is kept only when it
				// starts in the displayed year.
				int yearStart = Integer.parseInt(sdf.format(d));
				int startWeekNo = Integer.parseInt(weekNoStart);
				int endWeekNo = Integer.parseInt(weekNoEnd);

				// An event is kept when it starts in this week, or when it starts in an earlier
				// week of the same year and its end week is this week or later. For example, an
				// event from week 47 to week 49 is kept for week 48.
				if((weekNoStart.equals(weekC)&&yearStart==year)||((startWeekNo<=WeekNumberToInsert && yearStart==year && endWeekNo>=WeekNumberToInsert)))
				{		
					

					Date date = new Date(timeS);
					// "kk" gives hours 1 to 24, with midnight written as "24".
					Format formatHour = new SimpleDateFormat("kk");
					Format formatMinute = new SimpleDateFormat("mm");
					String startHour=formatHour.format(date).toString();
					startHour+=":00";
					String TimeWithoutMin =formatHour.format(date).toString();
					String Miniute;
					int min = Integer.parseInt(formatMinute.format(date).toString());
					// Start minutes are rounded to a row: under 30 goes down to the hour, over 30
					// goes up to the next hour, and exactly 30 keeps ":30". So 09:10 becomes
					// "09:00", 09:45 becomes "10:00" and 09:30 stays "09:30".
					if (min<30)
					{
						Miniute = "00";
					}
					else if (min>30)
					{
						Miniute = "00";
						int hour = Integer.parseInt(TimeWithoutMin);
						// Midnight arrives as "24", so 00:45 becomes hour 0, then 1, and gives
						// "01:00".
						if (hour == 24)
						{
							hour=0;
						}
						hour++;
						String hourText = Integer.toString(hour);
						if (hourText.length()==1)
							hourText="0"+hourText;
						TimeWithoutMin = hourText; //Make string to astring representation of the one hour bigger than the original 

					}
					else
					{
						Miniute = "30";
					}

					// Rounding can produce "24", for example 23:45 becomes 24; it is written as
					// "00" so that it matches the first row tag.
					if (TimeWithoutMin.equals("24"))
					{
						TimeWithoutMin="00";
					}
					String Time = TimeWithoutMin + ":" + Miniute; //Format the first Time that fires up to the first tag


					// The end time goes through the same rounding rule as the start.
					long timeOfTheEventEnd = _eventsList.get(i).getEndTime(); //GET TIME END
					Date dateEnd = new Date(timeOfTheEventEnd);
					Format formatHourEnd = new SimpleDateFormat("kk");
					Format formatMinuteEnd = new SimpleDateFormat("mm");
					
					String TimeEnd = formatHourEnd.format(dateEnd).toString();
					TimeEnd+=":00";
					
					String TimeWithoutMinEnd =formatHourEnd.format(dateEnd).toString();
					String MiniuteEnd = formatMinuteEnd.format(dateEnd).toString();
					int minEnd = Integer.parseInt(MiniuteEnd);
					
					// The flag is set on the raw end time, before rounding turns 23:59 into
					// "00:00".
					if(TimeWithoutMinEnd.equals("23")&&MiniuteEnd.equals("59"))
					{
						flag_all_day_that_changed=true;
					}
					if (TimeEnd.equals("24:00"))
						
					{
					}
					// For example, 10:20 becomes "10:00" and 10:40 becomes "11:00".
					if (minEnd<30)
					{
						MiniuteEnd = "00";
					}
					else if (minEnd>30)
					{
						MiniuteEnd = "00";
						int hour = Integer.parseInt(TimeWithoutMinEnd);
						if (hour == 24)
						{
							hour=0;
						}
						hour++;
						String hourText = Integer.toString(hour);
						if (hourText.length()==1)
							hourText="0"+hourText;
						TimeWithoutMinEnd = hourText; //Make string to astring representation of the one hour bigger than the original 

					}
					else
					{
						MiniuteEnd = "30";
					}

					// After this mapping, an end of 23:45 becomes "00:00"; setUpDay later reads
					// "00:00" as the end of the day.
					if (TimeWithoutMinEnd.equals("24"))
						TimeWithoutMinEnd="00";
					TimeEnd = TimeWithoutMinEnd + ":" + MiniuteEnd; //Format the end time the same way
					// An end on a later day than the start is drawn to the end of the day.
					if (!new SimpleDateFormat("yyyyMMdd").format(dateEnd).equals(new SimpleDateFormat("yyyyMMdd").format(date)))
						TimeEnd = "24:00";


					// A ParseException from setUpDay is printed and the loop continues, so one bad
					// event does not stop the rest of the week.
					try {
						
						// Events flagged by isAllDayEvent are never drawn as buttons and only mark
						// the headers.
						if ((Time.equals("24:00")&&TimeEnd.equals("24:00")) || _eventsList.get(i).isAllDayEvent() ) //All day events
						{	
								long timeE = _eventsList.get(i).getEndTime();
								// Master events are skipped in both paths, so they do not appear
								// on the grid.
								if (!_eventsList.get(i).isMasterEvent()){
									setUpAllDayEvent(_eventsList.get(i).getID(),day,timeS,timeE);
								}

						}
						else 
						{
							if (!(_eventsList.get(i).isMasterEvent()))
							{
								
								setUpDay(day, _eventsList.get(i).getID(),Time, TimeEnd, _eventsList.get(i).isMeeting(), new ArrayList<String>(_eventsList.get(i).getConflictIds()), flag_all_day_that_changed);
							}

						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}	
			// Overlap layout runs only after every event has its button, because each event's
			// conflict group must find all of its members in the column.
			setWeekMonday();
			setWeekTue();
			setWeekWen();
			setWeekTH();
			setWeekFr();
			// Publishes the collected all-day lists so that header taps can list them.
			setTheAlldaysFinally();
	}

	/**
	 * Stores references to the lists themselves, so the five lists must not be cleared until the
	 * next rebuild.
	 */
	private void setTheAlldaysFinally() {
		alldays.put("Monday", Monday);
		alldays.put("Tuesday", Tusday);
		alldays.put("Wednesday", Wend);
		alldays.put("Thursday", Thurs);
		alldays.put("Friday", Friday);		
	}

	/**
	 * Removes the all-day highlight from each header; setUpAllDayEvent adds it back only for days
	 * that still have an all-day event.
	 */
	private void resetAllDays() {
		RelativeLayout rl = (RelativeLayout)view.findViewWithTag("rl");
		LinearLayout dayHeaders =  (LinearLayout)rl.findViewWithTag("ll");
        //Set background to reset the days
		TextView mondayHeader = (TextView)dayHeaders.findViewWithTag("Monday");
		// A resource ID of 0 removes the background.
		mondayHeader.setBackgroundResource(0);
		
		TextView tuesdayHeader = (TextView)dayHeaders.findViewWithTag("Tuesday");
		tuesdayHeader.setBackgroundResource(0);
		
		TextView wednesdayHeader = (TextView)dayHeaders.findViewWithTag("Wednesday");
		wednesdayHeader.setBackgroundResource(0);
		
		TextView thursdayHeader = (TextView)dayHeaders.findViewWithTag("Thursday");
		thursdayHeader.setBackgroundResource(0);
		
		TextView fridayHeader = (TextView)dayHeaders.findViewWithTag("Friday");
		fridayHeader.setBackgroundResource(0);
	}

	/**
	 * A single listener serves both header TextViews and event Buttons, and it tells them apart by
	 * tag. A weekday-name tag opens a dialog with that day's all-day event titles, and any other
	 * tag is treated as an event ID.
	 */
	private View.OnClickListener handleClickOfEvenListener = new View.OnClickListener() { //Also the all-day_evnts has an onClick listener since they are displayed in the top of the screen so we have to give response to the user's taps
		public void onClick(View v){
			final Dialog dialog = new Dialog(mcontext);
			dialog.setContentView(R.layout.dialogforalldays);
			ListView lv = (ListView)dialog.findViewById(R.id.text);
			lv.setBackgroundColor(Color.WHITE);
			// The dialog lists the titles of events whose ID is in the day's list, in the order of
			// _eventsList. Picking an item dismisses the dialog and sends the ID at that position
			// of the day's list.
			if (v.getTag().toString().equals("Monday"))
			{
				// alldays holds at most five keys, so this scan finds the matching day in a few
				// steps.
				for(Iterator<Map.Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, ArrayList<String>> pairs = it.next();
					if (pairs.getKey().equals("Monday"))
					{
						/**We are having to check out all the list we got it in order to rely 
						 * the data to the right file position according to the backlist tag id for the event.
						 * thus we make use of the _eventlist.get(i).getID()...the Name-Event.
						 */
						final ArrayList<String> placeMeNew = pairs.getValue();
						// Nested loops compare every event with every stored ID, so an ID listed
						// twice adds the title twice.
						ArrayList<String> namesOfEvents = new ArrayList<String>();
						for (int i=0;i<_eventsList.size();i++)
						{
							for (int j = 0; j<placeMeNew.size(); j++)
							{
								if (_eventsList.get(i).getID().equals(placeMeNew.get(j)))
								{
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}

						dialog.setTitle("Monday's All Day Events");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_list_item_1,namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								dialog.dismiss();
								// placeMeNew is final so that the item listener can read the day's
								// list after onClick returns.
								dayListenner.selectableChoice(placeMeNew.get(position).toString());
							}

						});



					}
				}
				// The dialog is shown even when the day's list is empty, in which case it has no
				// rows.
				dialog.show();
			}
			// The Tuesday to Friday branches repeat the Monday logic with their own tag and dialog
			// title.
			if (v.getTag().toString().equals("Tuesday"))
			{
				for(Iterator<Map.Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, ArrayList<String>> pairs = it.next();
					if (pairs.getKey().equals("Tuesday"))
					{
						/**We are having to check out all the list we got it in order to rely 
						 * the data to the right file position according to the backlist tag id for the event.
						 * thus we make use of the _eventlist.get(i).getID()...the Name-Event.
						 */

						final ArrayList<String> placeMeNew = pairs.getValue();
						ArrayList<String> namesOfEvents = new ArrayList<String>();
						for (int i=0;i<_eventsList.size();i++)
						{
							for (int j = 0; j<placeMeNew.size(); j++)
							{
								if (_eventsList.get(i).getID().equals(placeMeNew.get(j)))
								{
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}

						dialog.setTitle("Tuesday's All Day Events");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_list_item_1,namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								dialog.dismiss();
								dayListenner.selectableChoice(placeMeNew.get(position).toString());
							}

						});

					}
				}
				dialog.show();
			}
			if (v.getTag().toString().equals("Wednesday"))
			{
				for(Iterator<Map.Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, ArrayList<String>> pairs = it.next();
					if (pairs.getKey().equals("Wednesday"))
					{
						/**We are having to check out all the list we got it in order to rely 
						 * the data to the right file position according to the backlist tag id for the event.
						 * thus we make use of the _eventlist.get(i).getID()...the Name-Event.
						 */
						final ArrayList<String> placeMeNew = pairs.getValue();
						ArrayList<String> namesOfEvents = new ArrayList<String>();
						for (int i=0;i<_eventsList.size();i++)
						{
							for (int j = 0; j<placeMeNew.size(); j++)
							{
								if (_eventsList.get(i).getID().equals(placeMeNew.get(j)))
								{
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}

						dialog.setTitle("Wednesday's All Day Events");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_list_item_1,namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								dialog.dismiss();
								dayListenner.selectableChoice(placeMeNew.get(position).toString());
							}

						});



					}
				}
				dialog.show();
			}
			if (v.getTag().toString().equals("Thursday"))
			{
				for(Iterator<Map.Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, ArrayList<String>> pairs = it.next();
					if (pairs.getKey().equals("Thursday"))
					{
						/**We are having to check out all the list we got it in order to rely 
						 * the data to the right file position according to the backlist tag id for the event.
						 * thus we make use of the _eventlist.get(i).getID()...the Name-Event.
						 */
						final ArrayList<String> placeMeNew = pairs.getValue();
						ArrayList<String> namesOfEvents = new ArrayList<String>();
						for (int i=0;i<_eventsList.size();i++)
						{
							for (int j = 0; j<placeMeNew.size(); j++)
							{
								if (_eventsList.get(i).getID().equals(placeMeNew.get(j)))
								{
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}

						dialog.setTitle("Thursday's All Day Events");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_list_item_1,namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								dialog.dismiss();
								dayListenner.selectableChoice(placeMeNew.get(position).toString());
							}

						});



					}
				}
				dialog.show();
			}
			if (v.getTag().toString().equals("Friday"))
			{
				for(Iterator<Map.Entry<String, ArrayList<String>>>  it = alldays.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, ArrayList<String>> pairs = it.next();
					if (pairs.getKey().equals("Friday"))
					{
						/**We are having to check out all the list we got it in order to rely 
						 * the data to the right file position according to the backlist tag id for the event.
						 * thus we make use of the _eventlist.get(i).getID()...the Name-Event.
						 */
						final ArrayList<String> placeMeNew = pairs.getValue();
						ArrayList<String> namesOfEvents = new ArrayList<String>();
						for (int i=0;i<_eventsList.size();i++)
						{
							for (int j = 0; j<placeMeNew.size(); j++)
							{
								if (_eventsList.get(i).getID().equals(placeMeNew.get(j)))
								{
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}

						dialog.setTitle("Fridays's All Day Events");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_list_item_1,namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								dialog.dismiss();
								dayListenner.selectableChoice(placeMeNew.get(position).toString());
							}

						});



					}
				}
				// After this block, selectableChoice is still called with the tag below, so a
				// header tap sends the weekday name to the host as well as opening the dialog.
				dialog.show();
			}
			//Pass the tag of the tapped view to the listener
			dayListenner.selectableChoice(v.getTag().toString());
		}
	};

	/**
	 * Tests the event against each of the five days and marks every header that matches. A day
	 * matches when the event's end date is that day, or when the event covers it from 00:00:00 to
	 * 23:59:00, so a multi-day event marks each full day between and its last day.
	 */
	private void setUpAllDayEvent(String eventId, String day, long startTime, long endTime) {
		// Dates are compared as "dd/MM/yyyy" strings in the default zone, so only the calendar day
		// matters, not the time of day.
		sdf = new SimpleDateFormat("dd/MM/yyyy");//Let's try this format
		Date dofEvent = new Date(endTime);	
		String dateOfEvent = sdf.format(dofEvent);//The time of the end of the all day event
		RelativeLayout rl = (RelativeLayout)view.findViewWithTag("rl");//Gett relative layout to get all the views to display the dates with their weeks

		LinearLayout dayHeaders =  (LinearLayout)rl.findViewWithTag("ll");

		/*Now we have to take the time of the dates to byUseing the Calendar object to find
		 * the boundaries so we can compare it with the endTime...
		 */

		Calendar tempCal = Calendar.getInstance();
		// All five bounds count on from Monday's year, month and day-of-month, in local time. The
		// lenient calendar rolls later days into the next month.
		tempCal.set(year, month-1, mon_d, 0, 0,0);
		// Calendar.set leaves the milliseconds from getInstance, so these bounds can be up to 999
		// ms past the whole second.
		timeStampBeg = tempCal.getTimeInMillis();
		tempCal.set(year,month-1,mon_d, 23, 59,00);
		timeStampEnd = tempCal.getTimeInMillis();
		Date d = new Date(timeStampEnd);

		String dateOfcurentEnd = sdf.format(d);
		// An event ending on Monday, or starting by Monday 00:00 and ending after Monday 23:59,
		// adds its ID to Monday's list.
		if (dateOfEvent.equals(dateOfcurentEnd) || (startTime<=timeStampBeg && endTime>=timeStampEnd) ) //Change the rules in order to be able to display correctly also the dates less only but...Also larger to end
		{
			Monday.add(eventId);
			TextView text = (TextView)dayHeaders.findViewWithTag("Monday");
			text.setBackgroundResource(R.drawable.all_day_event);
			text.setClickable(true);
			// The tag is reset to the weekday name because the click listener picks the dialog by
			// this tag.
			text.setTag("Monday");
			text.setOnClickListener(handleClickOfEvenListener);
		}
		// Later days are given as mon_d plus an offset in Monday's month; with Monday the 30th,
		// mon_d+1 is the 31st, and in a 30-day month that becomes the 1st of the next month.
		tempCal.set(year, month-1, mon_d+1, 0, 0,0);
		timeStampBeg = tempCal.getTimeInMillis();
		tempCal.set(year,month-1,mon_d+1, 23, 59,00);
		timeStampEnd = tempCal.getTimeInMillis();
		Date dT = new Date(timeStampEnd);

		String dateOfcurentEndT = sdf.format(dT);
		if (dateOfEvent.equals(dateOfcurentEndT) || (startTime<=timeStampBeg && endTime>=timeStampEnd) )
		{
			Tusday.add(eventId);
			TextView text = (TextView)dayHeaders.findViewWithTag("Tuesday");
			text.setBackgroundResource(R.drawable.all_day_event);
			text.setClickable(true);
			text.setTag("Tuesday");
			text.setOnClickListener(handleClickOfEvenListener);

		}
		// For example, with Monday 29 September, mon_d+2 is 31 September, which becomes 1 October.
		tempCal.set(year, month-1, mon_d+2, 0, 0,0);
		timeStampBeg = tempCal.getTimeInMillis();
		tempCal.set(year,month-1,mon_d+2, 23, 59,00);
		timeStampEnd = tempCal.getTimeInMillis();
		Date dw = new Date(timeStampEnd);

		String dateOfcurentEndw = sdf.format(dw);
		if (dateOfEvent.equals(dateOfcurentEndw) || (startTime<=timeStampBeg && endTime>=timeStampEnd) )
		{
			Wend.add(eventId);
			TextView text = (TextView)dayHeaders.findViewWithTag("Wednesday");
			text.setBackgroundResource(R.drawable.all_day_event);
			text.setClickable(true);
			text.setTag("Wednesday");
			text.setOnClickListener(handleClickOfEvenListener);

		}
		tempCal.set(year, month-1, mon_d+3, 0, 0,0);
		timeStampBeg = tempCal.getTimeInMillis();
		tempCal.set(year,month-1,mon_d+3, 23, 59,00);
		timeStampEnd = tempCal.getTimeInMillis();
		Date dth = new Date(timeStampEnd);

		String dateOfcurentEndth = sdf.format(dth);
		if (dateOfEvent.equals(dateOfcurentEndth) || (startTime<=timeStampBeg && endTime>=timeStampEnd) )
		{
			Thurs.add(eventId);
			TextView text = (TextView)dayHeaders.findViewWithTag("Thursday");
			text.setBackgroundResource(R.drawable.all_day_event);
			text.setClickable(true);
			text.setTag("Thursday");
			text.setOnClickListener(handleClickOfEvenListener);

		}
		tempCal.set(year, month-1, mon_d+4, 0, 0,0);
		timeStampBeg = tempCal.getTimeInMillis();
		tempCal.set(year,month-1,mon_d+4, 23, 59,00);
		timeStampEnd = tempCal.getTimeInMillis();
		Date dtfr = new Date(timeStampEnd);

		String dateOfcurentEndfr = sdf.format(dtfr);
		if (dateOfEvent.equals(dateOfcurentEndfr) || (startTime<=timeStampBeg && endTime>=timeStampEnd) )
		{
			Friday.add(eventId);
			TextView text = (TextView)dayHeaders.findViewWithTag("Friday");
			text.setBackgroundResource(R.drawable.all_day_event);
			text.setClickable(true);
			text.setTag("Friday");
			text.setOnClickListener(handleClickOfEvenListener);

		}


	}
	
	
	
	
	/**
	 * Lays out the Monday buttons. Each event's overlap group shares the column width side by
	 * side. A group is skipped if all its members were already placed. HashMap order decides which key
	 * reaches a group first.
	 */
	private void setWeekMonday() 
	{
		// The Monday column's buttons were added by setUpDay with the event ID as their tag.
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");

		dayColumn = (RelativeLayout)ll.findViewWithTag("Monday");
		myViews = new ArrayList<View>();

		// IDs that already belong to a laid-out group; a group made only of these IDs is skipped.
		ArrayList<String> comparedIds = new ArrayList<String>();
		for(Iterator<Map.Entry<String, RelativeLayout.LayoutParams>> entry = mondayParams.entrySet().iterator(); entry.hasNext(); ) {
			int nextLeft =0;
			Map.Entry<String, RelativeLayout.LayoutParams> pairs = entry.next();
			// The result includes the key itself whenever its end is not before its start, since
			// an interval overlaps itself.
			ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());
			// Keeps only events that have a button on Monday, because conflicts are computed
			// against every event in _eventsList, whatever its day.
			conflictIds.retainAll(mondayParams.keySet());
			// Checked before adding, so a group is laid out if at least one of its members is new.
			boolean existsIn = comparedIds.containsAll(conflictIds);
			comparedIds.addAll(conflictIds);

			// If A overlaps B and B overlaps C but A does not overlap C, in that map order, A's
			// group gives A and B half the width each. B's group then sets A, B and C to a third
			// each at 0, 100 and 200 px in a 300 px column, and C's group is skipped. The last
			// group to touch a button decides its size.
			if (!existsIn)
			{
				for (int i=0; i<conflictIds.size();i++)
				{
					// Every ID left in conflictIds has a button in this column and an entry in mondayParams.
					Button one = (Button)dayColumn.findViewWithTag(conflictIds.get(i).toString()); //Found the View
					one.setTag(conflictIds.get(i).toString());
					RelativeLayout.LayoutParams iRl = mondayParams.get(conflictIds.get(i).toString());
					// Integer division drops the remainder, so 3 events in 301 px are 100 px each
					// and 1 px is left empty on the right.
					iRl.width = actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin = nextLeft;

					nextLeft+=iRl.width;
					
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}

			}
			// The key is usually already present from addAll, so adding it again does not change
			// later containsAll checks.
			comparedIds.add(pairs.getKey().toString());
		}

	}
	/**
	 * Same grouping and width split as setWeekMonday, using tuesdayParams and the Tuesday column.
	 */
	private void setWeekTue() 
	{
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");

		dayColumn = (RelativeLayout)ll.findViewWithTag("Tuesday");
		myViews = new ArrayList<View>();

		ArrayList<String> comparedIds = new ArrayList<String>();
		for(Iterator<Map.Entry<String, RelativeLayout.LayoutParams>> entry = tuesdayParams.entrySet().iterator(); entry.hasNext(); ) {
			int nextLeft =0;
			Map.Entry<String, RelativeLayout.LayoutParams> pairs = entry.next();
			ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(tuesdayParams.keySet());
			boolean existsIn = comparedIds.containsAll(conflictIds);
			comparedIds.addAll(conflictIds);

			if (!existsIn)
			{
				for (int i=0; i<conflictIds.size();i++)
				{
					Button one = (Button)dayColumn.findViewWithTag(conflictIds.get(i).toString()); //Found the View
					one.setTag(conflictIds.get(i).toString());
					RelativeLayout.LayoutParams iRl = tuesdayParams.get(conflictIds.get(i).toString());
					iRl.width = actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin = nextLeft;
					nextLeft+=iRl.width;
					
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}

			}
			comparedIds.add(pairs.getKey().toString());
		}

	}
	/**
	 * Same grouping and width split as setWeekMonday, using wednesdayParams and the Wednesday
	 * column.
	 */
	private void setWeekWen() {
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");

		dayColumn = (RelativeLayout)ll.findViewWithTag("Wednesday");
		myViews = new ArrayList<View>();

		ArrayList<String> comparedIds = new ArrayList<String>();
		for(Iterator<Map.Entry<String, RelativeLayout.LayoutParams>> entry = wednesdayParams.entrySet().iterator(); entry.hasNext(); ) {
			int nextLeft =0;
			Map.Entry<String, RelativeLayout.LayoutParams> pairs = entry.next();
			ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(wednesdayParams.keySet());
			boolean existsIn = comparedIds.containsAll(conflictIds);
			comparedIds.addAll(conflictIds);

			if (!existsIn)
			{
				for (int i=0; i<conflictIds.size();i++)
				{
					Button one = (Button)dayColumn.findViewWithTag(conflictIds.get(i).toString()); //Found the View
					one.setTag(conflictIds.get(i).toString());
					RelativeLayout.LayoutParams iRl = wednesdayParams.get(conflictIds.get(i).toString());
					iRl.width = actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin = nextLeft;
					nextLeft+=iRl.width;
					
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}

			}
			comparedIds.add(pairs.getKey().toString());
		}

	}
	/**
	 * Same grouping and width split as setWeekMonday, using thursdayParams and the Thursday
	 * column.
	 */
	private void setWeekTH() 
	{
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");

		dayColumn = (RelativeLayout)ll.findViewWithTag("Thursday");
		myViews = new ArrayList<View>();

		ArrayList<String> comparedIds = new ArrayList<String>();
		for(Iterator<Map.Entry<String, RelativeLayout.LayoutParams>> entry = thursdayParams.entrySet().iterator(); entry.hasNext(); ) {
			int nextLeft =0;
			Map.Entry<String, RelativeLayout.LayoutParams> pairs = entry.next();
			ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(thursdayParams.keySet());
			boolean existsIn = comparedIds.containsAll(conflictIds);
			comparedIds.addAll(conflictIds);

			if (!existsIn)
			{
				for (int i=0; i<conflictIds.size();i++)
				{
					Button one = (Button)dayColumn.findViewWithTag(conflictIds.get(i).toString()); //Found the View
					one.setTag(conflictIds.get(i).toString());
					RelativeLayout.LayoutParams iRl = thursdayParams.get(conflictIds.get(i).toString());
					iRl.width = actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin = nextLeft;
					nextLeft+=iRl.width;
					
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}

			}
			comparedIds.add(pairs.getKey().toString());
		}

	}
	/**
	 * Same grouping and width split as setWeekMonday, using fridayParams and the Friday column.
	 */
	private void setWeekFr() {
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");

		dayColumn = (RelativeLayout)ll.findViewWithTag("Friday");
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dayColumn.getLayoutParams();
		myViews = new ArrayList<View>();

		ArrayList<String> comparedIds = new ArrayList<String>();
		for(Iterator<Map.Entry<String, RelativeLayout.LayoutParams>> entry = fridayParams.entrySet().iterator(); entry.hasNext(); ) {
			int nextLeft =0;
			Map.Entry<String, RelativeLayout.LayoutParams> pairs = entry.next();
			ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(fridayParams.keySet());
			boolean existsIn = comparedIds.containsAll(conflictIds);
			comparedIds.addAll(conflictIds);

			if (!existsIn)
			{
				for (int i=0; i<conflictIds.size();i++)
				{
					Button one = (Button)dayColumn.findViewWithTag(conflictIds.get(i).toString()); //Found the View
					one.setTag(conflictIds.get(i).toString());
					RelativeLayout.LayoutParams iRl = fridayParams.get(conflictIds.get(i).toString());
					iRl.width = actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin = nextLeft;
					nextLeft+=iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}

			}
			comparedIds.add(pairs.getKey().toString());
		}	
	}
	/**
	 * Returns the IDs of all events that are neither all-day nor master and whose interval
	 * overlaps the given event, including the event itself. If no timed event has that ID, both
	 * bounds stay 0, and only events spanning time 0 would match.
	 */
	public ArrayList<String> calculateTheConflicts(String idOfTheEvent)  
	{
		long startTime = 0;
		long endTime = 0;
		int i = 0;
		// Stops at the first timed event with the ID, so a repeated ID is judged by its first
		// occurrence.
		for (i=0; i<_eventsList.size(); i++)
		{
			if (_eventsList.get(i).getID().equals(idOfTheEvent) && !_eventsList.get(i).isAllDayEvent())
			{
				startTime = _eventsList.get(i).getStartTime();
				endTime = _eventsList.get(i).getEndTime();
				break; 
			}
		}
		int returnCount = 0;
		ArrayList<String> conflictedIds = new ArrayList<String>();
		// The whole list is scanned, not only this week's events; callers narrow the result with
		// retainAll against the column's keys.
		for (i=0; i<_eventsList.size(); i++)
		{
			if (!_eventsList.get(i).isAllDayEvent() && !_eventsList.get(i).isMasterEvent())
			{
				long compareAgainstTime = _eventsList.get(i).getStartTime();
				long compareAgainstTimeEnd = _eventsList.get(i).getEndTime();
				boolean returnCountb = overlap(compareAgainstTime, compareAgainstTimeEnd, startTime, endTime);
				if (returnCountb)
				{
					returnCount++;
					conflictedIds.add(_eventsList.get(i).getID());
				}
			}
		}

		return conflictedIds;
	}

	/**
	 * Closed intervals: events that only touch count as overlapping, so 09:00 to 10:00 and 10:00
	 * to 11:00 share the column side by side.
	 */
	public boolean overlap(long startTime1, long endTime1, long startTime2, long endTime2) {
		boolean value =false;
		if (endTime1 >= startTime2 && startTime1 <= endTime2) {
			value = true;
		} else {
			value = false;
		}
		return value;
	}


	/**
	 * Adds one button to the day's column. Its top comes from the row tagged timeBeg and its
	 * height from the number of half-hour slots to timeEn, and the slot times are recorded for
	 * that day. Both times must be "HH:mm" strings that match row tags.
	 */
	private void setUpDay(String day, String eventId, String timeBeg, String timeEn, boolean meeting, ArrayList<String> conflicts, boolean flag_all_day_that_changed)throws ParseException {
		
		if (timeBeg.equals(timeEn))
		{
			// A zero-length event gets half an hour, for example "09:00" to "09:30".
			timeEn = new SimpleDateFormat("HH:mm").format(new Date(GetItemDate(timeEn).getTime() + 30*60000));
		}
		
		// An event ending at 23:59 fills the grid from the "00:00" row, with an end of 23:30.
		if(flag_all_day_that_changed)
		{
			timeBeg="00:00";
			timeEn="23:30";
		}
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.viewsrel);
		// timeBeg must match an existing row tag, otherwise startSlot is null.
		View startSlot = layout.findViewWithTag(timeBeg);
		// A row tag that does not exist makes startSlot null, and this call throws.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)startSlot.getLayoutParams();

		// The row's top margin is already in pixels, so the button's top lines up with its row;
		// the +0.5 followed by truncation leaves the integer unchanged.
		int slotTop = lp.topMargin;
		DisplayMetrics metrics = mcontext.getResources().getDisplayMetrics();
		float density = metrics.density;
		int px = (int)(slotTop + 0.5);
		LinearLayout ll =  (LinearLayout)view.findViewWithTag("lineartorel");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

		// Example: 09:00 to 11:30 is 150 minutes, which is 5 slots. That gives heightDp = 150 dp, or 225
		// px at density 1.5. An end earlier in the day than the start gives a negative count. An
		// unparsable time makes minutesDiff return 0.
		// An end at midnight is read as 24:00, the end of the same day.
		if (timeEn.equals("00:00"))
			timeEn = "24:00";
		// Lenient parsing reads "24:00" as 00:00 of the next day, so 22:00 to 24:00 is 120
		// minutes, or 4 slots.
		int slotCount = (minutesDiff(GetItemDate(timeBeg), GetItemDate(timeEn)))/30;
		int slotDp = 30;
		// Converted to pixels later with applyDimension, so the height scales with screen density.
		int heightDp = slotDp*slotCount; //The height in dp, 30 for each half-hour slot

		String firstTime = timeBeg;

		// All five lists are replaced, but only the one for this event's day receives entries and
		// is stored.
		timesOfEvent= new ArrayList<String>(); //Let empty the lists
		timesOfEventt= new ArrayList<String>();
		timesOfEventw= new ArrayList<String>();
		timesOfEventth= new ArrayList<String>();
		timesOfEventf= new ArrayList<String>();

		// Day names come from an English format, so only these five exact strings draw a button.
		if (day.equals("Monday"))
		{
			hmem++;
			// Steps through 30-minute slots from the start and records each slot's end; 09:00 to
			// 10:30 records "09:30", "10:00" and "10:30". Times wrap after "23:30" to "00:00".
			for (int hoursB=0; hoursB<slotCount; hoursB++) //POUPLATE THE START TIMES...For checking the time to add margin
			{


				Date slotStart = new SimpleDateFormat("HH:mm").parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd = calendar.getTime();
				String formattedDate = new SimpleDateFormat("HH:mm").format(slotEnd);
				firstTime = formattedDate;

				timesOfEvent.add(firstTime);//Add them first to list
				eventsTime.add(formattedDate);
			}

			// For example, 150 dp at density 2.0 gives 300 px.
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			params.height = (int)heightPx;
			// eventsTime already holds the slot ends and starts of earlier Monday events, along
			// with this event's slots added just above. A start normally matches only an earlier
			// event's times.
			for (int i=0;i<eventsTime.size();i++)
			{
				if (timeBeg.equals(eventsTime.get(i)))
				{
					int k = marginValue;
					marginValue = marginValue + 15;
					equality.add(eventId.toString());
					break;
				}
			}
			dayColumn = (RelativeLayout)ll.findViewWithTag(day.toString());
			// Stored before width and topMargin are set; the map holds the same object, so those
			// later assignments are visible through it.
			mondayParams.put(eventId, params);
			// A temporary width, overwritten by setWeekMonday through mondayParams. A repeated
			// event ID on the same day replaces the earlier map entry, and findViewWithTag then
			// returns the first button with that tag.
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one = new Button(mcontext);
			one.setTag(eventId.toString());
			if (meeting)
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			else
				one.setBackgroundResource(R.drawable.background_states);
			// The top margin positions the button within the RelativeLayout column at its start
			// row.
			params.topMargin =px;
			one.setLayoutParams(params);
			dayColumn.addView(one);
			// The start is recorded after the margin check, so an event never matches its own
			// start.
			eventsTime.add(timeBeg); //Mapped with the view that is the time start
			timesOfEvent.add(timeBeg);
			// The stored list holds the slot ends followed by the start time.
			eventAndTimes.put(eventId.toString(), timesOfEvent);


		}
		else if (day.equals("Tuesday"))
		{
			// Tuesday follows the Monday steps, using the t-suffixed fields and tuesdayParams.
			hmet++;
			int k1 = 0;
			for (int hoursB=0; hoursB<slotCount; hoursB++) //POUPLATE THE START TIMES...For checking the time to add margin
			{
				Date slotStart = new SimpleDateFormat("HH:mm").parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd = calendar.getTime();
				String formattedDate = new SimpleDateFormat("HH:mm").format(slotEnd);
				firstTime = formattedDate;
				timesOfEventt.add(firstTime);
				eventsTimet.add(formattedDate);
			}

			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			params.height = (int)heightPx;
			for (int i=0;i<eventsTimet.size();i++)
			{
				if (timeBeg.equals(eventsTimet.get(i)))
				{
					int k = marginValuet;
					marginValuet = marginValuet + 15;
					equalityt.add(eventId.toString());
					break;
				}
			}
			dayColumn = (RelativeLayout)ll.findViewWithTag(day.toString());
			if (k1==0 && hmet>1)
			{

			}
			tuesdayParams.put(eventId, params);
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.topMargin =px;
			Button one = new Button(mcontext);
			one.setTag(eventId.toString());
			if (meeting)
			{
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}
			else
			{
				one.setBackgroundResource(R.drawable.background_states);
			}
			one.setLayoutParams(params);
			dayColumn.addView(one);
			eventsTimet.add(timeBeg); //Mapped with the view that is the time start
			timesOfEventt.add(timeBeg);
			eventAndTimest.put(eventId.toString(), timesOfEventt);
		}
		else if (day.equals("Wednesday"))
		{
			// Wednesday follows the same steps, using the w-suffixed fields and wednesdayParams.
			hmew++;
			int k1 = 0;
			for (int hoursB=0; hoursB<slotCount; hoursB++) //POUPLATE THE START TIMES...For checking the time to add margin
			{
				Date slotStart = new SimpleDateFormat("HH:mm").parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd = calendar.getTime();
				String formattedDate = new SimpleDateFormat("HH:mm").format(slotEnd);
				firstTime = formattedDate;
				timesOfEventw.add(firstTime);
				eventsTimew.add(formattedDate);
			}

			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			params.height = (int)heightPx;
			for (int i=0;i<eventsTimew.size();i++)
			{
				if (timeBeg.equals(eventsTimew.get(i)))
				{
					int k = marginValuew;
					marginValuew = marginValuew + 15;
					equalityw.add(eventId.toString());
					break;
				}
			}
			dayColumn = (RelativeLayout)ll.findViewWithTag(day.toString());
			if (k1==0 && hmew>1)
			{

			}
			wednesdayParams.put(eventId, params);
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one = new Button(mcontext);
			if (meeting)
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			else
				one.setBackgroundResource(R.drawable.background_states);
			one.setTag(eventId.toString());
			params.topMargin =px;
			one.setLayoutParams(params);
			dayColumn.addView(one);
			eventsTimew.add(timeBeg); //Mapped with the view that is the time start
			timesOfEvent.add(timeBeg);
			eventAndTimesw.put(eventId.toString(), timesOfEventw);
		}
		else if (day.equals("Thursday"))
		{
			// Thursday follows the same steps, using the th-suffixed fields and thursdayParams.
			hmeth++;
			int k1 = 0;
			for (int hoursB=0; hoursB<slotCount; hoursB++) //POUPLATE THE START TIMES...For checking the time to add margin
			{
				Date slotStart = new SimpleDateFormat("HH:mm").parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd = calendar.getTime();
				String formattedDate = new SimpleDateFormat("HH:mm").format(slotEnd);
				firstTime = formattedDate;
				timesOfEventth.add(firstTime);
				eventsTimeth.add(formattedDate);
			}

			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			params.height = (int)heightPx;
			// check ends up true only when eventsTimeth has entries and none of them equals the
			// start.
			boolean check = false;
			for (int i=0;i<eventsTimeth.size();i++)
			{
				if (timeBeg.equals(eventsTimeth.get(i)))
				{
					int k = marginValueth;
					marginValueth = marginValueth + 15;
					equalityth.add(eventId.toString());
					check = false;
					break;
				}
				else
				{
					check = true;
				}
			}
			// Unlike the other days, Thursday sets its margin counter back to 0 whenever a start
			// matches no recorded time.
			if (check)
			{
				marginValueth = 0;
			}
			dayColumn = (RelativeLayout)ll.findViewWithTag(day.toString());
			if (k1==0 && hmeth>1)
			{

			}
			thursdayParams.put(eventId, params);
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.topMargin =px;
			Button one = new Button(mcontext);
			one.setTag(eventId.toString());
			if (meeting)
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			else
				one.setBackgroundResource(R.drawable.background_states);
			one.setLayoutParams(params);
			dayColumn.addView(one);
			eventsTimeth.add(timeBeg); //Mapped with the view that is the time start
			timesOfEventth.add(timeBeg);
			eventAndTimesth.put(eventId.toString(), timesOfEventth);
		}
		else if (day.equals("Friday"))
		{
			// Friday follows the same steps, using the f-suffixed fields and fridayParams.
			hmef++;
			int k1 = 0;
			for (int hoursB=0; hoursB<slotCount; hoursB++) //POUPLATE THE START TIMES...For checking the time to add margin
			{
				Date slotStart = new SimpleDateFormat("HH:mm").parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd = calendar.getTime();
				String formattedDate = new SimpleDateFormat("HH:mm").format(slotEnd);
				firstTime = formattedDate;
				timesOfEventf.add(firstTime);
				eventsTimef.add(formattedDate);
			}

			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			params.height = (int)heightPx;
			if (k1==0 && hmef>1)
			{

			}
			for (int i=0;i<eventsTimef.size();i++)
			{
				if (timeBeg.equals(eventsTimef.get(i)))
				{
					int k = marginValuef;
					marginValuef = marginValuef + 15;
					equalityf.add(eventId.toString());
					break;
				}
			}
			dayColumn = (RelativeLayout)ll.findViewWithTag(day.toString());
			fridayParams.put(eventId, params);
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one = new Button(mcontext);
			one.setTag(eventId.toString());
			params.topMargin =px;
			one.setLayoutParams(params);
			if (meeting)
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			else
				one.setBackgroundResource(R.drawable.background_states);
			dayColumn.addView(one);
			eventsTimef.add(timeBeg); //Mapped with the view that is the time start
			timesOfEventf.add(timeBeg);
			eventAndTimesf.put(eventId.toString(), timesOfEventf);
		}
	}
				
	/**
	 * Parses an "HH:mm" string into a Date on the formatter's default day in the default zone, so
	 * only the time of day is meaningful. An unparsable string returns null.
	 */
	private Date GetItemDate(String date) {
		  Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		  SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		  format.setCalendar(cal);
		  Date slotStart = null;
		  try {
		   // The formatter is lenient by default, so "24:00" is accepted and rolls into the next
		   // day.
		   slotStart = format.parse(date);
		  } catch (ParseException e) {}

		  return slotStart;
		 }
	
	
	
	
	 /**
	  * Whole minutes from the first date to the second; a null on either side gives 0.
	  */
	 public static int minutesDiff(Date earlierDate, Date laterDate)
	    {
	        if( earlierDate == null || laterDate == null ) return 0;

	        // Each time is truncated to whole minutes before subtracting, so 09:00 and 11:30 give
	        // 150, and a second date earlier than the first gives a negative result.
	        return (int)((laterDate.getTime()/60000) - (earlierDate.getTime()/60000));
	    }
}
