/*
 * Shows a searchable list of task folders loaded through a data provider, and lets the user open a
 * folder's task list, return a chosen folder to a caller through a Handler message, or create a
 * subfolder. onViewCreated wires the adapter to the shared _taskFolders list and registers the
 * provider; the refresh methods start fetches, whose results come back in
 * dataAvailableFromProvider and replace the list's contents in place. Folder creation runs in
 * steps: a menu action shows the name input, the next list click picks the parent and opens a
 * confirmation dialog, and onConfirmDialogDismiss posts the form through the VM. cleanUpIfPossible
 * sets _pageIsDying and nulls shared fields, and most entry points check that flag first.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.net.URLEncoder;
import java.util.ArrayList;

import timber.log.Timber;

public class TasksMainPage extends NativeListPage implements RuntimeDialogs.OnDismissListener {

	/**
	 * Message "what" code for folder-selection results; the message's data bundle carries the
	 * "FolderName" and "FolderID" strings.
	 */
	public static final int MOVE_TASK_TO_FOLDER = 1628;
	
	private LinearLayout _taskCreateFolderGroup;
	private EditText	 _taskCreateFolderGroupFolderName;
	
	/**
	 * These three fields carry the pending folder from confirmCreateFolder to
	 * completeFolderCreate, because the confirmation result arrives later through a dialog
	 * callback.
	 */
	private String		_createFolderNewFolderName;
	private String		_createFolderParentFolderId;
	private String		_createFolderParentFolderName;
	
	private ComponentRefreshSynchronizer _componentSynchronizer;
	
	private DataProvider _dataProvider;
	
	private EditText 	_filterText;
	
	/**
	 * Every edit of the search box is passed to the adapter's filter, so the adapter must already
	 * exist when the user types.
	 */
	private TextWatcher _searchFilterTextWatcher = new TextWatcher() {            
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, 
                            int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, 
                            int start, int before, int count) {
                    	_taskFoldersListAdapter.getFilter().filter(s); 
                    }};
	
	private TaskFoldersListAdapter  _taskFoldersListAdapter;
	
	private PageOptionsMenu	 _optionsMenu;
	
	/**
	 * The adapter is built over this same list, so updates clear and refill it rather than
	 * replacing the reference.
	 */
	private ArrayList<ContentValues> 		_taskFolders = new ArrayList<ContentValues>();
	
	private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();
	
	private LiveRefreshInfo 		_refreshInfo;
	
	
	/**
	 * When both flags are set, create-folder mode wins in onListItemClick.
	 */
	private boolean 	_createFolderModeIsActive = false;	
	private boolean 	_usedForFolderSelection = false ;

	
	/**
	 * This event handler is used when we open the page in selection mode and return a
	 * folder name and id to that handler. This handler is invoked and the messages are 
	 * processed.
	 */
	private Handler 	_folderSelectionEventHandler = null;
	
	/**
	 * The URL and the query's table placeholder are resolved against the variables pool at use
	 * time; the map's column names match the keys read by the adapter and the click handlers.
	 */
	private String 		_dbStorageUri = "db:DBCgo/D0_11499_DB76";
	private String 		_dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^";
	private String 		_dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB76&cgo.fpo=1";
	private String		_dataMap = "_taskFolderId:_taskFolderId,_taskParentFolderId:_taskParentFolderId,_taskFolderName:_taskFolderName";

	private boolean 	_pageIsDying;

	/**
	 * folderSelectionHandler may be null; in selection mode list clicks then do nothing.
	 */
	public TasksMainPage(String id, boolean usedForFolderSelection, Handler folderSelectionHandler) {
		super(id);
		_usedForFolderSelection = usedForFolderSelection;
		_folderSelectionEventHandler = folderSelectionHandler;
		_pageIsDying=false;
		
	}
	
	/**
	 * A click has one of three meanings: the parent for a new folder in create mode, the result in
	 * selection mode, or opening that folder's tasks otherwise.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (_createFolderModeIsActive) {
			
			confirmCreateFolder(position);
			
		}else if (_usedForFolderSelection) {
		
			if (_folderSelectionEventHandler != null){
				
				Message msg = _folderSelectionEventHandler.obtainMessage(MOVE_TASK_TO_FOLDER);
				Bundle  dataBundle = new Bundle();
				
				// position indexes the adapter's displayed rows, so the filtered item is used.
				ContentValues selectedFolder = _taskFoldersListAdapter.getItem(position);
				
				dataBundle.putSerializable("FolderName", selectedFolder.getAsString("_taskFolderName"));
				dataBundle.putSerializable("FolderID", selectedFolder.getAsString("_taskFolderId"));
				
				msg.setData(dataBundle);
				// The result is queued with a 300 ms delay rather than delivered at once, and the
				// page is then closed through the VM.
				_folderSelectionEventHandler.sendMessageDelayed(msg,300);
				
				_vm.backPressed(false);
				
			}
			
		}else{
			
			openFolderTaskList(position);
		}
		
	}
	
	private void openFolderTaskList(int position) {
		try{
			
			if(!_pageIsDying){
				hideSoftKeyboard();
				// Rejects an empty list and positions past the end of the folder list.
				if ((_taskFolders != null) && ( _taskFolders.size() > 0) && (position < _taskFolders.size())){
					
						TaskListPage taskListPage = new TaskListPage("tasklist");
						ContentValues selectedFolder = _taskFoldersListAdapter.getItem(position);
						taskListPage.setFolderDetails(selectedFolder);
						// The new page's view is created with this page's activity and VM before
						// the VM displays it.
						taskListPage.createView(_hostActivity, null, _vm);
						_vm.displayPage(taskListPage);
				}
					
			}	

		} catch(Exception e){
			Timber.e(e, "Cannot open folder at position %d ", position);
		}
		
	}

	/**
	 * The typed name becomes the new folder and the clicked row its parent. A duplicate is a
	 * folder with the same parent id and exactly the same name: with parent id "5", "Work" clashes
	 * with an existing "Work" under "5", but "work" does not.
	 */
	protected void confirmCreateFolder(int position) {
		
		if (!_pageIsDying){
			
			hideSoftKeyboard();
			if ((_taskFolders != null) && ( _taskFolders.size() > 0) && (position < _taskFolders.size())){
				
				ContentValues selectedFolder = _taskFoldersListAdapter.getItem(position);
				_createFolderNewFolderName = _taskCreateFolderGroupFolderName.getText().toString();
				_createFolderParentFolderId = selectedFolder.getAsString("_taskFolderId");
				_createFolderParentFolderName = selectedFolder.getAsString("_taskFolderName");
			
				boolean folderExists = false;
				
				for (ContentValues task : _taskFolders) {
					if (_createFolderParentFolderId.equals(task.getAsString("_taskParentFolderId")) && _createFolderNewFolderName.equals(task.getAsString("_taskFolderName"))){
						folderExists = true;
						break;
					}
				}
				
				if (folderExists){
					RuntimeDialogs.displayError(_hostActivity, _hostActivity.getResources().getString(R.string.FOLDER_EXISTS), _hostActivity.getResources().getString(R.string.FOLDER_EXISTS_MESSAGE), false, 0, null);
				}else{
					
					// The empty check runs after the duplicate check; a name of only spaces is
					// rejected and the field cleared. Other names are kept untrimmed.
					if (_createFolderNewFolderName.trim().equalsIgnoreCase("")){
						
						RuntimeDialogs.displayWarning(_hostActivity, _hostActivity.getResources().getString(R.string.WARNING),  "The folder name is empty."+"Please enter a folder name first.", false, 0, null);
						_taskCreateFolderGroupFolderName.setText("");
					}else{
						
				    	String confirmationMessage =String.format("Create new folder '%s' under folder '%s' ?", _createFolderNewFolderName, _createFolderParentFolderName);
				    	// This page is the dialog listener, so the answer arrives in
				    	// onConfirmDialogDismiss.
				    	RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), confirmationMessage, this,false);
					}
				}
			}
		}
	}

	/**
	 * Builds a postData action, registers the folder name as the ${FOLDERNAME} replacement, and
	 * puts the encoded form body under %FORMDATA in a one-off pool. It collects replaceable items
	 * from that pool and from the global variables pool into the same storage, then hands the
	 * action to the VM. Failures are only logged.
	 */
	private void completeFolderCreate() {
		
		try {
	    	Toast.makeText(_hostActivity, "Creating folder...", Toast.LENGTH_LONG).show();
	    	// Create mode ends here, before the post, whatever its outcome.
	    	hideCreateFolderGroup();
	    	String postTaskDataAction= "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB105_43&cgo.log=Create task folder ${FOLDERNAME}.',%FORMDATA,1,1,'Create task folder ${FOLDERNAME}')";
	    	
	
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${FOLDERNAME}", _createFolderNewFolderName);
			
			ContentValuesPool formValuesDataPool = new ContentValuesPool();
			ContentValues formDataValues = new ContentValues();
			formDataValues.put("%FORMDATA", collectFormData());
			
			formValuesDataPool.addContentValues("", formDataValues);

			VariableResolver.getInstance().findReplaceableItems(postTaskDataAction, formValuesDataPool,  actionReplaceableItems.getStorageForOthers());
			VariableResolver.getInstance().findReplaceableItems(postTaskDataAction, VariablesPool.getInstance(),  actionReplaceableItems.getStorageForOthers());
			_vm.executeAction("", postTaskDataAction, actionReplaceableItems);
			
		} catch (Exception e) {
			Timber.d(e, "createNewTask");
		}
		
	}
	
	
	/**
	 * Builds a URL-encoded form body of new name, parent name and parent id; "My Tasks" becomes
	 * "&Textbox1_11499_=My+Tasks". If any value is null, encode throws and an empty string is
	 * returned.
	 */
	private String collectFormData(){
		
		String s="";
		
		try{
			
			StringBuffer sb = new StringBuffer();
			sb.append("&Textbox1_11499_=");
			sb.append(URLEncoder.encode(_createFolderNewFolderName, "UTF-8"));
			sb.append("&txtParentFolderName_11499_=");
			sb.append(URLEncoder.encode(_createFolderParentFolderName, "UTF-8"));
			sb.append("&HiddenField1_11499_=");
			sb.append(URLEncoder.encode(_createFolderParentFolderId, "UTF-8"));
			
			s = sb.toString();
			
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * A second request while the input is already shown is ignored.
	 */
	private void createFolder() {
		
		if (!_createFolderModeIsActive){
			
			showCreateFolderGroup();
		}
	}
	
	private void showCreateFolderGroup() {
		
		hideSoftKeyboard();
		
		_taskCreateFolderGroup.setVisibility(View.VISIBLE);
		// Each time the group opens, earlier input is cleared.
		_taskCreateFolderGroupFolderName.setText("");
		
		_createFolderModeIsActive = true;
		_taskCreateFolderGroupFolderName.requestFocus();
		
	}

	
	private void hideCreateFolderGroup() {
		
		hideSoftKeyboard();
		
		_taskCreateFolderGroup.setVisibility(View.GONE);
		_createFolderModeIsActive = false;
		
	}

	
	/**
	 * Both text fields may hold the keyboard, so it is hidden for each window token; this needs
	 * _hostActivity and both fields set by onViewCreated.
	 */
	private void hideSoftKeyboard() {
		
		InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_taskCreateFolderGroupFolderName.getWindowToken(), 0);
	}

	
	/**
	 * Marks the provider's owner as finished; once all sources are done the synchronizer is
	 * dropped, so the next refresh builds a new one.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		
		if(!_pageIsDying){
			if (_componentSynchronizer != null){
				_componentSynchronizer.sourceFinished(provider.getOwner());
			}
				
			if ((_componentSynchronizer != null) && _componentSynchronizer.allSourcesFinished()){
				_componentSynchronizer=null;
			}
				
			// A result without rows to insert leaves the current folders in place, but the list is
			// still shown.
			if(data != null && data.hasDataForInsertion()){
					
				if (data.hasDataForInsertion()){
					
					_taskFolders.clear();
					
					for(ContentValues dataItem : data.getDataForInsertion())
						_taskFolders.add(dataItem);
				}
			
				// The adapter reprocesses the new rows, refreshes, then reapplies the current
				// search text, so the filter survives a reload.
				_taskFoldersListAdapter.preprocessData();
				_taskFoldersListAdapter.notifyDataSetChanged();
				_taskFoldersListAdapter.applyFilter();
			}	
			setListShown(true);
		}
	}

	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater) throws Exception{
		return inflater.inflate(R.layout.native_page_task_folder_list, null);
	}
	
	/**
	 * Order matters here: the adapter is bound to _taskFolders before providers start, and
	 * providers are created before live updates, which read _dataProvider.
	 */
	@Override
	protected void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm)
			throws Exception  {
		
		if(!_pageIsDying){
		
			_hostActivity = activity;
			_vm=vm;
	
			setTitle(_hostActivity.getString(R.string.TASK_FOLDERS_MAIN_PAGE_TITLE));
			
			_taskCreateFolderGroup = (LinearLayout) _pageView.findViewById(R.id.taskCreateFolderGroup);
			_taskCreateFolderGroupFolderName = (EditText) _pageView.findViewById(R.id.taskCreateFolderName);
			TextView selectFolderParentLabel = (TextView) _pageView.findViewById(R.id.taskCreateFolderSelectorLabel);
			
			selectFolderParentLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			selectFolderParentLabel.setTextSize(StyleManager.getNormalFontSize());
			
			_filterText = (EditText) _pageView.findViewById(R.id.search_box);
			_filterText.addTextChangedListener(_searchFilterTextWatcher);

			_taskFoldersListAdapter = new TaskFoldersListAdapter(_hostActivity, R.layout.native_page_task_folders_list_row, _taskFolders, false);
			_taskFoldersListAdapter.addItemKey("_taskFolderId");
			_taskFoldersListAdapter.addItemParentKey("_taskParentFolderId");
			
			setEmptyText(R.string.empty_list_tasks);
			
			setListAdapter(_taskFoldersListAdapter);
			setListShown(_taskFoldersListAdapter.getCount() > 0);
			
			createPageMenus();
			initialiseContentProviders();
			
			registerForLiveUpdatesFromPush();
		}
	}

	
	/**
	 * Menus exist only outside selection mode; otherwise getOptionsMenu returns null. Items get
	 * ids 100 to 102, and their action strings are the ones handled in resolveAction.
	 */
	private void createPageMenus() {
		
		if (!_usedForFolderSelection){
			
			_optionsMenu = new PageOptionsMenu();
			
			int menuItemId = 100;
			
			OptionsMenuItem addNewMenuitem = new OptionsMenuItem(menuItemId, 0, "New folder", "createnewfolder");
	
			String addNewMenuitemIcon = NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_folder_new_secondary_48dp, getRequiredWidthForCurrentDensity());
	
			addNewMenuitem.setImageSource(addNewMenuitemIcon);
			_optionsMenu.add(addNewMenuitem);
	
			
			menuItemId++;
			OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId, 0, "Reload", "reloadtasks");
	
			String reloadMenuitemIcon = NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity());
	
			reloadMenuitem.setImageSource(reloadMenuitemIcon);
			_optionsMenu.add(reloadMenuitem);
	
			
			menuItemId++;
			OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
	
			String returnToHomeMenuitemIcon = NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity());
	
			returnToHomeMenuitem.setImageSource(returnToHomeMenuitemIcon);
			_optionsMenu.add(returnToHomeMenuitem);
			
			menuItemId++;		
		}
		
	}

	/**
	 * Actions are run directly on this page, so no compiled action is ever returned.
	 */
	@Override
	public CompiledAction resolveAction(final String action) {
		
		if(!_pageIsDying){
			
			if (StringUtils.equalsIgnoreCase(action, "createnewfolder")){
				createFolder();
			}else if (StringUtils.equalsIgnoreCase(action, "reloadtasks")){
				refresh();
			}else if (StringUtils.equalsIgnoreCase(action, "searchtasks")){
				Toast.makeText(_hostActivity, "Search tasks", Toast.LENGTH_SHORT).show();
			}else if (StringUtils.equalsIgnoreCase(action, "returntohome")){
				_vm.returnToHomeScreen();
			}	
		}
		
		return null;
	}
	
	/**
	 * The factory may return null, in which case the page has no provider and every refresh does
	 * nothing. The owner is set to the page id, which dataAvailableFromProvider reports to the
	 * synchronizer.
	 */
	private void initialiseContentProviders() {
		
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL, VariablesPool.getInstance());

		_dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _dbStorageUri);
		if(_dataProvider != null){
			
			_dataProvider.setOwner(getId());
			_dataProvider.registerConsumer(this);
			
			DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri , _dataMap);
			_dataProvider.registerMapper(datamapper);
			
		}
	}
	
	/**
	 * Push refreshes are registered only outside selection mode, and only when the provider has a
	 * local storage path; the page id fills both id arguments.
	 */
	private void registerForLiveUpdatesFromPush(){
		
		if ((!_usedForFolderSelection) && (_dataProvider != null)){
			String localStoragePath = _dataProvider.getLocalStoragePath();
			
			if (localStoragePath != null){
				
				_refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
				_vm.registerLiveRefreshItem(_refreshInfo);
				
			}
		}		
	}
	
	private void unRegisterFromPushLiveUpdates(){
		
		if (_refreshInfo != null)
			_vm.unRegisterLiveRefreshItem(_refreshInfo);
	}

	/**
	 * Differential updates are supported by every provider except LocalAndRemoteDataProvider. An
	 * unfinished synchronizer is reused, and its source count depends on whether the remote source
	 * is included. Results come back later in dataAvailableFromProvider.
	 */
	private void refreshPageContent(boolean includeRdatasource) {
			
		
		if ((!_pageIsDying) && (_dataProvider != null)){
		
			boolean supportDifferential = false;
			if(!(_dataProvider instanceof LocalAndRemoteDataProvider))
				supportDifferential = true;
			
						
			if (_componentSynchronizer == null)
				_componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);				
			
			_componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
	
			int numberOfComponents = (_dataProvider != null ? _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0);			
			_componentSynchronizer.setNumberOfSources(getId(), numberOfComponents);	
		
			if (_dataProvider != null){
	
								
				String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
				String resolvedextraParameters = null;
				
				if (_dataProvider.hasExtraParameters())
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(), VariablesPool.getInstance());
						
				_dataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
			}
		}
	}
	
	/**
	 * Fetches from local storage only, without the synchronizer, extra parameters or the dying
	 * check.
	 */
	@Override
	public void nativeRefreshable_RefreshLocalOnly(){

		if (_dataProvider != null){
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
			_dataProvider.fetchData(dbSelectQuery, null, false);
		}
	}
	
		
	/**
	 * A manual reload includes the remote source except in selection mode; loading and returning
	 * to the page use local data only.
	 */
	@Override
	public void refresh() {
		refreshPageContent(!_usedForFolderSelection);
	}

	

	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}
	

	/**
	 * The dying flag is set first so later callbacks return early. Unregistering must come before
	 * _vm is nulled, since it calls into the VM.
	 */
	@Override
	public void cleanUpIfPossible() {
		
		_pageIsDying = true;
		unRegisterFromPushLiveUpdates();
		
		if (_refreshInfo != null)
			_refreshInfo = null;
	
		_hostActivity=null;
		_vm=null;
		_pageView=null;
		
		_taskFolders.clear();
		_taskFolders = null;
		_taskFoldersListAdapter = null;
		
	}
	
	@Override
	public void onLoadFinished(){
		_filterText.requestFocus();
		boolean includeRdatasource=false;
		refreshPageContent(includeRdatasource);
	}
	
	@Override
	public void onReturnToPage(){
		boolean includeRdatasource=false;
		refreshPageContent(includeRdatasource);
	}

	/**
	 * Back is consumed only to leave create-folder mode; returning false leaves navigation to the
	 * caller.
	 */
	@Override
	public boolean backPressed(){
	
		boolean handled = false;
		
		if (_createFolderModeIsActive){
			
			hideCreateFolderGroup();
			handled = true;
			
		}
		
		return handled;
	}
	

	@Override
	public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
		// Nothing to do
	}

	/**
	 * A refused confirmation leaves the input group open with the typed name.
	 */
	@Override
	public void onConfirmDialogDismiss(boolean confirmed) {
		if (confirmed)
			completeFolderCreate();		
	}

	@Override
	public void onVersionDialogDismiss(boolean getVersionNow) {
		// Nothing to do
	}

	@Override
	public void onDialogCancelled() {
		// Nothing to do
	}

}
