/*
 * Exercises Settings > Sync end to end under Robolectric: each test seeds the DeviceContacts
 * provider, the app's DBCgo table or both, opens a sync screen by tapping preferences from
 * SettingsActivity, taps the screen's button, runs the IntentService that tap started, and then
 * checks both stores. setUp has to register the provider and clear the AccountHelper singleton
 * before the desktop starts, because the desktop and the screens read contacts through them;
 * tearDown finishes the desktop. Each test registers a new provider instance with a new in-memory
 * database, so raw contact ids start again at 1 in every test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AlertDialogActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.AccountHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.Authenticator;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ContactsHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

/**
 * Settings > Sync: device contacts imported into the app's contacts table, the app's contacts exported to the
 * device's contacts, and the exported ones erased; the device's contacts are those of a contacts provider held here.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesContactsSyncTest {

    /**
     * Column list of the app's contacts table, handed to the IRIS in setUp; the tests read and
     * write these names directly in D0_11499_DB61.
     */
    private static final String COLUMNS = "Id,GivenName,DisplayName,SurName,NotesPlainText,EmailAddress1,EmailAddress2,MobilePhone,Fax,"
            + "BusinessPhone,CompanyName,Department,JobTitle,ListLabel,HomeAddressStreet,HomeAddressCity,HomeAddressPostalCode,"
            + "HomeAddressCountryOrRegion,HomeAddressState,HomeAddress,BusinessAddressStreet,BusinessAddressCity,"
            + "BusinessAddressPostalCode,BusinessAddressCountryOrRegion,BusinessAddressState,BusinessAddress,GAL";

    /** The device's contacts: raw contacts and their data rows, queried as the platform's provider answers. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * In-memory SQLite database made in onCreate; it lives as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so no file is left between tests.
            db = SQLiteDatabase.create(null);
            // Raw contacts also answer queries on the contacts path, so a contact id and its raw
            // contact id are the same number.
            db.execSQL("create table raw_contacts (_id integer primary key autoincrement, account_name text, account_type text,"
                    + " sync1 text, display_name text, has_phone_number integer default 0)");
            // One generic data table holds every mimetype; data1 to data10 take the columns that
            // the CommonDataKinds constants map to.
            db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
                    + " data1 text, data2 text, data3 text, data4 text, data5 text, data6 text, data7 text, data8 text, data9 text, data10 text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment picks the table: "contacts" or "raw_contacts" go to
            // raw_contacts, anything else goes to data.
            List<String> segments = uri.getPathSegments();
            if (segments.get(0).equals("contacts"))
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            if (segments.get(0).equals("raw_contacts"))
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            // A second segment narrows a data query: "phones" gives the phone mimetype, and any
            // other second segment gives the email mimetype. Data.CONTENT_URI has one segment, so
            // it gets no filter.
            String kind = segments.size() < 2 ? null : segments.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
            if (kind != null) {
                // The mimetype test is put in front of the caller's selection; for example,
                // selection "x = ?" with args ["a"] becomes "mimetype = ? and (x = ?)" with args
                // [phone type, "a"].
                selection = "mimetype = ?" + (selection == null ? "" : " and (" + selection + ")");
                String[] all = new String[args == null ? 1 : args.length + 1];
                all[0] = kind;
                if (args != null) System.arraycopy(args, 0, all, 1, args.length);
                args = all;
            }
            // The subquery adds contact_id as a copy of raw_contact_id, which fits raw contacts
            // standing in for contacts in the query above.
            return db.query("(select *, raw_contact_id as contact_id from data)", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first path segment is used as the table name, so raw_contacts and data inserts
            // land in their tables; the new row id is appended to the caller's URI, which
            // rawContact parses back.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes from the table that the first path segment names.
            int deleted = db.delete(uri.getPathSegments().get(0), selection, args);
            // Data rows whose raw contact is gone are removed afterwards, which is how erasing a
            // raw contact also clears its name, phone and email rows.
            db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)");
            return deleted;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates go to the table named by the first path segment, as inserts and deletes do.
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported for any URI.
            return null;
        }
    }

    /**
     * The application's resolver; after setUp it routes ContactsContract.AUTHORITY to this test's
     * DeviceContacts.
     */
    private ContentResolver contacts;

    @Before
    public void setUp() throws Exception {
        // The device id and BC provider are set before anything reads the settings.
        ActivitiesTestSupport.setUpDevice();
        // The provider is registered before the desktop starts, so every contacts query made by
        // the app reaches this test's database.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        contacts = RuntimeEnvironment.getApplication().getContentResolver();
        // The helper keeps the context of its first caller: each test starts with its own.
        Field helper = AccountHelper.class.getDeclaredField("sInstance");
        // Clearing the static field makes the next AccountHelper caller build a new instance with
        // its own context.
        helper.setAccessible(true);
        helper.set(null, null);
        // The IRIS gives one page and the table D0_11499_DB61 with COLUMNS, which the tests reach
        // through the VM's DBCgo database.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "ExchContacts_11499_" }, "D0_11499_DB61:" + COLUMNS));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
    }

    /**
     * Taps a preference row as the user does and returns the Intent of the next activity it
     * started, or null if none.
     */
    private static Intent click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        assertNotNull(key, preference);
        // A disabled row would ignore the tap, so the test fails here instead of later.
        assertTrue(key, preference.isEnabled());
        android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The row is matched by identity in the root adapter and clicked through the
            // PreferenceScreen, the same path a real tap takes.
            if (rows.getItem(i) == preference) screen.getPreferenceScreen().onItemClick(null, null, i, 0);
        }
        // Runs the work the click posted, so a started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Settings > Sync, as the settings screen opens it. */
    private static SettingsSyncActivity openSync() {
        // Sync is reached from the real settings screen, so that screen's preference wiring is
        // covered as well.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return StartScreens.start(SettingsSyncActivity.class, click(settings, "settings_pref_sync"));
    }

    /**
     * Adds a raw contact and returns its id; account_name is left unset, and has_phone_number is
     * stored as 1 or 0.
     */
    private long rawContact(String accountType, String name, boolean phone) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        raw.put("display_name", name);
        raw.put("has_phone_number", phone ? 1 : 0);
        return ContentUris.parseId(contacts.insert(RawContacts.CONTENT_URI, raw));
    }

    /**
     * Adds one data row; columnsAndValues must come in column/value pairs, because an odd count
     * reads past the end at i + 1.
     */
    private void data(long rawContact, String mimeType, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, rawContact);
        row.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        contacts.insert(Data.CONTENT_URI, row);
    }

    /**
     * Collects one column from every data row of a mimetype, across all raw contacts;
     * Data.CONTENT_URI adds no mimetype filter of its own.
     */
    private List<String> deviceRows(String mimeType, String column) {
        List<String> found = new ArrayList<>();
        try (Cursor c = contacts.query(Data.CONTENT_URI, new String[] { column }, Data.MIMETYPE + " = ?", new String[] { mimeType }, null)) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        return found;
    }

    /** Runs the service the screen started, as the system would. */
    private static void runStartedService(android.app.Activity screen, Class<? extends android.app.IntentService> type) {
        // The desktop starts services of its own too; the screen's is among them.
        Intent started;
        // Started services are taken off the queue until one of the wanted class turns up; the
        // ones skipped are used up.
        do {
            started = shadowOf(screen).getNextStartedService();
        } while (started != null && !type.getName().equals(started.getComponent().getClassName()));
        // Null here means the screen started no service of that class.
        assertNotNull(started);
        // The service handles the recorded Intent on this thread, so its work is finished when
        // this returns.
        Robolectric.buildIntentService(type, started).create().handleIntent();
        // Runs whatever the service posted to the main thread, such as updating the screen's
        // status text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importCopiesTheDeviceContactsIntoTheAppsContacts() {
        // An imported row from an earlier import (GAL '2'); only one GAL '2' row is expected at
        // the end, so earlier imports are replaced and not kept.
        NativeTestSupport.vm().databaseExecuteSQL("DBCgo", "insert into D0_11499_DB61 (Id, DisplayName, GAL) values ('LPC9Old', 'Old', '2')");
        // The account type is not the app's own, so this contact counts as one of the device's own
        // contacts.
        long ann = rawContact("com.example.phone", "Ann Lee", true);
        data(ann, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee", StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee");
        data(ann, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+30 210 555 0101", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        data(ann, Email.CONTENT_ITEM_TYPE, Email.DATA, "ann@example.org", Email.TYPE, String.valueOf(Email.TYPE_WORK));
        data(ann, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.DEPARTMENT, "Sales", Organization.TITLE, "Buyer");

        SettingsSyncImportContactsActivity screen = StartScreens.start(SettingsSyncImportContactsActivity.class,
                click(openSync(), "settings_pref_sync_import"));
        screen.findViewById(R.id.sync_import_contacts_button).performClick();
        runStartedService(screen, SyncImportContactsService.class);

        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select Id, GivenName, SurName, MobilePhone, EmailAddress1, CompanyName, Department, JobTitle from D0_11499_DB61 where GAL = '2'");
        assertEquals(1, rows.size());
        // The id is "LPC", then the raw contact id, then the display name: the first raw contact
        // in a new provider has id 1, so this gives "LPC1" followed by the name.
        assertEquals("LPC" + ann + "Ann Lee", rows.get(0).getAsString("Id"));
        assertEquals("Lee", rows.get(0).getAsString("SurName"));
        assertEquals("+30 210 555 0101", rows.get(0).getAsString("MobilePhone"));
        assertEquals("ann@example.org", rows.get(0).getAsString("EmailAddress1"));
        assertEquals("Acme", rows.get(0).getAsString("CompanyName"));
        assertEquals("Sales", rows.get(0).getAsString("Department"));
        assertEquals("Buyer", rows.get(0).getAsString("JobTitle"));
        // The status text has to begin with the sync message string; what follows it is not
        // checked.
        assertTrue(((TextView) screen.findViewById(R.id.text_import_contacts_sync)).getText().toString()
                .startsWith(screen.getString(R.string.settings_contact_sync_message)));
    }

    @Test
    public void importKeepsAContactWithAnEmailButNoPhone() {
        // has_phone_number is 0, so the import must not depend on a phone number being present.
        long bo = rawContact("com.example.phone", "Bo Ek", false);
        // A home email is expected in EmailAddress2, where the work email of the first import test
        // went to EmailAddress1.
        data(bo, Email.CONTENT_ITEM_TYPE, Email.DATA, "bo@example.org", Email.TYPE, String.valueOf(Email.TYPE_HOME));

        SettingsSyncImportContactsActivity screen = StartScreens.start(SettingsSyncImportContactsActivity.class,
                click(openSync(), "settings_pref_sync_import"));
        screen.findViewById(R.id.sync_import_contacts_button).performClick();
        runStartedService(screen, SyncImportContactsService.class);

        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select Id, EmailAddress2 from D0_11499_DB61 where GAL = '2'");
        assertEquals(1, rows.size());
        assertEquals("bo@example.org", rows.get(0).getAsString("EmailAddress2"));
    }

    @Test
    public void exportWritesTheAppsContactsToTheDeviceUnderItsAccount() {
        // An app contact with GAL '0', unlike the imported rows with '2'.
        NativeTestSupport.vm().databaseExecuteSQL("DBCgo", "insert into D0_11499_DB61 (Id, DisplayName, GivenName, SurName, MobilePhone, CompanyName, Department, GAL)"
                + " values ('C1', 'Bob Stone', 'Bob', 'Stone', '+30 210 555 0202', 'Acme', 'Finance', '0')");
        // The app's own account type: raw contacts with it count as exported by the app.
        String accountType = Authenticator.getAccountType(RuntimeEnvironment.getApplication());
        // An earlier export under the app's account; the raw contact count checked below shows it
        // is gone.
        long earlier = rawContact(accountType, "Earlier export", false);
        data(earlier, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Earlier export");
        // The server's policy allows the export of every contact.
        ContactsHelper.setExportMode(RuntimeEnvironment.getApplication(), ContactsHelper.EXPORT_MODE_ALL);

        SettingsSyncExportContactsActivity screen = StartScreens.start(SettingsSyncExportContactsActivity.class,
                click(openSync(), "settings_pref_sync_export"));
        screen.findViewById(R.id.sync_export_contacts_button).performClick();
        runStartedService(screen, SyncExportContactsService.class);

        // The earlier export is replaced; each name part comes in a name row of its own.
        assertTrue(deviceRows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME).contains("Bob Stone"));
        // The family name sits in its own name row, apart from the display name row.
        assertTrue(deviceRows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME).contains("Stone"));
        // Exactly one phone row is left on the device: the earlier export had none, and the export
        // wrote one number.
        assertEquals("[+30 210 555 0202]", deviceRows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER).toString());
        assertTrue(deviceRows(Organization.CONTENT_ITEM_TYPE, Organization.DEPARTMENT).contains("Finance"));
        try (Cursor raw = contacts.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE }, null, null, null)) {
            // A single raw contact remains, so the earlier export was deleted and the new export
            // took its place.
            assertEquals(1, raw.getCount());
            raw.moveToFirst();
            assertEquals(accountType, raw.getString(0));
        }
        // No account was added in this test, so the export leaves exactly one account of the app's
        // type.
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(accountType).length);
    }

    @Test
    public void eraseRemovesTheExportedContactsOnly() {
        String accountType = Authenticator.getAccountType(RuntimeEnvironment.getApplication());
        // An account of the app's type is registered first, as an export would have left it.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("demo@127.0.0.1", accountType));
        long exported = rawContact(accountType, "Bob Stone", false);
        data(exported, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Bob Stone");
        // A device contact under another account type, which the erase must keep.
        long own = rawContact("com.example.phone", "Ann Lee", false);
        data(own, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee");

        Intent erase = click(openSync(), "settings_pref_delete_contacts");
        // Erasing first asks for confirmation in AlertDialogActivity, not straight in the sync
        // screen.
        assertEquals(AlertDialogActivity.class.getName(), erase.getComponent().getClassName());
        AlertDialogActivity dialogs = StartScreens.start(AlertDialogActivity.class, erase);
        // Idling lets the activity show its dialog, so the latest dialog is the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The erase runs after the positive tap; the dialog activity finishing is used as the
        // signal that it is done, within a 30000 limit.
        assertTrue(StartScreens.runUntil(dialogs::isFinishing, 30000));
        // Only the other account's name row is left; the exported contact's row went with it
        // through the orphan cleanup in delete.
        assertEquals("[Ann Lee]", deviceRows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME).toString());
    }
}
