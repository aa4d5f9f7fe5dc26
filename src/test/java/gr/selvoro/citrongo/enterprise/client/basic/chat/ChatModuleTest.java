/*
 * Runs the whole client against a server started in the test process by
 * StartHandlers.startStandIn. StartProgram logs in with the server's address, the desktop's Chat
 * cell opens UserListActivity, and the test waits for the server's users to arrive. It then opens
 * Ann's conversation and sends a message. It checks that the server stored the message for her id.
 * Finally it adds her reply on the server side and waits for it to appear in the open
 * ChatActivity. The @After method stops both the push channel and the server after the test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.chat;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Message;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.CollaborationModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start: the Chat lists the users the server's push channel sends, a tapped user opens the conversation, and
 * that user's reply comes into it by push.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatModuleTest {

    /**
     * Set inside the test and read by stop().
     */
    private StandInServer server;

    @After
    public void stop() {
        PushChannelService.stopService();
        server.stop();
    }

    @Test
    public void theChatListsTheServersUsersAndOpensAConversation() throws Exception {
        server = StartHandlers.startStandIn();
        // Bob is added first with status 2 and Ann second with status 0, so the order expected
        // below comes from status, not from insertion order.
        server.rows(CollaborationModules.USERS).add(row("UserId", "u2", "FullName", "Bob Ray", "OnlineStatusId", "2", "HasAvatar", "0"));
        server.rows(CollaborationModules.USERS).add(row("UserId", "u1", "FullName", "Ann Lee", "OnlineStatusId", "0", "HasAvatar", "0"));
        StartScreens screens = new StartScreens(new File("target/start-screens/chat"), false);
        // Logs in as demo and returns the desktop activity whose cells open the modules.
        android.app.Activity desktop = StartProgram.run(screens, server.address(), "demo", "demo123");

        UserListActivity list = StartScreens.start(UserListActivity.class, ModulesTestSupport.tapCell(desktop, "Chat"));
        ListView users = (ListView) list.findViewById(android.R.id.list);
        // The count is polled because the users come over the push channel after the list has
        // opened.
        ModulesTestSupport.waitFor(() -> users.getAdapter().getCount() == 2);
        screens.show(list);
        assertEquals(2, users.getAdapter().getCount());
        assertEquals("Ann Lee", ((User) users.getAdapter().getItem(0)).fullName); // online users first

        // Clicks the first row, Ann's, whose id u1 has to be in the started intent.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("u1", open.getStringExtra("item_id"));
        ChatActivity chat = StartScreens.start(ChatActivity.class, open);
        ((EditText) chat.findViewById(R.id.chatViewMessageInput)).setText("Lunch at one?");
        chat.findViewById(R.id.chatViewSend).performClick();
        // Sending is confirmed on the server side: the test waits until the server's message table
        // has a row.
        ModulesTestSupport.waitFor(() -> !server.rows(CollaborationModules.MESSAGES).isEmpty());
        screens.show(chat);
        assertEquals("Lunch at one?", server.rows(CollaborationModules.MESSAGES).get(0).get("Body"));
        // The stored row carries the body as typed and Ann's id as the other party.
        assertEquals("u1", server.rows(CollaborationModules.MESSAGES).get(0).get("OtherPartyUserId"));

        // Ann answers on the server: her reply shows in the open conversation by push, without Refresh
        server.rows(CollaborationModules.MESSAGES).add(row("MessageId", "m-ann-1", "CreationDtm", "{dt}" + (System.currentTimeMillis() + 1000),
                "MessageType", "in", "Unread", "1", "Body", "One is fine", "OtherPartyUserId", "u1", "OtherPartyFullName", "Ann Lee",
                "HasAvatar", "0", "OtherPartyHasAvatar", "0", "PostedFromServer", "1"));
        ListView conversation = (ListView) chat.findViewById(R.id.chatViewList);
        // Waits for both messages, with Ann's reply at index 1. Its CreationDtm, one second past
        // now, places it after the message just sent.
        ModulesTestSupport.waitFor(() -> conversation.getAdapter().getCount() == 2
                && "One is fine".equals(((Message) conversation.getAdapter().getItem(1)).body));
        screens.show(chat);
        assertEquals(2, conversation.getAdapter().getCount());
        Message reply = (Message) conversation.getAdapter().getItem(1);
        assertEquals("One is fine", reply.body);
        // A row with MessageType "in" is shown as an IN message.
        assertEquals(Message.Type.IN, reply.type);
    }
}
