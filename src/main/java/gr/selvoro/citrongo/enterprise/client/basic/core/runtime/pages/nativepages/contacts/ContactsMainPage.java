/*
 * Shows the user's contacts as a filterable Android list page, fed by a provider that reads rows
 * from a local database and, on a full refresh, also from a remote data source. Typing in the
 * search box filters the adapter at once. Unless every entry is already on the device, typing also
 * runs a keyword query on the local table and posts a delayed online directory search, whose
 * results replace the GAL rows in the shared _contacts list. dataAvailableFromProvider receives
 * the data from every provider this page registers with: it rebuilds or merges _contacts, which
 * the ContactListAdapter wraps, and then redraws the list. In recipient-selection mode a tap posts
 * the chosen address to a Handler supplied by the caller; otherwise taps and context-menu items
 * open detail, edit or action pages. Multiple deletion runs an online and an offline AsyncTask in
 * parallel, and further delete clicks are ignored until both have posted their results.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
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

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Lifecycle order relied on here: the constructor fixes the query and the mode, onViewCreated
 * builds the views, the adapter and the providers, onLoadFinished does the first local-only fetch,
 * and cleanUpIfPossible sets _pageIsDying so that later callbacks do nothing.
 */
public class ContactsMainPage extends NativeListPage
{
	/**
	 * Chooses which rows the unfiltered query returns: only GAL rows (GAL=1), only non-GAL rows
	 * (GAL=0), or every row. Contacts and All also get the New Contact options menu item.
	 */
	public enum ContactsGroup { 
		Contacts, GAL, All
	}
	
	/**
	 * Value of Message.what for the messages posted to the caller's recipient handler, so the
	 * receiver can tell a contact selection apart from its other messages.
	 */
	public static final int SELECT_CONTACT_FOR_RECIPIENT_LIST = 1493;

	private String _dbStorageUri = "db:DBCgo/D0_11499_DB61";	// URI to use when storing data in a local persistant storage
	private String _dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB61&cgo.fpo=1"; // URL to connect to as datasource or just the DataProvider URI
	/**
	 * Comma-separated source:target pairs handed to DataMapperFactory together with the storage
	 * URI; every pair here maps a column to a column of the same name.
	 */
	private String _dataMap = "Id:Id,DisplayName:DisplayName,CompanyName:CompanyName,Department:Department,EmailAddress1:EmailAddress1,EmailAddress2:EmailAddress2,GivenName:GivenName,SurName:SurName,NotesPlainText:NotesPlainText,MobilePhone:MobilePhone,Fax:Fax,BusinessPhone:BusinessPhone,JobTitle:JobTitle,ListLabel:ListLabel,Description:Description,HomeAddress:HomeAddress,BusinessAddress:BusinessAddress,HomeAddressStreet:HomeAddressStreet,HomeAddressCity:HomeAddressCity,HomeAddressPostalCode:HomeAddressPostalCode,HomeAddressCountryOrRegion:HomeAddressCountryOrRegion,HomeAddressState:HomeAddressState,BusinessAddressStreet:BusinessAddressStreet,BusinessAddressCity:BusinessAddressCity,BusinessAddressPostalCode:BusinessAddressPostalCode,BusinessAddressCountryOrRegion:BusinessAddressCountryOrRegion,BusinessAddressState:BusinessAddressState,GAL:GAL";
	/**
	 * ${SEARCHKEYWORD} and ${GAL_SWITCH} are replaced by this page after resolveDbQuery runs.
	 * GAL_SWITCH always becomes a space, so a prefix of jo yields the condition ListLabel like
	 * '%jo%' across both GAL and non-GAL rows.
	 */
	private String _dbSelectFilteredContacts = "SELECT * from ^!^!^TBLNAME^!^!^ where (ListLabel like '%${SEARCHKEYWORD}%' ${GAL_SWITCH}) order by ListLabel ASC"; // DB Select to use for this page
	/**
	 * Source for the online directory search provider. The current keyword is written into the
	 * provider's extra parameters each time searchContactsOnServer runs.
	 */
	private String _onlineSearchDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB143_101&keyword=${SEARCHKEYWORD}&cgo.log=Search Users in AD";
	
	/**
	 * Settings for a domain-user check provider whose answer row carries isValidExchangeAccount;
	 * dataAvailableFromProvider recognises such an answer by that key alone.
	 */
	private String _ducDbUri = "db:DBCgo/D0_11499_DB111";	
	private String _ducDbSql = "SELECT * from ^!^!^TBLNAME^!^!^"; 
	private String _ducDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB111_86"; 
	private String _ducDataMap = "isValidExchangeAccount:isValidExchangeAccount";
	
	private ContactsGroup _contactGroup; // filter for local db fetch
	
	private boolean _usedForRecipientSelection; // true when the page is invoked for selection of contacts on the compose mail page
	private boolean _selectAllContactInfo;		// true when all information of the contact should be returned, otherwise only email address
	private Handler _recipientListEventHandler; // event handler to send the messages with the selected contacts
	
	private ContactListAdapter _contactsListAdapter;
	/**
	 * Backing list shared with the adapter by reference. Provider results are written here, and
	 * notifyDataSetChanged then makes them visible. cleanUpIfPossible clears it and sets it to
	 * null.
	 */
	private ArrayList<ContentValues> _contacts = new ArrayList<ContentValues>();
	
	private PageOptionsMenu _optionsMenu;
	/**
	 * Kept so that the same object can be unregistered from the VM's live refresh list when the
	 * page is cleaned up.
	 */
	private LiveRefreshInfo _refreshInfo;
	
	private static final boolean _shouldClearSearchBoxWhenClickOnContact = false;
	
	private EditText _filterText;
	
	private DataProvider _onlineSearchProvider;
	private DataProvider _dataProvider;
	private DataProvider _domainCheckProvider;
	
	private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer(); // used to synchronize the sources for this page for refresh
	private ComponentRefreshSynchronizer _componentSynchronizer;														   // the synchronizer to use if this page has already started a refresh
	
	/**
	 * Set in cleanUpIfPossible. Callbacks that can arrive after teardown (provider data, menu
	 * clicks, AsyncTask results) check it first, because the views, the VM and the list are null
	 * by then.
	 */
	private boolean _pageIsDying = false;
	
	private boolean _multipleActionIsVisible = false;
	/**
	 * Boxed flags for the parallel multi-delete: _executingMultipleAction stays true from the
	 * start of deleteMultipleContacts until both the online part and the offline part report that
	 * they are finished.
	 */
	private Boolean _executingMultipleAction;
	private Boolean _multipleActionOnlinePartFinished;
	private Boolean _multipleActionOfflinePartFinished;
	private Button _deleteSelectedContacts;
	
