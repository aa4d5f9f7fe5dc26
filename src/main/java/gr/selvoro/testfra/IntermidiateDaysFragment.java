/*
 * Shows a swipeable ViewPager of day pages for the year taken from a "yyyy-MM-dd" argument.
 * onCreateView lists that year's dates and builds an adapter whose pages are day offsets from
 * January 1, held in a static base date, then opens on the argument's day. Swiping back to the
 * first page moves the base one year earlier and jumps forward by one year's length, so the same
 * day stays in view. The host activity must implement OnDayListenner, which onAttach checks, and
 * refreshDataDays forces every page to be rebuilt.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class IntermidiateDaysFragment extends Fragment {
    private OnDayListenner dayListenner;
    private static int mCurrentPage = 0;

    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;

    static String sourceDate = "2013-01-03";

    private static IntermidiateDaysFragment instance = null;

    /**
     * Stores the date under "title", which onCreateView splits on '-' into year, month and day, so
     * it must be in "yyyy-MM-dd" form. The fragment is also remembered for getInstance.
     */
    public static IntermidiateDaysFragment newInstance(String mDate) {
        IntermidiateDaysFragment pageFragment = new IntermidiateDaysFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", mDate);
        pageFragment.setArguments(bundle);
        instance = pageFragment;
        return pageFragment;
    }

    /**
     * A fragment created here has no "title" argument, and onCreateView needs that argument.
     */
    public static IntermidiateDaysFragment getInstance() {
        if (instance == null) {
            instance = new IntermidiateDaysFragment();
        }
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            dayListenner = (OnDayListenner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDayListenner");
        }
    }

    Context mContext;
    ArrayList<String> dates;
    /**
     * The page listener lowers this by one each time the user pages back past the first day.
     */
    int year;
    int currentPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intermidiatedaysfrag, container, false);
        mContext = getActivity();
        String date = getArguments().getString("title");
        String[] splited = date.split("-");
        year = Integer.parseInt(splited[0]);
        int month = Integer.parseInt(splited[1]);
        int day = Integer.parseInt(splited[2]);

        GregorianCalendar gregorian = new GregorianCalendar();
        if(gregorian.isLeapYear(year)){}
        String yearStart = year+"-01-01";
        String yearEnd = year+"-12-31";
        try {
            // Lists dates from January 1 up to but not including December 31. On ParseException,
            // dates stays null and the adapter falls back to a single page.
            dates = getMeTheListOfDates(yearStart, yearEnd);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day);
        // The start page is the day of year minus one. For example, the 3rd of January is day 3
        // and page 2, which getItem maps back to January 1 plus 2 days.
        int DAY_OF_YEAR = cal.get(Calendar.DAY_OF_YEAR);

        // Parsed with dd-MM-yyyy, which accepts the one-digit day, giving January 1 of year as the
        // adapter's base date.
        String entryDate = "1-01-" + year;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date initialDate = null;
        try {
            initialDate = dateFormat.parse(entryDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        mViewPager = (ViewPager) view.findViewById(R.id.daypagerview);

        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), dates,initialDate);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
          mViewPager.setCurrentItem(DAY_OF_YEAR-1);
        // Keeps one page alive on each side of the current one.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // enter records that a real selection happened, so the idle handler steps back at
                // most once per selection.
                currentPage = position;
                enter = true;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // A year step happens only when the pager settles on page 0 after a selection.
                    if (currentPage == 0 && enter) {
                        year -= 1;
                        // "1-"+year parsed as MM-yyyy gives January 1 of the now earlier year.
                        String entryDate = "1-" + year;
                        SimpleDateFormat format = new SimpleDateFormat("MM-yyyy");
                        try {
                            Date initialDate = format.parse(entryDate);
                            // Building an adapter overwrites the static myDate, so the adapter
                            // already in the pager also offsets from the new base. For example, if
                            // the decremented year is a leap year the jump goes to page 366, and
                            // addDays(366) from its January 1 reaches January 1 of the year just
                            // left; a non-leap year uses 365 the same way.
                            mMyFragmentPagerAdapter =new MyFragmentPagerAdapter(getChildFragmentManager(), dates,initialDate);
                            // Jumps without animation to the page one year length after the new myDate.
                            mViewPager.setCurrentItem(new GregorianCalendar().isLeapYear(year) ? 366 : 365, false);
                            // Cleared so that further idle events at page 0 do not step back again
                            // until a new selection.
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
    public void refreshDataDays(){
        // Has effect only after onCreateView has created the pager. Because getItemPosition
        // returns POSITION_NONE, notifying makes the pager recreate its pages.
        if (mViewPager != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    public static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

         /**
          * Multiplies the date count in getCount; for example, a non-leap year's 364 dates give
          * 364 × 1000 = 364000 pages.
          */
         public static int LOOPS_COUNT = 1000;
        /**
         * Static, so every adapter instance shares it; each constructor call replaces the base
         * date that getItem offsets from.
         */
        static Date myDate = null;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        public ArrayList<String> mdates;

        public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<String> dates,Date d) {
            super(fm);
            mdates = dates;
            myDate = d;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup arg0, int arg1) {
            return super.instantiateItem(arg0, arg1);

        }

        /**
         * Adds days to the static base date in the default time zone; myDate must first be set by
         * a constructor call.
         */
        public static Date addDays(int days){
           Calendar cal = Calendar.getInstance();
           cal.setTime(myDate);
           cal.add(Calendar.DAY_OF_MONTH, days);
           return cal.getTime();
        }

        @Override
        public Fragment getItem(int position) {
            // Formats the date as dd-MM-yyyy, then reorders the parts into yyyy-MM-dd for MyDays.
            // For example, position 31 from January 1 gives day 01 and month 02, passed as that
            // year followed by "-02-01".
            Date d = addDays(position);
            String[] splited = format.format(d).split("-");
            String day = splited[0];
            String month = splited[1];
            String year = splited[2];
            return MyDays.newInstance(year+"-"+month+"-"+day);

        }




        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so all of
            // them are rebuilt through getItem.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null or empty date list still gives one page.
            if (mdates != null && mdates.size() > 0) {
                return mdates.size() * LOOPS_COUNT;
            }
            return 1;
        }
    }

    /**
     * Steps one day at a time while the current day is strictly before the end, so the end date is
     * excluded. January 1 to December 31 gives 364 entries, or 365 in a leap year. An end date not
     * after the start gives an empty list.
     */
    public static ArrayList<String> getMeTheListOfDates(String fechaInicial, String fechaFinal) throws ParseException 
    {
     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
     ArrayList<String> dates = new ArrayList<String>( );
     Calendar calendar = new GregorianCalendar();
     Date datInitial = format.parse(fechaInicial);
     calendar.setTime(datInitial);
     Date datFinal = format.parse(fechaFinal);
     while (calendar.getTime().before(datFinal)) 
     {
      Date resultado = calendar.getTime();
      String formattedDay = format.format(resultado);
      dates.add(formattedDay);
      calendar.add(Calendar.DATE,1);
     }
     return dates;
    }
    private int previusCurent = 50;
    boolean enter = false;

}
