/*
 * Shows an Android form for creating or editing one contact, and saves what the user typed. The
 * caller builds the page with an EditMode, may pass the contact's ContentValues through
 * setContactDetails, and then the host calls createView, which fills the edit fields and builds
 * the options menu. resolveAction handles the menu's "savecontact" and "returntohome" actions. A
 * save either writes only to the local store or first posts URL-encoded form data through the
 * virtual machine. It then copies the field values back into the same ContentValues object. After
 * cleanUpIfPossible the page ignores further createView and resolveAction calls.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressValidator;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.net.URLEncoder;

import org.json.JSONException;

import timber.log.Timber;

/**
 * One native page instance serves one contact; its EditText fields and the shared ContentValues
 * record are the state every save path reads and writes.
 */
public class ContactDetailsEditPage extends NativeApplicationPage {
    /**
     * The contact being shown, or null when a new contact is being created. The save paths write
     * the edited values into this same object with put(), so any other holder of the reference
     * sees the changes.
     */
    private ContentValues _contactDetails;
    /**
     * Built by createPageMenus during createView, so getOptionsMenu returns null until createView
     * has run.
     */
    private PageOptionsMenu _optionsMenu;
    private EditText _nameValue;
    private EditText _givenNameValue;
    /**
     * Bound to the SurName column and the txtSurName_11499_ form key, as its use below shows.
     */
    private EditText _displaySurNameValue;
    private EditText _notesValue;
    private EditText _firstEmailValue;
    private EditText _secondEmailValue;
    private EditText _mobilePhoneNumberValue;
    private EditText _companyNameValue;
    private EditText _departmentValue;
    private EditText _jobTitleValue;
    private EditText _businessPhoneNumberValue;
    private EditText _faxValue;
    private EditText _homeAddressStreetValue;
    private EditText _homeAddressCityValue;
    private EditText _homeAddressPostalCodeValue;
    private EditText _homeAddressCountryValue;
    private EditText _homeAddressStateValue;
    private EditText _businessAddressStreetValue;
    private EditText _businessAddressCityValue;
    private EditText _businessAddressPostalCodeValue;
    private EditText _businessAddressCountryValue;
    private EditText _businessAddressStateValue;

    /**
     * The given name as checked in resolveAction. sendContactDataToServer reads it, so it must be
     * assigned before that call.
     */
    private String _name = "";
    /**
     * Set only by cleanUpIfPossible. Once true, createView returns before inflating and
     * resolveAction returns null without acting.
     */
    private boolean _pageIsDying;
    /**
     * Fixed at construction. New selects the create-contact action template and Update selects the
     * update template in sendContactDataToServer.
     */
    private EditMode _editMode;

    /**
     * Turned on in createView when the record's GAL value is "2" or "3". When on, a save skips the
     * server post and the given-name check and only updates the local record.
     */
    private Boolean enableSaveOnlyLocal = false;
    
    /**
     * Returning to this page leaves the form as it is; nothing is reloaded.
     */
    @Override
    public void onReturnToPage() {
    }

    /**
     * No data provider feeds this page; all initial values come from setContactDetails.
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
    }

    /**
     * The id goes to the base page; the edit mode decides which server action a save builds.
     */
    public ContactDetailsEditPage(String id, EditMode editMode) {
        super(id);
        _editMode = editMode;
    }

    /**
     * Must be called before createView for the fields and title to be prefilled. A null record, or
     * no call at all, gives the create-new form.
     */
    public void setContactDetails(ContentValues contactDetails) {
        _contactDetails = contactDetails;
    }

