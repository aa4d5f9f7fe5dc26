/*
 * Copies contacts from the app's own database into the Android contacts provider on the
 * IntentService worker thread. onHandleIntent gets the account, removes raw contacts a previous
 * run created, and reads rows filtered by the export mode. It then inserts each row as a raw
 * contact with its data rows in one batch. Progress goes out as sticky StatusUpdateEvents tagged
 * TAG: at start, after deleting and after each contact, then a final non-running event that
 * carries the exception if any step threw. mAccount is set in onHandleIntent and read by
 * exportContact, so it must be assigned before exportContact runs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.AccountHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SyncExportContactsService extends IntentService {
    public static final String TAG = "SyncExportContactsService";

    /**
     * Bundle keys for progress events: EXTRA_PROGRESS is the 1-based count exported so far,
     * EXTRA_MAX the total, EXTRA_MESSAGE a readable status.
     */
    public static final String EXTRA_PROGRESS = "extra_progress";

    public static final String EXTRA_MAX = "extra_max";

    public static final String EXTRA_MESSAGE = "extra_message";

    /**
     * Account that owns exported raw contacts; when null, rows are tagged through SYNC1 instead.
     */
    private Account mAccount;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public SyncExportContactsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Posted before any work so listeners switch to the running state at once.
            EventBus.getDefault().postSticky(
                    new StatusUpdateEvent.Builder().setTag(TAG).setRunning(true).build());

            Bundle data = new Bundle();
            // deleteAll and exportContact both branch on whether this is null, so the same choice
            // decides which rows are deleted and how new ones are tagged.
            mAccount = AccountHelper.getInstance(this).getOrCreateAccount();

            // Delete old contacts
            long start = System.currentTimeMillis();
            // Deleting first keeps repeated runs from duplicating contacts; a failure here aborts
            // the export through the catch below.
            deleteAll(this, mAccount);
            data.putString(EXTRA_MESSAGE, "Deleted old contacts.");
            EventBus.getDefault().postSticky(
                    new StatusUpdateEvent.Builder().setTag(TAG).setData(data).setRunning(true)
                            .build());

            // Read Citron Enterprise contacts
            List<ContentValues> cvs = readGoEnterpriseContacts();

            // Drops the deletion message so the loop's bundle holds only max, progress and the
            // per-contact message.
            data.clear();
            // A null query result makes cvs.size() throw here, and the catch reports a failed
            // export.
            data.putInt(EXTRA_MAX, cvs.size());
            long time = System.currentTimeMillis();
            for (int i = 0; i < cvs.size(); i++) {
                ContentValues cv = cvs.get(i);
                exportContact(cv);

                // Example: on the third of ten rows i is 2, so progress is 3 and the message is
                // formatted with 3 and 10.
                data.putInt(EXTRA_PROGRESS, i + 1);
                data.putString(
                        EXTRA_MESSAGE,
                        getString(R.string.settings_export_contact_sync_progress, (i + 1),
                                (cvs.size())));
                EventBus.getDefault().postSticky(
                        new StatusUpdateEvent.Builder().setTag(TAG).setData(data).setRunning(true)
                                .build());
            }
            // Elapsed milliseconds of the insert loop only, excluding deletion and the query.
            time = System.currentTimeMillis() - time;
            log("Exporting contacts took " + time + "ms.");

            EventBus.getDefault().postSticky(
                    new StatusUpdateEvent.Builder().setTag(TAG).setRunning(false).build());

        } catch (Exception e) {
            // Any exception, such as an unsupported export mode or a failed batch, ends the run;
            // contacts inserted by earlier batches remain.
            Timber.e(e, "Could not export contacts.");
            EventBus.getDefault().postSticky(
                    new StatusUpdateEvent.Builder().setTag(TAG).setRunning(false).setException(e)
                            .build());
        }
    }

    /**
     * Appends a GAL filter chosen by the export mode and runs the query on "DBCgo" through the VM
     * execution context. Returns the list unchanged, so it may be null or empty; both cases log
     * the same failure line.
     */
    private List<ContentValues> readGoEnterpriseContacts() {
        String query = "SELECT * from " + "D0_11499_DB61" + " where ";
        // EXPORT_MODE_ALL selects rows with GAL 0 or 1, EXPORT_MODE_PERSONAL_ONLY only GAL=0,
        // EXPORT_MODE_GAL_ONLY only GAL=1. Any other value throws, which onHandleIntent turns into an error event.
        int contactExportFlag = ContactsHelper.getExportMode(this);
        if (contactExportFlag == ContactsHelper.EXPORT_MODE_ALL) {
            query += "(GAL=0 OR GAL=1)";
        } else if (contactExportFlag == ContactsHelper.EXPORT_MODE_PERSONAL_ONLY) {
            query += "(GAL=0)";
        } else if (contactExportFlag == ContactsHelper.EXPORT_MODE_GAL_ONLY) {
            query += "(GAL=1)";
        } else {
            throw new IllegalArgumentException("Contact export is not allowed.");
        }

        log("Querying for contacts: " + query);
        ArrayList<ContentValues> cvs = VirtualMachine.getVMExecutionContext()
                .databaseExecuteQuery("DBCgo", query);
        if (cvs != null && cvs.size() > 0) {
            log("Read " + cvs.size() + " contacts");
        } else {
            log("Contacts query failed");
        }

        log("Done reading contacts");
        return cvs;
    }

    /**
     * Writes one row as a new raw contact in a single applyBatch. Operation 0 inserts the raw
     * contact, and each later data insert back-references index 0 for its RAW_CONTACT_ID, so that
     * insert must stay first. Example: a row with only GivenName and MobilePhone set and Fax equal
     * to "{null}" yields three operations: raw contact, name, mobile phone.
     */
    public void exportContact(ContentValues contentValues) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Insert a new raw contact under the account
        if (mAccount != null) {
            // The contact takes the account's name and type; deleteAll later matches it by type.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, mAccount.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, mAccount.type).build());
        } else {
            // No account specified, mark imported contacts with a key instead
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.SYNC1, getContactSyncKey(this)).build());
        }

        // Each non-empty field becomes its own data row, except that display, given and family
        // names share one StructuredName row. The company, department and title fields each get
        // their own Organization row.
        String displayName = contentValues.getAsString("DisplayName");
        String givenName = contentValues.getAsString("GivenName");
        String surName = contentValues.getAsString("SurName");
        // One name row is written if any part is present; missing parts are left out of it.
        if (!isEmpty(displayName) || !isEmpty(givenName) || !isEmpty(surName)) {
            ContentProviderOperation.Builder nameOp = ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            if (!isEmpty(displayName)) {
                nameOp.withValue(StructuredName.DISPLAY_NAME, displayName);
            }
            if (!isEmpty(givenName)) {
                nameOp.withValue(StructuredName.GIVEN_NAME, givenName);
            }
            if (!isEmpty(surName)) {
                nameOp.withValue(StructuredName.FAMILY_NAME, surName);
            }
            ops.add(nameOp.build());
        }
        String mobilePhone = contentValues.getAsString("MobilePhone");
        if (!isEmpty(mobilePhone)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).withValue(Phone.NUMBER, mobilePhone)
                    .build());
        }
        String businessPhone = contentValues.getAsString("BusinessPhone");
        if (!isEmpty(businessPhone)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK).withValue(Phone.NUMBER, businessPhone)
                    .build());
        }
        String fax = contentValues.getAsString("Fax");
        if (!isEmpty(fax)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_FAX_WORK).withValue(Phone.NUMBER, fax)
                    .build());
        }
        // EmailAddress1 is stored as a work address, EmailAddress2 as other.
        String primaryEmail = contentValues.getAsString("EmailAddress1");
        if (!isEmpty(primaryEmail)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.TYPE, Email.TYPE_WORK).withValue(Email.DATA, primaryEmail)
                    .build());
        }
        String additionalEmail = contentValues.getAsString("EmailAddress2");
        if (!isEmpty(additionalEmail)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.TYPE, Email.TYPE_OTHER).withValue(Email.DATA, additionalEmail)
                    .build());
        }
        String organization = contentValues.getAsString("CompanyName");
        if (!isEmpty(organization)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.COMPANY, organization).build());
        }
        String department = contentValues.getAsString("Department");
        if (!isEmpty(department)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.DEPARTMENT, department).build());
        }
        String title = contentValues.getAsString("JobTitle");
        if (!isEmpty(title)) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.TITLE, title).build());
        }

        // Operations run in list order; provider failures throw out to onHandleIntent.
        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * The package name marks contacts created without an account so deleteAll can find them.
     */
    public static String getContactSyncKey(Context context) {
        return context.getPackageName();
    }

    /**
     * Removes earlier exports in one batch. With an account it deletes every raw contact whose
     * ACCOUNT_TYPE equals the account's type, whatever its name; without one, those whose SYNC1
     * equals the package name. Provider exceptions propagate to the caller.
     */
    public static void deleteAll(Context context, Account account) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (account != null) {
            String selection = RawContacts.ACCOUNT_TYPE + "=?";
            String[] selectionArgs = new String[] {
                account.type
            };
            ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());
        } else {
            String selection = RawContacts.SYNC1 + "=?";
            String[] selectionArgs = new String[] {
                getContactSyncKey(context)
            };
            ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());
        }
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Null, "" and the literal "{null}" all count as missing, so such fields produce no data row.
     */
    static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str) || TextUtils.equals(str, "{null}");
    }

    /**
     * The fixed prefix makes these debug lines easy to filter.
     */
    void log(String msg) {
        Timber.d("[EXPORT CONTACTS] " + msg);
    }

}
