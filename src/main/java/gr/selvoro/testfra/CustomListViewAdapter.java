/*
 * Renders agenda rows from tagged strings. Rows starting with "date" become day headers, rows
 * starting with "drEvent" become event rows with a time, a subject and an alarm icon, and any
 * other row shows neither section. Each position drawn as a header is recorded in the shared list
 * from AgendaObjectsArray.getInstance(), and isEnabled consults that list. As a result, a header
 * row becomes non-clickable only after getView has drawn it at least once.
 */
package gr.selvoro.testfra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomListViewAdapter extends ArrayAdapter<String> {

	/**
	 * Shared list of header positions stored as strings; getView appends to it and isEnabled
	 * fetches it again from AgendaObjectsArray.
	 */
	ArrayList<String> positionsOfNonClicl = AgendaObjectsArray.getInstance();
	String itemsPosClick;
	SimpleDateFormat simpleDateFormat;
	Context context;
	/**
	 * Delimiter between the fields packed into a "drEvent" row.
	 */
	private static final String seperator = "sepGunique";
	public CustomListViewAdapter(Context context, int res,
			ArrayList<String> results) {
		super(context, res, results);
		this.context = context;
	}

	private class ViewHolder {
		ImageView itemImage;
		TextView txt_itemName;
		TextView txt_itemDescription;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		String rowItem = getItem(position);
		// Overwritten on every getView call, so it holds the most recently rendered row.
		itemsPosClick=rowItem;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// One row layout has two sections: textviewsForDate for headers and extraViewForDisplay
		// for events. Each branch hides the section it does not use, which matters because a
		// recycled row may still show the other one.
		LinearLayout extrraFieldsHolder=(LinearLayout)convertView.findViewById(R.id.textviewsForDate);
		LinearLayout extraFieldsHolder=(LinearLayout)convertView.findViewById(R.id.extraViewForDisplay);
		if(rowItem.startsWith("date")){
			extraFieldsHolder.setVisibility(View.GONE);
			TextView dateName = (TextView)extrraFieldsHolder.findViewById(R.id.title);
			TextView dateFull = (TextView)extrraFieldsHolder.findViewById(R.id.desc);
			String monthDatYear = null;
			String dayDispFirst=null;
			holder.txt_itemName = new TextView(context);
			// After removing "date" and trimming, the rest must match the "EE/dd/MMMM/yyyy"
			// pattern (short weekday/day/full month/year). It is then reformatted as the full
			// weekday name and as "MMMM/dd/yyyy".
			String rowFixed = rowItem.replace("date", "").trim();
			simpleDateFormat = new SimpleDateFormat("EE/dd/MMMM/yyyy");
			try {
				Date d = simpleDateFormat.parse(rowFixed);
				simpleDateFormat = new SimpleDateFormat("EEEE");
				dayDispFirst = simpleDateFormat.format(d);
				simpleDateFormat = new SimpleDateFormat("MMMM/dd/yyyy");
				monthDatYear=simpleDateFormat.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateName.setText(dayDispFirst);
			dateFull.setText(monthDatYear);
			extrraFieldsHolder.setVisibility(View.VISIBLE);
			
			// Every redraw of a header appends its position again; isEnabled uses contains, so
			// repeated entries do not change its result.
			positionsOfNonClicl.add(Integer.toString(position));
		}else if(rowItem.startsWith("drEvent")){
			extrraFieldsHolder.setVisibility(View.GONE);
			
			String f = rowItem.replace("drEvent", "");
			// Only the text before the first "IDS" is used. That text is split on the separator
			// into at least five fields: subject, an id kept as the tag of a new TextView, start
			// time, end time, and "true" when the alarm icon should show. Fewer than five fields
			// makes the indexing below throw ArrayIndexOutOfBoundsException.
			String form = f.split("IDS")[0];
			String[] items =form.split(seperator);

			extraFieldsHolder=(LinearLayout)convertView.findViewById(R.id.extraViewForDisplay);
			extraFieldsHolder.setVisibility(View.VISIBLE);
			TextView timeName = (TextView)extraFieldsHolder.findViewById(R.id.time);
			TextView subj = (TextView)extraFieldsHolder.findViewById(R.id.subj);
			TextView body = (TextView)extraFieldsHolder.findViewById(R.id.body);
			body.setVisibility(View.GONE);
			ImageView rem = (ImageView)extraFieldsHolder.findViewById(R.id.iconalarm);
			// Alpha 0 hides the alarm icon but keeps its space in the layout; it becomes visible
			// only when the fifth field is "true".
			rem.setAlpha(0);
			timeName.setText(items[2]+"-"+items[3]);
			subj.setText(items[0].toString());
			holder.txt_itemName = new TextView(context);
			holder.txt_itemName.setTag(items[1]);
			if(items[4].equals("true")){
				rem.setAlpha(255);
			}else{
				rem.setAlpha(0);
			}
			extraFieldsHolder.setVisibility(View.VISIBLE);

		}else{
			extrraFieldsHolder.setVisibility(View.GONE);
			extraFieldsHolder.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		positionsOfNonClicl = AgendaObjectsArray.getInstance();
		boolean returnType = true;
		String posToEnab = Integer.toString(position);
		for(int i = 0 ;i<positionsOfNonClicl.size();i++){
			if(positionsOfNonClicl.contains(posToEnab)){
				returnType=false;
			}else{
				returnType=true;
			}
		}
		return returnType;
	}
}
