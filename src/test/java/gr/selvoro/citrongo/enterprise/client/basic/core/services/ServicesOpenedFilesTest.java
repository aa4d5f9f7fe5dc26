/*
 * Tests opening files from the My Files page and the two services that show them. setUp starts a
 * desktop whose IRIS holds the sharing-folders menu page and the contacts table D0_11499_DB61, and
 * makes the internal storage root. The open helper writes a file there, indexes it, opens the menu
 * page, clicks the file's row, taps Open in the dialog and returns the intent started for the
 * given service class. Each test then runs that intent through VCFFileService or EmlService. It
 * checks the page shown, the text on screen, or the row that Save writes to DBCgo.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.eml.EmlService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.vcf.VCFFileService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

/** "My Files": a contact card or a saved mail opened; their services show the contact and the mail. */
@RunWith(RobolectricTestRunner.class)
public class ServicesOpenedFilesTest {

    /**
     * Declares the contacts table that saved cards are checked against. The tests read name,
     * phone, email and address columns back from it by DisplayName.
     */
    private static final String IRIS = NativeTestSupport.iris(new String[] {"CGO.CSharingFolders.Menupage"},
            "D0_11499_DB61:Id,GivenName,DisplayName,SurName,NotesPlainText,EmailAddress1,EmailAddress2,MobilePhone,Fax,BusinessPhone,"
            + "CompanyName,Department,JobTitle,ListLabel,HomeAddressStreet,HomeAddressCity,HomeAddressPostalCode,"
            + "HomeAddressCountryOrRegion,HomeAddressState,HomeAddress,BusinessAddressStreet,BusinessAddressCity,"
            + "BusinessAddressPostalCode,BusinessAddressCountryOrRegion,BusinessAddressState,BusinessAddress,Gal");

    private File root;

    @Before
    public void setUp() throws Exception {
        NativeTestSupport.startDesktop(IRIS);
        // mkdirs makes sure open can write into the root; its result is not checked, so an
        // existing folder is fine.
        root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        root.mkdirs();
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
    }

