/*
 * Shows one calendar day, given as a yyyy-MM-dd argument, as a scrollable timeline of half-hour
 * slots holding event blocks, plus a row of buttons for all-day events. onCreateView parses the
 * date. getStartEndOFWeek turns it into start and end timestamps, and setTheDayTextView writes the
 * header and calls refresh. refresh clears the earlier drawing and walks the shared event list
 * from CalendarArray, passing timed events, rounded to half-hour slot tags, to drawEvents and
 * all-day events to drawJustTheAllDayEvent. reshapeViewsBasedOnWidth then splits the width among
 * overlapping blocks. The host activity must implement OnDayListenner, which is told which day
 * became visible and which event was tapped.
 */
package gr.selvoro.testfra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.collections.CollectionUtils;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Drawing state lives in fields that refresh fills and then empties; eventsTime, formatedEvents
 * and marginValue carry information from one drawEvents call to the next within a refresh, so the
 * order in which events are drawn affects indentation.
 */
public class MyDays extends Fragment {
    TextView txt;
    /**
     * Start and end of the shown day in epoch milliseconds, at 00:00:00.000 and 23:59:59.000;
     * every in-day test in refresh compares against these two values.
     */
    long timeStampBeg;
    long timeStampEnd;
    DateTimeFormatter dtf;
    Context mcontext;
    ScrollView scroll;
    /**
     * Slot times ("HH:mm") already covered or started by drawn blocks in the current refresh;
     * drawEvents indents a new block when its start time is found here.
     */
    ArrayList<String> eventsTime = new ArrayList<>();
    ArrayList<String> eventsIntermidiateTimes = new ArrayList<>();
    /**
     * Left indent in dp for the next block that starts in an occupied slot; it grows by 30 for
     * each such block and drops back to 100 when a block starts in a free slot.
     */
    int marginValue = 100;
    /**
     * Pending tails of events that began on an earlier day, each holding a start, end, id and the
     * "EE/dd/yyyy" text of the day it ends on; refresh draws one only when that text matches the
     * shown day.
     */
    ArrayList<AllDayIsNot> adisnot = new ArrayList<>();
    /**
     * Views added by the last refresh, removed at the start of the next one so drawings never pile
     * up on the timeline or in the all-day row.
     */
    ArrayList<View> viewsToRemove = new ArrayList<>();
    ArrayList<View> alldayEventsToRe = new ArrayList<>();
    private OnDayListenner dayListenner;
    ArrayAdapter<String> adapter;
    String AllDEv;
    RelativeLayout eventsLayout;
    int x = 0;
    int fHeight = 0;
    /**
     * Saved vertical scroll offset; 0 means nothing was restored, which lets onViewCreated
     * auto-scroll to the start marker.
     */
    float posScroll;
    String mainSetUpDate;
    View view;
    /**
     * Event id mapped to the half-hour slot times its block covers after its start; only the keys
     * are read, by reshapeViewsBasedOnWidth, and the map is cleared at the end of refresh.
     */
    Map<String, ArrayList<String>> formatedEvents = new HashMap<>();
    Map<String, Integer> keeptrack;
    String sameEventSameHour;

    /**
     * The title argument must be a yyyy-MM-dd date; onCreateView parses it and setMenuVisibility
     * passes it to the host unchanged.
     */
    public static MyDays newInstance(String title) {
        MyDays pageFragment = new MyDays();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    ArrayList<EventData> _eventsList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails early, with a clearer message, when the host activity does not
            // implement the listener that receives day and event callbacks.
            this.dayListenner = (OnDayListenner) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDayListenner");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before any saved state is read, so a newly created fragment scrolls to the start
        // marker.
        posScroll = 0;
        super.onCreate(savedInstanceState);

    }

