/*
 * Shows a filterable list of mail folders loaded through a data provider, and either opens a
 * folder's messages or, in folder-selection mode, reports the chosen folder to a handler and goes
 * back. onViewCreated builds the adapter over the shared _mailFolders list, then creates menus and
 * providers and registers for live refresh. onLoadFinished, onReturnToPage and refresh call
 * refreshPageContent, which tells a ComponentRefreshSynchronizer how many sources to expect before
 * starting fetches. Results arrive in dataAvailableFromProvider, which replaces the list contents
 * and re-runs the adapter's preprocessing and filter. The _pageIsDying flag, set in
 * cleanUpIfPossible, keeps most entry points from touching the views and references that cleanup
 * nulls out.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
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

import java.util.ArrayList;

import timber.log.Timber;

public class EmailFolderListPage extends NativeListPage {

    /**
     * Message "what" code that onListItemClick posts to _emailListEventHandler when a folder is
     * picked in selection mode.
     */
    public final static int MOVE_EMAILS_TO_FOLDER = 1812;
    private DataProvider _dataProvider;
    private DataProvider _domainCheckProvider;
    private EmailFoldersListAdapter _mailFoldersListAdapter;
    private PageOptionsMenu _optionsMenu;
    private EditText _filterText;
    private LiveRefreshInfo _refreshInfo;
    private ComponentRefreshSynchronizer _componentSynchronizer;

    /**
     * Storage URI used both to create the data provider and to build its mapper, so the two stay
     * tied to the same local store.
     */
    private String _dbStorageUri = "db:DBCgo/D0_11499_DB64";
    /**
     * Resolved through resolveDbQuery on every refresh, so folders come back sorted by OrderNo.
     */
    private String _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ order by OrderNo ASC";
    /**
     * Variables in this URL are resolved once in initialiseContentProviders, so later changes to
     * those values are not seen by this page instance.
     */
    private String _dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB64&cgo.fpo=1";
    /**
     * Comma-separated name:name pairs handed to DataMapperFactory; it includes FolderID,
     * ParentFolderID, FolderName and isPush, which this page and its adapter read.
     */
    private String _dataMap = "FolderID:FolderID,ParentFolderID:ParentFolderID,FolderName:FolderName,UnreadMessages:UnreadMessages,FolderType:FolderType,isPush:isPush,OrderNo:OrderNo,isinbox:isinbox,CanMoveEmail:CanMoveEmail,UserEmailAddress:UserEmailAddress";
    /**
     * Query for the domain-check provider; it is only resolved and fetched when
     * _domainCheckProvider is non-null.
     */
    private String _ducDbSql = "SELECT * from ^!^!^TBLNAME^!^!^";

    private TextWatcher _searchFilterTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // After cleanup the adapter is null, so typing into a dying page must not reach it.
            if (!_pageIsDying) {
                _mailFoldersListAdapter.getFilter().filter(s);
            }
        }
    };

    /******************************************************/
    /*                       CTOR                         */
    /******************************************************/

    public EmailFolderListPage(String id, boolean usedForFolderSelection,
                               Handler emailListEventHandler) {
        super(id);
        // Chooses between the two click behaviours, the menu set and whether refresh includes the
        // remote source.
        this._usedForFolderSelection = usedForFolderSelection;
        this._emailListEventHandler = emailListEventHandler;
    }

    /******************************************************/
    /*                 State variables                    */
    /******************************************************/

    private ArrayList<ContentValues> _mailFolders = new ArrayList<ContentValues>();
    /**
     * Shared by every ComponentRefreshSynchronizer this page creates in refreshPageContent.
     */
    private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();
    private boolean _pageIsDying = false;
    private boolean _usedForFolderSelection;
    private Handler _emailListEventHandler;


    /******************************************************/
    /*                   Message hanlder                  */
    /******************************************************/

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In selection mode a click returns the folder to the caller instead of opening it.
        if (_usedForFolderSelection) {
            if (_emailListEventHandler != null) {
                Message msg = _emailListEventHandler.obtainMessage(MOVE_EMAILS_TO_FOLDER);
                Bundle dataBundle = new Bundle();
                // The position indexes the adapter's items, which reflect the current search
                // filter.
                ContentValues selectedFolder = _mailFoldersListAdapter.getItem(position);
                dataBundle.putSerializable("FolderName", selectedFolder.getAsString("FolderName"));
                dataBundle.putSerializable("FolderID", selectedFolder.getAsString("FolderID"));
                msg.setData(dataBundle);
                // The folder name and ID travel as strings in the bundle; the message is posted
                // 300 ms later, after backPressed has been requested on the VM.
                _emailListEventHandler.sendMessageDelayed(msg, 300);
                _vm.backPressed(false);
            }
        } else {
            // Outside selection mode a click opens that folder's messages.
            openEmailFolderListPage(position);
        }
    }

    private void openEmailFolderListPage(int position) {
        try {
            if (!_pageIsDying) {
                InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened for the search box before the next page is shown.
                imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);

                // Requires a non-empty folder list and a position inside its size; after cleanup
                // _mailFolders is null and nothing opens.
                if (_mailFolders != null && _mailFolders.size() > 0 && position < _mailFolders.size()) {
                    EmailsListPage emailsListPage = new EmailsListPage("emaillist");
                    ContentValues selectedFolder = _mailFoldersListAdapter.getItem(position);
                    // isPush equal to 1 marks a push folder; a missing isPush makes getAsInteger
                    // return null, the unboxing throws, and the catch below logs it.
                    emailsListPage.setFolderDetails(selectedFolder, selectedFolder.getAsInteger("isPush") == 1 ? true : false);
                    emailsListPage.createView(_hostActivity, null, _vm);
                    _vm.displayPage(emailsListPage);
                    // Clearing the search text fires onTextChanged, which resets the adapter
                    // filter so the full list shows on return.
                    _filterText.setText("");
                }
            }
        } catch (Exception e) {
            // Any failure is only logged at debug level and the current page stays displayed.
            Timber.d("openEmailFolderList:" + e.getMessage());
        }
    }

    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        if (!_pageIsDying) {
            // Each callback marks its provider's owner as finished; once the synchronizer reports
            // all sources done it is dropped, so the next refresh starts a fresh count.
            if (_componentSynchronizer != null) {
                _componentSynchronizer.sourceFinished(provider.getOwner());
            }
            if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished()) {
                _componentSynchronizer = null;
            }
            // Null or empty data leaves the current list and its visibility unchanged.
            if (data != null && data.hasDataForInsertion()) {
                ContentValues domainCheckDataItem = data.getDataForInsertion().get(0);
                // A first row carrying isValidExchangeAccount is handled as a domain-check result;
                // only that row is inspected and the folder list is left alone.
                if (domainCheckDataItem.containsKey("isValidExchangeAccount")) {
                    if (domainCheckDataItem.getAsInteger("isValidExchangeAccount") != 1) {
                        Toast.makeText(_hostActivity, "You are not a valid domain user", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (data.hasDataForInsertion()) {
                        // Contents are replaced in place rather than by assigning a new list, so
                        // the _mailFolders reference handed to the adapter at construction stays
                        // the same.
                        _mailFolders.clear();
                        for (ContentValues dataItem : data.getDataForInsertion()) {
                            _mailFolders.add(dataItem);
                        }
                    }
                    // Preprocess, notify, then re-apply the filter so the current search text also
                    // applies to the new rows.
                    _mailFoldersListAdapter.preprocessData();
                    _mailFoldersListAdapter.notifyDataSetChanged();
                    _mailFoldersListAdapter.applyFilter();
                    setListShown(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater) throws Exception {
        return inflater.inflate(R.layout.native_page_emailfolders_list, null, false);
    }

    @Override
    public void onViewCreated(Activity hostActivity, String pageDescription,
                              VirtualMachineExecutionContext vmDataInstance) throws Exception {
        if (!_pageIsDying) {
            // These must be set first, since menus, providers and live refresh below all use the
            // host activity or VM.
            this._hostActivity = hostActivity;
            this._vm = vmDataInstance;

            setTitle(_hostActivity.getString(R.string.EMAIL_FOLDERS_MAIN_PAGE_TITLE));

            _filterText = (EditText) getView().findViewById(R.id.search_box);
            _filterText.addTextChangedListener(_searchFilterTextWatcher);
            _mailFoldersListAdapter = new EmailFoldersListAdapter(_hostActivity,
                    R.layout.native_page_emailfolders_list_row, _mailFolders, _usedForFolderSelection);
            // FolderID and ParentFolderID are the columns the adapter uses to relate child folders
            // to their parents.
            _mailFoldersListAdapter.addItemKey("FolderID");
            _mailFoldersListAdapter.addItemParentKey("ParentFolderID");
            setEmptyText(R.string.empty_list_email);
            setListAdapter(_mailFoldersListAdapter);
            // The list stays hidden until data arrives or refreshPageContent finds items already
            // loaded.
            setListShown(false);
            createPageMenus();
            // Must run before registerForLiveUpdatesFromPush, which reads the provider's local
            // storage path.
            initialiseContentProviders();
            registerForLiveUpdatesFromPush();
        }
    }

    @Override
    public void refresh() {
        // The remote source is included only when the page is not being used for folder selection.
        refreshPageContent(!_usedForFolderSelection);
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        return _optionsMenu;
    }

    @Override
    public void cleanUpIfPossible() {
        super.cleanUpIfPossible();
        // Set before any reference is cleared so late callbacks see the page as dying.
        _pageIsDying = true;

        // Runs before _vm is nulled, because unregistering goes through the VM.
        unRegisterFromPushLiveUpdates();

        if (_refreshInfo != null) {
            _refreshInfo = null;
        }
        _hostActivity = null;
        _vm = null;
        _pageView = null;

        _mailFolders.clear();
        _mailFolders = null;

        _mailFoldersListAdapter = null;
        _emailListEventHandler = null;
    }

    @Override
    public void onLoadFinished() {
        // Initial load and returning to the page pass false for the remote data source flag; only
        // refresh can include it.
        _filterText.requestFocus();
        refreshPageContent(false);
    }
    
    @Override
    public void onReturnToPage() {
    	refreshPageContent(false);
    }

    /******************************************************/
    /*                 Internal methods                   */
    /******************************************************/

    private void createPageMenus() {
        // Selection mode builds no menu, so getOptionsMenu returns null there.
        if (!_usedForFolderSelection) {
            _optionsMenu = new PageOptionsMenu();

            // Post-increment gives the three items IDs 100, 101 and 102.
            int menuItemId = 100;
            OptionsMenuItem addNewMenuitem = new OptionsMenuItem(
                    menuItemId++, 0, "New email", "createnewemail");
            addNewMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                    R.drawable.ic_action_add, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(addNewMenuitem);
            OptionsMenuItem reloadMenuitem = new OptionsMenuItem(
                    menuItemId++, 0, "Reload", "reloademails");
            reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                    R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(reloadMenuitem);

            OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(
                    menuItemId++, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
            returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                    R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(returnToHomeMenuitem);

        }
    }

    @Override
    public CompiledAction resolveAction(String action) {
        if (!_pageIsDying) {
            // Actions are matched case-insensitively; the two search actions only show a toast.
            if (StringUtils.equalsIgnoreCase(action, "createnewemail")) {
                openComposeEmailPage();
            } else if (StringUtils.equalsIgnoreCase(action, "reloademails")) {
                refresh();
            } else if (StringUtils.equalsIgnoreCase(action, "searchemails")) {
                Toast.makeText(_hostActivity, "Search emails", Toast.LENGTH_SHORT).show();
            } else if (StringUtils.equalsIgnoreCase(action, "searchemailsonline")) {
                Toast.makeText(_hostActivity, "Search emails online", Toast.LENGTH_SHORT).show();
            } else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
            	_vm.returnToHomeScreen();
            }
        }
        // Every action is handled here directly, so no compiled action is returned.
        return null;
    }

    private void openComposeEmailPage() {
        try {
            EmailComposePage emailComposePage = new EmailComposePage("emailcompose",
                    true, EmailComposePage.ComposeMode.New);
            emailComposePage.createView(_hostActivity, null, _vm);
            _vm.displayPage(emailComposePage);
        } catch (Exception e) {
            Timber.d("openComposeEmailPage:" + e.getMessage());
        }
    }

    private void initialiseContentProviders() {

        // Substitutes configuration values into the data-source URL before the provider is
        // created.
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL,
                VariablesPool.getInstance());

        _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _dbStorageUri);
        // If the factory returns null, no consumer, mapper or live refresh is set up, and
        // refreshPageContent only adjusts list visibility.
        if (_dataProvider != null) {
            // The owner ID is what dataAvailableFromProvider reports to the synchronizer as
            // finished.
            _dataProvider.setOwner(getId());
            _dataProvider.registerConsumer(this);
            DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri, _dataMap);
            _dataProvider.registerMapper(datamapper);
        }
    }

    private void registerForLiveUpdatesFromPush() {
        if (!_usedForFolderSelection) {
            if (_dataProvider != null) {
                String localStoragePath = _dataProvider.getLocalStoragePath();
                if (localStoragePath != null) {
                    // The page ID is passed as both identifiers, tying push updates for the
                    // provider's local store to this page.
                    _refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
                    _vm.registerLiveRefreshItem(_refreshInfo);
                }
            }
        }
    }

    private void unRegisterFromPushLiveUpdates() {
        // Only unregisters when registration actually happened.
        if (_refreshInfo != null) {
            _vm.unRegisterLiveRefreshItem(_refreshInfo);
        }
    }

    private void refreshPageContent(boolean includeRdatasource) {
        if (!_pageIsDying) {
            // Items already in the adapter are shown at once instead of waiting for the fetch.
            setListShown(_mailFoldersListAdapter.getCount() > 0);
            if (_dataProvider != null || _domainCheckProvider != null) {
                boolean supportDifferential = true;
                // Differential refresh is turned off when either provider is a
                // LocalAndRemoteDataProvider.
                if (_dataProvider instanceof LocalAndRemoteDataProvider
                        || _domainCheckProvider instanceof LocalAndRemoteDataProvider) {
                    supportDifferential = false;
                }
                // A synchronizer left from a refresh whose sources have not all reported is reused
                // rather than replaced.
                if (_componentSynchronizer == null) {
                    _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
                }
                _componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
                // For example, a data provider reporting 2 suppliers and no domain-check provider
                // sets the expected total to 2, so two callbacks must arrive before the
                // synchronizer is dropped.
                int numberOfSources = (_dataProvider != null ? _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0);
                numberOfSources += (_domainCheckProvider != null ? _domainCheckProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0);

                // The total is set before any fetch starts, so callbacks that arrive early are
                // counted against it.
                _componentSynchronizer.setNumberOfSources(getId(), numberOfSources);

                if (_dataProvider != null) {
                    String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect,
                            VariablesPool.getInstance());

                    String resolvedextraParameters = null;
                    // Extra parameters are resolved on each fetch, so current variable values are
                    // used.
                    if (_dataProvider.hasExtraParameters()) {
                        resolvedextraParameters = VariableResolver.getInstance()
                                .resolveVariables(_dataProvider.getExtraParameters(),
                                        VariablesPool.getInstance());
                    }

                    _dataProvider.fetchData(dbSelectQuery, resolvedextraParameters,
                            includeRdatasource);
                }

                if (_domainCheckProvider != null) {
                    String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_ducDbSql,
                            VariablesPool.getInstance());

                    String resolvedextraParameters = null;
                    if (_domainCheckProvider.hasExtraParameters()) {
                        resolvedextraParameters = VariableResolver.getInstance()
                                .resolveVariables(_domainCheckProvider.getExtraParameters(),
                                        VariablesPool.getInstance());
                    }

                    _domainCheckProvider.fetchData(dbSelectQuery, resolvedextraParameters,
                            includeRdatasource);
                }

            }
        }
    }

    @Override
    public void nativeRefreshable_RefreshLocalOnly() {
        // we refresh the local only (if so requested)
        if (_dataProvider != null) {
            // Fetches only from local storage with no extra parameters; it neither updates the
            // synchronizer nor checks _pageIsDying.
            String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect,
                    VariablesPool.getInstance());
            _dataProvider.fetchData(dbSelectQuery, null, false);
        }
    }
}
