package gr.selvoro.citrongo.enterprise.client.basic.groups;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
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
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.CollaborationModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start: the user opens a group room, posts in it and refreshes it; his post comes back from the server as his,
 * after the earlier post; editing the room, the users he may add leave him out.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupsModuleTest {

    /**
     * Assigned inside the test rather than in a setup method, and stopped after each test.
     */
    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aPostInAGroupRoomComesBackOnRefresh() throws Exception {
        server = StartHandlers.startStandIn();
        // Row u0 has the same nickname as the sign-in name used below; the OUT direction and the
        // add-user exclusion asserted later rely on the signed-in account being this row.
        server.rows(CollaborationModules.USERS).add(row("UserId", "u0", "FullName", "Dee Mo", "NickName", "demo", "OnlineStatusId", "0", "HasAvatar", "0"));
        server.rows(CollaborationModules.USERS).add(row("UserId", "u2", "FullName", "Bob Ray", "NickName", "bob", "OnlineStatusId", "0", "HasAvatar", "0"));
        // Room id 7 is what the post row's Po_Room_Id refers to, and Rm_IsCreator 1 goes with the
        // later check that the room is the signed-in user's own to edit.
        server.rows(CollaborationModules.GROUPS).add(row("Rm_Id", "7", "Rm_Title", "Hikers", "Rm_LastPost_ByFullName", "Bob Ray",
                "Rm_Create_ByFullName", "Dee Mo", "Rm_Create_At", "{dt}1000", "Rm_UpdateDate", "{dt}2000", "Rm_IsPrivate", "0",
                "Rm_IsCreator", "1", "Unread", "1"));
        // The earlier post is by u2 and is stamped 3,600,000 ms (one hour) before now, so it
        // should be listed first and come back as incoming.
        server.rows(CollaborationModules.POSTS).add(row("Po_Id", "601", "Po_Room_Id", "7", "Po_Parent", "0", "Po_Body", "Sunday at 9",
                "Po_By", "u2", "Po_ByFullName", "Bob Ray", "Po_UpdateDate", "{dt}" + (System.currentTimeMillis() - 3_600_000L), "HasAvatar", "0", "PostedFromServer", "1"));
        StartScreens screens = new StartScreens(new File("target/start-screens/groups"), false);
        // The returned activity is the one whose Groups cell is tapped next.
        android.app.Activity desktop = StartProgram.run(screens, server.address(), "demo", "demo123");

        GroupListActivity list = StartScreens.start(GroupListActivity.class, ModulesTestSupport.tapCell(desktop, "Groups"));
        // The rooms arrive asynchronously after the refresh, so the adapter is polled until it
        // holds the single seeded room.
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        ListView groups = (ListView) list.findViewById(android.R.id.list);
        ModulesTestSupport.waitFor(() -> groups.getAdapter().getCount() == 1);
        // The click only records the chat intent; it is taken from the list's shadow and started
        // by hand, because Robolectric does not start launched activities on its own.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        ChatActivity room = StartScreens.start(ChatActivity.class, shadowOf(list).getNextStartedActivity());

        ((EditText) room.findViewById(R.id.chatViewMessageInput)).setText("I'll bring tea");
        room.findViewById(R.id.chatViewSend).performClick();
        // A second server row confirms the send reached the server before the refresh; otherwise
        // the refreshed list could still hold one post.
        ModulesTestSupport.waitFor(() -> server.rows(CollaborationModules.POSTS).size() == 2);
        // the server numbers his post 1001, after Bob's 601: the room lists them in that order
        shadowOf(room).clickMenuItem(R.id.menu_refresh);
        ListView posts = (ListView) room.findViewById(R.id.chatViewList);
        // Matching item 1's id with the Po_Id the server gave its new row proves the list shows
        // the server's copy, in second place.
        ModulesTestSupport.waitFor(() -> posts.getAdapter().getCount() == 2
                && ((Message) posts.getAdapter().getItem(1)).id.equals(server.rows(CollaborationModules.POSTS).get(1).get("Po_Id")));
        screens.show(room);
        Message theirs = (Message) posts.getAdapter().getItem(0);
        Message mine = (Message) posts.getAdapter().getItem(1);
        assertEquals(Message.Type.IN, theirs.type);
        assertEquals("I'll bring tea", mine.body);
        assertEquals(Message.Type.OUT, mine.type);

        // the room is his own: editing it, the list of users he may add offers Bob, not himself
        shadowOf(room).clickMenuItem(R.id.menu_edit_group);
        GroupDetailActivity detail = StartScreens.start(GroupDetailActivity.class, shadowOf(room).getNextStartedActivity());
        AutoCompleteTextView addUser = (AutoCompleteTextView) detail.findViewById(R.id.groupDetailAutocomplete);
        // The add-user adapter is filled asynchronously, so the wait polls until it exists and
        // holds an entry.
        ModulesTestSupport.waitFor(() -> addUser.getAdapter() != null && addUser.getAdapter().getCount() > 0);
        screens.show(detail);
        // Exactly one entry, u2: the two seeded users minus the signed-in u0.
        assertEquals(1, addUser.getAdapter().getCount());
        assertEquals("u2", ((User) addUser.getAdapter().getItem(0)).id);
    }
}
