/*
 * Filters the events of CalendarArray.getInstance() down to meetings that request a response, have
 * none yet, are not master events and whose title contains the search text.
 * refresehNotificationsList rebuilds the pending list that backs the adapter. It runs when the
 * view is created, on every edit of the search text, and whenever it is called from outside. Each
 * row shows the title, organizer, date, times and a conflict marker. Its buttons open an
 * InvitationResponseSender for that event. newInstance stores the latest fragment in a static
 * field that getInstance returns.
 */
package gr.selvoro.testfra;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the meeting invitations of the loaded calendar that still wait for the user's reply.
 * Each row answers accept, tentative or decline through InvitationResponseSender; tapping a row
 * opens the event through the host's OnDayListenner. The search field filters by title.
 */
public class Invitations extends Fragment {

    /**
     * The last fragment made by newInstance. getInstance creates one without arguments if none
     * exists yet.
     */
    private static Invitations instance;

    /**
     * Backs the adapter; refresehNotificationsList clears and refills it.
     */
    private final ArrayList<EventData> pending = new ArrayList<EventData>();
    private InvitationsAdapter adapter;
    private EditText searchBox;

    public static Invitations newInstance(String weekYear) {
        Invitations fragment = new Invitations();
        Bundle bundle = new Bundle();
        bundle.putString("weekYear", weekYear);
        fragment.setArguments(bundle);
        instance = fragment;
        return fragment;
    }

    public static Invitations getInstance() {
        if (instance == null) {
            instance = new Invitations();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invitations_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.invitationslist);
        adapter = new InvitationsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Activity host = getActivity();
                // Taps are ignored when the host does not implement OnDayListenner.
                if (host instanceof OnDayListenner) {
                    ((OnDayListenner) host).selectableChoice(adapter.getItem(position).getID());
                }
            }
        });
        searchBox = (EditText) view.findViewById(R.id.invitationslistsearch);
        searchBox.addTextChangedListener(new SimpleTextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Filters again after every edit.
                refresehNotificationsList();
            }
        });
        refresehNotificationsList();
        return view;
    }

    /** Rebuilds the list from the calendar's current events. */
    public void refresehNotificationsList() {
        // Before onCreateView there is neither adapter nor search box, so a call at that point,
        // such as one through getInstance, does nothing.
        if (adapter == null) {
            return;
        }
        // The query is lower-cased with the default locale, as each title is, so matching ignores
        // case. An empty query keeps every pending invitation.
        String query = searchBox.getText().toString().toLowerCase(Locale.getDefault());
        pending.clear();
        for (EventData event : CalendarArray.getInstance()) {
            // For example, the query "sync" keeps an unanswered meeting titled "Weekly Sync" but
            // skips a meeting whose title is null.
            if (event.isMeeting() && event.isResponseRequested() && event.noResponseReceivedOnInvitation()
                    && !event.isMasterEvent()
                    && (query.length() == 0 || (event.getTitle() != null
                            && event.getTitle().toLowerCase(Locale.getDefault()).contains(query)))) {
                pending.add(event);
            }
        }
        // Needed because pending was changed directly rather than through the adapter.
        adapter.notifyDataSetChanged();
    }

    private class InvitationsAdapter extends ArrayAdapter<EventData> {

        InvitationsAdapter(Activity activity) {
            // The adapter reads pending itself, so it sees the list each time
            // refresehNotificationsList refills it.
            super(activity, R.layout.invitations_list_adapter_layout, pending);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.invitations_list_adapter_layout, parent, false);
            }
            // Captured by the three button listeners. They are replaced every time the row is
            // bound, so a recycled row always acts on its current event.
            final EventData event = getItem(position);
            ((TextView) row.findViewById(R.id.toptext)).setText(event.getTitle());
            ((TextView) row.findViewById(R.id.bottomtext)).setText(event.getOrganizerName());
            ((TextView) row.findViewById(R.id.datedetails)).setText(
                    DateFormat.getDateInstance(DateFormat.LONG).format(new Date(event.getStartTime())));
            ((TextView) row.findViewById(R.id.fromto)).setText(getString(R.string.edit_event_from_label) + ": "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(event.getStartTime())) + " "
                    + getString(R.string.to_label) + ": "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(event.getEndTime())));
            // The conflict marker shows only when getConflicId returns a non-empty string for the
            // event.
            row.findViewById(R.id.conflicts).setVisibility(
                    EventData.getConflicId(event.getID()).length() > 0 ? View.VISIBLE : View.GONE);
            ((Button) row.findViewById(R.id.accept)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps the accept request for this event in an InvitationResponseSender and
                    // calls show on it; the two buttons below do the same with tentative and
                    // decline requests.
                    new InvitationResponseSender(new SendAcceptResponse(event.getID(), event.getTitle(), getContext()),
                            getContext(), event.getID()).show();
                }
            });
            ((Button) row.findViewById(R.id.tenta)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InvitationResponseSender(new SendTentativeAcceptResponse(event.getID(), event.getTitle(),
                            getContext()), getContext(), event.getID()).show();
                }
            });
            ((Button) row.findViewById(R.id.decline)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InvitationResponseSender(new SendDeclineResponse(event.getID(), event.getTitle(), getContext()),
                            getContext(), event.getID()).show();
                }
            });
            return row;
        }
    }
}
