/*
 * Shows one contact's stored fields as a native page, offers menu actions on it, and can export it
 * as a vCard file attached to a new email. createView inflates the layout, reads the "isSuggested"
 * flag and builds the options menu, then refreshContactDetailsView fills or hides each field
 * group; onReturnToPage repeats that fill. Menu choices come back through resolveAction, which
 * opens child pages (edit, email/SMS/call actions), runs the share flow (buildVCard, then
 * shareVcfFile, then attachLocalFiletoEmail), saves to the local database, or starts the
 * confirm-then-delete flow. Every one of these paths reads the static _contactDetails, so
 * setContactDetails must run before createView, and cleanUpIfPossible ends the page's use of it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Kind;
import ezvcard.property.StructuredName;
import ezvcard.property.Uid;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ExternalEmailApplication;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailApplicationChooser;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.UpdateContactsDBHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.io.File;

import org.json.JSONException;

import timber.log.Timber;

/**
 * A page shown through the VM's displayPage. Its constructor flags (isGal, the GAL string and the
 * saved flag) decide which menu entries appear, while the "GAL" value inside the details decides
 * whether delete goes to the server or stays local.
 */
public class ContactsDetailsPage extends NativeApplicationPage {

    /**
     * Static, so every instance of this page shares one set of details. setContactDetails on any
     * instance replaces them for all, and cleanUpIfPossible on any instance clears them for all.
     * The static buildVCard reads this field too.
     */
    private static ContentValues _contactDetails;


    /**
     * Built only by createPageMenus, which createView calls only when details are present;
     * otherwise it stays null and getOptionsMenu returns null.
     */
    private PageOptionsMenu _optionsMenu;
    /**
     * Set by cleanUpIfPossible. Once true, createView returns before inflating anything and
     * resolveAction ignores every action.
     */
    private boolean _pageIsDying;

    /**
     * When true, the edit and delete entries are left out of the menu; the value is also passed on
     * to ContactDetailsActionsPage.
     */
    private boolean _isGal;

    /**
     * Read in createPageMenus: the edit entry needs it empty, and the exact value "3" adds the
     * save entry.
     */
    private String _Gal = "";
    /**
     * Decided in createPageMenus, not at delete time, from the contact's "GAL" field;
     * deleteContact reads it to choose server deletion over local database deletion. It is only
     * ever set to true in this class.
     */
    private boolean  deleteContactFromServer = false ;
    /**
     * True only when the details' "isSuggested" field equals "1" at createView; when true it hides
     * both edit and delete.
     */
    private boolean isSuggested = false ;
    /**
     * Stays true for the two-argument constructor; false hides the delete entry.
     */
    private boolean _contactIsSaved = true ;

    /**
     * Leaves _Gal empty and _contactIsSaved true, so the edit entry can appear unless isGal or the
     * suggested flag hides it.
     */
    public ContactsDetailsPage(String id , final boolean isGal) {
        super(id);
        _isGal = isGal ;

    }

    /**
     * contactIsSaved is a boxed Boolean unboxed into the primitive field, so a null argument
     * throws NullPointerException here.
     */
    public ContactsDetailsPage(String id, boolean isGal, String GAL, Boolean contactIsSaved) {
        super(id);
        _isGal = isGal;
        _Gal = GAL;
        _contactIsSaved = contactIsSaved;
    }


