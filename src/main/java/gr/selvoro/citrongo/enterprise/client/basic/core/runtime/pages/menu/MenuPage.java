/*
 * Abstract page that shows a list of menu items through a view built by a subclass, and turns item
 * selection into actions. createView stores the hosting activity and the VM execution context
 * before asking the subclass for its view via onCreateView. cleanUpIfPossible hands that same view
 * back to onDestroyView before the superclass cleans up. Selecting an item clears its badge and
 * then either opens an external ActiveSync activity (debug builds with ActiveSync enabled, matched
 * by item text) or resolves the item's action name on the VM's current page and executes it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.NormalPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;

import java.util.ArrayList;

import org.json.JSONException;

public abstract class MenuPage extends NormalPage
{
	/**
	 * Null until createView runs; getTitle and getOrientation fall back to other values while it
	 * is still null.
	 */
	private Activity mActivity;
	private ArrayList<MenuItem> mMenuItems;

	private static final String EXTRA_ACTIVESYNC_USERNAME = "username";
	private static final String EXTRA_ACTIVESYNC_PASSWORD = "password";

	public MenuPage(String id, ArrayList<MenuItem> menuItems)
	{
		super(id);
		this.mMenuItems = menuItems;
	}

	public Activity getActivity()
	{
		return this.mActivity;
	}

	public ArrayList<MenuItem> getMenuItems()
	{
		return this.mMenuItems;
	}

	/**
	 * The superclass runs first, then the activity and VM context are stored before onCreateView,
	 * since the fallback branch of onMenuItemSelected and openExternalActivity both reach through
	 * _vm.
	 */
	public final void createView(Activity activity, String pageName, VirtualMachineExecutionContext socket)
			throws JSONException, Exception
	{
		super.createView(activity, pageName, socket);

		this.mActivity = activity;

		_vm = socket;
		_pageView = this.onCreateView(this.mActivity, this.mMenuItems);
	}

	public final void cleanUpIfPossible()
	{
		this.onDestroyView(this._pageView);

		super.cleanUpIfPossible();
	}

	public void onMenuItemSelected(MenuItem item)
	{
		// Reset badge's count
		BadgeManager.get(this.mActivity).resetBadge(item.id);

		// Item text is matched case-insensitively, so "mail" and "MAIL" both open the folder list.
		// All five branches need a debug build with ActiveSync enabled, and "Tasks" reuses the
		// folder list activity with the task-list flag set.
		if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync() && StringUtils.equalsIgnoreCase(item.text, "Mail")) {
			this.openExternalActivity("com.selvoro.activesync.ui.folder.FolderListActivity", false);
		}
		else if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync() && StringUtils.equalsIgnoreCase(item.text, "Contacts")) {
			this.openExternalActivity("com.selvoro.activesync.ui.contacts.ContactListActivity", false);
		}
		else if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync() && StringUtils.equalsIgnoreCase(item.text, "Calendar")) {
			this.openExternalActivity("com.selvoro.activesync.ui.calendar.CalendarActivity", false);
		}
		else if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync() && StringUtils.equalsIgnoreCase(item.text, "ActiveSync Settings")) {
			this.openExternalActivity("com.selvoro.activesync.ui.SettingsActivity", false);
		}
		else if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync() && StringUtils.equalsIgnoreCase(item.text, "Tasks")) {
			this.openExternalActivity("com.selvoro.activesync.ui.folder.FolderListActivity", true);
		}
		else {
			// The action name is resolved on the VM's current page, not on this object, and is
			// then run by the VM.
			CompiledAction action = this._vm.getCurrentPage().resolveAction(item.action);
			this._vm.executeAction(action);
		}
	}

	private void openExternalActivity(String activity, boolean isTaskList) {
		// Open an ActiveSync activity and pass the stored username and password to it
		ComponentName cn = new ComponentName("com.selvoro.activesync", activity);
		// The stored credentials come from the private "AppData" preferences; a missing key puts a
		// null extra on the intent.
		SharedPreferences prefs = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.putExtra(EXTRA_ACTIVESYNC_USERNAME, prefs.getString("username", null));
		intent.putExtra(EXTRA_ACTIVESYNC_PASSWORD, prefs.getString("password", null));
		if (isTaskList) {
			// Only the "Tasks" path sets folder_type; the "Mail" path opens the same activity
			// without it.
			intent.putExtra("folder_type", 3);
		}
		_vm.getContext().startActivity(intent);
	}

	/**
	 * Uses the string resource once an activity is attached; before createView the superclass
	 * title is returned.
	 */
	public final String getTitle()
	{
		if(this.mActivity != null)
			return this.mActivity.getString(R.string.actiobar_label);

		return super.getTitle();
	}

	/**
	 * The returned view is stored as _pageView and is later passed to onDestroyView during
	 * cleanUpIfPossible.
	 */
	public abstract View onCreateView(Context context, ArrayList<MenuItem> menuItems);
	public abstract void onDestroyView(View view);
	
	@Override
	public ApplicationPage.RequiredOrientation getRequiredOrientation() 
	{
		return ApplicationPage.RequiredOrientation.Unspecified;
	}
	
	/**
	 * Reads the current configuration on each call; before createView it reports
	 * ORIENTATION_UNDEFINED.
	 */
	protected final int getOrientation()
	{
		return ( (getActivity() == null) ? Configuration.ORIENTATION_UNDEFINED : getActivity().getResources().getConfiguration().orientation );
	}
}
