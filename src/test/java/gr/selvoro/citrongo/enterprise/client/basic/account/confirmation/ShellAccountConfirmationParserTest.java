/*
 * Feeds reply strings straight to AccountConfirmationResponseParser and checks the
 * AccountConfirmationStatus it builds. A JSON reply is read under root. Status 1 is success, and
 * it also needs both us and gs. The iris and client blocks describe updates through imp and url,
 * and dmsg holds a message title and body. Status 2, 3 and 0, a fixed marker string and an empty
 * reply each map to their own ConfirmationResult.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus.ConfirmationResult;

/** The account-confirmation reply (ac.aspx) as the login launcher reads it. */
@RunWith(RobolectricTestRunner.class)
public class ShellAccountConfirmationParserTest {

    private static AccountConfirmationStatus parse(String reply) {
        // Each case gets its own new parser.
        return new AccountConfirmationResponseParser().parse(reply);
    }

    @Test
    public void aSuccessfulReplyNamesTheUserNodeTheGetServerAndTheUpdates() {
        AccountConfirmationStatus status = parse("{\"root\":{\"status\":\"1\",\"us\":\"127.0.0.1:8081\",\"gs\":\"127.0.0.1:8082\","
                + "\"iris\":{\"imp\":\"1\",\"url\":\"http://127.0.0.1:8081/iris\"},\"client\":{\"imp\":\"0\",\"url\":\"http://127.0.0.1:8081/app.apk\"},"
                + "\"dmsg\":{\"abort\":\"0\",\"title\":\"Hello\",\"ml\":\"Welcome\"}}}");
        assertEquals(ConfirmationResult.ConfirmationSuccesful, status.getStatus());
        assertEquals("127.0.0.1:8081", status.getUserNodeServerURL());
        assertEquals("127.0.0.1:8082", status.getUserGETServerURL());
        // Having an iris block makes an update available, and imp "1" marks that update as
        // important.
        assertTrue(status.isNewIRISVerionsAvailable());
        assertTrue(status.isNewIRISVerionsUpdateImportant());
        assertEquals("http://127.0.0.1:8081/iris", status.getNewIRISVersionUpdateURL());
        assertTrue(status.isNewClientVerionsAvailable());
        // Having a client block with imp "0" means the update is available but not important, so
        // presence and importance are separate flags.
        assertFalse(status.isNewClientVerionsUpdateImportant());
        // A dmsg block with abort "0" still counts as a message to show.
        assertTrue(status.isUserMessageAvailable());
        assertEquals("Hello", status.getMessageTitle());
        assertEquals("Welcome", status.getMessageBody());
    }

    @Test
    public void statusCodesMarkerAndBadRepliesMapToTheirResults() {
        // Status given as a number is read the same way as the string "1" in the success case.
        assertEquals(ConfirmationResult.WipeDevice, parse("{\"root\":{\"status\":2}}").getStatus());
        assertEquals(ConfirmationResult.WrongOrExpiredPassword, parse("{\"root\":{\"status\":3}}").getStatus());
        assertEquals(ConfirmationResult.ConfirmationFailed, parse("{\"root\":{\"status\":0}}").getStatus());
        // A reply that is exactly this marker is not JSON, yet it still maps to
        // ClientCertificatesRequired.
        assertEquals(ConfirmationResult.ClientCertificatesRequired, parse("^^$$##^^Status_PIN_Prompt_Response_Code").getStatus());
        // An empty reply is a ServerError rather than an ApplicationError.
        assertEquals(ConfirmationResult.ServerError, parse("").getStatus());
        // a success without the user node or the GET server is bad data
        assertEquals(ConfirmationResult.ApplicationError, parse("{\"root\":{\"status\":1,\"gs\":\"x\"}}").getStatus());
        // Either of us or gs missing is enough to turn a status 1 reply into an ApplicationError.
        assertEquals(ConfirmationResult.ApplicationError, parse("{\"root\":{\"status\":1,\"us\":\"x\"}}").getStatus());
        // Without the root wrapper no status is found, and that counts as an ApplicationError too.
        assertEquals(ConfirmationResult.ApplicationError, parse("{\"status\":1}").getStatus());
    }
}
