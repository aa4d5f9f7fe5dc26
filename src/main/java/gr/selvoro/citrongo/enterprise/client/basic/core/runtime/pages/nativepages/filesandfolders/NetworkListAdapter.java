/*
 * Backs a list of network PCs (top level) or of one PC's shared folders, showing the "PC" or
 * "ShareName" value of each ContentValues row with a matching icon. The ArrayFilter builds a list
 * of name matches off the UI thread, and publishResults swaps that list in under _filterLock and
 * turns the filter on or off. While a filter is active, getCount may report one extra position for
 * a "Search more online" button. getCount sets _allItemsAreReceived, which getView and getItem
 * then read, so the list must ask for the count before it asks for rows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of network PCs and their shared folders
 */
public class NetworkListAdapter extends ArrayAdapter<ContentValues> {
    /**
     * When the full list holds exactly this many entries, it is taken to be incomplete. Only the
     * count is compared; no entry is read.
     */
    private static final int MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_PCS = CompilationConfiguration.getSharedPCsMagicNumber();
    private static final int MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_SHARED_FOLDERS = CompilationConfiguration.getSharedFoldersMagicNumber();
    private List<ContentValues> _items;
    private Context _context;
    private NetworkListAdapter.ArrayFilter _filter;
    private List<ContentValues> _filteredItems;
    private Object _filterLock = new Object();
    private boolean _isFilterActive;
    private boolean _isTopLevel;
    private CharSequence _lastFilterPrefix;
    private Button _searchMoreOnlineView;
    private View.OnClickListener _searchOnlineClickListener;
    private boolean _allItemsAreReceived;
    /**
     * This stays false here, so the shared-folder check in getCount never marks the list
     * incomplete.
     */
    private boolean _onlineSearchIsImplementedOnSharedFolders = false;

    public NetworkListAdapter(Context context, int textViewResourceId,
                              List<ContentValues> objects, boolean isTopLevel, android.view.View.OnClickListener searchOnlineClickListener) {
        super(context, textViewResourceId, objects);
        this._context = context;
        this._items = objects;
        this._isFilterActive = false;
        this._isTopLevel = isTopLevel;
        this._searchOnlineClickListener = searchOnlineClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assign the view we are converting to a local variable
        View v = convertView;

        List<ContentValues> dataset;

        // If we reach here and we are showing the search online button, do that instead
        if (_isFilterActive && !_allItemsAreReceived && position == getDataSet().size()) {
            v = searchMoreOnlineView();
        } else {
            // A recycled button has no row layout to fill, so it is dropped and a fresh row is
            // inflated.
            if (v instanceof Button) {
                v = null;
            }

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.native_page_filesandfolders_network_list_row, null);
            }

