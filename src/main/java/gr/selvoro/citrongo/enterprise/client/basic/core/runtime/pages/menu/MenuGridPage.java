/*
 * Shows menu items as pages of a fixed-size grid inside a ViewPager, with a circle indicator
 * below. onCreateView inflates the layout, reads the grid rows and columns from resources and
 * builds a MenuGridPagerAdapter whose item clicks go to onMenuItemSelected. An orientation change
 * reads the grid size again and pushes it into the same adapter. onDestroyView clears the adapter
 * so it stops receiving badge events.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.views.CirclePageIndicator;

import java.util.ArrayList;

/***
 * Implementation of MenuPage that visually shows a collection of menu items
 * in a grid layout
 */
public class MenuGridPage extends MenuPage
{
	private ViewPager mPager;
	private MenuGridPagerAdapter mAdapter;
	private CirclePageIndicator mIndicator;

	public MenuGridPage(String id, ArrayList<MenuItem> menuItems) {
		super(id, menuItems);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final Context context, final ArrayList<MenuItem> items)
	{
		// Inflate the view from a layout file
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.iris_menu_grid, null);
		mPager = (ViewPager) view.findViewById(R.id.menu_container);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		// Apply Page style
		StyleManager.applyMenuBackground(mPager);

		// Initialize MenuAdapter
		Resources res = context.getResources();
		// Read from resources rather than fixed, so each configuration, such as orientation, can
		// define its own grid size.
		int rows = res.getInteger(R.integer.grid_menu_rows);
		int columns = res.getInteger(R.integer.grid_menu_columns);
		mAdapter = new MenuGridPagerAdapter(context, items, rows, columns);
		mAdapter.setOnMenuItemClickListener(new MenuGridPagerAdapter.OnMenuItemClickListener()
		{
			@Override
			public void onMenuItemClick(MenuItem item) {
				MenuGridPage.this.onMenuItemSelected(item);
			}
		});

		// Update ViewPager
		mPager.setAdapter(mAdapter);

		// Update CirclePageIndicator
		mIndicator.setViewPager(mPager);
		// The indicator stays INVISIBLE rather than GONE for a single page, which keeps its space
		// in the layout.
		mIndicator.setVisibility((mAdapter.getCount() > 1) ? View.VISIBLE : View.INVISIBLE);

		return view;
	}

	@Override
	public void onDestroyView(View view) {
		// Unregisters the adapter from EventBus; skipping this would keep it registered after the
		// view is gone.
		mAdapter.clear();
	}

	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();

		// Re-read because the configuration has changed; setGridSpecs triggers a redraw, after
		// which the page count and indicator visibility are recomputed.
		Resources res = getActivity().getResources();
		int rows = res.getInteger(R.integer.grid_menu_rows);
		int columns = res.getInteger(R.integer.grid_menu_columns);
		mAdapter.setGridSpecs(rows, columns);
		mIndicator.setVisibility((mAdapter.getCount() > 1) ? View.VISIBLE : View.INVISIBLE);
	}
}
