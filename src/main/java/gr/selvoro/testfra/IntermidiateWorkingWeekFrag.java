/*
 * Pages through weeks like the plain week view, but shows WorkingWeekFragment pages, each given a
 * "week-year" text from a base of 1 January plus the page index in weeks. onCreateView computes
 * the current week's page by counting from the week holding 1 January, so it agrees with the
 * adapter's base. The page listener records each selection. Once scrolling rests on page 0 after
 * one, it decrements year, passes the previous 1 January as the static base shared by all adapter
 * instances and jumps to the page of the year just left. The adapter also corrects the year of
 * week numbers that cross a year boundary.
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

public class IntermidiateWorkingWeekFrag extends Fragment {
    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
    static Context mcontext;
    private static int mCurrentPage = 1;
    int currentPage;
    /**
     * Static reference to the fragment from the latest newInstance call, or the one getInstance
     * created without arguments.
     */
    private static IntermidiateWorkingWeekFrag instance=null;
    private OnMenufragListener menufragListener;
    Calendar cal;
    static String sourceDate = "2013-01-03";
    ArrayList<Integer>dates;
    private int previusCurent = 50;
    /**
     * Set by each page selection and cleared after a year shift, so one selection allows at most
     * one shift.
     */
    boolean enter = false;
    int year;

    /**
     * The activity hosting this fragment must implement this interface, not the one in
     * IntermidiateFragment.
     */
    public interface OnMenufragListener {
        public void onMenufrag(int index);
    }

    public static IntermidiateWorkingWeekFrag newInstance(String title) {

        IntermidiateWorkingWeekFrag pageFragment = new IntermidiateWorkingWeekFrag();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        pageFragment.setArguments(bundle);
        instance = pageFragment;

        return pageFragment;
    }

    /**
     * Fails attach with a ClassCastException naming the activity if it does not implement this
     * class's OnMenufragListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            menufragListener = (IntermidiateWorkingWeekFrag.OnMenufragListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenufragListener");
        }
    }

     /**
      * Returns the last fragment from newInstance, or creates and keeps one with no arguments
      * bundle.
      */
     public static IntermidiateWorkingWeekFrag getInstance()
     {
         if(instance == null)
         {
             instance = new IntermidiateWorkingWeekFrag();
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
        View view = inflater.inflate(R.layout.intermidiateworkingweekfrag, container, false);
        mcontext=getActivity();

        Calendar cal = Calendar.getInstance();

        int month=cal.get(Calendar.MONTH)+1;
        year=cal.get(Calendar.YEAR);

        Calendar lastDayOfYear=Calendar.getInstance();
        lastDayOfYear.set(Calendar.YEAR,year);
        lastDayOfYear.set(Calendar.MONTH, Calendar.DECEMBER);
        lastDayOfYear.set(Calendar.DATE,31);


        // Example for 2014: 365 days, and 31 December is a Wednesday, so first is 3 and last is
        // (365 - 3 + 10) / 7 = 53; dates then holds 1 to 53.
        int Days=lastDayOfYear.get(Calendar.DAY_OF_YEAR);
        int first=lastDayOfYear.get(Calendar.DAY_OF_WEEK)-1;
        int last=(Days-first+10)/7;

        dates=new ArrayList<Integer>();
        for(int i=1;i<=last;i++){
          dates.add(i);
        }

        // Counts weeks from the week that holds 1 January, which is page 0, hence the minus one.
        Calendar jan1 = (Calendar) cal.clone();
        jan1.set(Calendar.DAY_OF_YEAR, 1);
        // Example: in a Sunday-first locale, 1 January 2014 is a Wednesday, so jan1Offset is 3; on
        // 10 January (day 10) week_no_curent is (10 - 1 + 3) / 7 + 1 = 2, and page 1 is 8 January,
        // in the same week as 10 January.
        int jan1Offset = (jan1.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        int week_no_curent = (cal.get(Calendar.DAY_OF_YEAR) - 1 + jan1Offset) / 7 + 1;


        Calendar today = Calendar.getInstance();
        year=today.get(Calendar.YEAR);
        // Base date of page 0; a ParseException leaves initialDate null, and that null goes to the
        // adapter.
        String entryDate=("01"+"-"+"01"+"-"+year);
        Date initialDate=null;

        try {
            initialDate = TimeDate.getInstance().formatDateTimeInDate(entryDate,2);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        mViewPager = (ViewPager) view.findViewById(R.id.viewforpagerfornoneworkingweek);

        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(),dates,initialDate);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // Opens the page computed above, e.g. week 2 gives page 1.
        mViewPager.setCurrentItem(week_no_curent-1);
        // Keeps one neighbouring page on each side alive.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
            currentPage = position;
            enter = true;

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }


            @Override
            public void onPageScrollStateChanged(int scrollState) {
                // Only a settled pager triggers the year check.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    dates.size();
                    if(currentPage == 0&&enter == true)
                    {
                        year--;
                        // This yields "1-1-<year>", 1 January.
                        // On a parse error, null goes into the adapter.
                        String previousYearEntry=(1+"-"+1+"-"+year);
                        SimpleDateFormat successDate = new SimpleDateFormat("dd-MM-yyyy");
                        Date previousYearStart = null;
                        try {
                            previousYearStart = successDate.parse(previousYearEntry);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    // This adapter is not attached to mViewPager, yet its constructor replaces the
                    // static base, which the attached adapter also reads.
                    mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), dates, previousYearStart);
                    // Jumps without animation to the page of the week that holds 1 January of the
                    // year just left, counted from the new base as in onCreateView.
                    Calendar newBase = Calendar.getInstance();
                    newBase.setTime(previousYearStart);
                    // Example: 1 January 2012 is a Sunday, so with Sunday as first day the offset
                    // is 0 and the target is 366 / 7 = 52; page 52 is 30 December 2012, in the
                    // week holding 1 January 2013.
                    int newBaseOffset = (newBase.get(Calendar.DAY_OF_WEEK) - newBase.getFirstDayOfWeek() + 7) % 7;
                    mViewPager.setCurrentItem((newBase.getActualMaximum(Calendar.DAY_OF_YEAR) + newBaseOffset) / 7, false);

                    // Clearing it means a new selection is needed before another idle state on
                    // page 0 shifts the year again.
                    enter = false;
                    }
                }

             }


        });
        return view;
    }

     /**
      * Maps page indexes to working-week pages from the static base that every instance shares.
      */
     private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
         private ArrayList<Integer> mdates;
         private static Date myear;
         /**
          * Week in year paired with calendar year; a late-December day numbered week 1 comes out
          * as "01" with the old year, which getItem replaces with the next year, and an
          * early-January day numbered week 52 or 53 comes out with the new year, which getItem
          * replaces with the previous year.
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
                 Date d = IntermidiateWorkingWeekFrag.MyFragmentPagerAdapter.addDays(position);
                 String[] splited = format.format(d).split("-");
                 week = splited[0];
                 year = splited[1];
                 Calendar dayCal = Calendar.getInstance();
                 dayCal.setTime(d);
                 if (dayCal.get(Calendar.WEEK_OF_YEAR) == 1 && dayCal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                     year = String.valueOf(dayCal.get(Calendar.YEAR) + 1);
                 }
                 if (dayCal.get(Calendar.WEEK_OF_YEAR) >= 52 && dayCal.get(Calendar.MONTH) == Calendar.JANUARY) {
                     year = String.valueOf(dayCal.get(Calendar.YEAR) - 1);
                 }
             } catch (IndexOutOfBoundsException e) {
                 AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                 builder.setMessage("To access Next/Previous year Please try from the Picker");
                 AlertDialog alert = builder.create();
                 alert.show();
             }
             return WorkingWeekFragment.newInstance(week + "-" + year);

         }

         @Override
         public int getItemPosition(Object object)
         {
             // POSITION_NONE makes notifyDataSetChanged recreate every page, which
             // refreshDataWeekWorking relies on.
             return POSITION_NONE;
         }

         /**
          * Adds weeks, not days, to the shared base; Calendar.add carries into later years.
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
             // 400 pages, whatever dates holds.
             return 400;
         }

         @Override
         public Parcelable saveState() {

             // Nothing is saved for the pager's adapter state.
             return null;
         }

     }

    /**
     * Does nothing until onCreateView has set the pager.
     */
    public void refreshDataWeekWorking(){
       if(mViewPager != null)
           mViewPager.getAdapter().notifyDataSetChanged();
    }
}
