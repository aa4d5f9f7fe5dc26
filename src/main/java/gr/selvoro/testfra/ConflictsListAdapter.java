/*
 * Shows a list of conflicting events, with one row for each ConflictsObject. Each row inflates the
 * conflicts_details layout and fills in the subject, location, date and a start-to-end time line.
 * The adapter keeps its own reference to the list passed to the constructor, so getView reads from
 * the same list the base ArrayAdapter was built with.
 */
package gr.selvoro.testfra;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ConflictsListAdapter extends ArrayAdapter<ConflictsObject>{

	/**
	 * This is the same list object handed to super; getView indexes it directly by position.
	 */
	private ArrayList<ConflictsObject> items;
	Context context;
	public ConflictsListAdapter(Context context,int textViewResourceId,ArrayList<ConflictsObject> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context=context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vew = convertView;
		// Inflates only when there is no recycled row to reuse, since a recycled row already
		// contains the conflicts_details views.
		if (vew == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vew = vi.inflate(R.layout.conflicts_details, null);
		}
		final ConflictsObject conflictsObject = items.get(position);
		// A null entry leaves the row untouched, so a recycled row keeps the previous item's text.
		if (conflictsObject != null) {

			TextView subject = (TextView) vew.findViewById(R.id.conflicts_details_subject);
			TextView location = (TextView) vew.findViewById(R.id.conflicts_details_location);
			TextView datedetails = (TextView) vew.findViewById(R.id.conflicts_details_date);
			TextView from_date = (TextView) vew.findViewById(R.id.conflicts_details_fromto);
			subject.setText(conflictsObject.getConflictedSubject());
			location.setText(conflictsObject.getConflictedLocation());
			datedetails.setText(conflictsObject.getConflictedDate());
			datedetails.setTextColor(Color.BLUE);
			// The text is joined from the localized from label, ": ", the start time, a space, the
			// to label, ": " and the end time. For example, start "10:00" and end "11:00" give
			// "<from>: 10:00 <to>: 11:00".
			from_date.setText(context.getResources().getString(R.string.edit_event_from_label)+": "+conflictsObject.getConflictedStartTime()+" "+context.getResources().getString(R.string.to_label)+": "+conflictsObject.getConflictedEndTime());
			from_date.setTextColor(Color.BLUE);
		}
		return vew;
	}
}
