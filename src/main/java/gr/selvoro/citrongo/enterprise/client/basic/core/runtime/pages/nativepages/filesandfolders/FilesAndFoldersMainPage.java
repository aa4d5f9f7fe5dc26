/*
 * Shows a list of folder shortcuts and opens the page or wrapper activity that matches the tapped
 * entry. When operating on the cloud, a DataProvider is built from the configured URL and storage
 * URI in onViewCreated. dataAvailableFromProvider then rebuilds _availableFolders as a static "My
 * Documents" entry followed by the subscription rows. Off the cloud, static typed shortcuts are
 * appended once by refreshPageContent(). onViewCreated must run before any refresh because it
 * creates the adapter. cleanUpIfPossible sets _pageIsDying, which makes later callbacks, clicks
 * and refreshes return early.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.LocalFoldersContentsPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.SharedFoldersContentsPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.SharedFoldersMainPageWrapActivity;

import java.util.ArrayList;

import timber.log.Timber;

public class FilesAndFoldersMainPage extends NativeListPage {
	
	/**
	 * Built in createPageMenus and handed out by getOptionsMenu; stays null until onViewCreated
	 * has run.
	 */
	private PageOptionsMenu _optionsMenu;
	
	/**
	 * Only created on the cloud, and may stay null if the factory returns null;
	 * refreshPageContent(boolean) returns at once while it is null.
	 */
	private DataProvider _dataProvider; 
	/**
	 * Created by a non-wrapped cloud refresh with the number of sources to wait for;
	 * dataAvailableFromProvider reports each finished source and drops it once all are done, so
	 * the next refresh builds a fresh one.
	 */
	private ComponentRefreshSynchronizer _componentSynchronizer;
    /**
     * Kept after registration with the VM so cleanUpIfPossible can unregister the same instance.
     */
    private LiveRefreshInfo _refreshInfo;
	
	private String _dbStorageUri = "db:DBCgo/D0_2547_DB0";
	/**
	 * Resolved through resolveDbQuery on every fetch, not once, so the current VariablesPool
	 * values apply each time.
	 */
	private String _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^"; 	 
	/**
	 * The ${...} placeholders are resolved once, in initialiseContentProviders, before the
	 * provider is created.
	 */
	private String _dataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB0_2";
	/**
	 * Comma-separated colon pairs handed with the storage URI to DataMapperFactory to build the
	 * provider's mapper.
	 */
	private String _dataMap = "subscriptionid:subscriptionid,subscriptionname:subscriptionname,subscriptionpath:subscriptionpath,isactive:isactive"; 
	 
	
	/**
	 * Read at click time and forwarded to every page or activity opened, so a change affects only
	 * pages opened afterwards.
	 */
	private boolean _useSingleSelectionMode = false;
	/**
	 * Indexes match list positions; openShortcutPage relies on that. It is changed in place and
	 * then the adapter is notified, and it is set to null by cleanUpIfPossible.
	 */
	private ArrayList<ContentValues> _availableFolders= new ArrayList<ContentValues>();
	private FilesAndFoldesListAdapter _filesAndFoldersListAdapter;
	private boolean _pageIsDying = false;
	/**
	 * Lets refreshPageContent() add the static shortcuts only once; without it each onReturnToPage
	 * would append another copy of them.
	 */
	private boolean _requiresReloading = true;
	/**
	 * None means plain browsing; any other value adds the caller's handler to opened pages and
	 * removes all options menu items.
	 */
	private SharedFoldersMainPage.SelectionMode _selectionMode = SharedFoldersMainPage.SelectionMode.None;
	private Handler _callerEventHandler=null;
	private String _onFolderSelectionReturnPage=null;
	/**
	 * Only exists on the cloud; passed into each new ComponentRefreshSynchronizer, so off the
	 * cloud they receive null.
	 */
	private PageRefreshSynchronizer _pageRefreshSynchronizer;
	
	public FilesAndFoldersMainPage(String id) {
		super(id);
		
		_useSingleSelectionMode = false;

		if(SessionData.getInstance().isOperatingOnCloud()){
			_pageRefreshSynchronizer = new PageRefreshSynchronizer();
		}
	}
	
	// Page opened by a caller for folder selection; the handler is passed on to the opened pages
	public FilesAndFoldersMainPage(String id,SharedFoldersMainPage.SelectionMode selectionMode,Handler callerEventHandler){
		this(id);
		// Set after this(id), so the base constructor always runs with the default None mode and a
		// null handler.
		this._selectionMode=selectionMode;
		this._callerEventHandler=callerEventHandler;
	}

	
	public void enableSingleSelectionMode(boolean enable){
		_useSingleSelectionMode = enable;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is used directly as the index into _availableFolders.
		openShortcutPage(position);
	}

	private void openShortcutPage(int position){
		try{
			// After cleanup the list is null, and out-of-range positions are ignored; for example,
			// with three entries position 3 returns here.
			if(_pageIsDying == true || _availableFolders==null || _availableFolders.size() <=0 || position >= _availableFolders.size()){ return;}
			
			ContentValues selectedFolder = _filesAndFoldersListAdapter.getItem(position);
			String type = selectedFolder.getAsString("type");
			
			// On the cloud only provider rows lack a "type" value, because the static "My
			// Documents" entry is typed "localfiles". Untyped rows therefore open a subscription's
			// contents, and typed ones fall to the switch below.
			if(SessionData.getInstance().isOperatingOnCloud() && type==null){
				SharedFoldersContentsPage shortcutContentsPage=null;
				// Only these four modes carry the caller's handler and return page; any other mode
				// opens a plain browsing page with neither.
				if(_selectionMode==SharedFoldersMainPage.SelectionMode.CopyPaste || _selectionMode==SharedFoldersMainPage.SelectionMode.Move || _selectionMode==SharedFoldersMainPage.SelectionMode.Attach || _selectionMode==SharedFoldersMainPage.SelectionMode.Select) {
					// Open a shortcut page wih shared folder contents
					if(isUsedInActivityWrapper() && _selectionMode==SharedFoldersMainPage.SelectionMode.Attach){
						// When wrapped and attaching, the selected row travels as
						// "shortcutdetails" to an activity started for result with request code
						// 1024. shortcutContentsPage stays null, so nothing is displayed through
						// the VM.
						Intent intent = new Intent(this.getWrapperActivityInstance(), SharedFoldersContentsPageWrapActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("launchedforattachmentselection", true);
						intent.putExtra("istoplevel", true);
						intent.putExtra("accessonlylocal", false);
						intent.putExtra("shortcutdetails", selectedFolder);
						this.getWrapperActivityInstance().startActivityForResult(intent, 1024);
					}else{
						shortcutContentsPage = new SharedFoldersContentsPage("shortcutcontentsforcopy",true,false,_selectionMode,_callerEventHandler);
						shortcutContentsPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);
					}
				}
				else{
					// Open a shortcut page wih shared folder contents
					shortcutContentsPage = new SharedFoldersContentsPage("shortcutcontents",true,false,SharedFoldersMainPage.SelectionMode.None,null);
				}

				// Null only on the wrapped Attach route handled above.
				if(shortcutContentsPage != null){
					shortcutContentsPage.setShortcutDetails(selectedFolder);
					// The view is created with this page's activity and VM before the VM displays
					// the page.
					shortcutContentsPage.createView(this._hostActivity,null,this._vm);
					this._vm.displayPage(shortcutContentsPage);
				}

			}
			else {
				Timber.d("[ZIP] Open shortcut " + type); 

				// Types are compared ignoring case; a type not listed here leaves the tap without
				// effect.
				if(StringUtils.equalsIgnoreCase(type,"sharedfolders")){ openSharedFoldersPage(); }
				else if(StringUtils.equalsIgnoreCase(type,"cloudfolders")){ openCloudFoldersPage(); }
				else if(StringUtils.equalsIgnoreCase(type,"localfiles")){ openLocalFilesPage(); }
				else if(StringUtils.equalsIgnoreCase(type,"externalfolders")){ openLocalStorageFoldersPage();}
			}
			
		}
		catch(Exception ex){
			// Any exception is logged and swallowed, so a failed open just leaves this page in
			// place.
			Timber.d("openshortcut" + ex.getMessage());
		}
	}
	
	/**
	 * Goes to the same destination with the same extras and arguments as openSharedFoldersPage.
	 */
	private void openCloudFoldersPage(){
		try{
			if(_pageIsDying == true){ return;}

			// Open the shared folders main page
            if(isUsedInActivityWrapper()){
                // Wrapped route: the shared folders main activity is started for result with
                // request code 1024 and the single-selection flag.
                Intent intent = new Intent(this.getWrapperActivityInstance(), SharedFoldersMainPageWrapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("launchedforattachmentselection", true);
                intent.putExtra("usesingleselectionmode", _useSingleSelectionMode);
                this.getWrapperActivityInstance().startActivityForResult(intent, 1024);
            }
            else{

                // In-VM route: the selection mode, caller handler and return page are forwarded to
                // the new page before it is displayed.
                SharedFoldersMainPage shortcutPage = new SharedFoldersMainPage("sharedfolderspage", _selectionMode, _callerEventHandler);
                shortcutPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);

                shortcutPage.enableSingleSelectionMode(_useSingleSelectionMode);
                shortcutPage.createView(this._hostActivity, null, this._vm);
                this._vm.displayPage(shortcutPage);
			}

			
		}
		catch(Exception ex){
			Timber.d("openSharedFolder " + ex.getMessage());
		}
	}

	/**
	 * Reached for the "sharedfolders" entry, which only the off-cloud, non-standalone refresh
	 * adds.
	 */
	private void openSharedFoldersPage(){
		try{
			if(_pageIsDying == true){ return;}
			
			if(isUsedInActivityWrapper()){
				Intent intent = new Intent(this.getWrapperActivityInstance(), SharedFoldersMainPageWrapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("launchedforattachmentselection", true);
				intent.putExtra("usesingleselectionmode", _useSingleSelectionMode);
				this.getWrapperActivityInstance().startActivityForResult(intent, 1024);
			}
			else{

				SharedFoldersMainPage shortcutPage = new SharedFoldersMainPage("sharedfolderspage", _selectionMode, _callerEventHandler);
				shortcutPage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);

				shortcutPage.enableSingleSelectionMode(_useSingleSelectionMode);
				shortcutPage.createView(this._hostActivity, null, this._vm);
				this._vm.displayPage(shortcutPage);
			}
		
		}
		catch(Exception ex){
			Timber.d("openSharedFolder " + ex.getMessage());
		}
	}
	

	private void openLocalFilesPage(){
		try{
			if(_pageIsDying == true){ return;}
			// Open a local files shortcut page

			if(isUsedInActivityWrapper()){
				// The wrapped activity receives only the selection flags; the selection mode and
				// return page are not put into the intent.
				Intent intent = new Intent(this.getWrapperActivityInstance(), LocalFoldersContentsPageWrapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("launchedforattachmentselection", true);
				intent.putExtra("usesingleselectionmode", _useSingleSelectionMode);
				this.getWrapperActivityInstance().startActivityForResult(intent, 1024);
			}
			else{
				LocalFoldersContentsPage localStoragePage;
				// CopyPaste and Move differ from the other modes only in the page id; both
				// branches pass the same remaining arguments.
				if(_selectionMode==SharedFoldersMainPage.SelectionMode.CopyPaste || _selectionMode == SharedFoldersMainPage.SelectionMode.Move) {
					localStoragePage = new LocalFoldersContentsPage("localfolderspageforcopy", true, false, _selectionMode, _callerEventHandler);
					localStoragePage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);

				}
				else{
					localStoragePage = new LocalFoldersContentsPage("localfolderspage", true, false, _selectionMode, _callerEventHandler);
					localStoragePage.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);

				}
				localStoragePage.setSingleSelectionMode(_useSingleSelectionMode);
				localStoragePage.createView(this._hostActivity, null, this._vm);
				this._vm.displayPage(localStoragePage);
			}
		}
		catch(Exception ex){
			Timber.d("openlocalfiles:" + ex.getMessage());
		}
	}

	private void openLocalStorageFoldersPage(){

	}

	/**
	 * Forwarded to each page opened through the VM; the intents used for wrapped activities do not
	 * carry it.
	 */
	public void setOnFolderSelectionReturnPage(String returnPage) {
		_onFolderSelectionReturnPage=returnPage;


	}

    @Override
    public boolean backPressed(){
        // When wrapped, the activity finishes with RESULT_CANCELED and a "backpressed" extra, and
        // the press always counts as handled.
        boolean handled = true;
        if(isUsedInActivityWrapper()){
            Intent data = new Intent();
            data.putExtra("backpressed",true);
            getWrapperActivityInstance().setResult(Activity.RESULT_CANCELED,data);
            this.getWrapperActivityInstance().finish();
        }
        else {
            handled = super.backPressed();
        }

        return  handled;

    }

	@Override
	public void dataAvailableFromProvider(DataProvider provider,DataBunch data) {
		if(_pageIsDying == false){
            if(isUsedInActivityWrapper()){
                // Hides the progress bar that refreshPageContent(boolean) showed for the wrapped
                // case.
                getWrapperActivityInstance().hideProgressBar();
            }
            else {
                if (_componentSynchronizer != null) {
                    // Sources are reported by owner id, which initialiseContentProviders set to
                    // this page's id.
                    _componentSynchronizer.sourceFinished(provider.getOwner());
                }
                if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished()) {
                    _componentSynchronizer = null;
                }
            }
			
			if(data!= null && data.hasDataForInsertion()){
				// The first row decides how the bunch is handled. A row with a "Boolean" column is
				// a domain check: a value other than 1 shows a toast and leaves the list
				// unchanged.
				ContentValues domainCheckDataItem = data.getDataForInsertion().get(0);
				if(domainCheckDataItem.containsKey("Boolean")){
					if(domainCheckDataItem.getAsInteger("Boolean")!=1){
						Toast.makeText(_hostActivity,"You are not a valid domain user", Toast.LENGTH_LONG).show();
					}
				}
				else{
					if(data.hasDataForInsertion()){
						// The list is rebuilt from scratch on each delivery. For example, rows
						// with subscriptionid LocalFiles, A and B become [My Documents, A, B],
						// because the LocalFiles row is dropped (case-insensitively) in favour of
						// the static entry.
						_availableFolders.clear();

						// Static local files shortcut followed by the cloud subscriptions
						ContentValues localfolders = new ContentValues();
						localfolders.put("type", "localfiles");
						localfolders.put("name", "My Documents");
						_availableFolders.add(localfolders);

						for (ContentValues dataItem:data.getDataForInsertion())
						{
							if(!StringUtils.equalsIgnoreCase(dataItem.getAsString("subscriptionid"), "LocalFiles")) {
								_availableFolders.add(dataItem);
							}
						}
					}
					_filesAndFoldersListAdapter.notifyDataSetChanged();
				}
			}

			// The list is marked shown even with no data, so the empty text can appear instead of
			// the progress indicator.
			setListShown(true);
		}
	}

    @SuppressLint("InflateParams")
	@Override
	public View onCreateView (LayoutInflater inflater) throws Exception{
		return inflater.inflate(R.layout.native_page_fileandfolders_main_page,null);
	}


	@Override
	protected void onViewCreated(Activity activity,String pageDescription,VirtualMachineExecutionContext vm) throws Exception {
		// Skipped after cleanup, so a page that is being torn down never rebinds an activity or
		// VM.
		if(_pageIsDying == false){
			this._hostActivity = activity;
			this._vm = vm;

			setTitle(_hostActivity.getString(R.string.FILEANDFOLDERS_MAIN_PAGE_TITLE));

			// The adapter is given _availableFolders, which later refreshes change in place before
			// notifying it.
			_filesAndFoldersListAdapter = new FilesAndFoldesListAdapter(_hostActivity, _availableFolders);
			setListAdapter(_filesAndFoldersListAdapter);
			setEmptyText(R.string.empty_list_files_folders);
			// The list starts empty, so it stays hidden until a refresh shows it.
			setListShown(_filesAndFoldersListAdapter.getCount() > 0);
			
			createPageMenus();
			
			if(SessionData.getInstance().isOperatingOnCloud()){
				// The provider must exist first, since push registration reads its local storage
				// path.
				initialiseContentProviders();
				registerForLiveUpdatesFromPush();
			}		
		}
	}
	
	@Override
	public void refresh(){
		if(SessionData.getInstance().isOperatingOnCloud()){
			// A manual refresh also fetches from the remote source, while load and return-to-page
			// use only the local source.
			refreshPageContent(true);
		}
		else{
			refreshPageContent();
		}
	}

	@Override
	public CompiledAction resolveAction(String action){
		if(_pageIsDying == false){
			// These strings are the actions attached to the menu items in createPageMenus; the
			// method always returns null.
			if(StringUtils.equalsIgnoreCase(action,"refreshshortcuts")){
				refresh();
			}
			else if(StringUtils.equalsIgnoreCase(action,"returntohome")){
				_vm.returnToHomeScreen();
			}
		}
		
		return null;
	}

	@Override
	public PageOptionsMenu getOptionsMenu() { return _optionsMenu; }

	@Override
	public void cleanUpIfPossible(){
		// Set first, so that provider callbacks or clicks arriving during or after teardown return
		// early.
		_pageIsDying = true;
		
		if(SessionData.getInstance().isOperatingOnCloud()){
			// Runs before _vm is cleared, because unregistering goes through the VM.
			unRegisterFromPushLiveUpdates();

			if(_refreshInfo!=null){
				_refreshInfo = null;
			}
		}
		
		this._hostActivity = null;
		this._vm = null;
		this._pageView = null;
		
		_availableFolders.clear();
		_availableFolders = null;

		_filesAndFoldersListAdapter = null;
	}
	
	@Override
	public void onLoadFinished() {
		if(SessionData.getInstance().isOperatingOnCloud()){
			refreshPageContent(false);
		}
		else{
			refreshPageContent();
		}
	}

	@Override
	public void onReturnToPage() {
        if(SessionData.getInstance().isOperatingOnCloud()){
			refreshPageContent(false);
		} else{
			refreshPageContent();
		}
	}
	
	private void createPageMenus(){
		_optionsMenu = new PageOptionsMenu();
		
		// On the cloud Reload gets id 100 and Home gets 101; off the cloud Home gets 100.
		int menuItemId = 100;

		if(SessionData.getInstance().isOperatingOnCloud()){
			_optionsMenu = new PageOptionsMenu();
			// Any selection mode other than None returns here, so neither Reload nor Home is
			// added.
			if(_selectionMode != SharedFoldersMainPage.SelectionMode.None) {
				// No menu items while the page is used for a selection
				return;
			}

			OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId,0,"Reload","refreshshortcuts");
			reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,R.drawable.ic_action_refresh,getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(reloadMenuitem);
			
			menuItemId++;
		}

		OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId,0,_hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION),"returntohome");
		returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(returnToHomeMenuitem);
			
		menuItemId++;
		
	}
	
	private void refreshPageContent(){
		// Runs only once per page instance because the flag is cleared here and never set again.
		if(_pageIsDying == true || _requiresReloading == false){ return; }
		_requiresReloading = false;
		
		// Static shortcuts when not operating on cloud
		if(SessionData.getInstance().isOperatingOnCloud() == false && CompilationConfiguration.getInstance().isStandalone() == false) {
			ContentValues sharedfolders = new ContentValues();
			sharedfolders.put("type", "sharedfolders");
			sharedfolders.put("name", "Shared folders");
			_availableFolders.add(sharedfolders);
		}

		ContentValues localfolders = new ContentValues();
		localfolders.put("type", "localfiles");
		localfolders.put("name", "My Documents");
		_availableFolders.add(localfolders);

		_filesAndFoldersListAdapter.notifyDataSetChanged();

		setListShown(true);
	}

	
	private void initialiseContentProviders(){
		//resolving possible dynamic parameters
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL, VariablesPool.getInstance());
		
		// The factory may return null, and the page then gets no cloud data and no push
		// registration.
		_dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL,_dbStorageUri);
		if(_dataProvider != null){
			// The owner id is what dataAvailableFromProvider reports to the synchronizer when a
			// source finishes.
			_dataProvider.setOwner(getId());
			_dataProvider.registerConsumer(this);
			
			DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri,_dataMap);
			_dataProvider.registerMapper(datamapper);
		}
	}
	
	private void registerForLiveUpdatesFromPush(){
		if(_dataProvider != null){
			String localStoragePath = _dataProvider.getLocalStoragePath();
			// Without a local storage path no live-refresh item is registered, and cleanup then
			// has nothing to unregister.
			if(localStoragePath != null){
				_refreshInfo = new LiveRefreshInfo(this.getId(), this.getId(), localStoragePath);
				_vm.registerLiveRefreshItem(_refreshInfo);
			}
		}
	}
	private void unRegisterFromPushLiveUpdates(){
		if(_refreshInfo != null){
			_vm.unRegisterLiveRefreshItem(_refreshInfo);
		}
	}
	
	private void refreshPageContent(boolean includeRdatasource){
		if(_pageIsDying == true || _dataProvider== null) { return; }

		if(isUsedInActivityWrapper()) {
            // The wrapped case only shows a progress bar and skips the synchronizer bookkeeping.
            getWrapperActivityInstance().showProgressBar();
        }
        else {
            //differential refresh is not supported for local and remote data providers
            boolean supportDifferential = true;
            // Differential refresh is turned off for LocalAndRemoteDataProvider instances.
            if (_dataProvider instanceof LocalAndRemoteDataProvider) {
                supportDifferential = false;
            }

            //creating the component synchronizer in case it could be disposed on multiple datasources release
            if (_componentSynchronizer == null) {
                _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
            }
            _componentSynchronizer.setSupportsDifferential(this.getId(), supportDifferential);

            int numberOfSources = 0;
            if (_dataProvider != null) {
                // The count depends on includeRdatasource, so the synchronizer waits for that many
                // sourceFinished calls before it is dropped.
                numberOfSources = _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource);
            }

            _componentSynchronizer.setNumberOfSources(getId(), numberOfSources);
        }
		if(_dataProvider != null){
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
	
			String resolvedextraParameters = null;
			// Extra parameters are resolved against the variables pool only when the provider
			// declares some; otherwise null is passed.
			if(_dataProvider.hasExtraParameters()){ 
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(),VariablesPool.getInstance());
			}
			_dataProvider.fetchData(dbSelectQuery, resolvedextraParameters,includeRdatasource);
		}
	}
	
	@Override
	public void nativeRefreshable_RefreshLocalOnly(){
		//reload from the local source only, not from remote
		if(_dataProvider != null){
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
			// Fetches local data only, with no extra parameters, no progress bar and no
			// synchronizer setup.
			_dataProvider.fetchData(dbSelectQuery, null, false);
		}
	}
}
