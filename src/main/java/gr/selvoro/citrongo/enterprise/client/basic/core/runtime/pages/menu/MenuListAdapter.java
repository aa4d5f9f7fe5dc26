package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;

import java.util.ArrayList;

/**
 * The list variant of the menu: one row a menu item, showing its text with the variables
 * resolved, as the grid does.
 */
public class MenuListAdapter extends ArrayAdapter<MenuItem> {

	public MenuListAdapter(Context context, ArrayList<MenuItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		MenuItem item = getItem(position);
		view.setText(VariableResolver.getInstance().resolveVariables(item.text, VariablesPool.getInstance()));
		return view;
	}
}
