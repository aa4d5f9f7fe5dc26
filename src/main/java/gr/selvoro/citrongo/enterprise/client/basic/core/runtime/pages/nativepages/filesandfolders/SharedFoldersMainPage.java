/*
 * Shows the user's shared-folder shortcuts as a list page, loaded from a local database table and
 * a remote web service through a data provider, and lets the user open, edit, add or delete them.
 * onViewCreated binds an adapter to the _sharedFolders list, builds the options menu, creates the
 * provider and registers for live updates. refreshPageContent then asks the provider for data, and
 * dataAvailableFromProvider rebuilds the list from each reply. Deleting is split across calls:
 * deleteShortcut stores the pending item and shows a confirmation, onConfirmDialogDismiss runs the
 * delete, and onDialogCancelled drops it. In the non-None selection modes, tapping a shortcut
 * opens a contents page, or a wrapper activity, that returns a folder or attachment selection.
 * cleanUpIfPossible sets _pageIsDying, which makes most later callbacks return at once.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.LocalAndRemoteDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.SharedFoldersContentsPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Implements the dialog dismiss listener so that the delete confirmation opened by deleteShortcut
 * reports back through onConfirmDialogDismiss or onDialogCancelled.
 */
public class SharedFoldersMainPage extends NativeListPage implements RuntimeDialogs.OnDismissListener {
	/**
	 * None is normal browsing with context and options menus. The other four modes send a tap to a
	 * contents page that returns a selection, and they hide the context menu items and options
	 * menu entries.
	 */
	public enum SelectionMode {
		None, CopyPaste, Move, Attach, Select
	};

	/**
	 * The storage URI used to build both the provider and the mapper; the delete action string in
	 * proceedWithShortcutDelete names the same table.
	 */
	private String _dbStorageUri = "db:DBCgo/D0_2547_DB0";
	/**
	 * Run through resolveDbQuery on every refresh, so the placeholder token is left for the
	 * resolver to replace.
	 */
	private String _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^";
	/**
	 * The ${CONFIG:...} placeholders are resolved once, when initialiseContentProviders creates
	 * the provider.
	 */
	private String _dataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB0_2";
	/**
	 * Field pairs handed to the mapper; this page later reads subscriptionid and subscriptionname
	 * from the mapped rows.
	 */
	private String _dataMap = "subscriptionid:subscriptionid,subscriptionname:subscriptionname,subscriptionpath:subscriptionpath,isactive:isactive";
	private DataProvider _dataProvider;

	/**
	 * Query for the domain check provider; it is only run when _domainCheckProvider is non-null.
	 */
	private String _ducDbSql = "SELECT * from ^!^!^TBLNAME^!^!^";
	/**
	 * Its replies are told apart from shortcut data in dataAvailableFromProvider by a "Boolean"
	 * field in the first row.
	 */
	private DataProvider _domainCheckProvider;

	private PageOptionsMenu _optionsMenu;
	private SharedFoldersListAdapter _sharedFoldersListAdapter;
	/**
	 * The shortcut waiting for confirmation; set by deleteShortcut and cleared on confirm or
	 * cancel.
	 */
	private ContentValues _shortcutForDeletion;
	/**
	 * The index that proceedWithShortcutDelete removes from _sharedFolders; it is stored, not
	 * looked up again.
	 */
	private int _shortcutforDeletionPosition;
	/**
	 * Page name used to go back when a paste is cancelled, and passed on to contents pages opened
	 * in selection modes.
	 */
	private String _onFolderSelectionReturnPage;
	/**
	 * Passed on unchanged to the contents page or the wrapper activity intent.
	 */
	private boolean _useSingleSelectionMode = false;
	/**
	 * The "sharedFiles" preferences file. CopyPaste mode writes a flag into it and the cancel
	 * button clears it.
	 */
	SharedPreferences sharedPreferences = DataToolProvider.getSharedPreferences(
			GlobalApplicationContext.getGlobalApplicationContext(), "sharedFiles", Context.MODE_PRIVATE);