            dataset = getDataSet();
            // The range check keeps the extra position, or a list that has shrunk, from indexing
            // out of bounds. Such a row is returned unfilled.
            if (dataset != null && position < dataset.size()) {
                ContentValues item = dataset.get(position);
                ImageView mailIcon = (ImageView) v.findViewById(R.id.networkicon);
                if (_isTopLevel) {
                    mailIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.network_place_icon, 10));
                } else {
                    mailIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_folder_shared_primary_48dp, 10));
                }

                TextView placeName = (TextView) v.findViewById(R.id.networkPlaceName);

                if (_isTopLevel) {
                    placeName.setText(item.getAsString("PC"));
                } else {
                    placeName.setText(item.getAsString("ShareName"));
                }

                placeName.setTextSize(StyleManager.getNormalFontSize());
                placeName.setTextColor(Color.BLACK);
                v.setBackgroundResource(R.drawable.nativelist_item_style);
            }
        }
        return v;
    }

    private View searchMoreOnlineView() {
        _searchMoreOnlineView = new Button(_context);

        _searchMoreOnlineView.setText("Search more online");
        _searchMoreOnlineView.setOnClickListener(_searchOnlineClickListener);

        return _searchMoreOnlineView;
    }

    @Override
    public int getCount() {
        // Runs under the lock so that the active flag, the list sizes and _allItemsAreReceived are
        // read and set together while a filter publishes.
        synchronized (_filterLock) {
            int valueToReturn;

            if (_isFilterActive) {
                // Completeness is worked out again on each call and is kept for getView and
                // getItem. Example: top level, the full list size equals the PC constant and 3
                // items match, so the count is 4.
                _allItemsAreReceived = true;
                if (_isTopLevel && (getOriginalDataSet().size() == MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_PCS)) {
                    _allItemsAreReceived = false;
                }

                if (!_isTopLevel && _onlineSearchIsImplementedOnSharedFolders && (getOriginalDataSet().size() == MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_SHARED_FOLDERS)) {
                    _allItemsAreReceived = false;
                }

                // Add one more to show the online search button
                if (!_allItemsAreReceived) {
                    valueToReturn = getDataSet().size() + 1;
                } else {
                    valueToReturn = getDataSet().size();
                }
            } else {
                // With no filter there is never an extra row, even when the full list looks
                // incomplete.
                valueToReturn = getDataSet().size();
            }

            return valueToReturn;
        }
    }

    @Override
    public ContentValues getItem(int position) {
        ContentValues entry;
        // The extra button position has no data behind it, so it maps to null rather than indexing
        // past the filtered list.
        if (_isFilterActive && !_allItemsAreReceived && position >= getDataSet().size()) {
            entry = null;
        } else {
            entry = getDataSet().get(position);
        }

        return entry;
    }

    @Override
    public Filter getFilter() {
        // The filter is created once, on first request. applyFilter relies on this field being
        // non-null to know that filtering has been used.
        if (_filter == null) {
            _filter = new NetworkListAdapter.ArrayFilter();
        }

        return _filter;
    }

    /**
     * While a filter is active this returns the _filteredItems list, which publishResults replaces
     * on the UI thread.
     */
    private List<ContentValues> getDataSet() {
        synchronized (_filterLock) {
            List<ContentValues> valueToReturn;

            if (_isFilterActive) {
                valueToReturn = _filteredItems;
            } else {
                valueToReturn = _items;
            }

            return valueToReturn;
        }
    }

    private List<ContentValues> getOriginalDataSet() {
        synchronized (_filterLock) {
            return _items;
        }
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            synchronized (_filterLock) {
                FilterResults results = new FilterResults();

                _lastFilterPrefix = prefix;
                // Only a non-empty prefix builds a result list. For null or "", results.values
                // stays null, which publishResults treats as turning the filter off.
                if (prefix != null && ((prefix == null) || (prefix.length() != 0))) {
                    // A new list is built here, so getDataSet only sees matches after publishing.
                    List<ContentValues> filteredItems = new ArrayList<>();

                    // Matches are found by case-insensitive substring search on the PC name at top
                    // level, or on the share name below it. For example, "ab" matches "LAB-PC".
                    for (ContentValues item : _items) {
                        if (_isTopLevel) {
                            if (StringUtils.containsIgnoreCase(item.getAsString("PC"), prefix)) {
                                filteredItems.add(item);
                            }
                        } else {
                            if (StringUtils.containsIgnoreCase(item.getAsString("ShareName"), prefix)) {
                                filteredItems.add(item);
                            }
                        }
                    }

                    results.values = filteredItems;
                    results.count = filteredItems.size();
                } else {
                    results.count = 0;
                }

                return results;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list and the active flag are swapped in on the UI thread; a null
            // results list means filtering is off.
            synchronized (_filterLock) {
                _filteredItems = (List<ContentValues>) results.values;
                // The filter is active only while a result list exists, including an empty one. An
                // empty list then shows no rows, or just the search button.
                _isFilterActive = results.values != null;
            }
            // Called after the lock is released so that the list can rebuild, calling getCount and
            // getDataSet, which take the same lock.
            notifyDataSetChanged();
        }
    }

    /**
     * Reruns the last prefix against the current _items, so that a filtered view picks up changed
     * data. This does nothing until getFilter has been called at least once.
     */
    public void applyFilter() {
        if (_filter != null) {
            getFilter().filter(_lastFilterPrefix);
        }
    }

    public CharSequence getLastFilterPrefix() {
        return _lastFilterPrefix;
    }
}
