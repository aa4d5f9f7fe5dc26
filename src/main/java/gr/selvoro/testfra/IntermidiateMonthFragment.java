/*
 * Pages through months. Each page is a MonthFragment given a "year-month-day" text, derived from a
 * base date plus the page index in months. onCreateView takes the day and year from the "title"
 * argument, or from today when it is the text "null", builds a base in January of that year and
 * opens the page of the argument's month. When scrolling settles on page 0 after a selection, the
 * listener decrements year, sets 1 January of that year as the static base shared by all adapter
 * instances and jumps to page 12.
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

public class IntermidiateMonthFragment extends Fragment {
    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
    /**
     * Static and read by the nested adapter's dialog; it holds the activity of the latest
     * onCreateView.
     */
    static Context mcontext;
    private static int mCurrentPage = 1;
    int currentPage;
    private static IntermidiateMonthFragment instance=null;
    private IntermidiateFragment.OnMenufragListener menufragListener;
    Calendar cal;
    int year;
    static String sourceDate = "2013-01-03";
    ArrayList<Integer>dates;
    private int previusCurent = 50;
    boolean enter = false;

    public static IntermidiateMonthFragment newInstance(String title) {

        IntermidiateMonthFragment pageFragment = new IntermidiateMonthFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        pageFragment.setArguments(bundle);
        instance = pageFragment;
        return pageFragment;
    }

     public static IntermidiateMonthFragment getInstance()
     {
         if(instance == null)
         {
             instance = new IntermidiateMonthFragment();
         }
         return instance;

     }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            menufragListener = (IntermidiateFragment.OnMenufragListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenufragListener");
        }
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
        View view = inflater.inflate(R.layout.intermidiate_month_fragemnt, container, false);
        mcontext=getActivity();
        cal = Calendar.getInstance();
        int month=0;
        String currentday;
        // The argument must be the text "null" or three dash-separated parts in year-month-day
        // order; for "2014-05-17", year is 2014, month is 5 and currentday is "17".
        String dateMonth = getArguments().getString("title");
        String[] monthyear = dateMonth.split("-");

       if (dateMonth.equals("null")){
        month=cal.get(Calendar.MONTH)+1;
        year=cal.get(Calendar.YEAR);
        currentday = Integer.toString(cal.get(Calendar.DATE));
       }
       else {
        month = Integer.parseInt(monthyear[1]);
        year = Integer.parseInt(monthyear[0]);
        currentday = monthyear[2];
    }

       dates=new ArrayList<Integer>();
       for(int i=1;i<=12;i++){
       dates.add(i);
       }

        // Base is the chosen day in January of year, e.g. "17-01-2014"; on ParseException
        // initialDate stays null and the adapter receives it.
        String entryDate= (currentday+"-"+"01"+"-"+year);
        Date initialDate = null;

     try {
        initialDate = TimeDate.getInstance().formatDateTimeInDate(entryDate,2);
      } catch (ParseException e) {
      e.printStackTrace();
    }

       mViewPager = (ViewPager) view.findViewById(R.id.viewforpagerformonth);

       mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(),dates,initialDate);
       mViewPager.setAdapter(mMyFragmentPagerAdapter);
       // Page n is the base plus n months, so month 5 opens page 4, which is May.
       mViewPager.setCurrentItem(month-1);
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
               if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                   // dates always holds 1 to 12, so date is 12.
                   int date = dates.size();

                  if(currentPage == 0&& enter == true) {
                      year--;
                      // "MM-yyyy" with "1-2013" parses as 1 January 2013, the day defaulting to 1.
                      String previousYearEntry=("1"+"-"+year);
                      SimpleDateFormat previousYearFormat = new SimpleDateFormat("MM-yyyy");
                      try {
                          Date previousYearStart = previousYearFormat.parse(previousYearEntry);
                          mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), dates, previousYearStart);
                          // Page 12 of the new base is January of the year just left, e.g. base
                          // January 2013 gives January 2014. On a ParseException this step and the
                          // reset of enter are skipped, so enter stays true.
                          mViewPager.setCurrentItem(date,false);
                          enter = false;
                      } catch (ParseException e) {
                          e.printStackTrace();
                      }

                }
               }

           }

      });
    	return view;
    }

     /**
      * Same role as the week adapter but counting months; myear is static, so constructing any
      * instance changes the base for every instance.
      */
     private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
         private ArrayList<Integer> mdates;
         private static Date myear;
         SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
         public static int LOOPS_COUNT = 1000;
         public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Integer> dates,Date year) {
             super(fm);
             this.mdates=dates;
             this.myear = year;
         }
         @Override
         public Fragment getItem(int position) {
             String month= null;
             String day = null;
             String year = null;

             try {
                 Date d = MyFragmentPagerAdapter.addDays(position);
                 String[] splited = format.format(d).split("-");
                 month = splited[1];
                 year = splited[2];
                 day = splited[0];
             } catch (IndexOutOfBoundsException e) {
                 AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                 builder.setMessage("To access Next/Previous year Please try from the Picker");
                 AlertDialog alert = builder.create();
                 alert.show();
             }
             return MonthFragment.newInstance(year + "-" + month + "-" + day);

         }

         @Override
         public int getItemPosition(Object object)
         {
             // Forces all pages to be recreated on notifyDataSetChanged, which refreshDataMonth
             // uses.
             return POSITION_NONE;
         }

         /**
          * Adds months to the base; Calendar.add clamps the day to the target month's length, so a
          * base of 31 January gives 28 or 29 February at position 1.
          */
         public static Date addDays(int numofday){
             Calendar calendar = Calendar.getInstance();
              calendar.setTime(myear);
              calendar.add(Calendar.MONTH, numofday);
              return calendar.getTime();
         }

         @Override
         public int getCount()
         {
             // 400 pages, over 33 years of months from the base.
             return 400;
         }

         @Override
         public Parcelable saveState() {
             // No adapter state is saved for the pager.
             return null;
         }

     }

    /**
     * Does nothing until onCreateView has set the pager.
     */
    public void refreshDataMonth(){
       if(mViewPager != null)
           mViewPager.getAdapter().notifyDataSetChanged();
    }

}
