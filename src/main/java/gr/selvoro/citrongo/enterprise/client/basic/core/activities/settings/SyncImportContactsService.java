/*
 * Runs as a background IntentService that replaces one set of contact rows in the app's database
 * with contacts read from the device address book. onHandleIntent first deletes the rows whose GAL
 * is 2 through the VirtualMachine execution context. It then builds one ContentValues per usable
 * device contact from ContactsContract queries and inserts each through UpdateContactsDBHelper.
 * Progress goes out as sticky StatusUpdateEvents on the default EventBus, tagged with TAG and
 * carrying the shared data Bundle. A last event with running false marks the end, or carries the
 * exception if any step threw.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.UpdateContactsDBHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SyncImportContactsService extends IntentService {
    /**
     * Used both as the IntentService worker thread name and as the tag on every posted
     * StatusUpdateEvent, so listeners can pick out this service's events by it.
     */
    public static final String TAG = "SyncImportContactsService";

    /**
     * Keys under which readMobileContacts stores a contact's fields before the record is passed to
     * UpdateContactsDBHelper.insertContactsIntoDB.
     */
    public static final String KEY_GAL = "Gal";
    public static final String KEY_ID = "Id";
    public static final String KEY_DISPLAY_NAME = "DisplayName";
    public static final String KEY_LISTLABEL = "ListLabel";
    public static final String KEY_EMAIL_BUSINESS = "EmailAddress1";
    public static final String KEY_EMAIL_PERSONAL = "EmailAddress2";
    public static final String KEY_PHONE_MOBILE = "MobilePhone";
    public static final String KEY_PHONE_BUSINESS = "BusinessPhone";
    public static final String KEY_FAX = "Fax";
    public static final String KEY_COMPANY_NAME = "CompanyName";
    public static final String KEY_JOB_TITLE = "JobTitle";
    public static final String KEY_NOTES = "NotesPlainText";
    public static final String KEY_BUSINESS_ADDRESS = "BusinessAddress";
    public static final String KEY_BUSINESS_ADDRESS_STREET = "BusinessAddressStreet";
    public static final String KEY_BUSINESS_CITY = "BusinessAddressCity";
    public static final String KEY_BUSINESS_STATE = "BusinessAddressState";
    public static final String KEY_BUSINESS_POSTALCODE = "BusinessAddressPostalCode";
    public static final String KEY_BUSINESS_COUNTRY = "BusinessAddressCountryOrRegion";
    public static final String KEY_HOME_ADDRESS = "HomeAddress";
    public static final String KEY_HOME_ADDRESS_STREET = "HomeAddressStreet";
    public static final String KEY_HOME_CITY = "HomeAddressCity";
    public static final String KEY_HOME_STATE = "HomeAddressState";
    public static final String KEY_HOME_POSTALCODE = "HomeAddressPostalCode";
    public static final String KEY_HOME_COUNTRY = "HomeAddressCountryOrRegion";
    public static final String KEY_DEPARTMENT = "Department";
    public static final String KEY_GIVEN_NAME = "GivenName";
    public static final String KEY_SUR_NAME = "SurName";

    /**
     * Keys written into data: the total number of records to insert and how many have been
     * inserted so far, so a listener can show, for example, 3 of 40.
     */
    public static final String KEY_DATA_CURRENT_PROGRESS = "current_progress";
    public static final String KEY_DATA_MAX_NUMBER_OF_CONTACTS = "max_number_of_contacts";
    /**
     * One Bundle, filled in place and passed to every event from onHandleIntent and storeContacts.
     * As a field it lives as long as the service instance, so a key keeps its last value until
     * written again.
     */
    Bundle data = new Bundle();

    /**
     * IntentService takes the worker thread name in its constructor.
     */
    public SyncImportContactsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Posted sticky so that a screen registering after the import has started still receives
        // the latest state.
        EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                .setTag(TAG)
                .setRunning(true)
                .build());
        try {
            // The old rows are removed before any reading, so the import replaces them rather than
            // adding to them. When the VM execution context is null the delete is skipped and the
            // import still runs.
            deleteAll();
            List<ContentValues> values = readMobileContacts();
            // The total is stored before the first insert, so every progress event carries both
            // numbers.
            data.putInt(KEY_DATA_MAX_NUMBER_OF_CONTACTS, values != null ? values.size() : 0);
            storeContacts(values);

            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                    .setTag(TAG)
                    .setData(data)
                    .setRunning(false)
                    .build());
        } catch (Exception e) {
            // Any exception from the delete, the contact queries or an insert ends up here. The
            // final event then carries the exception and no data Bundle.
            Timber.e(e, "Could not import contacts.");
            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                    .setTag(TAG)
                    .setRunning(false)
                    .setException(e).build());
        }
    }

    /**
     * Inserts the records in list order and posts a running event after each insert. With 40
     * records, listeners see current_progress go 1, 2 … 40 against a maximum of 40. An exception
     * from insertContactsIntoDB stops the loop and propagates to onHandleIntent.
     */
    private void storeContacts(List<ContentValues> values) throws Exception {
        int count = 0;
        for(ContentValues value : values) {
            UpdateContactsDBHelper.insertContactsIntoDB(value);
            data.putInt(KEY_DATA_CURRENT_PROGRESS, ++count);
            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                    .setTag(TAG)
                    .setData(data)
                    .setRunning(true)
                    .build());
        }
    }

    /**
     * Runs a DELETE for the rows where GAL equals 2 through the VirtualMachine execution context,
     * against the database named DBCgo. 2 is the same value readMobileContacts stamps under
     * KEY_GAL on each record.
     */
    private void deleteAll() {
        String sqlStatement = "D0_11499_DB61 where GAL = 2";
        if(VirtualMachine.getVMExecutionContext()!= null)
            VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo", "DELETE from " + sqlStatement);
    }


    /**
     * Walks every row of ContactsContract.Contacts. For each contact it runs separate queries on
     * the Data, Phone and Email tables for that contact id and collects the results into one
     * ContentValues. The list keeps only contacts that end up with a business or mobile phone, or
     * a business or personal email. An empty address book gives an empty list.
     */
    private List<ContentValues> readMobileContacts() {
        List<ContentValues> allValues = new ArrayList<>();
        ContentResolver cr = getApplicationContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext()) {

            ContentValues mobileContactValues = new ContentValues();
            // Each record is stamped with 2, the value deleteAll matches on.
            mobileContactValues.put(KEY_GAL,"2");
            String id = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID));

            String name =  cur.getString(cur.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME));

            // The id joins the fixed prefix, the contact row id and the display name. For example,
            // id 17 and name Ann give the prefix followed by 17Ann. A null name is appended as the
            // text null by string concatenation.
            mobileContactValues.put(KEY_ID,"LPC" + id + name);

            String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = " + id;
            String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // The rows are sorted by given name and each row overwrites the three name keys. When
            // a contact has several structured-name rows, the last one in that order wins.
            Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            while (cursor.moveToNext()) {
                String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                mobileContactValues.put(KEY_DISPLAY_NAME, displayName);
                mobileContactValues.put(KEY_GIVEN_NAME, firstName);
                mobileContactValues.put(KEY_SUR_NAME, lastName);
            }
            cursor.close();

            // Get note
            String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] noteWhereParams = new String[] { id,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
            Cursor noteCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    null, noteWhere, noteWhereParams, null);
            // Only the first note row is read; any further notes are ignored.
            if (noteCursor.moveToFirst()) {
                String note = noteCursor.getString( noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                mobileContactValues.put(KEY_NOTES, note);
            }
            noteCursor.close();

            // Only the phone numbers sit behind this check. The email, organization, address and
            // list-label lookups below run for every contact.
            if (Integer.parseInt(cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);

                // A later number of the same type replaces an earlier one. Home fax and work fax
                // share KEY_FAX. Other types, such as home or other phone, are not stored.
                while (pCur.moveToNext()) {

                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int type = pCur.getInt(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.TYPE));
                    String contactId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            mobileContactValues.put(KEY_PHONE_MOBILE, phoneNo);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            mobileContactValues.put(KEY_PHONE_BUSINESS, phoneNo);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            mobileContactValues.put(KEY_FAX, phoneNo);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            mobileContactValues.put(KEY_FAX, phoneNo);
                            break;
                    }

                }
                pCur.close();
            }

            // get email and type
            Cursor emailCur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{id}, null);
            while (emailCur.moveToNext()) {
                String email = emailCur.getString(
                        emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int emailType = emailCur.getInt(
                        emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                // The plain key email is written for every row, so it ends up holding the
                // contact's last email whatever its type.
                mobileContactValues.put("email", email);

                // Home, other and mobile emails all go to the personal key, with the last one
                // winning. Work goes to the business key. Any other type reaches only the plain
                // email key.
                switch (emailType) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        mobileContactValues.put(KEY_EMAIL_PERSONAL, email);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        mobileContactValues.put(KEY_EMAIL_BUSINESS, email);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                        mobileContactValues.put(KEY_EMAIL_PERSONAL, email);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                        mobileContactValues.put(KEY_EMAIL_PERSONAL, email);
                        break;
                }
            }
            emailCur.close();

            // Get organization(s)
            String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] orgWhereParams = new String[] { id,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
            Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI,
                    null, orgWhere, orgWhereParams, null);
            // Only the first organization row is used. Its DATA column is stored as the company
            // name, alongside department and title.
            if (orgCur.moveToFirst()) {
                String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                String orgDepartment = orgCur.getString(orgCur.getColumnIndex( ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                String orgtitle = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

                mobileContactValues.put(KEY_COMPANY_NAME, orgName);
                mobileContactValues.put(KEY_DEPARTMENT, orgDepartment);
                mobileContactValues.put(KEY_JOB_TITLE, orgtitle);
            }
            orgCur.close();

            // get address
            String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] addrWhereParams = new String[] { id,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI,
                    null, addrWhere, addrWhereParams, null);
            // Home and work addresses fill separate groups of keys. A second address of the same
            // type overwrites the first, and other address types are ignored.
            while (addrCur.moveToNext()) {
                String street = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                String city = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                String region = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                String postalCode = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                String country = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                String formattedAddress = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                int type = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                switch (type) {
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        mobileContactValues.put(KEY_HOME_ADDRESS_STREET, street);
                        mobileContactValues.put(KEY_HOME_CITY, city);
                        mobileContactValues.put(KEY_HOME_STATE, region);
                        mobileContactValues.put(KEY_HOME_POSTALCODE, postalCode);
                        mobileContactValues.put(KEY_HOME_COUNTRY, country);
                        mobileContactValues.put(KEY_HOME_ADDRESS, formattedAddress);


                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                        mobileContactValues.put(KEY_BUSINESS_ADDRESS_STREET, street);
                        mobileContactValues.put(KEY_BUSINESS_CITY, city);
                        mobileContactValues.put(KEY_BUSINESS_STATE, region);
                        mobileContactValues.put(KEY_BUSINESS_POSTALCODE, postalCode);
                        mobileContactValues.put(KEY_BUSINESS_COUNTRY, country);
                        mobileContactValues.put(KEY_BUSINESS_ADDRESS, formattedAddress);
                        break;
                }

            }
            addrCur.close();

            // When the display name is null or empty, the label falls back in this order: business
            // phone, mobile phone, business email, personal email. For example, a nameless contact
            // with only a mobile number is labelled with that number. If none of these exist, no
            // label is set, and the check below also leaves that contact out.
            if (name != null && name.length() > 0) {
                mobileContactValues.put(KEY_LISTLABEL,  name);
            } else {
                if (mobileContactValues.getAsString(KEY_PHONE_BUSINESS) != null) {
                    mobileContactValues.put(KEY_LISTLABEL,  mobileContactValues.getAsString(KEY_PHONE_BUSINESS));
                } else if (mobileContactValues.getAsString(KEY_PHONE_MOBILE) != null) {
                    mobileContactValues.put(KEY_LISTLABEL,  mobileContactValues.getAsString(KEY_PHONE_MOBILE));
                } else if (mobileContactValues.getAsString(KEY_EMAIL_BUSINESS) != null) {
                    mobileContactValues.put(KEY_LISTLABEL,  mobileContactValues.getAsString(KEY_EMAIL_BUSINESS));
                } else if (mobileContactValues.getAsString(KEY_EMAIL_PERSONAL) != null) {
                    mobileContactValues.put(KEY_LISTLABEL,  mobileContactValues.getAsString(KEY_EMAIL_PERSONAL));
                }
            }
            // A contact with none of these four fields is not added and does not count toward the
            // total. This covers, for example, a contact with only a home phone or a postal
            // address.
            if(mobileContactValues.getAsString(KEY_PHONE_BUSINESS)!= null
                    || mobileContactValues.getAsString(KEY_PHONE_MOBILE) !=null
                    || mobileContactValues.getAsString(KEY_EMAIL_BUSINESS) != null
                    || mobileContactValues.getAsString(KEY_EMAIL_PERSONAL) != null)
            allValues.add(mobileContactValues);
        }

        // Closed only after the loop, since the outer cursor drives the iteration over all
        // contacts.
        cur.close();
        return allValues;
    }

}