    @Override
    @SuppressLint("InflateParams")
    public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception {
        _hostActivity = hostActivity;
        _vm = vmDataInstance;

        // A page already disposed by cleanUpIfPossible gets no view and no menu.
        if (_pageIsDying)
            return;
        
        LayoutInflater inflater = hostActivity.getLayoutInflater();
        // Inflated with no parent, so the host attaches _pageView itself; the lint warning about a
        // null root is suppressed above.
        _pageView = inflater.inflate(R.layout.native_page_contacts_edit, null);
        // Colour int 0 has zero alpha, so the page background is fully transparent.
        _pageView.setBackgroundColor(0);
        

        
        // Only an existing record gets its list label as title and can switch on local-only
        // saving; a null record means a new contact and gets the create title.
        if (_contactDetails!=null){
	        if (detailsHaveValidContentOnField("ListLabel"))
	        	setTitle(_contactDetails.getAsString("ListLabel"));
	        else
	        	setTitle(_hostActivity.getString(R.string.CONTACT_DETAILS_PAGE_TITLE));
	        
	        // getAsString returns the stored value as text. A GAL of "2" or "3" makes every later
	        // save local-only for this page.
	        if (_contactDetails.getAsString("GAL").equals("3") ||
	        		_contactDetails.getAsString("GAL").equals("2")){
	        		enableSaveOnlyLocal=true;
	        }
        }else{
        	setTitle(_hostActivity.getString(R.string.CONTACT_CREATE_NEW_PAGE_TITLE));
        }
        	
        	
        
        // Each label below gets the same resolved font size. Each field is filled only when the
        // record has valid content for its key, so empty fields stay blank and show their hint.
        TextView nameLabel = (TextView) _pageView.findViewById(R.id.contactDetailsNameLabel);
        nameLabel.setTextSize(StyleManager.resolveFontsize(3));
        _nameValue = (EditText) _pageView.findViewById(R.id.contactDetailsName);
        // The DisplayName key fills the field the form data later sends as txtDisplayName_11499_.
        if (detailsHaveValidContentOnField("DisplayName"))
            _nameValue.setText(_contactDetails.getAsString("DisplayName"));   
        
        TextView givenNameLabel = (TextView) _pageView.findViewById(R.id.contactDetailsGivenNameLabel);
        givenNameLabel.setTextSize(StyleManager.resolveFontsize(3));
        _givenNameValue = (EditText) _pageView.findViewById(R.id.contactDetailsGivenName);
        if (detailsHaveValidContentOnField("GivenName"))
        	_givenNameValue.setText(_contactDetails.getAsString("GivenName"));   
                
        TextView displayLastNameLabel = (TextView) _pageView.findViewById(R.id.contactDetailsSurNameLabel);
        displayLastNameLabel.setTextSize(StyleManager.resolveFontsize(3));
        _displaySurNameValue = (EditText) _pageView.findViewById(R.id.contactDetailsSurName);
        if (detailsHaveValidContentOnField("SurName"))
        	_displaySurNameValue.setText(_contactDetails.getAsString("SurName"));   
        
        TextView notesLabel = (TextView) _pageView.findViewById(R.id.contactDetailsNotesLabel);
        notesLabel.setTextSize(StyleManager.resolveFontsize(3));
        _notesValue  = (EditText) _pageView.findViewById(R.id.contactDetailsNotes);
        if (detailsHaveValidContentOnField("NotesPlainText"))
        	_notesValue.setText(_contactDetails.getAsString("NotesPlainText"));
        
        TextView firstEmailLabel = (TextView) _pageView.findViewById(R.id.contactDetailsFirstEmailLabel);
        firstEmailLabel.setTextSize(StyleManager.resolveFontsize(3));
        _firstEmailValue  = (EditText) _pageView.findViewById(R.id.contactDetailsFirstEmail);
        if (detailsHaveValidContentOnField("EmailAddress1"))
        	_firstEmailValue.setText(_contactDetails.getAsString("EmailAddress1"));
        
        
        TextView secondEmailLabel = (TextView) _pageView.findViewById(R.id.contactDetailsSecondEmailLabel);
        secondEmailLabel.setTextSize(StyleManager.resolveFontsize(3));
        _secondEmailValue  = (EditText) _pageView.findViewById(R.id.contactDetailsSecondEmail);
        if (detailsHaveValidContentOnField("EmailAddress2"))
        	_secondEmailValue.setText(_contactDetails.getAsString("EmailAddress2"));
        
        
        TextView mobilePhoneLabel = (TextView) _pageView.findViewById(R.id.contactDetailsMobilePhoneLabel);
        mobilePhoneLabel.setTextSize(StyleManager.resolveFontsize(3));
        _mobilePhoneNumberValue  = (EditText) _pageView.findViewById(R.id.contactDetailsMobilePhoneNumber);
        if (detailsHaveValidContentOnField("MobilePhone"))
        	_mobilePhoneNumberValue.setText(_contactDetails.getAsString("MobilePhone"));
        
        TextView companyNameLabel = (TextView) _pageView.findViewById(R.id.contactDetailsCompanyNameLabel);
        companyNameLabel.setTextSize(StyleManager.resolveFontsize(3));
        _companyNameValue  = (EditText) _pageView.findViewById(R.id.contactDetailsCompanyName);
        if (detailsHaveValidContentOnField("CompanyName"))
        	_companyNameValue.setText(_contactDetails.getAsString("CompanyName"));    
        
        TextView departmentLabel = (TextView) _pageView.findViewById(R.id.contactDetailsDepartmentLabel);
        departmentLabel.setTextSize(StyleManager.resolveFontsize(3));        
        _departmentValue  = (EditText) _pageView.findViewById(R.id.contactDetailsDepartment);
        if (detailsHaveValidContentOnField("Department"))
        	_departmentValue.setText(_contactDetails.getAsString("Department"));     
        
        TextView jobTitleLabel = (TextView) _pageView.findViewById(R.id.contactDetailsJobTitleLabel);
        jobTitleLabel.setTextSize(StyleManager.resolveFontsize(3));
        _jobTitleValue  = (EditText) _pageView.findViewById(R.id.contactDetailsJobTitle);
        if (detailsHaveValidContentOnField("JobTitle"))
        	_jobTitleValue.setText(_contactDetails.getAsString("JobTitle"));
        
        TextView businessPhoneLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessPhoneLabel);
        businessPhoneLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessPhoneNumberValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessPhone);
        if (detailsHaveValidContentOnField("BusinessPhone"))
        	_businessPhoneNumberValue.setText(_contactDetails.getAsString("BusinessPhone"));
        
        TextView faxLabel = (TextView) _pageView.findViewById(R.id.contactDetailsFaxLabel);
        faxLabel.setTextSize(StyleManager.resolveFontsize(3));
        _faxValue  = (EditText) _pageView.findViewById(R.id.contactDetailsFax);
        if (detailsHaveValidContentOnField("Fax"))
        	_faxValue.setText(_contactDetails.getAsString("Fax"));
        
        TextView homeAddressStreetLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressStreetLabel); 
        homeAddressStreetLabel.setTextSize(StyleManager.resolveFontsize(3));
        _homeAddressStreetValue  = (EditText) _pageView.findViewById(R.id.contactDetailsHomeAddressStreet);
        if (detailsHaveValidContentOnField("HomeAddressStreet"))
        	_homeAddressStreetValue.setText(_contactDetails.getAsString("HomeAddressStreet"));
        
        TextView homeAddressCityLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressCityLabel);
        homeAddressCityLabel.setTextSize(StyleManager.resolveFontsize(3));
        _homeAddressCityValue  = (EditText) _pageView.findViewById(R.id.contactDetailsHomeAddressCity);
        if (detailsHaveValidContentOnField("HomeAddressCity"))
        	_homeAddressCityValue.setText(_contactDetails.getAsString("HomeAddressCity"));
        
        TextView homeAddressPostalCodeLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressPostalCodeLabel);
        homeAddressPostalCodeLabel.setTextSize(StyleManager.resolveFontsize(3));
        _homeAddressPostalCodeValue  = (EditText) _pageView.findViewById(R.id.contactDetailsHomeAddressPostalCode);
        if (detailsHaveValidContentOnField("HomeAddressPostalCode"))
        	_homeAddressPostalCodeValue.setText(_contactDetails.getAsString("HomeAddressPostalCode"));
        
        TextView homeAddressCountryLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressCountryLabel);
        homeAddressCountryLabel.setTextSize(StyleManager.resolveFontsize(3));
        _homeAddressCountryValue  = (EditText) _pageView.findViewById(R.id.contactDetailsHomeAddressCountry);
        // The country field is fed from the HomeAddressCountryOrRegion key; the business country
        // field below follows the same naming.
        if (detailsHaveValidContentOnField("HomeAddressCountryOrRegion"))
        	_homeAddressCountryValue.setText(_contactDetails.getAsString("HomeAddressCountryOrRegion"));
        
        TextView homeAddressStateLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressStateLabel);
        homeAddressStateLabel.setTextSize(StyleManager.resolveFontsize(3));
        _homeAddressStateValue  = (EditText) _pageView.findViewById(R.id.contactDetailsHomeAddressState);
        if (detailsHaveValidContentOnField("HomeAddressState"))
        	_homeAddressStateValue.setText(_contactDetails.getAsString("HomeAddressState"));
        
 
        
        TextView businessAddressStreetLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressStreetLabel);
        businessAddressStreetLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessAddressStreetValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessAddressStreet);
        if (detailsHaveValidContentOnField("BusinessAddressStreet"))
        	_businessAddressStreetValue.setText(_contactDetails.getAsString("BusinessAddressStreet"));
        
        TextView businessAddressCityLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressCityLabel);
        businessAddressCityLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessAddressCityValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessAddressCity);
        if (detailsHaveValidContentOnField("BusinessAddressCity"))
        	_businessAddressCityValue.setText(_contactDetails.getAsString("BusinessAddressCity"));
        
        TextView businessAddressPostalCodeLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressPostalCodeLabel);
        businessAddressPostalCodeLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessAddressPostalCodeValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessAddressPostalCode);
        if (detailsHaveValidContentOnField("BusinessAddressPostalCode"))
        	_businessAddressPostalCodeValue.setText(_contactDetails.getAsString("BusinessAddressPostalCode"));
        
        
        TextView businessAddressCountryLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressCountryLabel);
        businessAddressCountryLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessAddressCountryValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessAddressCountry);
        if (detailsHaveValidContentOnField("BusinessAddressCountryOrRegion"))
        	_businessAddressCountryValue.setText(_contactDetails.getAsString("BusinessAddressCountryOrRegion"));
        
        
        TextView businessAddressStateLabel = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressStateLabel);
        businessAddressStateLabel.setTextSize(StyleManager.resolveFontsize(3));
        _businessAddressStateValue  = (EditText) _pageView.findViewById(R.id.contactDetailsBusinessAddressState);
        if (detailsHaveValidContentOnField("BusinessAddressState"))
        	_businessAddressStateValue.setText(_contactDetails.getAsString("BusinessAddressState"));
        
       
        
        
        // Runs last because the menu needs _hostActivity, which is assigned at the top of this
        // method.
        createPageMenus();
        
    }    

    /**
     * Delegates to the inherited check, always against the current _contactDetails, so callers
     * need not pass the record.
     */
    private boolean detailsHaveValidContentOnField(String fieldName) {
        return itemHasValidContentOnField(_contactDetails, fieldName);
    }   
        
    /**
     * Builds the two-entry options menu. The action strings given to OptionsMenuItem are the ones
     * resolveAction compares against.
     */
    private void createPageMenus() {
        _optionsMenu = new PageOptionsMenu();
        // Item ids count up from 100, so Save gets 100 and Home gets 101.
        int menuItemId = 100;
        
        // The Save caption is a fixed English literal, while the Home caption comes from string
        // resources. The icon is resized to the width required for the screen density.
        OptionsMenuItem addNewMenuitem = new OptionsMenuItem(menuItemId++, Menu.NONE, "Save", "savecontact");
        addNewMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.contact_save_icon, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(addNewMenuitem);

        OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId++, Menu.NONE, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(returnToHomeMenuitem);

        menuItemId++;

    }

    /**
     * Every path returns null, so the host never receives a compiled action to run; all work
     * happens inside this call.
     */
    @Override
    @SuppressLint("NewApi")
    public CompiledAction resolveAction(String action) {
        // Actions arriving after the page has been disposed are ignored
        if (_pageIsDying)
            return null;

        // Action names are matched without regard to case, so "SaveContact" also triggers the
        // save.
        if (StringUtils.equalsIgnoreCase(action, "savecontact")) {
        	
        	
        	// The local-only save needs no given name and sends nothing to the server; it writes
        	// the record and leaves this page.
        	if (enableSaveOnlyLocal){
        		
				updateContactDetailsFromInputFormData();
				_vm.goBackNPages(1);
			
        	}else{

	        // The given name is the mandatory field for a server save.
	        _name = _givenNameValue.getText().toString();
			// A leading space makes the code strip all whitespace, inner spaces too: "  Ann Lee"
			// becomes "AnnLee", while "Ann Lee" keeps its space.
			if (_name.startsWith(" "))
				_name = _givenNameValue.getText().toString().replaceAll("\\s",""); 
			// Passes only for a name that is non-empty, not the text "{null}" and not blank. For
			// example, "   " is stripped to "" above and fails here, so no post is made and the
			// page stays open.
			if ( !isEmpty(_name) && !_name.trim().isEmpty() && !_name.startsWith(" "))
			{		
					sendContactDataToServer();
					
					_vm.goBackNPages(1);
			}
			else
			{
				
				// Shows the mandatory-field error on the given-name field itself. The page stays
				// open so the user can correct it.
				_givenNameValue.setError(_hostActivity.getString(R.string.CONTACTS_MANDATORY_FIELD_ERROR));
				
			}
        	}
			

        } else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
            // Leaves for the home screen without saving anything typed into the form.
            _vm.returnToHomeScreen();
        }

        return null;

    }  
    
    
    
    /**
     * Treats null, "" and the literal text "{null}" alike as empty; for example, isEmpty("{null}")
     * is true and isEmpty(" ") is false.
     */
    static boolean isEmpty(String s) {
    	return TextUtils.isEmpty(s) || TextUtils.equals(s, "{null}");
    }
    
    /**
     * New builds the create action with the given name put in place of %txtName_11499_.
     * Update builds the update action with the list label, or "" when there is none, put in place
     * of ${DATA:ListLabel}. The name is URL-encoded in the URL and quote-escaped in the label. The
     * remaining ${CONFIG:...} and %FORMDATA placeholders are left for VariableResolver.
     */
    private void sendContactDataToServer() {
		// The action text is built with two single replacements because each template holds its
		// placeholder twice: once in the URL and once in the quoted log label.
		String action;
		if (_editMode == EditMode.New){
			// The first replaceOnce hits the placeholder inside the URL, so that copy gets the
			// URL-encoded name. For example, "Ann O'Lee" becomes "Ann+O%27Lee".
			action = StringUtils.replaceOnce("cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB148_104&cgo.log=Create Contact %txtName_11499_',%FORMDATA,1,1,'Create Contact %txtName_11499_')", "%txtName_11499_", encodeForAction(_name));
			// With the URL copy already replaced, this second replaceOnce reaches the label copy,
			// which gets the quote-escaped form "Ann O\'Lee".
			action = StringUtils.replaceOnce(action, "%txtName_11499_", quoteForAction(_name));
		}else{
			String label = detailsHaveValidContentOnField("ListLabel") ? _contactDetails.getAsString("ListLabel") : "";
			// Update mode names the contact by its stored list label, not by the edited given
			// name, in the same URL-then-label order as above.
			action =  StringUtils.replaceOnce("cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB149_105&cgo.log=Update Contact ${DATA:ListLabel}',%FORMDATA,1,1,'Update Contact ${DATA:ListLabel}')", "${DATA:ListLabel}", encodeForAction(label));
			action = StringUtils.replaceOnce(action, "${DATA:ListLabel}", quoteForAction(label));
		}

		// Collects the placeholder values that executeAction substitutes into the action text.
		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		ContentValuesPool formValuesDataPool = new ContentValuesPool();

		ContentValues formDataValues = new ContentValues();
		// The whole URL-encoded form body becomes the value of the %FORMDATA placeholder in the
		// action.
		formDataValues.put("%FORMDATA", collectFormData());
		formValuesDataPool.addContentValues("", formDataValues);

		// The form pool is searched first, then the shared VariablesPool for the remaining
		// placeholders. Both searches write into the same storage, which executeAction then
		// receives.
		VariableResolver.getInstance().findReplaceableItems(action, formValuesDataPool, actionReplaceableItems.getStorageForOthers());
		VariableResolver.getInstance().findReplaceableItems(action, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());
		// Runs the post under this page's id.
		_vm.executeAction(getId(), action, actionReplaceableItems);
		
		// The local record is updated after the post is handed to the VM, so the in-memory copy
		// reflects the form even though the server result is not awaited here.
		updateContactDetailsFromInputFormData();
	}
    
    
    /**
     * Builds an ampersand-separated body of key=value pairs, each value URL-encoded as UTF-8. For
     * example, a given name of "Ann Lee" with all other fields empty starts
     * "&txtName_11499_=Ann+Lee&txtDisplayName_11499_=&...".
     */
    private String collectFormData() {
		// Stays "" unless every append below succeeds, because the built text is assigned only
		// after the last one.
		String formData = "";
		StringBuffer sb;
        try {
    		sb = new StringBuffer();
    		
    		// Every pair, the first included, starts with "&", so the body always begins with an
    		// ampersand.
    		sb.append("&txtName_11499_=");
    		sb.append(URLEncoder.encode(_givenNameValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtDisplayName_11499_=");
    		sb.append(URLEncoder.encode(_nameValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtSurName_11499_=");
    		sb.append(URLEncoder.encode(_displaySurNameValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtEmailAddress1_11499_=");
    		sb.append(URLEncoder.encode(_firstEmailValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtEmailAddress2_11499_=");
    		sb.append(URLEncoder.encode(_secondEmailValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtMobilePhone_11499_=");
    		sb.append(URLEncoder.encode(_mobilePhoneNumberValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtCompanyName_11499_=");
    		sb.append(URLEncoder.encode(_companyNameValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtDepartment_11499_=");
    		sb.append(URLEncoder.encode(_departmentValue.getText().toString(), "UTF-8"));

    		sb.append("&txtJobTitle_11499_=");
    		sb.append(URLEncoder.encode(_jobTitleValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessPhone_11499_=");
    		sb.append(URLEncoder.encode(_businessPhoneNumberValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtFax_11499_=");
    		sb.append(URLEncoder.encode(_faxValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtHomeAddressStreet_11499_=");
    		sb.append(URLEncoder.encode(_homeAddressStreetValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtHomeAddressCity_11499_=");
    		sb.append(URLEncoder.encode(_homeAddressCityValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtHomeAddressPostalCode_11499_=");
    		sb.append(URLEncoder.encode(_homeAddressPostalCodeValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtHomeAddressCountryOrRegion_11499_=");
    		sb.append(URLEncoder.encode(_homeAddressCountryValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtHomeAddressState_11499_=");
    		sb.append(URLEncoder.encode(_homeAddressStateValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessAddressStreet_11499_=");
    		sb.append(URLEncoder.encode(_businessAddressStreetValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessAddressCity_11499_=");
    		sb.append(URLEncoder.encode(_businessAddressCityValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessAddressPostalCode_11499_=");
    		sb.append(URLEncoder.encode(_businessAddressPostalCodeValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessAddressCountryOrRegion_11499_=");
    		sb.append(URLEncoder.encode(_businessAddressCountryValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtBusinessAddressState_11499_=");
    		sb.append(URLEncoder.encode(_businessAddressStateValue.getText().toString(), "UTF-8"));
    		
    		sb.append("&txtNotes_11499_=");
    		sb.append(URLEncoder.encode(_notesValue.getText().toString(), "UTF-8"));
    		
    		
    		// The record id is sent as a hidden field only for an existing contact with a valid
    		// Id; a new contact's body has no id pair.
    		if (_contactDetails!=null && detailsHaveValidContentOnField("Id")){
	    		sb.append("&HiddenField1_11499_=");
	    		sb.append(URLEncoder.encode(_contactDetails.getAsString("Id"), "UTF-8"));
    		}
    		
			formData = sb.toString();
		} catch (Exception e2) {
		}
        
        // Returns "" when encoding threw, so the post then carries an empty %FORMDATA.
        return formData;
	}
    
    
    // URL-encodes a value so it can sit inside the action's URL as plain data
    private static String encodeForAction(String value) {
    	// URLEncoder turns spaces into "+" and other unsafe characters into %XX, so "a&b c"
    	// becomes "a%26b+c".
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (Exception e) {
    		// On any encoding failure the value drops out of the action text as "".
    		return "";
    	}
    }
    
    // Escapes backslashes and single quotes so a value can sit inside a quoted action parameter
    private static String quoteForAction(String value) {
    	// Backslashes are doubled first so the ones added for quotes are not doubled again: "it's"
    	// becomes "it\'s", and null becomes "".
    	return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
    	// "O'Brien" becomes "O''Brien"; null stays null, which the appends below would write as
    	// the text "null".
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Writes the form back in two steps. It updates the matching local database row when the
     * record has an Id, then always updates the in-memory ContentValues. Both steps use the same
     * field rules.
     */
    private void updateContactDetailsFromInputFormData() {
    	
    	// A new contact has no record, so nothing is written locally for it.
    	if (_contactDetails!=null)
        {    		

    		// Both email fields pass through this validator. An address it rejects is neither
    		// written to the database row nor put into the record, so the old value stays.
    		EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
    		
    		
    		// Without a valid Id there is no row to target, so only the in-memory record below is
    		// updated.
    		if (_contactDetails!=null && detailsHaveValidContentOnField("Id")){
    			
    			// Builds a SET clause of the form DisplayName='...',GivenName='...', with each
    			// value quote-doubled. Each later segment starts with "'," to close the value
    			// before it, and the final quote is added after the last field.
    			try {
    	    		StringBuilder sb = new StringBuilder();
    	    		sb.append("DisplayName='");
    	    		sb.append(escapeSql(_nameValue.getText().toString()));
    	    		sb.append("',GivenName='");
    	    		sb.append(escapeSql(_givenNameValue.getText().toString()));
    	    		sb.append("',SurName='");
    	    		sb.append(escapeSql(_displaySurNameValue.getText().toString()));
    	    		sb.append("',NotesPlainText='");
    	    		sb.append(escapeSql(_notesValue.getText().toString()));
    	    		// Skipping an email segment keeps the clause well formed, because the next
    	    		// segment still begins by closing the previous value's quote.
    	    		if (emailAddressValidator.isValid(_firstEmailValue.getText().toString())){
	    	    		sb.append("',EmailAddress1='");
	    	    		sb.append(escapeSql(_firstEmailValue.getText().toString()));
    	    		}
    	    		if (emailAddressValidator.isValid(_secondEmailValue.getText().toString())){
	    	    		sb.append("',EmailAddress2='");
	    	    		sb.append(escapeSql(_secondEmailValue.getText().toString()));  
    	    		}
    	    		sb.append("',MobilePhone='");
    	    		sb.append(escapeSql(_mobilePhoneNumberValue.getText().toString()));  
    	    		sb.append("',CompanyName='");
    	    		sb.append(escapeSql(_companyNameValue.getText().toString()));
    	    		sb.append("',Department='");
    	    		sb.append(escapeSql(_departmentValue.getText().toString()));  
    	    		sb.append("',JobTitle='");
    	    		sb.append(escapeSql(_jobTitleValue.getText().toString()));  
    	    		sb.append("',BusinessPhone='");
    	    		sb.append(escapeSql(_businessPhoneNumberValue.getText().toString())); 
    	    		sb.append("',Fax='");
    	    		sb.append(escapeSql(_faxValue.getText().toString()));  
    	    		
    	    		sb.append("',HomeAddressStreet='");
    	    		sb.append(escapeSql(_homeAddressStreetValue.getText().toString()));  
    	    		sb.append("',HomeAddressCity='");
    	    		sb.append(escapeSql(_homeAddressCityValue.getText().toString()));  
    	    		sb.append("',HomeAddressPostalCode='");
    	    		sb.append(escapeSql(_homeAddressPostalCodeValue.getText().toString()));  
    	    		sb.append("',HomeAddressCountryOrRegion='");
    	    		sb.append(escapeSql(_homeAddressCountryValue.getText().toString()));  
    	    		sb.append("',HomeAddressState='");
    	    		sb.append(escapeSql(_homeAddressStateValue.getText().toString()));
    	    		
    	    		// HomeAddress is a derived column: the non-empty parts joined by commas in
    	    		// street, city, postal code, country, state order.
    	    		StringBuilder homeAddress=new StringBuilder();
    	            
    	            if(_homeAddressStreetValue.getText().toString().length()>0){
    	            	homeAddress.append(_homeAddressStreetValue.getText().toString());
    	            	homeAddress.append(",");
    	            }
    	            if(_homeAddressCityValue.getText().toString().length()>0){
    	            	homeAddress.append(_homeAddressCityValue.getText().toString());
    	            	homeAddress.append(",");
    	            }
    	            if(_homeAddressPostalCodeValue.getText().toString().length()>0){
    	            	homeAddress.append(_homeAddressPostalCodeValue.getText().toString());
    	            	homeAddress.append(",");
    	            }
    	            if(_homeAddressCountryValue.getText().toString().length()>0){
    	            	homeAddress.append(_homeAddressCountryValue.getText().toString());
    	            	homeAddress.append(",");
    	            }
    	            if(_homeAddressStateValue.getText().toString().length()>0){
    	            	homeAddress.append(_homeAddressStateValue.getText().toString());
    	            }
    	            // Trims one trailing comma. For example, street "Main 1", postal code "12345"
    	            // and everything else empty gives "Main 1,12345," and then "Main 1,12345"; all
    	            // parts empty leaves "".
    	            if (homeAddress.length()>1 && homeAddress.charAt(homeAddress.length()-1)==','){
    	            	homeAddress.setLength(homeAddress.length()-1);            	
    	            }
    	            // The combined address is quote-doubled like the other values, while the
    	            // joining above uses the raw field text.
    	            sb.append("',HomeAddress='");
    	            sb.append(escapeSql(homeAddress.toString()));
    	            
    	            
    	            
    	            
    	            
    	            // BusinessAddress is derived like HomeAddress, except the state part also gets
    	            // a comma; the trim below removes it.
    	            StringBuilder businessAddress=new StringBuilder();
    	            sb.append("',BusinessAddressStreet='");
    	    		sb.append(escapeSql(_businessAddressStreetValue.getText().toString()));  
    	    		sb.append("',BusinessAddressCity='");
    	    		sb.append(escapeSql(_businessAddressCityValue.getText().toString()));  
    	    		sb.append("',BusinessAddressPostalCode='");
    	    		sb.append(escapeSql(_businessAddressPostalCodeValue.getText().toString()));  
    	    		sb.append("',BusinessAddressCountryOrRegion='");
    	    		sb.append(escapeSql(_businessAddressCountryValue.getText().toString()));  
    	    		sb.append("',BusinessAddressState='");
    	    		sb.append(escapeSql(_businessAddressStateValue.getText().toString()));  
    	    		
    	            // getText() is appended here without toString(); StringBuilder copies the
    	            // Editable's characters, so the result is the same text.
    	            if(_businessAddressStreetValue.getText().toString().length()>0){
    	            	businessAddress.append(_businessAddressStreetValue.getText());
    	            	businessAddress.append(",");
    	            }
    	            if(_businessAddressCityValue.getText().toString().length()>0){
    	            	businessAddress.append(_businessAddressCityValue.getText());
    	            	businessAddress.append(",");
    	            }
    	            if(_businessAddressPostalCodeValue.getText().toString().length()>0){
    	            	businessAddress.append(_businessAddressPostalCodeValue.getText());
    	            	businessAddress.append(",");
    	            }
    	            if(_businessAddressCountryValue.getText().toString().length()>0){
    	            	businessAddress.append(_businessAddressCountryValue.getText());
    	            	businessAddress.append(",");
    	            }
    	            if(_businessAddressStateValue.getText().toString().length()>0){
    	            	businessAddress.append(_businessAddressStateValue.getText());
    	            	businessAddress.append(",");
    	            }
    	            // With state "CA" as the only non-empty part, "CA," is trimmed to "CA".
    	            if (businessAddress.length()>1 && businessAddress.charAt(businessAddress.length()-1)==','){
    	            	businessAddress.setLength(businessAddress.length()-1);        	
    	            }
    	            sb.append("',BusinessAddress='");
    	           	sb.append(escapeSql(businessAddress.toString()));

    	           	// Closes the quote opened for the last value, BusinessAddress.
    	           	sb.append("'");
    	            businessAddress.setLength(0);
    	            
    			
        			
        			// Matches the row by the record's Id, also quote-doubled, and runs it against
        			// the database named "DBCgo" through the VM.
        			String sql = String.format(
	                        "update D0_11499_DB61 set %s where ([Id]='%s')",
	                        sb.toString(), escapeSql(_contactDetails.getAsString("Id")));
	                
	                _vm.databaseExecuteSQL("DBCgo", sql);
	                
		                
	                
    			}catch (Exception ex) {
	                // A failed update is only logged. The method carries on and still updates the
	                // in-memory record below.
	                Timber.e(ex, "updateContactDetailsFromInputFormData() - update local contact");
	            }

    		}
    		// The in-memory record gets the raw, unescaped field text, so later reads of the
    		// record see exactly what was typed.
    		_contactDetails.put("DisplayName", _nameValue.getText().toString());
    		_contactDetails.put("GivenName", _givenNameValue.getText().toString());
    		_contactDetails.put("SurName", _displaySurNameValue.getText().toString());
    		_contactDetails.put("NotesPlainText", _notesValue.getText().toString());
    		// A rejected email address leaves the record's earlier email untouched, matching the
    		// database update above.
    		if (emailAddressValidator.isValid(_firstEmailValue.getText().toString()))
    			_contactDetails.put("EmailAddress1", _firstEmailValue.getText().toString());
    		if (emailAddressValidator.isValid(_secondEmailValue.getText().toString()))
    			_contactDetails.put("EmailAddress2", _secondEmailValue.getText().toString());
    		_contactDetails.put("MobilePhone", _mobilePhoneNumberValue.getText().toString());
    		_contactDetails.put("CompanyName", _companyNameValue.getText().toString());
    		_contactDetails.put("Department", _departmentValue.getText().toString());
    		_contactDetails.put("JobTitle", _jobTitleValue.getText().toString());
    		_contactDetails.put("BusinessPhone", _businessPhoneNumberValue.getText().toString());
    		_contactDetails.put("Fax", _faxValue.getText().toString());
    		
    		 // The same join-and-trim as the database path, so the record's HomeAddress equals the
    		 // value written to the row.
    		 StringBuilder homeAddress=new StringBuilder();
    		_contactDetails.put("HomeAddressStreet", _homeAddressStreetValue.getText().toString());
            if(_homeAddressStreetValue.getText().toString().length()>0){
            	homeAddress.append(_homeAddressStreetValue.getText().toString());
            	homeAddress.append(",");
            }
    		_contactDetails.put("HomeAddressCity", _homeAddressCityValue.getText().toString());
            if(_homeAddressCityValue.getText().toString().length()>0){
            	homeAddress.append(_homeAddressCityValue.getText().toString());
            	homeAddress.append(",");
            }
    		_contactDetails.put("HomeAddressPostalCode", _homeAddressPostalCodeValue.getText().toString());
            if(_homeAddressPostalCodeValue.getText().toString().length()>0){
            	homeAddress.append(_homeAddressPostalCodeValue.getText().toString());
            	homeAddress.append(",");
            }
    		_contactDetails.put("HomeAddressCountryOrRegion", _homeAddressCountryValue.getText().toString());
            if(_homeAddressCountryValue.getText().toString().length()>0){
            	homeAddress.append(_homeAddressCountryValue.getText().toString());
            	homeAddress.append(",");
            }
    		_contactDetails.put("HomeAddressState", _homeAddressStateValue.getText().toString());
            if(_homeAddressStateValue.getText().toString().length()>0){
            	homeAddress.append(_homeAddressStateValue.getText().toString());
            }
            if (homeAddress.length()>1 && homeAddress.charAt(homeAddress.length()-1)==','){
            	homeAddress.setLength(homeAddress.length()-1);            	
            }
            // Stored after the trim. The builder is then cleared, although it is not used again.
            _contactDetails.put("HomeAddress", homeAddress.toString());
            homeAddress.setLength(0);
            
            
            
            
            
            // Business parts are stored one by one while the combined value is built. The combined
            // value uses the same rules as the database path.
            StringBuilder businessAddress=new StringBuilder();
    		_contactDetails.put("BusinessAddressStreet", _businessAddressStreetValue.getText().toString());
            if(_businessAddressStreetValue.getText().toString().length()>0){
            	businessAddress.append(_businessAddressStreetValue.getText());
            	businessAddress.append(",");
            }
    		_contactDetails.put("BusinessAddressCity", _businessAddressCityValue.getText().toString());
            if(_businessAddressCityValue.getText().toString().length()>0){
            	businessAddress.append(_businessAddressCityValue.getText());
            	businessAddress.append(",");
            }
    		_contactDetails.put("BusinessAddressPostalCode", _businessAddressPostalCodeValue.getText().toString());
            if(_businessAddressPostalCodeValue.getText().toString().length()>0){
            	businessAddress.append(_businessAddressPostalCodeValue.getText());
            	businessAddress.append(",");
            }
    		_contactDetails.put("BusinessAddressCountryOrRegion", _businessAddressCountryValue.getText().toString());
            if(_businessAddressCountryValue.getText().toString().length()>0){
            	businessAddress.append(_businessAddressCountryValue.getText());
            	businessAddress.append(",");
            }
    		_contactDetails.put("BusinessAddressState", _businessAddressStateValue.getText().toString());
            if(_businessAddressStateValue.getText().toString().length()>0){
            	businessAddress.append(_businessAddressStateValue.getText());
            	businessAddress.append(",");
            }
            if (businessAddress.length()>1 && businessAddress.charAt(businessAddress.length()-1)==','){
            	businessAddress.setLength(businessAddress.length()-1);            	
            }
            // Stored after the trailing comma is trimmed, so the record matches the
            // BusinessAddress written to the row.
            _contactDetails.put("BusinessAddress", businessAddress.toString());
            businessAddress.setLength(0);
            
            
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        // Null until createView has built the menu, and also when createView returned early on a
        // disposed page.
        return _optionsMenu;
    }

    /**
     * Marks the page as disposed and releases the references it holds.
     */
    @Override
    public void cleanUpIfPossible() {
        // Set first so that any later createView or resolveAction call stops before touching the
        // references cleared below.
        _pageIsDying = true;
        _hostActivity = null;
        _vm = null;
        _pageView = null;
        // Only the page's own reference is dropped; the ContentValues object itself, already
        // updated by any save, is left as it is.
        _contactDetails = null;
    }
    
    @Override
    public void onLoadFinished() {
        // Relies on createView having run to the end, since that is where _nameValue is assigned.
        _nameValue.requestFocus();
    } 
    
    /**
     * New means no existing record and a create action on save; Update means an existing record,
     * updated by Id.
     */
    public enum EditMode {
       New, Update;
    }
}
