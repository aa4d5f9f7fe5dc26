/*
 * Shows a list of email records, each a ContentValues, as rows with sender or recipient, subject,
 * a body preview, a date and status icons. It also supports text filtering and multi-selection.
 * Filtering runs through the inner ArrayFilter. It builds a new list off the UI thread, and
 * publishResults swaps that list in under _filterLock. While a filter is active, getDataSet,
 * getCount and getItem read the filtered list, and one extra row holds a search-more-online
 * button. Selection state lives in a map keyed by each item's "Id" and is reported to a
 * CheckedEmailInfoCallback. Only Ids already in that map can be checked, so preprocessData must
 * run after the items are loaded.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ArrayAdapter whose getCount, getItem and getView read from getDataSet instead of the list given
 * to the super constructor, so that filtered results can replace the full list.
 */
public class EmailsListPageAdapter extends ArrayAdapter<ContentValues> {

    /**
     * Selects which fields ArrayFilter searches; All accepts an item if any one of the From, To,
     * Subject or body fields matches.
     */
    public enum EmailFieldFilter {
        All,
        From,
        To,
        Subject,
        Body
    }

    /**
     * Used to reach the layout inflater, resources and drawables, and to create the search button.
     */
    private Context _context;
    /**
     * Full, unfiltered list; filtering and the check-state methods always iterate this one, never
     * the filtered list.
     */
    private List<ContentValues> _items;
    /**
     * True only after publishResults got non-null values; it makes getCount add the extra button
     * row. Written and read under _filterLock.
     */
    private boolean _isFilterActive;
    private List<ContentValues> _filteredItems;
    /**
     * Holds the most recently created search button; a new one is built each time that row is
     * drawn.
     */
    private Button _searchMoreOnlineView;
    /**
     * Prefix of the latest performFiltering call, null or empty included, kept so applyFilter can
     * run the same search again.
     */
    private CharSequence _lastFilterPrefix;
    private EmailFieldFilter _filterField;
    private ArrayFilter _filter;
    /**
     * Guards the filter state shared between the filtering worker thread and the UI thread.
     */
    private Object _filterLock = new Object();
    private CheckedEmailInfoCallback _checkedItemInfoHandler;
    private View.OnClickListener _searchOnlineClickListener;
    private boolean _multiSelectionChecksAreVisible;
    /**
     * Maps item Id to its checked state; keys are added by reIndexItemCheckState and never
     * removed, so Ids of items that have left the list keep their state.
     */
    private HashMap<String, Boolean> _checkedItems;
    /**
     * Shared by every row and every checkbox; both carry the same Id, read and flag tags, so one
     * handler serves either click target.
     */
    private View.OnClickListener _selectItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Detect the view clicked
            CheckBox selectItemCheckBox;
            // A click on the checkbox itself has already toggled it, so only its state is read.
            if (v instanceof CheckBox) {
                selectItemCheckBox = (CheckBox) v;
            } else {
                // A click on the row toggles the row's checkbox by hand, so both targets end in
                // the same state.
                selectItemCheckBox = (CheckBox) v.findViewById(R.id.emailSummarySelectionCheckbox);
                // Toggle the checkbox
                boolean checkStatus = selectItemCheckBox.isChecked();
                if (!checkStatus) {
                    checkStatus = true;
                } else {
                    checkStatus = false;
                }
                selectItemCheckBox.setChecked(checkStatus);
            }

