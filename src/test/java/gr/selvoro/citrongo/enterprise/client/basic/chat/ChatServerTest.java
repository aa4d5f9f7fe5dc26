/*
 * Checks that chat text typed in ChatActivity lands unchanged in the server's message table.
 * Before each test a StandInServer is started with the collaboration modules installed, and after
 * each test it is stopped, so every test begins with empty tables. The test seeds one contact,
 * sets the session's user, opens a page, starts the chat with that contact and presses send.
 */
package gr.selvoro.citrongo.enterprise.client.basic.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** A message sent from a conversation reaches the server whole, whatever characters it holds. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        CollaborationModules.install(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aMessageWithQuotesAndAmpersandsArrivesWhole() {
        // The contact the chat opens with; its UserId "bob" is the item_id the Intent passes and
        // the OtherPartyUserId the stored message must carry.
        Map<String, String> bob = new LinkedHashMap<>();
        bob.put("UserId", "bob");
        bob.put("FullName", "Bob");
        bob.put("OnlineStatusId", "0");
        bob.put("HasAvatar", "0");
        server.rows(CollaborationModules.USERS).add(bob);
        SessionData.getInstance().setUserId("me");
        ModulesTestSupport.openPage(server.address(), "pgThreadMessages_4545_");
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("item_id", "bob").putExtra("username", "Bob");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.chatViewMessageInput)).setText("Lunch & 'coffee'? 100%");
        chat.findViewById(R.id.chatViewSend).performClick();
        // Sending is not finished when the click returns, so this polls: at most 400 settle calls,
        // stopping at the first stored message; if none arrives the size check below fails with 0.
        for (int i = 0; i < 400 && server.rows(CollaborationModules.MESSAGES).isEmpty(); i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(1, server.rows(CollaborationModules.MESSAGES).size());
        // The ampersand, the apostrophes and the percent sign each carry meaning in common web
        // encodings, so an exact match shows none was dropped or altered on the way.
        assertEquals("Lunch & 'coffee'? 100%", server.rows(CollaborationModules.MESSAGES).get(0).get("Body"));
        assertEquals("bob", server.rows(CollaborationModules.MESSAGES).get(0).get("OtherPartyUserId"));
    }
}
