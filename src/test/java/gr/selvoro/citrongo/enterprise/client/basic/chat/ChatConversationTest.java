/*
 * Drives the chat screens in one Robolectric process without server modules. Rows go straight into
 * the local tables through ModulesTestSupport.storeAndPush, and the activities are built directly
 * from the intents the test gets. The test opens the chat page and stores messages, then users. It
 * checks that UserListActivity shows one row per other user, with the last message and unread
 * state. It then checks that a tap clears the unread flag and opens ChatActivity with that user's
 * id. Finally, sending adds an OUT message, and a later push is appended to the open conversation.
 */
package gr.selvoro.citrongo.enterprise.client.basic.chat;

import static gr.selvoro.testfra.ModulesTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Message;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;
import gr.selvoro.testfra.ModulesTestSupport;

/** One-to-one chat: the user list with last messages, a conversation, sending and pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {

    /**
     * Each table name is paired with a column map for storeAndPush, and every pair in the map
     * names the same column on both sides.
     */
    static final String USERS = "db:DBCgo/D0_4545_DB0";
    static final String USERS_MAP = "UserId:UserId,FullName:FullName,OnlineStatusId:OnlineStatusId,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl";
    static final String MESSAGES = "db:DBCgo/D0_4545_DB41";
    static final String MESSAGES_MAP = "MessageId:MessageId,CreationDtm:CreationDtm,MessageType:MessageType,Unread:Unread,Body:Body,"
            + "FullName:FullName,HasAvatar:HasAvatar,OtherPartyUserId:OtherPartyUserId,OtherPartyFullName:OtherPartyFullName,"
            + "OtherPartyHasAvatar:OtherPartyHasAvatar,PostedFromServer:PostedFromServer";

    /**
     * Builds a user row with no avatar; status is the OnlineStatusId exactly as stored.
     */
    static ContentValues user(String id, String name, String status) {
        return row("UserId", id, "FullName", name, "OnlineStatusId", status, "HasAvatar", "0", "AvatarUrl", "");
    }

    /**
     * Every message row has "Me" as FullName and PostedFromServer "1". The time goes into
     * CreationDtm after the {dt} prefix, so m1 at 1000 is older than m2 at 2000.
     */
    static ContentValues message(String id, String otherId, String otherName, String type, String unread, long time, String body) {
        return row("MessageId", id, "CreationDtm", "{dt}" + time, "MessageType", type, "Unread", unread, "Body", body,
                "FullName", "Me", "HasAvatar", "0", "OtherPartyUserId", otherId, "OtherPartyFullName", otherName,
                "OtherPartyHasAvatar", "0", "PostedFromServer", "1");
    }

    @Test
    public void userListShowsLastMessagesAndTheConversationFollowsPushes() {
        // The session's user id is "me"; of the three users stored below, only ann and bob are
        // expected in the list.
        SessionData.getInstance().setUserId("me");
        // Opening the page returns the intent that UserListActivity is then built with.
        Intent started = ModulesTestSupport.openPage(ModulesTestSupport.serverWithoutModules(), "pgThreadMessages_4545_");
        ModulesTestSupport.storeAndPush(MESSAGES, MESSAGES_MAP,
                message("m1", "bob", "Bob", "in", "1", 1000, "Hi there"),
                message("m2", "ann", "Ann", "out", "0", 2000, "See you"));
        ModulesTestSupport.storeAndPush(USERS, USERS_MAP, user("me", "Me", "0"), user("ann", "Ann", "2"), user("bob", "Bob", "0"));
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, started).setup().get();
        // Polls until the adapter has at least one row before anything reads it.
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) list.findViewById(android.R.id.list);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });

        ListView users = (ListView) list.findViewById(android.R.id.list);
        assertEquals(2, users.getAdapter().getCount());
        // Bob's status 0 puts him before Ann, whose status is 2.
        User bob = (User) users.getAdapter().getItem(0); // online users first
        assertEquals("Bob", bob.fullName);
        assertEquals("Hi there", bob.lastMessageBody);
        // m1 is incoming with Unread "1", so Bob has new messages; Ann's only message is outgoing
        // and read.
        assertTrue(bob.hasNewMessages);
        View bobRow = users.getAdapter().getView(0, null, users);
        assertEquals("Hi there", ((TextView) bobRow.findViewById(R.id.userListPreviewbody)).getText().toString());
        // The overlay on the avatar is visible on a row whose user has new messages.
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.overlayUserPic).getVisibility());

        // The click clears the flag on the same User object the adapter holds, and starts
        // ChatActivity with item_id set to that user's id.
        users.performItemClick(bobRow, 0, 0);
        assertFalse(bob.hasNewMessages);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob", open.getStringExtra("item_id"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) chat.findViewById(R.id.chatViewList);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });
        ListView conversation = (ListView) chat.findViewById(R.id.chatViewList);
        // Only m1 involves bob, so the conversation opens with one message.
        assertEquals(1, conversation.getAdapter().getCount());

        ((EditText) chat.findViewById(R.id.chatViewMessageInput)).setText("Lunch & 'coffee'?");
        // A body with & and quotes still adds one OUT message at the end, right after the click.
        chat.findViewById(R.id.chatViewSend).performClick();
        assertEquals(2, conversation.getAdapter().getCount());
        assertEquals(Message.Type.OUT, ((Message) conversation.getAdapter().getItem(1)).type);

        // A push for bob while the chat is open has to become the newest item in the conversation.
        ModulesTestSupport.storeAndPush(MESSAGES, MESSAGES_MAP, message("m3", "bob", "Bob", "in", "1", 3000, "Sure"));
        assertEquals("Sure", ((Message) conversation.getAdapter().getItem(conversation.getAdapter().getCount() - 1)).body);
    }
}