	/**
	 * Last text seen by filterContacts. refreshPageContent uses it to choose between the filtered
	 * and the unfiltered query, and the delayed handler uses it as the online search keyword.
	 */
	private CharSequence _lastFilterPrefix;	
	
	/**
	 * Milliseconds of typing inactivity before the online search is started.
	 */
	private static final long IDLE_TIME_BEFORE_FETCH = 2000;
	private static final int FETCH_MORE_CONTACTS_FROM_SERVER = 1;
	
	private String _dbSelect;	// DB Select use for this contacts page
	
	/**
	 * When true, all entries are taken to be local already, so typing only filters the adapter and
	 * starts no database or online fetch. It is computed once, in the constructor.
	 */
	private boolean _allItemsAreReceived;
	
	/**
	 * The delete-state flags are assigned here because they are boxed objects later used as
	 * synchronized monitors, and synchronizing on null would throw a NullPointerException.
	 */
	public ContactsMainPage(String id, ContactsGroup contactsGroup, boolean usedForRecipientSelection, boolean selectAllInfo, Handler recipientListEventHandler) 
	{
		super(id);
		_contactGroup = contactsGroup;
		_usedForRecipientSelection = usedForRecipientSelection;
		_selectAllContactInfo = selectAllInfo;
		_recipientListEventHandler = recipientListEventHandler;
		_executingMultipleAction = false;
		_multipleActionOfflinePartFinished = false;
		_multipleActionOnlinePartFinished = false;
		
		// For example, the GAL group produces a query with GAL=1 and Contacts produces one with
		// GAL=0, while All omits the where clause. Each variant is sorted by ListLabel.
		if (_contactGroup == ContactsGroup.GAL)
		{
			_dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (GAL=1) order by ListLabel ASC";
		} else if (_contactGroup == ContactsGroup.Contacts)
		{
			_dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (GAL=0) order by ListLabel ASC";
		} else
		{
			_dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ order by ListLabel ASC";	
		}
		
        if (_selectAllContactInfo) // will process only one time on the result
        	setDiscardAfterDisplay(true);
        
        // A UDV value equal to "0", ignoring case, means that all entries are already local. Any
        // other value, including the default returned when the variable is absent, keeps server
        // fetching on.
        _allItemsAreReceived = StringUtils.equalsIgnoreCase(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv27",""),"0");
	}
	
	/**
	 * Runs on every text change. The adapter filter narrows the rows already loaded, and the
	 * prefix is stored before fetchMoreFromServer runs, so later refreshes and the delayed online
	 * search use the same text.
	 */
	private void filterContacts(CharSequence s)
	{
		_contactsListAdapter.getFilter().filter(s);
		Timber.d("saving search prefix:" + s);
		_lastFilterPrefix = s;
		
		if (!_allItemsAreReceived)
			fetchMoreFromServer(s);
	}
	
	/**
	 * Shows the online-search indicator, and does nothing if the page view or the indicator is
	 * missing. It is called by the delayed handler right after the search request goes out.
	 */
	private void showFetchingOnlineProgress()
	{
		if (_pageView != null)
		{
			LinearLayout searchOnlineIndicator = (LinearLayout) _pageView.findViewById(R.id.contactSearchOnlineGroup);
			if (searchOnlineIndicator != null)
				searchOnlineIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Counterpart of showFetchingOnlineProgress, called when the online search provider delivers
	 * its results.
	 */
	private void hideFetchingOnlineProgress()
	{
		if (_pageView != null)
		{
			LinearLayout searchOnlineIndicator = (LinearLayout) _pageView.findViewById(R.id.contactSearchOnlineGroup);
			if (searchOnlineIndicator != null)
				searchOnlineIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Used only when a contact has both addresses. It shows both addresses in a dialog whose title
	 * is the contact's display name.
	 */
	private void selectEmailAddress(final String contactId, final String displayName, final String emailAddress1, final String emailAddress2)
	{
		// defining the alert dialog
		AlertDialog.Builder emailSelectionDialog = new AlertDialog.Builder(_hostActivity);
		emailSelectionDialog.setMessage(displayName);
		
		LayoutInflater inflater = _hostActivity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.native_page_compose_insert_recipient_choose_email, null);
		
		TextView email1Value = (TextView)view.findViewById(R.id.contactSelectionEmail1Value);
		TextView email2Value = (TextView)view.findViewById(R.id.contactSelectionEmail2Value);
		
		email1Value.setTextSize(StyleManager.getNormalFontSize());
		email1Value.setTextColor(Color.BLACK);
		email1Value.setText(emailAddress1);
		
		email2Value.setTextSize(StyleManager.getNormalFontSize());
		email2Value.setTextColor(Color.BLACK);
		email2Value.setText(emailAddress2);
		
		emailSelectionDialog.setView(view);
		
	    // The message view is looked up only after show(), when the dialog's content exists. Each
	    // row's listener below sends that row's address back and then dismisses the dialog.
	    final AlertDialog dialog = emailSelectionDialog.show();
	    
	    TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);
	    if (messageTextView != null)
	    {
	    	messageTextView.setTextSize(StyleManager.getBigFontSize());
	    }
	    
	    LinearLayout email1Selection = (LinearLayout)view.findViewById(R.id.contactSelectionEmail1);
	    LinearLayout email2Selection = (LinearLayout)view.findViewById(R.id.contactSelectionEmail2);
	    
	    email1Selection.setClickable(true);
	    email2Selection.setClickable(true);
	    
	    email1Selection.setBackgroundResource(R.drawable.recipient_choose_style);
	    email2Selection.setBackgroundResource(R.drawable.recipient_choose_style);
	    
	    email1Selection.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				sendBackSelectedAddress(contactId, displayName, emailAddress1);
				dialog.dismiss();
			}
		});
	    
	    email2Selection.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				sendBackSelectedAddress(contactId, displayName, emailAddress2);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Hides the keyboard and posts a SELECT_CONTACT_FOR_RECIPIENT_LIST message whose Bundle
	 * carries Id, DisplayName and EmailAddress. It then leaves the page only in single-selection
	 * mode; in select-all mode the page stays open so that further contacts can be picked.
	 */
	private void sendBackSelectedAddress(String contactId, String displayName, String emailAddress)
	{
		InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
        
		Message msg = _recipientListEventHandler.obtainMessage(SELECT_CONTACT_FOR_RECIPIENT_LIST);
		Bundle dataBundle = new Bundle();
		dataBundle.putSerializable("Id", contactId);
		dataBundle.putSerializable("DisplayName", displayName);
		dataBundle.putSerializable("EmailAddress", emailAddress);
		msg.setData(dataBundle);
		_recipientListEventHandler.sendMessage(msg);
		
		if (!_selectAllContactInfo) // return to previous page only for single selection
			_vm.backPressed(false);
	}
	
	/**
	 * In selection mode it reads Id, DisplayName and both addresses from the adapter row. Fields
	 * that fail itemHasValidContentOnField count as absent: the id and the name become empty
	 * strings, and the addresses stay null.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
    	
     	if (_usedForRecipientSelection)
     	{
     		// get the selected contact values
     		ContentValues selectedContact = _contactsListAdapter.getItem(position);
     		String contactId = "";
     		String emailAddress1 = null;
     		String emailAddress2 = null;
     		String displayName = "";
     		
     		if (itemHasValidContentOnField(selectedContact,"Id"))
     			contactId = selectedContact.getAsString("Id");
     		
     		if (itemHasValidContentOnField(selectedContact,"EmailAddress1"))
     			emailAddress1 = selectedContact.getAsString("EmailAddress1");
     		
     		if (itemHasValidContentOnField(selectedContact,"EmailAddress2"))
     			emailAddress2 = selectedContact.getAsString("EmailAddress2");
     		
     		if (itemHasValidContentOnField(selectedContact,"DisplayName"))
     			displayName = selectedContact.getAsString("DisplayName");
     		
     		// return selected contact information to the page
     		if (_selectAllContactInfo)
     		{
     			// In select-all mode the first address is sent without checking it, so a contact
     			// without one sends a null EmailAddress.
     			sendBackSelectedAddress(contactId, displayName, emailAddress1);
     		}
     		else
     		{
	     		// With two addresses the user picks one, with a single address that address is
	     		// sent, and with none an info dialog is shown and nothing is sent.
	     		if (emailAddress1 != null && emailAddress2 != null) // if swe have two email address allow to select from them
	     		{
	     			selectEmailAddress(contactId, displayName, emailAddress1, emailAddress2);
	     		} else
	     		if (emailAddress1 != null && emailAddress2 == null) // return the address which is not null
	     		{
	     			sendBackSelectedAddress(contactId, displayName, emailAddress1);
	     		} else
	     		if (emailAddress1 == null && emailAddress2 != null)
	     		{
	     			sendBackSelectedAddress(contactId, displayName, emailAddress2);
	     		} else 
	     		{
	     			// inform the user that the selected contact have no email addresses
	     			RuntimeDialogs.displayInfo(_hostActivity, _hostActivity.getString(R.string.ADD_EMAIL_RECIPIENT_FAILED) 
	     							, _hostActivity.getString(R.string.CONTACT_DOES_NOT_CONTAIN_EMAIL), false, 0, true, null);
	     		}
     		}
     	} else
     	{
     		openContactDetailsPage(position);
     	}
    }
	
    /**
     * The position is checked against the size of the full _contacts list, the row is then read
     * from the adapter, and any exception while building the page is only logged.
     */
    private void openContactDetailsPage(int position)
    {
    	try
    	{
	    	if (!_pageIsDying)
	    	{
	        	InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
	            
		   		if (_contacts != null && _contacts.size() > 0 && position < _contacts.size())
		    	{
	    			ContentValues selectedContact = _contactsListAdapter.getItem(position);
		    		
		    		// GAL=1 marks a directory entry; any other value or a missing field counts as
		    		// a local contact. The flag is passed on to the details page.
		    		boolean itemBelongsToGAL = false;
		    		if (itemHasValidContentOnField(selectedContact,"GAL"))
		    		{
		    			if (selectedContact.getAsInteger("GAL").intValue() == 1)
		    				itemBelongsToGAL = true;
		    			else 
		    				itemBelongsToGAL = false;
		    		}			    		
		    		
		    		ContactsDetailsPage contactDetailsPage = new ContactsDetailsPage("contactdetails", itemBelongsToGAL);
		    		contactDetailsPage.setContactDetails(selectedContact);
		    		contactDetailsPage.createView(_hostActivity, null, _vm);
		    		_vm.displayPage(contactDetailsPage);
		    	}
	    	}
    	} catch (Exception e)
    	{
    		Timber.d("open contacts details:" + e.getMessage());
    	}
    }

    /**
     * Reached from the context menu's Edit item, which is added only for non-GAL rows. It opens
     * the edit page in Update mode with the adapter row as its data.
     */
    private void openEditContactPage(int position)
    {
    	try
    	{
	    	if (!_pageIsDying)
	    	{
		    	ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("contactdetailsedit", ContactDetailsEditPage.EditMode.Update);
		    	contactDetailsEditPage.setContactDetails(_contactsListAdapter.getItem(position));
		    	contactDetailsEditPage.createView(_hostActivity, null, _vm);
		    	_vm.displayPage(contactDetailsEditPage);
	    	}
    	} catch (Exception e)
    	{
    		Timber.d("open edit contacts:" + e.getMessage());
    	}
    }
    
    private void openEmailContactPage(int position)
    {
    	openContactDetailsActionPage(position, ContactDetailsActionsPage.ContactDetailsAction.EMAIL);
    }    
    
    private void openSmsContactPage(int position)
    {
    	openContactDetailsActionPage(position, ContactDetailsActionsPage.ContactDetailsAction.SMS);
    }
    
    private void openCallContactPage(int position)
    {
    	openContactDetailsActionPage(position, ContactDetailsActionsPage.ContactDetailsAction.CALL);
    }
    
    /**
     * Shared by the email, SMS and call entries: it computes the same GAL flag as
     * openContactDetailsPage and opens the actions page in the requested mode, logging any
     * failure.
     */
    private void openContactDetailsActionPage(int position, ContactDetailsActionsPage.ContactDetailsAction action)
    {
    	try 
    	{
    		ContentValues selectedContact =_contactsListAdapter.getItem(position);
    		boolean itemBelongsToGAL = false;
    		if (itemHasValidContentOnField(selectedContact,"GAL"))
    		{
    			if (selectedContact.getAsInteger("GAL").intValue() == 1)
    				itemBelongsToGAL = true;
    			else 
    				itemBelongsToGAL = false;
    		}			    		
	    	
    		ContactDetailsActionsPage contactDetailsActionsPage = new ContactDetailsActionsPage("contactdetailsaction", itemBelongsToGAL, action);
    		contactDetailsActionsPage.setContactDetails(selectedContact);
    		contactDetailsActionsPage.createView(_hostActivity, null, _vm);
    		_vm.displayPage(contactDetailsActionsPage);
    	} catch (Exception e)
    	{
    		Timber.d("open contact details actions:" + e.getMessage());
    	}
    }
    
	/**
	 * Reports the provider's owner to the component synchronizer, and drops the synchronizer once
	 * all sources have finished, so that the next refresh creates a new one.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) 
	{
		
		if (!_pageIsDying)
		{
			// Check/Notify component synchronizer that it's source has finished 
			if (_componentSynchronizer != null) 
				_componentSynchronizer.sourceFinished(provider.getOwner());
				
			if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished())
				_componentSynchronizer = null;
			
			// The indicator shown by the delayed handler is hidden as soon as online results
			// arrive, whether or not they contain rows.
			if (provider == _onlineSearchProvider)
			{
				hideFetchingOnlineProgress();
			}
		
			if (data != null && data.hasDataForInsertion())
			{
				// Only the first row is inspected to tell a domain-check answer from contact rows.
				// If it has isValidExchangeAccount, only the toast path runs and the list is left
				// untouched.
				ContentValues domainCheckDataItem = data.getDataForInsertion().get(0);
				if (domainCheckDataItem.containsKey("isValidExchangeAccount"))
				{
					if ((domainCheckDataItem.getAsInteger("isValidExchangeAccount")).intValue() != 1)
						Toast.makeText(_hostActivity, "You are not a valid domain user", Toast.LENGTH_LONG).show();
				} else
				{
					//clear current items
					if (provider != _onlineSearchProvider)
						_contacts.clear();
					
					// if the recieved data are from online search remove GAL entries from local
					if (provider == _onlineSearchProvider)
					{
						// Online results are merged: every row with GAL equal to 1 is removed
						// first, so directory matches from the server replace the directory rows
						// instead of duplicating them, while non-GAL contacts are kept. Rows from
						// any other provider replace the whole list instead.
						List<ContentValues> galItemsToRemove = new ArrayList<ContentValues>();
						for (ContentValues item : _contacts)
						{
							if (itemHasValidContentOnField(item, "GAL") && StringUtils.equalsIgnoreCase(item.getAsString("GAL"), "1"))
									galItemsToRemove.add(item);
						}
						_contacts.removeAll(galItemsToRemove);
					}
						
					// add items to data to be inserted to the array that feeds the  displayed listview
					for (ContentValues dataItem : data.getDataForInsertion())
					{
						_contacts.add(dataItem);
					}
					// The adapter preprocesses the new rows, is told that the data changed, and
					// then reapplies the current filter, so the typed prefix still narrows the
					// refreshed list.
					_contactsListAdapter.preprocessData();
					
					_contactsListAdapter.notifyDataSetChanged();
					_contactsListAdapter.applyFilter();
				}
			}
			
			// The list is shown even when the delivery had no rows, so the empty text replaces the
			// hidden state after the first answer.
			setListShown(true); 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater) throws Exception 
	{
		return inflater.inflate(R.layout.native_page_contacts_list, null);
	}
	
	/**
	 * Order matters here. The adapter must exist before the list and the search box are wired. The
	 * providers must be created before registerForLiveUpdatesFromPush, because that method reads
	 * _dataProvider's local storage path. The first fetch is left to onLoadFinished.
	 */
	@Override
	protected void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm)  throws Exception 
	{
		
		if (!_pageIsDying)
		{
			_hostActivity = activity;
	        _vm = vm;
        
	        // The adapter wraps _contacts by reference, so later additions and clears of that list
	        // reach the view after notifyDataSetChanged.
	        _contactsListAdapter = new ContactListAdapter(_hostActivity, R.layout.native_page_contacts_list_row, _contacts, false);
	        getListView().setFastScrollEnabled(true);
	        getListView().setFastScrollAlwaysVisible(true);
	        getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
	        
			setEmptyText(R.string.empty_list_contacts);
			setListAdapter(_contactsListAdapter);
			
			// The list stays hidden until it has rows; dataAvailableFromProvider shows it once
			// data arrives.
			setListShown(_contactsListAdapter.getCount() <= 0 ? false : true);
	        
	        getListView().setOnCreateContextMenuListener(_contextMenuCreateListener);
	        
	        _filterText = (EditText)_pageView.findViewById(R.id.search_box);
	        // The text watcher sends every keystroke to filterContacts, which drives both local
	        // filtering and the delayed server search.
	        _filterText.addTextChangedListener(_searchFilterTextWatcher);
	        
	        _deleteSelectedContacts = (Button)_pageView.findViewById(R.id.deleteSelectedContacts);
	        _deleteSelectedContacts.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					processDeleteButtonClick();
				}
			});
	        
	        // change the page title
	        setTitle(_hostActivity.getString(R.string.CONTACTS_MAIN_PAGE_TITLE));
	        
	        createPageMenus();
	        createContextMenus();
	        
	        initialiseContentProviders();
	        
			registerForLiveUpdatesFromPush();
		}
	}
	
    private void createContextMenus()
    {
    }
    
    /**
     * Menu ids start at 100 and go up by one per item, so for the GAL group, which has no New
     * Contact item, Reload takes id 100. resolveAction dispatches by action string, so the shifted
     * ids do not matter.
     */
    private void createPageMenus()
    {
    	// don't create the options menu if we are selecting recipiens from the contacts list
    	if (!_usedForRecipientSelection)
    	{
			_optionsMenu = new PageOptionsMenu();
			int menuItemId = 100;
			if (_contactGroup == ContactsGroup.All || _contactGroup == ContactsGroup.Contacts)
			{
				OptionsMenuItem newContactMenuitem = new OptionsMenuItem(menuItemId++, 0, "New Contact", "createnewcontact"); 
				newContactMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_add, getRequiredWidthForCurrentDensity()));
				_optionsMenu.add(newContactMenuitem);
			}
			
			OptionsMenuItem reloadMenuitem = new OptionsMenuItem(menuItemId++, 0, "Reload", "reloadcontacts"); 
			reloadMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(reloadMenuitem);
			
			OptionsMenuItem deleteMultipleContactsMenuitem = new OptionsMenuItem(menuItemId++, 0, "Delete multiple contacts", "deletemultiplecontacts"); 
			deleteMultipleContactsMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.delete_multiple_contacts, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(deleteMultipleContactsMenuitem);
			
			OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId++, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome"); 
			returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(returnToHomeMenuitem);
    	}
    }
    
	/**
	 * Matches the action strings given to the menu items, ignoring case. Unknown actions do
	 * nothing, and null is always returned.
	 */
	@Override
	public CompiledAction resolveAction(String action) 
	{
		
		if (!_pageIsDying)
		{
			if (StringUtils.equalsIgnoreCase(action,"createnewcontact"))
				openCreateNewContactPage();
			else if (StringUtils.equalsIgnoreCase(action,"reloadcontacts"))
			{
				refresh();
			}
			else if (StringUtils.equalsIgnoreCase(action,"deletemultiplecontacts"))
			{
				deleteMultipleContactsAction();
			} else if (StringUtils.equalsIgnoreCase(action,"returntohome"))
			{
				_vm.returnToHomeScreen();
			}
		}
		
		return null;
	}
    
    /**
     * Toggles the multi-select mode: the first call shows the delete button and the row
     * checkboxes, and the next call hides them again.
     */
    private void deleteMultipleContactsAction()
    {
    	if (!_multipleActionIsVisible)
    	{
    		_multipleActionIsVisible = true;
    		showMultipleActions();
    	} else
    	{
    		_multipleActionIsVisible = false;
    		hideMultipleActions();
    	}
    }
    
    private void showMultipleActions()
    {
    	_deleteSelectedContacts.setVisibility(View.VISIBLE);
    	_contactsListAdapter.showSelectionCheckboxesForContacts();
    }
    
    private void hideMultipleActions()
    {
    	_deleteSelectedContacts.setVisibility(View.GONE);
    	_contactsListAdapter.hideSelectionCheckboxesForContacts();
    }
    
    
    /**
     * While a multi-delete is running the click is ignored. Otherwise a confirmation dialog is
     * shown, and deleteConfirmListener starts the deletion only on confirmation.
     */
    private void processDeleteButtonClick()
    {
    	
    	if (!_executingMultipleAction)
    	{
	    	// lets ask user if he/she want to permanently delete the selected
			RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), 
												_hostActivity.getResources().getString(R.string.U_WANT_TO_DELETE_SELECTED_CONTACTS), deleteConfirmListener, false);
    	}
    }
    
	/**
	 * Only the confirm callback acts: a positive answer starts deleteMultipleContacts, and a
	 * cancel or a negative answer leaves the selection as it is.
	 */
	RuntimeDialogs.OnDismissListener deleteConfirmListener = new RuntimeDialogs.OnDismissListener()
	{
		@Override
		public	void onDialogCancelled()
		{
			
		}
		
		@Override
		public	void onConfirmDialogDismiss(boolean confirmed)
		{
			if (confirmed)
			{
				deleteMultipleContacts();
			}
		}

		@Override
		public void onVersionDialogDismiss(boolean getVersionNow) {
			// DO Nothing
		}

		@Override
		public void onAlertDialogDismiss(int callerId, boolean abortApplication) 
		{
			// DO Nothing
		}
	};    

	
    /**
     * Resets both completion flags, then starts the offline and online workers on the shared
     * thread pool so that they run at the same time on the same id list. Each worker's
     * onPostExecute sets its own flag, and the second one to finish clears
     * _executingMultipleAction.
     */
    private void deleteMultipleContacts()
    {
    	synchronized (_executingMultipleAction)
    	{
    		_executingMultipleAction = true;
    		_multipleActionOnlinePartFinished = false;
    		_multipleActionOfflinePartFinished = false;
    	}
    	
    	// The ids of the rows whose checkboxes are ticked in the adapter; both workers receive
    	// this same list.
    	ArrayList<String> selectedItems = _contactsListAdapter.getSelectedItemsIds();
    	MultiplDeleteEmailOfflineWorker deleteContactsOfflineWorker = new MultiplDeleteEmailOfflineWorker();
    	deleteContactsOfflineWorker.executeOnExecutor(MultiplDeleteEmailOfflineWorker.THREAD_POOL_EXECUTOR, selectedItems);
    	
    	MultiplDeleteEmailOnlineWorker deleteContactsOnlineWorker = new MultiplDeleteEmailOnlineWorker();
    	deleteContactsOnlineWorker.executeOnExecutor(MultiplDeleteEmailOnlineWorker.THREAD_POOL_EXECUTOR, selectedItems);
    }
    
    private void openCreateNewContactPage()
    {
    	try 
    	{
	    	ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("createnewcontact", ContactDetailsEditPage.EditMode.New);
	    	contactDetailsEditPage.createView(_hostActivity, null, _vm);
	    	_vm.displayPage(contactDetailsEditPage);
    	} catch (Exception e)
    	{
    		Timber.d("create new contact:" + e.getMessage());
    	}
    }
    
    private void initialiseContentProviders()
    {
    	initialiseLocalEntriesFetchProvider();
    	initialiseOnlineSearchProvider();
    }
	
    /**
     * Resolves the config variables in the source URL and asks the factory for a provider that
     * also stores into the local database URI, then registers this page as consumer and adds the
     * column mapper. A null provider leaves the page without a list source, and later fetches
     * check for that.
     */
    private void initialiseLocalEntriesFetchProvider()
    {
    	String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(this._dataSourceURL, VariablesPool.getInstance());
    	this._dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, this._dbStorageUri);
    	if (_dataProvider != null)
    	{
    		_dataProvider.setOwner(getId());
    		_dataProvider.registerConsumer(this);
    		
    		DataMapper datamapper = DataMapperFactory.createMapper(this._dbStorageUri, this._dataMap);
    		_dataProvider.registerMapper(datamapper);
    	}
    }
	
    /**
     * The online provider has no storage URI and no mapper. Its owner string differs from the page
     * id, and that owner is what the component synchronizer receives when its results arrive.
     */
    private void initialiseOnlineSearchProvider()
    {
    	String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(this._onlineSearchDataSourceURL, VariablesPool.getInstance());
    	this._onlineSearchProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, null);
    	if (_onlineSearchProvider != null)
    	{
    		_onlineSearchProvider.setOwner("ContactsAdapter");
    		_onlineSearchProvider.registerConsumer(this);
    	}
    }
    
    /**
     * Set up only outside recipient-selection mode. Its mapper keeps just the
     * isValidExchangeAccount column that dataAvailableFromProvider checks.
     */
    private void initialiseDomainUserCheckProvider()
    {
    	if (!_usedForRecipientSelection)
    	{
	    	String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(this._ducDataSourceURL, VariablesPool.getInstance());
	    	this._domainCheckProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, this._ducDbUri);
	    	if (_domainCheckProvider != null)
	    	{
	    		_domainCheckProvider.setOwner(getId());
	    		_domainCheckProvider.registerConsumer(this);
	    		
	    		DataMapper datamapper = DataMapperFactory.createMapper(this._ducDbUri, this._ducDataMap);
	    		_domainCheckProvider.registerMapper(datamapper);
	    	}
    	}
    }
    
	/**
	 * Only a provider with a local storage path can be watched. Pages used for recipient selection
	 * never register, so unRegisterFromPushLiveUpdates finds _refreshInfo null for them.
	 */
	private void registerForLiveUpdatesFromPush() 
	{
		if (!_usedForRecipientSelection && _dataProvider != null)
		{
			String localStoragePath = _dataProvider.getLocalStoragePath();
			if (localStoragePath != null)
			{
				_refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
				_vm.registerLiveRefreshItem(_refreshInfo);
			}
		}
	}
    
	private void unRegisterFromPushLiveUpdates() 
	{
		if (_refreshInfo != null)
			_vm.unRegisterLiveRefreshItem(_refreshInfo);
	}
    
	/**
	 * Manual reload: the remote data source is included, except in recipient-selection mode, where
	 * only local rows are re-read.
	 */
	@Override
	public void refresh() 
	{
		refreshPageContent(!_usedForRecipientSelection);
	}
	
	@Override
	public PageOptionsMenu getOptionsMenu() 
	{
		return this._optionsMenu;
	}

	/**
	 * _pageIsDying is set before the references are nulled, so callbacks already queued see the
	 * flag. The list is cleared before it is dropped, so the adapter, if it is still attached,
	 * holds no rows.
	 */
	@Override
	public void cleanUpIfPossible() 
	{
		super.cleanUpIfPossible();
		_pageIsDying = true;
		unRegisterFromPushLiveUpdates();
		if (_refreshInfo != null)
			_refreshInfo = null;
		
		_hostActivity = null;
		_vm = null;
		_pageView = null;
		
		_contacts.clear();
		_contacts = null;	
		_contactsListAdapter = null;
	}

	/**
	 * First fetch after the page is shown: it focuses the search box and reads local rows only,
	 * without the remote data source.
	 */
	@Override
	public void onLoadFinished() 
	{
		_filterText.requestFocus();
		
		refreshPageContent(false);
	}
	
	/**
	 * Prepares the component synchronizer with the number of suppliers each provider will answer
	 * from, then issues the fetches. The counts are set before fetchData so that the
	 * sourceFinished calls in dataAvailableFromProvider can tell when all sources are done.
	 */
	private void refreshPageContent(boolean includeRdatasource)
	{
		if (!_pageIsDying && (_dataProvider != null || _domainCheckProvider != null))
		{
			// check if we can support and send differnetial updates. If any of the datasources does not support differential updates do not support it
			boolean supportDifferential = (!(_dataProvider instanceof LocalAndRemoteDataProvider) && !(_domainCheckProvider instanceof LocalAndRemoteDataProvider));
			
			// if we have not already created a component synchroniser for this page create one
			if (_componentSynchronizer == null)
			{
				// An existing synchronizer is reused, so a refresh started while another is still
				// running adds to the same one instead of replacing it.
				_componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
			}
			
			_componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
			
			int numberOfSources = 0;
			numberOfSources += (_dataProvider != null ? _dataProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0);
			numberOfSources += (_domainCheckProvider != null ? _domainCheckProvider.getNumberOfRegisteredSuppliers(includeRdatasource) : 0);
			_componentSynchronizer.setNumberOfSources(getId(), numberOfSources);
			
			if (_dataProvider != null)
			{
				String dbSelect;
				// A non-empty stored prefix selects the filtered query; for example, a prefix of
				// O'Br is inserted as O''Br inside the like pattern.
				boolean haveValidSearchPrefix = (_lastFilterPrefix != null && _lastFilterPrefix.length() > 0) ? true : false;
				dbSelect = VariableResolver.getInstance().resolveDbQuery(haveValidSearchPrefix ? _dbSelectFilteredContacts :_dbSelect, VariablesPool.getInstance());
				// quotes in the search keyword are doubled to keep the SQL literal intact
				dbSelect = StringUtils.replace(dbSelect, "${SEARCHKEYWORD}", haveValidSearchPrefix ? _lastFilterPrefix.toString().replace("'", "''") : "");	
				dbSelect = StringUtils.replace(dbSelect, "${GAL_SWITCH}", " "); 
		
				String resolvedextraParameters = null;
				if (_dataProvider.hasExtraParameters())
				{
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(), VariablesPool.getInstance());
				}
				
				// includeRdatasource is passed to both the supplier count and fetchData, so the
				// synchronizer expects exactly the sources that will answer.
				_dataProvider.fetchData(dbSelect, resolvedextraParameters, includeRdatasource);
			}
			
			if (_domainCheckProvider != null)
			{
				String dbSelect = VariableResolver.getInstance().resolveDbQuery(this._ducDbSql, VariablesPool.getInstance());
				String resolvedextraParameters = null;
				if (_domainCheckProvider.hasExtraParameters())
				{
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_domainCheckProvider.getExtraParameters(), VariablesPool.getInstance());
				}
				
				_domainCheckProvider.fetchData(dbSelect, resolvedextraParameters, includeRdatasource);
			}
		}
	}
	
	/**
	 * Debounces the online search. Typing j, o and h 500 ms apart cancels and re-posts the message
	 * each time, so one search for joh fires 2000 ms after the last key, while a local keyword
	 * query runs on every keystroke. An empty prefix cancels any pending search and reloads the
	 * full local list.
	 */
	private void fetchMoreFromServer(CharSequence prefix)
	{		
		if (prefix == null || prefix.length() == 0)
		{
			_delayedFetchHandler.removeMessages(FETCH_MORE_CONTACTS_FROM_SERVER);
			refreshPageContent(false);
		} 
		else
		{
			if (prefix != null && prefix.length() > 0)
			{
				_delayedFetchHandler.removeMessages(FETCH_MORE_CONTACTS_FROM_SERVER);	
				_delayedFetchHandler.sendEmptyMessageDelayed(FETCH_MORE_CONTACTS_FROM_SERVER , IDLE_TIME_BEFORE_FETCH);
				loadLocalEntries(prefix);				
			}
		}
	}
	
	/**
	 * The current keyword is written into the provider's extra parameters, without SQL escaping,
	 * and the fetch always includes the remote data source. With no provider, nothing happens.
	 */
	private void searchContactsOnServer(CharSequence prefix)
	{
		if (_onlineSearchProvider != null)
		{
	    	String resolvedextraParameters = null;
				if (_onlineSearchProvider.hasExtraParameters())
				{
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_onlineSearchProvider.getExtraParameters(), VariablesPool.getInstance());
					
					resolvedextraParameters = StringUtils.replace(resolvedextraParameters, "${SEARCHKEYWORD}", prefix != null ? prefix.toString() : "");
				}
			
    		_onlineSearchProvider.fetchData(null, resolvedextraParameters, true);
		}
	}
	
	/**
	 * Local-only filtered query run ahead of the delayed online search. Its results replace
	 * _contacts through dataAvailableFromProvider, and a later online answer then swaps in its own
	 * GAL rows.
	 */
	private void loadLocalEntries(CharSequence prefix)
	{
		if (_dataProvider != null)
		{
			String dbSelect = VariableResolver.getInstance().resolveDbQuery(_dbSelectFilteredContacts, VariablesPool.getInstance());
			// quotes in the search keyword are doubled to keep the SQL literal intact
			dbSelect = StringUtils.replace(dbSelect, "${SEARCHKEYWORD}", prefix != null ? prefix.toString().replace("'", "''") : "");	
			dbSelect = StringUtils.replace(dbSelect, "${GAL_SWITCH}", " "); 
	
			String resolvedextraParameters = null;
			if (_dataProvider.hasExtraParameters())
			{
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_dataProvider.getExtraParameters(), VariablesPool.getInstance());
			}
			
			_dataProvider.fetchData(dbSelect, resolvedextraParameters, false);
		}
		
	}
	
	/**
	 * On return the search box is emptied and _lastFilterPrefix is blanked, so the refresh uses
	 * the unfiltered query. Afterwards the prefix becomes null and filterContacts runs with it,
	 * which clears the adapter filter and, when not all items are local, calls refreshPageContent
	 * once more.
	 */
	@Override
	public void onReturnToPage() 
	{
		boolean includeRdatasource = false;
		CharSequence searchPrefixBackup = null;
		if (_lastFilterPrefix != null)
		{
			_lastFilterPrefix = "";
			_filterText.getText().clear();
		}
		
		refreshPageContent(includeRdatasource);
		
		_lastFilterPrefix = searchPrefixBackup;
		filterContacts(_lastFilterPrefix);
	}
	
	/**
	 * Re-reads the unfiltered group query from local storage only, with no extra parameters. The
	 * offline delete worker calls it after removing rows.
	 */
	@Override
	public void nativeRefreshable_RefreshLocalOnly() 
	{
		if (_dataProvider != null)
		{
	    	String dbSelect = VariableResolver.getInstance().resolveDbQuery(_dbSelect, VariablesPool.getInstance());
			_dataProvider.fetchData(dbSelect, null, false);
		}
	}
	
	// quotes are doubled to keep the SQL literal intact
	private static String escapeSqlLiteral(String value)
	{
		// For example, O'Neil becomes O''Neil, which SQLite reads back as O'Neil inside a quoted
		// literal; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
    /**
     * Built only outside selection mode. The clicked row is read from _contacts by position to
     * decide GAL membership, and an out-of-range position leaves the row treated as non-GAL. Ids 0
     * to 4 map to Open, Edit, Email, SMS and Call in _contextMenuItemClickListener.
     */
    private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener()
    {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
        	if (!_pageIsDying)
        	{
	        	if (!_usedForRecipientSelection)
	        	{
	        		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        		int clickedPosition = itemInfo.position;
	        		boolean itemBelongsToGAL = false;
	        		if (clickedPosition >= 0 && clickedPosition < _contacts.size())
	    	    	{
	    	    		ContentValues clickedItem =_contacts.get(clickedPosition);
	    	    		if (itemHasValidContentOnField(clickedItem,"GAL"))
	    	    		{
	    	    			if (clickedItem.getAsInteger("GAL").intValue() == 1)
	    	    				itemBelongsToGAL = true;
	    	    			else 
	    	    				itemBelongsToGAL = false;
	    	    		}
	    	    	}
	        		
		        	int menuId = 0;
		            menu.setHeaderTitle("Select action");
		            
		            
		            MenuItem openContactItem = menu.add(Menu.NONE, menuId++, Menu.NONE, "Open");
		            openContactItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		            
		            // the edit id stays reserved so the following ids match the click handler
		            if (!itemBelongsToGAL)
		            {
			            MenuItem editContactItem = menu.add(Menu.NONE, menuId, Menu.NONE + 1, "Edit");	            
			            editContactItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		        	}
		            menuId++;
		            
		            MenuItem emailContactItem = menu.add(Menu.NONE, menuId++, Menu.NONE + 2, "Email");	            
		            emailContactItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		            
		            MenuItem smsContactItem = menu.add(Menu.NONE, menuId++, Menu.NONE + 3, "SMS");	            
		            smsContactItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
		            
		            MenuItem callContactItem = menu.add(Menu.NONE, menuId++, Menu.NONE + 4, "Call");	            
		            callContactItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
	        	}
        	}
        }

    };
    
    /**
     * Dispatches on the item id assigned when the menu was built and uses the row position from
     * the menu info. It returns true, so the click counts as handled even when the page is dying.
     */
    private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() 
    {
        public boolean onMenuItemClick(MenuItem menuitem)
        {
        	if (!_pageIsDying)
        	{
	        	// hide the soft keyboard before opening the selected page
	        	InputMethodManager imm = (InputMethodManager)_hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);
	            
	            AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo();
	            switch(menuitem.getItemId())
	            {
		            case 0:
		            {	                
		                openContactDetailsPage(itemInfo.position);    	            		
		            	break;
		            }
		            case 1:
		            {	                
		            	openEditContactPage(itemInfo.position);    	            		
		            	break;
		            }
		            case 2:
		            {	                
		                openEmailContactPage(itemInfo.position);    	            		
		            	break;
		            }
		            case 3:
		            {	                
		            	openSmsContactPage(itemInfo.position);    	            		
		            	break;
		            }
		            case 4:
		            {	                
		            	openCallContactPage(itemInfo.position);    	            		
		            	break;
		            }
	            }
        	}
            return true;
        }
    };

    /**
     * Only onTextChanged acts, so filtering follows every edit, including programmatic clears of
     * the box.
     */
    private TextWatcher _searchFilterTextWatcher = new TextWatcher() 
    {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,  int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before,  int count)
        {
            filterContacts(s);
        }
    };
    
	//*********************************************************************************
	//**********               Handler for the fetch online entries               *****
	//**********    sending the message to fetch entries from the server (AD)     *****
	//**********                     after some interval to the last search      *****
	//**********                          prefix                                 *****		
	//*********************************************************************************

	@SuppressLint("HandlerLeak")
	private Handler _delayedFetchHandler = new Handler()
	{
    	@Override
    	public void handleMessage(Message msg)
    	{
    	     switch (msg.what) 
    	     {
    	          // Reads _lastFilterPrefix when the message fires rather than when it was posted,
    	          // so the search uses the latest text. The indicator is shown after the request
    	          // is issued and is hidden when online results come back.
    	          case FETCH_MORE_CONTACTS_FROM_SERVER:
    	          {
    	        	  Timber.d("handleMessage : msg FETCH_MORE_CONTACTS_FROM_SERVER posted - fetching from server...");
    	        	  searchContactsOnServer(_lastFilterPrefix);
      	        	  showFetchingOnlineProgress();
      	        	  break;
    	          }
    	     }
    	}
     };
     
    /**
     * Joins the selected ids with commas and runs a VM sendData action that carries them as
     * ContactIds; the result only marks the online half as done.
     */
    private class MultiplDeleteEmailOnlineWorker extends AsyncTask<ArrayList<String>, Void, Boolean>
    {

  		@Override
  		protected Boolean doInBackground(ArrayList<String>... params)
  		{
  			try
  	    	{
  	    		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
  	    		ArrayList<String> selectedItems= params[0];
  	    		
  	    		int numberOfItems = selectedItems.size();
  	    		// A single id is stored as it is. With several, for example a, b and c, the loop
  	    		// adds a comma after every id but the last, giving a,b,c; an empty list gives an
  	    		// empty string.
  	    		if (numberOfItems == 1)
  	    		{
  	    			actionReplaceableItems.getStorageForOthers().put("${ContactIds}", selectedItems.get(0));
  	    		} else
  	    		{
	
  					StringBuffer sb = new StringBuffer();
  	    			int numOfProcessedItems = 0;
	  	    		for (String contactId : selectedItems)
	  	    		{
	  	    			sb.append(contactId);
	  	    			numOfProcessedItems++;
	  	    			if (numOfProcessedItems != numberOfItems)
	  	    				sb.append(",");
	  	    		}
	  	    		
	  	    		actionReplaceableItems.getStorageForOthers().put("${ContactIds}", sb.toString());
  	    		}
  	    		
  				String markMultipleContactsAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB158_114&ContactIds=${ContactIds}&cgo.log=Delete ContactIds',1,1,'Delete ContactIds')";
  	    		
  				// Config variables are resolved first, and ${ContactIds} is left for executeAction
  				// to fill in from actionReplaceableItems.
  				markMultipleContactsAction = VariableResolver.getInstance().resolveVariables(markMultipleContactsAction, VariablesPool.getInstance());		
  				_vm.executeAction("", markMultipleContactsAction, actionReplaceableItems);
  	    	    
  				return true;
  	    	} catch (Exception e)
  	    	{
  	    		Timber.d("MultipleDeleteContactsOnlineWorker:" + e.getMessage());
  	    		return false;
  	    	}
  		}
  		
  		/**
  		 * The success flag is not inspected: any finish, failed or not, counts towards clearing
  		 * _executingMultipleAction.
  		 */
  		@Override
        protected void onPostExecute(final Boolean result) 
        {
  			if (!_pageIsDying)
  			{
	            synchronized (_executingMultipleAction)
	            {
	            	_multipleActionOnlinePartFinished = true;
	            	if (_multipleActionOnlinePartFinished && _multipleActionOfflinePartFinished)
	            		_executingMultipleAction = false;
	            }
  			}
        }
  		
    }
    
    /**
     * Deletes the selected rows from the local contacts table: a single id is deleted with one
     * statement, and larger selections are deleted in groups of 20 ids, each as one IN list.
     */
    private class MultiplDeleteEmailOfflineWorker extends AsyncTask<ArrayList<String>, Void, Boolean>
    {

  		@Override
  		protected Boolean doInBackground(ArrayList<String>... params)
  		{
  			try
  	    	{

  	    		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
  	    		ArrayList<String> selectedItems= params[0];
  	    		
  	    		int numberOfItems = selectedItems.size();
  	    		if (numberOfItems == 1)
  	    		{
  	    			try
  		        	{
  		        		String sqlStatement = String.format("delete from D0_11499_DB61 where ([Id]='%s')",escapeSqlLiteral(selectedItems.get(0)));
  		        		_vm.databaseExecuteSQL("DBCgo", sqlStatement);
  		        		return true;
  		        	} catch (Exception e)
  		        	{
  			    		Timber.d("MultiplDeleteEmailOfflineWorker:" + e.getMessage());
  			    		return false;
  		        	}
  	    		} else
  	    		{
  	    			// Example: 45 ids give 45 / 20 = 2 full groups and a remainder of 5, so 3
  	    			// groups covering indexes 0–19, 20–39 and 40–44. With 40 ids the remainder is
  	    			// 0, so there are exactly 2 groups of 20.
  	    			int numberOfItemsPerGroup = 20; 
  	    			int numberOfUpdateGroups = numberOfItems / numberOfItemsPerGroup;
  	    			int numberOfItemsInLastUpdateGroup = numberOfItems % numberOfItemsPerGroup;
  	    			if (numberOfItemsInLastUpdateGroup != 0)
  	    				numberOfUpdateGroups++;
  	    			
					StringBuffer sb = new StringBuffer();
  	    			for (int groupNum = 0; groupNum < numberOfUpdateGroups; groupNum++)
		    		{
  	    				actionReplaceableItems.clear();
  	    				sb.setLength(0);
  	    				int numOfProcessedItems = 0;
  	    				int numOfItemsInThisGroup = numberOfItemsPerGroup;
  	    				if (groupNum == numberOfUpdateGroups - 1)
  	    					numOfItemsInThisGroup = numberOfItemsInLastUpdateGroup != 0 ? numberOfItemsInLastUpdateGroup : numberOfItemsPerGroup;
  	    				for (int idNum = 0; idNum < numOfItemsInThisGroup; idNum++)
  	    				{
  	    					String contactsId = selectedItems.get(groupNum * numberOfItemsPerGroup + idNum);
			    			// Each id is quoted and escaped, and commas go only between ids, so a
			    			// group of three gives 'a','b','c'.
			    			sb.append("'");
			    			sb.append(escapeSqlLiteral(contactsId));
			    			sb.append("'");
	        				numOfProcessedItems++;
	        				if (numOfProcessedItems != numOfItemsInThisGroup)
	        					sb.append(",");	
  	    				}
  	    				
  	    				try
  	    				{
  	    					String sqlStatement = String.format("delete from D0_11499_DB61 where ([Id] in (%s))",sb.toString());
  	    					_vm.databaseExecuteSQL("DBCgo", sqlStatement);
  	    				} catch (Exception e)
  	    				{
  	    		    		Timber.d("MultipleDeleteContactsOfflineWorker:" + e.getMessage());
  	    		    		// A failing group stops the remaining groups; rows deleted by earlier
  	    		    		// groups stay deleted.
  	    		    		return false;
  	    	    		}  	    				
  	    			}
  	    			
  	    			return true;
  	    		}
  	    		
  				
  			} catch (Exception e)
  	    	{
  	    		Timber.d("MultipleDeleteContactsOfflineWorker:" + e.getMessage());
  	    		return false;
  	    	}
  		}
  		
  		/**
  		 * Runs whatever the result: it reloads the local list, leaves multi-select mode and clears
  		 * the checkboxes before marking the offline half as finished.
  		 */
  		@Override
        protected void onPostExecute(final Boolean result) 
        {
  			if (!_pageIsDying)
  			{
	            nativeRefreshable_RefreshLocalOnly();
	            _multipleActionIsVisible = false;
	            hideMultipleActions();
	            _contactsListAdapter.unselectAllItems();
	            
	            synchronized (_executingMultipleAction)
	            {
	            	_multipleActionOfflinePartFinished = true;
	            	if (_multipleActionOnlinePartFinished && _multipleActionOfflinePartFinished)
	            		_executingMultipleAction = false;
	            }
  			}
        }
  		
    }
}
