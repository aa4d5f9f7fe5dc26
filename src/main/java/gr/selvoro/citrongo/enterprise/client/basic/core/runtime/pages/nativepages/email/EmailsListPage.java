/*
 * Shows the emails of one mail folder as a filterable list page and runs single and bulk actions
 * on them. setFolderDetails picks the folder and whether it is an inbox folder; onViewCreated then
 * builds the views, the options menu and two data providers, one for the folder and one for
 * server-side search, and registers the page as their consumer. Rows from either provider arrive
 * in dataAvailableFromProvider, go into the _emails list shared with EmailsListPageAdapter, and
 * the adapter is reprocessed, notified and refiltered. Bulk mark, flag, delete and move each start
 * a local-database worker and a server worker in parallel, and _executingMultipleAction stays set
 * until both report back. Other pages answer through _emailListEventHandler messages and the
 * confirmation dialog callbacks.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.LocalAndRemoteDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers.DataSupplier;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage.ComposeMode;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailsListPageAdapter.EmailFieldFilter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmbeddedAttachmentUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import timber.log.Timber;

/**
 * Acts as the adapter's callback for per-row check changes (processItemInfo,
 * setSelectAllCheckStatus) and as the listener for the info and confirmation dialogs it opens, so
 * the delete and move confirmations come back to onConfirmDialogDismiss on this page.
 */
