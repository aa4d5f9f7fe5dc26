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
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;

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
import java.util.Map.Entry;
import java.util.TimeZone;

/**
 * The fragment that represents one week of the main
 * fragment view pager.
 *
 */
public class WeekFragment extends Fragment{

	/* The fragment singleton instance */
	private static WeekFragment instance = null;

	/** The week number related to this fragment */
	private int WeekNumberToInsert;

	/** The year number related to this fragment */
	private int YearNumberToInsert;

	/** Number of monday */
	private int mon_d;

	/** Number of tuesday */
	private int tue_d;

	/** Number of wednesday */
	private int wed_d;

	/** Number of thursday */
	private int thu_d;

	/** Number of friday */
	private int frid_d;

	/** Number of saturday */
	private int satur_d;

	/** Number of sunday */
	private int sund_d;

	/** The listener for selecting day events */
	private OnDayListenner dayListenner;

	/** The view */
	View view;
	
	/**
	 * This is the width in pixels of the Monday column, measured after layout. It is used for all
	 * seven columns.
	 */
	int actualWidthOfLayout;

	/** The scroll view */
	ScrollView scroll;

	/** actual position of the scroll view */
	float posScroll;

	/** The Actual Context */
	Context mcontext;

	/** The day column layout currently being filled */
	RelativeLayout dayColumn;

	/** The array of the calendar events */
	ArrayList<EventData> _eventsList;

	/** The Monday Mapped*/
	Map<String,LayoutParams> mondayParams=new HashMap<String, LayoutParams>();

	/** The Monday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimes=new HashMap<String, ArrayList<String>>();

	/** The Monday Mapped Events and List Check */
	ArrayList<String> equality=new ArrayList<String>();

	/** The Tuesday Mapped Events and List Check */
	ArrayList<String> equalityt=new ArrayList<String>();

	/** The wednesday Mapped Events and List Check */
	ArrayList<String> equalityw=new ArrayList<String>();

	/** The thursday Mapped Events and List Check */
	ArrayList<String> equalityth=new ArrayList<String>();

	/** The friday Mapped Events and List Check */
	ArrayList<String> equalityf=new ArrayList<String>();

	/** The monday events Times with and their ID's */
	ArrayList<String> eventsTime=new ArrayList<String>();

	ArrayList<View> myViews;

	/** The Thuesday Mapped*/
	Map<String,LayoutParams> tuesdayParams=new HashMap<String, LayoutParams>();

	/** The Tuesday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimest=new HashMap<String, ArrayList<String>>();

	/** The Tuesday events Times with and their ID's */
	ArrayList<String> eventsTimet=new ArrayList<String>();

	/** The Wednesday Mapped*/
	Map<String,LayoutParams> wednesdayParams=new HashMap<String, LayoutParams>();

	/** The Wednesday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimesw=new HashMap<String, ArrayList<String>>();

	/** The Wednesdayes events Times with and their ID's */
	ArrayList<String> eventsTimew=new ArrayList<String>();

	/** The Thursday Mapped*/
	Map<String,LayoutParams> thursdayParams=new HashMap<String, LayoutParams>();

	/** The Thursday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimesth=new HashMap<String, ArrayList<String>>();

	/** The Thursday events Times with and their ID's */
	ArrayList<String> eventsTimeth=new ArrayList<String>();

	/** The Friday Mapped*/
	Map<String,LayoutParams> fridayParams=new HashMap<String, LayoutParams>();

	/** The Friday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimesf=new HashMap<String, ArrayList<String>>();

	/** The Friday events Times with and their ID's */
	ArrayList<String> eventsTimef=new ArrayList<String>();

	/** The Saturday Mapped*/
	Map<String,LayoutParams> saturdayParams=new HashMap<String, LayoutParams>();

	/** The Saturday Mapped Events And Times*/
	Map<String,ArrayList<String>> eventAndTimessat=new HashMap<String, ArrayList<String>>();

	/** The Saturday Mapped Events and List Check Sat */
	ArrayList<String> equalitysat=new ArrayList<String>();

	/** The Saturday events Times with and their ID's Sat */
	ArrayList<String> eventsTimesat=new ArrayList<String>();

	/** The Sunday Mapped*/
	Map<String,LayoutParams> sundayParams=new HashMap<String, LayoutParams>();

	/** The Sunday Mapped Sunday Events And Times*/
	Map<String,ArrayList<String>> eventAndTimesun=new HashMap<String, ArrayList<String>>();

	/** The Sunday Mapped Events and List Check Sun */
	ArrayList<String> equalitysun=new ArrayList<String>();

	/** The Sunday events Times with and their ID's Sun */
	ArrayList<String> eventsTimesun=new ArrayList<String>();

	/** The All Mapped Events and it's Days */
	Map<String,ArrayList<String>> alldays=new HashMap<String, ArrayList<String>>();

	/** The all-day event IDs of each day */
	ArrayList<String> Monday=new ArrayList<String>();
	ArrayList<String> Tusday=new ArrayList<String>();
	ArrayList<String> Wend=new ArrayList<String>();
	ArrayList<String> Thurs=new ArrayList<String>();
	ArrayList<String> Friday=new ArrayList<String>();
	ArrayList<String> Saturd=new ArrayList<String>();
	ArrayList<String> Sunday=new ArrayList<String>();

	/** The TextView being set */
	TextView txt;

	String check = null;

	/** The SimpleDateFormat */
	SimpleDateFormat sdf;

	/** The Time Stamp from start */
	long timeStampBeg;

	/** The Time Stamp from End */
	long timeStampEnd;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEvent;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventt;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventw;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventth;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventf;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventsat;

	/** The Strings Of The Time Of The Event */
	ArrayList<String> timesOfEventsun;

	/**
	 * The class constructor
	 */
	public WeekFragment() {
	}

