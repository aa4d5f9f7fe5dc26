/*
 * Shows tasks as list rows with a priority icon, attachment marker, subject, body and due date,
 * colouring subject and date by completion and overdue state. getCount, getItem and getView all
 * read through getDataSet, which returns the full list or the filtered list depending on a flag.
 * The filter matches subjects ignoring case, and publishResults swaps the result and the flag in
 * under _filterLock before asking the list to redraw. Field values that are missing, empty or
 * '{null}' are treated as absent.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends ArrayAdapter<ContentValues> {

    private Context _context;

    /**
     * Kept apart from the displayed list so the filter always scans every task, letting a wider
     * search bring rows back.
     */
    private List<ContentValues> _items;

    /**
     * An object on which to synchronize filter execution.
     */
    private Object _filterLock = new Object();

    /**
     * Filter used to search through the ArrayAdapter items.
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

    /**
     * The filter starts inactive, so rows come from the list passed in.
     */
    public TaskListAdapter(Context context, int resource, List<ContentValues> objects) {
        super(context, resource, objects);
        this._context = context;
        this._items = objects;
        this._isFilterActive = false;
    }

    public TaskListAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<ContentValues>());
    }

    /**
     * Rows are recycled, so each icon, text, colour and visibility is set again on every bind
     * rather than only when a value is present.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.native_page_task_list_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.taskSubjectLine = (TextView) view.findViewById(R.id.taskSubjectLine);
            viewHolder.taskBodyLine = (TextView) view.findViewById(R.id.taskBodyLine);
            viewHolder.taskDueDate = (TextView) view.findViewById(R.id.taskDueDateLine);
            viewHolder.taskImportanceIcon = (ImageView) view.findViewById(R.id.taskImportanceIcon);
            viewHolder.taskAttachmentIndicatorIcon = (ImageView) view.findViewById(R.id.taskAttachmentIndicatorIcon);
            view.setTag(viewHolder);
        }

        // Recycled rows must come from this adapter, since the holder is read back from the tag.
        ViewHolder holder = (ViewHolder) view.getTag();

        List<ContentValues> dataSet = getDataSet();

        // A position beyond the current data set leaves the row as it was.
        if (dataSet != null && (position < dataSet.size())) {
            ContentValues task = dataSet.get(position);
            ImageView taskImportanceIcon = holder.taskImportanceIcon;
            // 2 shows high, 0 low and any other number normal; no priority clears the icon.
            if (itemHasValidContentOnField(task, "_Priority")) {
                int priority = task.getAsInteger("_Priority");
                if (priority == 2) taskImportanceIcon.setImageResource(R.drawable.ic_task_priority_high_48dp);
                else if (priority == 0) taskImportanceIcon.setImageResource(R.drawable.ic_task_priority_low_48dp);
                else taskImportanceIcon.setImageResource(R.drawable.ic_task_priority_normal_48dp);
            } else {
                taskImportanceIcon.setImageBitmap(null);
            }

            ImageView taskAttachmentIndicatorIcon = holder.taskAttachmentIndicatorIcon;
            // Shown only when the flag equals 1; any other value or absence clears the icon.
            if (itemHasValidContentOnField(task, "_HasAttachment") && task.getAsInteger("_HasAttachment") == 1) {
                taskAttachmentIndicatorIcon.setImageResource(R.drawable.ic_action_email_attachment);
            } else {
                taskAttachmentIndicatorIcon.setImageBitmap(null);
            }

            String taskSubject;
            TextView taskSubjectLine = holder.taskSubjectLine;
            if (itemHasValidContentOnField(task, "_Subject")) {
                taskSubject = task.getAsString("_Subject");
            } else {
                taskSubject = "";
            }
            taskSubjectLine.setText(taskSubject);
            taskSubjectLine.setTextSize(StyleManager.getNormalFontSize());

            String taskBody;
            TextView taskBodyLine = holder.taskBodyLine;
            if (itemHasValidContentOnField(task, "_BodyText")) {
                taskBody = task.getAsString("_BodyText");
            } else {
                taskBody = "";
            }
            taskBodyLine.setText(taskBody);
            taskBodyLine.setTextSize(StyleManager.getNormalFontSize());

            TextView taskDueDate = holder.taskDueDate;
            // A leading '{dt}' marker is stripped before formatting; an empty or missing value
            // clears the date text.
            String value = StringUtils.removeStart(task.getAsString("_DueDate"), "{dt}");
            if (!TextUtils.isEmpty(value)) {
                String formattedDate = DateTimeFormatter.getInstance().formatDateTime(value, 3);
                taskDueDate.setText(formattedDate);
            } else {
                taskDueDate.setText(null);
            }
            taskDueDate.setTextSize(StyleManager.getSmallFontSize());

            // Each flag is true only when its field holds exactly 1; missing or '{null}' counts as
            // false.
            boolean isCompleted = false;
            if (itemHasValidContentOnField(task, "_IsComplete")) {
                isCompleted = (task.getAsInteger("_IsComplete") == 1);
            }
            boolean hasDueDate = false;
            if (itemHasValidContentOnField(task, "hasDueDate")) {
                hasDueDate = (task.getAsInteger("hasDueDate") == 1);
            }
            boolean overDue = false;
            if (itemHasValidContentOnField(task, "_IsOverdue")) {
                overDue = (task.getAsInteger("_IsOverdue") == 1);
            }

            // Colour and visibility are reset first because a recycled row may still carry the
            // completed or overdue look.
            int dueDateColor = _context.getResources().getColor(R.color.dark_blue);
            taskDueDate.setTextColor(dueDateColor);
            taskDueDate.setVisibility(View.VISIBLE);

            // Completed tasks use one colour for subject and date whatever the due state; without
            // a due date the date line is hidden but keeps its space.
            if (isCompleted) {
                if (!hasDueDate) {
                    // There is no due date. No need to show a red color!
                    taskSubjectLine.setTextColor(Color.parseColor("#21A621"));
                    taskDueDate.setTextColor(Color.parseColor("#21A621"));
                    taskDueDate.setVisibility(View.INVISIBLE);
                } else {
                    taskSubjectLine.setTextColor(Color.parseColor("#21A621"));
                    taskDueDate.setTextColor(Color.parseColor("#21A621"));
                }
            } else {
                // An open task is marked overdue only when it also has a due date, so the overdue
                // flag alone changes nothing.
                if (hasDueDate && overDue) {
                    taskSubjectLine.setTextColor(Color.parseColor("#FF4500"));
                    taskDueDate.setTextColor(Color.parseColor("#FF4500"));
                } else {
                    taskSubjectLine.setTextColor(Color.parseColor("#000000"));
                }

                // Open tasks with no due date get a blank date line that stays visible.
                if (!hasDueDate) {
                    taskDueDate.setText("");
                }
            }

            view.setBackgroundResource(R.drawable.nativelist_item_style);
        }

        return view;
    }

    /**
     * A field counts only if present, non-empty and not '{null}' in any letter case; '{NULL}' and
     * '' are rejected, '0' is accepted.
     */
    private boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
        return item != null && item.containsKey(fieldName) && item.getAsString(fieldName) != null && item.getAsString(fieldName).length() > 0 && (!StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}"));
    }

    @Override
    public int getCount() {
        // While a filter is active the filtered list is counted, so a constraint matching nothing
        // gives 0 rows, not the full list.
        return (getDataSet().size());
    }

    @Override
    public ContentValues getItem(int position) {
        // Indexes the same list as getView, so positions agree under a filter.
        return (getDataSet().get(position));
    }

    /**
     * @see android.widget.ArrayAdapter#getFilter()
     */
    @Override
    public Filter getFilter() {
        // Created once and reused, so applyFilter re-runs on the same filter and its stored
        // constraint.
        if (_filter == null)
            _filter = new ArrayFilter();

        return _filter;
    }

    /**
     * Gets the dataset to be used, depends if a filter is currently active.
     */
    private List<ContentValues> getDataSet() {
        // Shares the lock with publishResults, so the list chosen matches the flag set there.
        synchronized (_filterLock) {
            return _isFilterActive ? _filteredItems : _items;
        }
    }

    /**
     * Re-runs the last constraint; does nothing before getFilter has been called once.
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
            synchronized (_filterLock) {
                FilterResults results = new FilterResults();

                _lastFilterPrefix = constraint;

                // Null values tell publishResults to switch the filter off and show every task.
                if ((constraint == null) || (constraint != null && constraint.length() == 0)) {
                    results.count = 0;
                    results.values = null;
                }
                else {
                    List<ContentValues> filteredItems = new ArrayList<ContentValues>();

                    // Matches anywhere in the subject, ignoring case: 'call' matches 'Recall
                    // supplier'.
                    for (ContentValues item : _items) {
                        if (StringUtils.containsIgnoreCase(item.getAsString("_Subject"), constraint)) {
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
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list and flag are swapped in on the UI thread, then getCount and
            // getView read them directly.
            synchronized (_filterLock) {
                @SuppressWarnings("unchecked")
                List<ContentValues> filteredItems = (List<ContentValues>) results.values;
                _filteredItems = filteredItems;
                _isFilterActive = (filteredItems != null);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Row views looked up once when a row is inflated and kept in the row's tag for reuse.
     */
    static class ViewHolder {
        public TextView taskSubjectLine;

        public TextView	taskBodyLine;

        public TextView	taskDueDate;

        public ImageView taskImportanceIcon;

        public ImageView taskAttachmentIndicatorIcon;
    }
}
