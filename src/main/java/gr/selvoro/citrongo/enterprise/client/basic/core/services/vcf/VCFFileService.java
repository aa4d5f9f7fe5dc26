/*
 * Reads a vCard file named by an incoming Intent and copies its contact fields into a
 * ContentValues map under the keys defined here. It then shows that map on a contact details page.
 * onHandleIntent runs on the IntentService worker thread: readVcfFile fills the shared
 * vcfContactValues field, and openContacts is then posted to the main desktop's UI thread to build
 * and display the page from that same map. When local storage is encrypted, the file is first
 * decrypted into temp.vcf under the store data directory; otherwise it is parsed in place. Read
 * and parse errors are logged inside readVcfFile, so the page still opens with whatever entries
 * were put before the failure.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.vcf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.io.File;

import timber.log.Timber;

public class VCFFileService extends IntentService {

    /**
     * Each constant is a key in vcfContactValues. Note that the business email key is
     * EmailAddress1 and the personal one is EmailAddress2.
     */
    public static final String KEY_DISPLAY_NAME = "DisplayName";
    public static final String KEY_LISTLABEL = "ListLabel";
    public static final String KEY_GIVEN_NAME = "GivenName";
    public static final String KEY_SUR_NAME = "SurName";
    public static final String KEY_NOTES = "NotesPlainText";
    public static final String KEY_PHONE_MOBILE = "MobilePhone";
    public static final String KEY_PHONE_BUSINESS = "BusinessPhone";
    public static final String KEY_FAX = "Fax";
    public static final String KEY_EMAIL_PERSONAL = "EmailAddress2";
    public static final String KEY_EMAIL_BUSINESS = "EmailAddress1";
    public static final String KEY_JOB_TITLE = "JobTitle";
    public static final String KEY_COMPANY_NAME = "CompanyName";
    public static final String KEY_DEPARTMENT = "Department";
    public static final String KEY_BUSINESS_ADDRESS_STREET = "BusinessAddressStreet";
    public static final String KEY_BUSINESS_CITY = "BusinessAddressCity";
    public static final String KEY_BUSINESS_COUNTRY = "BusinessAddressCountryOrRegion";
    public static final String KEY_BUSINESS_POSTALCODE = "BusinessAddressPostalCode";
    public static final String KEY_BUSINESS_STATE = "BusinessAddressState";
    public static final String KEY_BUSINESS_ADDRESS = "BusinessAddress";
    public static final String KEY_HOME_ADDRESS_STREET = "HomeAddressStreet";
    public static final String KEY_HOME_CITY = "HomeAddressCity";
    public static final String KEY_HOME_COUNTRY = "HomeAddressCountryOrRegion";
    public static final String KEY_HOME_POSTALCODE = "HomeAddressPostalCode";
    public static final String KEY_HOME_STATE = "HomeAddressState";
    public static final String KEY_HOME_ADDRESS = "HomeAddress";
    public static final String KEY_ID = "Id";
    public static final String KEY_GAL = "Gal";


    public static final String TAG = "VCFFileService";
    /**
     * These are the Intent extra names. PATH carries the parent folder and NAME the file name, and
     * readVcfFile joins them with new File(parent, child).
     */
    public static final String PATH = "_vcfpath";
    public static final String NAME = "_vcfFileName";
    /**
     * This field is static, so it is shared by all instances and keeps the value from the last
     * intent handled.
     */
    private static String _vcfFileName = "";
    private String _vcfpath = "";


    /**
     * readVcfFile fills this map and openContacts later reads it on the UI thread. Nothing in this
     * class clears it, so entries from an earlier intent handled by the same instance stay unless
     * a later card overwrites them.
     */
    ContentValues vcfContactValues = new ContentValues();

    public VCFFileService() {
        super("VCFFileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        _vcfpath = intent.getStringExtra(PATH);
        _vcfFileName = intent.getStringExtra(NAME);
        try {
            readVcfFile(_vcfpath, _vcfFileName);
            //Avoid threading problem. This opens up the contact details page on the UI thread.
            MainDesktop mainDesktop = (MainDesktop) VirtualMachine.getVMExecutionContext().getContext();
            mainDesktop.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The contact is opened with vcfIsSaved set to false.
                    openContacts(vcfContactValues, false);
                }
            });
        }
        catch (Exception e) {
            Timber.d("Could not extract vcf file.");
        }
    }

    private void readVcfFile(String _vcfpath, String _vcfFileName) {
        try {
            // If the path is null, java.io.File resolves the name on its own, relative to the
            // working directory.
            File vcf = new File(_vcfpath, _vcfFileName);
            File tempVcfFile = new File(FileSystemLocations.getStoreDataDirPath(), "temp.vcf");
            // With encryption on, the decrypted copy in temp.vcf is what gets parsed; without it,
            // the original file is parsed directly.
            if (CompilationConfiguration.useEncryptedLocalStorage()) {
                FileSystemOperations.copyFile(vcf, tempVcfFile, FileSystemOperations.MODE_DECRYPT);
            }
            else {
                tempVcfFile = vcf;
            }
            // Gal is put before parsing, so it is present even when the parse fails. openContacts
            // later reads it back as a string for the page constructor.
            vcfContactValues.put(KEY_GAL, "3");
            // The Id is the absolute path of the original file, not of temp.vcf, even when the
            // decrypted copy is the one parsed.
            vcfContactValues.put(KEY_ID, vcf.getAbsolutePath().toString());
            try {
                // Every card in the file writes the same keys, so the last card's values win. A
                // card without a formatted name (optional in vCard 2.1) leaves the list label as
                // it was.
                for (VCard vcard : Ezvcard.parse(tempVcfFile).all()) {
                    if (vcard.getFormattedName() != null) {
                        vcfContactValues.put(KEY_LISTLABEL, vcard.getFormattedName().getValue());
                    }

                    // StringBuilder.append writes a null part as the text "null", which the next
                    // step strips. For example, given null and family "Smith" produce "null
                    // Smith", which becomes "Smith"; given "Ann" and family null produce "Ann
                    // null", which becomes "Ann".
                    for (StructuredName name : vcard.getStructuredNames()) {
                        StringBuilder fullName = new StringBuilder();
                        fullName = fullName.append(name.getGiven()).append(" ").append(name.getFamily());
                        //format name to remove excess whitespace and "null" string
                        if (!isEmpty(fullName.toString().replace("null", "").trim())) {
                            vcfContactValues.put(KEY_DISPLAY_NAME, fullName.toString().replace("null", "").trim());
                        }
                        // isEmpty also treats the literal "{null}" as empty, so that value is
                        // never stored.
                        if (!isEmpty(name.getGiven())) {
                            vcfContactValues.put(KEY_GIVEN_NAME, name.getGiven());
                        }
                        if (!isEmpty(name.getFamily())) {
                            vcfContactValues.put(KEY_SUR_NAME, name.getFamily());
                        }

                    }
                    for (Note n : vcard.getNotes()) {
                        if (!isEmpty(n.getValue().toString())) {
                            vcfContactValues.put(KEY_NOTES, n.getValue().toString());
                        }
                    }
                    for (Telephone tel : vcard.getTelephoneNumbers()) {
                        // Looks for the kind among the number's types, so one typed cell and
                        // voice is a mobile, and a work fax is a fax, not a business phone. A
                        // number given as a URI (vCard 4.0) has no text and is skipped.
                        if (tel.getTypes().contains(TelephoneType.CELL)) {
                            if (!isEmpty(tel.getText())) {
                                vcfContactValues.put(KEY_PHONE_MOBILE, tel.getText());
                            }
                        }
                        else if(tel.getTypes().contains(TelephoneType.WORK) && !tel.getTypes().contains(TelephoneType.FAX)) {
                            if (!isEmpty(tel.getText())) {
                                vcfContactValues.put(KEY_PHONE_BUSINESS, tel.getText());
                            }
                        }
                        else if (tel.getTypes().contains(TelephoneType.FAX) && (tel.getTypes().contains(TelephoneType.WORK) || tel.getTypes().contains(TelephoneType.HOME))) {
                            if (!isEmpty(tel.getText())) {
                                vcfContactValues.put(KEY_FAX, tel.getText());
                            }
                        }
                    }
                    for (Email e : vcard.getEmails()) {
                        // Only WORK and HOME addresses are kept. WORK is tested first, so an
                        // address typed both is stored as business only, and an untyped address is
                        // dropped.
                        if (e.getTypes().contains(EmailType.WORK)) {
                            if (!isEmpty(e.getValue().toString())) {
                                vcfContactValues.put(KEY_EMAIL_BUSINESS, e.getValue());
                            }
                        }
                        else if (e.getTypes().contains(EmailType.HOME)) {
                            if (!isEmpty(e.getValue().toString())) {
                                vcfContactValues.put(KEY_EMAIL_PERSONAL, e.getValue());
                            }
                        }
                    }
                    for (Title title : vcard.getTitles()) {
                        // The if has no braces, so the put below is its whole body.
                        if (!isEmpty(title.getValue().toString()))
                            vcfContactValues.put(KEY_JOB_TITLE, title.getValue());
                    }
                    for (Organization org : vcard.getOrganizations()) {
                        // The first organization value is taken as the company name. The replace
                        // calls strip square brackets and a "{null}," marker from its text; for
                        // example, "[Acme]" becomes "Acme".
                        String comp = org.getValues().get(0).toString().replace("{null},", "").replace("[", "").replace("]", "").trim();
                        if (!isEmpty(comp)) {
                            vcfContactValues.put(KEY_COMPANY_NAME, comp);
                        }
                        // The second value, when present, is taken as the department, and any
                        // further values are ignored.
                        if (org.getValues().size() > 1) {
                            String dept = org.getValues().get(1).toString().replace("{null},", "").replace("[", "").replace("]", "").trim();
                            if (!isEmpty(dept)) {
                                vcfContactValues.put(KEY_DEPARTMENT, dept);
                            }
                        }
                    }
                    for (Address a : vcard.getAddresses()) {
                        // The WORK and HOME checks are independent ifs, so an address typed both
                        // fills both sets of keys.
                        if (a.getTypes().contains(AddressType.WORK)) {
                            if (!isEmpty(a.getStreetAddress())) {
                                vcfContactValues.put(KEY_BUSINESS_ADDRESS_STREET, a.getStreetAddress());
                            }
                            if (!isEmpty(a.getLocality())) {
                                vcfContactValues.put(KEY_BUSINESS_CITY, a.getLocality());
                            }
                            if (!isEmpty(a.getRegion())) {
                                vcfContactValues.put(KEY_BUSINESS_STATE, a.getRegion());
                            }
                            if (!isEmpty(a.getPostalCode())) {
                                vcfContactValues.put(KEY_BUSINESS_POSTALCODE, a.getPostalCode());
                            }
                            if (!isEmpty(a.getCountry())) {
                                vcfContactValues.put(KEY_BUSINESS_COUNTRY, a.getCountry());
                            }
                            // The combined business address key receives only the street, the same
                            // value as the street key; the home branch below does the same.
                            if (!isEmpty(a.getStreetAddress())) {
                                vcfContactValues.put(KEY_BUSINESS_ADDRESS, a.getStreetAddress());
                            }
                        }
                        if (a.getTypes().contains(AddressType.HOME)) {
                            if (!isEmpty(a.getStreetAddress())) {
                                vcfContactValues.put(KEY_HOME_ADDRESS_STREET, a.getStreetAddress());
                            }
                            if (!isEmpty(a.getLocality())) {
                                vcfContactValues.put(KEY_HOME_CITY, a.getLocality());
                            }
                            if (!isEmpty(a.getRegion())) {
                                vcfContactValues.put(KEY_HOME_STATE, a.getRegion());
                            }
                            if (!isEmpty(a.getPostalCode())) {
                                vcfContactValues.put(KEY_HOME_POSTALCODE, a.getPostalCode());
                            }
                            if (!isEmpty(a.getCountry())) {
                                vcfContactValues.put(KEY_HOME_COUNTRY, a.getCountry());
                            }
                            if (!isEmpty(a.getStreetAddress())) {
                                vcfContactValues.put(KEY_HOME_ADDRESS, a.getStreetAddress());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "Could not parse VCard");
            }
        } catch (Exception e) {
            Timber.w(e, "Could not read VCF file");
        }
    }

    /**
     * Returns true for null, for "", and for the literal "{null}". It is static and
     * package-private, so it needs no instance.
     */
    static boolean isEmpty(String result)
    {
        return (TextUtils.isEmpty(result)) ||
                (TextUtils.equals(result, "{null}"));
    }

    private void openContacts(ContentValues vcfContactValues, Boolean vcfIsSaved) {
        // Gal is read back as "3" if readVcfFile got far enough to put it, and as null otherwise.
        // Any exception from building, filling or displaying the page is logged and its stack
        // trace printed, and the method returns without retrying.
        try {
            //Create the contactdetails page.
            ContactsDetailsPage contactDetailsPage = new ContactsDetailsPage("contactdetails", false, vcfContactValues.getAsString("Gal"), vcfIsSaved);
            //Add the contact to it
            contactDetailsPage.setContactDetails(vcfContactValues);
            //Fill in the Activity view
            contactDetailsPage.createView((MainDesktop) VirtualMachine.getVMExecutionContext().getContext(), null, VirtualMachine.getVMExecutionContext());
            //Display contactDetailsPage
            VirtualMachine.getVMExecutionContext().displayPage(contactDetailsPage);
        } catch (Exception e) {
            Timber.w("[vcf] Error opening extracted folder.");
            e.printStackTrace();
        }
    }

}
