/*
 * Lays out a list of menu items as ViewPager pages, each a TableLayout of rows by columns cells
 * filled in row-major order. Items past the end of the list become blank cells, so the last page
 * keeps the full grid shape. Badge changes arrive as BadgeUpdateEvent through EventBus, which the
 * adapter joins in its constructor and leaves in clear. Grid changes and badge events both call
 * notifyDataSetChanged, and getItemPosition forces every page to be rebuilt, so new sizes and
 * badges show at once.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BadgeUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;

import java.util.List;

public class MenuGridPagerAdapter extends PagerAdapter
{
	private static final int DEFAULT_ROW_COUNT      = 4;
	private static final int DEFAULT_COLUMN_COUNT   = 4;

	private int mRows;
	private int mColumns;

	private List<MenuItem> mData;
	private OnMenuItemClickListener mListener;
	private BadgeManager mBadger;

    /**
     * Icons are cached in memory only; resetting before load keeps a rebuilt cell from briefly
     * showing a stale icon.
     */
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.resetViewBeforeLoading(true)
			.build();

	public MenuGridPagerAdapter(Context context, List<MenuItem> data) {
		this(context, data, DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT);
	}

	public MenuGridPagerAdapter(Context context, List<MenuItem> data, int rows, int columns) {
		mBadger = BadgeManager.get(context);
		mData = data;
		mRows = rows;
		mColumns = columns;
		// Registration here must be matched by clear(); MenuGridPage does this in onDestroyView.
		EventBus.getDefault().register(this);
	}

	/**
	 * The onEventMainThread name makes greenrobot EventBus deliver on the UI thread, so the redraw
	 * is safe to run here.
	 */
	public void onEventMainThread(BadgeUpdateEvent event) {
		notifyDataSetChanged();
	}

	/* --- Grid Layout Specs Methods --- */

	public int getRows() {
		// Zero means unset and falls back to the default of 4; any other value is used as is.
		return (mRows != 0) ? mRows : DEFAULT_ROW_COUNT;
	}

	public int getColumns() {
		return (mColumns != 0) ? mColumns : DEFAULT_COLUMN_COUNT;
	}

	public int getItemsPerPage() {
		return getRows() * getColumns();
	}

	public void setGridSpecs(int rows, int columns) {
		mRows = rows;
		mColumns = columns;
		notifyDataSetChanged();
	}

	public void setRows(int rows) {
		mRows = rows;
		notifyDataSetChanged();
	}

	public void setColumns(int columns) {
		mColumns = columns;
		notifyDataSetChanged();
	}

	/* --- Items Handling Methods --- */

	protected MenuItem getItem(int position) {
		// Positions outside the list return the shared EMPTY sentinel, which instantiateItem
		// detects by reference to draw a blank cell.
		return (position >= 0 && position < mData.size()) ? mData.get(position) : MenuItem.EMPTY;
	}

	/* --- PagerAdapter Methods --- */

	@Override
	public Object instantiateItem(ViewGroup container, int page)
	{
		Context context = container.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		TableLayout table = new TableLayout(context);
		for (int r = 0, rows = getRows(); r < rows; r++)
		{
			LinearLayout row = new LinearLayout(context);
			for (int c = 0, columns = getColumns(); c < columns; c++)
			{
				// Row-major index across pages. Example with 4x4: page 1, row 2, column 3 gives 16
				// + 8 + 3 = 27.
				int pos = page * getItemsPerPage() + r * columns + c;
				final MenuItem item = getItem(pos);

				View child = inflater.inflate(R.layout.iris_menu_grid_item, row, false);
				TextView label = (TextView) child.findViewById(R.id.text);
				TextView badge = (TextView) child.findViewById(R.id.badge);
				ImageView icon = (ImageView) child.findViewById(R.id.icon);

				// Only real items get text, icon, badge and click handling; blank cells are
				// cleared and stay unclickable.
				if (item != MenuItem.EMPTY) {
					String resolvedText = VariableResolver.getInstance().resolveVariables(item.text, VariablesPool.getInstance());
					label.setText(resolvedText);
					ImageLoader.getInstance().displayImage(item.getImageForLoad(), icon, mOptions);
					badge.setTag(item.id);
					mBadger.updateBadgeView(item.id, badge);
					child.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onMenuItemClick(item);
							}
						}
					});
				} else {
					label.setText("");
					icon.setImageDrawable(null);
					badge.setVisibility(View.INVISIBLE);
					badge.setText("");
				}

				// Width 0 with weight 1 splits each row evenly across its columns, just as the
				// rows below split the table's height.
				LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				row.addView(child, cell);
			}
			TableLayout.LayoutParams cell = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
			table.addView(row, cell);
		}
		container.addView(table);
		return table;
	}

	@Override
	public void destroyItem(ViewGroup container, int page, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager destroy and recreate every page on
		// notifyDataSetChanged, which is how badge and grid changes appear.
		return POSITION_NONE;
	}

	@Override
	public int getCount()
	{
		int count = 0;

		if (mData != null && mData.size() != 0) {
			int per = getItemsPerPage();
			// Rounds up to whole pages. Example: 17 items with 16 per page gives (17+15)/16 = 2
			// pages, so items is 32 and count is 2.
			int items = per * ((mData.size() + per - 1) / per);  // round up
			count = items / per;
		}

		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/* --- Listener Methods --- */

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		mListener = l;
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(MenuItem item);
	}

	public void clear() {
		// Must be called when the owning view is destroyed so EventBus drops its reference to this
		// adapter.
		EventBus.getDefault().unregister(this);
	}
}
