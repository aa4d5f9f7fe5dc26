package gr.selvoro.citrongo.enterprise.client.basic.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.testfra.ModulesTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ChatModuleTest {

    @Test
    public void openPageShowsTheUserList() {
        Intent started = ModulesTestSupport.openPage(ModulesTestSupport.serverWithoutModules(), "pgThreadMessages_4545_");
        assertEquals(UserListActivity.class.getName(), started.getComponent().getClassName());
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(list.findViewById(R.id.userListSearchBox));
        Intent chat = new Intent(list, ChatActivity.class).putExtra("item_id", "u2").putExtra("username", "Bob");
        ChatActivity conversation = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(conversation.findViewById(R.id.chatViewSend));
    }
}
