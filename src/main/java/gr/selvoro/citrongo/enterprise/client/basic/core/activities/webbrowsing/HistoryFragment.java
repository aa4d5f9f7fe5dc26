/*
 * Shows one app's browsing history in four collapsible sections: today, yesterday, 2–7 days ago
 * and 8–31 days ago. onCreateView binds the views and reads the app id from the arguments. It then
 * fills the four bucket lists with createCollector and wraps each list in a HistoryListAdapter
 * with createAdapters; that order is required because the adapters hold those same list objects.
 * Tapping a section header toggles it, and tapping an entry sends its URL with type "inpage" to
 * the host activity, which onAttach requires to implement onPassHistoryDataListener. The delete
 * row clears the app's history, and refreshHistory refills the existing lists in place and
 * notifies the adapters.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.History;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.HistoryItem;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The Class HistoryFragment.
 */
public class HistoryFragment extends Fragment {

    /** The today_history. */
    private ArrayList<HistoryItem> today_history;

    /** The yesterday_history. */
    private ArrayList<HistoryItem> yesterday_history;

    /** The lastSevenDays_history. */
    private ArrayList<HistoryItem> lastSevenDays_history;

    /** The lastMonth_history. */
    private ArrayList<HistoryItem> lastMonth_history;

    /** The all history. */
    private ArrayList<HistoryItem> allHistory;

    /** The _is today button clicked. */
    private boolean _isTodayButtonClicked = false;

    /** The _is yesterday button clicked. */
    private boolean _isYesterdayButtonClicked = false;

    /** The _is last seven days button clicked. */
    private boolean _isLastSevenDaysButtonClicked = false;

    /** The _is last month button clicked. */
    private boolean _isLastMonthButtonClicked = false;

    /** The _appid. */
    private String _appId;

    /** The _delete_history_layout. */
    private RelativeLayout _delete_history_layout;

    /** The section header layouts. */
    private RelativeLayout _today_rel_layout, _yesterday_rel_layout, _last_seven_days_rel_layout, _last_month_rel_layout;

    /** The expandable section layouts. */
    private RelativeLayout _expandable_today, _expandable_yesterday, _expandable_last_seven_days, _expandable_last_month;

    /** The section list views. */
    private ListView _todayGridView, _yesterdayGridView, _last_seven_daysGridView, _last_monthGridView;

    /** The section expand/collapse images. */
    private ImageButton _today_history_img, _yesterday_history_img, _last_seven_days_history_img, _last_month_history_img;

    /** The section list adapters. */
    private HistoryListAdapter todayhistoryListAdapter, yesterdayhistoryListAdapter, last_seven_days_historyListAdapter,
            last_month_historyListAdapter;

    /** The pass history listener. */
    private onPassHistoryDataListener passHistoryListener;

    /**
     * The Interface onPassHistoryDataListener.
     */
    public interface onPassHistoryDataListener {

        /**
         * Pass history data.
         * 
         * @param type
         *            the type
         * @param url
         *            the url
         */
        void passHistoryData(String type, String url);
    }

    /**
     * Interface definition for a callback to be invoked when a history menu is clicked.
     */
    public interface OnHistoryClickListener {

        /**
         * On history click.
         * 
         * @param type
         *            the type
         * @param url
         *            the url
         */
        void onHistoryClick(String type, String url);
    }

    @Override
    public void onAttach(Activity activity) {
        // The listener is taken from the activity here, before onCreateView, so every item click
        // handler built later can call it.
        super.onAttach(activity);
        try {
            // Any host that does not implement onPassHistoryDataListener fails at attach time
            // rather than on the first history tap.
            passHistoryListener = (onPassHistoryDataListener) activity;
        } catch (ClassCastException e) {
            // The new exception carries the activity's toString in its message but drops the
            // original cause.
            throw new ClassCastException(activity.toString() + " must implement OnDayListenner");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.historyfragment, container, false);

        _delete_history_layout = (RelativeLayout) view.findViewById(R.id.delete_rel_layout);
        _today_rel_layout = (RelativeLayout) view.findViewById(R.id.today_rel_layout);
        _expandable_today = (RelativeLayout) view.findViewById(R.id.expandable_today);
        _todayGridView = (ListView) view.findViewById(R.id.today_listView);
        _today_history_img = (ImageButton) view.findViewById(R.id.today_history_img);
        // Every section starts collapsed, so its arrow shows the expand icon, matching its click
        // flag's initial value of false.
        _today_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);