    /** Writes the file as the app keeps its files, then opens it from My Files (tap, "Open"). */
    private Intent open(String name, String text, Class<? extends Service> service) throws Exception {
        File file = new File(root, name);
        // Try-with-resources closes the stream before file.length is read for the index, so the
        // length counts every written byte.
        try (OutputStream out = FileSystemOperations.getOutputStream(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
        // Indexing the file is what gives it a row in the My Files list, which is searched by name
        // below.
        LocalFileIndexer.getInstance().saveFile(file.getAbsolutePath(), file.length());
        NativeTestSupport.run("cgo:openPage(CGO.CSharingFolders.Menupage)");
        // Cast to LocalFoldersContentsPage; this holds only while openPage above has made that
        // menu page the current page.
        LocalFoldersContentsPage page = (LocalFoldersContentsPage) NativeTestSupport.vm().getCurrentPage();
        ListView list = page.getListView();
        int at = -1;
        // Every row is checked and the last match is kept. at stays -1 when no row has the name,
        // and the assertion catches that.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((ContentValues) list.getAdapter().getItem(i)).getAsString("name")))
                at = i;
        assertTrue(at >= 0);
        // Laying the list out at 480 by 800 creates its child views, so getChildAt can return the
        // row. The index is made relative to the first visible position, because getChildAt counts
        // only visible children.
        list.layout(0, 0, 480, 800);
        page.onListItemClick(list, list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
        // settle lets the dialog the click opens appear before its Open item is tapped.
        NativeTestSupport.settle();
        NativeTestSupport.tapDialogItem("Open");
        Intent started = null;
        // All started services are scanned and the last intent for the given class wins. Intents
        // for other classes are ignored.
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (service.getName().equals(intent.getComponent().getClassName()))
                started = intent;
        assertNotNull(started);
        return started;
    }

    /** Opens the card from My Files and saves the contact it shows. */
    private void saveContactFrom(String name, String card) throws Exception {
        Intent started = open(name, card, VCFFileService.class);
        // handleIntent runs the service on the test thread. settle then lets the contact page it
        // opens appear before Save is tapped.
        Robolectric.buildIntentService(VCFFileService.class, started).create().handleIntent();
        NativeTestSupport.settle();
        NativeTestSupport.tapMenu(RuntimeEnvironment.getApplication().getString(R.string.SAVE_BUTTON));
    }

    @Test
    public void aContactCardShowsTheContactWhoseAddressesAreSavedUnderTheirOwnFields() throws Exception {
        // Each ADR line has the seven standard vCard parts: an empty post-office box and extended
        // address, then street, city, region, postal code and country. One line is typed work and
        // the other home.
        Intent started = open("ann.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Smith\r\nN:Smith;Ann;;;\r\n"
                + "ADR;TYPE=work:;;1 Main St;Munich;Bavaria;80331;Germany\r\n"
                + "ADR;TYPE=home:;;2 Elm St;Austin;Texas;73301;USA\r\nEND:VCARD\r\n", VCFFileService.class);
        // The intent returned by open is passed to the service unchanged, so the service finds the
        // file from what My Files put in it.
        Robolectric.buildIntentService(VCFFileService.class, started).create().handleIntent();
        NativeTestSupport.settle();
        assertTrue(NativeTestSupport.vm().getCurrentPage() instanceof ContactsDetailsPage);
        assertTrue(StartScreens.texts(NativeTestSupport.desktop().getWindow().getDecorView()).contains("Ann Smith"));

        // "Save" keeps the contact in the contacts table
        NativeTestSupport.tapMenu(RuntimeEnvironment.getApplication().getString(R.string.SAVE_BUTTON));
        // The row is found by the FN value. Exactly one row is expected for this card.
        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB61 where DisplayName = 'Ann Smith'");
        assertEquals(1, rows.size());
        // Region and country land in the Business columns for TYPE=work and in the Home columns
        // for TYPE=home.
        assertEquals("Bavaria", rows.get(0).getAsString("BusinessAddressState"));
        assertEquals("Germany", rows.get(0).getAsString("BusinessAddressCountryOrRegion"));
        assertEquals("Texas", rows.get(0).getAsString("HomeAddressState"));
        assertEquals("USA", rows.get(0).getAsString("HomeAddressCountryOrRegion"));
    }

    @Test
    public void anAddressWithoutRegionOrPostalCodeKeepsTheRestOfTheCard() throws Exception {
        // Region and postal code are empty in both ADR lines, seen as the adjacent semicolons. The
        // parts after them must still be read by position: the country as the seventh part and the
        // city as the fourth.
        saveContactFrom("bo.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bo Lee\r\nN:Lee;Bo;;;\r\n"
                + "ADR;TYPE=work:;;1 Main St;Munich;;;Germany\r\n"
                + "ADR;TYPE=home:;;2 Elm St;Austin;;;USA\r\nEND:VCARD\r\n");
        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB61 where DisplayName = 'Bo Lee'");
        assertEquals(1, rows.size());
        assertEquals("Germany", rows.get(0).getAsString("BusinessAddressCountryOrRegion"));
        assertEquals("Austin", rows.get(0).getAsString("HomeAddressCity"));
    }

    @Test
    public void aVersion21CardWithoutAFormattedNameIsStillRead() throws Exception {
        // A 2.1 card with no FN and a two-part N. The query expects the display name to be made
        // from N as the given name, a space and the family name. TEL;CELL, the 2.1 way of giving a
        // type, must be saved as MobilePhone.
        saveContactFrom("cy.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Ek;Cy\r\nTEL;CELL:+30 210 555 0202\r\nEND:VCARD\r\n");
        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB61 where DisplayName = 'Cy Ek'");
        assertEquals(1, rows.size());
        assertEquals("+30 210 555 0202", rows.get(0).getAsString("MobilePhone"));
    }

    @Test
    public void aVersion4CardWithItsNumberAsAUriKeepsTheRestOfTheCard() throws Exception {
        // In 4.0 the number is given as a tel: URI with VALUE=uri. The test checks only that this
        // line does not stop the EMAIL after it from being saved.
        saveContactFrom("di.vcf", "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Di Ro\r\nN:Ro;Di;;;\r\n"
                + "TEL;VALUE=uri;TYPE=cell:tel:+30-210-555-0303\r\nEMAIL;TYPE=work:di@example.org\r\nEND:VCARD\r\n");
        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB61 where DisplayName = 'Di Ro'");
        assertEquals(1, rows.size());
        assertEquals("di@example.org", rows.get(0).getAsString("EmailAddress1"));
    }

    @Test
    public void propertiesWithSeveralTypesAreKeptUnderTheKindTheirTypesName() throws Exception {
        // Each property lists two types. cell,voice must land in MobilePhone, work,pref in
        // BusinessPhone and work,fax in Fax, so fax wins over work. internet,work goes to
        // EmailAddress1, and the work,pref address goes to the business columns.
        saveContactFrom("ed.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ed Yu\r\nN:Yu;Ed;;;\r\n"
                + "TEL;TYPE=cell,voice:+30 210 555 0404\r\nTEL;TYPE=work,pref:+30 210 555 0505\r\n"
                + "TEL;TYPE=work,fax:+30 210 555 0606\r\nEMAIL;TYPE=internet,work:ed@example.org\r\n"
                + "ADR;TYPE=work,pref:;;3 Oak St;Lyon;;;France\r\nEND:VCARD\r\n");
        List<ContentValues> rows = NativeTestSupport.vm().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB61 where DisplayName = 'Ed Yu'");
        assertEquals(1, rows.size());
        assertEquals("+30 210 555 0404", rows.get(0).getAsString("MobilePhone"));
        assertEquals("+30 210 555 0505", rows.get(0).getAsString("BusinessPhone"));
        assertEquals("+30 210 555 0606", rows.get(0).getAsString("Fax"));
        assertEquals("ed@example.org", rows.get(0).getAsString("EmailAddress1"));
        assertEquals("Lyon", rows.get(0).getAsString("BusinessAddressCity"));
    }

    @Test
    public void aSavedMailShowsTheMail() throws Exception {
        // A single-part plain-text mail. The test checks only that EmailDetailsPage is current and
        // the subject is on screen.
        Intent started = open("minutes.eml", "From: Bob <bob@example.org>\r\nTo: ann@example.org\r\n"
                + "Subject: Board minutes\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nQuorum reached.\r\n", EmlService.class);
        Robolectric.buildIntentService(EmlService.class, started).create().handleIntent();
        NativeTestSupport.settle();
        assertTrue(NativeTestSupport.vm().getCurrentPage() instanceof EmailDetailsPage);
        assertTrue(StartScreens.texts(NativeTestSupport.desktop().getWindow().getDecorView()).contains("Board minutes"));
    }

    @Test
    public void aSavedHtmlMailShowsItsDateAndItsBody() throws Exception {
        // The only part is text/html inside a multipart/mixed body with boundary b1, so the page
        // must find the body in that inner part.
        Intent started = open("plan.eml", "From: Bob <bob@example.org>\r\nTo: ann@example.org\r\n"
                + "Subject: Quarterly plan\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Disposition: inline\r\n\r\n"
                + "<p>Plan approved</p>\r\n--b1--\r\n", EmlService.class);
        Robolectric.buildIntentService(EmlService.class, started).create().handleIntent();
        NativeTestSupport.settle();
        EmailDetailsPage mail = (EmailDetailsPage) NativeTestSupport.vm().getCurrentPage();
        // The expected text is the Date header as UTC epoch milliseconds, run through
        // DateTimeFormatter with style 3. This makes the comparison follow whatever zone and
        // locale the formatter uses.
        assertEquals(DateTimeFormatter.getInstance().formatDateTime(Instant.parse("2026-12-07T10:00:00Z").toEpochMilli(), 3),
                ((TextView) mail.getView().findViewById(R.id.emailDetailsDate)).getText().toString());
        WebView body = (WebView) mail.getView().findViewById(R.id.emailDetailHTMLBody);
        // waitFor polls until the web view is visible. Then the data last passed to
        // loadDataWithBaseURL must contain the paragraph.
        assertTrue(NativeTestSupport.waitFor(() -> body.getVisibility() == View.VISIBLE));
        assertTrue(Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<p>Plan approved</p>"));
    }
}
