package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;

/***
 * Implementation of MenuPage that visually shows a collection of menu items
 * in a list layout
 */
public class MenuListPage extends MenuPage
{
	private ListView mList;
	private MenuListAdapter mAdapter;

	public MenuListPage(String id, ArrayList<MenuItem> menuItems) {
		super(id, menuItems);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final Context context, final ArrayList<MenuItem> items)
	{
		// Inflate the view from a layout file
		LayoutInflater inflater = LayoutInflater.from(context);
		// No parent is passed, so the root's layout attributes are not resolved against a
		// container here.
		View defaultView = inflater.inflate(R.layout.iris_menu_list, null);
		mList = (ListView) defaultView.findViewById(R.id.menu_container);

		// Initialize adapter
		mAdapter = new MenuListAdapter(context, items);
		mList.setAdapter(mAdapter);

		// Register an OnItemClickListener to handle click events on each item
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Get the selected menu item from the list
				MenuItem item = (MenuItem) parent.getItemAtPosition(position);
				onMenuItemSelected(item);
			}
		});

		// Apply Page style
		StyleManager.applyListMenuBackground(mList);

		return defaultView;
	}

	@Override
	public void onDestroyView(View view) {
		// This must follow onCreateView, which creates mAdapter; before that, mAdapter is null.
		mAdapter.clear();
	}
}