        _yesterday_rel_layout = (RelativeLayout) view.findViewById(R.id.yesterday_rel_layout);
        _expandable_yesterday = (RelativeLayout) view.findViewById(R.id.expandable_yesterday);
        _yesterdayGridView = (ListView) view.findViewById(R.id.yesterday_listView);
        _yesterday_history_img = (ImageButton) view.findViewById(R.id.yesterday_history_img);
        _yesterday_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);

        _last_seven_days_rel_layout = (RelativeLayout) view.findViewById(R.id.last_seven_days_rel_layout);
        _expandable_last_seven_days = (RelativeLayout) view.findViewById(R.id.expandable_last_seven_days);
        _last_seven_daysGridView = (ListView) view.findViewById(R.id.last_seven_days_listView);
        _last_seven_days_history_img = (ImageButton) view.findViewById(R.id.last_seven_days_history_img);
        _last_seven_days_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);

        _last_month_rel_layout = (RelativeLayout) view.findViewById(R.id.last_month_rel_layout);
        _expandable_last_month = (RelativeLayout) view.findViewById(R.id.expandable_last_month);
        _last_monthGridView = (ListView) view.findViewById(R.id.last_month_listView);
        _last_month_history_img = (ImageButton) view.findViewById(R.id.last_month_history_img);
        _last_month_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);

        // Without an "appid" argument, _appId stays null and is passed unchanged to the History
        // calls below.
        if (getArguments().containsKey("appid")) {
            _appId = getArguments().getString("appid");
        }

        // createCollector must run first, because createAdapters hands the bucket lists it
        // allocates to the adapters.
        createCollector();
        createAdapters();

        _delete_history_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion happens first, so the refresh that follows re-reads an emptied store
                // and the adapters then show empty sections.
                History.deleteHistory(_appId);
                try {
                    refreshHistory();
                } catch (Exception e) {
                    // Refresh failures are only printed, so the click handler never propagates an
                    // exception to the UI thread.
                    e.printStackTrace();
                }
            }
        });

        // A single listener serves both the header row and its arrow button, and
        // _isTodayButtonClicked decides whether the click expands or collapses.
        View.OnClickListener todayOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // expand or collapse the section
                if (!_isTodayButtonClicked) {
                    // Expanding swaps to the collapse icon and shows both the wrapper layout and
                    // the list inside it.
                    _today_history_img.setBackgroundResource(R.drawable.ic_action_expand_less);
                    _expandable_today.setVisibility(View.VISIBLE);
                    _todayGridView.setVisibility(View.VISIBLE);
                    _isTodayButtonClicked = true;
                    // The item listener is set again on each expansion, and each new one replaces
                    // the previous one.
                    _todayGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // pass the url of the selected item
                        // from today_history data
                        // to the listener
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // The position indexes today_history directly; that is valid because
                            // the adapter shows that same list, so rows and indices stay aligned
                            // after a refresh.
                            passHistoryListener.passHistoryData("inpage", today_history.get(position).getUrl());
                        }
                    });
                } else {
                    // Collapsing hides both the wrapper and the list and restores the expand icon,
                    // returning the section to its initial state.
                    _today_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);
                    _expandable_today.setVisibility(View.GONE);
                    _todayGridView.setVisibility(View.GONE);
                    _isTodayButtonClicked = false;
                }
            }
        };

        // Both views get the same listener, so tapping either one flips the same flag.
        _today_rel_layout.setOnClickListener(todayOnClickListener);
        _today_history_img.setOnClickListener(todayOnClickListener);

        // The yesterday section repeats the same toggle pattern, with its own flag and views.
        View.OnClickListener yesterdayOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // expand or collapse the section
                if (!_isYesterdayButtonClicked) {
                    _yesterday_history_img.setBackgroundResource(R.drawable.ic_action_expand_less);
                    _expandable_yesterday.setVisibility(View.VISIBLE);
                    _yesterdayGridView.setVisibility(View.VISIBLE);
                    _isYesterdayButtonClicked = true;
                    _yesterdayGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // pass the url of the selected item
                        // from yesterday_history data
                        // to the listener
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // Yesterday's row positions map into yesterday_history, the list this
                            // section's adapter shows.
                            passHistoryListener.passHistoryData("inpage", yesterday_history.get(position).getUrl());
                        }
                    });
                } else {
                    _yesterday_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);
                    _expandable_yesterday.setVisibility(View.GONE);
                    _yesterdayGridView.setVisibility(View.GONE);
                    _isYesterdayButtonClicked = false;
                }
            }
        };

        _yesterday_rel_layout.setOnClickListener(yesterdayOnClickListener);
        _yesterday_history_img.setOnClickListener(yesterdayOnClickListener);

        // The 2–7 day section repeats the same toggle pattern as the today section.
        View.OnClickListener lastSevenDaysOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!_isLastSevenDaysButtonClicked) {
                    _last_seven_days_history_img.setBackgroundResource(R.drawable.ic_action_expand_less);
                    _expandable_last_seven_days.setVisibility(View.VISIBLE);
                    _last_seven_daysGridView.setVisibility(View.VISIBLE);
                    _isLastSevenDaysButtonClicked = true;
                    _last_seven_daysGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // pass the url of the selected item
                        // from lastSevenDays_history data
                        // to the listener
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // Positions map into lastSevenDays_history, the list backing this
                            // section's adapter.
                            passHistoryListener.passHistoryData("inpage", lastSevenDays_history.get(position).getUrl());
                        }
                    });
                } else {
                    _last_seven_days_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);
                    _expandable_last_seven_days.setVisibility(View.GONE);
                    _last_seven_daysGridView.setVisibility(View.GONE);
                    _isLastSevenDaysButtonClicked = false;
                }
            }
        };

        _last_seven_days_rel_layout.setOnClickListener(lastSevenDaysOnClickListener);
        _last_seven_days_history_img.setOnClickListener(lastSevenDaysOnClickListener);

        // The 8–31 day section repeats the same toggle pattern as the today section.
        View.OnClickListener lastMonthOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // expand or collapse the section
                if (!_isLastMonthButtonClicked) {
                    _last_month_history_img.setBackgroundResource(R.drawable.ic_action_expand_less);
                    _expandable_last_month.setVisibility(View.VISIBLE);
                    _last_monthGridView.setVisibility(View.VISIBLE);
                    _isLastMonthButtonClicked = true;
                    _last_monthGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // pass the url of the selected item
                        // from lastMonth_history data
                        // to the listener
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // Positions map into lastMonth_history, the list backing this
                            // section's adapter.
                            passHistoryListener.passHistoryData("inpage", lastMonth_history.get(position).getUrl());
                        }
                    });
                } else {
                    _last_month_history_img.setBackgroundResource(R.drawable.ic_action_expand_more);
                    _expandable_last_month.setVisibility(View.GONE);
                    _last_monthGridView.setVisibility(View.GONE);
                    _isLastMonthButtonClicked = false;
                }
            }
        };

        _last_month_rel_layout.setOnClickListener(lastMonthOnClickListener);
        _last_month_history_img.setOnClickListener(lastMonthOnClickListener);

        return view;
    }

    /**
     * Refresh history.
     * 
     * @throws ParserConfigurationException
     *             the parser configuration exception
     * @throws SAXException
     *             the sAX exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void refreshHistory() throws ParserConfigurationException, SAXException, IOException {

        // After the first call, createCollector clears and refills the same list objects rather
        // than replacing them. The adapters keep their references, so notifying them is enough to
        // redraw.
        createCollector();
        // notifyDataSetChanged triggers the redraw, and setNotifyOnChange(true) makes later add or
        // remove calls on each adapter notify by themselves.
        todayhistoryListAdapter.setNotifyOnChange(true);
        todayhistoryListAdapter.notifyDataSetChanged();
        yesterdayhistoryListAdapter.setNotifyOnChange(true);
        yesterdayhistoryListAdapter.notifyDataSetChanged();
        last_seven_days_historyListAdapter.setNotifyOnChange(true);
        last_seven_days_historyListAdapter.notifyDataSetChanged();
        last_month_historyListAdapter.setNotifyOnChange(true);
        last_month_historyListAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the collector.
     */
    private void createCollector() {
        long nowTimestamp = System.currentTimeMillis();
        // 24 × 3600 × 1000 = 86,400,000 ms per day, which fits in int before it is widened to
        // long.
        long millisPerDay = 24 * 3600 * 1000;
        // Integer division counts whole days since the epoch, so day boundaries fall at UTC
        // midnight. For example, now = 1,000,000,000,000 ms gives day 11574, and an item at
        // 999,950,000,000 ms gives day 11573, a difference of 1, so it is filed as yesterday.
        long todayDaysSinceEpoch = nowTimestamp / millisPerDay;
        long itemTimestamp, itemDaysSinceEpoch;
        // The result may be null; the loop below is skipped in that case and every bucket stays
        // empty.
        allHistory = History.getAllHistory(_appId);

        // check if toady_history etc have been instantiated
        if (today_history != null && yesterday_history != null && lastSevenDays_history != null
                && lastMonth_history != null) {
            today_history.clear();
            yesterday_history.clear();
            lastSevenDays_history.clear();
            lastMonth_history.clear();
        } else {
            today_history = new ArrayList<HistoryItem>();
            yesterday_history = new ArrayList<HistoryItem>();
            lastSevenDays_history = new ArrayList<HistoryItem>();
            lastMonth_history = new ArrayList<HistoryItem>();
        }

        if (allHistory != null) {
            // The day differences 0, 1, 2–7 and 8–31 are disjoint, so each item lands in at most
            // one bucket. Items older than 31 days, or with a day after today (a negative
            // difference), land in none.
            for (int i = 0; i < allHistory.size(); i++) {
                HistoryItem historyItem = allHistory.get(i);
                itemTimestamp = historyItem.getTime();
                itemDaysSinceEpoch = itemTimestamp / millisPerDay;
                if (todayDaysSinceEpoch == itemDaysSinceEpoch) { // if activity is from
                    // today day
                    today_history.add(historyItem);
                }
                if (todayDaysSinceEpoch - itemDaysSinceEpoch == 1) { // register_history
                    // from
                    // activities
                    // yesterday
                    yesterday_history.add(historyItem);
                }

                // For example, an item 7 days back goes into this bucket, and one 8 days back goes
                // to the month bucket below.
                if ((todayDaysSinceEpoch - itemDaysSinceEpoch >= 2) && (todayDaysSinceEpoch - itemDaysSinceEpoch <= 7)) {
                    lastSevenDays_history.add(historyItem);
                }

                if ((todayDaysSinceEpoch - itemDaysSinceEpoch >= 8) && (todayDaysSinceEpoch - itemDaysSinceEpoch <= 31)) {
                    lastMonth_history.add(historyItem);
                }
            }
        }
    }

    /**
     * Creates the adapters.
     */
    private void createAdapters() {
        // A format of true gives time-only rows for today and yesterday, and false gives date and
        // time for the older buckets. Resource id 0 is never used, because HistoryListAdapter
        // inflates its own layout.
        todayhistoryListAdapter = new HistoryListAdapter(getActivity(), 0, today_history, true);
        _todayGridView.setAdapter(todayhistoryListAdapter);
        yesterdayhistoryListAdapter = new HistoryListAdapter(getActivity(), 0, yesterday_history, true);
        _yesterdayGridView.setAdapter(yesterdayhistoryListAdapter);
        last_seven_days_historyListAdapter = new HistoryListAdapter(getActivity(), 0, lastSevenDays_history, false);
        _last_seven_daysGridView.setAdapter(last_seven_days_historyListAdapter);
        last_month_historyListAdapter = new HistoryListAdapter(getActivity(), 0, lastMonth_history, false);
        _last_monthGridView.setAdapter(last_month_historyListAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each time state is saved, the fragment is also marked as visible to the user.
        setUserVisibleHint(true);
    }

    /**
     * An expandable list adapter which shows history items grouped by today, yesterday, last seven days and last
     * month.
     * 
     */
    static class ExpandableHistoryAdapter extends BaseExpandableListAdapter {
        /**
         * The group positions double as the keys into groups. They choose the header string and
         * whether children show time only or date and time.
         */
        private static final int GROUP_TODAY = 0;
        private static final int GROUP_YESTERDAY = 1;
        private static final int GROUP_LAST_WEEK = 2;
        private static final int GROUP_LAST_MONTH = 3;
        /**
         * These formats are static and shared by every adapter instance, and they use the default
         * locale.
         */
        private static DateFormat FORMAT_TIME = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        private static DateFormat FORMAT_DATETIME = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
        /**
         * Keys are looked up by group position while the count comes from size(), so the keys must
         * run from 0 to size − 1 for every position to resolve.
         */
        private SparseArrayCompat<List<HistoryItem>> groups;

        ExpandableHistoryAdapter() {
            // Without data, the group and child counts are zero until setData supplies groups.
            this(null);
        }

        ExpandableHistoryAdapter(SparseArrayCompat<List<HistoryItem>> groups) {
            this.groups = groups;
        }

        public void setData(SparseArrayCompat<List<HistoryItem>> groups) {
            this.groups = groups;
            // Notifying makes the attached list view re-query its counts and rebuild its rows for
            // the new groups.
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return groups != null ? groups.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null map or a missing group key both count as zero children.
            List<HistoryItem> children = groups != null ? groups.get(groupPosition) : null;
            return children != null ? children.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups != null ? groups.get(groupPosition) : null;
        }

        @Override
        public HistoryItem getChild(int groupPosition, int childPosition) {
            // There is no null guard here, so callers must pass only positions covered by
            // getGroupCount and getChildrenCount.
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the hash of the item's ID; ids are not declared stable, so the list
            // does not rely on them across data changes.
            return getChild(groupPosition, childPosition).getID().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private int getGroupNameResourceId(int groupPosition) {
            switch (groupPosition) {
                case GROUP_TODAY:
                    return R.string.TODAY;
                case GROUP_YESTERDAY:
                    return R.string.YESTERDAY;
                case GROUP_LAST_WEEK:
                    return R.string.LAST_SEVEN_DAYS;
                case GROUP_LAST_MONTH:
                    return R.string.LAST_MONTH;
                default:
                    // Positions other than 0–3 yield 0, which is not a valid string resource.
                    return 0;
            }
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // A view is inflated only when there is none to recycle, and the holder caches its
            // lookups in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_group, parent,
                        false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.text.setText(getGroupNameResourceId(groupPosition));
            // The arrow on the right reflects the current expansion state of the group.
            int drawable = isExpanded ? R.drawable.ic_action_expand_less : R.drawable.ic_action_expand_more;
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_child,
                        parent, false);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            HistoryItem history = getChild(groupPosition, childPosition);
            String date = null;
            // Today and yesterday show only the time, because the group already implies the date,
            // while older groups show date and time.
            if (groupPosition == GROUP_TODAY || groupPosition == GROUP_YESTERDAY) {
                date = FORMAT_TIME.format(history.getTime());
            } else {
                date = FORMAT_DATETIME.format(history.getTime());
            }
            holder.datetime.setText(date);
            holder.text1.setText(history.getUrl());
            String[] urlSplits = history.getUrl().split("//");
            String[] page = urlSplits[urlSplits.length > 1 ? 1 : 0].split("/");
            holder.text2.setText(page[0]);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child reports itself as selectable, so child click events are delivered.
            return true;
        }

        class GroupViewHolder {
            /**
             * This is the group header label; its text and trailing arrow are both set in
             * getGroupView.
             */
            TextView text;

            GroupViewHolder(View view) {
                text = (TextView) view.findViewById(R.id.text);
            }
        }

        class ChildViewHolder {
            /**
             * Holds the formatted time or date-time text set in getChildView.
             */
            TextView datetime;

            TextView text1;

            TextView text2;

            ChildViewHolder(View view) {
                datetime = (TextView) view.findViewById(R.id.datetime);
                text1 = (TextView) view.findViewById(R.id.text1);
                text2 = (TextView) view.findViewById(R.id.text2);
            }
        }
    }
}
