/*
 * A list adapter for the contents of a shared folder that draws folder rows and file rows from
 * ContentValues, picking the row type from each item's integer "type" field. A NameFilter narrows
 * the full data to the items whose "name" matches the constraint. The result is kept in
 * mFilteredData, and getCount and getItem read that list when it is set and the full data when it
 * is not. addItem and setData replay the last constraint. In multi-select mode, file rows show
 * checkboxes whose state is kept in mCheckedItems by item rather than by position, and changes are
 * reported to an optional listener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.List;

public class SharedFoldersContentsListAdapter extends DataAdapter<ContentValues> implements Filterable
{
	private static final int TYPE_FOLDER	= 0;
	private static final int TYPE_FILE		= 1;
	/**
	 * TYPE_COUNT is 2 because the types are numbered from 0; getViewTypeCount returns it so the
	 * list keeps a separate recycle pool per type, which keeps the holder casts in getFolderView
	 * and getFileView valid.
	 */
	private static final int TYPE_COUNT		= TYPE_FILE + 1;
	/**
	 * Null means that no filter is active and the full data is shown.
	 */
	private List<ContentValues> 		mFilteredData;
	/**
	 * Found with contains and remove, that is by equals, so the checked state follows the item
	 * through filtering and reordering.
	 */
	private List<ContentValues>		mCheckedItems = new ArrayList<ContentValues>();
	/**
	 * Last constraint seen by the filter, replayed when the data changes.
	 */
	private CharSequence				mConstraint;
	private NameFilter 					mFilter;
	private OnItemCheckedChangeListener mOnItemCheckedChangeListener;
	private boolean 					mIsInMultiSelectMode = false;

	static class FolderViewHolder
	{
		ImageView icon;
		TextView text;

		FolderViewHolder(View view)
		{
			this.icon = (ImageView)view.findViewById(R.id.sharedFolderContentIcon);
			this.text = (TextView)view.findViewById(R.id.sharedFolderContentHeaderLine);
		}
	}

	static class FileViewHolder
	{
		CheckBox check;
		ImageView icon;
		TextView text1;
		TextView text2;

		FileViewHolder(View view)
		{
			this.check = (CheckBox)view.findViewById(R.id.sharedFolderContentSelectionCheckbox);
			this.icon = (ImageView)view.findViewById(R.id.sharedFolderContentIcon);
			this.text1 = (TextView)view.findViewById(R.id.sharedFolderContentHeaderLine);
			this.text2 = (TextView)view.findViewById(R.id.sharedFolderContentDetailsLine);
		}
	}

	public SharedFoldersContentsListAdapter(Context context, List<ContentValues> data)
	{
		super(context, data);
	}

	@Override
	public void addItem(ContentValues data)
	{
		super.addItem(data);
		// The new item shows only if it matches the current filter.
		getFilter().filter(mConstraint);
	}

	@Override
	public void setData(List<ContentValues> data) 
	{
		super.setData(data);
		// Filtering runs again on the new list, so a search that is in force stays in force.
		getFilter().filter(mConstraint);
	}

	@Override
	public int getCount() 
	{
		if (mFilteredData != null) return mFilteredData.size();
		else return super.getCount();
	}

	/**
	 * Positions index the visible, filtered list, not the full data.
	 */
	@Override
	public ContentValues getItem(int position) 
	{
		return getFilteredData().get(position);
	}

	public List<ContentValues> getFilteredData() 
	{
		return (mFilteredData != null) ? mFilteredData : super.getData();
	}	

	@Override
	public int getViewTypeCount() 
	{
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Any "type" other than 0 or 1 leaves -1, which makes getView throw; each row must carry
		// an integer "type".
		int returnValue = -1;
		int type = getItem(position).getAsInteger("type");
		if(type == 0) returnValue = TYPE_FOLDER;
		else if(type == 1) returnValue = TYPE_FILE;
		return returnValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);

		View itemView;

		if (type == TYPE_FOLDER) itemView = getFolderView(position, convertView, parent);
		else if (type == TYPE_FILE) itemView = getFileView(position, convertView, parent);
		else throw new IllegalStateException("Invalid view type.");
		return itemView;
	}

	public View getFolderView(int position, View convertView, ViewGroup parent)
	{
		FolderViewHolder holder;
		View item = convertView;
		if (item == null)
		{
			// Inflated with the parent but not attached, so the list can add the row itself.
			item = getLayoutInflater().inflate(R.layout.native_page_fileandfolders_contents_list_row_folder, parent, false);

			// Set the view holder
			holder = new FolderViewHolder(item);
			item.setTag(holder);
		}
		else
		{ holder = (FolderViewHolder) item.getTag(); }

		final ContentValues itemData = getItem(position);

		// Every folder row gets the same icon.
		holder.icon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getContext(), R.drawable.ic_folder_primary_48dp, 10f));

		holder.text.setText(itemData.getAsString("name"));
		holder.text.setTextSize(StyleManager.getBigFontSize());

		return item;
	}

	public View getFileView(int position, View convertView, ViewGroup parent)
	{
		FileViewHolder holder;

		View item = convertView;

		if (item == null)
		{
			item = getLayoutInflater().inflate(R.layout.native_page_fileandfolders_contents_list_row_file, parent, false);

			holder = new FileViewHolder(item);

			item.setTag(holder);
		}
		else
		{ holder = (FileViewHolder) item.getTag(); }

		// Captured by the listener below, so a checkbox change updates the item bound at this
		// moment.
		final ContentValues itemData = getItem(position);

		// The listener is attached after setChecked runs below, so binding a recycled checkbox
		// fires no change event, and later user changes update this row's item.
		final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					if (!mCheckedItems.contains(itemData)) mCheckedItems.add(itemData);
				}
				else
				{ mCheckedItems.remove(itemData); }

				if (mOnItemCheckedChangeListener != null) mOnItemCheckedChangeListener.onItemCheckedChange(itemData, isChecked);
			}
		};

		// The file icon is chosen from the file name.
		holder.icon.setImageBitmap(NativePagesResourceProvider.getIconForFileType(getContext(), itemData.getAsString("name"), 10f));

		holder.text1.setText(itemData.getAsString("name"));
		holder.text1.setTextSize(StyleManager.getBigFontSize());
		// For example, a ShortSize of "2 KB" and a DateModifiedStr of "D" give "2 KB modified at
		// D".
		holder.text2.setText(String.format("%s modified at %s", itemData.getAsString("ShortSize"), itemData.getAsString("DateModifiedStr")));
		holder.text2.setTextSize(StyleManager.getSmallFontSize());
		if (mIsInMultiSelectMode)
		{
			holder.check.setVisibility(View.VISIBLE);
			Boolean wasChecked = mCheckedItems.contains(itemData);
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked((wasChecked != null) && wasChecked);
		}
		else
		{ holder.check.setVisibility(View.GONE); }
		// Attached in both modes, after any setChecked call, so only later user changes reach it.
		holder.check.setOnCheckedChangeListener(checkListener);

		return item;
	}

	private boolean itemHasValidContentOnField(ContentValues item, String fieldName)
	{
		boolean valid = 
				item != null 
				&& item.containsKey(fieldName) 
				&& item.getAsString(fieldName) != null 
				&& item.getAsString(fieldName).length() > 0 
				&& !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}");
		return valid;
	}

	/**
	 * Ignores duplicates and redraws the rows; the rebind clears the row listener before
	 * setChecked, so this does not call mOnItemCheckedChangeListener.
	 */
	public void setCheckStatus(ContentValues item, Boolean check)
	{
		if (check)
		{
			if (!mCheckedItems.contains(item)) mCheckedItems.add(item);
		}
		else
		{
			mCheckedItems.remove(item);
		}

		notifyDataSetChanged();
	}

	public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener l)
	{
		mOnItemCheckedChangeListener = l;
	}

	/**
	 * Rebinding all rows makes the file checkboxes visible and restores their checked state from
	 * mCheckedItems.
	 */
	public void showSelectionCheckboxes()
	{
		mIsInMultiSelectMode = true;
		notifyDataSetChanged();
	}

	/**
	 * Only hides the checkboxes; mCheckedItems keeps its contents until clearCheckedItems is
	 * called.
	 */
	public void hideSelectionCheckboxes()
	{
		mIsInMultiSelectMode = false;
		notifyDataSetChanged();
	}

	public void clearCheckedItems()
	{
		mCheckedItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
			mFilter = new NameFilter();
		return mFilter;
	}

	public List<ContentValues> getCheckedItems()
	{
		// Returns the adapter's own list, so changes made by callers change the checked state.
		return mCheckedItems;
	}

	public int getCheckedCount()
	{
		return (mCheckedItems != null) ? mCheckedItems.size() : 0;
	}

	class NameFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();

			mConstraint = constraint;

			// A null or empty constraint gives null values, which clears the filter in
			// publishResults.
			if (constraint != null && constraint.length() > 0)
			{
				List<ContentValues> values = new ArrayList<ContentValues>();

				for(ContentValues item : getData())
				{
					String name = item.getAsString("name");
					if (StringUtils.containsIgnoreCase(name, constraint))
						values.add(item);
				}

				results.values = values;
			}
			else
			{
				results.values = null;
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// A null result restores the full data; otherwise the matched subset becomes the
			// visible list, and the list is redrawn in both cases.
			if (results.values != null)
				mFilteredData = (List<ContentValues>) results.values;
			else
				mFilteredData = null;

			notifyDataSetChanged();
		}
	}

	/**
	 * Called when the user toggles a file row's checkbox, with the row's item and its new state.
	 */
	public interface OnItemCheckedChangeListener
	{
		void onItemCheckedChange(ContentValues data, boolean isChecked);
	}
}
