/*
 * Shows a browsable list of network computers and, on deeper pages, their shared folders, and
 * reports the folder the user picks. Each level is a new BrowseNetworkPage: the top level lists
 * computers, and clicking a row builds a child page for that computer or folder and hands it to
 * the virtual machine to display. Data comes from a main provider, plus an online search provider
 * at the top level; both deliver rows to dataAvailableFromProvider, which fills the list that the
 * adapter shows. The search box filters the list locally, and a search button on the adapter
 * queries the server for a computer name. createView must run before any refresh, because it
 * builds the adapter, views and providers that the other methods use.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.util.ArrayList;

import org.json.JSONException;

import timber.log.Timber;

/**
 * One instance is used per level of the hierarchy, and the isTopLevel flag chooses which data
 * source, columns and controls it uses.
 */
public class BrowseNetworkPage extends NativeApplicationPage {

    ////////////////////////// Members /////////////////////////////
    private boolean _pageIsDying;

    //Content Providers
    private DataProvider _dataProvider;
    /**
     * Only created at the top level, so on deeper pages it stays null and online searches do
     * nothing.
     */
    private DataProvider _onLineSearchDataProvider;
    /**
     * Created lazily before each fetch and reset to null once every registered source has
     * reported, so the next fetch starts a fresh count.
     */
    private ComponentRefreshSynchronizer _componentSynchronizer;
    private PageRefreshSynchronizer _pageRefreshSynchronizer;
    private String _dbStorageUri;
    private String _dbSelect;
    /**
     * While true, results of the online search are on screen, and rows from the main provider are
     * ignored so they do not replace them.
     */
    private boolean _onlineSearchHasBeenPerformed;
    /**
     * The text of the last online search. Typing that extends it keeps the search results, and
     * anything else restores the normal list.
     */
    private String _lastSearchText;
    private String _dataSourceURL;
    /**
     * Template for the online search. Config variables are resolved when the provider is created,
     * and ${PCNAME} is taken from the search text at search time.
     */
    String _onlineSearchDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB31_68&cgo.t=D0_2547_DB31&computerName=${PCNAME}";
    private String _dataMap;

    //Page Menus
    protected PageOptionsMenu _optionsMenu;

    //Content Views
    private ListView _networkListView;
    /**
     * Wraps _networkPlaces, the same list instance that dataAvailableFromProvider fills, so that
     * list must be changed in place and never replaced while the view exists.
     */
    private NetworkListAdapter _networkListAdapter;
    private EditText _filterText;

    //Progress indicators
    private ProgressIndicator _progressIndicator;

    //Data
    private ArrayList<ContentValues> _networkPlaces;

    /**
     * True only for the first page, which lists computers; child pages list the shares or folders
     * of _computerName under _parentPath.
     */
    private boolean _isTopLevel;
    private String _computerName;
    private String _parentPath;
    /**
     * Shared down the whole chain of child pages, so the page where the user finally picks a
     * folder reports to the handler that the first page was given.
     */
    private Handler _networkSharedFoldersEventHandler;
    /**
     * Page scope that the virtual machine returns to after a folder is picked; it is passed on
     * unchanged to every child page.
     */
    private String _onFolderSelectionReturnPage;

