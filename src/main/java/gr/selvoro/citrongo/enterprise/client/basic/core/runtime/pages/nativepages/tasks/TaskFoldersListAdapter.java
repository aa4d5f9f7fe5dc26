/*
 * Shows task folders as an indented tree in a list and narrows them by folder name. preprocessData
 * turns the current data set, full or filtered, into a TreeStructure and takes its flattened
 * layout. It also maps each layout row back to an index in that data set, and getView uses the
 * row's level to size a spacer and binds the folder found through the mapping. The key and parent
 * key names must be set before preprocessData runs. A filter run swaps in a filtered list under
 * _filterLock and rebuilds the tree, while clear marks the adapter as dying so later rows, counts
 * and filter results are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.adapters.CustomAdapterBase;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview.TreeLayoutItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview.TreeStructure;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Row appearance is split into protected hooks (layout, view ids, folder name and its binding), so
 * a subclass can reuse the tree, indentation and filtering with a different row.
 */
@SuppressLint("ViewConstructor")
public class TaskFoldersListAdapter extends CustomAdapterBase {

    /**
     * Deepest level given its own indent; deeper folders are drawn at this level, where the spacer
     * takes 65 percent of the row.
     */
    private static final int MAX_INDENTATION_LEVEL = 13;

    /**
     * Percentage of the row kept for the folder icon; it is subtracted when sizing the name and is
     * also passed when loading the icon bitmap.
     */
    private static final float imageWidthPercentage = 10;

    /**
     * Full list given to the constructor; the filter searches this list, not the previous filtered
     * result, so widening a search brings rows back.
     */
    private List<ContentValues> _items;

    private int _indentationAdjustOffset;

    private TreeStructure _treeStructure;

    /**
     * Flattened tree, one entry per list row; its size is the row count and each entry carries the
     * row's level and ContentValues.
     */
    private ArrayList<TreeLayoutItem> _treeLayout;

    /**
     * Column naming a folder's key; used to build the tree and to match layout rows back to data
     * rows.
     */
    private String _itemKey;

    /**
     * Column holding the parent folder's key; the value -1 marks a top-level folder.
     */
    private String _itemParentKey;

    private Context _context;

    /**
     * Maps each row position to an index in the current data set; it is shorter than the layout
     * when a layout key has no data match, and getView then falls back to the row position.
     */
    private ArrayList<Integer> _viewToDataMapping;

    /**
     * An object on which to synchronize filter execution.
     */
    private Object _filterLock = new Object();

    /**
     * Filter used to search through the adapter items.
     */
    private ArrayFilter _filter;

    /**
     * This contains the last constraint used in the filter.
     */
    private CharSequence _lastFilterPrefix;

    /**
     * This is a filtered subset of _items
     */
    private List<ContentValues> _filteredItems;

    /**
     * Specifies whether a filter is currently active on the current data.
     */
    private boolean _isFilterActive;

    private boolean _usedForFolderSelection;

    private boolean _adapterIsDying;

    /**
     * The tree stays empty until preprocessData runs, so getCount reports 0 until then.
     */
    public TaskFoldersListAdapter(Context context, int resource, List<ContentValues> objects, boolean usedForFolderSelection) {
        super(context, resource, objects);
        this._context = context;
        this._items = objects;
        this._treeStructure = new TreeStructure();
        this._viewToDataMapping = new ArrayList<Integer>();
        this._usedForFolderSelection = usedForFolderSelection;
        this._adapterIsDying = false;
    }