            // Take the item ID and send it to the processing module
            String itemKey = (String) v.getTag(R.id.native_email_item_id);
            // Ids not yet in the map are ignored, so before preprocessData runs a click changes
            // the box on screen but records nothing.
            if (_checkedItems.containsKey(itemKey)) {
                if (selectItemCheckBox.isChecked()) {
                    _checkedItems.put(itemKey, true);
                } else {
                    _checkedItems.put(itemKey, false);
                }
                // The read and flag values were stored on the view by getView, so the callback
                // gets them without a lookup of the item.
                Boolean isRead = (Boolean) v.getTag(R.id.native_email_item_isRead);
                Boolean isFlagged = (Boolean) v.getTag(R.id.native_email_item_isFlagged);
                // The callback is optional; the map is updated even when it is null.
                if (_checkedItemInfoHandler != null) {
                    _checkedItemInfoHandler.processItemInfo(itemKey, selectItemCheckBox.isChecked(), isRead, isFlagged);
                }
            }
        }
    };

    /**
     * Starts with no filter, field All, checkboxes hidden and an empty selection map; the caller
     * still needs to call preprocessData before selections take effect.
     */
    public EmailsListPageAdapter(Context context, int resource, List<ContentValues> items, View.OnClickListener searchOnlineClickListener, CheckedEmailInfoCallback checkedItemInfoHandler) {
        super(context, resource, items);
        this._context = context;
        this._items = items;
        this._filterField = EmailFieldFilter.All;
        this._isFilterActive = false;
        this._searchMoreOnlineView = null;
        this._searchOnlineClickListener = searchOnlineClickListener;
        this._checkedItemInfoHandler = checkedItemInfoHandler;
        this._multiSelectionChecksAreVisible = false;
        this._checkedItems = new HashMap<String, Boolean>();
    }

    /**
     * Builds or reuses one row. With 10 filtered items getCount is 11, and position 10 gets the
     * search button instead of an email row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the layout if not already inflated
        View rowView;

        if (_isFilterActive && position == getDataSet().size()) {
            rowView = searchMoreOnlineView();
        } else {
            rowView = convertView;
            // A recycled view may be the search button, which lacks the row's child views, so it
            // is dropped and a fresh row is inflated.
            if (rowView instanceof Button) {
                // This view is for sure not the appropriate layout! Discard it!!
                rowView = null;
            }

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.native_page_email_list_row, null);
            }

            // This guard stops an index past the list end from being read; the new or recycled row
            // is then returned as it is.
            if ((getDataSet() != null) && (position < getDataSet().size())) {
                ContentValues item = getDataSet().get(position);

                // Pick Item data
                String itemKey = null;
                // itemKey stays null when Id is missing, empty or "{null}"; the checkbox tags then
                // carry null, and the click listener then ignores them unless a null key was put
                // in the map.
                if (itemHasValidContentOnField(item, "Id")) {
                    itemKey = item.getAsString("Id");
                }

                // Only a "_Read" value of 1 counts as read; any other present value, or no key at
                // all, means unread.
                Boolean itemIsRead = false;
                if (item.containsKey("_Read")) {
                    if (item.getAsInteger("_Read") == 1) {
                        itemIsRead = true;
                    } else {
                        itemIsRead = false;
                    }
                }

                // Only a followUpStatus of 2 marks the item as flagged.
                Boolean itemHasFollowUpFlag = false;
                if (item.containsKey("followUpStatus")) {
                    itemHasFollowUpFlag = (item.getAsInteger("followUpStatus") == 2);
                }

                // Meta info for the selection checkbox and the row itself
                CheckBox selectionCheckBox = (CheckBox) rowView.findViewById(R.id.emailSummarySelectionCheckbox);
                // Tags are set on every bind, because a recycled row still carries the previous
                // item's tags.
                selectionCheckBox.setOnClickListener(_selectItemClickListener);
                selectionCheckBox.setTag(R.id.native_email_item_id, itemKey);
                selectionCheckBox.setTag(R.id.native_email_item_isRead, itemIsRead);
                selectionCheckBox.setTag(R.id.native_email_item_isFlagged, itemHasFollowUpFlag);

                // The checkbox is reset to unchecked first and then checked only if the map holds
                // true for this Id, so a recycled row never shows the old item's state.
                if (_multiSelectionChecksAreVisible) {
                    selectionCheckBox.setVisibility(View.VISIBLE);
                    selectionCheckBox.setChecked(false);
                    if (_checkedItems.get(itemKey) == Boolean.TRUE) {
                        selectionCheckBox.setChecked(true);
                    }

                    // In selection mode the whole row becomes a click target for toggling; outside
                    // it, row clicks are removed.
                    rowView.setOnClickListener(_selectItemClickListener);
                    rowView.setTag(R.id.native_email_item_id, itemKey);
                    rowView.setTag(R.id.native_email_item_isRead, itemIsRead);
                    rowView.setTag(R.id.native_email_item_isFlagged, itemHasFollowUpFlag);
                } else {
                    selectionCheckBox.setVisibility(View.GONE);
                    rowView.setOnClickListener(null);
                    rowView.setClickable(false);
                }

                // Get the email view
                // For the first line: show "to" for folder types 2 and 3, "from" for everything else
                TextView firstLine = (TextView) rowView.findViewById(R.id.emailSummarySenderLine);
                // Records with FolderType 2 or 3 show "_To" on the first line; all others, and
                // records without a valid FolderType, show "_From".
                boolean shouldDisplayTheRecipientsOnFirstLine = false;
                if (itemHasValidContentOnField(item, "FolderType")) {
                    int currentFolder = item.getAsInteger("FolderType");
                    if ((currentFolder == 2) || (currentFolder == 3)) {
                        shouldDisplayTheRecipientsOnFirstLine = true;
                    }
                }

                if (shouldDisplayTheRecipientsOnFirstLine) {
                    if (itemHasValidContentOnField(item, "_To")) {
                        firstLine.setText(item.getAsString("_To"));
                    } else {
                        firstLine.setText("");  // reset existing text
                    }
                } else {
                    if (itemHasValidContentOnField(item, "_From")) {
                        firstLine.setText(item.getAsString("_From"));
                    } else {
                        firstLine.setText("");  // reset existing text
                    }
                }
                // Apply Styles
                firstLine.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // The first line is set to bold every time, whatever the folder.
                firstLine.setTextSize(StyleManager.resolveFontsize(3));

                // Second email line: show subject
                TextView secondLine = (TextView) rowView.findViewById(R.id.emailSummarySubjectLine);
                if (itemHasValidContentOnField(item, "Subject")) {
                    secondLine.setText(item.getAsString("Subject"));
                } else {
                    secondLine.setText("");  // reset existing text
                }

                // Third email line: show email body
                TextView thirdLine = (TextView) rowView.findViewById(R.id.emailSummaryBodyLine);
                // cutSomeText caps the preview at 500 characters before the cleanup; its TextView
                // argument is not used.
                if (itemHasValidContentOnField(item, "_BodyText")) {
                    String originalText = item.getAsString("_BodyText");
                    originalText = cutSomeText(originalText, thirdLine);
                    // Line breaks are turned into spaces so the preview reads as one line.
                    String outString = StringUtils.replaceChars(originalText, '\n', ' ');
                    outString = StringUtils.replace(outString, "  ", " ");
                    thirdLine.setText(outString);
                } else {
                    thirdLine.setText("");  // reset existing text
                }
                thirdLine.setTextSize(StyleManager.resolveFontsize(1));
                thirdLine.setTextColor(Color.parseColor("#808080"));

                // 4th email line: show the date
                TextView fourthLine = (TextView) rowView.findViewById(R.id.emailSummarySentDate);
                // A leading "{dt}" marker is stripped off before the value goes to the shared
                // DateTimeFormatter with format style 3.
                if (itemHasValidContentOnField(item, "DateReceived")) {
                    String formattedDate = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(item.getAsString("DateReceived"), "{dt}"),
                            3);
                    fourthLine.setText(formattedDate);
                } else {
                    fourthLine.setText("");  // reset existing text
                }
                fourthLine.setTextSize(StyleManager.resolveFontsize(1));
                fourthLine.setTextColor(_context.getResources().getColor(R.color.dark_blue));

                // Indicator for attachment
                ImageView attachmentIcon = (ImageView) rowView.findViewById(R.id.emailSummaryAttachmentIndicator);
                // Each icon is either set or cleared to transparent on every bind, so a recycled
                // row does not keep the icon of the item it showed before.
                if (item.containsKey("HasAttachment") && (item.getAsInteger("HasAttachment") == 1)) {
                    attachmentIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_attachment, 6));
                } else {
                    attachmentIcon.setImageResource(android.R.color.transparent);
                }

                // Indicator for importance
                ImageView importanceIcon = (ImageView) rowView.findViewById(R.id.emailSummaryImportanceIndicator);
                // Values 2 and 0 each set an icon; any other or missing value clears it.
                if (item.containsKey("Importance") && (item.getAsInteger("Importance") == 2)) {
                    importanceIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_importance_high, 6));
                } else if (item.containsKey("Importance") && (item.getAsInteger("Importance") == 0)) {
                    importanceIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_importance_low, 6));
                } else {
                    importanceIcon.setImageResource(android.R.color.transparent);
                }

                // Unread/Read indicator
                ImageView emailStateIcon = (ImageView) rowView.findViewById(R.id.emailSummaryStateIndicator);
                // Read items show a replied icon first, else a forwarded icon, else nothing; every
                // unread item shows the unread icon, whatever its replied or forwarded values.
                if (itemIsRead) {
                    // Check for the more complex states: replied and forwarded
                    if (item.containsKey("isReplied") && (item.getAsInteger("isReplied") == 1)) {
                        // This item has been replied
                        emailStateIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_replied, 7));
                    } else if (item.containsKey("isForwarded") && (item.getAsInteger("isForwarded") == 1)) {
                        // This item has been forwarded
                        emailStateIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_forwarded, 7));
                    } else {
                        // Read state, neither forwarded nor replied
                        emailStateIcon.setImageResource(android.R.color.transparent);
                    }
                } else {
                    // Unread state
                    emailStateIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_unread, 7));
                }

                // Flag indicator. Flagged or not flagged. All clear
                ImageView flagStateIndicator = (ImageView) rowView.findViewById(R.id.emailSummaryFlagStateIndicator);
                if (itemHasFollowUpFlag) {
                    // Flagged item
                    flagStateIndicator.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_flag, 7));
                } else {
                    // No-flag item
                    flagStateIndicator.setImageResource(android.R.color.transparent);
                }

                // Check if an item is an email notification with calendar. For these you will see the calendar icon
                ImageView emailIsCalendarNotificationIndicator = (ImageView) rowView.findViewById(R.id.emailIsCalendarNotificationIndicator);
                // Cleared before the check, so only a MailType of "2" to "6" leaves a calendar
                // icon on the row.
                emailIsCalendarNotificationIndicator.setImageResource(android.R.color.transparent);
                if (itemHasValidContentOnField(item, "MailType") &&
                        (item.getAsString("MailType").equalsIgnoreCase("2")
                                || item.getAsString("MailType").equalsIgnoreCase("3")
                                || item.getAsString("MailType").equalsIgnoreCase("4")
                                || item.getAsString("MailType").equalsIgnoreCase("5")
                                || item.getAsString("MailType").equalsIgnoreCase("6")
                        )) {
                    emailIsCalendarNotificationIndicator.setImageBitmap(NativePagesResourceProvider.getResizedResource(_context, R.drawable.ic_email_mark_calendar, 12));
                }

                // Style the cell
                rowView.setBackgroundResource(R.drawable.nativelist_item_style);
            }
        }
        // Can return a row that was never filled with item data, when the position lies beyond the
        // current data set.
        return rowView;
    }

    /**
     * Returns the first 500 characters at most; shorter text is returned whole.
     */
    private String cutSomeText(String originalText, TextView textViewToFitIn) {
        // Small optimization - since we cannot know how many characters will fit in the visible area - take 500 characters without even
        // attempting to modify them
        return StringUtils.substring(originalText, 0, 500);
    }

    /**
     * A new Button is made on every call and kept in _searchMoreOnlineView; clicks go to the
     * listener given to the constructor.
     */
    private View searchMoreOnlineView() {
        _searchMoreOnlineView = new Button(_context);
        _searchMoreOnlineView.setText("Search more online");
        _searchMoreOnlineView.setOnClickListener(_searchOnlineClickListener);
        return _searchMoreOnlineView;
    }

    /**
     * A field counts as valid only when the item is non-null and the field is present, non-null,
     * non-empty and not the text "{null}" in any letter case.
     */
    private boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
        boolean result = false;
        if ((item != null)
                && item.containsKey(fieldName)
                && (item.getAsString(fieldName) != null)
                && (item.getAsString(fieldName).length() > 0)
                &&
                !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}")) {
            result = true;
        }

        return result;
    }

    /**
     * When a filter is active, one is added for the search button row; for example 3 matches give
     * a count of 4, and no matches give 1.
     */
    @Override
    public int getCount() {
        return _isFilterActive ? (getDataSet().size() + 1) : getDataSet().size();
    }

    /**
     * Positions beyond the active list outside filtering are passed straight to the list, which
     * throws as it would for any list.
     */
    @Override
    public ContentValues getItem(int position) {
        // The extra row shown while filtering has no item behind it
        return (_isFilterActive && (position >= getDataSet().size())) ? null : getDataSet().get(position);
    }

    /**
     * Must be called after the item list changes so that new Ids can be selected; it keeps the
     * state of Ids already known.
     */
    public void preprocessData() {
        reIndexItemCheckState();
    }

    /**
     * Adds every Id not yet in the map as unchecked; items sharing one Id share a single map
     * entry.
     */
    private void reIndexItemCheckState() {
        for (ContentValues values : this._items) {
            String itemKey = values.getAsString("Id");
            // Mark new items as not selected
            if (!_checkedItems.containsKey(itemKey)) {
                this._checkedItems.put(itemKey, false);
            }
        }
    }

    /**
     * Works on the full list, so with a filter active it also changes items that are hidden. Each
     * changed item is reported to the callback, and then the select-all state is reported once.
     */
    private void setAllItemCheckState(boolean checkState) {
        for (ContentValues item : this._items) {
            String itemKey = item.getAsString("Id");
            // Only items already known to the check state map are updated
            if (_checkedItems.containsKey(itemKey)) {
                this._checkedItems.put(itemKey, checkState);
                boolean itemIsRead = false;
                if (item.containsKey("_Read")) {
                    if (item.getAsInteger("_Read") == 1) {
                        itemIsRead = true;
                    } else {
                        itemIsRead = false;

                    }
                }

                Boolean itemHasFollowUpFlag = false;
                if (item.containsKey("followUpStatus")) {
                    itemHasFollowUpFlag = (item.getAsInteger("followUpStatus") == 2);
                }

                if (_checkedItemInfoHandler != null) {
                    _checkedItemInfoHandler.processItemInfo(itemKey, checkState, itemIsRead, itemHasFollowUpFlag);
                }
            }
        }
        // Called even when no item was changed, so the select-all state is always passed on.
        if (_checkedItemInfoHandler != null) {
            _checkedItemInfoHandler.setSelectAllCheckStatus(checkState);
        }
    }

    /**
     * Created lazily and then reused, so applyFilter only works once this has been called.
     */
    @Override
    public android.widget.Filter getFilter() {
        if (_filter == null) {
            _filter = new ArrayFilter();
        }
        return _filter;
    }

    /**
     * Returns the list itself, not a copy; the lock only makes the flag and the list reference be
     * read together.
     */
    private List<ContentValues> getDataSet() {
        synchronized (_filterLock) {
            return _isFilterActive ? _filteredItems : _items;
        }
    }

    /**
     * Runs the last search again, for example after the data changed; the result comes later, as
     * with any Filter.filter call. Before the first getFilter call it does nothing.
     */
    public void applyFilter() {
        if (_filter != null) {
            getFilter().filter(_lastFilterPrefix);
        }
    }

    public CharSequence getLastFilterPrefix() {
        return _lastFilterPrefix;
    }

    /**
     * Takes effect on the next filtering run only; call applyFilter to refresh results already
     * shown.
     */
    public void setFilterField(EmailFieldFilter fieldFilter) {
        this._filterField = fieldFilter;
    }

    public EmailFieldFilter getFilterField() {
        return this._filterField;
    }

    /**
     * Both toggles redraw all rows so that getView can show or hide the checkboxes and set or
     * clear row click handling.
     */
    public void showSelectionCheckboxes() {
        _multiSelectionChecksAreVisible = true;
        notifyDataSetChanged();
    }

    public void hideSelectionCheckboxes() {
        _multiSelectionChecksAreVisible = false;
        notifyDataSetChanged();
    }

    /**
     * Does nothing while the checkboxes are hidden, so selection only changes in selection mode.
     */
    public void selectAllItems() {
        if (_multiSelectionChecksAreVisible) {
            setAllItemCheckState(true);
            notifyDataSetChanged();
        }
    }

    public void unselectAllItems() {
        if (_multiSelectionChecksAreVisible) {
            setAllItemCheckState(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Follows HashMap order, so the Ids come in no set order; only entries holding true are
     * returned.
     */
    public ArrayList<String> getSelectedItemsIds() {
        ArrayList<String> selectedItemsIds = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entrySet : _checkedItems.entrySet()) {
            if (entrySet.getValue() == Boolean.TRUE) {
                selectedItemsIds.add(entrySet.getKey());
            }
        }
        return selectedItemsIds;
    }

    /**
     * Counts map entries set to true, which can include Ids no longer in the current list.
     */
    public int getNumberOfSelectedItems() {
        int numberOfSelectedItems = 0;
        for (Map.Entry<String, Boolean> entrySet : _checkedItems.entrySet()) {
            if (entrySet.getValue() == Boolean.TRUE) {
                numberOfSelectedItems++;
            }
        }
        return numberOfSelectedItems;
    }

    /**
     * Implemented by the owner of the list to follow selection changes: one call per item changed,
     * plus one for select-all or unselect-all.
     */
    public interface CheckedEmailInfoCallback {
        void processItemInfo(String itemId, boolean checkedValue, boolean isRead, boolean isFlagged);

        void setSelectAllCheckStatus(boolean checkedValue);
    }

    /**
     * Fills a new list in performFiltering and hands it to the adapter in publishResults;
     * returning null values switches filtering off.
     */
    private class ArrayFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Android runs performFiltering on a worker thread, so the list swap and the active
            // flag are changed in publishResults on the UI thread.
            synchronized (_filterLock) {

                // The prefix is stored even when it is null or empty, so a later applyFilter
                // repeats the clearing as well.
                FilterResults results = new FilterResults();
                _lastFilterPrefix = prefix;

                // Any non-empty prefix filters; a null or empty prefix falls to the branch that
                // turns filtering off.
                if (prefix != null && (prefix == null || prefix.length() != 0)) {

                    // A new list is built here and handed over in publishResults, so the list
                    // the adapter shows does not change during this loop.
                    List<ContentValues> filteredItems = new ArrayList<ContentValues>();

                    // Matches are tested against the full list every time, so a longer prefix does
                    // not narrow the previous results but searches everything again.
                    for (ContentValues item : _items) {
                        if (_filterField == EmailFieldFilter.From) {
                            if (StringUtils.containsIgnoreCase(item.getAsString("_From"), prefix)) {
                                filteredItems.add(item);
                            }
                        } else if (_filterField == EmailFieldFilter.To) {
                            if (StringUtils.containsIgnoreCase(item.getAsString("_To"), prefix)) {
                                filteredItems.add(item);
                            }
                        } else if (_filterField == EmailFieldFilter.Subject) {
                            if (StringUtils.containsIgnoreCase(item.getAsString("Subject"), prefix)) {
                                filteredItems.add(item);
                            }
                        } else if (_filterField == EmailFieldFilter.Body) {
                            if (StringUtils.containsIgnoreCase(item.getAsString("_BodyText"), prefix)) {
                                filteredItems.add(item);
                            }
                        } else if (_filterField == EmailFieldFilter.All) {
                            // An item is added once at most, even if several of its fields match.
                            if (StringUtils.containsIgnoreCase(item.getAsString("_From"), prefix)
                                    || StringUtils.containsIgnoreCase(item.getAsString("_To"), prefix)
                                    || StringUtils.containsIgnoreCase(item.getAsString("Subject"), prefix)
                                    || StringUtils.containsIgnoreCase(item.getAsString("_BodyText"), prefix)) {
                                filteredItems.add(item);
                            }
                        }
                    }
                    // The count is set, but publishResults only looks at whether values is null;
                    // an empty list still turns filtering on and shows just the search button.
                    results.values = filteredItems;
                    results.count = filteredItems.size();

                } else {
                    // results.values stays null here, which turns filtering off in publishResults.
                    results.count = 0;
                }

                return results;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list and the flag are set here on the UI thread; once active, getCount
            // adds one row for the search-more button.
            synchronized (_filterLock) {
                // Replaces the filtered list and the active flag together under the lock, so
                // getDataSet never pairs the flag with the wrong list.
                _filteredItems = (List<ContentValues>) results.values;
                _isFilterActive = (results.values != null);
            }
            // Redraws outside the lock; getView then reads the new state through getDataSet.
            notifyDataSetChanged();
        }

    }

}
