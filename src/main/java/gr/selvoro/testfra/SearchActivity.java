/*
 * Filtering happens once, in onCreate. The query and each field are lowercased with the default
 * locale, so matching ignores case. The matches go into found, which backs the list's adapter and
 * is also indexed by row position when a row is tapped. Each row shows the title, the location and
 * the start time as a medium date with a short time. Tapping a row starts the calendar activity
 * and finishes this one.
 */
package gr.selvoro.testfra;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the loaded calendar events whose title, location or body contains the text of the
 * "title" extra. Choosing one returns to the calendar with the event id in "title", which
 * selects that event.
 */
public class SearchActivity extends BaseFragmentActivity {

    /**
     * The adapter and onItemClick both read this same list, so a row's position is its index here;
     * events keep the order CalendarArray yields them in.
     */
    private final ArrayList<EventData> found = new ArrayList<EventData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchactivitylayout);

        String query = getIntent().getStringExtra("title");
        // A missing extra becomes an empty query instead of failing on toLowerCase. The query is
        // lowercased once here, so contains() only has to lowercase each field.
        query = query == null ? "" : query.toLowerCase(Locale.getDefault());
        for (EventData event : CalendarArray.getInstance()) {
            // The || chain stops at the first field that matches, so an event is added at most
            // once even when several fields contain the query.
            if (contains(event.getTitle(), query) || contains(event.getLocation(), query)
                    || contains(event.getBody(), query)) {
                found.add(event);
            }
        }

        ListView list = (ListView) findViewById(android.R.id.list);
        // When no event matched, the list shows the android.R.id.empty view instead of an empty
        // list.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<EventData>(this, R.layout.search_list, found) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    // A row is inflated only when no recycled one is handed in; a recycled row
                    // still holds another event's text, which is why all three text views are set
                    // on every call.
                    row = LayoutInflater.from(getContext()).inflate(R.layout.search_list, parent, false);
                }
                // getItem reads from found. The start time is passed to new Date, which takes
                // milliseconds since the epoch.
                EventData event = getItem(position);
                ((TextView) row.findViewById(R.id.toptexts)).setText(event.getTitle());
                ((TextView) row.findViewById(R.id.bottomtexts)).setText(event.getLocation());
                ((TextView) row.findViewById(R.id.fromtos)).setText(
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(event.getStartTime())));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, TestFragmentationCalendarActivity.class);
                // The event id, not its title, is sent under the "title" key.
                intent.putExtra("title", found.get(position).getID());
                startActivity(intent);
                // Finishing removes the results screen, so going back from the calendar does not
                // return here.
                finish();
            }
        });
    }

    private static boolean contains(String text, String query) {
        // A null field never matches. For example, the query "Room" becomes "room", and the
        // location "Room 4" becomes "room 4", which contains it.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
