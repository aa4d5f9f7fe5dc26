/*
 * Renders each attendee record, a ContentValues, as one list row showing the values stored under
 * "_Name", "_Attendance", "_Email" and "_ResponseType". The adapter keeps the very list it was
 * given, so in-place changes made by its owner appear after notifyDataSetChanged. getCount and
 * getItem read that list directly rather than ArrayAdapter's own storage.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class TrackingAdapter extends ArrayAdapter<ContentValues> {

	private Context _context;
	/**
	 * The caller's list itself, not a copy; every count, item and row lookup goes through it.
	 */
	private List<ContentValues>  _items;


	public TrackingAdapter(Context context, int layoutResourceId, List<ContentValues> items){
		super(context, layoutResourceId, items);

		_context = context;
		_items = items;
	}


	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only a missing one is inflated. Passing a null parent
		// means the root's layout_ attributes are not applied from the ListView.
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.calendar_tracking_list_row, null);
		}
		if (_items != null){
			// A position past the end returns the row unfilled, so a recycled view keeps whatever
			// text it last showed.
			if (position < _items.size()){

				ContentValues item = _items.get(position);
				// configure view holder
				TextView  _attendeeName = (TextView)rowView.findViewById(R.id.calendarEventTrackingAttendeeName);
				_attendeeName.setText(item.getAsString("_Name"));
				// Size and bold style are set on every bind along with the text, so recycled rows
				// always look the same.
				_attendeeName.setTextSize(StyleManager.getBigFontSize());
				_attendeeName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

				TextView  _trackingAttendance = (TextView)rowView.findViewById(R.id.calendarEventTrackingAttendance);
				_trackingAttendance.setText(item.getAsString("_Attendance"));
				_trackingAttendance.setTextSize(StyleManager.getBigFontSize());
				_trackingAttendance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

				TextView  _attendeeEmail = (TextView)rowView.findViewById(R.id.calendarEventTrackingAttendeeEmail);
				_attendeeEmail.setText(item.getAsString("_Email"));
				_attendeeEmail.setTextSize(StyleManager.getBigFontSize());
				_attendeeEmail.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

				TextView  _attendeeResponseType = (TextView)rowView.findViewById(R.id.calendarEventTrackingAttendeeResponseType);
				_attendeeResponseType.setText(item.getAsString("_ResponseType"));
				_attendeeResponseType.setTextSize(StyleManager.getBigFontSize());
				_attendeeResponseType.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

			}
		}
		return rowView;
	}


	@Override
	public int getCount() {
		return _items.size();
	}

	/**
	 * ListView's getItemAtPosition calls this method, which is how Tracking's click handler gets
	 * the tapped record.
	 */
	@Override
	public ContentValues getItem(int position) {

		return _items.get(position);
	}
}