	/**
	 * The create fragment.
	 *
	 * @param title The fragment title.
	 * @return The created instance of the view pager.
	 */
	public static WeekFragment newInstance(String title) {
		// The title must be "week-year", for example "12-2015". onCreateView splits it on "-" and
		// parses both parts as ints, and a non-numeric part throws NumberFormatException.
		WeekFragment pageFragment = new WeekFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		pageFragment.setArguments(bundle);

		// Only the first fragment created is kept as the shared instance, and later calls do not
		// replace it.
		if (instance == null) {
			instance = pageFragment;
		}

		return pageFragment;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Once laid out, fill the week and scroll to the start of the day
		RelativeLayout rll=(RelativeLayout) view.findViewById(R.id.viewsrel);
		final TextView starting=(TextView) rll.findViewWithTag("weekmondaystart"); 
		ViewTreeObserver vto = starting.getViewTreeObserver(); 
		// Building the week needs measured views. The Monday column's width is 0 until the first
		// layout pass is done.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
				dayColumn=(RelativeLayout) ll.findViewWithTag("Monday");
				// The Monday column's width is used as the width of every day column when
				// overlapping events are split.
				actualWidthOfLayout=dayColumn.getWidth();
				// This must run after the width is read, because the width pass inside it divides
				// this value.
				getStartEndOFWeek(weekN,year,view,mcontext);
				
				// This is posted so the scroll runs after the layout that the rebuilt week
				// triggers. It brings the bottom of the "weekmondaystart" label to the top, unless
				// a saved position was restored.
				scroll.post(new Runnable() { 

					@Override 
					public void run() { 
						int height = starting.getBottom(); 
						if (posScroll == 0)
							scroll.smoothScrollTo(0, height); 
					} 
				}); 

				// The listener is removed after the first pass, so later layouts don't rebuild the
				// week again.
				starting.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			} 
		}); 

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnDayListenner. Otherwise attaching fails with a
			// ClassCastException that names the activity.
			dayListenner = (OnDayListenner) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnDayListenner");
		}
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		// The vertical scroll offset is saved under "x". onCreateView reads it back.
		float scrollY=scroll.getScrollY();
		outState.putFloat("x", scrollY);
	}


	/** The week number related to this fragment */
	Integer weekN;

	/** The year number related to this fragment */
	Integer year;

	/** The month number related to this fragment */
	Integer month;

	/**
	 * It provides the instance.
	 *
	 * @return The instance of the fragment.
	 */
	public static WeekFragment getInstance() {
		// This returns the first fragment from newInstance. If none exists yet, it creates a
		// fragment without arguments, which onCreateView cannot parse.
		if (instance == null) {
			instance = new WeekFragment();
		}
		return instance;
	}

	/**
	 * Resets the scroll position before the fragment is created.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		posScroll = 0;
		super.onCreate(savedInstanceState);
	}

	/**
	 * The method that is called to create the view of the fragment. 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get the view
		view = inflater.inflate(R.layout.secondfragment, container, false);
		mcontext=getActivity();

		// Get the scroll view in order to handle it's scrolls
		scroll = (ScrollView) view.findViewById(R.id.scrollView1);
		String linformation_to_handle=getArguments().getString("title");
		String[] splited = linformation_to_handle.split("-"); 

		weekN = Integer.parseInt(splited[0]);
		if(weekN==0){
			weekN=weekN;
		}
		year = Integer.parseInt(splited[1]);                


		Time today = new Time(Time.getCurrentTimezone());  	//Time Object
		today.setToNow();

		if (savedInstanceState != null){
			// A saved value of 0 leaves posScroll at the 0 set in onCreate.
			float savedScroll=savedInstanceState.getFloat("x");
			if(savedScroll!=0){
				posScroll = savedScroll;
			}
		}

		//Set the position to the actual scroll position after resume or onStart of the application.
		scroll.post(new Runnable() {  
			@Override  
			public void run() {  
				// This is posted so it runs once the scroll view is laid out. The saved offset is
				// used for both x and y.
				scroll.scrollTo((int)posScroll, (int) posScroll);  
			}  
		});


		/** Scale View Methods handle the view of the scaling of the WeekFragment. */
		ZoomView viewzoom=new ZoomView(mcontext);
		LinearLayout lll=(LinearLayout) view.findViewById(R.id.lineartop);
		viewzoom.addView(lll);

		// The ZoomView is returned as the fragment's root, while the view field still holds the
		// inflated layout that all tag lookups use.
		return	viewzoom;
	}

	/**
	 * Get the dates of each day(Monday->Sunday) of the week and set up the days.
	 * @param enterWeek The week number.
	 * @param enterYear The year number.
	 * @param v Current view
	 * @param context Current context
	 */
	public void getStartEndOFWeek(int enterWeek,int enterYear,View v,Context context){
		// The arguments are used only when the fields have not been set by onCreateView yet.
		if(view==null||mcontext==null){
			view=v;
			mcontext=context;
		}
		// clear() drops the current time first, so only the week, year and weekday fields decide
		// the result.
		Calendar calendar = Calendar.getInstance();
		// reset calendar
		calendar.clear();

		// specify all days
		calendar.set(Calendar.WEEK_OF_YEAR,enterWeek);
		calendar.set(Calendar.YEAR,enterYear);
		// With Sunday as the first day, each DAY_OF_WEEK set below resolves inside the
		// Sunday-to-Saturday week, so sun is the day before mon. Week numbering still follows the
		// default locale's calendar.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);

		// Sunday
		calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
		int sun=calendar.get(Calendar.DAY_OF_MONTH);

		// Saturday
		calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
		int sat=calendar.get(Calendar.DAY_OF_MONTH);


		// Get friday
		calendar.set(Calendar.DAY_OF_WEEK,Calendar.FRIDAY);
		int friday=calendar.get(Calendar.DAY_OF_MONTH);


		// Get thursday

		calendar.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
		int thu=calendar.get(Calendar.DAY_OF_MONTH);

		// Get wednesday

		calendar.set(Calendar.DAY_OF_WEEK,Calendar.WEDNESDAY);
		int wed=calendar.get(Calendar.DAY_OF_MONTH);

		// Get tuesday

		calendar.set(Calendar.DAY_OF_WEEK,Calendar.TUESDAY);
		int tue=calendar.get(Calendar.DAY_OF_MONTH);

		// Get Monday

		calendar.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		int mon=calendar.get(Calendar.DAY_OF_MONTH);

		/******* PUBLIC VARIABLES ********/
		WeekNumberToInsert=enterWeek;
		YearNumberToInsert=enterYear;

		mon_d=mon;
		tue_d=tue;
		wed_d=wed;
		thu_d=thu;
		frid_d=friday;
		satur_d=sat;
		sund_d=sun;

		// The month is worked out on a GMT calendar that starts weeks on Monday and is stored in
		// month for setUpAllDayEvent.
		Calendar aGMTCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		aGMTCalendar.clear();
		aGMTCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		aGMTCalendar.set(Calendar.WEEK_OF_YEAR, enterWeek);
		aGMTCalendar.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		aGMTCalendar.set(Calendar.YEAR,enterYear);
		// Calendar.MONTH is 0-based, and the +1 matches monthName, whose index 0 is a placeholder.
		int monthGMT=aGMTCalendar.get(Calendar.MONTH)+1;

		/******* PUBLIC VARIABLES ********/
		month=monthGMT;

		setCurentDateToTheWeek(mon,tue,wed,thu,friday,sat,sun,monthGMT,enterWeek,enterYear);

	}

	/**
	 * Setting the name of the month and the related dates of the current week.
	 * @param mon Monday date
	 * @param tue Tuesday Date
	 * @param wed Wednesday Date
	 * @param thu Thursday Date
	 * @param friday Friday Date
	 * @param sat Saturday Date
	 * @param sun Sunday Date
	 * @param monthGMT Current month number
	 * @param enterWeek Current week number
	 * @param enterYear Current Year
	 * 
	 */
	private void setCurentDateToTheWeek(int mon, int tue, int wed, int thu,
			int friday, int sat, int sun, int monthGMT, int enterWeek,
			int enterYear) {
		Integer daySelected=0;
		// look for our view by it's id
		RelativeLayout rl=(RelativeLayout) view.findViewWithTag("rl");
		LinearLayout dayHeaders = (LinearLayout) rl.findViewWithTag("ll");

		// Index 0 is filler so that months 1 to 12 index the array directly.
		String monthName[] = {"Default-0-NotUsed","January", "February",
				"March", "April", "May", "June", "July", "August", "September",
				"October", "November",
				"December"};
		String dayOfTheWeek;
		dayOfTheWeek="Mon";
		txt=(TextView) dayHeaders.findViewWithTag("Monday");
		// Each header shows the short day name above the day of month, for example "Mon\n14".
		txt.setText(dayOfTheWeek.toString()+"\n"+mon);
		dayOfTheWeek="Tue";
		txt=(TextView) dayHeaders.findViewWithTag("Tuesday");
		txt.setText(dayOfTheWeek.toString()+"\n"+tue);
		dayOfTheWeek="Wed";
		txt=(TextView) dayHeaders.findViewWithTag("Wednesday");
		txt.setText(dayOfTheWeek.toString()+"\n"+wed);
		dayOfTheWeek="Thu";
		txt=(TextView) dayHeaders.findViewWithTag("Thursday");
		txt.setText(dayOfTheWeek.toString()+"\n"+thu);
		dayOfTheWeek="Fri";
		txt=(TextView) dayHeaders.findViewWithTag("Friday");
		txt.setText(dayOfTheWeek.toString()+"\n"+friday);
		dayOfTheWeek="Sat";
		txt=(TextView) dayHeaders.findViewWithTag("Saturday");
		txt.setText(dayOfTheWeek.toString()+"\n"+sat);
		dayOfTheWeek="Sun";
		txt=(TextView) dayHeaders.findViewWithTag("Sunday");
		txt.setText(dayOfTheWeek.toString()+"\n"+sun);

		LinearLayout ll=(LinearLayout) view.findViewWithTag("000000-00");
		txt=(TextView) ll.findViewWithTag("monthrepre");
		txt.setText(monthName[monthGMT]+"  "+enterYear);


		setTheWeeKInitial(enterYear);

	}

	/**
	 * These are per-day counters. They go back to 0 on every rebuild, and setUpDay adds 15 when an
	 * event's start time is already taken on that day.
	 */
	int marginValue = 0;
	int marginValuet = 0;
	int marginValueth = 0;
	int marginValuew = 0;
	int marginValuef = 0;
	int marginValuesat = 0;
	int marginValuesun = 0;
	
	/**
	 * Clears the week and lays out the events that fall in it.
	 * @param year Current Year
	 */
	public void setTheWeeKInitial(int year){

		// The events are read again on every rebuild, and all day columns, headers, counters and
		// maps are cleared first. Without this, a second call would add duplicate buttons and
		// all-day ids.
		_eventsList = CalendarArray.getInstance();

		/** Clear all Events and lists */
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Monday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Tuesday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Wednesday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Thursday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Friday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Saturday"); 
		dayColumn.removeAllViews();
		dayColumn=(RelativeLayout) ll.findViewWithTag("Sunday"); 
		dayColumn.removeAllViews();
		resetAllDays();
		marginValue = 0;
		marginValuet = 0;
		marginValueth = 0;
		marginValuew = 0;
		marginValuef = 0;
		marginValuesat = 0;
		marginValuesun = 0;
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
		saturdayParams.clear();
		eventAndTimessat.clear();
		equalitysat.clear();
		eventsTimesat.clear();
		sundayParams.clear();
		eventAndTimesun.clear();
		equalitysun.clear();
		eventsTimesun.clear();
		alldays.clear();
		Monday.clear();
		Tusday.clear();
		Wend.clear();
		Thurs.clear();
		Friday.clear();
		Saturd.clear();
		Sunday.clear();
		// Get all the array of the Events
		for(int i=0;i< _eventsList.size();i++){
			// This flag is per event. It is set only when the event's end is exactly 23:59.
			boolean flag_all_day_that_changed = false;
			long timeS=_eventsList.get(i).getStartTime();
			long timeEnd=_eventsList.get(i).getEndTime();
			Date d = new Date(timeS);
			Date dEnd = new Date(timeEnd);
			String weekNoStart=DateTimeFormatter.getInstance().formatDateTime(d.getTime(), 10);
			String weekNoEnd=DateTimeFormatter.getInstance().formatDateTime(dEnd.getTime(), 10);
			Locale english = new Locale("en", "US"); 
			// English day names are used whatever the device language, because every later branch
			// compares against "Monday" to "Sunday".
			sdf = new SimpleDateFormat("EEEE",english);
			String day = sdf.format(d);
			String weekC=Integer.toString(WeekNumberToInsert);
			int yearStart=Integer.parseInt(DateTimeFormatter.getInstance().formatDateTime(d.getTime(), 12));
			int startWeekNo=Integer.parseInt(weekNoStart);
			int endWeekNo=Integer.parseInt(weekNoEnd);

			// A start on a Sunday counts as one week later, whether the week number is the
			// previous week or this one, so Sunday events move to the week whose Sunday column
			// comes last.
			if(day.equals("Sunday")&&startWeekNo==(WeekNumberToInsert-1)){
				startWeekNo=startWeekNo+1;
				weekNoStart=Integer.toString(startWeekNo);
			}else if(day.equals("Sunday")&&startWeekNo==WeekNumberToInsert){
				startWeekNo=startWeekNo+1;
				weekNoStart=Integer.toString(startWeekNo);
			}

			// && binds tighter than ||. An event is kept when it starts in this week of this year,
			// or when it starts in this year and its start and end weeks enclose this week, so
			// events spanning several weeks appear in every week they cover.
			if(weekNoStart.equals(weekC)&&yearStart==year||startWeekNo<=WeekNumberToInsert&&yearStart==year&&endWeekNo>=WeekNumberToInsert){
				Date date = new Date(timeS);
				Format formatHour = new SimpleDateFormat("kk");
				Format formatMinute = new SimpleDateFormat("mm");
				String Time=formatHour.format(date).toString()+":00";
				String Miniute="";
				String TimeWithoutMin=formatHour.format(date).toString();
				int min=Integer.parseInt(formatMinute.format(date).toString());
				// Start minutes are rounded to a half-hour slot. Under 30 gives :00, exactly 30
				// gives :30, and over 30 moves to the next hour at :00. For example, 09:17 becomes
				// 09:00, 09:30 stays 09:30 and 09:45 becomes 10:00.
				if(min<30) {
					Miniute="00";
				}else if(min>30) {
					Miniute="00";
					int hour=Integer.parseInt(TimeWithoutMin);
					// The "kk" pattern numbers hours 1 to 24, so the midnight hour formats as 24.
					// That hour is treated as 0 before adding one, so 24:45 becomes 01:00.
					if(hour==24)hour=0;
					hour=hour+1;
					String hourText=Integer.toString(hour);
					if(hourText.length()==1){
						hourText="0"+hourText;
					}
					TimeWithoutMin=hourText;
				}else{
					Miniute="30";
				}
				// The hour "24" can come from "kk" at midnight or from 23 plus one. It is shown as
				// "00", so 00:10 and 23:45 both start at 00:00.
				if(TimeWithoutMin.equals("24")){
					TimeWithoutMin="00";
				}
				Time=TimeWithoutMin+":"+Miniute;
				/** END TIME */

				long timeOfTheEventEnd=_eventsList.get(i).getEndTime();
				Date dateEnd = new Date(timeOfTheEventEnd);
				Format formatHourEnd = new SimpleDateFormat("kk");
				Format formatMinuteEnd = new SimpleDateFormat("mm");
				String TimeWithSecEnd=formatHourEnd.format(dateEnd).toString()+":00";
				String TimeWithoutMinEnd=formatHourEnd.format(dateEnd).toString();
				String MiniuteEnd=formatMinuteEnd.format(dateEnd).toString();
				int minEnd=Integer.parseInt(MiniuteEnd);
				// An end at exactly 23:59 is checked before rounding, because rounding would turn
				// it into 00:00. The flag lets setUpDay stretch the event over the whole day.
				if(TimeWithoutMinEnd.equals("23")&& MiniuteEnd.equals("59")) {
					flag_all_day_that_changed = true;
				}
				if(TimeWithSecEnd.equals("24:00")){
				}
				// End times use the same half-hour rounding as start times. For example, 10:40
				// becomes 11:00 and 10:20 becomes 10:00.
				if(minEnd<30) {
					MiniuteEnd="00";
				}else if(minEnd>30) {
					MiniuteEnd="00";
					int hour=Integer.parseInt(TimeWithoutMinEnd);
					if(hour==24)hour=0;
					hour=hour+1;
					String hourText=Integer.toString(hour);
					if(hourText.length()==1){
						hourText="0"+hourText;
					}
					TimeWithoutMinEnd=hourText;
				}else{
					MiniuteEnd="30";
				}
				// An hour of "24" reached by rounding up from 23 stays "24:00", the end of the day.
				// An end on a later day than the start is also drawn to the end of the day.
				if(TimeWithoutMinEnd.equals("24")&&minEnd<=30){
					TimeWithoutMinEnd="00";
				}
				if(!new SimpleDateFormat("yyyyMMdd").format(dateEnd).equals(new SimpleDateFormat("yyyyMMdd").format(date))){
					TimeWithoutMinEnd="24";
					MiniuteEnd="00";
				}
				// Set the end time of the event
				TimeWithSecEnd=TimeWithoutMinEnd+":"+MiniuteEnd;
				try {
					// All-day events only mark the day headers and get no button in the grid.
					// Master events are skipped in both branches.
					if (Time.equals("24:00")&& TimeWithSecEnd.equals("24:00") || _eventsList.get(i).isAllDayEvent()){
						long timeE=_eventsList.get(i).getEndTime();
						if(!_eventsList.get(i).isMasterEvent())
						setUpAllDayEvent(_eventsList.get(i).getID(),day,timeS,timeE);
					}else{
						// Non All_Day
						if(!_eventsList.get(i).isMasterEvent())
						setUpDay(day,_eventsList.get(i).getID(),Time,TimeWithSecEnd, _eventsList.get(i).isMeeting(), new ArrayList<>(_eventsList.get(i).getConflictIds()), flag_all_day_that_changed, _eventsList.get(i).getTitle());
					}
				} catch (ParseException e) {
					// A parse failure skips only this event, and the loop goes on with the rest.
					e.printStackTrace();
				}
			}
		}
		// Set the Monday
		setWeekMonday();
		// Set the Tuesday
		setWeekTue();
		// Set the Wednesday
		setWeekWen();
		// Set the Thursday
		setWeekTH();
		// Set the Friday
		setWeekFr();
		// Set the Saturday
		setWeekSat();
		// Set the Sunday
		setWeekSun();

		// Set the All Days for the list of Events
		setTheAlldaysFinally();
	}

	/**
	 * For the all_day Events set the mapping of all days.
	 * 
	 * 
	 */
	private void setTheAlldaysFinally() {
		//Adding the List to the Map of the Arraylist for the Dialog box that contains the all_day Events
		alldays.put("Monday", Monday);
		// alldays holds these same list objects, so clearing them at the start of a rebuild also
		// empties the lists the dialog reads.
		alldays.put("Tuesday", Tusday);
		alldays.put("Wednesday", Wend);
		alldays.put("Thursday", Thurs);
		alldays.put("Friday", Friday);
		alldays.put("Saturday", Saturd);
		alldays.put("Sunday", Sunday);	
	}

	/**
	 * For the all_day Events reset the day headers of all the days.
	 * 
	 * 
	 */
	private void resetAllDays() {
		RelativeLayout rl=(RelativeLayout) view.findViewWithTag("rl");
		LinearLayout dayHeaders = (LinearLayout) rl.findViewWithTag("ll");
		TextView mondayHeader=(TextView) dayHeaders.findViewWithTag("Monday");
		mondayHeader.setBackgroundResource(0);

		TextView tuesdayHeader=(TextView) dayHeaders.findViewWithTag("Tuesday");
		tuesdayHeader.setBackgroundResource(0);

		TextView wednesdayHeader=(TextView) dayHeaders.findViewWithTag("Wednesday");
		wednesdayHeader.setBackgroundResource(0);

		TextView thursdayHeader=(TextView) dayHeaders.findViewWithTag("Thursday");
		thursdayHeader.setBackgroundResource(0);

		TextView fridayHeader=(TextView) dayHeaders.findViewWithTag("Friday");
		fridayHeader.setBackgroundResource(0);

		TextView saturdayHeader=(TextView) dayHeaders.findViewWithTag("Saturday");
		saturdayHeader.setBackgroundResource(0);

		TextView sundayHeader=(TextView) dayHeaders.findViewWithTag("Sunday");
		sundayHeader.setBackgroundResource(0);
	}

	/**
	 * For the all_day Events mark the days they cover so their headers open the related Dialog box.
	 * @param id - ID of the event.
	 * @param day - The current Day.
	 * @param startTime - The starting time.
	 * @param endTime - The ending Time.
	 * 
	 */
	private void setUpAllDayEvent(String id,String day,long startTime,long endTime){
		sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date dofEvent = new Date(endTime);
		String dateOfEvent = sdf.format(dofEvent);

		RelativeLayout ll=(RelativeLayout) view.findViewWithTag("rl"); 
		LinearLayout dayHeaders = (LinearLayout) ll.findViewWithTag("ll");
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, while month holds the 1-based value, hence month-1. Each
		// day's bounds are 00:00 and 23:59 in the default time zone, built from month and the
		// stored day of month.
		calendar.set(year, month-1,mon_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1,mon_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date d = new Date(timeStampEnd);
		String dateOfcurentEnd = sdf.format(d);
		// A day is marked when the event ends on that date or covers the whole day from 00:00 to
		// 23:59.
		if (dateOfEvent.equals(dateOfcurentEnd)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Monday.add(id);
			TextView mondayHeader=(TextView) dayHeaders.findViewWithTag("Monday");
			mondayHeader.setBackgroundResource(R.drawable.all_day_event);
			mondayHeader.setClickable(true);
			// The header's tag is set back to the day name, which the click listener uses to pick
			// the day's all-day list.
			mondayHeader.setTag("Monday");
			mondayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1+(tue_d<mon_d?1:0),tue_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1+(tue_d<mon_d?1:0),tue_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dT = new Date(timeStampEnd);
		String dateOfcurentEndT= sdf.format(dT);
		if (dateOfEvent.equals(dateOfcurentEndT)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Tusday.add(id);
			TextView tuesdayHeader=(TextView) dayHeaders.findViewWithTag("Tuesday");
			tuesdayHeader.setBackgroundResource(R.drawable.all_day_event);
			tuesdayHeader.setClickable(true);
			tuesdayHeader.setTag("Tuesday");
			tuesdayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1+(wed_d<mon_d?1:0),wed_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1+(wed_d<mon_d?1:0),wed_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dw = new Date(timeStampEnd);
		String dateOfcurentEndw= sdf.format(dw);
		if (dateOfEvent.equals(dateOfcurentEndw)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Wend.add(id);
			TextView wednesdayHeader=(TextView) dayHeaders.findViewWithTag("Wednesday");
			wednesdayHeader.setBackgroundResource(R.drawable.all_day_event);
			wednesdayHeader.setClickable(true);
			wednesdayHeader.setTag("Wednesday");
			wednesdayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1+(thu_d<mon_d?1:0),thu_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1+(thu_d<mon_d?1:0),thu_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dth = new Date(timeStampEnd);
		String dateOfcurentEndth = sdf.format(dth);
		if (dateOfEvent.equals(dateOfcurentEndth)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Thurs.add(id);
			TextView thursdayHeader=(TextView) dayHeaders.findViewWithTag("Thursday");
			thursdayHeader.setBackgroundResource(R.drawable.all_day_event);
			thursdayHeader.setClickable(true);
			thursdayHeader.setTag("Thursday");
			thursdayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1+(frid_d<mon_d?1:0),frid_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1+(frid_d<mon_d?1:0),frid_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dtfr = new Date(timeStampEnd);
		String dateOfcurentEndfr = sdf.format(dtfr);
		if (dateOfEvent.equals(dateOfcurentEndfr)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Friday.add(id);
			TextView fridayHeader=(TextView) dayHeaders.findViewWithTag("Friday");
			fridayHeader.setBackgroundResource(R.drawable.all_day_event);
			fridayHeader.setClickable(true);
			fridayHeader.setTag("Friday");
			fridayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1+(satur_d<mon_d?1:0),satur_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1+(satur_d<mon_d?1:0),satur_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dtsat = new Date(timeStampEnd);
		String dateOfcurentEndsat = sdf.format(dtsat);
		if (dateOfEvent.equals(dateOfcurentEndsat)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Saturd.add(id);
			TextView saturdayHeader=(TextView) dayHeaders.findViewWithTag("Saturday");
			saturdayHeader.setBackgroundResource(R.drawable.all_day_event);
			saturdayHeader.setClickable(true);
			saturdayHeader.setTag("Saturday");
			saturdayHeader.setOnClickListener(handleClickOfEvenListener);
		}
		calendar.set(year, month-1-(sund_d>mon_d?1:0),sund_d, 0,0,0);
		timeStampBeg=calendar.getTimeInMillis();
		calendar.set(year, month-1-(sund_d>mon_d?1:0),sund_d, 23,59,0);
		timeStampEnd=calendar.getTimeInMillis();
		Date dsu = new Date(timeStampEnd);
		String dateOfcurentEndsu = sdf.format(dsu);
		if (dateOfEvent.equals(dateOfcurentEndsu)||startTime<= timeStampBeg && endTime >= timeStampEnd){
			Sunday.add(id);
			TextView sundayHeader=(TextView) dayHeaders.findViewWithTag("Sunday");
			sundayHeader.setBackgroundResource(R.drawable.all_day_event);
			sundayHeader.setClickable(true);
			sundayHeader.setTag("Sunday");
			sundayHeader.setOnClickListener(handleClickOfEvenListener);
		}
	}
	
	/* Set The Relative layout Sunday */
	private void setWeekSun(){
		/** Put the layoutParams to the relative layout and define multimap to that */
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Sunday"); 
		
		myViews = new ArrayList<View>();
		// HashMap order is unspecified, so the event whose group gets laid out first can vary from
		// run to run.
		Iterator<Entry<String, LayoutParams>> it1 = sundayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it1.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it1.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			// Only events that have a button in this column share its width.
			conflictIds.retainAll(sundayParams.keySet());
			
            // A group is laid out unless all its members were placed before. Every member is
            // recorded whether or not its group was laid out.
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				// The conflicting events share the column width equally and sit side by side. With
				// a 300 px column and 3 overlapping events, each is 100 px wide with left margins
				// of 0, 100 and 200.
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					// Every id left in the conflict group has a button in this column and an
					// entry in sundayParams.
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=sundayParams.get(conflictIds.get(i).toString());
					// The list always holds the event itself, because overlap of an interval with
					// itself is true, so the divisor is at least 1.
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
		}
	
	}
	
	/* Set The Relative layout Saturday */
	private void setWeekSat() {
		/** Put the layoutParams to the relative layout and define multimap to that */
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Saturday"); 
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it1 = saturdayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it1.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it1.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(saturdayParams.keySet());
			
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=saturdayParams.get(conflictIds.get(i).toString());
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
            
		}
		
	}
	
	/* Set The Relative layout Monday */
	private void setWeekMonday(){
		/** Put the layoutParams to the relative layout and define multimap to that */
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Monday");
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it1 = mondayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it1.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it1.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(mondayParams.keySet());
			
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=mondayParams.get(conflictIds.get(i).toString());
					// The params object is the same one put in the map by setUpDay, so changing
					// width and margin here and setting it again resizes the existing button.
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
            
		}
	
	}

	/* Set The Relative layout TUESDAY */
	private void setWeekTue(){
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Tuesday");
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it2 = tuesdayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it2.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it2.next();
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(tuesdayParams.keySet());
			boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=tuesdayParams.get(conflictIds.get(i).toString());
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
		}
	
	}

	/* Set The Relative layout Wednesday */
	private void setWeekWen(){
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Wednesday"); 
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it3 = wednesdayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it3.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it3.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(wednesdayParams.keySet());
			
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=wednesdayParams.get(conflictIds.get(i).toString());
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);            
		}
	
	}

	/* Set The Relative layout Thursday */
	private void setWeekTH(){
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Thursday");
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it4 = thursdayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it4.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it4.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(thursdayParams.keySet());
			
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=thursdayParams.get(conflictIds.get(i).toString());
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
		}
	
	}

	/* Set The Relative layout Friday */
	private void setWeekFr(){
		/** Put the layoutParams to the relative layout and define multimap to that */
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		dayColumn=(RelativeLayout) ll.findViewWithTag("Friday");
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dayColumn.getLayoutParams();
		
		myViews = new ArrayList<View>();
		Iterator<Entry<String, LayoutParams>> it5 = fridayParams.entrySet().iterator();
		int del=0;
		ArrayList<String> comparedIds=new ArrayList<String>();
		while (it5.hasNext()) {
			del=0;
			Map.Entry pairs = (Map.Entry)it5.next();	
			// Comper if we have conflict
			ArrayList<String> conflictIds=calculateTheConflicts(pairs.getKey().toString());
			conflictIds.retainAll(fridayParams.keySet());
			
            boolean existsIn=comparedIds.containsAll(conflictIds);
			if(!existsIn){
				for(int i=0;i<conflictIds.size();i++){
					/** Set the buttons*/
					Button one=(Button) dayColumn.findViewWithTag(conflictIds.get(i).toString());
					one.setTag(conflictIds.get(i).toString());
					LayoutParams iRl=fridayParams.get(conflictIds.get(i).toString());
					iRl.width=actualWidthOfLayout/conflictIds.size();
					iRl.leftMargin=del;
					del=del+iRl.width;
					one.setOnClickListener(handleClickOfEvenListener);
					one.setLayoutParams(iRl);
					myViews.add(one);
				}
			}
            comparedIds.addAll(conflictIds);
		}
	
	}

	/**
	 * Check conflicts using the event ID.
	 * @param idOfTheEvent Current Id Event.
	 * @return conflictedIds of the current event.
	 */
	public ArrayList<String> calculateTheConflicts(String idOfTheEvent){
		long startTime = 0;
		long endTime = 0;
		// The start and end of the requested non-all-day event are looked up. If no such event
		// exists, both stay 0.
		for(int i = 0; i< _eventsList.size(); i++){
			if(_eventsList.get(i).getID().equals(idOfTheEvent)&&!_eventsList.get(i).isAllDayEvent()) {
				startTime= _eventsList.get(i).getStartTime();
				endTime= _eventsList.get(i).getEndTime();
				break;
			}
		}

		int returnCount = 0;
		ArrayList<String> conflictedIds = new ArrayList<>();
		// All-day and master events never take part in the width split.
		for(int i = 0; i< _eventsList.size(); i++){
			if(!_eventsList.get(i).isAllDayEvent() && !_eventsList.get(i).isMasterEvent()){
				long compareAgainstTime = _eventsList.get(i).getStartTime();
				long compareAgainstTimeEnd = _eventsList.get(i).getEndTime();

				boolean returnCountb=overlap(compareAgainstTime, compareAgainstTimeEnd, startTime, endTime);
				if (returnCountb){
					returnCount++;
					conflictedIds.add(_eventsList.get(i).getID());
				}
			}
		}
		return conflictedIds;
	}

	/**
	 * Check whether two time periods overlap.
	 * @param startTime1 Current start time.
	 * @param endTime1 Current end time.
	 * @param startTime2 Next start time.
	 * @param endTime2 Next end time.
	 * @return if we have same overlap.
	 */
	public boolean overlap(long startTime1, long endTime1, long startTime2, long endTime2){
		// The endpoints are inclusive, so an event ending at 10:00 and one starting at 10:00 count
		// as overlapping and share the width.
		return endTime1 >= startTime2 && startTime1 <= endTime2;
	}

	/**
	 * Setting the event position in the week view and the related size to it.
	 * The start and end times, rounded to half hours, give the position and height of the event's button,
	 * which is added to the layout of its day and mapped to the event ID.
	 */
	private void setUpDay(String day,String eventId,String timeBeg,String timeEn, boolean meeting, ArrayList<String> conflicts, boolean flag_all_day_that_changed, String title) throws ParseException {
		// When both ends round to the same time, the end is moved half an hour on, so "10:00" to
		// "10:00" becomes "10:00" to "10:30", and "10:30" to "10:30" becomes "10:30" to "11:00",
		// and keeps one visible slot.
		if (timeBeg.equals(timeEn)){
			int endHour = Integer.parseInt(timeEn.substring(0, 2)) + 1;
			timeEn = timeEn.endsWith("30") ? (endHour < 10 ? "0" : "") + endHour + ":00" : timeEn.substring(0, 3) + "30";
		}
		// An event that ends at 23:59 is drawn over the whole column, from the 00:00 anchor down
		// to 23:30.
		if (flag_all_day_that_changed){
			timeBeg="00:00";
			timeEn="23:30";
		}
		// The slot labels inside viewsrel are tagged with "HH:mm" strings on the half hour. The
		// view whose tag equals the rounded start must exist, because its topMargin is the top of
		// the event button.
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.viewsrel);
		// you set the layoutParams like this:
		View startSlot = layout.findViewWithTag(timeBeg);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) startSlot.getLayoutParams();
		int slotTop=lp.topMargin;
		DisplayMetrics metrics = mcontext.getResources().getDisplayMetrics();
		float density = metrics.density;
		// slotTop is already an int, so adding 0.5 and truncating leaves the value unchanged.
		int px = (int) ((slotTop) + 0.5);
		LinearLayout ll=(LinearLayout) view.findViewWithTag("lineartorel");
		RelativeLayout.LayoutParams eventParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT );
		// we derive the duration
		Integer heightDp=minutesDiff(GetItemDate(timeBeg),GetItemDate(timeEn));
		// Heights snap to whole half-hour slots, and the remainder of the minute difference is
		// dropped. A difference of zero or less leaves the slot loop below empty. The 23:59 case
		// spans 00:00 to 23:30, which is 1410 minutes and 47 slots.
		heightDp=heightDp/30;
		int bHeight=30;
		heightDp=bHeight*heightDp; 
		String firstTime=timeBeg;
		String testHours=timeBeg;
		String slotTime="";
		timesOfEvent=new ArrayList<String>();
		timesOfEventt=new ArrayList<String>();
		timesOfEventw=new ArrayList<String>();
		timesOfEventth=new ArrayList<String>();
		timesOfEventf=new ArrayList<String>();
		timesOfEventsat=new ArrayList<String>();
		timesOfEventsun=new ArrayList<String>();
		// Rounded times are walked in 30-minute steps. An event from 09:00 to 10:30 gives 90
		// minutes, which is 3 slots and a 90 dp button, so one dp stands for one minute. The slots
		// recorded are 09:30, 10:00 and 10:30, and the start time is appended after the button is
		// added.
		if(day.equals("Monday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);
				testHours=slotTime;
				firstTime=testHours;
				timesOfEvent.add(testHours);
				eventsTime.add(slotTime);
			}
			// Converting Dp to PX
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			// This converts dp to pixels with the screen density. At density 2, a 90 dp event
			// becomes a button 180 px tall.
			eventParams.height=(int) heightPx;
			// Define the maximize
			for(int i=0;i<eventsTime.size();i++){
				// This checks whether this start time already appears in the day's recorded times,
				// which hold the earlier events' starts and slot ends plus this event's own later
				// slots. On a match the day's counter grows by 15 and the id is added to equality.
				if(timeBeg.equals(eventsTime.get(i))){
					marginValue=marginValue;
					marginValue=marginValue+15;
					equality.add(eventId.toString());
					break;
				}
			}
			
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			// The same params object goes into the map and onto the button. Its width stays
			// WRAP_CONTENT until setWeekMonday replaces it with a share of the column width.
			mondayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			/** Set the buttons*/
			Button one=new Button(mcontext);
			// The event id is the button's tag. The width pass finds the button by this tag, and
			// the click listener reports it.
			one.setTag(eventId.toString());
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			dayColumn.addView(one);
			// Event Times
			eventsTime.add(timeBeg);
			// The day's slot list for this event is stored under its id. For 09:00 to 10:30 the
			// list is [09:30, 10:00, 10:30, 09:00].
			timesOfEvent.add(timeBeg);
			eventAndTimes.put(eventId.toString(), timesOfEvent);

		}else if(day.equals("Tuesday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){

				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventt.add(testHours);
				eventsTimet.add(slotTime);

			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;

			/** Set the buttons*/
			
			// Define the maximize
			for(int i=0;i<eventsTimet.size();i++){
				if(timeBeg.equals(eventsTimet.get(i))){
					marginValuet=marginValuet;
					marginValuet=marginValuet+15;
					equalityt.add(eventId.toString());
					break;
				}
			}
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			tuesdayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			one.setTag(eventId.toString());
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			dayColumn.addView(one);
			// Times
			eventsTimet.add(timeBeg);
			timesOfEventt.add(timeBeg);
			eventAndTimest.put(eventId.toString(), timesOfEventt);


		}else if(day.equals("Wednesday")){

			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventw.add(testHours);
				eventsTimew.add(slotTime);
			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;

			/** Set the buttons*/
			
			// Define the maximize
			for(int i=0;i<eventsTimew.size();i++){
				if(timeBeg.equals(eventsTimew.get(i))){
					marginValuew=marginValuew;
					marginValuew=marginValuew+15;
					equalityw.add(eventId.toString());
					break;
				}
			}
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			wednesdayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			one.setTag(eventId.toString());
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			dayColumn.addView(one);
			// Times
			eventsTimew.add(timeBeg);
			timesOfEventw.add(timeBeg);
			eventAndTimesw.put(eventId.toString(), timesOfEventw);

		}else if(day.equals("Thursday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventth.add(testHours);
				eventsTimeth.add(slotTime);

			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;
			// check ends true only when the list has entries and none of them equals timeBeg. In
			// that case the counter goes back to 0, and an empty list leaves it unchanged.
			boolean check=false;
			// Define the maximize
			for(int i=0;i<eventsTimeth.size();i++){
				if(timeBeg.equals(eventsTimeth.get(i))){
					marginValueth=marginValueth;
					marginValueth=marginValueth+15;
					equalityth.add(eventId.toString());
					check=false;
					break;
				}else{
					check=true;
				}
			}
			if(check)marginValueth=0;
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			thursdayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			one.setTag(eventId.toString());
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			dayColumn.addView(one);
			// Times
			eventsTimeth.add(timeBeg);
			timesOfEventth.add(timeBeg);
			eventAndTimesth.put(eventId.toString(), timesOfEventth);

		}else if(day.equals("Friday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventf.add(testHours);
				eventsTimef.add(slotTime);

			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;
			// Define the maximize
			for(int i=0;i<eventsTimef.size();i++){
				if(timeBeg.equals(eventsTimef.get(i))){
					marginValuef=marginValuef;
					marginValuef=marginValuef+15;
					equalityf.add(eventId.toString());
					break;
				}
			}
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			fridayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			one.setTag(eventId.toString());
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			dayColumn.addView(one);
			// Times
			eventsTimef.add(timeBeg);
			timesOfEventf.add(timeBeg);
			eventAndTimesf.put(eventId.toString(), timesOfEventf);
		}else if(day.equals("Saturday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){

				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventsat.add(testHours);
				eventsTimesat.add(slotTime);

			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;
			// Define the maximize
			for(int i=0;i<eventsTimesat.size();i++){
				if(timeBeg.equals(eventsTimesat.get(i))){
					marginValuesat=marginValuesat;
					marginValuesat=marginValuesat+15;
					equalitysat.add(eventId.toString());
					break;
				}
			}
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			saturdayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			one.setTag(eventId.toString());
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			dayColumn.addView(one);
			// Times
			eventsTimesat.add(timeBeg);
			timesOfEventsat.add(timeBeg);
			eventAndTimessat.put(eventId.toString(), timesOfEventsat);

		}else if(day.equals("Sunday")){
			for(int hoursB=0;hoursB<heightDp/bHeight;hoursB++){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date slotStart = df.parse(firstTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(slotStart);
				calendar.add(Calendar.MINUTE, 30);
				Date slotEnd=calendar.getTime();
				slotTime=new SimpleDateFormat("HH:mm").format(slotEnd);

				testHours=slotTime;
				firstTime=testHours;
				timesOfEventsun.add(testHours);
				eventsTimesun.add(slotTime);

			}
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
			eventParams.height=(int) heightPx;
			// Define the maximize
			for(int i=0;i<eventsTimesun.size();i++){
				if(timeBeg.equals(eventsTimesun.get(i))){
					marginValuesun=marginValuesun;
					marginValuesun=marginValuesun+15;
					equalitysun.add(eventId.toString());
					break;
				}
			}
			dayColumn=(RelativeLayout) ll.findViewWithTag(day.toString());
			sundayParams.put(eventId, eventParams);
			eventParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			Button one=new Button(mcontext);
			one.setTag(eventId.toString());
			eventParams.topMargin=px;
			one.setLayoutParams(eventParams);
			if (meeting){
				one.setBackgroundResource(R.drawable.backroundstatesmeeting);
			}else{
				one.setBackgroundResource(R.drawable.background_states);
			}
			dayColumn.addView(one);
			// Times
			eventsTimesun.add(timeBeg);
			timesOfEventsun.add(timeBeg);
			eventAndTimesun.put(eventId.toString(), timesOfEventsun);
		}
	}

	/**
	 * Handles clicks on the day headers and the event buttons.
	 * A day header opens a Dialog box with the day's all-day events; in every case
	 * the clicked tag is passed to the OnDayListenner.
	 */
	private View.OnClickListener handleClickOfEvenListener = new View.OnClickListener() {
		public void onClick(final View v) {
			final Dialog dialog;
			// A dialog is built on every click, but it is shown only for day-header tags.
			dialog = new Dialog(mcontext);
			dialog.setContentView(R.layout.dialogforalldays);
			ListView lv = (ListView) dialog.findViewById(R.id.text);
			lv.setBackgroundColor(Color.WHITE); 
			/** Lists that handle the view of Information based on user Click there is a dialog Box for each tab.*/
			String clickedTag = v.getTag().toString();
			// Only day-name tags open the dialog. Event buttons, whose tags are ids, skip this
			// part and only report their tag below.
			if(v.getTag().toString().equals("Monday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Monday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						// Titles are collected in the order of the events list. The chosen
						// position is read from the day's id list.
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Monday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								// Choosing an item dismisses the dialog and reports that event's
								// id.
								dayListenner.selectableChoice(chosenId);
							}
						});

					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Tuesday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Tuesday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Tuesday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Wednesday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Wednesday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Wednesday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Thursday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Thursday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Thursday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Friday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Friday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Fridays's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Saturday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Saturday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Saturday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}else if(v.getTag().toString().equals("Sunday")){
				// Find the all-day events of the clicked day
				Iterator<Entry<String, ArrayList<String>>> it = alldays.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					if(pairs.getKey().equals("Sunday")){
						final ArrayList<String> placeMeNew=(ArrayList<String>) pairs.getValue();
						final ArrayList<String> namesOfEvents=new ArrayList<String>();
						for(int i=0;i<_eventsList.size();i++){
							for(int j=0;j<placeMeNew.size();j++){
								if(_eventsList.get(i).getID().equals(placeMeNew.get(j))){
									namesOfEvents.add(_eventsList.get(i).getTitle());
								}
							}
						}
						dialog.setTitle("Sunday's All Day Events");
						ArrayAdapter adapter = new ArrayAdapter(mcontext,
								android.R.layout.simple_list_item_1, namesOfEvents);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								String chosenId="";
								dialog.dismiss();
								chosenId=placeMeNew.get(position).toString();
								dayListenner.selectableChoice(chosenId);
							}
						});
					}
				}
				dialog.show();
			}
			// This runs for every click. It reports the day name for a header and the event id for
			// an event button.
			dayListenner.selectableChoice(clickedTag);
		}
	};



	/**
	 * Get The Date
	 * @param date The time as HH:mm.
	 * @return The parsed time, or null if it can't be parsed.
	 */
	private Date GetItemDate( String date ) {    
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat format = new SimpleDateFormat( "HH:mm" );
		format.setCalendar(cal);
		Date itemDate = null;
		try {
			// A string that is not "HH:mm" yields null, and minutesDiff turns null into a
			// difference of 0.
			itemDate = format.parse(date);
		} catch (ParseException e) {
		}
		return itemDate;

	}

	/** Calculating Minutes diff between 2 dates*/
	public static int minutesDiff(Date earlierDate, Date laterDate)  
	{  
		// If either date is null, the difference is 0.
		if( earlierDate == null || laterDate == null ) return 0;

		// Both times are cut to whole minutes before subtracting. Times parsed by GetItemDate
		// share one date, so 09:00 to 10:30 gives 90, and an end earlier in the day gives a
		// negative value.
		return (int)((laterDate.getTime()/60000) - (earlierDate.getTime()/60000));
	}

}
