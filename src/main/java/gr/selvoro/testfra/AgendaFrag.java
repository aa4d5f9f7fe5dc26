/*
 * Shows one month of calendar events as a scrollable list, with a date row before each day's
 * events and header and footer buttons that step to the previous or next month. onCreateView sets
 * the month range, collects the distinct days with events in it, builds one ItemDetails per event,
 * sorts them by day and flattens them into tagged strings for CustomListViewAdapter. The fields
 * timeBeg and timeEnd carry the current month between these steps and the button handlers, and a
 * month change runs the same chain again through LoadData and refreshAgenda. Tapping an event row
 * passes its id to the hosting activity through OnDayListenner.
 */
package gr.selvoro.testfra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class AgendaFrag extends ListFragment implements AbsListView.OnScrollListener{

	/**
	 * Last fragment made by newInstance, or one made on demand by getInstance; it is shared across
	 * the process.
	 */
	private static AgendaFrag instance = null;
	ArrayList<EventData> _eventsList;
	/**
	 * Distinct day keys, formatted as EE/dd/MMMM/yyyy, of events starting in the current month;
	 * filled by performSearch.
	 */
	ArrayList<String> times = new ArrayList<String>();
	/**
	 * Bounds of the current month in epoch milliseconds: midnight of the first day and 23:59 of
	 * the last, both set by InitiateViewsAndAdapters.
	 */
	long timeBeg;
	long timeEnd;
	Button top;
	Button bottom;
	CustomListViewAdapter cla;
	TextView txt;
	ArrayList<ItemDetails> events;
	ArrayAdapter<String> adapter;
	View view;
	/**
	 * Maps each day key to the ids of the non-master events that start on it; rebuilt on every
	 * loadDataToTheAdapter call.
	 */
	Map<String, ArrayList<String>> maped;
	/**
	 * Used only to drop duplicate day keys from times.
	 */
	HashSet hs = new HashSet();
	/**
	 * Row list returned by drawLayout; cleared and refilled on each call, so every call returns
	 * this same object.
	 */
	ArrayList<String> keep = new ArrayList<String>();
	ArrayList<String> formated;
	/**
	 * Day of the previous event while drawLayout runs, so a date row is written only when the day
	 * changes; null between calls.
	 */
	Date date;
    /**
     * Joins the fields inside one event row; onListItemClick splits on it to get the id back.
     */
    private static final String seperator = "sepGunique";
    private static final String defaultS = " ";
    Context mcontext;
    /**
     * Adapter position of the date row for the requested day, or 0 when that day has no events.
     */
    int scrollTo;
    private OnDayListenner dayListenner;
    SimpleDateFormat simpleDateFormat;
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // We make sure that the activity implements the interface we defined
        try {
        	// The cast fails unless the hosting activity implements OnDayListenner; the rethrow
        	// names the activity so the cause is clear.
        	dayListenner = (OnDayListenner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDayListenner");
        }
    }
	
	/**
	 * Stores the requested time in epoch milliseconds under the key title, which onCreateView
	 * reads to pick both the month and the day to scroll to.
	 */
	public static AgendaFrag newInstance(Long title) {
		AgendaFrag pageFragment = new AgendaFrag();
		Bundle bundle = new Bundle();
		bundle.putLong("title", title);
		pageFragment.setArguments(bundle);
		instance = pageFragment;
		return pageFragment;
	}

	/**
	 * Returns the last created fragment; a fragment made here has no arguments bundle.
	 */
	public static AgendaFrag getInstance(){
		if (instance == null){
			instance = new AgendaFrag();
		}
		return instance;
	}
	
	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		

	}

	/**
	 * Shared list from AgendaObjectsArray; cleared whenever the month changes or the agenda is
	 * refreshed.
	 */
	ArrayList<String> positionsOfNonClicl = AgendaObjectsArray.getInstance();
	
	@TargetApi(11)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		view = inflater.inflate(R.layout.agendalist , container, false);
    	_eventsList = CalendarArray.getInstance();
    	
    	mcontext = this.getActivity();
    	
    	// Both buttons must exist before InitiateViewsAndAdapters runs, since it sets their
    	// labels.
    	top = new Button(mcontext);
    	top.setOnClickListener(handleClickOfEvenListenerTop);
    	top.setVisibility(View.GONE);
    	
    	bottom = new Button(mcontext);
    	bottom.setOnClickListener(handleClickOfEvenListenerBottom);
    	Long agendatime = getArguments().getLong("title");

	      
		try {
			Date d = new Date(agendatime);

			// Order matters: this sets timeBeg and timeEnd, performSearch uses them to fill times,
			// loadDataToTheAdapter turns times into sorted ItemDetails and drawLayout flattens
			// those into rows.
			InitiateViewsAndAdapters(d);
			performSearch();
			events = loadDataToTheAdapter();
			formated = new ArrayList<String>();
			
			formated = drawLayout(events);
			
			cla = new CustomListViewAdapter(mcontext, R.layout.list_item, formated);
			simpleDateFormat = new SimpleDateFormat("EE/dd/MMMM/yyyy");
			// Uses the same pattern as the date rows, so the search text matches the row of the
			// requested day, for example Wed/05/March/2014 in an English locale.
			String search = simpleDateFormat.format(d);
			
			scrollTo = SearchIfEqual(search);
			
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		return view;
		
	}
	
	/**
	 * Returns the adapter position of the last row that contains search, or 0 if no row does.
	 */
	private int SearchIfEqual(String search){
		
		int pos = 0;
		
		for(int i = 0; i < formated.size(); i++){
			if(formated.get(i).contains(search)){
				pos = cla.getPosition(formated.get(i));
			}
		}
	return pos;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        final ListView lv = getListView();
        lv.setFastScrollEnabled(true);
        lv.setOnScrollListener(this);

        lv.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the list is laid out; scrollTo counts only adapter rows,
                // so the header count is added to reach the matching list position.
                lv.setSelection(scrollTo + lv.getHeaderViewsCount());
            }
        });
    }
  
	/**
	 * Sets the current month from any time d inside it and relabels the buttons with the months
	 * before and after.
	 */
	public void InitiateViewsAndAdapters(Date d){
		
		SimpleDateFormat dateFormat;
		SimpleDateFormat dateFormatEnd;
		 try {
			 dateFormat = new SimpleDateFormat("MMMM yyyy");
			 dateFormatEnd = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			 
			String curentDate = dateFormat.format(d);
			Date date;
			// Formatting to MMMM yyyy and parsing back drops day and time, so 17 March 2014 14:30
			// becomes 1 March 2014 00:00 in the default time zone.
			date = dateFormat.parse(curentDate);

			Date dTop = AgendaFrag.addSubstractMonths(date, -1);
			Date dBottom = AgendaFrag.addSubstractMonths(date, 1);
			
			top.setText("Press to go to " + dateFormat.format(dTop));
			bottom.setText("Press to go to " + dateFormat.format(dBottom));

			timeBeg = date.getTime();
			Timestamp tsBeg = new Timestamp(timeBeg);
		
			Calendar c= Calendar.getInstance();
			c.setTime(date);
			int lastDayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			int month = c.get(Calendar.MONTH) + 1;
			int year = c.get(Calendar.YEAR);
			
			// Builds the month's end as text, e.g. 31/3/2014 23:59 for March; getActualMaximum
			// gives 28 or 29 for February as the year needs.
			String dateToEnd = lastDayOfMonth + "/" + month + "/" + year + " " + "23:59";
			Date dateEnd;
			
			dateEnd = dateFormatEnd.parse(dateToEnd);
			timeEnd = dateEnd.getTime();
			Timestamp tsEnd = new Timestamp(timeEnd);
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {


    	   // Shows the header button once the first row is on screen; neither button is hidden
    	   // again here.
    	   if  (( view.getAdapter() != null) && ((firstVisibleItem + visibleItemCount) <= totalItemCount) && (firstVisibleItem == 0)) {

    		   top.setVisibility(View.VISIBLE);

           } 
   		   // Shows the footer button once the last row is on screen, except when the list holds a
   		   // single item.
   		   if (( view.getAdapter() != null) && ((firstVisibleItem + visibleItemCount) >= totalItemCount) && (totalItemCount != 1)) {

   			bottom.setVisibility(View.VISIBLE);

           }
   		   
   		   
	}
    
        	
    private View.OnClickListener handleClickOfEvenListenerTop = new View.OnClickListener() {

        @Override
        public void onClick(View v) 
        {           
        	positionsOfNonClicl.clear();

    		// timeBeg is the first day of the shown month, so one month back lands on the first of
    		// the previous month, which becomes the new range before LoadData reloads the rows.
    		Date previousMonth = AgendaFrag.addSubstractMonths(new Date(timeBeg), -1);
    		InitiateViewsAndAdapters(previousMonth);
        	new LoadData().execute();

        }
    };
    	
    private View.OnClickListener handleClickOfEvenListenerBottom = new View.OnClickListener() {

        @Override
        public void onClick(View v) 
        {

        	positionsOfNonClicl.clear();

    		// Same as the top handler, one month forward.
    		Date nextMonth = AgendaFrag.addSubstractMonths(new Date(timeBeg), 1);
    		InitiateViewsAndAdapters(nextMonth);
        	new LoadData().execute();
        }
    };
    
    /**
     * Adds numberOfMonths, negative to go back; Calendar clamps the day when the target month is
     * shorter, so 31 January plus one gives the last day of February.
     */
    public static Date addSubstractMonths(Date date, int numberOfMonths){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, numberOfMonths);
		return cal.getTime();
    }
    
    /**
     * Rebuilds the rows on the UI thread when the task completes, then notifies the adapter.
     */
    public class LoadData extends AsyncTask<Void,Void,Void> {
		
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			// Shown on the UI thread before the reload; onPostExecute dismisses it after the rows
			// are rebuilt.
			progressDialog = ProgressDialog.show(mcontext, "Loading Data", " Please wait while your events are loaded",true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			try {
				// Passes false so refreshAgenda does not notify the adapter; the notification
				// below follows the dialog's dismissal.
				refreshAgenda(false);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			progressDialog.dismiss();
			if (cla != null){
				cla.notifyDataSetChanged();
			}
			
		}
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		ListView lv = getListView();    	              
		// Event rows start with drEvent; removing it and trimming leaves the fields joined by
		// seperator.
		String row = ((String) lv.getItemAtPosition(position)).replace("drEvent", "").trim();   
		
		
		// Shorter rows are ignored. Splitting an event row gives title, id, start, end and
		// reminder, so GymsepGunique42sepGunique09:00sepGunique10:00sepGunique true yields 42 at
		// index 1.
		if (row.length() >= 50){
			String[] result = row.split(seperator);
			
			dayListenner.selectableChoice(result[1]);
			
		}
		else{
			return;
		}
		
    	

    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
    public void refreshAgenda(boolean fromActivity) throws ParseException {

    	// Does nothing until onCreateView has made the adapter.
    	if (cla != null){
		performSearch();
		events = loadDataToTheAdapter();
		// drawLayout refills the same keep list that was first passed to cla's constructor, so no
		// new adapter is built before notifying.
		formated = drawLayout(events);
		
	
		if (positionsOfNonClicl != null){
			positionsOfNonClicl.clear();
		}
		
	
		// LoadData passes false and notifies after closing its progress dialog.
		if (fromActivity){
			cla.notifyDataSetChanged();
		}
		
    }
    }
    /*Draws the layout*/
	
	

	
	private ArrayList<String> drawLayout(ArrayList<ItemDetails> monthEvents) {
		
		// Flattens events already sorted by day into rows: a date row before the first event of
		// each day, then one drEvent row per event; days A, A, B give date A, event, event, date
		// B, event.
		String parentDate;
		keep.clear();
		
		simpleDateFormat= new SimpleDateFormat("EE/dd/MMMM/yyyy");

		for (int i=0;i<monthEvents.size();i++){
			Date first = monthEvents.get(i).getTime();

			if (first.equals(date)){

				keep.add("drEvent " + monthEvents.get(i).getTitle() + seperator + monthEvents.get(i).getId() + seperator + monthEvents.get(i).getSTime() + seperator + monthEvents.get(i).getETime() + seperator + " " + monthEvents.get(i).getReminder());
				
			}
			else{
				parentDate = simpleDateFormat.format(first);
				keep.add("date" + parentDate);
				keep.add("drEvent " + monthEvents.get(i).getTitle() + seperator + monthEvents.get(i).getId() + seperator + monthEvents.get(i).getSTime() + seperator + monthEvents.get(i).getETime() + seperator + " " + monthEvents.get(i).getReminder());
					
			}
			date = first;
		}
			
		// Reset so the next call starts with a date row even when its first event falls on the
		// last day seen here.
		date = null;
		
		return keep;
	}
	
	private void performSearch(){

		
		EventData eventData;
		times.clear();
		hs.clear();
		for (int datac = 0; datac < _eventsList.size(); datac++)
		{


			eventData = _eventsList.get(datac);
			long startime = eventData.getStartTime();
			long endtime = eventData.getEndTime();
			String title = eventData.getTitle();
			String body = eventData.getBody();
			Date d = new Date(startime);
			simpleDateFormat=new SimpleDateFormat("EE/dd/MMMM/yyyy");
			String parentDate = simpleDateFormat.format(d);
			simpleDateFormat=new SimpleDateFormat("dd/MMMM' 'HH:MM");
			String firstTime = simpleDateFormat.format(d);
			Date de = new Date(endtime);	
			String secontTime = simpleDateFormat.format(de);
			String LoadTimes = firstTime + "-" + secontTime;
			String finalInput = "Event:"+title + "\n" + LoadTimes + "\n" + body;
			String[] ss = {parentDate,finalInput};


			// Both ends of the month range are included.
			if (startime >= timeBeg && startime <= timeEnd){	

				times.add(parentDate);
				
				}
			}
		
		// Passing through the HashSet removes duplicates but leaves times in no set order; the
		// sort in loadDataToTheAdapter restores day order.
		hs.addAll(times);
		times.clear();
		times.addAll(hs);


	}
	
	/**
	 * For each day key, collects the ids of non-master events starting that day, then builds one
	 * ItemDetails per id with the day's midnight as its time and start and end as HH:mm.
	 */
	private ArrayList<ItemDetails> loadDataToTheAdapter() throws ParseException{

		EventData eventData;
		String day;
		ArrayList<ItemDetails> events = new ArrayList<ItemDetails>();
		maped = new HashMap<String, ArrayList<String>>();
		
		for (int i=0; i < times.size(); i++){			
			day = times.get(i);
			ArrayList<String> ids=new ArrayList<String>();
			for (int datac = 0; datac < _eventsList.size(); datac++)
			{

				eventData = _eventsList.get(datac);
				long startime = eventData.getStartTime();
				long endtime = eventData.getEndTime();
				String title = eventData.getTitle();
				String body = eventData.getBody();
				Date d = new Date(startime);
				simpleDateFormat=new SimpleDateFormat("EE/dd/MMMM/yyyy");
				String parentDate = simpleDateFormat.format(d);
				simpleDateFormat=new SimpleDateFormat("dd/MMMM' 'HH:MM");
				String firstTime = simpleDateFormat.format(d);
				Date de = new Date(endtime);	
				String secontTime = simpleDateFormat.format(de);
				String LoadTimes = firstTime + "-" + secontTime;
				String finalInput = "Event:"+title + "\n" + LoadTimes + "\n" + body;
				String[] ss = {parentDate,finalInput};
				
				
				// Master events are left out, and each event is matched by the day its start time
				// falls on.
				if(day.equals(parentDate)&& (!_eventsList.get(datac).isMasterEvent())){
				
					ids.add(_eventsList.get(datac).getID());
				}
				
			}
			maped.put(day, ids);
		}
		
		Iterator<Map.Entry<String, ArrayList<String>>> it = maped.entrySet().iterator();
	    while (it.hasNext()) {
	        @SuppressWarnings("rawtypes")
			Map.Entry pairs = it.next();
	        String date = pairs.getKey().toString();
			
			SimpleDateFormat df = new SimpleDateFormat("EE/dd/MMMM/yyyy");
			SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
			
			// Parsing the day key back gives midnight of that day, used as the sort key and by
			// drawLayout to group rows.
			Date d = df.parse(date);

			ArrayList<String> dayEventIds = (ArrayList<String>) pairs.getValue();
			
			for (int k = 0; k<dayEventIds.size(); k++){
				String title = "";
				String id = "";
				String startTime = "";
				String endTime= "";
				String body = "";
				boolean reminder = false;
				
				for (int j=0; j < _eventsList.size(); j++){

					// Looks the id up again in _eventsList; if several events share an id, the
					// details of the last one win.
					if (dayEventIds.get(k).equals(_eventsList.get(j).getID())){
				
						
						title = _eventsList.get(j).getTitle();
				        id = _eventsList.get(j).getID().toString();
				        body = _eventsList.get(j).getBody();
						Date dS = new Date(_eventsList.get(j).getStartTime());
						startTime = dfTime.format(dS);
				        Date dE = new Date(_eventsList.get(j).getEndTime());
						endTime = dfTime.format(dE);
						reminder = _eventsList.get(j).hasReminder();

					}

				}	
				events.add(new ItemDetails(title,d,id,startTime,endTime, body, reminder));
			}

			}
		
	//it sorts the arraylist using a custom Comparator			
			Collections.sort(events, new CustomComparator());
		
		// The sort is stable and compares only days, so events of one day keep their order from
		// _eventsList.
		return events;
		
	}
	
	/**
	 * Orders ItemDetails by their time, which holds only the day.
	 */
	public class CustomComparator implements Comparator<ItemDetails> {
	    @Override
	    public int compare(ItemDetails object1, ItemDetails object2) {
	        return object1.getTime().compareTo(object2.getTime());
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// On older Android versions headers and footers can only be added while no adapter is set,
		// so the adapter is cleared first and set again afterwards.
		setListAdapter(null);
		getListView().addHeaderView(top); 																	
		top.setVisibility(View.GONE);
		
		getListView().addFooterView(bottom); 																	
		bottom.setVisibility(View.GONE);
		
		setListAdapter(cla);																									
	}
}
