/*
 * Checks the contact card pages against a local test server: the list loaded by Reload, the card
 * opened from it, dialling and texting its mobile number, sharing it as a vCard file, and deleting
 * it. setUp seeds one contact with a mobile number, a company and business-address fields, and
 * declares the local contacts table with CONTACT_COLUMNS. The helper that walks from the contacts
 * action to the card is the first step of every test. Results are read from the server's row list,
 * the local table, intents recorded by the application's shadow, and the written file.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import standin.server.NativeModules;
import standin.server.StandInServer;

/** Contacts: the list from the server, a contact's card, sharing it as a vCard, deleting it. */
@RunWith(RobolectricTestRunner.class)
public class NativeContactsTest {

    /**
     * Column list of the local contacts table, also used by NativeContactEditingTest, which
     * appends SurName and NotesPlainText to it; a change here changes both tests' tables.
     */
    static final String CONTACT_COLUMNS = "Id,DisplayName,CompanyName,Department,EmailAddress1,EmailAddress2,GivenName,MobilePhone,Fax,BusinessPhone,JobTitle,ListLabel,Description,HomeAddress,BusinessAddress,HomeAddressStreet,HomeAddressCity,HomeAddressPostalCode,HomeAddressCountryOrRegion,HomeAddressState,BusinessAddressStreet,BusinessAddressCity,BusinessAddressPostalCode,BusinessAddressCountryOrRegion,BusinessAddressState,GAL,isSuggested";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "ExchContacts_11499_" }, "D0_11499_DB61:" + CONTACT_COLUMNS));
        // The seeded contact fills only business-address parts and a company, so the shared vCard
        // has one work address and an organization to check, and no home address.
        Map<String, String> anna = new LinkedHashMap<String, String>();
        anna.put("Id", "C1");
        anna.put("ListLabel", "Anna Berg");
        anna.put("DisplayName", "Anna");
        anna.put("GivenName", "Berg");
        anna.put("EmailAddress1", "anna@example.org");
        anna.put("MobilePhone", "+301234");
        anna.put("CompanyName", "Acme");
        anna.put("BusinessAddressStreet", "1 Main St");
        anna.put("BusinessAddressCity", "Athens");
        anna.put("BusinessAddressState", "Attica");
        anna.put("BusinessAddressCountryOrRegion", "Greece");
        anna.put("GAL", "0");
        anna.put("isSuggested", "0");
        server.rows(NativeModules.CONTACTS).add(anna);
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Walks from the contacts action to the first contact's card, asserting on the way that Reload
     * brought exactly one row and that its ListLabel is the seeded one; the cast on return fails
     * if the click opened any other page.
     */
    private ContactsDetailsPage openAnna() {
        vm().executeAction("Menu_1_", "cgo:openPage(ExchContacts_11499_)", null);
        settle();
        final ContactsMainPage list = (ContactsMainPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("contacts arrive", waitFor(() -> list.getListView().getAdapter().getCount() == 1));
        assertEquals("Anna Berg", ((ContentValues) list.getListView().getAdapter().getItem(0)).getAsString("ListLabel"));
        list.onListItemClick(list.getListView(), null, 0, 0);
        settle();
        return (ContactsDetailsPage) vm().getCurrentPage();
    }

    @Test
    public void listThenCardThenDeleteReachesTheServer() {
        ContactsDetailsPage card = openAnna();
        TextView mail = (TextView) card.getView().findViewById(R.id.contactDetailsFirstEmail);
        assertEquals("anna@example.org", mail.getText().toString());

        // The menu title is looked up from the string resource, so the tap follows whatever text
        // that resource holds.
        NativeTestSupport.tapMenu(NativeTestSupport.desktop().getString(R.string.deleteContact));
        // Delete asks for confirmation first; the latest dialog shown is taken as that prompt, and
        // its positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the server is told", waitFor(() -> server.rows(NativeModules.CONTACTS).isEmpty()));
        // The query result printed as [] shows the row is gone from the local table too, not only
        // from the server's list.
        assertEquals("[]", vm().databaseExecuteQuery("DBCgo", "select Id from D0_11499_DB61").toString());
    }

    @Test
    public void cardCallsAndTextsTheNumber() {
        ContactsDetailsPage card = openAnna();
        // The application's shadow records the activities started through it, which
        // getNextStartedActivity then hands back one at a time.
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // The mobile number's row, then its dial button.
        card.getView().findViewById(R.id.contactDetailsMobilePhoneGroup).performClick();
        settle();
        ContactActionsFromDetails phone = (ContactActionsFromDetails) vm().getCurrentPage();
        phone.getView().findViewById(R.id.contactDetailsActionsButtonDial).performClick();
        // ACTION_DIAL with a tel: URI of the stored number only fills the dialler; no call is
        // placed.
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+301234", dial.getDataString());

        // The card's SMS menu lists the numbers; the mobile one is texted.
        vm().backPressed(false);
        settle();
        NativeTestSupport.tapMenu(NativeTestSupport.desktop().getString(R.string.sms));
        // The SMS menu opens a page listing the card's numbers; the mobile row there, not the
        // card's, sends the SMSTO intent.
        ContactDetailsActionsPage numbers = (ContactDetailsActionsPage) vm().getCurrentPage();
        numbers.getView().findViewById(R.id.contactDetailsMobilePhoneGroup).performClick();
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+301234", sms.getDataString());
    }

    @Test
    public void sharedCardKeepsStateAsRegionAndCountryAsCountry() throws Exception {
        openAnna();
        NativeTestSupport.tapMenu(NativeTestSupport.desktop().getString(R.string.shareCard));
        // The shared file is expected in the Downloads storage path, named after the list label
        // plus .vcf; if it is missing, the assertion message lists what that folder does hold.
        File card = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "Anna Berg.vcf");
        assertTrue(java.util.Arrays.toString(card.getParentFile().list()), card.exists());
        // Kept as the local storage keeps files (encrypted when the build says so).
        VCard vcard = Ezvcard.parse(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.readFile(card)).first();
        assertNotNull(vcard);
        // The first address is the work one, since the seed fills only business-address fields;
        // state must land in region and country in country.
        Address work = vcard.getAddresses().get(0);
        assertEquals("Athens", work.getLocality());
        assertEquals("Attica", work.getRegion());
        assertEquals("Greece", work.getCountry());
        // CompanyName is expected as the first value of the vCard's organization.
        assertEquals("Acme", vcard.getOrganization().getValues().get(0));
    }
}