    //INITIALIZE THE FEATURES OF THE SCROLL
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventsLayout = (RelativeLayout) view.findViewById(R.id.idmyh);
            // The inflated layout must contain a view tagged "startingtime"; its bottom edge is
            // the auto-scroll target.
            final TextView starting = (TextView) view.findViewWithTag("startingtime");
            ViewTreeObserver vto = starting.getViewTreeObserver();
            // Waits for the first layout pass, because the "startingtime" view has no height or
            // position before it. The scroll to its bottom happens only once, since the listener
            // removes itself, and not when a saved position was restored.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fHeight = starting.getHeight();
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (posScroll == 0)
                                scroll.smoothScrollTo(0, starting.getBottom());
                        }
                    });


                    starting.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         view = inflater.inflate(R.layout.dayviewfrag, container, false);
        scroll = (ScrollView) view.findViewById(R.id.scrollview);
        mcontext = getActivity();
         String dateMM = getArguments().getString("title");

        if(savedInstanceState != null){
            // Key "x" holds the vertical scroll offset written by onSaveInstanceState.
            float savedScroll = savedInstanceState.getFloat("x");
            if(savedScroll != 0){
                posScroll = savedScroll;

            }
        }
        // Posted so the scroll runs after the inflated view has been laid out; with posScroll
        // still 0 it scrolls to the top, and the smooth scroll in onViewCreated then moves to the
        // start marker.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo((int)posScroll, (int) posScroll);

            }
        });


        Date d = new Date();
        SimpleDateFormat day = new SimpleDateFormat("EEEE");//day
        SimpleDateFormat daymonth = new SimpleDateFormat("dd");//day of month
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        SimpleDateFormat month = new SimpleDateFormat("MM");//month (03)
        day.format(d);

        String currentDayOfMonth = daymonth.format(d);
        String currentyear = year.format(d);
        String currentMonth = month.format(d);
        int currentDayOfMonthInt = Integer.parseInt(currentDayOfMonth);
        int currentYearInt = Integer.parseInt(currentyear);
        int currentMonthInt = Integer.parseInt(currentMonth);

        // These are today's bounds; getStartEndOFWeek below overwrites both fields with the bounds
        // of the day named by the title argument.
        Calendar c = Calendar.getInstance();
        c.set(currentYearInt, (currentMonthInt - 1), (currentDayOfMonthInt), 0, 0 ,0);
        timeStampBeg = c.getTimeInMillis();

        c.set(currentYearInt, (currentMonthInt - 1), (currentDayOfMonthInt), 23, 59, 59);
        timeStampEnd = c.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE,dd MMMM yyyy");
        String str = sdf.format(c.getTime());

        Timber.d("MyDays = " + str);
        sdf.format(d);
        SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
        dayOfMonthFormat.format(d);
        dtf = DateTimeFormatter.getInstance();

        dtf.formatDateTime(timeStampBeg, 3);

        SimpleDateFormat titleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = titleDateFormat.parse(dateMM);//that gives the whole date
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Sets the shown day's bounds and, through setTheDayTextView, draws the header and all
        // events before the view is returned.
        getStartEndOFWeek(date);

        x++;

        return view;
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        //we need that so as to know when specific day is being seen on ViewPager
        if(visible == true){
        String visibleDate = getArguments().getString("title");
        if(visibleDate != null && dayListenner != null) {
            try {
                dayListenner.refreshMapOnDay(visibleDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        }
    }


    /**
     * Computes the bounds of the given day, 00:00:00 and 23:59:59 in the default time zone, stores
     * them in timeStampBeg and timeStampEnd, and hands the weekday name and the "dd MMMM yyyy"
     * text to the header.
     */
    public void getStartEndOFWeek(Date date) {

        SimpleDateFormat day = new SimpleDateFormat("EEEE");
        SimpleDateFormat daymonth = new SimpleDateFormat("dd");//day of month
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        SimpleDateFormat month = new SimpleDateFormat("MM");
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        String gathered  = fullDateFormat.format(date);
        String currrentdaytosend = day.format(date);
        Timber.d("Day to send =" + day.format(date));
        String currentDayOfMonth = daymonth.format(date);
        String currentyear = year.format(date);


        String currentMonth = month.format(date);
        int currentDayOfMonthInt = Integer.parseInt(currentDayOfMonth);
        int currentYearInt = Integer.parseInt(currentyear);
        int currentMonthInt = Integer.parseInt(currentMonth);
        String string_Local = Locale.getDefault().getDisplayLanguage();
        Calendar c = Calendar.getInstance(new Locale(string_Local));
        //0 is January
        c.set(currentYearInt, (currentMonthInt - 1), (currentDayOfMonthInt), 0, 0, 0);
        // Calendar.set leaves the millisecond field taken from the current time, so dividing by
        // 1000 and multiplying back drops it; a value ending in 437 ms becomes one ending in 000.
        timeStampBeg = (c.getTimeInMillis()) / 1000;
        timeStampBeg = timeStampBeg * 1000;

        c.set(currentYearInt, (currentMonthInt - 1), (currentDayOfMonthInt), 23, 59, 59);
        timeStampEnd = c.getTimeInMillis() / 1000;
        timeStampEnd = timeStampEnd * 1000;

        setTheDayTextView(currrentdaytosend,gathered);
    }


    /**
     * The header is the weekday name, a comma, then the "dd MMMM yyyy" text; refresh runs right
     * after so the header and events are drawn together.
     */
    private void setTheDayTextView(String currrentdaytosend, String gathered) {
        LinearLayout dayPresentRow = (LinearLayout) view.findViewWithTag("daypresent");
        txt = (TextView) dayPresentRow.findViewWithTag("monthrepre");
        txt.setText(currrentdaytosend + "," + gathered);
        try {
            refresh(view, mcontext);


        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the vertical offset is saved; onCreateView reads it back under the same key.
        float scrollY = scroll.getScrollY();
        outState.putFloat("x", scrollY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {

            savedInstanceState.getFloat("x");
        }
    }

    /*
     * Removes the previously drawn events and draws the events of the displayed day again.
     */
    public void refresh(View vi, Context context) throws ParseException {

        // View and context are filled in only when missing, so a call from outside keeps the ones
        // set by onCreateView.
        if (view == null || mcontext == null) {

            view = vi;
            mcontext = context;
        }

        boolean isAllDayEventThatChanged = false;
        x++;

        if (view != null) {
            // Clears the all-day label; drawJustTheAllDayEvent sets it again if the shown day has
            // any all-day event.
            txt = (TextView) view.findViewWithTag("alldayevent");
            txt.setText("");
        }



        for (int v = 0; v < viewsToRemove.size(); v++) {
            eventsLayout.removeView(viewsToRemove.get(v));
        }
        viewsToRemove.clear();
        // All-day buttons are removed through the same day row that drawJustTheAllDayEvent added
        // them to.
        for (int v = 0; v < alldayEventsToRe.size(); v++) {
            LinearLayout dayPresentRow = (LinearLayout) view.findViewWithTag("daypresent");
            dayPresentRow.removeView(alldayEventsToRe.get(v));
        }
        alldayEventsToRe.clear();

        // Shared event list; the conflict and title lookups later in this class read this same
        // field, so they see the events this refresh drew from.
        _eventsList = CalendarArray.getInstance();

        // Draws stored tails of multi-day timed events whose end day, formatted "EE/dd/yyyy",
        // equals the shown day; these blocks carry no title or time text.
        for (int il = 0; il < adisnot.size(); il++) {

            String storedDay = adisnot.get(il).getTimeSt();

            String ERCheck = new SimpleDateFormat("EE/dd/yyyy").format(timeStampBeg);
            if(ERCheck.equals(storedDay)){

                drawEvents(adisnot.get(il).getStTime() , adisnot.get(il).getETime(), false, adisnot.get(il).getIds(), false, "", "","",isAllDayEventThatChanged);
            }
        }




        for (int i = 0; i < _eventsList.size(); i++) {
            // Removes duplicate slot times before each event; the HashSet does not keep order,
            // which is harmless because drawEvents only searches this list.
            HashSet hs = new HashSet();
            hs.addAll(eventsTime);
            eventsTime.clear();
            eventsTime.addAll(hs);
            boolean isAllDayEvent = false;

            long timeOfTheEvent = _eventsList.get(i).getStartTime();


            // All-day events go to the button row, not the timeline.
            if (_eventsList.get(i).isAllDayEvent()) {

                long timeOfAD = _eventsList.get(i).getStartTime();
                long timeOfADEnd = _eventsList.get(i).getEndTime();


                String startDay = new SimpleDateFormat("dd/MM/yyyy").format(timeOfAD);
                String endDay = new SimpleDateFormat("dd/MM/yyyy").format(timeOfADEnd);

                String shownDay = new SimpleDateFormat("dd/MM/yyyy").format(timeStampBeg);
                new SimpleDateFormat("dd/MM/yyyy").format(timeStampEnd);


                if (startDay.equals(shownDay)) {

                    //this is a newAllDayEvent
                    String ST = new SimpleDateFormat("HH:mm").format(timeOfAD);
                    String ER = new SimpleDateFormat("HH:mm").format(timeOfADEnd);
                    if (ST.equals(ER) || _eventsList.get(i).isAllDayEvent()) {
                        /*
                        * Here we got the data for the allDay event, now we can display it
                        */
                        txt.setText("");
                        // Events flagged as master are skipped here, as in the timed drawing paths
                        // below.
                        if (!_eventsList.get(i).isMasterEvent()) {
                            drawJustTheAllDayEvent(_eventsList.get(i).getID());
                        }

                    } else {

                        String Sthour = new SimpleDateFormat("HH").format(timeOfAD);

                        String Stmin = new SimpleDateFormat("mm").format(timeOfAD);
                        int min = Integer.parseInt(Stmin);
                        if (min < 30) {
                            Stmin = "00";
                        } else if (min > 30) {
                            Stmin = "00";
                            int hour = Integer.parseInt(Sthour);
                            if (hour == 24) hour = 0;
                            hour = hour + 1;
                            String hourText = Integer.toString(hour);
                            if (hourText.length() == 1) hourText = "0" + hourText;
                            Sthour = hourText;
                        } else {
                            Stmin = "30";
                        }
                        ST = Sthour + ":" + Stmin;
                        adisnot.clear();
                        drawEvents(ST, "23:30", isAllDayEvent, _eventsList.get(i).getID(), _eventsList.get(i).isMeeting(), _eventsList.get(i).getTitle(), "", "",isAllDayEventThatChanged);
                        String ERCheck = new SimpleDateFormat("EE/dd/yyyy").format(timeOfADEnd);
                        AllDayIsNot one = new AllDayIsNot("00:00", ER, _eventsList.get(i).getID(), ERCheck);
                        adisnot.add(one);


                    }

                } else if ((
                        (timeOfAD <= timeStampBeg
                                && timeOfADEnd >= timeStampEnd) || (
                                endDay.equals(shownDay) && _eventsList.get(i).isAllDayEvent()))) {
                    // Also shown when the event covers the whole shown day or ends on it, so a
                    // multi-day all-day event appears on each day it spans.
                    if (!_eventsList.get(i).isMasterEvent()) {
                        drawJustTheAllDayEvent(_eventsList.get(i).getID());
                    }
                }


            } else if (timeStampBeg <= timeOfTheEvent && timeOfTheEvent <= timeStampEnd) {
                // Timed event starting within the shown day. Its start is rounded to a half-hour
                // slot: minutes under 30 go down to :00, exactly 30 stays :30, over 30 go up to
                // the next hour, so 09:10 becomes 09:00 and 09:45 becomes 10:00.
                Date startDate = new Date(timeOfTheEvent);
                // The "kk" pattern prints hours 01 to 24, so the midnight hour prints as 24.
                Format formatter = new SimpleDateFormat("kk");
                Format minuteFormatter = new SimpleDateFormat("mm");
                String s = formatter.format(startDate).toString() + ":00";
                String TimeWithoutMin = formatter.format(startDate).toString();
                String Miniute;

                int min = Integer.parseInt(minuteFormatter.format(startDate).toString());
                if (min < 30) {
                    Miniute = "00";
                } else if (min > 30) {
                    Miniute = "00";
                    int hour = Integer.parseInt(TimeWithoutMin);
                    // Example: 00:45 prints with hour 24, which becomes 0 and then 1, giving
                    // 01:00.
                    if (hour == 24) hour = 0;
                    hour = hour + 1;
                    String hourText = Integer.toString(hour);
                    if (hourText.length() == 1) hourText = "0" + hourText;
                    TimeWithoutMin = hourText;
                } else {
                    Miniute = "30";
                }
                // Example: 00:10 keeps hour "24" with minutes 00 and turns into 00:00 here.
                if (TimeWithoutMin.equals("24")) TimeWithoutMin = "00";

                String Time = TimeWithoutMin + ":" + Miniute;

                String TimeEnd;

                long timeOfTheEventEnd = _eventsList.get(i).getEndTime();

                // The end is rounded the same way when it falls within the shown day.
                if (timeStampBeg <= timeOfTheEventEnd && timeOfTheEventEnd <= timeStampEnd) {
                    Date dayEnd = new Date(timeOfTheEventEnd);
                    Format formatterEnd = new SimpleDateFormat("kk");
                    Format minuteFormatterEnd = new SimpleDateFormat("mm");
                    String sEnd = formatterEnd.format(dayEnd).toString() + ":00";

                    String TimeWithoutMinEnd = formatterEnd.format(dayEnd).toString();
                    String MiniuteEnd;


                    int minEnd = Integer.parseInt(minuteFormatterEnd.format(dayEnd).toString());
                    if (minEnd < 30) {
                        MiniuteEnd = "00";
                    } else if (minEnd > 30) {
                        MiniuteEnd = "00";
                        int hour = Integer.parseInt(TimeWithoutMinEnd);
                        if (hour == 24) hour = 0;
                        hour = hour + 1;
                        // Rounding up past hour 23 would need a 24:00 slot, so the end is held at
                        // 23:30; an end at 23:45 is drawn to 23:30.
                        if (hour == 24) {
                            hour = 23;
                            MiniuteEnd = "30";
                        }
                        String hourText = Integer.toString(hour);
                        if (hourText.length() == 1) hourText = "0" + hourText;
                        TimeWithoutMinEnd = hourText;
                    } else {
                        MiniuteEnd = "30";
                    }
                    if (TimeWithoutMinEnd.equals("24")) TimeWithoutMinEnd = "00";


                    TimeEnd = TimeWithoutMinEnd + ":" + MiniuteEnd;
                } else {
                    // Ends after the shown day: the block runs to the last slot, 23:30, while its
                    // text shows the real HH:mm start and end.
                    TimeEnd = "23:30";
                    long timeOfAD = _eventsList.get(i).getStartTime();
                    long timeOfTheEventEnd1 = _eventsList.get(i).getEndTime();
                    Date dayEnd = new Date(timeOfTheEventEnd1);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    sdf.format(dayEnd);

                    String id = _eventsList.get(i).getID();
                    boolean meeting = _eventsList.get(i).isMeeting();
                    String ST = new SimpleDateFormat("HH:mm").format(timeOfAD);

                    long timeOfADF = _eventsList.get(i).getEndTime();

                    String End = new SimpleDateFormat("HH:mm").format(timeOfADF);

                    // Drawn only here; the drawEvents call further down skips events ending after
                    // timeStampEnd, so no block is drawn twice.
                    if (!_eventsList.get(i).isMasterEvent()) {
                        drawEvents(Time, TimeEnd, isAllDayEvent, id, meeting, _eventsList.get(i).getTitle(), ST, End,isAllDayEventThatChanged);
                    }
                }


                try {

                    String id = _eventsList.get(i).getID();
                    //DATE COMING HERE IS IN MILLISECOND
                    long timeOfAD = _eventsList.get(i).getStartTime();
                    long timeOfADF = _eventsList.get(i).getEndTime();

                    String ST = new SimpleDateFormat("HH:mm").format(timeOfAD);
                    String End = new SimpleDateFormat("HH:mm").format(timeOfADF);
                  // A timed event from 00:00 to 23:59 is stretched over the whole timeline, 00:00
                  // to 23:30, through this flag.
                  if(ST.equals("00:00") && End.equals("23:59")){
                        isAllDayEventThatChanged = true;
                    }



                    boolean meeting = _eventsList.get(i).isMeeting();


                    if (!_eventsList.get(i).isMasterEvent() && timeOfTheEventEnd <= timeStampEnd) {

                        drawEvents(Time, TimeEnd, isAllDayEvent, id, meeting, _eventsList.get(i).getTitle(), ST, End, isAllDayEventThatChanged);
                    }
                    // Reset so the stretch applies only to this one event.
                    isAllDayEventThatChanged = false;
                } catch (ParseException e) {
                    // drawEvents throws ParseException from its slot arithmetic; the error is
                    // logged and the loop goes on with the next event.
                    e.printStackTrace();
                    Timber.d(e, "ParseExp");
                }


            }
        }

        // Runs after every block exists, because it finds blocks by tag and resizes them in place.
        reshapeViewsBasedOnWidth();

        // Clearing the per-refresh state here means the next refresh starts with no occupied
        // slots; its indent starts at 120 dp until a block in a free slot resets it to 100.
        formatedEvents.clear();
        eventsTime.clear();
        eventsIntermidiateTimes.clear();
        marginValue = 120;

    }

    /**
     * Splits the display width, minus the 100 px left margin that drawEvents uses, evenly among
     * each group of overlapping blocks. A group is every timed event overlapping one drawn event,
     * and it is laid out only if none of its members was already a processed key, so each group is
     * sized once. Example: on a 1080 px wide display, two overlapping blocks get 490 px each, at
     * left margins 100 and 590.
     */
    private void reshapeViewsBasedOnWidth() {
        eventsLayout = (RelativeLayout) view.findViewById(R.id.idmyh);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = (display.getWidth()) - 100;
        Iterator it = formatedEvents.entrySet().iterator();
        ArrayList<String> comparedIds = new ArrayList<>();
        //Iterate the views based on the map generated when we set up the view
        while (it.hasNext()) {
            int nextLeft = 100;
            Map.Entry pairs = (Map.Entry) it.next();
            /*
            * So here we have Ids-of-Formatted Events pairs
            * */
            ArrayList<String> conflictIds = calculateTheConflicts(pairs.getKey().toString());

            boolean existsIn = CollectionUtils.containsAny(comparedIds, conflictIds);
            //true means does exist
            if(!existsIn) {
                for (int i = 0; i < conflictIds.size(); i++) {
                    View eventBlock = eventsLayout.findViewWithTag(conflictIds.get(i));

                    // Stops at the first overlapping event that has no drawn block, leaving the
                    // rest of the group as drawEvents placed it.
                    if (eventBlock == null) break;
                    RelativeLayout.LayoutParams blockParams = (RelativeLayout.LayoutParams) eventBlock.getLayoutParams();
                    blockParams.width = width / conflictIds.size();
                    blockParams.leftMargin = nextLeft;
                    nextLeft = nextLeft + blockParams.width;
                    eventBlock.setLayoutParams(blockParams);

                }
            }

            comparedIds.add(pairs.getKey().toString());

        }
    }



    /**
     * Counts the events whose own conflict-id list contains the given id.
     */
    private int findConflicts(String string) {

        int countConIds = 0;
        for (int i = 0; i < _eventsList.size(); i++) {
            if (_eventsList.get(i).getConflictIds().contains(string)) {
                countConIds++;
            }
        }
        return countConIds;
    }


    /**
     * Finds the event by id, then returns the ids of all timed, non-master events whose span
     * overlaps it. An all-day, non-master id instead calls drawJustTheAllDayEvent, and when no
     * timed event matches, the span stays 0 to 0, so only events covering instant 0 count as
     * conflicts.
     */
    public ArrayList<String> calculateTheConflicts(String idOfTheEvent) {

        long startTime = 0;
        long endTime = 0;
        for (int i = 0; i < _eventsList.size(); i++) {
            if (_eventsList.get(i).getID().equals(idOfTheEvent) && _eventsList.get(i).isAllDayEvent()  && !_eventsList.get(i).isMasterEvent()) {
                drawJustTheAllDayEvent(idOfTheEvent);
                break;

            } else if (_eventsList.get(i).getID().equals(idOfTheEvent) && !_eventsList.get(i).isAllDayEvent()) {
                startTime = _eventsList.get(i).getStartTime();
                endTime =  _eventsList.get(i).getEndTime();
                break;
            }
        }
        ArrayList<String> conflictedIds = new ArrayList<>();

        for (int i = 0; i < _eventsList.size(); i++) {
            if (!_eventsList.get(i).isAllDayEvent() && !_eventsList.get(i).isMasterEvent()) {
                long compareAgainstTime = _eventsList.get(i).getStartTime();
                long compareAgainstTimeEnd = _eventsList.get(i).getEndTime();
                boolean returnCountb = overlap(compareAgainstTime, compareAgainstTimeEnd, startTime, endTime);
                if (returnCountb) {
                    conflictedIds.add(_eventsList.get(i).getID());
                }
            }
        }
        return conflictedIds;
    }

    /**
     * Treats both intervals as closed, so touching ends count: 10:00-11:00 and 11:00-12:00 overlap
     * because e1 equals s2.
     */
    public boolean overlap(long s1, long e1, long s2, long e2) {
        return (e1 >= s2 && s1 <= e2);
    }

    /**
     * Adds a button with the event's title to the all-day row and records it for removal on the
     * next refresh; the button's tag holds the id for the click listener.
     */
    private void drawJustTheAllDayEvent(String id) {
        x++;
        txt = (TextView) view.findViewWithTag("alldayevent");
        String eventTitle = "";
        // If several events share the id, the last one's title is used.
        for (int s = 0; s < _eventsList.size(); s++) {
            if (_eventsList.get(s).getID().equals(id)) {
                EventData event = _eventsList.get(s);
                eventTitle = event.getTitle();
            }
        }


       AllDEv = eventTitle + "\n" + AllDEv;
        txt.setText(R.string.all_day_event);

        LinearLayout dayPresentRow = (LinearLayout) view.findViewWithTag("daypresent");

        View allDayLabel = dayPresentRow.findViewWithTag(txt.getTag().toString());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) allDayLabel.getLayoutParams();


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final Button allDayButton = new Button(mcontext);
        allDayButton.setText(eventTitle);
        allDayButton.setBackgroundResource(R.drawable.all_day_event);
        allDayButton.setTag(id);
        allDayButton.setText(eventTitle);
        allDayButton.setOnClickListener(handleClickOfEvenListener);

        allDayButton.setLayoutParams(params);
        dayPresentRow.addView(allDayButton);
        alldayEventsToRe.add(allDayButton);
    }

    /**
     * Places one timeline block from a start slot to an end slot. Its top comes from the layout
     * view tagged with the start time, so times must be "HH:mm" tags on half-hour steps present in
     * the layout, and its height is 30 dp per half hour. The covered slots feed eventsTime and
     * formatedEvents for later blocks and for reshapeViewsBasedOnWidth.
     */
    private void drawEvents(String time, String timeEnd, boolean isAllDayEvent, String idOfTheEvent, boolean meeting, String title, String actualStartTime, String ActualEndTime, boolean isAllDayEventThatChanged) throws ParseException {

        // an event starting and ending in the same slot spans half an hour
        if (time.equals(timeEnd)) {

            // Example: 10:30 to 10:30 becomes 10:30 to 11:00, while 10:00 to 10:00 becomes 10:00
            // to 10:30.
            if (timeEnd.endsWith(":30")) {
                int endHour = Integer.parseInt(timeEnd.substring(0, 2)) + 1;
                timeEnd = (endHour < 10 ? "0" : "") + endHour + ":00";
            } else {
            timeEnd = timeEnd.substring(0, 3);
           timeEnd = timeEnd + "30";
            }

        }

        // Overrides the slot times above: the block covers the whole timeline.
        if(isAllDayEventThatChanged == true){
            time = "00:00";
            timeEnd = "23:30";
        }
        eventsLayout = (RelativeLayout) view.findViewById(R.id.idmyh);

        // The layout must contain a view tagged with this exact time, otherwise startSlot is null.
        View startSlot = eventsLayout.findViewWithTag(time);


        RelativeLayout.LayoutParams slotParams = (RelativeLayout.LayoutParams) startSlot.getLayoutParams();

        int slotTop = slotParams.topMargin;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        DisplayMetrics metrics = mcontext.getResources().getDisplayMetrics();
        float fpx = metrics.density;
        int px = (int) (slotTop + 0.5f);
        // 100 px from the left, the same offset reshapeViewsBasedOnWidth starts from.
        params.setMargins(100, px, 0, 0);
        Date startDate = GetItemDate(time);
        Date endDate = GetItemDate(timeEnd);
        // Example: 09:00 to 10:30 is 90 minutes, so 3 slots and a height of 90 dp.
        int slotCount = minutesDiff(startDate, endDate) / 30;


        int slotDp = 30;
        //now the layout corrections
        int heightDp = slotDp * slotCount;

        String firstTime = time;
        ArrayList<String> allTheTimes = new ArrayList<>();
        // Records each slot boundary after the start: for 09:00 to 10:30 it adds 09:30, 10:00 and
        // 10:30.
        for (int hoursB = 0; hoursB < slotCount; hoursB++) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date slotStart = sdf.parse(firstTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(slotStart);
            cal.add(Calendar.MINUTE, 30);
            Date slotEnd = cal.getTime();
            String slotTime = sdf.format(slotEnd);
            firstTime = slotTime;
            eventsTime.add(slotTime);
            allTheTimes.add(slotTime);

        }


        float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, mcontext.getResources().getDisplayMetrics());
        boolean check = false;
        params.height = (int) heightPx;
        // If the start time is already in eventsTime, another block covers or starts in this slot,
        // so this one is indented by marginValue dp and narrowed to 300 px divided by the list
        // size; otherwise the indent resets below.
        for (int i = 0; i < eventsTime.size(); i++) {

            if (!time.equals(eventsTime.get(i))) {
                check = true;
            } else {
                int indentDp = marginValue;
                marginValue = marginValue + 30;
                float indentPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indentDp, mcontext.getResources().getDisplayMetrics());
                params.leftMargin = (int) indentPx;
                check = false;
                params.width = 300 / eventsTime.size();
                break;

            }
        }
        // check stays false when eventsTime was empty, so the first block of a refresh leaves
        // marginValue unchanged.
        if (check) {
            marginValue = 100;
        }

        // A repeated id replaces its earlier entry.
        formatedEvents.put(idOfTheEvent, allTheTimes);

        LinearLayout eventBlock = new LinearLayout(mcontext);
        // One-slot blocks put time and title side by side; taller blocks stack them with a white
        // line between.
        if (slotCount >= 2) {
            eventBlock.setOrientation(LinearLayout.VERTICAL);
        } else
            eventBlock.setOrientation(LinearLayout.HORIZONTAL);

        final TextView timeText = new TextView(mcontext);
        timeText.setTextColor(Color.WHITE);
        timeText.setText(actualStartTime + "-" + ActualEndTime + "  ");
        RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        timeText.setLayoutParams(paramsTime);
        timeText.setGravity(Gravity.LEFT);
        timeText.setTextSize(10);

        eventBlock.addView(timeText);

        if(slotCount >= 2){
        final View v = new View(mcontext);
        v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(Color.WHITE);
            eventBlock.addView(v);
        }
        final TextView titletext = new TextView(mcontext);
        titletext.setTextColor(Color.WHITE);
        titletext.setText( "  "+ title);
        titletext.setGravity(Gravity.LEFT);
        titletext.setTextSize(10);
        eventBlock.addView(titletext);

        if (meeting) {
            eventBlock.setBackgroundResource(R.drawable.backroundstatesmeeting);
        } else {
            eventBlock.setBackgroundResource(R.drawable.background_states);

        }

        // The id tag lets reshapeViewsBasedOnWidth find the block and lets the click listener
        // report it.
        eventBlock.setTag(idOfTheEvent);
        eventBlock.setOnClickListener(handleClickOfEvenListener);

        eventsLayout.addView(eventBlock, params);
        // The start slot is recorded after the indent check, so a block never counts itself as
        // occupying its own slot.
        eventsTime.add(time);
        viewsToRemove.add(eventBlock);


    }

    /**
     * Parses "HH:mm" into a Date on the first day of the epoch in the default zone, which is
     * enough for differences within one day; an unparsable string gives null.
     */
    private Date GetItemDate(String date) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date inputDate = null;
        simpleDateFormat.setCalendar(cal);
        try {
            inputDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
        }
        return inputDate;
    }

    /**
     * Truncates both times to whole minutes before subtracting and returns 0 when either is null,
     * which gives drawEvents zero slots and a zero-height block.
     */
    public static int minutesDiff(Date earlierDate, Date laterDate) {
        if (earlierDate == null || laterDate == null) return 0;

        return (int) ((laterDate.getTime() / 60000) - (earlierDate.getTime() / 60000));
    }


    /**
     * Sends the tapped view's tag, the event id, to the host activity.
     */
    private View.OnClickListener handleClickOfEvenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getTag().toString();
            dayListenner.selectableChoice(v.getTag().toString());
        }
    };

}
