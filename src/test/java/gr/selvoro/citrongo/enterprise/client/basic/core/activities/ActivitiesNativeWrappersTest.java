package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.contacts.ContactMainPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.FilesAndFoldersMainPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.LocalFoldersContentsPageWrapActivity;
import standin.server.NativeModules;
import standin.server.StandInServer;

/**
 * The native pages run as activities of their own: mail compose (as a web page's mailto link opens it), its
 * attachment picker (files root, then the local folders) and its recipient picker (contacts).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesNativeWrappersTest {

    /**
     * Column names of the contacts data set; the contact row added below uses these same keys.
     */
    private static final String CONTACT_COLUMNS = "Id,DisplayName,CompanyName,Department,EmailAddress1,EmailAddress2,GivenName,MobilePhone,Fax,BusinessPhone,JobTitle,ListLabel,Description,HomeAddress,BusinessAddress,HomeAddressStreet,HomeAddressCity,HomeAddressPostalCode,HomeAddressCountryOrRegion,HomeAddressState,BusinessAddressStreet,BusinessAddressCity,BusinessAddressPostalCode,BusinessAddressCountryOrRegion,BusinessAddressState,GAL,isSuggested";

    private StandInServer server;

    @Before
    public void desktop() throws Exception {
        ActivitiesTestSupport.setUpDevice();
        server = NativeTestSupport.startServer();
        // Gives the desktop the contacts app that the contact test later opens by name with
        // openPage.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "ExchContacts_11499_" }, "D0_11499_DB61:" + CONTACT_COLUMNS));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Reads the wrapper's private _nativePage field; the cast is unchecked, so asking for the
     * wrong page type fails only where the result is used.
     */
    private static <T extends NativeApplicationPage> T page(NativePageWrapperActivity wrapper) throws Exception {
        Field field = NativePageWrapperActivity.class.getDeclaredField("_nativePage");
        field.setAccessible(true);
        return (T) field.get(wrapper);
    }

    /** What a web page's mailto: link starts when the user has local mail. */
    private static EmailComposeWrapActivity compose() {
        // The wrapper is named by its class name string, with the desktop as the package context,
        // and the extra carries a full mailto link.
        Intent mailto = new Intent().setClassName(NativeTestSupport.desktop(),
                "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity")
                .putExtra("emailTo", "mailto:bob@example.org");
        return Robolectric.buildActivity(EmailComposeWrapActivity.class, mailto).setup().get();
    }

    private static EmailAddressTextView to(EmailComposeWrapActivity compose) {
        return compose.findViewById(R.id.emailComposeToValue);
    }

    /**
     * Scans the adapter's rows as ContentValues and returns the first position whose key holds the
     * value; if no row matches it throws AssertionError naming the pair.
     */
    private static int row(ListAdapter adapter, String key, String value) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (value.equals(((ContentValues) adapter.getItem(i)).getAsString(key))) return i;
        throw new AssertionError("no row with " + key + "=" + value);
    }

    @Test
    public void aLocalFilePickedThroughTheFilePickersIsAttached() throws Exception {
        File root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        root.mkdirs();
        // Twelve zero bytes written plainly; the index entry below records the same 12-byte size.
        try (FileOutputStream out = new FileOutputStream(new File(root, "budget.xls"))) {
            out.write(new byte[12]);
        }
        // Recorded in the local file index with its size, so the folder page has the file to list.
        LocalFileIndexer.getInstance().saveFile(new File(root, "budget.xls").getAbsolutePath(), 12);

        EmailComposeWrapActivity compose = compose();
        // The compose page strips "mailto:" from the link and keeps the bare address.
        assertEquals("[bob@example.org]", to(compose).getEmailAddresses().toString());

        compose.findViewById(R.id.emailComposeAttachButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(FilesAndFoldersMainPageWrapActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(EmailComposeWrapActivity.FILE_FOR_ATTACHMENT_SELECTED, pick.requestCode);

        FilesAndFoldersMainPageWrapActivity roots = Robolectric.buildActivity(FilesAndFoldersMainPageWrapActivity.class, pick.intent).setup().get();
        NativeTestSupport.settle();
        ListView rootRows = roots.findViewById(android.R.id.list);
        // Opens the root whose row has type "localfiles", wherever it sits in the list.
        rootRows.performItemClick(null, row(rootRows.getAdapter(), "type", "localfiles"), 0);
        ShadowActivity.IntentForResult local = shadowOf(roots).getNextStartedActivityForResult();
        assertEquals(LocalFoldersContentsPageWrapActivity.class.getName(), local.intent.getComponent().getClassName());

        LocalFoldersContentsPageWrapActivity folder = Robolectric.buildActivity(LocalFoldersContentsPageWrapActivity.class, local.intent).setup().get();
        NativeTestSupport.settle();
        LocalFoldersContentsPage files = page(folder);
        ListView fileRows = files.getListView();
        int budget = row(fileRows.getAdapter(), "name", "budget.xls");
        // Builds the row's view from the adapter and calls the page's click handler directly,
        // which selects the file before Attach is tapped.
        View budgetRow = fileRows.getAdapter().getView(budget, null, fileRows);
        files.onListItemClick(fileRows, budgetRow, budget, 0);
        folder.findViewById(R.id.sharedFoldersAttachButton).performClick();
        assertTrue(folder.isFinishing());

        // The choice travels back through the roots picker to the compose screen.
        shadowOf(roots).receiveResult(local.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
        assertTrue(roots.isFinishing());
        shadowOf(compose).receiveResult(pick.intent, shadowOf(roots).getResultCode(), shadowOf(roots).getResultIntent());
        NativeTestSupport.settle();
        // Collects the text shown anywhere in the compose window, so the attachment's name is
        // found wherever it is drawn.
        java.util.List<String> shown = gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens.texts(compose.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.toString().contains("budget.xls"));
    }

    @Test
    public void aContactPickedForToIsAddedToTheRecipients() throws Exception {
        // Insertion-ordered keys from CONTACT_COLUMNS; only the fields the pickers show are filled
        // in.
        Map<String, String> anna = new LinkedHashMap<>();
        anna.put("Id", "C1");
        anna.put("ListLabel", "Anna Berg");
        anna.put("DisplayName", "Anna Berg");
        anna.put("EmailAddress1", "anna@example.org");
        anna.put("GAL", "0");
        anna.put("isSuggested", "0");
        server.rows(NativeModules.CONTACTS).add(anna);
        // The contacts app fetched them earlier.
        NativeTestSupport.vm().executeAction("Menu_1_", "cgo:openPage(ExchContacts_11499_)", null);
        NativeTestSupport.settle();
        ContactsMainPage contacts = (ContactsMainPage) NativeTestSupport.vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue(NativeTestSupport.waitFor(() -> contacts.getListView().getAdapter().getCount() == 1));

        EmailComposeWrapActivity compose = compose();
        // A tap on the To field's add icon.
        Field tapOnIcon = EmailAddressTextView.class.getDeclaredField("mOnDrawableClickListener");
        tapOnIcon.setAccessible(true);
        ((View.OnClickListener) tapOnIcon.get(to(compose))).onClick(to(compose));
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ContactMainPageWrapActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(EmailComposeWrapActivity.CONTACT_FOR_REQUIRED_USER_SELECTED, pick.requestCode);

        ContactMainPageWrapActivity picker = Robolectric.buildActivity(ContactMainPageWrapActivity.class, pick.intent).setup().get();
        ContactsMainPage list = page(picker);
        // The picker's page loads the same single contact; waitFor polls until the list holds it.
        assertTrue(NativeTestSupport.waitFor(() -> list.getListView().getAdapter().getCount() == 1));
        // Position 0 is the only row; the view argument is null since the handler is given the
        // position.
        list.onListItemClick(list.getListView(), null, 0, 0);
        NativeTestSupport.settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker returns the contact as "Name <address>" in the "contact" extra.
        assertEquals("Anna Berg <anna@example.org>", shadowOf(picker).getResultIntent().getStringExtra("contact"));

        shadowOf(compose).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked contact goes in as "Name <address>", beside the address the link gave.
        assertTrue(to(compose).getEmailAddresses().toString(), to(compose).getEmailAddresses().contains("Anna Berg <anna@example.org>"));
        // The address from the mailto link stays beside the picked contact, so the recipients hold
        // both.
        assertTrue(to(compose).getEmailAddresses().contains("bob@example.org"));
    }
}
