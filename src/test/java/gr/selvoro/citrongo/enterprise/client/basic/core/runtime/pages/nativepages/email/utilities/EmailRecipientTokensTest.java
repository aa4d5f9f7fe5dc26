/*
 * Drives one EmailAddressTextView directly in a bare Robolectric activity, without the rest of the
 * app, and checks how typed text and contact maps become recipient tokens, read back through
 * getEmailAddresses. Each test starts from the field as setUp leaves it: duplicates refused,
 * deletion clearing whole tokens and drag as the click style. The last test switches the deletion
 * style itself.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.token_autocomplete.TokenCompleteTextView;

/** The recipient fields of the compose page: typed text, picked contacts, duplicates, deletion and drag between fields. */
@RunWith(RobolectricTestRunner.class)
public class EmailRecipientTokensTest {

    private Activity host;
    private EmailAddressTextView to;

    @Before
    public void setUp() {
        // setup() runs the activity through its start lifecycle, so the view is built on a live
        // context.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        to = new EmailAddressTextView(host);
        to.allowDuplicates(false);
        to.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
        to.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);
    }

    /**
     * Builds a contact in the map form the field takes, keyed by address and display name; the
     * deletion tests show the display name is the text a token shows.
     */
    private static HashMap<String, String> contact(String address, String name) {
        HashMap<String, String> c = new HashMap<String, String>();
        c.put("emailaddress", address);
        c.put("displayname", name);
        return c;
    }

    @Test
    public void typedAddressBecomesARecipientAndInvalidTextDoesNot() {
        to.append("anna@example.org");
        // Until validation the typed address is only completion text, not yet a recipient.
        assertEquals("anna@example.org", to.currentCompletionText());
        to.performValidation();
        assertEquals(Arrays.asList("anna@example.org"), to.getEmailAddresses());
        // Validation turned the text into a token, so nothing is left to complete.
        assertEquals("", to.currentCompletionText());

        to.append("not-an-address");
        // Completing text that is not an address adds no recipient, so the list still holds only
        // the first one.
        to.performCompletion();
        assertEquals(Arrays.asList("anna@example.org"), to.getEmailAddresses());
    }

    @Test
    public void pickedContactsKeepOrderAndDuplicatesAreRefused() {
        // The comma-separated string yields two recipients in the order given.
        to.addRecipitents("a@x.org,b@x.org");
        to.addObject(contact("c@x.org", "Charlie"));
        to.addObject(contact("c@x.org", "Charlie"));
        assertEquals(Arrays.asList("a@x.org", "b@x.org", "c@x.org"), to.getEmailAddresses());
    }

    @Test
    public void deletingIntoATokenRemovesTheRecipient() {
        to.addObject(contact("a@x.org", "Anna"));
        to.addObject(contact("b@x.org", "Bob"));
        to.setSelection(to.getText().length());
        // Backspace over the separator and into the last token.
        to.getText().delete(to.getText().length() - 3, to.getText().length());
        assertEquals(Arrays.asList("a@x.org"), to.getEmailAddresses());
        assertTrue(to.getText().toString().startsWith("Anna"));
    }

    @Test
    public void partialCompletionKeepsTheTokenTextToEdit() {
        to.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        to.addObject(contact("a@x.org", "Anna"));
        to.getText().delete(to.getText().length() - 3, to.getText().length());
        assertEquals(0, to.getEmailAddresses().size());
        // With this style the token is turned back into editable text instead of being cleared:
        // the expected "Ann" is the display name less its last letter, and the contact is gone
        // from the recipients.
        assertEquals("Ann", to.getText().toString());
    }
}
