/*
 * Supplies contact rows, held as ContentValues, to a list view, with name-prefix filtering,
 * optional selection checkboxes and an alphabet section index. getView and the count and item
 * methods read rows through getDataSet. That returns the filtered list while a non-empty filter is
 * active, and the full list otherwise. ArrayFilter builds the filtered list on the filter's worker
 * thread and swaps it in when it publishes, both under _filterLock. Check state lives in a map
 * keyed by each row's "Id" string: the shared click listener writes it, and getSelectedItemsIds
 * reads it. Showing or hiding the checkboxes clears it, and preprocessData seeds false entries
 * that unselectAllItems can then reset.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends ArrayAdapter<ContentValues>  implements SectionIndexer
{
	private Context _context;
	
	private boolean _multiSelectionChecksAreVisible;
	private boolean _isFilterActive;
	/**
	 * Maps an item Id to its checked flag; an absent key and false both read as unchecked in
	 * getView and getSelectedItemsIds.
	 */
	private HashMap<String, Boolean> _checkedItems;
	
	/**
	 * Guards _filteredItems, _isFilterActive and _lastFilterPrefix, which the filter worker thread
	 * and the UI thread both touch.
	 */
	private Object _filterLock = new Object();
	private List<ContentValues> _items, _filteredItems;
	private ArrayFilter _filter;
	/**
	 * Prefix of the latest filtering run, replayed by applyFilter.
	 */
	private CharSequence _lastFilterPrefix;

	//Alphabet Stuff
	String[] ALPHABET;
	
	public ContactListAdapter(Context context, int textViewResourceId, List<ContentValues> objects, boolean showContactImage)
	{
		super(context, textViewResourceId, objects);
		
		ALPHABET = GlobalApplicationContext.getGlobalApplicationContext().getResources().getStringArray(R.array.alphabetArray);
		
		_context = context;
		// Stores the caller's list reference rather than a copy, so the unfiltered view follows
		// changes the caller makes to that list.
		_items = objects;
		_isFilterActive = false;
		_multiSelectionChecksAreVisible = false;
		_checkedItems = new HashMap<String, Boolean>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int pos = position;
		View rowView = convertView;
		// A recycled row is rebound in place, and a layout is inflated only when there is none to
		// reuse.
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.native_page_contacts_list_row, parent, false);
		}

		List<ContentValues> currentDataSet = getDataSet();
		// If the position lies past the end of the current data set, the row is returned without
		// being rebound.
		if (currentDataSet != null && pos < currentDataSet.size())
		{
			ContentValues currentRow = currentDataSet.get(pos);

			// setting the contact icon
			ImageView image = (ImageView) rowView.findViewById(R.id.contacticon);
			String itemIdentifier = null;
			
			// The id stays null when the field is missing, empty or "{null}"; a null id skips the
			// stored check-state lookup below.
			if(itemHasValidContentOnField(currentRow, "Id")) {
				itemIdentifier = currentRow
						.getAsString("Id");
			}
			
			// Only a GAL value of 1 marks a directory contact; any other value falls to the else
			// branch.
			boolean thisIsGALContact = false;
			if(itemHasValidContentOnField(currentRow, "GAL")) {
				if(currentRow
						.getAsInteger("GAL") == 1) {					
					thisIsGALContact = true;
				}
				else {
					thisIsGALContact = false;
				}
			}
			
			// Icon choice: GAL 1 with isSuggested 1 gets the suggested icon, other GAL 1 rows get
			// the gal icon, GAL 2 gets the device icon, and anything else, including a missing
			// GAL, gets the exchange icon.
			if (thisIsGALContact) {
				if(itemHasValidContentOnField(currentRow, "isSuggested") && 
						currentRow.getAsInteger("isSuggested")==1) {
					image.setImageBitmap(NativePagesResourceProvider
							.getResizedResource(_context,
									R.drawable.ic_contact_type_suggested, 10));
				}
				else {
					image.setImageBitmap(NativePagesResourceProvider
						.getResizedResource(_context,
								R.drawable.ic_contact_type_gal, 10));					
				}
					
			}
			else {
				
				// Comparing through Integer.valueOf(2).equals avoids unboxing a null when GAL is
				// absent.
				if(Integer.valueOf(2).equals(currentRow
						.getAsInteger("GAL"))) {
					image.setImageBitmap(NativePagesResourceProvider
							.getResizedResource(_context,
									R.drawable.ic_contact_type_device, 10));			
				}
				else {
					image.setImageBitmap(NativePagesResourceProvider
							.getResizedResource(_context,
									R.drawable.ic_contact_type_exchange, 10));
				}
			}

			// setting the headline string
			TextView headerLine = (TextView) rowView
					.findViewById(R.id.contactHeaderLine);
			headerLine.setText(currentRow
					.getAsString("ListLabel"));
			headerLine.setTextSize(StyleManager.getDefaultFontSize());

			// setting the item background
			rowView.setBackgroundResource(R.drawable.nativelist_item_style);

			CheckBox checkbox = (CheckBox) rowView
					.findViewById(R.id.contactsSummarySelectionCheckbox);
			checkbox.setOnClickListener(_selectItemClickListener);
			// The checkbox and the row carry the same id tag, so the shared listener finds the id
			// whichever view was clicked.
			checkbox.setTag(R.id.native_contact_item_id, itemIdentifier);

			if (_multiSelectionChecksAreVisible)
			{
				checkbox.setVisibility(View.VISIBLE);
				// The box is reset first because a recycled view may still show the previous row's
				// check.
				checkbox.setChecked(false);
				if (itemIdentifier != null && itemIdentifier.length() > 0)
				{
					if (_checkedItems.get(itemIdentifier) == Boolean.TRUE)
					{
						checkbox.setChecked(true);
					}
				}

				rowView.setOnClickListener(_selectItemClickListener);
				rowView.setTag(R.id.native_contact_item_id, itemIdentifier);
				
				String thisRowsGALValue = currentRow.getAsString("GAL");
				String thisRowsisSuggested = currentRow.getAsString("isSuggested");
				
				// Rows whose GAL or isSuggested reads as the string "1" are shown disabled and
				// cannot be toggled. An Integer 1 also reads as "1" through getAsString.
				if (TextUtils.equals(thisRowsGALValue, "1") || TextUtils.equals(thisRowsisSuggested, "1"))
				{
					checkbox.setEnabled(false);
					rowView.setEnabled(false);
					rowView.setClickable(false);
					headerLine.setEnabled(false);
					
				} else
				{
					checkbox.setEnabled(true);
					rowView.setEnabled(true);
					rowView.setClickable(true);
					headerLine.setEnabled(true);
				}
				
			} else
			{
				checkbox.setVisibility(View.GONE);
				checkbox.setChecked(false);
				checkbox.setEnabled(false);
				
				// With checkboxes hidden, the row gets no click listener and is not clickable, so
				// taps never change selection.
				rowView.setOnClickListener(null);
				rowView.setEnabled(true);
				rowView.setClickable(false);
				headerLine.setEnabled(true);
			}
		}
		return rowView;
	}

	/**
	 * For example, a value of "{NULL}" also counts as invalid, because the comparison ignores
	 * case.
	 */
	private boolean itemHasValidContentOnField(ContentValues item, String key) {
		return item != null // 1. Item isn't null
				&& item.containsKey(key) // 2. Item has key field
				&& item.getAsString(key) != null // 3. Field isn't null
				&& item.getAsString(key).length() > 0 // 4. Field has length
				&& !StringUtils.equalsIgnoreCase(item.getAsString(key), //5. Field isn't "{null}"
						"{null}");
	}

	
	@Override
	public int getCount()
	{
		return getDataSet().size();
	}

	@Override
	public ContentValues getItem(int position)
	{
		return getDataSet().get(position);
	}

	@Override
	public Filter getFilter()
	{
		// A single filter is created on first request and reused afterwards.
		if (_filter == null)
			_filter = new ArrayFilter();

		return _filter;
	}

	private class ArrayFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence prefix)
		{
			synchronized (_filterLock)
			{
				FilterResults results = new FilterResults();

				_lastFilterPrefix = prefix;

				// A null or empty prefix returns an empty result; publishResults then marks the
				// filter inactive, so the full list shows.
				if (prefix == null || (prefix != null && prefix.length() == 0))
				{
					results.values = new ArrayList<ContentValues>();
					results.count = 0;
				} else
				{
					List<ContentValues> filteredItems = new ArrayList<ContentValues>();

					StringBuilder prefixString = new StringBuilder(prefix.length());
					prefixString.append(prefix);
					String prefixText = prefixString.toString().toLowerCase();
					// The match uses the start of the label or any word start: "jo" matches "John
					// Smith" and "Mary Jones", but not "Bojo".
					for (ContentValues object : _items)
					{
						// The label is lowercased as the prefix is, so the match ignores case.
						String contactName = object.getAsString("ListLabel").toLowerCase();
						if (contactName.startsWith(prefixText) || contactName.contains(" " + prefixText))
						{
							filteredItems.add(object);
						}
					}
					results.values = filteredItems;
					results.count = filteredItems.size();
				}
				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// The results become the filtered list here, on the UI thread; rows are read
			// through getDataSet.
			synchronized (_filterLock)
			{
				@SuppressWarnings("unchecked")
				List<ContentValues> filteredItems = (List<ContentValues>) results.values;
				_filteredItems = filteredItems;
				// Activity depends on the constraint, not the result count, so a prefix that
				// matches nothing shows an empty list.
				_isFilterActive = constraint != null && constraint.length() > 0;
			}
			notifyDataSetChanged();
		}

	}

	private View.OnClickListener _selectItemClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			CheckBox checkbox = null;
			if (v instanceof CheckBox)
			{
				checkbox = (CheckBox) v;
			} else
			{
				checkbox = (CheckBox) v.findViewById(R.id.contactsSummarySelectionCheckbox);
				// A click on the row toggles the box by hand; a click on the checkbox itself has
				// already toggled it.
				checkbox.setChecked(!checkbox.isChecked());
			}

			String itemIdentifier = (String) v.getTag(R.id.native_contact_item_id);
			if (checkbox.isChecked())
			{
				_checkedItems.put(itemIdentifier, true);
			} else{				
				_checkedItems.put(itemIdentifier, false);
			}
		}
	};

	public void showSelectionCheckboxesForContacts()
	{
		_multiSelectionChecksAreVisible = true;
		// Each change of mode discards the previous selection.
		_checkedItems.clear();
		notifyDataSetChanged();
	}

	public void hideSelectionCheckboxesForContacts()
	{
		_multiSelectionChecksAreVisible = false;
		_checkedItems.clear();
		notifyDataSetChanged();
	}

	private List<ContentValues> getDataSet()
	{
		synchronized (_filterLock)
		{
			return _isFilterActive ? _filteredItems : _items;
		}
	}

	public ArrayList<String> getSelectedItemsIds()
	{
		ArrayList<String> selectedItems = new ArrayList<String>();

		for (Map.Entry<String, Boolean> e : _checkedItems.entrySet())
		{
			// Checks against Boolean.TRUE by reference; values stored by the listener are
			// autoboxed, so checked entries are that instance.
			if (e.getValue() == Boolean.TRUE)
				selectedItems.add(e.getKey());
		}

		return selectedItems;
	}

	public void unselectAllItems()
	{
		if (_multiSelectionChecksAreVisible)
		{
			setAllItemCheckState(false);
			notifyDataSetChanged();
		}
	}

	private void setAllItemCheckState(boolean check)
	{
		// Only ids already in the map are changed, so this reaches only ids seen through clicks or
		// preprocessData.
		for (ContentValues object : _items)
		{
			String itemIdentifier = object.getAsString("Id");
			if(this._checkedItems.containsKey(itemIdentifier))
			{
				this._checkedItems.put(itemIdentifier, check);
			}
		}
	}

	public void applyFilter()
	{
		// Reruns the last prefix against the current items; before any filtering the prefix is
		// null, which leaves the full list showing.
		getFilter().filter(_lastFilterPrefix);
	}

	@Override
	public Object[] getSections()
	{
		// Returns a fresh array built from the loaded alphabet on every call.
		String[] sections = new String[ALPHABET.length];
		for (int i = 0; i < ALPHABET.length; i++)
			sections[i] = String.valueOf(ALPHABET[i]);
		return sections;
	}
	
	@Override
	public int getPositionForSection(int section)
	{
		// Spreads sections evenly over the rows rather than by actual labels: with 100 rows and 26
		// sections, section 13 maps to 100 × 13/26 = position 50.
		return (int) (getCount() * ((float) section / getSections().length));
	}
	
	@Override
	public int getSectionForPosition(int position)
	{
		// Every position reports section 0.
		return 0;
	}
	
	public void preprocessData() {
		reIndexItemCheckState();
	}
	
	private void reIndexItemCheckState() {
		// Adds a false entry for each id not yet in the map and leaves existing states untouched,
		// so current selections survive.
		for (ContentValues object : _items)
		{
			String itemIdentifier = object.getAsString("Id");
			if(!this._checkedItems.containsKey(itemIdentifier))
			{
				this._checkedItems.put(itemIdentifier, false);
			}
		}
	}

}
