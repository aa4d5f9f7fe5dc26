/*
 * Turns a page name into a ready ApplicationPage for the host activity. Some names map to native
 * page classes; every other name is looked up as a JSON description and built by the page factory.
 * A description comes from an in-memory map, from bundled raw resources for the built-in settings,
 * security and pending pages, or from the application pages table in the database. Boolean fields
 * decide which names go native. A native name that has no page object is opened as its own
 * activity through the open-page method instead. createIrisPagesCache also reads the reply-email
 * page to set the session's email signature.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo.RTMCGOOpenPage;
import android.app.Activity;
import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.camera.CameraPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailFolderListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TasksMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.uploadview.FileUploadProgressPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class IrisApplicationDescriptor {

	/**
	 * Taken from the VirtualMachine at construction. It is passed to every page's createView and
	 * to the open-page call.
	 */
	private VirtualMachineExecutionContext _vmDataInstance;
	private String _startupPageName;
	/**
	 * Maps a page id to its description. It is filled only when pages are cached in advance;
	 * otherwise it stays empty and every lookup goes to the raw resources or the database.
	 */
	private HashMap<String, String> _pagesCache;
	/**
	 * Used as the context for reading raw resources and as the activity each page view is created
	 * in.
	 */
	private Activity _hostActivity;

    /**
     * Picks which name table isNativePage and getNativeApplicationPage check: the first one when
     * true, the second one when false.
     */
    private boolean _replaceIRISAppsWithNative = true; // Toggle for replacing iris with native
    /**
     * When true, isNativePage answers false for every name, so every page goes through the
     * description path.
     */
    private boolean _useOnlyIRISAppsIgnoreNative_UseThisForTestingIris = false;
    /**
     * Decides whether createIrisPagesCache copies every page into the map or reads only the
     * reply-email page. It also decides whether getPageDescription serves the built-in pages from
     * raw resources.
     */
    private boolean _cachePagesInMemoryInAdvance = false;
    private boolean _useNativePendingItemsPage = true; // Toggle for replacing iris pending items page with native
    private boolean _useNativeSettingsPage = true; // Toggle for replacing iris settings page with native
    /**
     * While false, isNativePage rejects the security settings page, so it is served as a
     * description.
     */
    private boolean _useNativeSecuritySettingsPage = false;

	public IrisApplicationDescriptor(Activity hostActivity){
		_hostActivity = hostActivity;
		_vmDataInstance = VirtualMachine.getVMExecutionContext();
		_pagesCache = new HashMap<String, String>();
	}

	/**
	 * With advance caching, every row of the pages table is copied into the map. Then the built-in
	 * pages that are not native are added from raw resources, and the embedded web page gets a
	 * placeholder. Without advance caching, only the reply-email page is read. Either way, that
	 * page's description sets the session's email signature.
	 */
	public void createIrisPagesCache(){
		DBStorage dbStorage = DBStorage.getInstance();

		if(_cachePagesInMemoryInAdvance){
			
			String selectQuery = dbStorage.ApplicationPagesTable.getSelectAllPagesStatement();
			List<ContentValues> pageDescriptor = dbStorage.select(dbStorage.ApplicationPagesTable, selectQuery, null);
			
			// An empty table returns before the built-in pages are added. With advance caching on,
			// getPageDescription then looks for them only in the database.
			if(pageDescriptor.size() == 0){
				return;
			}
			
			for(ContentValues pageInfo : pageDescriptor){
				_pagesCache.put(pageInfo.getAsString("_pageid"), pageInfo.getAsString("_descriptor"));
				if (StringUtils.equalsIgnoreCase("ReplyEmail_11499_",pageInfo.getAsString("_pageid")) ) {
					// The signature is the text between the value marker of the field with
					// cgo.order 30 and the body placeholder. When that text is not found, the
					// field with order 42 is tried. Escaped line-break sequences then become real
					// line breaks.
					String emailsignature = StringUtils.substringBetween(pageInfo.getAsString("_descriptor"),"\"cgo.order\":\"30\",\"value\":\"","${DATA:_BodyText}\",\"class\":\"input\"");
					if (emailsignature == null) emailsignature = StringUtils.substringBetween(pageInfo.getAsString("_descriptor"),"\"cgo.order\":\"42\",\"value\":\"","${DATA:_BodyText}\",\"class\":\"input\"");
					SessionData.getInstance().setEmailSignature(StringUtils.replace(emailsignature, "\\\\n", "\n"));
				}
			}
				 
			if(!_useNativeSettingsPage){
				String settingsPage = loadSettingsPage();
				_pagesCache.put("CGO.Settings", settingsPage);
			}
		
			if(!_useNativeSecuritySettingsPage){
				String securitySettingsPage = loadSecuritySettingsPage();
				_pagesCache.put("CGO.Settings.Security.Page1", securitySettingsPage);
			}
			
			if(!_useNativePendingItemsPage){
				String pendingItemsPage = loadPendingQueueItemsPage();				
				_pagesCache.put("CGO.PendingActions", pendingItemsPage);
			}

			// The embedded web page has no stored description, so this placeholder lets its lookup
			// succeed.
			_pagesCache.put("CGO.EmbeddedWebPage.FF00BBCD.1", "no description required!");
		}
		else{
			// get reply mail signature
			String selectQuery = dbStorage.ApplicationPagesTable.getSelectPageByIdStatement("ReplyEmail_11499_");
			List<ContentValues> pageDescriptor = dbStorage.select(dbStorage.ApplicationPagesTable, selectQuery, null);
			// With no reply-email row, the session's signature is left unchanged.
			if(pageDescriptor.size()!=  0){
				ContentValues pageInfo = pageDescriptor.get(0);
				String emailsignature = StringUtils.substringBetween(pageInfo.getAsString("_descriptor"),"\"cgo.order\":\"30\",\"value\":\"","${DATA:_BodyText}\",\"class\":\"input\"");
				if (emailsignature == null) emailsignature = StringUtils.substringBetween(pageInfo.getAsString("_descriptor"),"\"cgo.order\":\"42\",\"value\":\"","${DATA:_BodyText}\",\"class\":\"input\"");
				SessionData.getInstance().setEmailSignature(StringUtils.replace(emailsignature, "\\\\n", "\n"));
			}
		}
	}
	
	private String loadPendingQueueItemsPage(){		
		return RawResourcesReader.readAsString(_hostActivity, R.raw.pendingitemspage);
	}

	private String loadSettingsPage(){		
		return RawResourcesReader.readAsString(_hostActivity, R.raw.settingsspage);
	}

	private String loadSecuritySettingsPage(){		
		return RawResourcesReader.readAsString(_hostActivity, R.raw.securitysettingsspage);
	}
	
	/**
	 * Opens the page named by getStartupPageName, with no parameters.
	 */
	public ApplicationPage getStartupPage() throws Exception{
		return getApplicationPage(getStartupPageName(), null);
	}
	
	/**
	 * Every failure is rethrown as a plain Exception naming the page. Only the message of the
	 * cause is kept. A page that is an activity of its own is started, and null is returned.
	 */
	public ApplicationPage getApplicationPage(String pageName, ArrayList<NamedVariable> parameters) throws Exception{
		String applicationPageDescription;
		ApplicationPage page = null;

        Timber.d("opening page:"+pageName);

		// Native names skip the description lookup, and their view is created without a
		// description.
		if(isNativePage(pageName)){
			page = getNativeApplicationPage(pageName);
            // Calendar, pending items and settings are activities of their own: they are started
            // as cgo:openPage starts them, and there is no page to show.
            if(page == null && _replaceIRISAppsWithNative){
                ArrayList<RunTimeMethodParameter> openPageParams = new ArrayList<RunTimeMethodParameter>();
                openPageParams.add(new RunTimeMethodParameter(pageName));
                new RTMCGOOpenPage().withParams(_vmDataInstance, null, openPageParams, null);
                return null;
            }
            // Reached when native replacement is off and the name has no native object. For
            // example, pgMain_1306_ is accepted by isNativePage, but getNativeApplicationPage has
            // no branch for it.
            if(page == null){
                throw new Exception(String.format("Page \"%s\" was not found in the application.", pageName));
            }
			// Native pages are created without a page description
			try {
				page.createView(_hostActivity, null, _vmDataInstance);
			}
			catch(Exception e){
				throw new Exception(String.format("Page \"%s\" has an error. \"[%s]\".", pageName, e.getMessage()));
			}
		} else {
			applicationPageDescription = getPageDescription(pageName);
            // Null means neither the map, a raw resource nor the database had this name.
            if(applicationPageDescription == null){
                throw new Exception(String.format("Page \"%s\" was not found in the application.", pageName));
            }

			// A page counts as version 2 only when it parses as JSON whose content object holds a
			// #cdata-section key. With V2 support off, every page is built the old way.
			boolean isV2Page = false;
			if(CompilationConfiguration.isV2FeaturesSupported()){
				try{
					// is page version 2?
					JSONObject v2PageChecker = new JSONObject(applicationPageDescription);
					// if has "#cdata-section" object and "content" is inner object
					if(v2PageChecker.has("content") && v2PageChecker.getJSONObject("content").has("#cdata-section")){
						isV2Page = true;
					}
				}
				// if an exception occurs, we treat the page as old style page
				catch(Exception e){
					if(CompilationConfiguration.isLoggingEnabled()) {
                        e.printStackTrace();
                    }
				}
			}

			// The factory is given the name and the version flag; a null result is reported as a
			// page that could not be created.
			page = PageFactory.createPage(pageName, isV2Page);
            if(page == null){
                throw new Exception(String.format("Page \"%s\" could not be created.", pageName));
            }
			// The caller's parameters, which may be null, are added before createView runs.
			page.addParameters(parameters);
			
			try{
				// A JSON error is reported as a structure error, and any other failure as a
				// general page error. Both keep only the cause's message.
				page.createView(_hostActivity, applicationPageDescription, _vmDataInstance);
			}
			catch(JSONException e){
				throw new Exception(String.format("Page \"%s\" has a structure error. \"[%s]\".", pageName, e.getMessage()));
			}
			catch(Exception e){
				throw new Exception(String.format("Page \"%s\" has an error. \"[%s]\".", pageName, e.getMessage()));
			}
		}
		
		return page;
	}
	
	/**
	 * Returns whether is a page loaded from JavaScript pages or a native one
	 * 
	 * @param pageName the name of the page
	 * @return true if the page is handled natively
	 */
	private boolean isNativePage(String pageName){

		// IRIS-only option
		// Use only to development and testing IRIS
		if(_useOnlyIRISAppsIgnoreNative_UseThisForTestingIris){
			return false;
		}		

		// The two name tables never mix: with replacement on, only the first is checked; with it
		// off, only the second.
		if(_replaceIRISAppsWithNative){
			// enable native
			if(StringUtils.equalsIgnoreCase(pageName, "EmailFolders_11499_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "ExchContacts_11499_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "Subscriptions_2547_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CGO.CSharingFolders.Menupage")){
                return true;
            }
            else if(StringUtils.equalsIgnoreCase(pageName, "CalendarAllApp_11499_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "TasksTreeFolder_11499_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CameraNativeApplication_Fb89")) {
				return true;
			}
			else if(StringUtils.equalsIgnoreCase(pageName, "CGO.PendingActions") && _useNativePendingItemsPage) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CGO.PendingUploads")) {
                return true;
            }
			else if(StringUtils.equalsIgnoreCase(pageName, "CGO.Settings") && _useNativeSettingsPage) {
				return true;
			}
			else if(StringUtils.equalsIgnoreCase(pageName, "CGO.Settings.Security.Page1") && _useNativeSecuritySettingsPage) {
				return true;
			}
		}else{
			// disable native
			if(StringUtils.equalsIgnoreCase(pageName, "MainPage_1747_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "pgMain_1306_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "pgMainMenu_7589_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "pgMain_3561_")) {
				return true;
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "Page1_5930_")) {
                return true;
			}
		}
		// Names are compared ignoring case; any name not matched above is a description page.
		return false;
	}

	/**
	 * Gets the native application page that is requested if such page exists.
	 * 
	 * @param pageName the name of the page
	 * @return the native page, or null if there is none
	 */
	private ApplicationPage getNativeApplicationPage(String pageName){
		// get enabled native pages
		if(_replaceIRISAppsWithNative){
			// Each name here is also accepted by isNativePage, but not the reverse. The calendar,
			// pending, settings and security pages return null and are opened as activities
			// instead.
			if(StringUtils.equalsIgnoreCase(pageName, "EmailFolders_11499_")) {
				return new EmailFolderListPage(pageName, false /* switch account */, null);
			}
			else if(StringUtils.equalsIgnoreCase(pageName, "ExchContacts_11499_")) {
				return new ContactsMainPage(pageName, ContactsMainPage.ContactsGroup.All,false /* not switch account */, false /* not accept advanced search */, null);
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "Subscriptions_2547_")) {
				// This page and the sharing menu page get fixed ids instead of the requested name.
				return new FilesAndFoldersMainPage("sharedfolderspage");
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CGO.CSharingFolders.Menupage")){
                return new LocalFoldersContentsPage("localfolderspage",true,true, SharedFoldersMainPage.SelectionMode.None, null);
            }
            else if(StringUtils.equalsIgnoreCase(pageName, "TasksTreeFolder_11499_")) {
				return new TasksMainPage(pageName, false /* switch account */, null);
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CameraNativeApplication_Fb89")) {
				return new CameraPage(pageName, false);
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "CGO.PendingUploads")) {
                return new FileUploadProgressPage(pageName);
            }
            else{
                return null;
            }
		}

		// get disabled native pages
		else{
			// Table used when replacement is off; pgMain_1306_ has no branch here and gets null.
			if(StringUtils.equalsIgnoreCase(pageName, "MainPage_1747_")) {
                return new ContactsMainPage(pageName, ContactsMainPage.ContactsGroup.All,
                        false /* not switch account */,
                        false /* not accept advanced search */, null);
			}
			else if(StringUtils.equalsIgnoreCase(pageName, "pgMainMenu_7589_")){

                return new SharedFoldersMainPage("sharedfolderspage", SharedFoldersMainPage.SelectionMode.None, null);
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "Page1_5930_")) {
                return new TasksMainPage(pageName, false, null);
			}
            else if(StringUtils.equalsIgnoreCase(pageName, "pgMain_3561_")) {
				return new EmailFolderListPage(pageName, false, null);
			}
            else {
                return null;
            }
		}
	}
	

	/**
	 * Gets the iris page from the application repository.
	 * 
	 * @param pageName the name of the page
	 * @return the page description, or null if the page was not found
	 */
	public String getPageDescription(String pageName){
		// try to get the chosen page from cache, then from the built-in pages and the database
		String pageDescription = null;

		//first check the cache
		if(_pagesCache.size() != 0 && _pagesCache.containsKey(pageName)){
			pageDescription = _pagesCache.get(pageName);
		}
		else{
			
			// Without advance caching, the built-in pages are read from raw resources on every
			// request. With it, they come from the map, or, when missing there, from the database
			// query below.
			if(_cachePagesInMemoryInAdvance == false){	
				// cgo.settings
				if(StringUtils.equalsIgnoreCase(pageName, "CGO.Settings")){					
					return loadSettingsPage();
				}				
				// cgo.settings.security
				if(StringUtils.equalsIgnoreCase(pageName, "CGO.Settings.Security.Page1")){					
					return loadSecuritySettingsPage();
				}				
				// cgo.pendinitems
				if(StringUtils.equalsIgnoreCase(pageName, "CGO.PendingActions")){					
					return loadPendingQueueItemsPage();
				}				
				// cgo.embeddedweb.browser
				if(StringUtils.equalsIgnoreCase(pageName, "CGO.EmbeddedWebPage.FF00BBCD.1")){					
					return "no description required!";
				}
			}
			
			// page not found in the cache. get it from database
			DBStorage dbStorage = DBStorage.getInstance();
			// The first matching row wins; when there is no row, the result stays null.
			String selectQuery = dbStorage.ApplicationPagesTable.getSelectPageByIdStatement(pageName);
			List<ContentValues> pageDescriptor = dbStorage.select(dbStorage.ApplicationPagesTable, selectQuery, null);

			if(pageDescriptor.size() != 0){
				pageDescription = pageDescriptor.get(0).getAsString("_descriptor");
			}
			// else we return null 
		}
		
		return pageDescription;		
	}

	public String getStartupPageName(){
		// Only a found name is kept. When the details table has no row, null is returned and the
		// query runs again on the next call.
		if(_startupPageName == null){
			DBStorage dbStorage = DBStorage.getInstance();
			String selectQuery = dbStorage.IrisDetailsTable.getDefaultPageStatement();
			List<ContentValues> defaultPageDescriptor = dbStorage.select(dbStorage.IrisDetailsTable, selectQuery, null); 
			
			if(defaultPageDescriptor.size() == 0){
				return null;
			}
			
			_startupPageName = defaultPageDescriptor.get(0).getAsString("_defaultpage");
		}
		
		return _startupPageName;		
	}

}