    /**
     * Opens the action page for the mobile number, handing it the current static details.
     * createView runs before displayPage so the new page has a view when shown; any exception is
     * logged and nothing else happens.
     */
    private View.OnClickListener _mobilePhoneGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                ContactActionsFromDetails contactActionFromDetailsFieldPage = new ContactActionsFromDetails("contactactionformdetailfield", ContactActionsFromDetails.ActionOnDetailField.MobilePhone);
                contactActionFromDetailsFieldPage.setContactDetails(_contactDetails);
                contactActionFromDetailsFieldPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(contactActionFromDetailsFieldPage);


            } catch (Exception ex) {
                Timber.w(ex, "mobile phone click");
            }

        }
    };

    /**
     * Same flow as the mobile listener with the business-phone selector; it is attached only when
     * BusinessPhone has valid content.
     */
    private View.OnClickListener  _businessPhoneGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                ContactActionsFromDetails contactActionFromDetailsFieldPage = new ContactActionsFromDetails("contactactionformdetailfield", ContactActionsFromDetails.ActionOnDetailField.BusinessPhone);
                contactActionFromDetailsFieldPage.setContactDetails(_contactDetails);
                contactActionFromDetailsFieldPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(contactActionFromDetailsFieldPage);

            } catch (Exception ex) {
                Timber.w(ex, "business phone click");
            }
        }
    };

    /**
     * Shared by both email groups. findViewById searches only inside the tapped group, so the
     * first-email lookup succeeds only for the first group, and a tap on the second group falls
     * through to the second-email lookup.
     */
    private View.OnClickListener _emailGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            LinearLayout parent;
            TextView emailValue;

            // Any exception, including a failed cast if the tapped view is not a LinearLayout, is
            // swallowed without logging.
            try {


                parent = (LinearLayout) v;

                emailValue = (TextView) parent.findViewById(R.id.contactDetailsFirstEmail);

                String emailAddress;
                if (emailValue != null) {


                    emailAddress = emailValue.getText().toString();


                    // The two policy checks are complements, so exactly one compose call runs:
                    // with external mail blocked the OrWarning variant is used, otherwise the
                    // plain one.
                    if(!(EmailUrlPolicyHelper.get(getHostActivity()).getBlockExternalMail()))
                    {
                        EmailApplicationChooser.openComposeEmailPage(emailAddress, _hostActivity, _vm);

                    }

                    else if(EmailUrlPolicyHelper.get(getHostActivity()).getBlockExternalMail())
                    {
                        EmailApplicationChooser.openComposeEmailPageOrWarning(emailAddress, _hostActivity, _vm);

                    }

                    // Returns so that a group holding the first address never goes on to compose a
                    // second message.
                    return;

                }


                //find second email
                emailValue = (TextView) parent.findViewById(R.id.contactDetailsSecondEmail);


                if (emailValue != null) {

                    emailAddress = emailValue.getText().toString();


                    // Same policy split as for the first address, written in the reverse order.
                    if(EmailUrlPolicyHelper.get(getHostActivity()).getBlockExternalMail())
                    {
                        EmailApplicationChooser.openComposeEmailPageOrWarning(emailAddress, _hostActivity, _vm);

                    }
                    else if(!(EmailUrlPolicyHelper.get(getHostActivity()).getBlockExternalMail()))
                    {
                        EmailApplicationChooser.openComposeEmailPage(emailAddress, _hostActivity, _vm);

                    }


                }




            } catch (Exception ex) {}

        }

    };

    /**
     * Copies the address shown in the long-pressed group. Unlike the click listener it does not
     * return after the first match, so a group holding both email views would copy both and leave
     * the second on the clipboard.
     */
    private View.OnLongClickListener _emailLongClickGroupListener = new View.OnLongClickListener(){


        @Override
        public boolean onLongClick(View v) {

            LinearLayout parent;
            TextView emailValue;

            try
            {

                parent = (LinearLayout) v;

                emailValue = (TextView) parent.findViewById(R.id.contactDetailsFirstEmail);

                String emailAddress;
                if (emailValue != null) {
                    emailAddress = emailValue.getText().toString();

                    copy(v,emailAddress);

                }

                emailValue = (TextView) parent.findViewById(R.id.contactDetailsSecondEmail);


                if (emailValue != null) {

                    emailAddress = emailValue.getText().toString();
                    copy (v,emailAddress);
                }
            }

            catch (Exception ex) {}

            // Returning true consumes the long press, so Android does not also deliver a click to
            // _emailGroupClickListener; this holds even when an exception was swallowed.
            return true ;
        }};



    /**
     * Puts the text on the primary clip through the ClipboardManager that ClipboardSecurity
     * supplies, then shows a short toast; the view argument is not read.
     */
    public void copy(View v,String email) {

        ClipData myClip = ClipData.newPlainText("text",email);

        ClipboardManager myClipboard = (ClipboardManager) ClipboardSecurity.getInstance().getClipboardManager();

        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(_hostActivity, "Email Copied" ,
                Toast.LENGTH_SHORT).show();

    }


    /**
     * Empty: this page gets its data from setContactDetails, not from a provider.
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

    }



    /**
     * Stores the passed reference in the static field, so later changes to that ContentValues show
     * up on the next refresh. Call it before createView, because the menu and every field group
     * are built from this value.
     */
    public void setContactDetails(ContentValues value) {

        _contactDetails = value;
    }

    @Override
    public void createView(Activity hostActivity, String itemsDesc, VirtualMachineExecutionContext vmDataInstance)
            throws JSONException, Exception {

        // Host and VM are stored even for a dying page, before the early return below.
        _hostActivity = hostActivity;
        _vm = vmDataInstance;

        if (_pageIsDying) {
            return;
        }

        LayoutInflater inflater = hostActivity.getLayoutInflater();
        _pageView = inflater.inflate(R.layout.native_page_contacts_details, null);

        _pageView.setBackgroundColor(Color.TRANSPARENT);

        if(_contactDetails != null)
        {

            // Must be read before createPageMenus, which drops edit and delete for suggested
            // contacts; any value other than "1" leaves the flag false.
            if(detailsHaveValidContentOnField("isSuggested"))
            {
                if( _contactDetails.getAsString("isSuggested").equals("1"))
                {
                    isSuggested = true ;
                }
            }

            createPageMenus();

        }


        // Runs even when details are null; refreshContactDetailsView then skips every field and
        // sets no title.
        refreshView();

    }


    /**
     * Single redraw entry point, used by createView and onReturnToPage.
     */
    private void refreshView() {

        refreshContactDetailsView();
    }



    /**
     * Walks a fixed list of fields; each either shows its group with the stored value or sets the
     * group to GONE, so a redraw after the details change also hides fields that became empty.
     * Labels use StyleManager font size level 3 and values level 2. Only the email and phone
     * groups get click handlers, the list-item background and dark blue text.
     */
    private void refreshContactDetailsView() {

        if(_contactDetails != null)
        {

        // Falls back to the contacts main page title when ListLabel has no valid content.
        if(detailsHaveValidContentOnField("ListLabel"))
        {
            setTitle(_contactDetails.getAsString("ListLabel"));
        }

        else
        {
            setTitle(_hostActivity.getString(R.string.CONTACTS_MAIN_PAGE_TITLE));

        }

        // Only the label of the profile image group is styled; no image is set here.
        LinearLayout profileImageGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsProfileImageGroup);
        TextView profileImageGroupLabel =(TextView)profileImageGroup.findViewById(R.id.contactDetailsProfileImageLabel);

        profileImageGroupLabel.setTextSize(StyleManager.resolveFontsize(3));


        if (detailsHaveValidContentOnField("DisplayName"))
        {


            LinearLayout nameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsNameGroup);
            nameGroup.setVisibility(View.VISIBLE);



            TextView nameLabel =(TextView) _pageView.findViewById(R.id.contactDetailsNameLabel);

            nameLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView nameValue =  (TextView) _pageView.findViewById(R.id.contactDetailsName);
            nameValue.setText(_contactDetails.getAsString("DisplayName"));
            nameValue.setTextSize(StyleManager.resolveFontsize(2));

        }
        else
        {

            LinearLayout nameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsNameGroup);
            nameGroup.setVisibility(View.GONE);

        }


        if(detailsHaveValidContentOnField("GivenName"))
        {

            LinearLayout givenNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsGivenNameGroup);
            givenNameGroup.setVisibility(View.VISIBLE);



            TextView givenNameLabel =(TextView) _pageView.findViewById(R.id.contactDetailsGivenNameLabel);

            givenNameLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView givenNameValue = (TextView) _pageView.findViewById(R.id.contactDetailsGivenName);
            givenNameValue.setText(_contactDetails.getAsString("GivenName"));

            givenNameValue.setTextSize(StyleManager.resolveFontsize(2));
        }
        else
        {
            LinearLayout givenNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsGivenNameGroup);
            givenNameGroup.setVisibility(View.GONE);

        }

        if(detailsHaveValidContentOnField("SurName"))
        {

            LinearLayout surNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsSurNameGroup);
            surNameGroup.setVisibility(View.VISIBLE);



            TextView surNameLabel =(TextView) _pageView.findViewById(R.id.contactDetailsSurNameLabel);

            surNameLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView surNameValue = (TextView) _pageView.findViewById(R.id.contactDetailsDisplaySurName);
            surNameValue.setText(_contactDetails.getAsString("SurName"));

            surNameValue.setTextSize(StyleManager.resolveFontsize(2));
        }
        else
        {
            LinearLayout surNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsSurNameGroup);
            surNameGroup.setVisibility(View.GONE);


        }



        // Listeners go on the group, not on the text view, because _emailGroupClickListener and
        // _emailLongClickGroupListener start their findViewById lookups from the view they
        // receive.
        if(detailsHaveValidContentOnField("EmailAddress1"))
        {

            LinearLayout firstEmailGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsFirstEmailGroup);
            firstEmailGroup.setVisibility(View.VISIBLE);


            firstEmailGroup.setOnClickListener(_emailGroupClickListener);
            firstEmailGroup.setClickable(true);

            firstEmailGroup.setOnLongClickListener(_emailLongClickGroupListener);
            firstEmailGroup.setLongClickable(true);


            firstEmailGroup.setBackgroundResource(R.drawable.nativelist_item_style);

            TextView firstEmailLabel= (TextView) _pageView.findViewById(R.id.contactDetailsFirstEmailLabel);

            firstEmailLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView firstEmailValue = (TextView) _pageView.findViewById(R.id.contactDetailsFirstEmail);
            firstEmailValue.setText(_contactDetails.getAsString("EmailAddress1"));
            firstEmailValue.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            firstEmailValue.setTextSize(StyleManager.resolveFontsize(2));


        }
        else
        {

            LinearLayout firstEmailGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsFirstEmailGroup);
            firstEmailGroup.setVisibility(View.GONE);

        }

        // Reuses the first email's listeners; they tell the two groups apart by which text view
        // the group contains.
        if(detailsHaveValidContentOnField("EmailAddress2"))
        {

            LinearLayout secondEmailGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsSecondEmailGroup);
            secondEmailGroup.setVisibility(View.VISIBLE);


            secondEmailGroup.setOnClickListener(_emailGroupClickListener);
            secondEmailGroup.setClickable(true);

            secondEmailGroup.setOnLongClickListener(_emailLongClickGroupListener);
            secondEmailGroup.setLongClickable(true);


            secondEmailGroup.setBackgroundResource(R.drawable.nativelist_item_style);

            TextView secondEmailLabel= (TextView) _pageView.findViewById(R.id.contactDetailsSecondEmailLabel);

            secondEmailLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView secondEmailValue = (TextView) _pageView.findViewById(R.id.contactDetailsSecondEmail);
            secondEmailValue.setText(_contactDetails.getAsString("EmailAddress2"));
            secondEmailValue.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));

            secondEmailValue.setTextSize(StyleManager.resolveFontsize(2));

        }
        else
        {

            LinearLayout secondEmailGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsSecondEmailGroup);
            secondEmailGroup.setVisibility(View.GONE);

        }

        // Mobile and business phone groups both open ContactActionsFromDetails, differing only in
        // the field selector; the fax group gets no handler.
        if(detailsHaveValidContentOnField("MobilePhone"))
        {

            LinearLayout mobilePhoneGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsMobilePhoneGroup);
            mobilePhoneGroup.setVisibility(View.VISIBLE);



            mobilePhoneGroup.setOnClickListener(_mobilePhoneGroupClickListener);
            mobilePhoneGroup.setClickable(true);

            mobilePhoneGroup.setBackgroundResource(R.drawable.nativelist_item_style);

            TextView  mobilePhoneLabel= (TextView) _pageView.findViewById(R.id.contactDetailsMobilePhoneLabel);

            mobilePhoneLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView mobilePhoneNumberValue = (TextView) _pageView.findViewById(R.id.contactDetailsMobilePhoneNumber);
            mobilePhoneNumberValue.setText(_contactDetails.getAsString("MobilePhone"));
            mobilePhoneNumberValue.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));

            mobilePhoneNumberValue.setTextSize(StyleManager.resolveFontsize(2));


        }
        else
        {

            LinearLayout mobilePhoneGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsMobilePhoneGroup);
            mobilePhoneGroup.setVisibility(View.GONE);


        }





        // Notes, company, department, job title, fax and the two addresses are display-only: no
        // click handler and no background change.
        if(detailsHaveValidContentOnField("NotesPlainText"))
        {

            LinearLayout notesGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsNotesGroup);
            notesGroup.setVisibility(View.VISIBLE);


            TextView   notesLabel= (TextView) _pageView.findViewById(R.id.contactDetailsNotesLabel);

            notesLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView notesValue = (TextView) _pageView.findViewById(R.id.contactDetailsNotes);
            notesValue.setText(_contactDetails.getAsString("NotesPlainText"));

            notesValue.setTextSize(StyleManager.resolveFontsize(2));

        }

        else
        {

            LinearLayout notesGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsNotesGroup);
            notesGroup.setVisibility(View.GONE);

        }

        if( detailsHaveValidContentOnField("CompanyName"))
        {
            LinearLayout companyNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsCompanyNameGroup);
            companyNameGroup.setVisibility(View.VISIBLE);



            TextView companyNameLabel =(TextView) _pageView.findViewById(R.id.contactDetailsCompanyNameLabel);

            companyNameLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView companyNameValue = (TextView) _pageView.findViewById(R.id.contactDetailsCompanyName);
            companyNameValue.setText(_contactDetails.getAsString("CompanyName"));

            companyNameValue.setTextSize(StyleManager.resolveFontsize(2));
        }
        else
        {

            LinearLayout companyNameGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsCompanyNameGroup);
            companyNameGroup.setVisibility(View.GONE);

        }



        if(detailsHaveValidContentOnField("Department"))
        {


            LinearLayout departmentGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsDepartmentGroup);
            departmentGroup.setVisibility(View.VISIBLE);



            TextView   departmentLabel =(TextView) _pageView.findViewById(R.id.contactDetailsDepartmentLabel);

            departmentLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView departmentValue = (TextView) _pageView.findViewById(R.id.contactDetailsDepartment);
            departmentValue.setText(_contactDetails.getAsString("Department"));

            departmentValue.setTextSize(StyleManager.resolveFontsize(2));
        }

        else
        {

            LinearLayout departmentGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsDepartmentGroup);
            departmentGroup.setVisibility(View.GONE);

        }


        if(detailsHaveValidContentOnField("JobTitle"))
        {

            LinearLayout jobTitleGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsJobTitleGroup);
            jobTitleGroup.setVisibility(View.VISIBLE);



            TextView jobTitleLabel = (TextView) _pageView.findViewById(R.id.contactDetailsJobTitleLabel);

            jobTitleLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView jobTitleValue = (TextView) _pageView.findViewById(R.id.contactDetailsJobTitle);
            jobTitleValue.setText(_contactDetails.getAsString("JobTitle"));

            jobTitleValue.setTextSize(StyleManager.resolveFontsize(2));


        }

        else
        {
            LinearLayout jobTitleGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsJobTitleGroup);
            jobTitleGroup.setVisibility(View.GONE);
        }




        if(detailsHaveValidContentOnField("BusinessPhone"))
        {

            LinearLayout businessPhoneGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsBusinessPhoneGroup);
            businessPhoneGroup.setVisibility(View.VISIBLE);



            businessPhoneGroup.setOnClickListener(_businessPhoneGroupClickListener);
            businessPhoneGroup.setClickable(true);

            businessPhoneGroup.setBackgroundResource(R.drawable.nativelist_item_style);

            TextView   businessPhoneLabel= (TextView) _pageView.findViewById(R.id.contactDetailsBusinessPhoneLabel);

            businessPhoneLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView businessPhoneNumberValue = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessPhone);
            businessPhoneNumberValue.setText(_contactDetails.getAsString("BusinessPhone"));

            businessPhoneNumberValue.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));

            businessPhoneNumberValue.setTextSize(StyleManager.resolveFontsize(2));


        }
        else
        {

            LinearLayout businessPhoneGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsBusinessPhoneGroup);
            businessPhoneGroup.setVisibility(View.GONE);


        }


        if(detailsHaveValidContentOnField("Fax"))
        {

            LinearLayout faxGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsFaxGroup);
            faxGroup.setVisibility(View.VISIBLE);


            TextView    faxLabel =(TextView) _pageView.findViewById(R.id.contactDetailsFaxLabel);

            faxLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView faxValue = (TextView) _pageView.findViewById(R.id.contactDetailsFax);
            faxValue.setText(_contactDetails.getAsString("Fax"));

            faxValue.setTextSize(StyleManager.resolveFontsize(2));



        }
        else
        {
            LinearLayout faxGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsFaxGroup);
            faxGroup.setVisibility(View.GONE);

        }


        // HomeAddress and BusinessAddress are shown as single stored strings here, while
        // buildVCard reads the split street, city, state, postal code and country fields instead.
        if(detailsHaveValidContentOnField("HomeAddress"))
        {


            LinearLayout homeAddressGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsHomeAddressGroup);
            homeAddressGroup.setVisibility(View.VISIBLE);



            TextView    homeAddressLabel = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddressLabel);

            homeAddressLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView homeAddressValue = (TextView) _pageView.findViewById(R.id.contactDetailsHomeAddress);
            homeAddressValue.setText(_contactDetails.getAsString("HomeAddress"));

            homeAddressValue.setTextSize(StyleManager.resolveFontsize(2));

        }
        else
        {

            LinearLayout homeAddressGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsHomeAddressGroup);
            homeAddressGroup.setVisibility(View.GONE);

        }



        if( detailsHaveValidContentOnField("BusinessAddress"))
        {

            LinearLayout businessAddressGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsBusinessAddressGroup);
            businessAddressGroup.setVisibility(View.VISIBLE);



            TextView   businessAddressLabel= (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddressLabel);

            businessAddressLabel.setTextSize(StyleManager.resolveFontsize(3));

            TextView businessAddressValue = (TextView) _pageView.findViewById(R.id.contactDetailsBusinessAddress);
            businessAddressValue.setText(_contactDetails.getAsString("BusinessAddress"));

            businessAddressValue.setTextSize(StyleManager.resolveFontsize(2));

        }
        else
        {

            LinearLayout businessAddressGroup = (LinearLayout)_pageView.findViewById(R.id.contactDetailsBusinessAddressGroup);
            businessAddressGroup.setVisibility(View.GONE);
        }}
    }





    /**
     * Delegates to the inherited itemHasValidContentOnField with the static details; every
     * show/hide and menu decision in this class goes through it.
     */
    private boolean detailsHaveValidContentOnField(String fieldName) {

        return itemHasValidContentOnField(_contactDetails, fieldName);
    }



    /**
     * Builds a fresh menu; ids start at 100 and rise by one per added entry, so ids follow display
     * order. Example: a saved local contact (isGal false, _Gal empty, not suggested) with
     * EmailAddress1 and MobilePhone gets Edit 100, Email 101, SMS 102, Call 103, Share 104, Delete
     * 105, Home 106. A GAL contact with only an email gets Email 100, Share 101, Home 102.
     */
    private void createPageMenus() {

        OptionsMenuItem editContactMenuitem;
        OptionsMenuItem sendEmailMenuitem;
        OptionsMenuItem callMenuitem;
        OptionsMenuItem sendSMSMenuitem;
        OptionsMenuItem shareCardMenuitem;
        OptionsMenuItem returnToHomeMenuitem;
        OptionsMenuItem deleteContactMenuitem;
        OptionsMenuItem saveVCFContact;
        int menuItemId;

        _optionsMenu = new PageOptionsMenu();
        menuItemId = 100;


        // Edit needs all three conditions: not a GAL contact, an empty GAL string, and not
        // suggested.
        if (!_isGal && _Gal.isEmpty() && !isSuggested) {

            editContactMenuitem = new OptionsMenuItem(menuItemId,
                    0, "Edit", "editcontact");

            editContactMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_edit, getRequiredWidthForCurrentDensity()));

            _optionsMenu.add(editContactMenuitem);

            menuItemId++;
        }




        // Email appears if either address has content; SMS and Call below are added together if
        // either phone has content.
        if (detailsHaveValidContentOnField("EmailAddress1") || detailsHaveValidContentOnField("EmailAddress2"))
        {
            sendEmailMenuitem = new OptionsMenuItem(menuItemId,
                    0, "Email", "emailtocontact");
            sendEmailMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_contacts_mail, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(sendEmailMenuitem);
            menuItemId++;
        }

        if (detailsHaveValidContentOnField("MobilePhone") || detailsHaveValidContentOnField("BusinessPhone")) {

            sendSMSMenuitem = new OptionsMenuItem(menuItemId,
                    0, _hostActivity.getString(R.string.sms), "smstocontact");
            sendSMSMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_contacts_sms, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(sendSMSMenuitem);
            menuItemId++;


            callMenuitem = new OptionsMenuItem(menuItemId,
                    0, _hostActivity.getString(R.string.call), "callcontact");
            callMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_contacts_call, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(callMenuitem);
            menuItemId++;

        }


        // Share and Return-to-home are added in every case.
        shareCardMenuitem = new OptionsMenuItem(menuItemId,
                0, _hostActivity.getString(R.string.shareCard), "sharenamecard");

        shareCardMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_share, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(shareCardMenuitem);
        menuItemId++;


        // The save entry, which resolveAction turns into a local database insert, appears only for
        // the GAL string "3"; the null check keeps a null _Gal from throwing here.
        if(_Gal != null && _Gal.equals("3"))
        {

            saveVCFContact = new OptionsMenuItem(menuItemId,
                    0, _hostActivity.getString(R.string.SAVE_BUTTON), "saveVcfContact");

            saveVCFContact.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_save, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(saveVCFContact);
            menuItemId++;


        }




        // Delete needs a non-GAL, non-suggested, saved contact.
        if(!_isGal && !isSuggested && _contactIsSaved)
        {
            // A "GAL" field of "0" or "1" marks the contact for server deletion; any other value,
            // or no valid value, leaves deletion local.
            if(detailsHaveValidContentOnField("GAL")  && (_contactDetails.getAsString("GAL").equals("0") || _contactDetails.getAsString("GAL").equals("1")))
            {
                deleteContactFromServer = true ;

            }


            deleteContactMenuitem = new OptionsMenuItem(menuItemId,
                    0, _hostActivity.getString(R.string.deleteContact), "deleteContact");
            deleteContactMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(deleteContactMenuitem);
            menuItemId++;
        }



        returnToHomeMenuitem = new OptionsMenuItem(menuItemId,
                0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(returnToHomeMenuitem);
        menuItemId++;


    }



    /**
     * Matches the action name case-insensitively against the commands used in the menu. Each
     * branch does its work directly and the method returns null in every case, unknown names
     * included, so no compiled action is handed back to the VM.
     */
    @Override
    public CompiledAction resolveAction(String action) {

        // After cleanUpIfPossible the VM and host are null, so nothing is attempted.
        if (_pageIsDying) {
            return null;
        }


        if (StringUtils.equalsIgnoreCase(action, "createnewcontact")) {


            openCreateNewContactPage();

        } else if (StringUtils.equalsIgnoreCase(action, "editcontact")) {


            openEditContactPage();

        } else  if (StringUtils.equalsIgnoreCase(action, "emailtocontact")) {
            openEmailContactPage();

        } else if (StringUtils.equalsIgnoreCase(action, "smstocontact")) {
            openSmsContactPage();
        } else if (StringUtils.equalsIgnoreCase(action, "callcontact")) {



            openCallContactPage();



        }else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
            _vm.returnToHomeScreen();



        }

        else if (StringUtils.equalsIgnoreCase(action, "sharenamecard")) {



            shareVcfFile() ;




        } else if (StringUtils.equalsIgnoreCase(action, "saveVcfContact")) {


            // Inserts the whole details set; on failure the stack trace is printed and no toast is
            // shown.
            try {
                UpdateContactsDBHelper.insertContactsIntoDB(_contactDetails);
                Toast.makeText(_hostActivity, "Contact saved",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        else if (StringUtils.equalsIgnoreCase(action, "deleteContact")) {


            processDeleteButtonClick();

        }




        return null;
    }



    /**
     * Only shows the confirmation dialog; deletion happens in deleteConfirmListener once the user
     * confirms.
     */
    private void processDeleteButtonClick() {
        RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), _hostActivity.getResources().getString(R.string.U_WANT_TO_DELETE_SELECTED_CONTACT),deleteConfirmListener,false);
    }


    /**
     * Only onConfirmDialogDismiss acts, and only on a positive answer; cancel and the other
     * callbacks leave the contact untouched.
     */
    RuntimeDialogs.OnDismissListener deleteConfirmListener = new RuntimeDialogs.OnDismissListener() {

        @Override
        public void onVersionDialogDismiss(boolean getVersionNow) {

        }

        @Override
        public void onConfirmDialogDismiss(boolean confirmed) {


            if (confirmed) {
                deleteContact();
            }
        }

        @Override
        public void onAlertDialogDismiss(int callerId, boolean abortApplication) {


        }

        @Override
        public void onDialogCancelled() {

        }
    };


    /**
     * The path is chosen by the flag set in createPageMenus. The local path deletes by the "Id"
     * value, shows the deleted message and goes back one page.
     */
    private  void deleteContact()
    {

        if(deleteContactFromServer)
        {
            deleteContactFromServer();
        }
        else
        {
            UpdateContactsDBHelper.deleteContactsFromDB(_contactDetails.getAsString("Id"));
            Toast.makeText(_hostActivity, _hostActivity.getString(R.string.MESSAGE_FOR_DELETED_CONTACT),
                    Toast.LENGTH_LONG).show();

            _vm.goBackNPages(1);
        }

    }


    /**
     * Builds a two-command script, a delete and a sendData call, both keyed by the contact id, and
     * runs it through the VM. With no valid Id the placeholder is registered as an empty string.
     */
    private void deleteContactFromServer()
    {
        String contactId = "";



        if(itemHasValidContentOnField(_contactDetails, "Id")) {

            contactId = _contactDetails.getAsString("Id");
        }




        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();


        // The ${ContactId} placeholder is supplied through the replaceable items handed to
        // executeAction together with the script.
        actionReplaceableItems.getStorageForOthers().put("${ContactId}", contactId);


         String deleteContactAction =
                  "cgo:delete(true,db:DBCgo/D0_11499_DB61,'[Id]=_iris_apos;${ContactId}_iris_apos;');" +
                 "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB150_106&contactId=${ContactId}&cgo.log=Delete Contact ${ContactId}.'," +
                 "1,1,'Delete Contact ${ContactId}')";

         // The script text is passed through VariableResolver against VariablesPool before
         // execution.
         deleteContactAction = VariableResolver.getInstance().resolveVariables(deleteContactAction, VariablesPool.getInstance());


        _vm.executeAction("", deleteContactAction, actionReplaceableItems);


        // The toast and back navigation follow executeAction directly without checking any result,
        // so they happen whatever the script's outcome.
        Toast.makeText(_hostActivity, _hostActivity.getString(R.string.MESSAGE_FOR_DELETED_CONTACT),
                Toast.LENGTH_LONG).show();


        _vm.backPressed(false);

    }



    /**
     * Writes the card under a "(2)" name, records its size, moves it to the final name, registers
     * it with LocalFileIndexer and then attaches it to an email. The indexer gets the size
     * measured before the move, while the attachment gets the moved file's length. Any failure is
     * logged and no email page opens.
     */
    private void shareVcfFile() {


          // buildVCard must run before the path is built, because it is what sets the static
          // filename from ListLabel. If ListLabel is empty, the name left by an earlier share is
          // reused. With no earlier share, the files become "(2).vcf" and ".vcf".
          VCard vcard = buildVCard();

         // Example: ListLabel "Sales/EU" gives filename "Sales_EU", so the card is written to
         // "Downloads/Sales_EU(2).vcf" and later moved to "Downloads/Sales_EU.vcf".
         String path   = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + "/" + filename + "(2)" + ".vcf";

          File file  = new File(path);

          try {
              // Written as vCard 3.0.
              Ezvcard.write(vcard).version(VCardVersion.V3_0).go(file);


              long plainTextFileSize = file.length();

              path   = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + "/" + filename  + ".vcf";
              File out   = new File(path);


              FileSystemOperations.moveFile(file,out,FileSystemOperations.MODE_AUTO);


              // Registered under the final path with the size taken before the move.
              LocalFileIndexer.getInstance().saveFile(out.getPath(), plainTextFileSize);


                attachLocalFiletoEmail(out.getAbsolutePath(),out.getName(), Long.toString(out.length()));


          }catch (Exception ex) {

              Timber.w(ex, "Share VCF file error");


          }

      }


    /**
     * Static and updated only when ListLabel is non-empty, so it carries over between shares and
     * between instances.
     */
    private static String filename = "";

    /**
     * Maps the details into a vCard; each optional field is added only when isEmpty is false, so
     * null, "" and "{null}" are all skipped. With null details it returns an empty card and leaves
     * filename unchanged.
     */
    private static VCard buildVCard() {

        VCard vcard = new VCard();

        if(_contactDetails != null) {


            vcard.setKind(Kind.individual());

            if(!isEmpty(_contactDetails.getAsString("ListLabel"))) {

                filename = toFileName(_contactDetails.getAsString("ListLabel"));


            }

            StructuredName structuredName = new StructuredName();
            if(!isEmpty(_contactDetails.getAsString("GivenName"))) {
                structuredName.setGiven(_contactDetails.getAsString("GivenName"));


            }

            // Set from ListLabel without the isEmpty check, so an absent or "{null}" label is
            // passed as it stands.
            vcard.setFormattedName(_contactDetails.getAsString("ListLabel"));

            if(!isEmpty(_contactDetails.getAsString("SurName"))) {
                structuredName.setFamily(_contactDetails.getAsString("SurName"));
            }

            // The structured name is attached even when both its parts were left unset.
            vcard.setStructuredName(structuredName);
            if(!isEmpty(_contactDetails.getAsString("JobTitle"))) {
                vcard.addTitle(_contactDetails.getAsString("JobTitle"));
            }



            // Set when either part has content; both values are passed, so the other one may be
            // null or "{null}".
            if(!isEmpty(_contactDetails.getAsString("CompanyName")) || !isEmpty(_contactDetails.getAsString("Department")) ) {

                vcard.setOrganization(_contactDetails.getAsString("CompanyName"), _contactDetails.getAsString("Department"));
            }

            Address businessAddress = new Address();
            if(!isEmpty(_contactDetails.getAsString("BusinessAddressStreet"))) {
                businessAddress.setStreetAddress(_contactDetails.getAsString("BusinessAddressStreet"));

            }

            if(!isEmpty(_contactDetails.getAsString("BusinessAddressCity"))) {
                businessAddress.setLocality(_contactDetails.getAsString("BusinessAddressCity"));

            }

            if(!isEmpty(_contactDetails.getAsString("BusinessAddressState"))) {

                businessAddress.setRegion(_contactDetails.getAsString("BusinessAddressState"));

            }

            if(!isEmpty(_contactDetails.getAsString("BusinessAddressPostalCode"))) {

                businessAddress.setPostalCode(_contactDetails.getAsString("BusinessAddressPostalCode"));

            }
            if(!isEmpty(_contactDetails.getAsString("BusinessAddressCountryOrRegion"))) {
                businessAddress.setCountry(_contactDetails.getAsString("BusinessAddressCountryOrRegion"));
            }

            // Both addresses are added with their WORK and HOME types even when none of their
            // parts were set.
            businessAddress.addType(AddressType.WORK);


            vcard.addAddress(businessAddress);

            Address homeAddress = new Address();
            if(!isEmpty(_contactDetails.getAsString("HomeAddressStreet"))) {
                homeAddress.setStreetAddress(_contactDetails.getAsString("HomeAddressStreet"));

            }

            if(!isEmpty(_contactDetails.getAsString("HomeAddressCity"))) {
                homeAddress.setLocality(_contactDetails.getAsString("HomeAddressCity"));

            }

            if(!isEmpty(_contactDetails.getAsString("HomeAddressState"))) {

                homeAddress.setRegion(_contactDetails.getAsString("HomeAddressState"));

            }
            if(!isEmpty(_contactDetails.getAsString("HomeAddressPostalCode"))) {

                homeAddress.setPostalCode(_contactDetails.getAsString("HomeAddressPostalCode"));

            }
            if(!isEmpty(_contactDetails.getAsString("HomeAddressCountryOrRegion"))) {
                homeAddress.setCountry(_contactDetails.getAsString("HomeAddressCountryOrRegion"));
            }

            homeAddress.addType(AddressType.HOME);
            vcard.addAddress(homeAddress);

            if(!isEmpty(_contactDetails.getAsString("MobilePhone"))) {

                vcard.addTelephoneNumber(_contactDetails.getAsString("MobilePhone"), TelephoneType.CELL);
            }

            if(!isEmpty(_contactDetails.getAsString("BusinessPhone"))) {
                vcard.addTelephoneNumber(_contactDetails.getAsString("BusinessPhone"), TelephoneType.WORK);

            }

            if(!isEmpty(_contactDetails.getAsString("Fax"))) {


                vcard.addTelephoneNumber(_contactDetails.getAsString("Fax"), TelephoneType.FAX);


            }

            // EmailAddress1 is typed WORK and EmailAddress2 HOME, whatever the stored addresses
            // are.
            if(!isEmpty(_contactDetails.getAsString("EmailAddress1"))) {


                vcard.addEmail(_contactDetails.getAsString("EmailAddress1"), EmailType.WORK);


            }

            if(!isEmpty(_contactDetails.getAsString("EmailAddress2"))) {


                vcard.addEmail(_contactDetails.getAsString("EmailAddress2"), EmailType.HOME);


            }

            // A new random UID on each call, so two shares of the same contact carry different
            // UIDs.
            vcard.setUid(Uid.random());



        }
        return  vcard  ;

    }

    /**
     * Treats the literal text "{null}" as empty as well as null and "". In this class buildVCard
     * is its caller.
     */
    static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text) || TextUtils.equals(text, "{null}");
    }

    /**
     * Replaces slash, backslash and NUL with underscores so the label stays one file name;
     * "Sales/EU" becomes "Sales_EU". All other characters pass through unchanged.
     */
    private static String toFileName(String label) {
        return label.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Opens the edit page in New mode without handing it any details.
     */
    private void openCreateNewContactPage()
    {
        try {


            ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("createnewcontact", ContactDetailsEditPage.EditMode.New);

            contactDetailsEditPage.createView(_hostActivity, null, _vm);
            _vm.displayPage(contactDetailsEditPage);


        } catch (Exception ex) {


            Timber.w(ex, "open create new contact page");
        }
    }



    /**
     * Update mode receives the static details reference held by this page; createView runs before
     * displayPage, and any exception is logged.
     */
    private void openEditContactPage()
    {
        try {


            ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("contactdetailsedit", ContactDetailsEditPage.EditMode.Update);
            contactDetailsEditPage.setContactDetails(_contactDetails);
            contactDetailsEditPage.createView(_hostActivity, null, _vm);
            _vm.displayPage(contactDetailsEditPage);


        } catch (Exception ex) {


            Timber.w(ex, "open edit contact");
        }
    }

    private void openEmailContactPage() {
        openContactDetailsActionPage(ContactDetailsActionsPage.ContactDetailsAction.EMAIL);
    }

    private void openSmsContactPage() {
        openContactDetailsActionPage(ContactDetailsActionsPage.ContactDetailsAction.SMS);
    }

    private void openCallContactPage() {
        openContactDetailsActionPage(ContactDetailsActionsPage.ContactDetailsAction.CALL);
    }

    /**
     * Shared by email, SMS and call; passes _isGal and the chosen action to the constructor, then
     * the details, before creating and displaying the page.
     */
    private void openContactDetailsActionPage(ContactDetailsActionsPage.ContactDetailsAction action) {
        try {

            ContactDetailsActionsPage contactDetailsActionsPage = new ContactDetailsActionsPage("contactdetailsaction", _isGal, action);
            contactDetailsActionsPage.setContactDetails(_contactDetails);
            contactDetailsActionsPage.createView(_hostActivity, null, _vm);
            _vm.displayPage(contactDetailsActionsPage);

        } catch (Exception ex) {
            Timber.w(ex, "open contact details actions");
        }

    }



    /**
     * fileid carries the file's absolute path from shareVcfFile. The policy is read through the
     * VM's static execution context rather than _hostActivity, and the two checks are complements,
     * so exactly one branch runs.
     */
    protected void attachLocalFiletoEmail(String fileid, String filename,String filesize)
    {

        if(EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail())
        {

            openComposeEmailPageOrWarningWithAttachment(fileid,filename,filesize);

        }
        else   if(!(EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail()))
        {


            openComposeEmailPageWithAttachment(fileid,filename, filesize);

        }
    }


    /**
     * With local email, opens an EmailComposePage and sets the attachment after createView;
     * otherwise starts ExternalEmailApplication with the path and name as extras, without the
     * size.
     */
    private void openComposeEmailPageWithAttachment(String fileid, String filename,String filesize)
    {


        try
        {
            if(GlobalApplicationContext.hasLocalEmail())
            {

                EmailComposePage emailComposePage = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);

                emailComposePage.createView(_hostActivity, null, _vm);
                emailComposePage.setAttachmentInfo(filename, filesize, fileid);

                _vm.displayPage(emailComposePage);

            }
            else
            {

                Intent externalEmailIntent =new Intent(_hostActivity,ExternalEmailApplication.class);
                externalEmailIntent.putExtra("filepath",fileid);
                externalEmailIntent.putExtra("filename",filename);


                _hostActivity.startActivity(externalEmailIntent);

            }


        }
        catch(Exception ex)
        {
            Timber.w(ex, "open compose email page with attachment");
        }
    }


    /**
     * Same as the unrestricted variant except that, without local email, it only shows the
     * no-permission toast and opens nothing.
     */
    private void openComposeEmailPageOrWarningWithAttachment(String fileid, String filename, String filesize)
    {

        try
        {

            if(GlobalApplicationContext.hasLocalEmail())
            {

                EmailComposePage emailComposePage = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);

                emailComposePage.createView(_hostActivity, null, _vm);

                emailComposePage.setAttachmentInfo(filename, filesize, fileid);

                _vm.displayPage(emailComposePage);

            }

            else
            {


                Toast.makeText(_hostActivity,
                        _hostActivity.getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG)
                        .show();

            }


        }

        catch(Exception ex)
        {
            Timber.w(ex, "open compose email page or warning with attachment");
        }
    }



    /**
     * Empty; redraws go through onReturnToPage instead.
     */
    @Override
    public void refresh() {
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        return _optionsMenu;
    }


    /**
     * Clearing the static details affects every other live instance of this page too; afterwards
     * onReturnToPage skips all fields because the details are null.
     */
    @Override
    public void cleanUpIfPossible() {
        _pageIsDying = true;
        _hostActivity = null;
        _vm = null;
        _pageView = null;
        _contactDetails = null;
    }

    @Override
    public void onLoadFinished() {

    }

    /**
     * Redraws from the static details, so any change made to them while another page was shown
     * appears here.
     */
    @Override
    public void onReturnToPage() {
        refreshView();

    }

}
