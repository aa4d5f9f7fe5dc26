package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.ArrayList;

/***
 * Implementation of MenuPage that visually shows a blank canvas
 * with a single styled text
 */
public class MenuBlankPage extends MenuPage
{
	private TextView mTextView;

	public MenuBlankPage(String id, ArrayList<MenuItem> menuItems) {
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
		View view = inflater.inflate(R.layout.whitelabel_no_available_app, null);
		mTextView = (TextView) view.findViewById(R.id.textView_no_available_application);

		// Apply Page style
		StyleManager.applyPageBackground(mTextView);
		mTextView.setTextColor(StyleManager.getColor(StyleManager.ColorSelector.TextForeColor));

		return view;
	}

	/**
	 * Nothing to release: this page registers no adapter or listener, unlike the grid and list
	 * pages.
	 */
	@Override
	public void onDestroyView(View view) {

	}
}
