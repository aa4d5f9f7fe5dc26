/*
 * Pages through weeks. Each page is a WeekFragment given a "week-year" text, which the nested
 * adapter derives from a base date (1 January of the current year) plus the page index in weeks.
 * onCreateView builds the adapter, opens the page of the current week and registers a listener
 * that records the selected page. When scrolling settles on page 0 after a selection, the listener
 * decrements year and gives the adapter the previous 1 January as its base. Because that base is a
 * static field, every adapter instance reads it. refreshDataWeek makes all pages rebuild through
 * notifyDataSetChanged.
 */
package gr.selvoro.testfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class IntermidiateFragment extends Fragment {
    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
    static Context mcontext;
    private static int mCurrentPage = 1;
    int currentPage;
    /**
     * Holds the fragment last made by newInstance, or the bare one getInstance creates; being
     * static, it is shared across the process.
     */
    private static IntermidiateFragment instance=null;
    private IntermidiateFragment.OnMenufragListener menufragListener;
    Calendar cal;
    static String sourceDate = "2013-01-03";
    ArrayList<Integer>dates;
    private int previusCurent = 50;
    /**
     * Set on each page selection and cleared after a year shift, so an idle state on page 0 moves
     * the base back only once per selection.
     */
    boolean enter = false;
    /**
     * Starts as the current year in onCreateView and drops by one each time the listener moves the
     * base to an earlier year.
     */
    int year;

    public interface OnMenufragListener {
        public void onMenufrag(int index);
    }

    public static IntermidiateFragment newInstance(String title) {

    	IntermidiateFragment pageFragment = new IntermidiateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        pageFragment.setArguments(bundle);
        instance = pageFragment;

        return pageFragment;
    }

    /**
     * The host activity must implement OnMenufragListener; any other activity makes attach fail
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	menufragListener = (IntermidiateFragment.OnMenufragListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenufragListener");
        }
    }

     /**
      * Returns the fragment from the latest newInstance call; if there was none, it creates one
      * without an arguments bundle and keeps it for later calls.
      */
     public static IntermidiateFragment getInstance()
     {
         if(instance == null)
         {
        	 instance = new IntermidiateFragment();
         }

         return instance;

     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.intermidiatefrag, container, false);
		mcontext=getActivity();

		 Calendar cal = Calendar.getInstance();

		int month=cal.get(Calendar.MONTH)+1;
		year=cal.get(Calendar.YEAR);

		 Calendar lastDayOfYear=Calendar.getInstance();
         lastDayOfYear.set(Calendar.YEAR,year);
        lastDayOfYear.set(Calendar.MONTH, Calendar.DECEMBER);
       lastDayOfYear.set(Calendar.DATE,31);

       // Days is 365 or 366, and first is the weekday of 31 December counted from 0 for Sunday.
       // For 2013, 31 December is a Tuesday, so first is 2 and last is (365 - 2 + 10) / 7 = 53,
       // giving dates the values 1 to 53.
       int Days=lastDayOfYear.get(Calendar.DAY_OF_YEAR);
         int first=lastDayOfYear.get(Calendar.DAY_OF_WEEK)-1;
         int last=(Days-first+10)/7;

         dates=new ArrayList<Integer>();
         for(int i=1;i<=last;i++){
           dates.add(i);
         }
		int week_no_curent=cal.get(Calendar.WEEK_OF_YEAR);
		// In December the calendar can number the last days of the year as week 1 of the next
		// year; the week seven days earlier plus one is used instead, so if that week is 52 the
		// page index is based on 53.
		if (month == 12 && week_no_curent == 1) {
			Calendar prevWeek = (Calendar) cal.clone();
			prevWeek.add(Calendar.DATE, -7);
			week_no_curent = prevWeek.get(Calendar.WEEK_OF_YEAR) + 1;
		}

       Calendar today = Calendar.getInstance();
              year=today.get(Calendar.YEAR);

              // Base date of page 0; on ParseException initialDate stays null and the adapter
              // receives null.
              String entryDate=("01"+"-"+"01"+"-"+year);
              Date initialDate=null;

             try {
                  initialDate = TimeDate.getInstance().formatDateTimeInDate(entryDate,2);
      } catch (ParseException e1) {
                  e1.printStackTrace();
      }

       mViewPager = (ViewPager) view.findViewById(R.id.viewforpagerforweekworking);

       // Page n shows the week holding the base date plus n weeks, so week_no_curent - 1 selects
       // the current week's page, e.g. week 10 opens page 9.
       mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(),dates,initialDate);
       mViewPager.setAdapter(mMyFragmentPagerAdapter);
       mViewPager.setCurrentItem(week_no_curent-1);
        // Keeps one page on each side of the visible one alive.
        mViewPager.setOffscreenPageLimit(1);
       mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
           @Override
           public void onPageScrolled(int i, float v, int i1) {

           }

           @Override
           public void onPageSelected(int position) {
           currentPage = position;
           enter = true;
           }

           @Override
           public void onPageScrollStateChanged(int scrollState) {
               // Acts only once a drag or fling has come to rest, not during scrolling.
               if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

                   dates.size();
                            if(currentPage == 0 && enter == true)
                  {
                     year--;

                     // "1-1-<year>" is parsed as 1 January. After a parse error, null is passed on.
                     String previousYearEntry=(1+"-"+1+"-"+year);
                     SimpleDateFormat successDate = new SimpleDateFormat("dd-MM-yyyy");
                     Date previousYearStart = null;
                     try {
                         previousYearStart = successDate.parse(previousYearEntry);
                     } catch (ParseException e) {
                         e.printStackTrace();
                     }

                    // The new adapter is not set on mViewPager, but its constructor overwrites the
                    // static base, so the attached adapter also computes its pages from the
                    // previous 1 January from now on.
                    mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), dates, previousYearStart);

                  // Jumps to the page of the week that holds 1 January of the year just left.
                  Calendar newBase = Calendar.getInstance();
                  newBase.setTime(previousYearStart);
                  // Example: for 2013, 1 January is a Tuesday (DAY_OF_WEEK 3); with Sunday as
                  // first day the offset is 2 and the target is (365 + 2) / 7 = 52, and page 52 is
                  // 31 December 2013, in the week that also holds 1 January 2014.
                  int newBaseOffset = (newBase.get(Calendar.DAY_OF_WEEK) - newBase.getFirstDayOfWeek() + 7) % 7;
                  mViewPager.setCurrentItem((newBase.getActualMaximum(Calendar.DAY_OF_YEAR) + newBaseOffset) / 7, false);

                 // Cleared so that a later idle state on page 0 needs a fresh selection before the
                 // base moves again.
                 enter = false;

                  }
               }

           }

  });
    	return view;
    }

     /**
      * Maps a page index to a week page; the base date lives in a static field, so every instance
      * of this adapter shares the most recently constructed base.
      */
     private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
         private ArrayList<Integer> mdates;
         private static Date myear;
         /**
          * "ww" is the week in the year and "yyyy" the calendar year, so a late-December day
          * counted as week 1 formats as "01" with the old year, which getItem replaces with the
          * next year.
          */
         SimpleDateFormat format = new SimpleDateFormat("ww-yyyy");
         public static int LOOPS_COUNT = 1000;
         public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Integer> dates,Date year) {
             super(fm);
             this.mdates=dates;
             this.myear = year;
         }
         @Override
         public Fragment getItem(int position) {
             String week= null;
             String year = null;

             try {
                 Date d = MyFragmentPagerAdapter.addDays(position);
                 String[] splited = format.format(d).split("-");
                 week = splited[0];
                 year = splited[1];
                 Calendar dayCal = Calendar.getInstance();
                 dayCal.setTime(d);
                 if (dayCal.get(Calendar.WEEK_OF_YEAR) == 1 && dayCal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                     year = String.valueOf(dayCal.get(Calendar.YEAR) + 1);
                 }
             } catch (IndexOutOfBoundsException e) {
                 AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                 builder.setMessage("To access Next/Previous year Please try from the Picker");
                 AlertDialog alert = builder.create();
                 alert.show();

             }
             return WeekFragment.newInstance(week + "-" + year);

         }

         @Override
         public int getItemPosition(Object object)
         {
             // POSITION_NONE makes every notifyDataSetChanged discard and recreate all pages,
             // which is how refreshDataWeek redraws them.
             return POSITION_NONE;
         }

         /**
          * Adds numofday weeks to the shared base; Calendar.add carries over year ends, so indexes
          * past the base year reach later years.
          */
         public static Date addDays(int numofday){
             Calendar calendar = Calendar.getInstance();
              calendar.setTime(myear);
              calendar.add(Calendar.WEEK_OF_YEAR, numofday);
              return calendar.getTime();
         }

         @Override
         public int getCount()
         {
             // Fixed at 400 pages, nearly eight years of weeks from the base, regardless of what
             // dates holds.
             return 400;
         }

         @Override
         public Parcelable saveState() {
             // Returning null means the pager keeps no saved adapter state for these pages.
             return null;
         }

     }

    /**
     * Does nothing before onCreateView has created the pager.
     */
    public void refreshDataWeek(){
       if(mViewPager != null)
           mViewPager.getAdapter().notifyDataSetChanged();
    }

}
