/*
 * Shows the tasks of one task folder as a filterable list and lets the user open a task, create a
 * task, reload, delete the folder or return home. The caller must pass the folder through
 * setFolderDetails before the view is created, because the title, the menu and every query read
 * it. After onViewCreated wires the controls, the adapter, the menu and the data provider, rows
 * arrive in dataAvailableFromProvider from local storage and, on a full refresh, the remote source
 * as well. Once cleanUpIfPossible sets _pageIsDying, the guarded entry points do nothing, so late
 * callbacks cannot touch the cleared activity or adapter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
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
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import timber.log.Timber;

public class TaskListPage extends NativeListPage implements RuntimeDialogs.OnDismissListener {

    // controls
    private EditText _filterText;

    // adapter for data
    private TaskListAdapter _taskListAdapter;

    // storage and content providers
    private DataProvider _dataProvider;
    /**
     * The same storage URI serves the data provider and the data mapper, so rows fetched remotely
     * and rows read locally go to one store.
     */
    private String _dbStorageUri = "db:DBCgo/D0_11499_DB79";

    /**
     * String.format fills %s with the escaped folder id, and the query sorts rows by due date,
     * earliest first. The rest of the text is handed to resolveDbQuery unchanged.
     */
    private String _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ where ([_FolderId]='%s') order by _DueDate ASC";
    /**
     * Variables in this URL are resolved through VariableResolver before the provider is created,
     * in initialiseContentProviders.
     */
    private String _dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB79&cgo.fpo=1";
    /**
     * Each entry has the form source:target and maps a field to a field of the same name, so the
     * adapter's ContentValues carry the remote field names.
     */
    private String _dataMap = "_Id:_Id,_FolderId:_FolderId,_Subject:_Subject,hasDueDate:hasDueDate,_DueDate:_DueDate,_Priority:_Priority,_IsComplete:_IsComplete,_DateCompleted:_DateCompleted,_IsOverdue:_IsOverdue," +
                              "_HasAttachment:_HasAttachment,_IsRecurring:_IsRecurring,_numOfDueDays:_numOfDueDays,_Owner:_Owner,hasStartDate:hasStartDate," +
                              "_StartDate:_StartDate,hasDateCompleted:hasDateCompleted,_Status:_Status,_PercentageComplete:_PercentageComplete,_TotalWork:_TotalWork," +
                              "_TotalWorkUnit:_TotalWorkUnit,_ActualWork:_ActualWork,_ActualWorkUnit:_ActualWorkUnit,_Mileage:_Mileage,_Billing:_Billing,_Companies:_Companies,_BodyText:_BodyText,_BodyHTML:_BodyHTML";

    // page menu items
    private PageOptionsMenu _optionsMenu;
    /**
     * Kept so the same object can be unregistered from the VM in cleanUpIfPossible. It stays null
     * when the provider has no local storage path.
     */
    private LiveRefreshInfo _refreshInfo;

    // synchronization of page refresh
    private ComponentRefreshSynchronizer _componentSynchronizer;
    /**
     * One instance for the whole page. Each ComponentRefreshSynchronizer created in
     * refreshPageContent reports to it.
     */
    private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();
    /**
     * Set only in cleanUpIfPossible and never reset, so it marks the page as finished for good.
     */
    private boolean _pageIsDying = false;
    /**
     * Set only by setFolderDetails. The keys read from it are _taskFolderId and _taskFolderName.
     */
    private ContentValues _folderDetails;

    // constructor
    public TaskListPage(String id) { super(id); }

    /**
     * Each change to the search box text filters the adapter by the full current text. The watcher
     * is attached in onViewCreated, just before the adapter is created in the same call.
     */
    private TextWatcher _searchFilterTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            _taskListAdapter.getFilter().filter(s);
        }
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * on list item selected by user
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's current, possibly filtered, items, and
        // openTaskDetails passes it straight to getItem.
        openTaskDetails(position);
    }

    /**
     * Open the task details page in view mode
     * @param position the position (index) of the item in the list
     */
    private void openTaskDetails(int position) {
        // Any failure while opening the page is only logged at debug level. The user stays on the
        // list.
        try {
            if (!_pageIsDying) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so it does not stay open over the details page.
                imm.hideSoftInputFromWindow(_filterText.getWindowToken(),0);
                TaskDetailsPage taskDetailsPage = new TaskDetailsPage("taskdetails");
                ContentValues selectedTask = _taskListAdapter.getItem(position);
                // The details page gets the selected row itself, not an id, so it shows the values
                // as they were when the list was loaded.
                taskDetailsPage.setTaskDetails(selectedTask);
                taskDetailsPage.createView(_hostActivity,null,_vm);
                _vm.displayPage(taskDetailsPage);
                taskDetailsPage.renderBodyText();
            }
        } catch (Exception e) {
            // The message is appended to the text with no separator.
            Timber.d("open task details" + e.getMessage());
        }
    }

    /**
     * create a new task
     */
    private void createNewTask() {
        // Works like openTaskDetails, but the new page gets only the folder id and opens in New
        // mode, so the task is created inside this folder.
        try {
            if (!_pageIsDying) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
                String folderId = _folderDetails.getAsString("_taskFolderId");
                TaskAddEditPage taskCreatePage = new TaskAddEditPage("taskcreate",folderId,TaskAddEditPage.TaskEditMode.New);
                taskCreatePage.createView(_hostActivity,null,_vm);
                _vm.displayPage(taskCreatePage);
            }
        } catch (Exception e) {
            Timber.d("create new task" + e.getMessage());
        }
    }

    /**
     * delete current task folder
     */
    private void deleteFolder() {
        // This method only asks for confirmation. Passing this page as the listener routes the
        // answer to onConfirmDialogDismiss, which calls completeFolderDeletion only on a positive
        // answer.
        String folderName= _folderDetails.getAsString("_taskFolderName");
        String confirmationMessage = String.format(_hostActivity.getResources().getString(R.string.DELETE_CURRENT_FOLDER_AND_CONTENTS),folderName);
        RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), confirmationMessage, this, false);
    }

    /**
     * call after user confirmation to delete the task folder
     */
    private void completeFolderDeletion() {
        // The toast is shown before the try, so it also appears when the deletion then fails.
        Toast.makeText(_hostActivity,"Deleting folder...",Toast.LENGTH_LONG).show();
        String folderId;
        String folderName;
        try {
            folderId = _folderDetails.getAsString("_taskFolderId");
            folderName = _folderDetails.getAsString("_taskFolderName");
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            // These entries feed the ${FOLDERID} and ${FOLDERNAME} tokens of the action to
            // executeAction. resolveVariables at the next step is called only with the global
            // VariablesPool.
            actionReplaceableItems.getStorageForOthers().put("${FOLDERID}",folderId);
            actionReplaceableItems.getStorageForOthers().put("${FOLDERNAME}",folderName);
            // The script has two steps: cgo:delete on the local DB76 storage for rows whose
            // _taskFolderId matches, then cgo:sendData to the server URL, which carries the folder
            // id and a log text with the folder name.
            String deleteCurrentFolderAction = "cgo:delete(True,db:DBCgo/D0_11499_DB76,'[_taskFolderId]=_iris_apos;${FOLDERID}_iris_apos;');cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB106_57&folderId=${FOLDERID}&cgo.log=Delete task folder ${FOLDERNAME}.',1,1,'Delete task folder ${FOLDERNAME}')";
            deleteCurrentFolderAction = VariableResolver.getInstance().resolveVariables(deleteCurrentFolderAction, VariablesPool.getInstance());
            _vm.executeAction("", deleteCurrentFolderAction, actionReplaceableItems);
            // Once the action has been handed to the VM, the page leaves itself, because the
            // folder it lists is being removed.
            _vm.backPressed(false);

        } catch (Exception e) {
            // Errors are printed only when logging is enabled; the user is told the folder was not
            // deleted and the page stays open.
            if (CompilationConfiguration.isLoggingEnabled()) e.printStackTrace();
            // _hostActivity is checked here because the failure may come after cleanUpIfPossible
            // has cleared it.
            if (_hostActivity != null) Toast.makeText(_hostActivity,"Folder could not be deleted",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the provider for each source that answers. It reports the source to the
     * synchronizer, then drops the synchronizer once all sources have finished, so the next
     * refreshPageContent creates a new one.
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        if (!_pageIsDying) {
            if (_componentSynchronizer != null) _componentSynchronizer.sourceFinished(provider.getOwner());
            // check if synchronizer has finished
            if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished()) {
				// synchronizer no longer required
                _componentSynchronizer = null;
            }
            // Contents are replaced only when the answer has rows to insert. An empty or null
            // answer keeps the current rows but still reveals the list below.
            if ((data != null) && data.hasDataForInsertion()) {
                if (data.hasDataForInsertion()) {
                    // Clearing before adding makes each answer a full replacement, so rows from a
                    // local read and a later remote read are not listed twice.
                    _taskListAdapter.clear();
                    // load the received entries into the list
                    for (ContentValues dataItem : data.getDataForInsertion()) {
                        _taskListAdapter.add(dataItem);
                    }
                }
                // The adapter is notified once after the loop instead of once per row. applyFilter
                // is then called on it.
                _taskListAdapter.notifyDataSetChanged();
                _taskListAdapter.applyFilter();
            }
            // The list is revealed even when no rows came, so the empty text can show in place of
            // a loading state.
            setListShown(true);
        }
    }

    /**
     * The layout is inflated with no parent, which the lint suppression covers. The base class is
     * expected to hold it as _pageView, which onViewCreated searches for the search box.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater) throws Exception {
        return inflater.inflate(R.layout.native_page_task_list, null);
    }

    @Override
    protected void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm) throws Exception {
        // Example title: with a main title of Tasks and a folder named Work, the title becomes
        // Tasks-Work. Without a valid folder name it is just Tasks.
        if (!_pageIsDying) {
            _hostActivity = activity;
            _vm = vm;

            // set page title
            String pageTitle = _hostActivity.getString(R.string.TASK_LIST_MAIN_PAGE_TITLE);
            if (itemHasValidContentOnField(_folderDetails,"_taskFolderName")) {
                pageTitle += "-"+_folderDetails.getAsString("_taskFolderName");
            }
            setTitle(pageTitle);

			// get controls
            _filterText = (EditText) _pageView.findViewById(R.id.search_box);
            // The watcher is attached here, so typing filters the list from the moment the view
            // exists.
            _filterText.addTextChangedListener(_searchFilterTextWatcher);
            
            // create adapters
            _taskListAdapter = new TaskListAdapter(_hostActivity,R.layout.native_page_task_list_row);

            // set the text to view when the list is empty, and set the list adapter
            setEmptyText(R.string.empty_list_tasks);			
            // The adapter starts empty. Rows come only through dataAvailableFromProvider.
            setListAdapter(_taskListAdapter);

            // With a new empty adapter the count is 0, so the list stays hidden until the first
            // answer arrives.
            setListShown(getListView().getCount() > 0);

            // The order matters: the menu needs _hostActivity and _folderDetails, and
            // registerForLiveUpdatesFromPush needs the provider that initialiseContentProviders
            // creates.
            createPageMenus();
            initialiseContentProviders();
            registerForLiveUpdatesFromPush();
        }
    }
    
    /**
     * init the options items that can be selected from the options menu
     */
    private void createPageMenus() {
        // Ids start at 100 and go up by one for each added item. With the delete item, the ids are
        // new task 100, delete 101, reload 102, home 103. Without it, reload is 101 and home is
        // 102.
        _optionsMenu = new PageOptionsMenu();

        // Menu item: Create new task		
        int menuItemId = 100;
        // The last argument is the action string that resolveAction later matches, ignoring case.
        OptionsMenuItem addNewTaskMenuitem = new OptionsMenuItem(menuItemId,0,"New task","createnewtask");
        addNewTaskMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_add, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(addNewTaskMenuitem);
        menuItemId++;

        // if we are not in the main folder, show the option for deleting the folder
        if (!_hostActivity.getString(R.string.TASK_LIST_MAIN_PAGE_TITLE).equals(_folderDetails.getAsString("_taskFolderName"))) {
            OptionsMenuItem deleteFolderMenuitem = new OptionsMenuItem(menuItemId,0,"Delete folder","deletefolder");
            deleteFolderMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(deleteFolderMenuitem);
            menuItemId++;
        }

        // Menu item: Reload Tasks
        OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId,0,"Reload","reloadtasks");
        reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(reloadMenuitem);
        menuItemId++;

        // Menu item: Return to home
        OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId,0,_hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION),"returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(returnToHomeMenuitem);
        menuItemId++;
    }

    /**
     * All the page's actions are handled here, and the method always returns null. Unknown
     * actions, and every action once the page is dying, do nothing. searchtasks is handled but is
     * not added to the menu.
     */
    @Override
    public CompiledAction resolveAction(String action) {
        if (!_pageIsDying){
            if (StringUtils.equalsIgnoreCase(action,"createnewtask")) createNewTask();
            else if (StringUtils.equalsIgnoreCase(action,"deletefolder")) deleteFolder();
            else if (StringUtils.equalsIgnoreCase(action,"reloadtasks")) refresh();
            else if (StringUtils.equalsIgnoreCase(action,"searchtasks")) Toast.makeText(_hostActivity,"Search tasks",Toast.LENGTH_SHORT).show();
            else if (StringUtils.equalsIgnoreCase(action,"returntohome")) _vm.returnToHomeScreen();
        }
        return null;
    }
    
    /**
     * init the data provider (data source)
     */
    private void initialiseContentProviders() {
        // source 1
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL, VariablesPool.getInstance());
        // When the factory returns null, no consumer or mapper is registered. Every later refresh
        // and the live update registration then skip their work.
        _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL,_dbStorageUri);
        if (_dataProvider != null) {
            _dataProvider.setOwner(getId());
            // Registering the page as consumer is what routes fetched rows to
            // dataAvailableFromProvider.
            _dataProvider.registerConsumer(this);
            DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri,_dataMap);
            _dataProvider.registerMapper(datamapper);
        }
    }

    /**
     * register this page to listen for on-line live updates (push notifications from the server side)
     */
    private void registerForLiveUpdatesFromPush() {
        // Live updates need a local storage path to watch. Without a provider or a path, the page
        // is not registered and _refreshInfo stays null.
        if (_dataProvider != null) {
            String localStoragePath = _dataProvider.getLocalStoragePath();
            if (localStoragePath != null) {
                _refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
                _vm.registerLiveRefreshItem(_refreshInfo);
            }
        }
    }

    /**
     * un-register this page from live updates
     */
    private void unRegisterFromPushLiveUpdates() {
        // _refreshInfo is null when registration was skipped, so nothing is unregistered then.
        if (_refreshInfo != null) {
            _vm.unRegisterLiveRefreshItem(_refreshInfo);
        }
    }

    /**
     * Call the Data Provider(s) to refresh the content on the page
     * @param includeRdatasource if true will fetch fresh data from remote source, false = only from local storage
     */
    private void refreshPageContent(boolean includeRdatasource) {
        // includeRdatasource selects the sources. refresh passes true, for the Reload item.
        // onLoadFinished and onReturnToPage pass false, reading local storage only.
        if (!_pageIsDying) {
            if (_dataProvider != null) {

                boolean supportDifferential = true;
                // A LocalAndRemoteDataProvider is reported as not supporting differential updates.
                // Any other provider type is reported as supporting them.
                if (_dataProvider instanceof LocalAndRemoteDataProvider) supportDifferential = false;

                // An existing synchronizer is reused when a refresh starts before the previous
                // one's sources have all answered.
                if (_componentSynchronizer == null) {
                    _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
                }
                _componentSynchronizer.setSupportsDifferential(getId(),supportDifferential);

                // The count of sources to wait for depends on includeRdatasource.
                // dataAvailableFromProvider marks them finished one by one.
                int totalSources = 0;
                if (_dataProvider != null) totalSources = _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource);

                _componentSynchronizer.setNumberOfSources(getId(), totalSources);

                if (_dataProvider != null) {
                    // Example: a folder id of a'b is placed into the query as 'a''b', so the quote
                    // cannot end the literal early.
                    String dbSelectQuery = String.format(_dbSelect,escapeSqlLiteral(_folderDetails.getAsString("_taskFolderId")));
                    dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
                    String resolvedextraParameters = null;
                    // Extra parameters are resolved only when the provider has any. Otherwise null
                    // is passed.
                    if (_dataProvider.hasExtraParameters()) {
                        resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(), VariablesPool.getInstance());
                    }
                    _dataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
                }
            }
        }
    }

    /**
     * Reads local storage only, without a synchronizer and without extra parameters. Unlike
     * refreshPageContent, it does not check _pageIsDying.
     */
    @Override
    public void nativeRefreshable_RefreshLocalOnly() {
        if (_dataProvider != null) {
            String dbSelectQuery = String.format(_dbSelect,escapeSqlLiteral(_folderDetails.getAsString("_taskFolderId")));
            dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
            _dataProvider.fetchData(dbSelectQuery, null,false);
        }
    }

    /**
     * escape a value for use inside a single-quoted SQL string literal
     * @param value the value to escape
     * @return the value with single quotes doubled
     */
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and String.format then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void refresh() {
        boolean includeRdatasource = true;
        refreshPageContent(includeRdatasource);
    }

    @Override
    public PageOptionsMenu getOptionsMenu() { return _optionsMenu; }

    @Override
    public void cleanUpIfPossible() {
        // _pageIsDying is set before anything is cleared, so callbacks arriving during cleanup
        // take their guarded early exits.
        super.cleanUpIfPossible();
        _pageIsDying = true;
        // Unregistering must come before _vm is set to null, because it calls the VM.
        unRegisterFromPushLiveUpdates();
        if (_refreshInfo != null) _refreshInfo = null;
        _hostActivity = null;
        _vm = null;
        _pageView = null;
        // The provider and the synchronizers are not cleared here. Only the guards keep their
        // later callbacks away from the adapter.
        _taskListAdapter = null;
    }

    /**
     * Runs a local-only load so cached tasks show without waiting for the remote source. The
     * filter box takes focus for typing.
     */
    @Override
    public void onLoadFinished() {
        _filterText.requestFocus();
        boolean includeRdatasource = false;
        refreshPageContent(includeRdatasource);
    }

    @Override
    public void onReturnToPage() {
        // After returning from the details or edit page, the list is reloaded from local storage
        // only, so local changes show without a remote fetch.
        boolean includeRdatasource = false;
        refreshPageContent(includeRdatasource);
    }

    /**
     * accept details about the task folder
     * @param selectedFolderDetails details of folder from db
     */
    public void setFolderDetails(ContentValues selectedFolderDetails) {
        // The values are stored as given and read each time they are needed.
        _folderDetails = selectedFolderDetails;
    }

    /**
     * alert dialog dismiss
     * @param callerId id of caller, not used
     * @param abortApplication true if application is to be aborted, false otherwise
     */
    @Override
    public void onAlertDialogDismiss(int callerId, boolean abortApplication) { }

    /**
     * on user confirmation accept (true) or not (false)
     * @param confirmed true if user pressed OK (positive answer), false if pressed other button and cancelled the action
     */
    @Override
    public void onConfirmDialogDismiss(boolean confirmed) {
        // A negative answer leaves the folder and the page as they are.
        if (confirmed) {
            completeFolderDeletion();
        }
    }

    /**
     * Version check user decision
     * @param getVersionNow true if user wants to download new version, false otherwise
     */
    @Override
    public void onVersionDialogDismiss(boolean getVersionNow) { }

    /**
     * Cancelling a dialog does nothing here, so a cancelled delete confirmation leaves the folder
     * untouched.
     */
    @Override
    public void onDialogCancelled() { }
}
