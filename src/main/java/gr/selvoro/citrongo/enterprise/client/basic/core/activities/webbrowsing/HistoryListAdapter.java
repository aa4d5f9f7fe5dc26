/*
 * Renders each HistoryItem as a row showing its URL, its host name and its time, which is either
 * time-only or full date-time depending on the format flag chosen at construction. The adapter
 * keeps its own reference to the list it is given, the same list the ArrayAdapter counts. A caller
 * that mutates that list and then calls notifyDataSetChanged therefore gets updated rows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The Class HistoryListAdapter.
 */
@SuppressLint("SimpleDateFormat")
public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

    private Context context;
    /**
     * This is the same list object passed to super; getView indexes it, so both views of the data
     * stay in step.
     */
    private List<HistoryItem> historyValues;
    /**
     * True shows time only, and false shows date and time. A null value throws on unboxing in
     * getView.
     */
    Boolean format;
    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa"); // example
                                                                    // 10:01 pm
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("d MMM yyyy hh:mm aaa"); // example
                                                                                  // 1
                                                                                  // Jan
                                                                                  // 2014
                                                                                  // 10:00
                                                                                  // pm

    /**
     * Instantiates a new history list adapter.
     * 
     * @param context
     *            the context
     * @param textViewResourceId
     *            the text view resource id
     * @param historyValues
     *            the history values
     * @param format
     *            the format
     */
    public HistoryListAdapter(Context context, int textViewResourceId, List<HistoryItem> historyValues, Boolean format) {
        // textViewResourceId is never used for rendering, because getView inflates child_item
        // itself.
        super(context, textViewResourceId, historyValues);
        this.context = context;
        this.historyValues = historyValues;
        this.format = format;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when no recycled view is offered; otherwise the recycled view's
        // text is overwritten.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        if (convertView == null) {
            // get layout from child_item.xml
            gridView = new View(context);
            // The null root means the layout's own root layout parameters are not applied when the
            // row is inflated.
            gridView = inflater.inflate(R.layout.child_item, null);

        } else {
            gridView = convertView;
        }
        // The position indexes the shared list, so it is valid only while that list matches the
        // adapter's count.
        HistoryItem history = historyValues.get(position);
        TextView _pageName = (TextView) gridView.findViewById(R.id.page);
        TextView _pageURL = (TextView) gridView.findViewById(R.id.page_url);
        TextView _pageTime = (TextView) gridView.findViewById(R.id.time);
        _pageURL.setText(history.getUrl());
        // The URL line is always drawn in the ultra light grey color resource.
        _pageURL.setTextColor(context.getResources().getColor(R.color.ultra_light_grey));
        // The page name is the text between the first "//" and the next "/"; a URL without "//"
        // gives its text up to the first "/".
        String[] urlSplits = history.getUrl().split("//");
        _pageName.setText(urlSplits[urlSplits.length > 1 ? 1 : 0].split("/")[0]);

        // The flag picks one of the two patterns above for every row of this adapter.
        if (format) {
            _pageTime.setText(timeFormat.format(history.getTime()));
        } else {
            _pageTime.setText(dateTimeFormat.format(history.getTime()));
        }

        return gridView;
    }
}