    //Listeners
    private TextWatcher _searchFilterTextWatcher = new SimpleTextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // After an online search, filtering either continues within the search results or, if
            // the text no longer extends the searched text, reloads the normal list first.
            if (_onlineSearchHasBeenPerformed)
            {
                // For example, after searching "SRV", typing "SRV0" keeps the search results,
                // while deleting to "SR" reloads the local list and clears the search state.
                if (!StringUtils.startsWith(s.toString(), _lastSearchText))
                {
                    // Reloads without the remote source, because only locally held data is needed
                    // to restore the list.
                    refreshPageContent(false);
                    _onlineSearchHasBeenPerformed=false;
                    _lastSearchText=null;
                }
                _networkListAdapter.getFilter().filter(s);
            }
            else
            {
                _networkListAdapter.getFilter().filter(s);
            }
        }
    };

    private AdapterView.OnItemClickListener _networkListClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id)
                {
                    // Ignores clicks after cleanUpIfPossible has released the activity and virtual
                    // machine.
                    if (!_pageIsDying)
                    {
                        //-- Close the keyboard ---
                        InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard before moving to the next page, so it does not
                        // stay open over the new page.
                        imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
                        //-------------------------

                        try
                        {
                            // Clicking on top level network place =>
                            // We are displaying the shared folders of this place
                            if (_isTopLevel)
                            {
                                // Rows at this level hold computers, so the child page gets the
                                // full computer name and an empty path, which makes it list that
                                // computer's shares.
                                ContentValues selectedNetworkPlace = _networkListAdapter.getItem(position);
                                // The child page is never top level, so it loads shares or folders
                                // rather than computers and gets no online search.
                                BrowseNetworkPage browseNetworkSharesPage = new BrowseNetworkPage("networkplaceshares",false,_networkSharedFoldersEventHandler);
                                browseNetworkSharesPage.setNetworkFolderInfo(selectedNetworkPlace.getAsString("PCFullName"),"");
                                browseNetworkSharesPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);
                                // The view has to be built and the providers set up before the
                                // virtual machine displays the page, because displaying it leads
                                // to onLoadFinished and a fetch.
                                browseNetworkSharesPage.createView(_hostActivity,null,_vm);
                                _vm.displayPage(browseNetworkSharesPage);
                            }
                            // Not top level network place =>
                            // We are displaying the child folders of the shared folder path we are in
                            else
                            {
                                // Rows here are shares or folders, so the child keeps the current
                                // computer and uses the row's ShareName as its whole parent path.
                                ContentValues selectedNetworkSharedFolder = _networkListAdapter.getItem(position);
                                BrowseNetworkPage browseNetworkSharedFolderPage = new BrowseNetworkPage("networkplaceshares",false,_networkSharedFoldersEventHandler);
                                browseNetworkSharedFolderPage.setNetworkFolderInfo(_computerName,selectedNetworkSharedFolder.getAsString("ShareName"));
                                browseNetworkSharedFolderPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);
                                browseNetworkSharedFolderPage.createView(_hostActivity,null,_vm);
                                _vm.displayPage(browseNetworkSharedFolderPage);
                            }


                        }
                        catch (Exception e)
                        {
                            // A failed navigation is only logged, and the user stays on the
                            // current page.
                            Timber.d("networklistlistener:"+e.getMessage());
                        }
                    }
                }
            };

    /**
     * Used by the select button, which is shown only on non-top-level pages, to report the folder
     * this page represents.
     */
    View.OnClickListener _selectNetworkSharedFolderButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if (_networkSharedFoldersEventHandler!=null)
            {
                // Sends message code 1 with the computer name and shared path. On a share page the
                // path is the share name; right under a computer it is empty.
                Message msg = _networkSharedFoldersEventHandler.obtainMessage(1);
                Bundle dataBundle=new Bundle();
                dataBundle.putSerializable("computername", _computerName);
                dataBundle.putSerializable("sharedpath", _parentPath);
                msg.setData(dataBundle);
                _networkSharedFoldersEventHandler.sendMessage(msg);
            }
            // Without a return page, the handler is notified but navigation stays where it is.
            if (_onFolderSelectionReturnPage!=null)
            {
                _vm.goBackToPageWithScope(_onFolderSelectionReturnPage);
            }

        }


    };

    /**
     * Wired into the adapter, which shows the search control in its rows; the top-level check
     * guards against calls on child pages.
     */
    private View.OnClickListener _searchOnlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Perform search on server only at the top level of the browse network page
            if (_isTopLevel)
            {
                //-- Close the keyboard ---
                InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
                //-------------------------

                _onlineSearchHasBeenPerformed=true;
                // The progress dialog is dismissed in dataAvailableFromProvider when the search
                // reply arrives.
                showSearchingOnlineProgressDialog();
                // Searches for what was last typed into the filter box, as the adapter recorded
                // it, rather than reading the EditText.
                CharSequence searchText=_networkListAdapter.getLastFilterPrefix();
                searchOnlineForNetworkPC(searchText);
            }
        }
    };

    //--Constructor------------------------------------------------------------------------------
    public BrowseNetworkPage(String id,boolean isTopLevel,Handler folderSelectionHandler)
    {
        // Chooses the data source and column map from isTopLevel. The top level uses a local
        // database table plus a remote source, and child pages use only the remote URL with ${PC}
        // and ${PATH} placeholders.
        super(id);
        _pageIsDying = false;
        _isTopLevel = isTopLevel;
        _networkSharedFoldersEventHandler=folderSelectionHandler;
        _pageRefreshSynchronizer=new PageRefreshSynchronizer();
        _networkPlaces = new ArrayList<>();
        _computerName="";
        _parentPath="";
        _onlineSearchHasBeenPerformed=false;

        if (_isTopLevel)
        {
            // Top-level data is kept in local storage and read back with _dbSelect, so a refresh
            // without the remote source still has rows to show.
            _dbStorageUri = "db:DBCgo/D0_2547_DB1";
            _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ order by PC Asc";
            _dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB1&cgo.fpo=1";
            _dataMap = "PC:PC,PCFullName:PCFullName";

        }
        else
        {
            // With no storage and no query, child pages depend on the remote URL alone for their
            // rows.
            _dbStorageUri=null;
            _dbSelect=null;
            _dataSourceURL="${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB4_7&computername=${PC}&parentpath=${PATH}";
            _dataMap = "ShareName:ShareName,ParentPath:ParentPath";
        }

    }

    ////////////////////////////Private methods///////////////////////////////////

    private void searchOnlineForNetworkPC(CharSequence searchText)
    {
        // Runs only at the top level, since no search provider is created on child pages.
        if (!_pageIsDying && _onLineSearchDataProvider != null)
        {
            //Tell the component synchronizer whether this provider supports differential updates
            boolean supportDifferential = _onLineSearchDataProvider instanceof LocalAndRemoteDataProvider ? false : true;

            if (_componentSynchronizer == null) {
                _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
            }

            _componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
            int numberOfProviders = 0;
            // The synchronizer expects this many answers before allSourcesFinished is true; false
            // counts suppliers without the remote data source.
            numberOfProviders = _onLineSearchDataProvider != null ? _onLineSearchDataProvider.getNumberOfRegisteredSuppliers(false) : 0;
            _componentSynchronizer.setNumberOfSources(getId(), numberOfProviders);

            if (_onLineSearchDataProvider != null) {
               String resolvedextraParameters = null;
                if (_onLineSearchDataProvider.hasExtraParameters()) {
                    ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                    // The search text is substituted for ${PCNAME} first, and the rest of the
                    // variables are then resolved from the global pool.
                    actionReplaceableItems.getStorageForOthers().put("${PCNAME}", searchText.toString());
                    // Recorded only when the provider has extra parameters, because that is the
                    // only case in which the search text is sent.
                    _lastSearchText=searchText.toString();
                    resolvedextraParameters = _onLineSearchDataProvider.getExtraParameters();
                    resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
                    resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());

                }

                // There is no database query, because search results come only from the server.
                _onLineSearchDataProvider.fetchData(null,resolvedextraParameters,false);
            }
        }
    }

    //--Page menu creation
    //-------------------------------------------------------------------------------------------
    protected void createPageMenus()
    {
        // Menu item ids start at 100 and are post-incremented, so any further items would take
        // 101, 102 and so on.
        int menuItemId=100;

        //Create options menu
        _optionsMenu = new PageOptionsMenu();

        //------Refresh page menu item
        OptionsMenuItem optionsitem = new OptionsMenuItem(menuItemId++, MenuItem.SHOW_AS_ACTION_NEVER, "Reload", "reloadNetworkFolders");
        // The refresh icon is resized for the current screen density before it is attached.
        optionsitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, this.getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(optionsitem);
    }

    /*------------------------------------------------------------------------------------------------------------
    Resolve an installed program action at runtime
    ------------------------------------------------------------------------------------------------------------*/
    @Override
    public CompiledAction resolveAction(String action)
    {
        if (!_pageIsDying)
        {
            // The match is case-insensitive and triggers a full reload that includes the remote
            // source. Null is always returned, so the caller gets no compiled action.
            if (StringUtils.equalsIgnoreCase(action, "reloadNetworkFolders")) {refresh();}

        }
        return null;
    }

    //--Progress Indicator Methods-------------------------------------------------------------------------------------------
    private void showSearchingOnlineProgressDialog()
    {
        // Dismissing any earlier dialog first means at most one progress indicator is ever
        // referenced by this page.
        dismissProgessDialog();
        _progressIndicator = new ProgressIndicator(_hostActivity);
        _progressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.SEARCHING_EMAIL_STATUS_ON_SERVER));
    }

    /*------------------------------------------------------------------------------------------------------------
     Dismisses any active progress dialog
    ------------------------------------------------------------------------------------------------------------*/
    private void dismissProgessDialog()
    {
        // Nulling the field after dismissal makes repeated calls harmless.
        if(_progressIndicator !=null)
        {
            _progressIndicator.dismiss();
            _progressIndicator =null;
        }
    }

    /*------------------------------------------------------------------------------------------------------------
    Invocation of this method by the virtual machine indicates that any active progress indicators should cease
    ------------------------------------------------------------------------------------------------------------*/
    @Override
    public void stopProgressIndicators()
    {
        dismissProgessDialog();
    }

    public void setNetworkFolderInfo(String computerName,String parentFolder)
    {
      _computerName=computerName;
      _parentPath=parentFolder;
    }

    public void setOnFolderSelectionReturnPage(String returnPageName)
    {
        _onFolderSelectionReturnPage=returnPageName;
    }

    //-- Data provider override methods -------------------------------------

    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data)
    {
        // Deliveries that arrive after cleanup are dropped, since the list and adapter have
        // already been released.
        if (!_pageIsDying)
        {
            //After an online search, data from the main provider is ignored so it does not replace the search results
            if (!_onlineSearchHasBeenPerformed || provider!=_dataProvider)
            {
                // Every accepted delivery counts as one finished source for this page's owner id.
                if (_componentSynchronizer != null) {
                    _componentSynchronizer.sourceFinished(provider.getOwner());

                }

                // If we have defined some components which should be synchronised...
                if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished())
                {
                    // Discarded once complete, so the next fetch creates a new synchronizer with
                    // fresh source counts.
                    _componentSynchronizer = null;
                }

                // Any reply that is accepted, even an empty one, ends the search progress dialog.
                dismissProgessDialog();

                // Remove any items that were previously added to the receiver.
                if (!_onlineSearchHasBeenPerformed)
                {
                    // In normal mode, every reply replaces the whole list, so an empty reply
                    // leaves the list empty.
                    _networkPlaces.clear();
                }

                //Process the records received
                if (data !=null && data.hasDataForInsertion())
                {
                    // In search mode, the old rows are cleared only when the reply has rows, so a
                    // search that finds nothing leaves the previous list in place.
                    if (data.hasDataForInsertion())
                    {
                        if (_onlineSearchHasBeenPerformed)
                        {
                            _networkPlaces.clear();
                        }
                        for (ContentValues dataItem : data.getDataForInsertion())
                        {
                            //Add network item
                            _networkPlaces.add(dataItem);
                        }

                    }

                }

                // Trigger UI update, also when a reply without records has cleared the list
                _networkListAdapter.notifyDataSetChanged();
                // Reapplies the current filter text so that newly loaded rows are filtered the
                // same way as what is typed in the box.
                _networkListAdapter.applyFilter();
            }
        }
    }

    @Override
    public void createView
            (
                    Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance

            ) throws JSONException, Exception
    {
        // Does nothing once the page is dying, so a page that has been cleaned up cannot be
        // rebuilt.
        if (!_pageIsDying)
        {


            _hostActivity = hostActivity;
            _vm = vmDataInstance;

            // The title shows whether this level lists computers or shared folders.
            if (_isTopLevel)
            {
                setTitle(_hostActivity.getString(R.string.NETWORK_PLACES_PAGE_TITLE));
            }
            else
            {
                setTitle(_hostActivity.getString(R.string.NETWORK_SHARED_FOLDER_PAGE_TITLE));
            }

            //Create and set the page view
            LayoutInflater inflater = hostActivity.getLayoutInflater();
            _pageView = inflater.inflate(R.layout.native_page_shared_filesandfolders_networklist, null);
            _pageView.setBackgroundColor(Color.TRANSPARENT);

            //Network Folder Path Line
            TextView networkFolderPathView = (TextView)_pageView.findViewById(R.id.networkFoldersPathLine);
            if (_isTopLevel)
            {
                networkFolderPathView.setVisibility(View.GONE);
            }
            else
            {
                // An empty path means this page lists a computer's shares, so only the computer
                // name is shown.
                if (_parentPath.length()==0)
                {
                    networkFolderPathView.setText(_computerName);
                }
                else
                {
                    // This builds a UNC-style path: computer "SRV01" with path "\Docs" is shown as
                    // "\\SRV01\Docs", because the Java literal "\\\\" yields two backslashes.
                    networkFolderPathView.setText(String.format("\\\\%s%s",_computerName,_parentPath));
                }
                networkFolderPathView.setVisibility(View.VISIBLE);
                // Selecting the view allows a long path to scroll, for example as a marquee, if
                // the layout enables that.
                networkFolderPathView.setSelected(true);

            }

            //Empty view
            TextView networkPlacesEmptyView = (TextView)_pageView.findViewById(R.id.networkEmptyView);

            //Network List View
            _networkListView = (ListView)_pageView.findViewById(R.id.networkList);

            //Create the ListView network list adapter with the list of network places
            _networkListAdapter = new NetworkListAdapter(_hostActivity, R.layout.native_page_filesandfolders_network_list_row, _networkPlaces,_isTopLevel,_searchOnlineClickListener);

            //Bind the network list adapter to the listview
            _networkListView.setAdapter(_networkListAdapter);

            //Bind the empty view to the listview
            _networkListView.setEmptyView(networkPlacesEmptyView);

            //Bind the network list click listener
            _networkListView.setOnItemClickListener(_networkListClickListener);

            // Top search box
            _filterText = (EditText)_pageView.findViewById(R.id.search_box);
            // The filter is applied as each character is typed; see _searchFilterTextWatcher for
            // how this interacts with online search.
            _filterText.addTextChangedListener(_searchFilterTextWatcher);

            // Select shared folder top line
            LinearLayout selectNetworkSharedFolderGroup = (LinearLayout)_pageView.findViewById(R.id.selectNetworkSharedFolderGroup);
            // The select-folder bar appears only below the top level, because a computer list has
            // no folder to pick.
            if (!_isTopLevel)
            {
                selectNetworkSharedFolderGroup.setVisibility(View.VISIBLE);
            }

            // Select shared folder button
            Button selectNetworkSharedFolderButton = (Button)_pageView.findViewById(R.id.selectNetworkSharedFolderButton);
            // The button is wired on every page, but at the top level its group is only visible if
            // the layout shows it by default.
            selectNetworkSharedFolderButton.setOnClickListener(_selectNetworkSharedFolderButtonClickListener);

            //Create Page Menus
            createPageMenus();

            //Initialise the content providers
            this.initialiseContentProviders();

            //Initialise if necessary the search online provider
            this.initialiseSearchOnlineProvider();

        }
    }

    /*------------------------------------------------------------------------------------------------------------
    Initialise the content providers
    ------------------------------------------------------------------------------------------------------------*/
    private void initialiseContentProviders()
    {
        //Initialise the provider
        // Substitue the variables in the datasource url
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL, VariablesPool.getInstance());
        // On child pages _dbStorageUri is null, so the factory gets a remote URL and no local
        // storage.
        _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _dbStorageUri);
        // If the factory returns null, _dataProvider stays null and refreshPageContent does
        // nothing, so the list stays empty.
        if (_dataProvider != null) {
            _dataProvider.setOwner(this.getId());
            _dataProvider.registerConsumer(this);
            // create a mapper
            DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri, _dataMap);
            // The mapper maps each server column to a column of the same name, for example PC to
            // PC or ShareName to ShareName.
            _dataProvider.registerMapper(datamapper);
        }
    }

    /*------------------------------------------------------------------------------------------------------------
    Initialise the search on line provider if required
    ------------------------------------------------------------------------------------------------------------*/
    private void initialiseSearchOnlineProvider()
    {
        if (_isTopLevel)
        {
            // Config variables are resolved now. The search provider has no storage, so results
            // only live in _networkPlaces.
            _onLineSearchDataProvider = DataProviderFactory.createProvider(VariableResolver.getInstance().resolveVariables(_onlineSearchDataSourceURL, VariablesPool.getInstance()),null);
            if (_onLineSearchDataProvider != null) {
                // Uses the same owner id as the main provider, so synchronizer bookkeeping for
                // both is kept under this page's id.
                _onLineSearchDataProvider.setOwner(this.getId());
                _onLineSearchDataProvider.registerConsumer(this);
            }
        }
    }

    @Override
    public void refresh()
    {
        // A user-driven refresh includes the remote data source, whereas loading and returning to
        // the page use local data only.
        refreshPageContent(true);
    }

    /*------------------------------------------------------------------------------------------------------------
    This method is invoked by the virtual machine when some other operation needs to access the optionsmenu of
    this page so as to add menu item entries
    -------------------------------------------------------------------------------------------------------------*/
    @Override
    public PageOptionsMenu getOptionsMenu()
    {
        // Null until createView has run createPageMenus.
        return _optionsMenu;
    }

    /*------------------------------------------------------------------------------------------------------------
    Any cleanup operations that need to take place prior to destruction of the page should take place in this
    method.
    -------------------------------------------------------------------------------------------------------------*/
    @Override
    public void cleanUpIfPossible()
    {
        // Set first, so that provider callbacks and clicks arriving during or after cleanup are
        // ignored.
        _pageIsDying=true;
        _hostActivity = null;
        _vm = null;
        _pageView = null;
        if(_networkPlaces !=null)
        {
            _networkPlaces.clear();
        }
        // Releasing the list, adapter and synchronizer lets the page and its views be garbage
        // collected.
        _networkPlaces = null;
        _networkListAdapter = null;
        _pageRefreshSynchronizer = null;
    }


    @Override
    public void onLoadFinished()
    {
        // The first load reads without the remote source; remote data arrives only through
        // refresh.
        this.refreshPageContent(false);
    }

    @Override
    public void onReturnToPage()
    {
        // Skipping the reload keeps online search results on screen when the user comes back from
        // a child page.
        if (!_onlineSearchHasBeenPerformed)
        {
            this.refreshPageContent(false);
        }
    }

    /**
     * When includeRdatasource is true, the remote source is fetched too, and the synchronizer is
     * told to expect its reply as well.
     */
    private void refreshPageContent(boolean includeRdatasource) {
        if (!_pageIsDying && _dataProvider != null) {
            //Tell the component synchronizer whether this provider supports differential updates
            boolean supportDifferential = _dataProvider instanceof LocalAndRemoteDataProvider ? false : true;

            if (_componentSynchronizer == null) {
                _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
            }

            _componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
            int numberOfProviders = 0;
            numberOfProviders = _dataProvider != null ? _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0;
            _componentSynchronizer.setNumberOfSources(getId(), numberOfProviders);

            if (_dataProvider != null) {
                // Substitue the variables in the query
                String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
                String resolvedextraParameters = null;

                if (_dataProvider.hasExtraParameters()) {
                    resolvedextraParameters = _dataProvider.getExtraParameters();
                    // Only child pages have ${PC} and ${PATH} in their URL. For example, computer
                    // "SRV01" and path "\Docs" fill computername and parentpath.
                    if (!_isTopLevel)
                    {
                        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                        actionReplaceableItems.getStorageForOthers().put("${PC}", _computerName);
                        actionReplaceableItems.getStorageForOthers().put("${PATH}", _parentPath);
                        resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
                    }
                    // Placeholders for this page are replaced first, and the remaining config
                    // variables are then resolved from the global pool.
                    resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());

                }

                // Results come back through dataAvailableFromProvider, where they replace the list
                // unless an online search is active.
                _dataProvider.fetchData(dbSelectQuery,resolvedextraParameters,includeRdatasource);
            }
        }
    }
}