public class EmailsListPage extends NativeListPage 
						implements EmailsListPageAdapter.CheckedEmailInfoCallback,
								   RuntimeDialogs.OnDismissListener {
	
	private static final boolean _shouldUseSomeDelayOnOnlineWorkers = false; 
	
	
    /**
     * When true, addAttachmentsToComposePage may build a draft's attachment list from the row's
     * own AttachmentsInfo field instead of fetching it through DraftEmailAttachmentFetcher.
     */
    private static final boolean _shouldUseAttachmentsInfo = true;
    /**
     * When true, the read and flag status maps are emptied once both halves of a bulk action have
     * finished, so the next selection starts from no recorded statuses.
     */
    private static final boolean _clearReadAndFlagStatusAfterActionExecution = true;
    /**
     * When true, the local-database workers refresh the list from local storage (where they do so)
     * and unselect every row in their onPostExecute, without waiting for the server half.
     */
    private static final boolean _shouldUpdateMultipleActionLocallyMyself = true;
    
    
    
    /**
     * Local storage for the folder list; initialiseContentProviders uses the first URI for inbox
     * folders and the second for any other folder, and the bulk workers write to the matching
     * table names.
     */
    String _inboxFoldersDbStorageUri = "db:DBCgo/D0_11499_DB1";
    String _otherFoldersDbStorageUri = "db:DBCgo/D0_11499_DB54";
    /**
     * The %s receives the folder id, with single quotes doubled, in prepareDbSelectQuery; the
     * finished string then goes through resolveDbQuery before it reaches the provider. Rows are
     * ordered newest first by DateReceived.
     */
    String _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where ([FolderId]='%s') order by DateReceived DESC";

    /**
     * Remote sources for the list; both have their CONFIG variables resolved in
     * initialiseContentProviders, and ${FOLDERID} in the non-inbox one is filled per fetch from
     * the folder details in refreshPageContent.
     */
    String _inboxFoldersDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB1&cgo.fpo=1";
    String _otherFoldersDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB54_27&folderid=${FOLDERID}";

    /**
     * Comma-separated source:target field pairs handed to DataMapperFactory with the local storage
     * URI; every pair maps a field to the same name, so rows keep the field names the rest of this
     * class reads (Id, FolderId, _Read, MailType and so on).
     */
    String _dataMap = "_BCC:_BCC,_BCCEmail:_BCCEmail,_Body:_Body,_BodyText:_BodyText,_BodyTextSnippet:_BodyTextSnippet,_BodyHTML:_BodyHTML,_CC:_CC,_CCEmail:_CCEmail,_To:_To,_ToEmail:_ToEmail,_From:_From,_FromEmail:_FromEmail,_ToEncoded:_ToEncoded,_CCEncoded:_CCEncoded,_Read:_Read,FolderId:FolderId,Id:Id,Subject:Subject,HasAttachment:HasAttachment,AttachmentsInfo:AttachmentsInfo,isInDrafts:isInDrafts,isInSent:isInSent,isReplied:isReplied,isForwarded:isForwarded,isMeetingRequest:isMeetingRequest,Importance:Importance,AttachmentsCount:AttachmentsCount,followUpStatus:followUpStatus,FolderType:FolderType,MailType:MailType,AssociatedAppointmentId:AssociatedAppointmentId,followUpStart:followUpStart,followUpEnd:followUpEnd,followUpCompletedTime:followUpCompletedTime,DateReceived:DateReceived";
    
    
    /**
     * Server search source; CONFIG variables are resolved once in initialiseSearchOnlineProvider,
     * while ${SEARCHFOLDER}, ${SEARCHFIELD} and ${SEARCHTEXT} are filled per search in
     * searchOnlineForEmails.
     */
    String _onlineSearchDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB3_85&folderId=${SEARCHFOLDER}&searchWhere=${SEARCHFIELD}&queryString=${SEARCHTEXT}&maxnumberofemailsperfolder=50";
    /**
     * Order matters: the spinner listener maps position 0 to All, 1 to From, 2 to To, 3 to Subject
     * and 4 to Body, so reordering this array without changing that listener changes which field
     * is filtered.
     */
    String[] _searchFieldSelectionItems = { "All", "From", "To", "Subject", "Body" };
    
    /**
     * Created with no local storage URI, so search results come only from the server and reach
     * dataAvailableFromProvider as a distinct provider from _dataProvider.
     */
    private DataProvider _onLineSearchDataProvider;
	private LinearLayout _multipleActionButtonGroup;
	private LinearLayout _multipleActionHeaderGroup;
	private CheckBox _selectAllCheckBox;
	private Button _markButton;
	private Button _flagButton;
	private Button _deleteButton;
	private Button _moveToButton;
    /**
     * Set by setFolderDetails; read for FolderID, FolderName and UserEmailAddress, each through
     * detailsHaveValidContentOnField before use, except the FolderID lookup in refreshPageContent.
     */
    private ContentValues _folderDetails;
    /**
     * Chooses inbox versus other-folder storage, server actions and SQL table names everywhere in
     * this class, so it must be set through setFolderDetails before onViewCreated builds the
     * providers.
     */
    private boolean _belongsToInbox;
    
    
    /**
     * The adapter is built over _emails itself, so every change to that list must be followed by
     * preprocessData, notifyDataSetChanged and applyFilter, as done in dataAvailableFromProvider
     * and removeEmailFromList.
     */
    private EmailsListPageAdapter _emailListAdapter;
    private ArrayList<ContentValues> _emails;
    /**
     * Created lazily per refresh or search and set back to null once every expected source has
     * reported, so a later refresh starts a fresh count.
     */
    private ComponentRefreshSynchronizer _componentSynchronizer;
    private DataProvider _dataProvider;
    private PageRefreshSynchronizer _pageRefreshSynchronizer;
    
    //this is completely independent part of the data related to the page
    // need to carefully initialize and destroy.
    private LiveRefreshInfo _refreshInfo;

    private PageOptionsMenu _optionsMenu;

    /**
     * Set only by cleanUpIfPossible; nearly every callback, worker completion and handler message
     * checks it and does nothing once the page is being torn down, because views, _vm and _emails
     * are nulled there.
     */
    private boolean _pageIsDying;
    private boolean _searchIsVisible;
    private boolean _multipleActionIsVisible;
    /**
     * Stays false here, so opening the search bar hides the bulk-action panel and the reverse, in
     * resolveAction.
     */
    private boolean _allowMultipleActionAndSearchToBeActiveAtTheSameTime;

    /**
     * Keyed by email id, holding the read and flagged state of each checked row as reported
     * through processItemInfo; inferItemActionFromCheckStatus scans them to choose the button
     * labels and actions.
     */
    private HashMap<String, Boolean> _itemsReadStatus;
    private HashMap<String, Boolean> _itemsFlagStatus;

    /**
     * Remember which confirmation is pending; onConfirmDialogDismiss checks deleting before
     * moving, and each request sets one to true and the other to false.
     */
    private boolean _shouldExecuteMultipleMoving;
    
    private boolean _shouldExecuteMultipleDeleting;
    
    /**
     * True from the start of a bulk action until both its workers have finished; while true, new
     * bulk actions are refused and processItemInfo ignores check changes. The worker completions
     * synchronize on it.
     */
    private Boolean _executingMultipleAction;
    
    /**
     * Each worker pair sets one of these in onPostExecute; only when both are true is the running
     * action considered done.
     */
    private boolean _multipleActionOfflinePartFinished;
    
    private boolean _multipleActionOnlinePartFinished;
    
	private EditText _filterText;
	private LinearLayout _searchGroup;
	
	/**
	 * Target folder for a bulk move, stored from the folder page's message and read by
	 * MultipleOnlineEmailMoveToFolderWorker.
	 */
	private String _multipleMoveTargetFolderId;
    
	private ProgressIndicator _progressIndicator;
	
	/**
	 * Set when a server search is started and cleared by hideSearch. While set, results from
	 * _dataProvider are dropped, onReturnToPage does not reload, and the detail page is told the
	 * email came from a search.
	 */
	private boolean _onlineSearchHasBeenPerformed;
	
	// Handler message for marking an email as read
	private static final int MARK_EMAIL_AS_READ = 1;

	private enum MarkButtonAction {
		Read,
		Unread
	}
	
	private enum FlagButtonAction {
		Flag,
		UnFlag
	}
	
	/**
	 * Chosen by inferItemActionFromCheckStatus from the checked rows and read by the workers to
	 * pick read value 1 or 0 and flag value 2 or 0.
	 */
	private MarkButtonAction _markButtonAction;
	private FlagButtonAction _flagButtonAction;
	
	
	/**
	 * Only sets up empty collections and flags; views and providers are created later in
	 * onViewCreated, and the folder is given separately through setFolderDetails.
	 */
	public EmailsListPage(String id) {
		super(id);
		
	    _belongsToInbox = false;
	    _emails = new ArrayList<ContentValues>();
	    _pageRefreshSynchronizer = new PageRefreshSynchronizer();
	    _pageIsDying = false;
	    
	    _searchIsVisible = false;
	    _multipleActionIsVisible = false;
	    _allowMultipleActionAndSearchToBeActiveAtTheSameTime = false;
	    

	    _itemsReadStatus = new HashMap<String, Boolean>();
	    _itemsFlagStatus = new HashMap<String, Boolean>();
	    
	    _shouldExecuteMultipleMoving = false;
	    _shouldExecuteMultipleDeleting = false;
	    
	    // Also used as the lock for the multiple actions
	    _executingMultipleAction = false;
	    
	    _multipleActionOfflinePartFinished = false;
	    _multipleActionOnlinePartFinished = false;
	    
	    _onlineSearchHasBeenPerformed = false;
	}
    


	/**
	 * Inflated without a parent; the base page is expected to keep it as _pageView, which
	 * onViewCreated searches for its child views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater) throws Exception {
        return inflater.inflate(R.layout.native_page_email_list, null);
    }
	
	
	/**
	 * The order here matters: the adapter needs the views and listeners, the title needs
	 * _folderDetails, and registerForLiveUpdatesFromPush needs the _dataProvider created by
	 * initialiseContentProviders. At this point _emails is still empty, so the list starts hidden
	 * until data arrives.
	 */
	@Override
	protected void onViewCreated(Activity activity, 
							     String pageDescription, 
							     VirtualMachineExecutionContext vm) throws Exception{
	    _hostActivity = activity;
	    _vm = vm;
		
	    _searchGroup = (LinearLayout) _pageView.findViewById(R.id.emailListSearchGroup);
		_multipleActionButtonGroup = (LinearLayout) _pageView.findViewById(R.id.emailListMultipleActionGroup);
		_multipleActionHeaderGroup = (LinearLayout) _pageView.findViewById(R.id.emailListMultipleActionHeaderGroup);
		
		_selectAllCheckBox = (CheckBox) _multipleActionHeaderGroup.findViewById(R.id.emailListMultipleActionSelectAll);
		_selectAllCheckBox.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		_selectAllCheckBox.setTextSize(StyleManager.resolveFontsize(StyleManager.DESCR_TEXT_FONT_SIZE_BIG));
		_selectAllCheckBox.setOnClickListener(_selectAllClickListener);
		
		_markButton = (Button) _multipleActionButtonGroup.findViewById(R.id.emailListMultipleActionMarkReadUnreadButton);
		_flagButton = (Button) _multipleActionButtonGroup.findViewById(R.id.emailListMultipleActionFlagUnflagButton);
		_deleteButton = (Button) _multipleActionButtonGroup.findViewById(R.id.emailListMultipleActionDeleteButton);
		_moveToButton = (Button) _multipleActionButtonGroup.findViewById(R.id.emailListMultipleActionMoveButton);
		
		_markButton.setOnClickListener(_multipleActionButtonClickListener);
		_flagButton.setOnClickListener(_multipleActionButtonClickListener);
		_deleteButton.setOnClickListener(_multipleActionButtonClickListener);
		_moveToButton.setOnClickListener(_multipleActionButtonClickListener);
		
        // Receives the search-online listener for the adapter to attach and this page as its
        // check-status callback.
        _emailListAdapter = new EmailsListPageAdapter(_hostActivity, R.layout.native_page_email_list_row, _emails, _searchOnlineClickListener, this);
        
        setEmptyText(R.string.empty_list_email);
        setListAdapter(_emailListAdapter);
        
        // Shows the list only if the adapter already has rows; with the empty _emails from the
        // constructor this hides it until the first data arrives.
        setListShown(_emailListAdapter.getCount() > 0);
		_filterText = (EditText) _pageView.findViewById(R.id.search_box);
        _filterText.addTextChangedListener(filterTextWatcher);
        // The done action on the keyboard; filtering happens on every text change through
        // filterTextWatcher, not on this action.
        _filterText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        TextView searchFieldSelectorLabel = (TextView) _pageView.findViewById(R.id.emailListSearchFieldSelectorLabel);
        	
        Spinner searchFieldSelector = (Spinner) _pageView.findViewById(R.id.emailListSearchFieldSelector);
 
        ArrayAdapter<String> searchFieldSelectorItemsArray = new ArrayAdapter<String>(_hostActivity, 
     		   																		   android.R.layout.simple_spinner_item, 
     		   																		   _searchFieldSelectionItems);
        
        searchFieldSelectorItemsArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        
        searchFieldSelector.setAdapter(searchFieldSelectorItemsArray);
        // Each choice sets the adapter's filter field and reapplies the current filter at once, so
        // switching from Subject to Body refilters the same typed text.
        searchFieldSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	if (position == 0)
		    		_emailListAdapter.setFilterField(EmailFieldFilter.All);
		    	else if (position == 1)
		    		_emailListAdapter.setFilterField(EmailFieldFilter.From);
		    	else if (position == 2)
		    		_emailListAdapter.setFilterField(EmailFieldFilter.To);
		    	else if (position == 3)
		    		_emailListAdapter.setFilterField(EmailFieldFilter.Subject);
		    	else if (position == 4)
		    		_emailListAdapter.setFilterField(EmailFieldFilter.Body);
		    	
		    	_emailListAdapter.applyFilter();
		    }
		    
		    public void onNothingSelected(AdapterView<?> parentView) {
		         
		    }
		});
		
	    // Uses the folder name as title unless it is missing, empty or the text {null}, in which
	    // case the default title string is used.
	    if (detailsHaveValidContentOnField("FolderName"))
	    	setTitle(_folderDetails.getAsString("FolderName"));
	    else
	    	setTitle(_hostActivity.getString(R.string.EMAIL_LIST_PAGE_TITLE));
	    
	    
	    // Menus, then the folder provider, then the search provider, then push registration, which
	    // reads _dataProvider and so must come last.
	    createPageMenus();
	    initialiseContentProviders();
	    initialiseSearchOnlineProvider();
	    
	    registerForLiveUpdatesFromPush();
	}
	
	
	/**
	 * Builds five menu entries whose action names are matched in resolveAction; ids run 100 New
	 * email, 101 Search, 102 Actions, 103 Reload, 104 Home. Icons are resized to the width the
	 * base page reports for the screen density.
	 */
	private void createPageMenus(){
	    _optionsMenu = new PageOptionsMenu();

	    // Create entries for the current page
	    int menuItemId = 100;
	    OptionsMenuItem addNewMenuitem = new OptionsMenuItem(menuItemId, 0, "New email", "createnewemail");
	    
	    addNewMenuitem.setImageSource(
	       NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
	                                                               R.drawable.ic_action_add,
	                                                               getRequiredWidthForCurrentDensity()));
	    _optionsMenu.add(addNewMenuitem);
	    
	    ++menuItemId;
	    OptionsMenuItem searchEmailsMenuitem = new OptionsMenuItem(menuItemId, 0, "Search", "searchemails");
	    
	    searchEmailsMenuitem.setImageSource(
	       NativePagesResourceProvider.getResizedResourceImagePath( _hostActivity,
	                                                                R.drawable.ic_action_search,
	                                                                getRequiredWidthForCurrentDensity()));
	    _optionsMenu.add(searchEmailsMenuitem);
	    
	    ++menuItemId;
	    OptionsMenuItem actionsOnEmailsMenuitem = new OptionsMenuItem(menuItemId, 0, "Actions", "actionsonemails");
	    
	    actionsOnEmailsMenuitem.setImageSource(
	       NativePagesResourceProvider.getResizedResourceImagePath( _hostActivity,
	                                                                R.drawable.email_list_multiple_action_icon,
	                                                                getRequiredWidthForCurrentDensity()));    
	    _optionsMenu.add(actionsOnEmailsMenuitem);
	    
	    
	    ++menuItemId;
	    OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId, 0, "Reload", "reloademails");
	    
	    reloadMenuitem.setImageSource(
	       NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
	                                                               R.drawable.ic_action_refresh,
	                                                               getRequiredWidthForCurrentDensity()));
	    _optionsMenu.add(reloadMenuitem);
	    
	    
	    ++menuItemId;
	    // Create entries which are always shown
	    OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
	    
	    returnToHomeMenuitem.setImageSource(
	       NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
	        		                                               R.drawable.ic_action_apps,
	        		                                               getRequiredWidthForCurrentDensity()));
	    _optionsMenu.add(returnToHomeMenuitem);
	    
	    
	    ++menuItemId;	
	}

	
	/**
	 * Handles every action of this page's menu itself and returns null in every case; once the
	 * page is dying, actions are ignored. Names are compared without regard to case.
	 */
	@Override
	public CompiledAction resolveAction(String action) {
	    if (!_pageIsDying){
	        if (StringUtils.equalsIgnoreCase(action,"createnewemail")) {
	        	openComposeEmailPage();
	        	
	        } else if (StringUtils.equalsIgnoreCase(action,"actionsonemails")) {
	        	// Because the two panels may not be open together, opening bulk actions first
	        	// closes search, which may also trigger a local reload if a server search was
	        	// shown.
	        	if (!_allowMultipleActionAndSearchToBeActiveAtTheSameTime)
	        		hideSearch();
	        	
	        	toggleMultipleActions();
	        	
	        } else if (StringUtils.equalsIgnoreCase(action,"reloademails")) {
	        	refresh();	        	
	            
	        } else if (StringUtils.equalsIgnoreCase(action,"searchemails")) {
	        	if (!_allowMultipleActionAndSearchToBeActiveAtTheSameTime)
	        		hideMultipleActions();
	        	
	        	toggleSearch();
	        } else if (StringUtils.equalsIgnoreCase(action,"returntohome")) {
	        	_vm.returnToHomeScreen();	            
	        }	
	    } 
	    
	    return null;
	}

	
	/**
	 * Opens an empty compose page in New mode for the same inbox or non-inbox context; any failure
	 * while building the page is only logged.
	 */
	private void openComposeEmailPage() {
		try {
			// Create compose page
			EmailComposePage emailComposePage = new EmailComposePage("emailcompose", _belongsToInbox, ComposeMode.New);
		    emailComposePage.createView(_hostActivity, null /* pageSpecsXml */, _vm);
		    _vm.displayPage(emailComposePage);
		} catch (Exception ex) {
			Timber.d("openComposeEmailPage:" + ex.getMessage());
		}
	}
	
	
	/**
	 * Toggle used by the Actions menu entry; the visibility flag decides which way it goes.
	 */
	private void toggleMultipleActions(){
		if (!_multipleActionIsVisible)
			showMultipleActions();
		else
			hideMultipleActions();
	}
	
	
	/**
	 * Clears the select-all box, every row selection and both status maps before hiding the panel,
	 * so a later reopen starts with nothing selected.
	 */
	private void hideMultipleActions(){
		if (!_pageIsDying){
			if (_selectAllCheckBox.isChecked())
				_selectAllCheckBox.setChecked(false);

			_emailListAdapter.unselectAllItems();
			_itemsReadStatus.clear();
			_itemsFlagStatus.clear();
			
			_multipleActionButtonGroup.setVisibility(View.GONE);
			_multipleActionHeaderGroup.setVisibility(View.GONE);
			
			// hide checkboxes
			_emailListAdapter.hideSelectionCheckboxes();
			
			_multipleActionIsVisible = false;
		}
	}
	
	
	/**
	 * Shows the button bar and header and asks the adapter to show its row checkboxes.
	 */
	private void showMultipleActions(){
		if (!_pageIsDying){
			_multipleActionButtonGroup.setVisibility(View.VISIBLE);
			_multipleActionHeaderGroup.setVisibility(View.VISIBLE);
			
			// Show checkboxes
			_emailListAdapter.showSelectionCheckboxes();
			
			_multipleActionIsVisible = true;
		}
	}
	
	
	private void toggleSearch(){
		if (!_searchIsVisible)
			showSearch();
		else
			hideSearch();
	}

	
	/**
	 * Clearing the text also fires filterTextWatcher with empty text, which refilters the adapter.
	 * If a server search was shown, the list is reloaded from the folder provider without its
	 * remote source so the folder's own emails come back.
	 */
	private void hideSearch(){
		_filterText.setText("");
		_searchGroup.setVisibility(View.GONE);
		_searchIsVisible = false;
		
		if (_onlineSearchHasBeenPerformed){
			_onlineSearchHasBeenPerformed = false;
			// refresh without the remote data source
			boolean includeRdatasource = false;
			refreshPageContent(includeRdatasource);
		}
	}
	
	
	private void showSearch(){
		_searchGroup.setVisibility(View.VISIBLE);
		_searchIsVisible = true;
	}

	
	/**
	 * Picks the remote URL and local storage by _belongsToInbox, resolves the URL variables and
	 * creates the provider. If the factory returns null, no consumer or mapper is registered and
	 * refreshPageContent later does nothing.
	 */
	private void initialiseContentProviders() {
        String resolvedDataSourceURL = "";
        String localStorageUri = "";
        
        if (_belongsToInbox){
            resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_inboxFoldersDataSourceURL, VariablesPool.getInstance());
            localStorageUri = _inboxFoldersDbStorageUri;
        } else {
            resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_otherFoldersDataSourceURL, VariablesPool.getInstance());
            localStorageUri = _otherFoldersDbStorageUri;
        }
        
        // Both the remote URL and the local storage URI are given, so this provider can serve the
        // folder from local storage, remote source or both, depending on the flag passed to
        // fetchData.
        _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, localStorageUri);

        if (_dataProvider != null) {
			_dataProvider.setOwner(getId());
			_dataProvider.registerConsumer(this);
			
			DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, _dataMap);
			_dataProvider.registerMapper(datamapper);
		}
	}
	

	/**
	 * Search provider with no local storage and no mapper; results arrive in
	 * dataAvailableFromProvider like folder data, but are told apart there by provider identity.
	 */
	private void initialiseSearchOnlineProvider() {
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_onlineSearchDataSourceURL, VariablesPool.getInstance());

        _onLineSearchDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, null);
        if (_onLineSearchDataProvider != null) {
			_onLineSearchDataProvider.setOwner(getId());
			_onLineSearchDataProvider.registerConsumer(this);
		}
		
	}
	
	
	/**
	 * Registers for push refreshes only when the folder provider exists and reports a local
	 * storage path; _refreshInfo is kept so cleanUpIfPossible can unregister the same object.
	 */
	private void registerForLiveUpdatesFromPush(){
	    if (_dataProvider != null){
	        String localStoragePath = _dataProvider.getLocalStoragePath();
	        if (localStoragePath != null){
	            _refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
	            
	            // Register for push liveupdates
	            _vm.registerLiveRefreshItem(_refreshInfo);
	        }
	    }
	}

	
	private void unRegisterFromPushLiveUpdates(){
	    if (_refreshInfo != null)
	        _vm.unRegisterLiveRefreshItem(_refreshInfo);
	}
	
	
	/**
	 * Opens the email first and then queues the read marking, which runs later through the handler
	 * so the click returns at once.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Show the selected email
		openEmailDetailsPage(position);
		
		// We should also set the item's read status in the background to "Read"
		markEmailAsRead(position);
		
	}
	
	
	/**
	 * Treats a missing or null _Read field as unread; only a stored value of 1 counts as read, so
	 * a row with _Read 0 or no _Read posts a MARK_EMAIL_AS_READ message carrying the row position
	 * in arg1.
	 */
	private void markEmailAsRead(int position) {
        ContentValues email = _emailListAdapter.getItem(position);
        Boolean itemIsRead = false;
        
        if (email.containsKey("_Read") && email.getAsInteger("_Read") != null)
        	itemIsRead = (email.getAsInteger("_Read") == 1);
        
        if (!itemIsRead) {
			Message msg = _emailListEventHandler.obtainMessage(MARK_EMAIL_AS_READ);
			msg.arg1 = position;
	
			_emailListEventHandler.sendMessage(msg);
		}
	}

	
	/**
	 * Handles three message kinds: the page's own mark-as-read request, removal requests from
	 * EmailDetailsPage and folder choices from EmailFolderListPage, both of which receive this
	 * handler. Messages arriving after the page starts dying are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler _emailListEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!_pageIsDying){
				// The case values come from three classes, and Java requires them to be distinct
				// compile-time constants, so changing any of them must keep them apart.
				switch (msg.what) {
					case MARK_EMAIL_AS_READ:
						markEmailAsReadInBackground(msg.arg1);
						break;
	
					// Removal event
					case EmailDetailsPage.REMOVE_EMAIL_FROM_LIST:
						
						// The sender puts the id of the email to drop under the EmailID key of the
						// message data.
						String emailID = msg.getData().getString("EmailID");
						
						removeEmailFromList(emailID);
						
						break;
	
						
					// Move to folder event
					case EmailFolderListPage.MOVE_EMAILS_TO_FOLDER:
						// Stores the chosen target, marks the pending confirmation as a move and
						// asks the user; the move itself starts only from onConfirmDialogDismiss
						// if the user confirms.
						String targetFolderName = msg.getData().getString("FolderName");
						_multipleMoveTargetFolderId = msg.getData().getString("FolderID");
						
						_shouldExecuteMultipleMoving = true;
						_shouldExecuteMultipleDeleting = false;
						
						String confirmationMessage = String.format("Move all selected emails to folder '%s'?", 
																   targetFolderName);
						
						RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), 
								confirmationMessage, EmailsListPage.this, false);
						
						break;
						
	
					// Ignore all other messages
					default:
	
						break;
				}
			}	
		}
		
		
		// Removes the first row whose Id matches ignoring case; the loop breaks right after the
		// removal so the iterator is not advanced over the changed list. If no row matches, the
		// list stays as it was but the adapter is still refreshed.
		private void removeEmailFromList(String emailID) {
			if (!_pageIsDying){
				// Find item in list having the corresponding emailID value
				
				for(ContentValues emailItem : _emails){
					if (StringUtils.equalsIgnoreCase(emailItem.getAsString("Id"), emailID)){
						_emails.remove(emailItem);
						break;
					}
				}
				
				
		        _emailListAdapter.preprocessData();
		        _emailListAdapter.notifyDataSetChanged();
		        _emailListAdapter.applyFilter();
			}
		}


		// The id is read from the adapter before the thread starts, so the thread works with the
		// id even if the list changes meanwhile.
		private void markEmailAsReadInBackground(final int position) {
			final String emailId = _emailListAdapter.getItem(position).getAsString("Id");
			Thread markEmailAsReadThread = new Thread() {
				@Override
				public void run() {
					try {
						
						ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
						actionReplaceableItems.getStorageForOthers().put("${EMAILID}", emailId);
						actionReplaceableItems.getStorageForOthers().put("${ISREAD}", "1");
						
						String markEmailAsReadAction;
						
						// Both action scripts send the read state to the server and then update
						// the local row's _Read to 1; they differ only in the local storage name,
						// chosen by _belongsToInbox. ${EMAILID} and ${ISREAD} come from
						// actionReplaceableItems, while CONFIG values are resolved first.
						if (_belongsToInbox){
							markEmailAsReadAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB56_14&emailid=${EMAILID}&isRead=${ISREAD}&cgo.log=Set isRead property to True',1,0,'False');cgo:update(False,db:DBCgo/D0_11499_DB1,'[Id]=_iris_apos;${EMAILID}_iris_apos;',_Read:'1')";
						} else {
							markEmailAsReadAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB56_14&emailid=${EMAILID}&isRead=${ISREAD}&cgo.log=Set isRead property to True',1,0,'False');cgo:update(False,db:DBCgo/D0_11499_DB54,'[Id]=_iris_apos;${EMAILID}_iris_apos;',_Read:'1')";
						}
						
						// Global variables are resolved here; the per-call ${EMAILID} and
						// ${ISREAD} values are passed to executeAction alongside the script.
						markEmailAsReadAction = VariableResolver.getInstance().resolveVariables(markEmailAsReadAction, VariablesPool.getInstance());
						_vm.executeAction("", markEmailAsReadAction, actionReplaceableItems);
					} catch (Exception ex) {
						Timber.d("markEmailAsReadThread:" + ex.getMessage());
					}
				}
			};
			markEmailAsReadThread.start();
		}
	
	};
	    
	    
    /**
     * Only onTextChanged acts: each change hands the whole current text to the adapter's filter,
     * skipping it once the page is dying.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!_pageIsDying)
				_emailListAdapter.getFilter().filter(s);
		}
		
	};
	
	
	/**
	 * Hides the keyboard, marks that a server search is in progress, shows the progress dialog and
	 * starts the search with the field and text the adapter last filtered by. The dialog is
	 * dismissed when any provider data arrives.
	 */
	private View.OnClickListener _searchOnlineClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
			
			_onlineSearchHasBeenPerformed = true;
			
			showSearchingOnlineProgressDialog();
			
			EmailFieldFilter searchFilter = _emailListAdapter.getFilterField();
			CharSequence searchText = _emailListAdapter.getLastFilterPrefix();
			
			searchOnlineForEmails(searchText, searchFilter);
		}
	};
	
	
	/**
	 * By the time onClick runs the checkbox has already toggled, so its current state says whether
	 * to select or unselect every row. Clicks are ignored while the bulk panel is hidden.
	 */
	private View.OnClickListener _selectAllClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if (_multipleActionIsVisible){
				CheckBox selectAllCheckBox = (CheckBox) view;
				
				if (selectAllCheckBox.isChecked())
					_emailListAdapter.selectAllItems();
				else 
					_emailListAdapter.unselectAllItems();
			}
		}
	};
	
	
	/**
	 * All four bulk buttons share this listener and are told apart by identity. With nothing
	 * selected, an info dialog is shown instead of any action.
	 */
	private View.OnClickListener _multipleActionButtonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if (_multipleActionIsVisible){
				int numOfSelectedItems = _emailListAdapter.getNumberOfSelectedItems();
				
				
				if (numOfSelectedItems == 0){
					// Display a notification
					RuntimeDialogs.displayInfo(_hostActivity, 
											   null, 
											   _hostActivity.getResources().getString(R.string.PLEASE_SELECT_SOME_ITEMS),
						   					   false, 
						   					   0, 
						   					   true,
						   					   EmailsListPage.this);
				} else {
					if (view == _markButton){
						processMarkButtonClick();	
					} else if (view == _flagButton){
						processFlagButtonClick();
					} else if (view == _deleteButton){
						processDeleteButtonClick();
					} else if (view == _moveToButton){
						processMoveToButtonClick();
					}
				}
			}				
		}
	};
	
	
	/**
	 * Refused while another bulk action runs. Otherwise it marks the action as running, resets
	 * both finished flags and starts the local and server workers over the same list of selected
	 * ids.
	 */
	private void processMarkButtonClick(){
		if (!_executingMultipleAction){
			synchronized(_executingMultipleAction) {
				_executingMultipleAction = true;
				_multipleActionOnlinePartFinished = false;
				_multipleActionOfflinePartFinished = false;
			}
			
			ArrayList<String> selectedItems = _emailListAdapter.getSelectedItemsIds();
			
			
			MultipleOfflineEmailMarkWorker markEmailOfflineWorker = new MultipleOfflineEmailMarkWorker();
			// On API 11 and later AsyncTask.execute runs tasks one after another, so the thread
			// pool executor is used to let the local and server workers run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				markEmailOfflineWorker.executeOnExecutor(MultipleOfflineEmailMarkWorker.THREAD_POOL_EXECUTOR,
						                              selectedItems);
			else 
				markEmailOfflineWorker.execute(selectedItems);
			
			
			MultipleOnlineEmailMarkWorker markEmailOnlineWorker = new MultipleOnlineEmailMarkWorker();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				markEmailOnlineWorker.executeOnExecutor(MultipleOnlineEmailMarkWorker.THREAD_POOL_EXECUTOR,
						                              selectedItems);
			else 
				markEmailOnlineWorker.execute(selectedItems);
		}
	}
	
	
	/**
	 * Same two-worker pattern as the mark action; the workers read _flagButtonAction to decide
	 * between flagging and unflagging.
	 */
	private void processFlagButtonClick(){
		if (!_executingMultipleAction){
			synchronized(_executingMultipleAction) {
				_executingMultipleAction = true;
				_multipleActionOnlinePartFinished = false;
				_multipleActionOfflinePartFinished = false;
			}
			
			ArrayList<String> selectedItems = _emailListAdapter.getSelectedItemsIds();
			
			MultiplOfflineEmailFlagWorker flagEmailOfflineWorker = new MultiplOfflineEmailFlagWorker();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				flagEmailOfflineWorker.executeOnExecutor(MultiplOfflineEmailFlagWorker.THREAD_POOL_EXECUTOR, 
															  selectedItems);
			else 
				flagEmailOfflineWorker.execute(selectedItems);
			
			
			
			MultiplOnlineEmailFlagWorker flagEmailOnlineWorker = new MultiplOnlineEmailFlagWorker();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				flagEmailOnlineWorker.executeOnExecutor(MultiplOnlineEmailFlagWorker.THREAD_POOL_EXECUTOR, 
															  selectedItems);
			else 
				flagEmailOnlineWorker.execute(selectedItems);
		}
	}
	
	
	/**
	 * Only records that a delete is pending and asks for confirmation; deleteMultipleEmails runs
	 * from onConfirmDialogDismiss. The running-action check happens here, before the dialog, not
	 * in deleteMultipleEmails.
	 */
	private void processDeleteButtonClick(){
		// Display confirm dialog
		if (!_executingMultipleAction){
			_shouldExecuteMultipleDeleting = true;
			_shouldExecuteMultipleMoving = false;
			
			RuntimeDialogs.displayConfirmation(_hostActivity, 
					   						   _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), 
					   						   _hostActivity.getResources().getString(R.string.U_WANT_TO_DELETE_SELECTED_EMAILS), 
					   						   this, 
					   						   false);
		}
	}
	
	
	/**
	 * Runs on confirmation: marks the action as running, resets both finished flags and starts the
	 * local and server delete workers with the currently selected ids.
	 */
	private void deleteMultipleEmails(){
		synchronized(_executingMultipleAction) {
			_executingMultipleAction = true;
			_multipleActionOnlinePartFinished = false;
			_multipleActionOfflinePartFinished = false;
		}
		
		ArrayList<String> selectedItems = _emailListAdapter.getSelectedItemsIds();
		
		MultiplDeleteEmailOfflineWorker deleteEmailOfflineWorker = new MultiplDeleteEmailOfflineWorker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			deleteEmailOfflineWorker.executeOnExecutor(MultiplDeleteEmailOfflineWorker.THREAD_POOL_EXECUTOR,
					                              selectedItems);
		else 
			deleteEmailOfflineWorker.execute(selectedItems);
		
		
		MultiplDeleteEmailOnlineWorker deleteEmailOnlineWorker = new MultiplDeleteEmailOnlineWorker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			deleteEmailOnlineWorker.executeOnExecutor(MultiplDeleteEmailOnlineWorker.THREAD_POOL_EXECUTOR,
					                              selectedItems);
		else 
			deleteEmailOnlineWorker.execute(selectedItems);
	}
	
	
	/**
	 * Opens the folder picker with this page's handler; the chosen folder comes back as a
	 * MOVE_EMAILS_TO_FOLDER message, which leads to a confirmation and then moveMultipleEmails.
	 */
	private void processMoveToButtonClick(){
		if (!_executingMultipleAction){
			try{
				if (!_pageIsDying){
					// Display modal page with folder list to select
					EmailFolderListPage folderSelectionPage = new EmailFolderListPage("folderselection", true, _emailListEventHandler);
					folderSelectionPage.createView(_hostActivity, null /* pageSpecsXml */, _vm);
					_vm.displayPage(folderSelectionPage);
				}		
			} catch (Exception ex) {
				Timber.d("move email:" + ex.getMessage());
			}
		}
	}
	
	
	/**
	 * Runs on confirmation of a move; like deleting, it does not check the running flag itself
	 * because processMoveToButtonClick did so before showing the picker.
	 */
	private void moveMultipleEmails(){
		synchronized(_executingMultipleAction) {
			_executingMultipleAction = true;
			_multipleActionOnlinePartFinished = false;
			_multipleActionOfflinePartFinished = false;
		}
		
		ArrayList<String> selectedItems = _emailListAdapter.getSelectedItemsIds();

		MultipleOfflineEmailMoveToFolderWorker moveEmailOfflineWorker = new MultipleOfflineEmailMoveToFolderWorker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			moveEmailOfflineWorker.executeOnExecutor(MultipleOfflineEmailMoveToFolderWorker.THREAD_POOL_EXECUTOR,
																	  selectedItems);
		else 
			moveEmailOfflineWorker.execute(selectedItems);
		
		
		
		MultipleOnlineEmailMoveToFolderWorker moveEmailOnlineWorker = new MultipleOnlineEmailMoveToFolderWorker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			moveEmailOnlineWorker.executeOnExecutor(MultipleOnlineEmailMoveToFolderWorker.THREAD_POOL_EXECUTOR,
					                              selectedItems);
		else 
			moveEmailOnlineWorker.execute(selectedItems);
	}
	
	
	/**
	 * Picks one of three targets for the clicked row: an appointment activity for some MailType
	 * values, the compose page for drafts, or the detail page otherwise. The keyboard is hidden
	 * first and any exception is only logged.
	 */
	private void openEmailDetailsPage(int position) {
		try {
			if (!_pageIsDying){
				// Hide keyboard if shown
				InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
				
				// The position is checked against the size of _emails, while the row itself is
				// taken from the adapter at that position.
				if (_emails != null && _emails.size() > 0 && position < _emails.size()) {
					ContentValues selectedEmail = _emailListAdapter.getItem(position);
					
					
					// Determine if we should go to compose page or presentation page
					// for this email based on "isInDrafts" property
		        	boolean shouldContinueCompose = false;
		        	
					// Additionally, based on "MailType" property
					// we might as well open another activity for this specific item
		        	if(selectedItemHasValidContentOnField(selectedEmail, "MailType")) {
		        		// MailType values 2 through 6 open the activity given by class name with
		        		// the row's AssociatedAppointmentId, reusing it if it is already on top,
		        		// and the method returns without marking further pages. Values 7 and 8 are
		        		// handled further down.
		        		String mailType = selectedEmail.getAsString("MailType");
		        		if (mailType.equalsIgnoreCase("2") ||
		        			mailType.equalsIgnoreCase("3") ||
		        			mailType.equalsIgnoreCase("4") ||
		        			mailType.equalsIgnoreCase("5") || 
		        			mailType.equalsIgnoreCase("6")) {
		        			// Open the details activity of the associated appointment
		        			Intent intent = new Intent();
		        	        intent.setClassName(_hostActivity, "gr.selvoro.testfra.DetailActivity");
		        	        String associatedAppointmentId = selectedEmail.getAsString("AssociatedAppointmentId");
		        	        intent.putExtra("idoftheevent", associatedAppointmentId);
		        	        intent.putExtra("startedfromreminder", true);
		        	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	        _hostActivity.startActivity(intent);
		        	        
		        	        return;
		        		} 
		        	}
		        	
		        	
		        	// Only an isInDrafts value of 1 continues editing the draft; a missing, empty
		        	// or other value opens the detail page.
		        	if(selectedItemHasValidContentOnField(selectedEmail, "isInDrafts")) {
		        		if (selectedEmail.getAsInteger("isInDrafts") == 1)
		        			shouldContinueCompose = true;
		        		else
		        			shouldContinueCompose = false;
		        	}
		        	
		        	// The draft's recipients, subject, bodies and id are copied into the compose
		        	// page, each left null when the field has no valid content.
		        	if (shouldContinueCompose){
		        		EmailComposePage emailComposePage = new EmailComposePage("emailreply", _belongsToInbox, ComposeMode.EditFromDraft);
			        
						String toRecipients = null;
						String ccRecipients = null;
						String bccRecipients = null;
						String subject = null;
						String originalMessage = null;
						String originalEmailId = null;
						String htmlMessage = null;
						
		
						// Set recipient lists
						if(selectedItemHasValidContentOnField(selectedEmail, "_FromEmail"))
							toRecipients = selectedEmail.getAsString("_FromEmail");
		
						// _ToEmail is read after _FromEmail into the same variable, so when both
						// are valid the To list wins; _FromEmail is used only when _ToEmail is not
						// valid.
						if(selectedItemHasValidContentOnField(selectedEmail, "_ToEmail"))
							toRecipients = selectedEmail.getAsString("_ToEmail");
						
						if(selectedItemHasValidContentOnField(selectedEmail, "_CCEmail"))
							ccRecipients = selectedEmail.getAsString("_CCEmail");
						
						if(selectedItemHasValidContentOnField(selectedEmail, "_BCCEmail"))
							bccRecipients = selectedEmail.getAsString("_BCCEmail");
						
						
						// Set _Subject
						if(selectedItemHasValidContentOnField(selectedEmail, "Subject"))
							subject = selectedEmail.getAsString("Subject");
						
						// Set _BodyText
						if(selectedItemHasValidContentOnField(selectedEmail, "_BodyText"))
							originalMessage = selectedEmail.getAsString("_BodyText");
						
						// Set originalEmailId
						if(selectedItemHasValidContentOnField(selectedEmail, "Id"))
							originalEmailId = selectedEmail.getAsString("Id");
						
						
						// Set _BodyHTML
						if(selectedItemHasValidContentOnField(selectedEmail, "_BodyHTML"))
							htmlMessage = selectedEmail.getAsString("_BodyHTML");
						
						
						
						// Set preloaded values for reply page
						emailComposePage.setRecipientList(toRecipients, ccRecipients, bccRecipients);
						emailComposePage.setSubject(subject);
						emailComposePage.setOriginalMessageBody(originalMessage);
						emailComposePage.setHtmlMessageBody(htmlMessage);
						emailComposePage.setOriginalEmailId(originalEmailId);
						
						
						// A HasAttachment value of 1 marks the compose page as waiting for
						// attachments before its view is built, and the attachment details are
						// added only after createView; this order should be kept when changing it.
						boolean containsRemoteAttachment = false;
						if (itemHasValidContentOnField(selectedEmail, "HasAttachment") && 
								selectedEmail.getAsInteger("HasAttachment") == 1){
							containsRemoteAttachment = true;
						}
						
						if (containsRemoteAttachment)
							emailComposePage.setAttachmentsPending();
		
						emailComposePage.createView(_hostActivity, null /* pageSpecsXml */, _vm);
		
						if (containsRemoteAttachment)
							addAttachmentsToComposePage(emailComposePage, 
														originalEmailId,
														selectedEmail);
		
						_vm.displayPage(emailComposePage);
		        	} else {
		        		// The detail page gets this page's handler so it can ask for the email to
		        		// be removed from the list, and it is told whether the folder is an inbox
		        		// and whether the row came from a server search.
		        		EmailDetailsPage emailDetailPage = new EmailDetailsPage("emaildetails", 
		                		 												_emailListEventHandler);
		        		
		        		String userEmailAddress = null;
		        		if (detailsHaveValidContentOnField("UserEmailAddress"))
		        			userEmailAddress = _folderDetails.getAsString("UserEmailAddress"); 
		        		
		        		emailDetailPage.setEmailDetails(selectedEmail, 
		        										_belongsToInbox, 
		        										_onlineSearchHasBeenPerformed,
		        										userEmailAddress);
	
		        		// Mail types 7 and 8 cannot be replied to
		        		if(selectedItemHasValidContentOnField(selectedEmail, "MailType")){
		        			String mailType = selectedEmail.getAsString("MailType");
		        			
		        			if (mailType.equalsIgnoreCase("7") || mailType.equalsIgnoreCase("8")) {
		        				// Disable reply
		        				emailDetailPage.disableReply();
		        			}
		        		}
		        		
			            // The body text is rendered after the page is displayed.
			            emailDetailPage.createView(_hostActivity, null /* pageSpecsXml */, _vm);
			            _vm.displayPage(emailDetailPage);
			            
		        		emailDetailPage.renderBodyText();
		        	}
		        	
		            
		        } 
			}	
		} catch (Exception ex) {
			Timber.d("open email details:" + ex.getMessage());
		}
	}
	
	
	/**
	 * Uses the attachment list embedded in the row when it parses to at least one entry; otherwise
	 * it fetches the list for the draft id through a DraftEmailAttachmentFetcher. Either way each
	 * attachment's name, size and id are handed to the compose page.
	 */
	private void addAttachmentsToComposePage(	EmailComposePage emailComposePage,
			 			 								String originalEmailId,
			 			 								ContentValues selectedEmail)
	{
		ArrayList<ContentValues> attachmentsInfo = null;
		
		if (_shouldUseAttachmentsInfo && 
			itemHasValidContentOnField(selectedEmail, "AttachmentsInfo"))
		{
			attachmentsInfo = EmbeddedAttachmentUtilities.extractAttachmentInfo(selectedEmail.getAsString("AttachmentsInfo"));
		}
		
		boolean useEmbeddedAttachmentInfo = false;
		
		if (attachmentsInfo != null && attachmentsInfo.size() > 0)
			useEmbeddedAttachmentInfo = true;
		
		if (!useEmbeddedAttachmentInfo){
			DraftEmailAttachmentFetcher attachmentFetcher = new DraftEmailAttachmentFetcher(emailComposePage, originalEmailId);
			attachmentFetcher.initialiseContentProviders();
			attachmentFetcher.fetchAttachments();
		} else if (attachmentsInfo != null){
			for (ContentValues info : attachmentsInfo){
				String fileid = info.getAsString("Id");
		        String filename = info.getAsString("Name");
		        String filesize = info.getAsString("Size");
		        
				emailComposePage.setAttachmentInfo(filename, filesize, fileid);
			}
		}
	}
	
	
	/**
	 * Loads the attachment rows of one draft through its own provider and passes each one to the
	 * compose page. Callers must call initialiseContentProviders before fetchAttachments, since
	 * that creates the list and the provider fetchAttachments uses.
	 */
	private class DraftEmailAttachmentFetcher implements DataConsumer {
		
	    private String _draftEmailAttachmentDataSourceURL;
		private String _draftEmailAttachmentDbStorageUri;
		
		private String _draftEmailDataMap;
	    private String _draftEmailDbSelect;
	    
	    private ArrayList<ContentValues> _draftEmailAttachments;
		private DataProvider _draftEmailAttachmentsDataProvider;
		private EmailComposePage _emailComposePage;
		
		private String _originalEmailId;
		private boolean _gotTheAttachments;

		public DraftEmailAttachmentFetcher(EmailComposePage emailComposePage, String originalEmailId){
			_draftEmailAttachmentDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB67_2&emailId=${ITEMID}";
			_draftEmailAttachmentDbStorageUri = "db:DBCgo/D0_11499_DB67";
			
			_draftEmailDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";
		    _draftEmailDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";
		    
		    _emailComposePage = emailComposePage;
		    
		    _originalEmailId = originalEmailId;
		    
		    _gotTheAttachments = false;
		}
		
		
		/**
		 * Only the first bunch that carries rows is taken: it replaces the list and sets
		 * _gotTheAttachments, after which later bunches are ignored until fetchAttachments resets
		 * the flag. The loop below then hands every stored attachment to the compose page.
		 */
		@Override
		public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
			if (!_gotTheAttachments) {
				if (data != null) {
					if (data.hasDataForInsertion()) {
						if (data.hasDataForInsertion()) {
							_gotTheAttachments = true;
							
							_draftEmailAttachments.clear();
	
							for (ContentValues dataItem : data.getDataForInsertion())
								_draftEmailAttachments.add(dataItem);
						}
					}
				}
				
				
				for (ContentValues attachmentDetails : _draftEmailAttachments){
	    	    	String fileid;
			        String filename;
			        String filesize;
			        
			        fileid = attachmentDetails.getAsString("Id");
			        filename = attachmentDetails.getAsString("Name");
			        filesize = attachmentDetails.getAsString("Size");
			        
			        _emailComposePage.setAttachmentInfo(filename, filesize, fileid);
		    	}
			}
		}


		/**
		 * Resolves the CONFIG parts of the URL, creates an empty attachment list and the provider
		 * with local storage, and registers this fetcher as consumer with a mapper that keeps
		 * EmailId, Name, Size and Id. The provider's owner is the list page's id.
		 */
		public void initialiseContentProviders() {
	        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_draftEmailAttachmentDataSourceURL, VariablesPool.getInstance());
	        String localStorageUri = _draftEmailAttachmentDbStorageUri;
	        String datamap = _draftEmailDataMap;
	        _draftEmailAttachments = new ArrayList<ContentValues>();
	        _draftEmailAttachmentsDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, localStorageUri);
			
			if (_draftEmailAttachmentsDataProvider != null) {
				_draftEmailAttachmentsDataProvider.setOwner(EmailsListPage.this.getId());
				_draftEmailAttachmentsDataProvider.registerConsumer(this);
				
				DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, datamap);
				_draftEmailAttachmentsDataProvider.registerMapper(datamapper);
			}
		}


		/**
		 * Queries local storage for the draft's attachments ordered by name, with the draft id's
		 * quotes doubled. If the provider uses extra parameters, ${ITEMID} is replaced by the raw
		 * draft id before global variables are resolved.
		 */
		public void fetchAttachments() {
			_gotTheAttachments = false;
			
			String dbSelectQuery = String.format(_draftEmailDbSelect, escapeSqlLiteral(_originalEmailId));
			
			if (dbSelectQuery != null) {
				String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
				String resolvedextraParameters = null;
				
				if (_draftEmailAttachmentsDataProvider.hasExtraParameters()) {
					// collect all replaceable values
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					actionReplaceableItems.getStorageForOthers().put("${ITEMID}", _originalEmailId);
					
					// get all parameters
					resolvedextraParameters = _draftEmailAttachmentsDataProvider.getExtraParameters();
					// resolve parameters
					resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());
				}
				
				_draftEmailAttachmentsDataProvider.fetchData(resolvedDbSelectQuery, resolvedextraParameters, false);
			}
		}
	}
    

    /**
     * Delegates to the inherited row check so field tests on selected emails share one rule.
     */
    private boolean selectedItemHasValidContentOnField(ContentValues emailItem, String fieldName){
        return itemHasValidContentOnField(emailItem, fieldName);
    }
    
    
    /**
     * Must be called before the view is created, because onViewCreated reads both values to set
     * the title and to choose storage and server sources.
     */
    public void setFolderDetails(final ContentValues folderDetails, boolean folderBelongsToInbox) {
        _folderDetails = folderDetails;
        _belongsToInbox = folderBelongsToInbox;
    }
	
	
	/**
	 * Handles results from the folder provider and from the search provider. During a server
	 * search, results from the folder provider are dropped, so a push refresh cannot overwrite the
	 * search results on screen.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		if (!_pageIsDying) {
			// There are two events: Receive result from local db and receive result from remote webservice.
			// In case of an online search the local data should be ignored.
			boolean dataIsNull = (data == null);
			
			// The empty statement is the intended no-op for dropped folder data.
			if (_onlineSearchHasBeenPerformed && provider == _dataProvider) {
				;// Do nothing
			} else {
		    	// First let the page refresh call coordinator know of this result
				if (_componentSynchronizer!= null){
					// Reports the finished source by owner, which is this page's id for both
					// providers, and drops the synchronizer once all expected sources have
					// reported.
					_componentSynchronizer.sourceFinished(provider.getOwner());
				}
	
				// Then check if there is nothing more expected.
				if (_componentSynchronizer!= null && 
					_componentSynchronizer.allSourcesFinished()){
					_componentSynchronizer = null;
				}
	
				
				dismissProgessDialog();
				
				// Folder data replaces the list even when the bunch is empty or null, so an empty
				// result empties the list. Search results replace it only when they carry rows, so
				// a search with no rows keeps the list shown before it.
				if (!_onlineSearchHasBeenPerformed)
					_emails.clear();
				
				if (!dataIsNull) {
					if (data.hasDataForInsertion()) {
						if (data.hasDataForInsertion()) {
							
							if (_onlineSearchHasBeenPerformed)
								_emails.clear();
							
							for (ContentValues dataItem : data.getDataForInsertion())
								_emails.add(dataItem);
						}
					}
				}
	
				
				// The adapter must reprocess its rows, be notified and refilter after each change,
				// so the current filter text still applies to new data.
				_emailListAdapter.preprocessData();
				_emailListAdapter.notifyDataSetChanged();
				_emailListAdapter.applyFilter();
	
				setListShown(true);
			}
		}
	}
	
	
	/**
	 * A full refresh includes the remote source, while onLoadFinished, onReturnToPage and
	 * hideSearch refresh without it.
	 */
	@Override
	public void refresh() {
		boolean includeRdatasource = true;
		refreshPageContent(includeRdatasource);
	}
	
	
	public void onLoadFinished() {
		boolean includeRdatasource = false;
	    refreshPageContent(includeRdatasource);
	}
	
	
	/**
	 * Sets up the synchronizer with the number of sources the provider will answer from for this
	 * flag, then fetches with the folder query. Differential updates are turned off for a
	 * local-and-remote provider. Nothing is fetched when no valid FolderID exists, since
	 * prepareDbSelectQuery then returns null.
	 */
	private void refreshPageContent(boolean includeRdatasource) {
		if (!_pageIsDying && _dataProvider != null) {
			// Don't support differential content update if we have a local-and-remote data provider.
			boolean supportDifferential = !(_dataProvider instanceof LocalAndRemoteDataProvider);
			if (_componentSynchronizer == null)
				_componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
			
			_componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
	
			int numberOfSources = (_dataProvider != null) ? _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0;
			_componentSynchronizer.setNumberOfSources(getId(), numberOfSources);
	
			if (_dataProvider != null) {
				// Make replacements and do the datafetch.
				String dbSelectQuery = prepareDbSelectQuery(_dbSelect);
				
				if (dbSelectQuery != null) {
					String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
					String resolvedextraParameters = null;
					
					if (_dataProvider.hasExtraParameters()) {
						// collect all replaceable values
						ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
						// ${FOLDERID} is filled from the folder details before the global
						// variables are resolved, so a per-folder value takes part in the same
						// pass as the CONFIG values.
						actionReplaceableItems.getStorageForOthers().put("${FOLDERID}", _folderDetails.getAsString("FolderID"));
						
						// get all parameters
						resolvedextraParameters = _dataProvider.getExtraParameters();
						// resolve parameters
						resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
						resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());
					}
					
					// includeRdatasource is passed through, so the same call serves both full and
					// local-only refreshes.
					_dataProvider.fetchData(resolvedDbSelectQuery, resolvedextraParameters, includeRdatasource);
				}
			}
		}
	}
	
	
	/**
	 * Runs a server search over one folder with the text and field the user chose; results arrive
	 * in dataAvailableFromProvider. The synchronizer counts sources with the remote flag false,
	 * the same value later passed to fetchData.
	 */
	private void searchOnlineForEmails(CharSequence searchText,
					EmailFieldFilter searchFilter){
		if (!_pageIsDying && _onLineSearchDataProvider != null) {
			// Don't support differential content update if we have a local-and-remote data provider.
			boolean supportDifferential = !(_onLineSearchDataProvider instanceof LocalAndRemoteDataProvider);
			if (_componentSynchronizer == null)
				_componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
			
			_componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
	
	    	int numberOfSources = (_onLineSearchDataProvider != null) ? _onLineSearchDataProvider.getNumberOfRegisteredSuppliers(false) : 0;
			_componentSynchronizer.setNumberOfSources(getId(), numberOfSources);
	
			
			if (_onLineSearchDataProvider != null) {
				String resolvedextraParameters = null;

				
				// The search parameters are filled only when the provider reports extra
				// parameters; otherwise fetchData gets null parameters.
				if (_onLineSearchDataProvider.hasExtraParameters()) {
					
					// Convert the filter to an Integer that the webservice can handle
		    		int searchField = 4;
		    		
		    		// Field filters become server codes: From 0, To 1, Subject 2, Body 3, All 4,
		    		// and 4 is also used when the filter is none of these.
		    		if (searchFilter == EmailFieldFilter.From)
		    			searchField = 0;
		    		else if (searchFilter == EmailFieldFilter.To)
		    		  	searchField = 1;
		    		else if (searchFilter == EmailFieldFilter.Subject)
		    			searchField = 2;
		    		else if (searchFilter == EmailFieldFilter.Body)
		    			searchField = 3;
		    		else if (searchFilter == EmailFieldFilter.All)
		    			searchField = 4;
		    		
					
		    		
		    		// The folder id is taken from the first loaded email; with an empty list it
		    		// stays the empty string.
		    		String folderId = "";
		    		if (_emails != null && _emails.size() > 0)
		    			folderId = _emails.get(0).getAsString("FolderId"); // get folderId from any existing item
					
		    		// collect all replaceable values
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					actionReplaceableItems.getStorageForOthers().put("${SEARCHFIELD}", String.valueOf(searchField));
					actionReplaceableItems.getStorageForOthers().put("${SEARCHTEXT}", searchText.toString());
					actionReplaceableItems.getStorageForOthers().put("${SEARCHFOLDER}", folderId);
					
					// get all parameters
					resolvedextraParameters = _onLineSearchDataProvider.getExtraParameters();
					// resolve parameters
					
					resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());
				}
				
				// Do the datafetch
				_onLineSearchDataProvider.fetchData(null /* resolvedDbSelectQuery */, resolvedextraParameters, false);
			}
		}
	}

	
	/**
	 * Returns null when the folder has no valid FolderID, which callers take as a reason not to
	 * fetch. Otherwise the id fills the %s with its single quotes doubled.
	 */
	private String prepareDbSelectQuery(String dbSelectFormatString) {
		// Make replacements
        return (!detailsHaveValidContentOnField("FolderID")) ? null : String.format(dbSelectFormatString, escapeSqlLiteral(_folderDetails.getAsString("FolderID")));
    } 
	
	
	/**
	 * Doubles each single quote so the value stays inside one quoted SQL literal, for example
	 * O'Brien becomes O''Brien. Null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}
	
	
	/**
	 * Returns a new list with each value passed through escapeSqlLiteral in order; the input list
	 * is left unchanged.
	 */
	private static ArrayList<String> escapeSqlLiterals(ArrayList<String> values) {
		ArrayList<String> escaped = new ArrayList<String>(values.size());
		for (String value : values)
			escaped.add(escapeSqlLiteral(value));
		return escaped;
	}
	
	
	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}

	
	/**
	 * The base cleanup runs first. The dying flag is then set before anything is nulled, so
	 * callbacks and worker completions that arrive later return early.
	 */
	@Override
    public void cleanUpIfPossible(){
        super.cleanUpIfPossible();

	    _pageIsDying = true;
	    
	    // Must run before _vm is nulled below, because unregistering goes through _vm.
	    unRegisterFromPushLiveUpdates();
	    
	    if (_refreshInfo != null)
	        _refreshInfo = null;
	    
	    _hostActivity = null;        
	    _vm = null;
	    
	    _pageView = null;
	    
	    if (_emails != null)
	        _emails.clear();
	    _emails = null;
	    
	    _dataProvider = null;
	    
	    _folderDetails = null;
	    _pageRefreshSynchronizer = null;
	    _componentSynchronizer = null;
	}
	

	/**
	 * Reloads from the folder provider without its remote source on return to the page, except
	 * while server search results are shown, which would otherwise be replaced.
	 */
	public void onReturnToPage() {
		if (!_onlineSearchHasBeenPerformed) {
			// Do a smart refresh, i.e. don't do it through a network provider (unless there is no alternative)
			boolean includeRdatasource = false;
			refreshPageContent(includeRdatasource);
		}
	}
	
	
	/**
	 * Guards against a missing folder provider, because refreshLocal reads its local supplier
	 * without a null check.
	 */
	public void nativeRefreshable_RefreshLocalOnly() {
		if (_dataProvider != null)
			refreshLocal();
	}

	
	/**
	 * Queries only the provider's local supplier with the folder query, without the refresh
	 * synchronizer; does nothing if there is no local supplier or no valid FolderID.
	 */
	private void refreshLocal() {
		DataSupplier localSupplier = _dataProvider.getLocalSupplier();
        if (localSupplier != null) {
            String dbSelectQuery = prepareDbSelectQuery(_dbSelect);
            if (dbSelectQuery != null) {
    	        String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
    	    	
                localSupplier.fetchData(resolvedDbSelectQuery, null);
            }
        }
	}
    

	/**
	 * A folder field counts as valid only when the details exist, contain the key, and hold a
	 * non-empty value that is not the text {null} in any letter case.
	 */
	private boolean detailsHaveValidContentOnField(String fieldName) {
		return (_folderDetails != null &&
				_folderDetails.containsKey(fieldName) &&
				_folderDetails.getAsString(fieldName) != null &&
				_folderDetails.getAsString(fieldName).length() > 0 &&
				!StringUtils.equalsIgnoreCase(_folderDetails.getAsString(fieldName), "{null}"));
	}
	
	
	/**
	 * Back first closes the search bar, then the bulk panel, and only when neither is open returns
	 * false so the caller handles back itself.
	 */
	@Override
	public boolean backPressed() {
		boolean handled = true;
		
		if (_searchIsVisible){
			hideSearch();
		} else if (_multipleActionIsVisible){
			hideMultipleActions();
		} else
			handled = false;
		
		return handled;
	}
	
	
	/**
	 * Records or drops the read and flag state of a row as its checkbox changes, then recomputes
	 * the button labels. Changes reported while a bulk action runs are not recorded.
	 */
	@Override
	public void processItemInfo(String id, boolean isChecked, boolean isRead, boolean isFlagged){
		if (!_executingMultipleAction){
			if (isChecked){
				_itemsReadStatus.put(id, isRead);
				_itemsFlagStatus.put(id, isFlagged);
			} else {
				// remove from the collection
				if (_itemsReadStatus.containsKey(id))
					_itemsReadStatus.remove(id);
				
				if (_itemsFlagStatus.containsKey(id))
					_itemsFlagStatus.remove(id);
			}
			
			inferItemActionFromCheckStatus();
		}
	}
	
	
	/**
	 * Lets the adapter keep the header box in step with the rows, for example clearing it when a
	 * single row is unchecked.
	 */
	@Override
	public void setSelectAllCheckStatus(boolean isChecked){
		_selectAllCheckBox.setChecked(isChecked);
	}
	
	
	/**
	 * Scans the two status maps for read, unread, flagged and unflagged entries. The values were
	 * autoboxed from boolean, which yields the cached Boolean.TRUE and Boolean.FALSE, so the
	 * identity comparisons below match them.
	 */
	private void inferItemActionFromCheckStatus(){
		//---------------------------
		// Mark / UnMark action
		
		boolean containsReadItems = false;
		boolean containsUnReadItems = false;
		boolean containsFlaggedItems = false;
		boolean containsUnFlaggedItems = false;
		
		
		Set<Entry<String, Boolean>> checkStatusEntries = _itemsReadStatus.entrySet();
		Iterator<Entry<String, Boolean>> entryIterator = checkStatusEntries.iterator();
		
		Entry<String, Boolean> entry = null;
		
		while (entryIterator.hasNext()){
			entry = entryIterator.next();
			
			if (entry.getValue() == Boolean.TRUE)
				containsReadItems = true;
			
			if (entry.getValue() == Boolean.FALSE)
				containsUnReadItems = true;
		}
		
		checkStatusEntries = _itemsFlagStatus.entrySet();
		entryIterator = checkStatusEntries.iterator();
		
		while (entryIterator.hasNext()){
			entry = entryIterator.next();
			
			if (entry.getValue() == Boolean.TRUE)
				containsFlaggedItems = true;
			
			if (entry.getValue() == Boolean.FALSE)
				containsUnFlaggedItems = true;
		}
		
		
		// Any read row among the checked ones makes the mark button offer Unread, else Read; for
		// example {a: read, b: unread} gives Unread and {b: unread} gives Read. Flagging follows
		// the same rule, and empty maps give Read and Flag.
		if (containsReadItems && containsUnReadItems)
			_markButtonAction = MarkButtonAction.Unread;
		else if (containsReadItems)
			_markButtonAction = MarkButtonAction.Unread;
		else 
			_markButtonAction = MarkButtonAction.Read;
		
		
		
		// Flag/UnFlag action
		if (containsFlaggedItems && containsUnFlaggedItems)
			_flagButtonAction = FlagButtonAction.UnFlag;
		else if (containsFlaggedItems)
			_flagButtonAction = FlagButtonAction.UnFlag;
		else 
			_flagButtonAction = FlagButtonAction.Flag;
		
		// Labels are refreshed on each change so the buttons always show the action the workers
		// will run.
		updateMultipleActionButtonsLabels();
	}
	
	
	/**
	 * Button text follows the chosen actions; the workers read the same enum fields, so label and
	 * action cannot differ.
	 */
	private void updateMultipleActionButtonsLabels(){
		if (_markButtonAction == MarkButtonAction.Unread)
			_markButton.setText("Mark as Unread");
		else
			_markButton.setText("Mark as Read");
		
		if (_flagButtonAction == FlagButtonAction.UnFlag)
			_flagButton.setText("Unflag");
		else 
			_flagButton.setText("Flag");
	}
	
	
	/**
	 * Sends one server request that moves all selected ids from the source folder to the chosen
	 * target folder, and on completion sets the online finished flag.
	 */
	private class MultipleOnlineEmailMoveToFolderWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = params[0];
				
				int numberOfItems = selectedItems.size();
				
				// The source folder id comes from the adapter's first row and is used for every
				// moved id.
				String sourceFolderId = _emailListAdapter.getItem(0).getAsString("FolderId");
				
				actionReplaceableItems.getStorageForOthers().put("${SRCFOLDERID}", sourceFolderId);
				actionReplaceableItems.getStorageForOthers().put("${DESTFOLDERID}", _multipleMoveTargetFolderId);
				
				
				// Ids are joined with commas and no quotes, for example [a, b, c] gives "a,b,c"; a
				// single id is passed as it is.
				if (numberOfItems == 1){
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", selectedItems.get(0));
				} else {
					StringBuffer sb = new StringBuffer();
					
					int numOfProcessedItems = 0;
					for (String emailId : selectedItems){
						sb.append(emailId);
						
						if (++numOfProcessedItems != numberOfItems)
							sb.append(",");
					}
					
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", sb.toString());
				}
				
				String moveMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB113_66&srcFolderId=${SRCFOLDERID}&destfolderId=${DESTFOLDERID}&EmailIds=${EMAILIDS}&cgo.log=Move emails from a specific folder to another specific folder',1,1,'Move email(s)')"; 
				
				
				moveMultipleEmailsAction = VariableResolver.getInstance().resolveVariables(moveMultipleEmailsAction, VariablesPool.getInstance());
				_vm.executeAction("", moveMultipleEmailsAction, actionReplaceableItems);
				
				succeeded = true;
			} catch (Exception ex) {
				Timber.d("MultipleOnlineEmailMoveToFolderWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		/**
		 * Runs on the main thread after the request. Only when the local half has also finished is
		 * the running flag cleared, and with _clearReadAndFlagStatusAfterActionExecution both
		 * status maps are emptied.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				synchronized(_executingMultipleAction) {
					_multipleActionOnlinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * A move removes the selected rows from this folder's local table, since the moved emails no
	 * longer belong to this folder's list. Ids are escaped before they are placed in the SQL.
	 */
	private class MultipleOfflineEmailMoveToFolderWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = escapeSqlLiterals(params[0]);
				
				int numberOfItems = selectedItems.size();
				
				// One id uses a plain equality delete; more ids are deleted in batches with IN
				// lists.
				if (numberOfItems == 1){
					try {
						String sqlStatement;
						
						if (_belongsToInbox){
							sqlStatement = String.format("delete from D0_11499_DB1 where (" +
										 "[Id]='%s')",
										 selectedItems.get(0));
						} else {
							sqlStatement = String.format("delete from D0_11499_DB54 where (" +
										 "[Id]='%s')",
										 selectedItems.get(0));
						}
						
						_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						
						succeeded = true;
					} catch (Exception ex){
						Timber.d("MultiplEmailMarkWorker:" + ex.getMessage());
						succeeded = false;
					}
				} else {
					
					// Process the items in groups of numberOfItemsPerGroup per statement
					final int numberOfItemsPerGroup = 20;
					
					// Batches hold 20 ids: 45 ids give 45 / 20 = 2 full groups and a remainder of
					// 5, so 3 groups covering ids 0–19, 20–39 and 40–44. With 40 ids the remainder
					// is 0 and the last group keeps all 20.
					int numberOfUpdateGroups = numberOfItems / numberOfItemsPerGroup;
					int numberOfItemsInLastUpdateGroup = numberOfItems % numberOfItemsPerGroup;
		   			if (numberOfItemsInLastUpdateGroup != 0)
		   				numberOfUpdateGroups++;
		   			
		   			StringBuffer sb = new StringBuffer();
		   				
					for (int groupNum = 0 ; groupNum < numberOfUpdateGroups ; ++groupNum){
			   			actionReplaceableItems.clear();
			   			sb.setLength(0);
			   			
			   			int numOfProcessedItems = 0;
			   			int numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			
			   			if (groupNum == numberOfUpdateGroups - 1){
			   				if (numberOfItemsInLastUpdateGroup != 0)
			   					numOfItemsInThisGroup = numberOfItemsInLastUpdateGroup;
			   				else
			   					numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			}
			   			
						
			   			for (int idNum = 0; idNum < numOfItemsInThisGroup; ++idNum){
			   				// The global index is group number times 20 plus the position in the
			   				// group; each id is quoted and separated by commas, for example
			   				// 'a','b'.
			   				String emailId = selectedItems.get(groupNum * numberOfItemsPerGroup + idNum);
			   				
			   				sb.append("'");
							sb.append(emailId);
							sb.append("'");
							
							if (++numOfProcessedItems != numOfItemsInThisGroup)
								sb.append(",");
			   			}
						
						try{
							String sqlStatement;
							
							if (_belongsToInbox){
								sqlStatement = String.format("delete from D0_11499_DB1 where (" +
												 "[Id] in (%s))",
												 sb.toString());
							} else {
								sqlStatement = String.format("delete from D0_11499_DB54 where (" +
												 "[Id] in (%s))",
												 sb.toString());
							}
							
							
							
							_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						} catch (Exception ex){
							Timber.d("MultipleOfflineEmailMoveToFolderWorker:" + ex.getMessage());
							succeeded = false;
							
			   				// A failing batch stops the loop and reports failure; batches already
			   				// run stay applied.
			   				return succeeded;
						}
					}
					
					succeeded = true;
				}
			} catch (Exception ex) {
				Timber.d("MultipleOfflineEmailMoveToFolderWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		/**
		 * Unselects every row, then sets the local finished flag and, when the server half has
		 * also finished, clears the running flag and the status maps.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				if (_shouldUpdateMultipleActionLocallyMyself){
					_emailListAdapter.unselectAllItems();
				} 
				
				synchronized(_executingMultipleAction) {
					_multipleActionOfflinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Sends one server delete request for all selected ids, joined with commas; inbox and
	 * non-inbox folders use different server actions.
	 */
	private class MultiplDeleteEmailOnlineWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = params[0];
				
				int numberOfItems = selectedItems.size();
				
				if (numberOfItems == 1){
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", selectedItems.get(0));
				} else {
					StringBuffer sb = new StringBuffer();
					
					int numOfProcessedItems = 0;
					for (String emailId : selectedItems){
						sb.append(emailId);
						
						if (++numOfProcessedItems != numberOfItems)
							sb.append(",");
					}
					
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", sb.toString());
				}
				
				String deleteMultipleEmailsAction;
				
				// The server action is chosen by _belongsToInbox; the ids and CONFIG values are
				// filled as in the other server workers.
				if (_belongsToInbox){
					deleteMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB112_65&EmailIds=${EMAILIDS}&cgo.log=Delete mails',1,1,'Delete email(s)')";
				} else {
					deleteMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB121_78&EmailIds=${EMAILIDS}&cgo.log=Delete mails',1,1,'Delete email(s)')";
				}
				
				deleteMultipleEmailsAction = VariableResolver.getInstance().resolveVariables(deleteMultipleEmailsAction, VariablesPool.getInstance());
				_vm.executeAction("", deleteMultipleEmailsAction, actionReplaceableItems);
				
				succeeded = true;
			} catch (Exception ex) {
				Timber.d("MultiplDeleteEmailOnlineWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				synchronized(_executingMultipleAction) {
					_multipleActionOnlinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Deletes the selected rows from the local table of this folder, one id by equality or more in
	 * batches of 20, with quotes doubled in each id.
	 */
	private class MultiplDeleteEmailOfflineWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = escapeSqlLiterals(params[0]);
				
				int numberOfItems = selectedItems.size();
				
				if (numberOfItems == 1){
					try {
						String sqlStatement;
						
						if (_belongsToInbox){
							sqlStatement = String.format("delete from D0_11499_DB1 where (" +
										 "[Id]='%s')",
										 selectedItems.get(0));
						} else {
							sqlStatement = String.format("delete from D0_11499_DB54 where (" +
										 "[Id]='%s')",
										 selectedItems.get(0));
						}
						
						_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						
						succeeded = true;
					} catch (Exception ex){
						Timber.d("MultiplDeleteEmailOfflineWorker:" + ex.getMessage());
						succeeded = false;
					}
				} else {
					
					// Process the items in groups of numberOfItemsPerGroup per statement
					final int numberOfItemsPerGroup = 20;
					
					int numberOfUpdateGroups = numberOfItems / numberOfItemsPerGroup;
					int numberOfItemsInLastUpdateGroup = numberOfItems % numberOfItemsPerGroup;
		   			if (numberOfItemsInLastUpdateGroup != 0)
		   				numberOfUpdateGroups++;
		   			
		   			StringBuffer sb = new StringBuffer();
		   				
					for (int groupNum = 0 ; groupNum < numberOfUpdateGroups ; ++groupNum){
			   			actionReplaceableItems.clear();
			   			sb.setLength(0);
			   			
			   			int numOfProcessedItems = 0;
			   			int numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			
			   			if (groupNum == numberOfUpdateGroups - 1){
			   				if (numberOfItemsInLastUpdateGroup != 0)
			   					numOfItemsInThisGroup = numberOfItemsInLastUpdateGroup;
			   				else
			   					numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			}
			   			
						
			   			for (int idNum = 0; idNum < numOfItemsInThisGroup; ++idNum){
			   				String emailId = selectedItems.get(groupNum * numberOfItemsPerGroup + idNum);
			   				
			   				sb.append("'");
							sb.append(emailId);
							sb.append("'");
							
							if (++numOfProcessedItems != numOfItemsInThisGroup)
								sb.append(",");
			   			}
						
						try{
							String sqlStatement;
							
							if (_belongsToInbox){
								sqlStatement = String.format("delete from D0_11499_DB1 where (" +
												 "[Id] in (%s))",
												 sb.toString());
							} else {
								sqlStatement = String.format("delete from D0_11499_DB54 where (" +
												 "[Id] in (%s))",
												 sb.toString());
							}
							
							
							
							_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						} catch (Exception ex){
							Timber.d("MultiplDeleteEmailOfflineWorker:" + ex.getMessage());
							succeeded = false;
							
			   				return succeeded;
						}
					}
					
					succeeded = true;
				}
			} catch (Exception ex) {
				Timber.d("MultiplDeleteEmailOfflineWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		/**
		 * Reloads the list from local storage so the deleted rows disappear at once, unselects
		 * every row and then joins the completion check with the server half.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				// Refresh from local storage only
				if (_shouldUpdateMultipleActionLocallyMyself){
					refreshLocal();
					
					_emailListAdapter.unselectAllItems();
				}
				
				synchronized(_executingMultipleAction) {
					_multipleActionOfflinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Flags or unflags all selected ids on the server with one request; one of four actions is
	 * picked by inbox membership and by _flagButtonAction.
	 */
	private class MultiplOnlineEmailFlagWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = params[0];
				
				int numberOfItems = selectedItems.size();
				
				if (numberOfItems == 1){
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", selectedItems.get(0));
				} else {
					StringBuffer sb = new StringBuffer();
					
					int numOfProcessedItems = 0;
					for (String emailId : selectedItems){
						sb.append(emailId);
						
						if (++numOfProcessedItems != numberOfItems)
							sb.append(",");
					}
					
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", sb.toString());
				}
				
				String flagMultipleEmailsAction;
				
				// _flagButtonAction is read when the worker runs, so it reflects the selection at
				// that moment.
				if (_belongsToInbox){
					if (_flagButtonAction == FlagButtonAction.Flag)
						flagMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB117_70&emailId=${EMAILIDS}&cgo.log=Flag email for follow up')";  
					else
						flagMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB115_68&emailId=${EMAILIDS}&cgo.log=Clear email flag')";
				} else {
					if (_flagButtonAction == FlagButtonAction.Flag)
						flagMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB123_80&emailId=${EMAILIDS}&cgo.log=Flag email for follow up')";  
					else
						flagMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB124_82&emailId=${EMAILIDS}&cgo.log=Clear email flag')";
				}
				
				
				flagMultipleEmailsAction = VariableResolver.getInstance().resolveVariables(flagMultipleEmailsAction, VariablesPool.getInstance());
				_vm.executeAction("", flagMultipleEmailsAction, actionReplaceableItems);
				
				succeeded = true;
			} catch (Exception ex) {
				Timber.d("MultiplOnlineEmailFlagWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				synchronized(_executingMultipleAction) {
					_multipleActionOnlinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Writes followUpStatus locally for the selected rows: 2 when flagging and 0 when unflagging,
	 * one id by equality or more in batches of 20.
	 */
	private class MultiplOfflineEmailFlagWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = escapeSqlLiterals(params[0]);
				
				int numberOfItems = selectedItems.size();
				
				if (numberOfItems == 1){
					try {
						String sqlStatement;
						
						if (_belongsToInbox){
							sqlStatement = String.format("update D0_11499_DB1 set followUpStatus='%s' where (" +
										 "[Id]='%s')",
										 _flagButtonAction == FlagButtonAction.Flag ? "2" : "0",
										 selectedItems.get(0));
						} else {
							sqlStatement = String.format("update D0_11499_DB54 set followUpStatus='%s' where (" +
										 "[Id]='%s')",
										 _flagButtonAction == FlagButtonAction.Flag ? "2" : "0",
										 selectedItems.get(0));
						}
						
						_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						
						succeeded = true;
					} catch (Exception ex){
						Timber.d("MultiplOfflineEmailFlagWorker:" + ex.getMessage());
						succeeded = false;
					}
				} else {
					// Process the items in groups of numberOfItemsPerGroup per statement
					final int numberOfItemsPerGroup = 20;
					
					int numberOfUpdateGroups = numberOfItems / numberOfItemsPerGroup;
					int numberOfItemsInLastUpdateGroup = numberOfItems % numberOfItemsPerGroup;
		   			if (numberOfItemsInLastUpdateGroup != 0)
		   				numberOfUpdateGroups++;
		   			
		   			StringBuffer sb = new StringBuffer();
		   				
					for (int groupNum = 0 ; groupNum < numberOfUpdateGroups ; ++groupNum){
			   			actionReplaceableItems.clear();
			   			sb.setLength(0);
			   			
			   			int numOfProcessedItems = 0;
			   			int numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			
			   			if (groupNum == numberOfUpdateGroups - 1){
			   				if (numberOfItemsInLastUpdateGroup != 0)
			   					numOfItemsInThisGroup = numberOfItemsInLastUpdateGroup;
			   				else
			   					numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			}
			   			
						
			   			for (int idNum = 0; idNum < numOfItemsInThisGroup; ++idNum){
			   				String emailId = selectedItems.get(groupNum * numberOfItemsPerGroup + idNum);
			   				
			   				sb.append("'");
							sb.append(emailId);
							sb.append("'");
							
							if (++numOfProcessedItems != numOfItemsInThisGroup)
								sb.append(",");
			   			}
						
						try{
							String sqlStatement;
							
							if (_belongsToInbox){
								sqlStatement = String.format("update D0_11499_DB1 set followUpStatus='%s' where (" +
												 "[Id] in (%s))",
												 _flagButtonAction == FlagButtonAction.Flag ? "2" : "0",
												 sb.toString());
							} else {
								sqlStatement = String.format("update D0_11499_DB54 set followUpStatus='%s' where (" +
												 "[Id] in (%s))",
												 _flagButtonAction == FlagButtonAction.Flag ? "2" : "0",
												 sb.toString());
							}
							
							
							
							_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						} catch (Exception ex){
							Timber.d("MultiplOfflineEmailFlagWorker:" + ex.getMessage());
							succeeded = false;
							
			   				return succeeded;
						}
					}
					
					succeeded = true;
				}
			} catch (Exception ex) {
				Timber.d("MultiplOfflineEmailFlagWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		/**
		 * Reloads from local storage so the new flag state shows, unselects every row and then
		 * joins the completion check with the server half.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				// Refresh from local storage only
				if (_shouldUpdateMultipleActionLocallyMyself){
					refreshLocal();
					
					_emailListAdapter.unselectAllItems();
				}
				
				synchronized(_executingMultipleAction) {
					_multipleActionOfflinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Sets the read state of all selected ids on the server with one request; ${EMAILREADSTATUS}
	 * is 1 for Read and 0 for Unread.
	 */
	private class MultipleOnlineEmailMarkWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				actionReplaceableItems.getStorageForOthers().put("${EMAILREADSTATUS}",  _markButtonAction == MarkButtonAction.Read ? "1" : "0");
				
				ArrayList<String> selectedItems = params[0];
				
				int numberOfItems = selectedItems.size();
				
				
				if (numberOfItems == 1){
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", selectedItems.get(0));
				} else {
					StringBuffer sb = new StringBuffer();
					
					int numOfProcessedItems = 0;
					for (String emailId : selectedItems){
						sb.append(emailId);
						
						if (++numOfProcessedItems != numberOfItems)
							sb.append(",");
					}
					
					actionReplaceableItems.getStorageForOthers().put("${EMAILIDS}", sb.toString());
				}
				
				String markMultipleEmailsAction;
				
				// Inbox and non-inbox actions differ in server action and in the name of the ids
				// parameter, so a change to one does not carry over to the other.
				if (_belongsToInbox){
					markMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB114_75&emailid=${EMAILIDS}&DoRead=${EMAILREADSTATUS}&cgo.log=Change email status',0,0,'Change email status')"; 
				} else {
					markMultipleEmailsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB120_77&EmailIds=${EMAILIDS}&DoRead=${EMAILREADSTATUS}&cgo.log=Change email status',0,0,'Change email status')";
				}
				
				markMultipleEmailsAction = VariableResolver.getInstance().resolveVariables(markMultipleEmailsAction, VariablesPool.getInstance());
				_vm.executeAction("", markMultipleEmailsAction, actionReplaceableItems);
				
				succeeded = true;
			} catch (Exception ex) {
				Timber.d("MultipleOnlineEmailMarkWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				synchronized(_executingMultipleAction) {
					_multipleActionOnlinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Writes _Read locally for the selected rows: 1 for Read and 0 for Unread, one id by equality
	 * or more in batches of 20.
	 */
	private class MultipleOfflineEmailMarkWorker extends AsyncTask<ArrayList<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			Boolean succeeded;
			try {
				ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
				ArrayList<String> selectedItems = escapeSqlLiterals(params[0]);
				
				int numberOfItems = selectedItems.size();
				
				if (numberOfItems == 1){
					try {
						String sqlStatement;
						
						if (_belongsToInbox){
							sqlStatement = String.format("update D0_11499_DB1 set _Read='%s' where (" +
										 "[Id]='%s')",
										 _markButtonAction == MarkButtonAction.Read ? "1" : "0",
										 selectedItems.get(0));
						} else {
							sqlStatement = String.format("update D0_11499_DB54 set _Read='%s' where (" +
										 "[Id]='%s')",
										 _markButtonAction == MarkButtonAction.Read ? "1" : "0",
										 selectedItems.get(0));
						}
						
						_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						
						succeeded = true;
					} catch (Exception ex){
						Timber.d("MultiplEmailMarkWorker:" + ex.getMessage());
						succeeded = false;
					}
				} else {
					// Process the items in groups of numberOfItemsPerGroup per statement
					final int numberOfItemsPerGroup = 20;
					
					int numberOfUpdateGroups = numberOfItems / numberOfItemsPerGroup;
					int numberOfItemsInLastUpdateGroup = numberOfItems % numberOfItemsPerGroup;
		   			if (numberOfItemsInLastUpdateGroup != 0)
		   				numberOfUpdateGroups++;
		   			
		   			StringBuffer sb = new StringBuffer();
		   				
					for (int groupNum = 0 ; groupNum < numberOfUpdateGroups ; ++groupNum){
			   			actionReplaceableItems.clear();
			   			sb.setLength(0);
			   			
			   			int numOfProcessedItems = 0;
			   			int numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			
			   			if (groupNum == numberOfUpdateGroups - 1){
			   				if (numberOfItemsInLastUpdateGroup != 0)
			   					numOfItemsInThisGroup = numberOfItemsInLastUpdateGroup;
			   				else
			   					numOfItemsInThisGroup = numberOfItemsPerGroup;
			   			}
			   			
						
			   			for (int idNum = 0; idNum < numOfItemsInThisGroup; ++idNum){
			   				String emailId = selectedItems.get(groupNum * numberOfItemsPerGroup + idNum);
			   				
			   				sb.append("'");
							sb.append(emailId);
							sb.append("'");
							
							if (++numOfProcessedItems != numOfItemsInThisGroup)
								sb.append(",");
			   			}
						
						try{
							String sqlStatement;
							
							if (_belongsToInbox){
								sqlStatement = String.format("update D0_11499_DB1 set _Read='%s' where (" +
												 "[Id] in (%s))",
												 _markButtonAction == MarkButtonAction.Read ? "1" : "0",
												 sb.toString());
							} else {
								sqlStatement = String.format("update D0_11499_DB54 set _Read='%s' where (" +
												 "[Id] in (%s))",
												 _markButtonAction == MarkButtonAction.Read ? "1" : "0",
												 sb.toString());
							}
							
							
							
							_vm.databaseExecuteSQL("DBCgo", sqlStatement);
						} catch (Exception ex){
							Timber.d("MultiplEmailMarkWorker:" + ex.getMessage());
							succeeded = false;
							
			   				return succeeded;
						}
					}
					
					succeeded = true;
				}
			} catch (Exception ex) {
				Timber.d("MultiplEmailMarkWorker:" + ex.getMessage());
				succeeded = false;
			}
			
			return succeeded;
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!_pageIsDying){
				// Refresh from local storage only
				if (_shouldUpdateMultipleActionLocallyMyself){
					refreshLocal();
					
					// After the local reload the unread inbox count is recomputed, since the read
					// changes can alter it.
					BadgeCounter.getInstance().countUnreadInboxEmails();
					
					_emailListAdapter.unselectAllItems();
				}
				
				synchronized(_executingMultipleAction) {
					_multipleActionOfflinePartFinished = true;
					
					if (_multipleActionOnlinePartFinished && 
						_multipleActionOfflinePartFinished){
						
						_executingMultipleAction = false;
						
						if (_clearReadAndFlagStatusAfterActionExecution){
							_itemsReadStatus.clear();
							_itemsFlagStatus.clear();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Any earlier dialog is dismissed first so only one progress indicator exists; it stays up
	 * until data arrives or stopProgressIndicators is called.
	 */
	private void showSearchingOnlineProgressDialog(){
		dismissProgessDialog();
		
		_progressIndicator = new ProgressIndicator(_hostActivity);
		_progressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.SEARCHING_EMAIL_STATUS_ON_SERVER));
	}
	
	
	/**
	 * Safe to call repeatedly: the reference is cleared after dismissing, so a second call does
	 * nothing.
	 */
	private void dismissProgessDialog(){
		if (_progressIndicator != null){
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}
	
	
	@Override
	public void stopProgressIndicators() {
		dismissProgessDialog();
	}
	

	@Override
    public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
		// Not used
	}
	

	/**
	 * Runs the bulk action that was pending when the dialog opened, checking delete before move; a
	 * declined dialog leaves both pending flags as they are.
	 */
	@Override
    public void onConfirmDialogDismiss(boolean confirmed) {
		if (confirmed){
			if (_shouldExecuteMultipleDeleting)
				deleteMultipleEmails();
			else if (_shouldExecuteMultipleMoving)
				moveMultipleEmails();
		}
	}
	
	
	@Override	
	public void onVersionDialogDismiss(boolean getVersionNow) {
		// Not used
	}
	
	
	@Override
	public void onDialogCancelled() {
		// Not used
	}
}