	private View.OnClickListener _copyPasteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// clear() removes every key in the file, not only the flag this page wrote. commit()
			// writes synchronously before the page navigates away.
			sharedPreferences.edit().clear().commit();
			Toast.makeText(_hostActivity, "paste cancelled", Toast.LENGTH_LONG).show();
			// Returns to the page that started the folder selection.
			_vm.goBackToPageWithScope(_onFolderSelectionReturnPage);

		}
	};

	private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (_pageIsDying)
				return;
			// Menu items are added only in None mode; in any selection mode the long-press menu
			// gets no items.
			if (_selectionMode == SelectionMode.None) {
				boolean deleteIsAllowed = true; // defaults
				boolean editIsAllowed = true; // defaults

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int clickedPosition = info.position;
				ContentValues clickedItem = _sharedFolders.get(clickedPosition);

				// Ids starting with "Predefined_", in any case, can be neither edited nor deleted.
				if (StringUtils.startsWithIgnoreCase(clickedItem.getAsString("subscriptionid"), "Predefined_")) {
					deleteIsAllowed = false; // no deletion allowed
					editIsAllowed = false; // no editing allowed
				}
				// A second fixed id that is locked the same way.
				if (clickedItem.getAsString("subscriptionid").equals("SharepointFiles")) {
					deleteIsAllowed = false; // no deletion allowed for sharepoint files
					editIsAllowed = false; // no editing allowed for sharepoint files
				}

				menu.setHeaderTitle("Select action");

				// Both flags always change together here, so either both items appear or neither
				// does. Edit therefore gets id 0 and Delete id 1, which matches the switch in
				// _contextMenuItemClickListener.
				int menuId = 0;

				if (editIsAllowed) {
					MenuItem copyFolderItem = menu.add(Menu.NONE, menuId, 0, "Edit");
					copyFolderItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
					menuId++;
				}
				if (deleteIsAllowed) {
					MenuItem renameFolderItem = menu.add(Menu.NONE, menuId, 1, "Delete");
					renameFolderItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
					menuId++;
				}
			}
		}
	};

	private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem menuitem) {
			if (_pageIsDying)
				return true;

			// For a list long-press the menu info holds the adapter position of the pressed row.
			AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();

			switch (menuitem.getItemId()) {
			case 0:
				openEditShortcutPage(itemInfo.position);
				break;
			case 1:
				deleteShortcut(itemInfo.position);
				break;
			default:
			}

			// Returning true marks the click as consumed, including for unknown ids.
			return true;
		}
	};
	/**
	 * The list handed to the adapter. This page changes it directly and then calls
	 * notifyDataSetChanged so the rows redraw.
	 */
	private ArrayList<ContentValues> _sharedFolders = new ArrayList<ContentValues>();
	/**
	 * The page-level synchronizer given to every ComponentRefreshSynchronizer that
	 * refreshPageContent creates.
	 */
	private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();
	/**
	 * Becomes true in cleanUpIfPossible. Callbacks check it first so they never touch fields that
	 * cleanup has set to null.
	 */
	private boolean _pageIsDying = false;
	private SelectionMode _selectionMode;
	private Handler _eventHandler;
	/**
	 * Non-null only while a refresh is counting its sources; dataAvailableFromProvider clears it
	 * once all sources have finished.
	 */
	private ComponentRefreshSynchronizer _componentSynchronizer;

	/**
	 * eventHandler is only passed on to contents pages opened in a selection mode.
	 */
	public SharedFoldersMainPage(String id, SelectionMode selectionMode, Handler eventHandler) {
		super(id);
		_selectionMode = selectionMode;
		_eventHandler = eventHandler;
		_useSingleSelectionMode = false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openShortcutPage(position);
	}

	public void setOnFolderSelectionReturnPage(String returnPageName) {
		_onFolderSelectionReturnPage = returnPageName;
	}

	public void enableSingleSelectionMode(boolean enable) {
		_useSingleSelectionMode = enable;
	}

	/**
	 * Positions at or past the list size are ignored. Attach mode inside a wrapper activity starts
	 * a separate activity and returns early; every other case builds a contents page and shows it
	 * through the VM.
	 */
	private void openShortcutPage(int position) {
		try {
			if (_pageIsDying)
				return;
			if (_sharedFolders != null && _sharedFolders.size() > 0 && position < _sharedFolders.size()) {
				SharedFoldersContentsPage shortcutContentsPage = null;
				if (_selectionMode == SelectionMode.Move || _selectionMode == SelectionMode.CopyPaste
						|| _selectionMode == SelectionMode.Attach || _selectionMode == SelectionMode.Select) {
					// the shared folders main page has been launched for folder
					// selection, create a contents page which is
					// going to return in copy/move/attach mode
					if (isUsedInActivityWrapper() && _selectionMode == SelectionMode.Attach) {
						// launch activity wrap for attachment
						// selection
						Intent intent = new Intent(getWrapperActivityInstance(),
								SharedFoldersContentsPageWrapActivity.class);
						// SINGLE_TOP reuses the target activity if it is already at the top of the
						// task instead of stacking a new one.
						intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("launchedforattachmentselection", true);
						intent.putExtra("istoplevel", true);
						intent.putExtra("accessonlylocal", false);
						intent.putExtra("usesingleselectionmode", _useSingleSelectionMode);
						// The whole row is sent as the shortcut details; ContentValues is
						// Parcelable, so it fits in an intent extra.
						intent.putExtra("shortcutdetails", _sharedFoldersListAdapter.getItem(position));
						// The result comes back to the wrapper activity's onActivityResult with
						// request code 1024.
						getWrapperActivityInstance().startActivityForResult(intent, 1024);
						return;
					} else {
						shortcutContentsPage = new SharedFoldersContentsPage("shortcutcontentsforcopy", true, false,
								_selectionMode, _eventHandler);
						shortcutContentsPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);
						shortcutContentsPage.setSingleSelectionMode(_useSingleSelectionMode);
					}
				} else
					shortcutContentsPage = new SharedFoldersContentsPage("shortcutcontents", true, false,
							SelectionMode.None, null);

				// Details must be set before createView so the new page can build its view from
				// them.
				shortcutContentsPage.setShortcutDetails(_sharedFoldersListAdapter.getItem(position));
				shortcutContentsPage.createView(_hostActivity, null, _vm);
				_vm.displayPage(shortcutContentsPage);
			}
		} catch (Exception e) {
			// Failures are only logged, so a tap that throws leaves the user on this page.
			Timber.d("open shortcut" + e.getMessage());
		}
	}

	protected void openEditShortcutPage(int position) {
		try {
			if (_pageIsDying)
				return;
			if (_sharedFolders != null && _sharedFolders.size() > 0 && position < _sharedFolders.size()) {
				SharedFoldersAddEditShortcut shortcutEditPage = new SharedFoldersAddEditShortcut("editshortcut",
						SharedFoldersAddEditShortcut.EditMode.Edit);
				shortcutEditPage.setShortcutDetails(_sharedFoldersListAdapter.getItem(position));
				shortcutEditPage.createView(_hostActivity, null, _vm);
				_vm.displayPage(shortcutEditPage);
			}
		} catch (Exception e) {
			Timber.d("edit shortcut" + e.getMessage());
		}
	}

	/**
	 * Deletion happens only after the user confirms; this page is the dialog listener, and the
	 * result arrives in onConfirmDialogDismiss.
	 */
	private void deleteShortcut(int position) {
		_shortcutForDeletion = _sharedFoldersListAdapter.getItem(position);
		_shortcutforDeletionPosition = position;
		RuntimeDialogs.displayConfirmation(_hostActivity,
				_hostActivity.getResources().getString(R.string.PLEASE_CONFIRM),
				_hostActivity.getResources().getString(R.string.U_WANT_TO_DELETE_SELECTED_SHORTCUT), this, true);
	}

	/**
	 * Runs after a positive confirmation. Does nothing if the page is dying or no shortcut is
	 * pending.
	 */
	private void proceedWithShortcutDelete() {
		try {
			if (_pageIsDying)
				return;
			// user confirmed delete
			if (_shortcutForDeletion != null) {
				String shortcutId = _shortcutForDeletion.getAsString("subscriptionid");
				String shortcutName = _shortcutForDeletion.getAsString("subscriptionname");

				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				// The shortcut placeholders are given to the VM through the replaceable items, not
				// written into the action string here.
				actionReplaceableItems.getStorageForOthers().put("${SHORTCUTID}", shortcutId);
				actionReplaceableItems.getStorageForOthers().put("${SHORTCUTNAME}", shortcutName);

				// Two chained actions: a local delete from the storage table filtered on
				// subscriptionid, then sendData to the server with the id and a log text naming
				// the shortcut.
				String deleteShortcutAction = "cgo:delete(False,"
						+ "db:DBCgo/D0_2547_DB0"
						+ ",'subscriptionid = _iris_apos;${SHORTCUTID}_iris_apos;');"
						+ "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB6_14&subscriptionid=${SHORTCUTID}&cgo.log=Subscription delete ${SHORTCUTNAME}.',1,1,'Subscription delete ${SHORTCUTNAME}')";
				// Only variables from the global pool are resolved here, such as the ${CONFIG:...}
				// values.
				deleteShortcutAction = VariableResolver.getInstance().resolveVariables(deleteShortcutAction,
						VariablesPool.getInstance());
				_vm.executeAction("", deleteShortcutAction, actionReplaceableItems);

				// Cleared before removing the row, so a repeated confirmation finds nothing
				// pending and skips the delete.
				_shortcutForDeletion = null;
				// The row is removed from the local list at once, without waiting for a reload
				// from the provider.
				_sharedFolders.remove(_shortcutforDeletionPosition);

				_sharedFoldersListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Timber.d("proceedWithShortcutDelete" + e.getMessage());
		}
	}

	/**
	 * Every provider registered to this page delivers here. The method first ends the progress
	 * state, then sorts the reply by its first row.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		if (_pageIsDying)
			return;

		if (isUsedInActivityWrapper()) {
			// Inside a wrapper activity the progress bar stands in for the synchronizer
			// bookkeeping.
			getWrapperActivityInstance().hideProgressBar();
		} else {
			// The owner is the page id set in initialiseContentProviders, which matches the id
			// given to setNumberOfSources.
			if (_componentSynchronizer != null)
				_componentSynchronizer.sourceFinished(provider.getOwner());
			if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished())
				_componentSynchronizer = null;
		}

		if (data != null && data.hasDataForInsertion()) {
			// a reply containing a "Boolean" field is the domain user check
			// reply and is handled separately from the shortcuts data

			ContentValues domainCheckDataItem = data.getDataForInsertion().get(0);
			// Only the first row is checked; a reply whose first row has "Boolean" is treated
			// wholly as the domain check reply.
			if (domainCheckDataItem.containsKey("Boolean")) {
				// this is the domain check reply
				if (domainCheckDataItem.getAsInteger("Boolean") != 1)
					Toast.makeText(_hostActivity, "You are not a valid domain user", Toast.LENGTH_LONG).show();

			} else {
				if (data.hasDataForInsertion()) {
					// Each delivery replaces the list rather than merging into it. For example,
					// rows LocalFiles, A, B leave the list holding A and B.
					_sharedFolders.clear();
					// save data to our internal data source
					for (ContentValues dataItem : data.getDataForInsertion()) {
						// do not add the Local files shortcut
						if (!StringUtils.equalsIgnoreCase(dataItem.getAsString("subscriptionid"), "LocalFiles"))
							_sharedFolders.add(dataItem);

					}
				}
				_sharedFoldersListAdapter.notifyDataSetChanged();
			}
		}
		// Shown after every delivery, including a null or empty one, so the empty text can appear.
		setListShown(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater) throws Exception {
		return inflater.inflate(R.layout.native_page_shared_filesandfolders_list, null);
	}

	/**
	 * Order matters: the adapter must exist before the providers can deliver, createPageMenus
	 * needs _hostActivity, and live-update registration needs the provider.
	 */
	@Override
	protected void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm)
			throws Exception {
		if (_pageIsDying)
			return;
		_hostActivity = activity;
		_vm = vm;
		// The title depends on whether the session runs on the cloud.
		if (SessionData.getInstance().isOperatingOnCloud()) {
			setTitle(_hostActivity.getString(R.string.CLOUD_FILEANDFOLDERS_MAIN_PAGE_TITLE));
		} else {
			setTitle(_hostActivity.getString(R.string.SHARED_FILEANDFOLDERS_MAIN_PAGE_TITLE));
		}
		setEmptyText(R.string.empty_list_files_folders);

		// create the list adapter and bind it
		_sharedFoldersListAdapter = new SharedFoldersListAdapter(_hostActivity, _sharedFolders);
		setListAdapter(_sharedFoldersListAdapter);

		// The list starts hidden while it is empty and is shown by the first delivery.
		setListShown(_sharedFoldersListAdapter.getCount() > 0);

		// On the cloud no context menu is attached, so shortcuts there cannot be edited or
		// deleted.
		if (!SessionData.getInstance().isOperatingOnCloud())
			getListView().setOnCreateContextMenuListener(_contextMenuCreateListener);

		// The flag is committed before the paste bar appears. The paste button stays disabled, so
		// this page only offers cancelling.
		if (_selectionMode == SelectionMode.CopyPaste) {
			sharedPreferences.edit().putBoolean("copyFromSharedFolder", true).commit();
			LinearLayout sharedFoldersPasteGroup = (LinearLayout) _pageView
					.findViewById(R.id.sharedFoldersPasteGroup);
			sharedFoldersPasteGroup.setVisibility(View.VISIBLE);
			Button sharedFoldersPasteButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteButton);
			Button sharedFoldersPasteCancelButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteCancelButton);

			// pasting is not possible on this page, only cancelling
			sharedFoldersPasteButton.setEnabled(false);
			sharedFoldersPasteCancelButton.setOnClickListener(_copyPasteButtonClickListener);
		}
		
		if (_selectionMode == SelectionMode.Attach) {
		}

		// create the necessary menus
		createPageMenus();

		// initialise content provider stuff
		initialiseContentProviders();

		// for live updates
		registerForLiveUpdatesFromPush();
	}

	@Override
	public void refresh() {
		// A full refresh that includes the remote source; onLoadFinished and onReturnToPage
		// refresh from local storage only.
		boolean includeRdatasource = true;
		refreshPageContent(includeRdatasource);
	}

	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}

	/**
	 * _pageIsDying is set first so callbacks stop, and live updates are unregistered while _vm is
	 * still set, because unRegisterFromPushLiveUpdates calls it.
	 */
	@Override
	public void cleanUpIfPossible() {
		super.cleanUpIfPossible();
		_pageIsDying = true;

		// for live updates
		unRegisterFromPushLiveUpdates();

		if (_refreshInfo != null)
			_refreshInfo = null;
		if (_pageIsDying) {
			_hostActivity = null;
			_vm = null;
			_pageView = null;
			_sharedFolders.clear();
		}
		// After this, the refresh and click paths return early on _pageIsDying before they reach
		// the list or adapter.
		_sharedFolders = null;
		_sharedFoldersListAdapter = null;

	}

	@Override
	public void onLoadFinished() {
		// load from local storage only
		boolean includeRdatasource = false;
		refreshPageContent(includeRdatasource);
	}

	@Override
	public void onReturnToPage() {
		// reload the contents
		boolean includeRdatasource = false;
		refreshPageContent(includeRdatasource);
	}

	/**
	 * Inside a wrapper activity, back finishes that activity with RESULT_CANCELED and a
	 * "backpressed" extra and always reports the key as handled.
	 */
	@Override
	public boolean backPressed() {
		boolean handled = true;
		if (isUsedInActivityWrapper()) {
			Intent data = new Intent();
			data.putExtra("backpressed", true);
			getWrapperActivityInstance().setResult(Activity.RESULT_CANCELED, data);
			getWrapperActivityInstance().finish();
		} else
			handled = super.backPressed();
		return handled;
	}

	/**
	 * Options are added only in None mode, with ids starting at 100. The id goes up even when Add
	 * is skipped on the cloud, so Reload is always 101 and Home 102.
	 */
	private void createPageMenus() {
		_optionsMenu = new PageOptionsMenu();
		if (_selectionMode == SelectionMode.None) {

			int menuItemId = 100;

			// the add new shortcut menu option is not available on cloud
			if (!SessionData.getInstance().isOperatingOnCloud()) {
				// The last argument is the action name that resolveAction later matches.
				OptionsMenuItem addNewMenuitem = new OptionsMenuItem(menuItemId, 0, "Add", "createnewshortcut");
				addNewMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
						R.drawable.add_new_shortcut_icon, getRequiredWidthForCurrentDensity()));
				_optionsMenu.add(addNewMenuitem);
			}
			menuItemId++;

			OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId, 0, "Reload", "refreshshortcuts");
			reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
					R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(reloadMenuitem);
			menuItemId++;

			OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId, 0,
					_hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
			returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(
					_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(returnToHomeMenuitem);
			menuItemId++;
		}
	}

	/**
	 * Each menu action is handled directly; null is returned in every case, so the VM gets no
	 * compiled action to run.
	 */
	@Override
	public CompiledAction resolveAction(String action) {
		if (_pageIsDying)
			return null;

		if (StringUtils.equalsIgnoreCase(action, "createnewshortcut")) {
			openCreateNewShortcutPage();
		} else if (StringUtils.equalsIgnoreCase(action, "refreshshortcuts")) {
			refresh();
		} else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
			_vm.returnToHomeScreen();
		}

		return null;
	}

	private void openCreateNewShortcutPage() {
		try {
			if (_pageIsDying)
				return;
			SharedFoldersAddEditShortcut shortcutEditPage = new SharedFoldersAddEditShortcut("createnewshortcut",
					SharedFoldersAddEditShortcut.EditMode.Add);
			shortcutEditPage.createView(_hostActivity, null, _vm);
			_vm.displayPage(shortcutEditPage);
		} catch (Exception e) {
			Timber.d("create new shortcut" + e.getMessage());
		}
	}

	/**
	 * If the factory returns null, the page gets no data, and refreshPageContent does nothing
	 * unless a domain check provider exists.
	 */
	private void initialiseContentProviders() {
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL,
				VariablesPool.getInstance());
		_dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _dbStorageUri);
		if (_dataProvider != null) {
			// Setting the owner lets the synchronizer match deliveries to this page's source
			// count.
			_dataProvider.setOwner(getId());
			_dataProvider.registerConsumer(this);
			DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri, _dataMap);
			_dataProvider.registerMapper(datamapper);
		}
	}

	// for live updates
	private LiveRefreshInfo _refreshInfo;

	/**
	 * Live refresh is keyed by the page id and the provider's local storage path; nothing is
	 * registered without that path.
	 */
	private void registerForLiveUpdatesFromPush() {
		if (_dataProvider != null) {
			String localStoragePath = _dataProvider.getLocalStoragePath();
			if (localStoragePath != null) {
				_refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
				_vm.registerLiveRefreshItem(_refreshInfo);
			}
		}
	}

	private void unRegisterFromPushLiveUpdates() {
		if (_refreshInfo != null)
			_vm.unRegisterLiveRefreshItem(_refreshInfo);
	}

	/**
	 * Outside a wrapper activity the synchronizer is told how many sources to expect. For example,
	 * if the provider reports 2 registered suppliers and there is no domain check provider, it
	 * expects 2 deliveries.
	 */
	private void refreshPageContent(boolean includeRdatasource) {
		if (_pageIsDying)
			return;
		if (_dataProvider != null || _domainCheckProvider != null) {
			if (isUsedInActivityWrapper()) {
				getWrapperActivityInstance().showProgressBar();
			} else {
				boolean supportDifferential;
				// Differential loading is switched off when either provider mixes local and remote
				// sources.
				if (_dataProvider instanceof LocalAndRemoteDataProvider
						|| _domainCheckProvider instanceof LocalAndRemoteDataProvider)
					supportDifferential = false; // content comes from multiple
													// sources, it is obvious
													// that differential loading
													// is not supported
				else
					supportDifferential = true;

				// Reusing an existing synchronizer keeps the counts from a refresh that is still
				// running.
				if (_componentSynchronizer == null) // if its not null then a page
													// and component level
													// refresh requests
													// coincided, reuse the
													// already created
					_componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);

				_componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);

				// add the number of sources of the contents data source and
				// the domain check data source
				int numberOfSources = 0;
				numberOfSources += _dataProvider != null ? _dataProvider
						.getNumberOfRegisteredSuppliers(includeRdatasource) : 0;
				numberOfSources += _domainCheckProvider != null ? _domainCheckProvider
						.getNumberOfRegisteredSuppliers(includeRdatasource) : 0;
				_componentSynchronizer.setNumberOfSources(getId(), numberOfSources);
			}

			if (_dataProvider != null) {
				// The query is resolved again on every call so that variable changes take effect.
				String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect,
						VariablesPool.getInstance());

				String resolvedextraParameters = null;
				if (_dataProvider.hasExtraParameters())
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(
							_dataProvider.getExtraParameters(), VariablesPool.getInstance());
				_dataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
			}

			// domain user check
			if (_domainCheckProvider != null) {
				String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_ducDbSql,
						VariablesPool.getInstance());
				String resolvedextraParameters = null;
				if (_domainCheckProvider.hasExtraParameters())
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(
							_domainCheckProvider.getExtraParameters(), VariablesPool.getInstance());
				_domainCheckProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
			}
		}
	}

	/**
	 * Reloads from local storage only, with no extra parameters, progress bar or source counting.
	 */
	@Override
	public void nativeRefreshable_RefreshLocalOnly() {
		if (_dataProvider != null) {
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect,
					VariablesPool.getInstance());
			_dataProvider.fetchData(dbSelectQuery, null, false);
		}
	}

	@Override
	public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
		// not used

	}

	@Override
	public void onConfirmDialogDismiss(boolean confirmed) {
		// A confirmation with no pending shortcut is ignored.
		if (confirmed && _shortcutForDeletion != null)
			proceedWithShortcutDelete();
	}

	@Override
	public void onVersionDialogDismiss(boolean getVersionNow) {
		// not used
	}

	/**
	 * Cancelling the dialog, for example with back, drops the pending shortcut so a later
	 * confirmation cannot delete it.
	 */
	@Override
	public void onDialogCancelled() {
		// if dialog was cancelled by the back button we need to cancel the
		// shortcut delete
		_shortcutForDeletion = null;
	}

}