    /**
     * Each run clears and refills the tree from the current data set, so after a filter only
     * matching folders appear. Each layout row's key is searched linearly in the data set and the
     * first matching index is kept; e.g. data [B, A] with layout A then B gives the mapping [1,
     * 0].
     */
    public void createTreeStructureFromData() {
        this._treeStructure.clear();
        for (ContentValues item : getDataSet()) {
            String itemKeyValue = item.getAsString(this._itemKey);
            String parentKeyValue = item.getAsString(this._itemParentKey);
            if (parentKeyValue.equalsIgnoreCase("-1")) {
                parentKeyValue = null;
            }
            this._treeStructure.add(itemKeyValue, parentKeyValue, item);
        }

        this._treeLayout = this._treeStructure.getTreeLayout();
        this._viewToDataMapping.clear();
        if (this._treeLayout != null && this._treeLayout.size() > 0) {
            for (TreeLayoutItem treeItem : this._treeLayout) {
                String treeItemKey = treeItem.getInfo().getAsString(this._itemKey);
                for (int positionOfItemData = 0; positionOfItemData < getDataSet().size(); positionOfItemData++) {
                    if (StringUtils.equals(getDataSet().get(positionOfItemData).getAsString(this._itemKey), treeItemKey)) {
                        this._viewToDataMapping.add(positionOfItemData);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The spacer, icon and name split the row by LinearLayout weight with zero widths. The level
     * is clamped and shifted, the spacer gets 5 percent per level, and the name gets what remains
     * after the icon's 10 percent; level 3 gives weights 0.15, 0.1 and 0.75. The first three
     * children must be the spacer, icon and name views in that order, or the casts fail.
     */
    private View createLeveledEncapsulatedLayout(int indentationLevel, View rowView) {
        if (indentationLevel > MAX_INDENTATION_LEVEL) {
            indentationLevel = MAX_INDENTATION_LEVEL;
        }

        indentationLevel -= this._indentationAdjustOffset;  // adjust the level by the indentation offset

        float imgWeight = indentationLevel * 5;
        float textWeight = 100 - imgWeight - imageWidthPercentage;
        // Keeps the name's share from going negative when the spacer alone would exceed 90
        // percent.
        if (textWeight < 0) {
            textWeight = imageWidthPercentage;
        }
        imgWeight = imgWeight / 100.0F;
        textWeight = textWeight / 100.0F;

        LinearLayout rowInitialLayout = (LinearLayout) rowView;
        ImageView spacerImage = (ImageView) rowInitialLayout.getChildAt(0);

        LinearLayout.LayoutParams spacerImageLayoutParams = (LinearLayout.LayoutParams) spacerImage.getLayoutParams();
        spacerImageLayoutParams.weight = imgWeight;
        spacerImageLayoutParams.width = 0;
        spacerImage.setLayoutParams(spacerImageLayoutParams);

        ImageView folderIcon = (ImageView) rowInitialLayout.getChildAt(1);
        LinearLayout.LayoutParams folderIconLayoutParams = (LinearLayout.LayoutParams) folderIcon.getLayoutParams();
        folderIconLayoutParams.weight = 0.1F;
        folderIconLayoutParams.width = 0;
        folderIcon.setLayoutParams(folderIconLayoutParams);

        TextView text = (TextView) rowInitialLayout.getChildAt(2);
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
        textLayoutParams.weight = textWeight;
        textLayoutParams.width = 0;
        text.setLayoutParams(textLayoutParams);

        return rowInitialLayout;
    }

    public void addItemKey(String itemKey) {
        this._itemKey = itemKey;
    }

    public void addItemParentKey(String itemParentKey) {
        this._itemParentKey = itemParentKey;
    }

    @Override
    public void preprocessData() {
        createTreeStructureFromData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // After clear the adapter holds no data, so the recycled view is handed back unchanged.
        if (this._adapterIsDying) {
            return convertView;
        }

        View view = convertView;
        ContentValues info;

        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(rowLayout(), null);
            }

            // In case the tree structure has nothing, return an empty item
            if (this._treeLayout == null || this._treeLayout.size() <= 0) {
                return view;
            }

            // The row tag carries the hash of the tree item's ContentValues; a row whose tree item
            // has no info keeps its old tag.
            int itemHashCode = 0;
            boolean shouldSetHashCode = false;
            TreeLayoutItem treeItem = this._treeLayout.get(position);
            info = treeItem.getInfo();
            if (info != null) {
                shouldSetHashCode = true;
                itemHashCode = info.hashCode();
            }

            int indentLevel = this._treeLayout.get(position).getLevel();
            view = createLeveledEncapsulatedLayout(indentLevel, view);
            ContentValues folder;
            // The name is read from the data set through the mapping, not from the tree item's
            // info, falling back to the row position when no mapping exists.
            int itemIndex = position;
            if (position < this._viewToDataMapping.size()) {
                itemIndex = this._viewToDataMapping.get(position);
            }
            folder = getDataSet().get(itemIndex);
            ImageView sharedFoldersImage = (ImageView) view.findViewById(rowIconId());
            TextView folderNameLine = (TextView) view.findViewById(rowNameId());
            folderNameLine.setTextSize(StyleManager.getDefaultFontSize());
            sharedFoldersImage.setImageBitmap(NativePagesResourceProvider.getResizedResource(this._context, R.drawable.ic_folder_primary_48dp, imageWidthPercentage));
            bindFolderName(folderNameLine, folder);
            view.setBackgroundResource(R.drawable.nativelist_item_style);
            if (shouldSetHashCode) {
                view.setTag(R.id.contentvalue_hashcode, Integer.valueOf(itemHashCode));
            }
        } catch (Exception e) {
            // on failure log it and hand back the row as far as it is bound, or report the error when there is none
            Timber.e(e, "Failed to bind task folder row at position %d", position);
            // The view is null only when inflation itself failed; that error is rethrown wrapped.
            if (view == null) {
                throw new RuntimeException(e);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        if (this._adapterIsDying) {
            return 0;
        }
        return (this._treeLayout != null) ? this._treeLayout.size() : 0;
    }

    @Override
    public ContentValues getItem(int position) {
        // Returns the layout row's ContentValues in tree order, not the data set entry at that
        // index.
        return (this._adapterIsDying) ? null : this._treeLayout.get(position).getInfo();
    }

    @Override
    public void clear() {
        // Set first so getView, getCount, getItem and publishResults stop touching the fields
        // released below.
        this._adapterIsDying = true;
        super.clear();
        this._context = null;
        this._items = null;
        this._itemKey = null;
        this._itemParentKey = null;
        this._treeStructure.clear();
        this._treeStructure = null;
        if (this._treeLayout != null) {
            this._treeLayout.clear();
            this._treeLayout = null;
        }
        this._viewToDataMapping.clear();
        this._viewToDataMapping = null;
        if (this._filteredItems != null) {
            this._filteredItems.clear();
            this._filteredItems = null;
        }
    }

    @Override
    public Filter getFilter() {
        if (_filter == null)
            _filter = new ArrayFilter();

        return _filter;
    }

    /** The row layout, whose icon and name views carry the ids rowIconId() and rowNameId(). */
    protected int rowLayout() {
        return R.layout.native_page_task_folders_list_row;
    }

    protected int rowIconId() {
        return R.id.taskFolderIcon;
    }

    protected int rowNameId() {
        return R.id.taskFolderNameLine;
    }

    /** The folder's name, shown on its row and matched by the filter. */
    protected String folderName(ContentValues folder) {
        return folder.getAsString("_taskFolderName");
    }

    protected void bindFolderName(TextView nameLine, ContentValues folder) {
        nameLine.setText(folderName(folder));
        nameLine.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Gets the dataset to be used, depends if a filter is currently active.
     */
    private List<ContentValues> getDataSet() {
        synchronized (_filterLock) {
            // Reads share the lock with publishResults, so the choice between the full and
            // filtered list matches the flag set there.
            return _isFilterActive ? _filteredItems : _items;
        }
    }

    /**
     * Re-runs the last constraint, e.g. after the data changed; does nothing until getFilter has
     * been called once.
     */
    public void applyFilter() {
        if (_filter != null) {
            getFilter().filter(_lastFilterPrefix);
        }
    }

    /**
     * ContentValues filter implementation.
     *
     */
    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Holds the lock for the whole scan so it cannot interleave with getDataSet or
            // publishResults.
            synchronized (_filterLock) {
                FilterResults results = new FilterResults();

                _lastFilterPrefix = constraint;

                // A null or empty constraint leaves results.values null, which publishResults
                // reads as no filter, restoring the full list.
                if ((constraint == null) || (constraint != null && constraint.length() == 0)) {
                    results.count = 0;
                }
                else {
                    // A new filtered list is built on every run and handed over in publishResults.
                    List<ContentValues> filteredItems = new ArrayList<ContentValues>();

                    for (ContentValues item : _items) {
                        // Matches the name anywhere, ignoring case: 'rep' matches 'Reports' and
                        // 'Old reports'.
                        if (StringUtils.containsIgnoreCase(folderName(item), constraint)) {
                            filteredItems.add(item);
                        }
                    }

                    results.values = filteredItems;
                    results.count = filteredItems.size();
                }
                return results;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results arriving after clear are dropped, since the fields they would refresh have
            // been released.
            if (_adapterIsDying) {
                return;
            }
            synchronized (_filterLock) {
                _filteredItems = (List<ContentValues>) results.values;
                _isFilterActive = results.values != null;
            }
            // The tree is rebuilt from the list just chosen before the list is told to redraw.
            preprocessData();
            notifyDataSetChanged();
        }
    }
}
