/*
 * Runs group screens against a StandInServer that has CollaborationModules installed. The test
 * seeds one group row, opens the group list page for user "me" and refreshes it from the server.
 * It then opens the room, reads the info dialog and opens the edit screen. Ticking the private box
 * must reach the server: the map the test added is the row the server holds, so its Rm_IsPrivate
 * field is expected to change from "0" to "1". A fresh server is started before each test and
 * stopped after it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** A group of the stand-in server: its details from the room, and its privacy changed by its creator. */
@RunWith(RobolectricTestRunner.class)
public class GroupPrivacyTest {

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
    public void theRoomShowsTheGroupsDetailsAndItsCreatorMakesItPrivate() {
        Map<String, String> hikers = new LinkedHashMap<>();
        // Key and value pairs, read two at a time: 18 strings give 9 fields, kept in insertion
        // order by the LinkedHashMap.
        String[] values = {"Rm_Id", "7", "Rm_Title", "Hikers", "Rm_LastPost_ByFullName", "Bob", "Rm_Create_ByFullName", "Ann",
                "Rm_Create_At", "{dt}1000", "Rm_UpdateDate", "{dt}3000", "Rm_IsPrivate", "0", "Rm_IsCreator", "1", "Unread", "0"};
        for (int i = 0; i < values.length; i += 2) {
            hikers.put(values[i], values[i + 1]);
        }
        // The map itself is added to the server's rows, so the server's later changes can be seen
        // through hikers.
        server.rows(CollaborationModules.GROUPS).add(hikers);
        SessionData.getInstance().setUserId("me");
        Intent started = ModulesTestSupport.openPage(server.address(), "pgShowGroups_4545_");
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, started).setup().get();
        // The list shows nothing until this refresh fetches the groups, which is why the wait
        // follows it.
        shadowOf(list).clickMenuItem(R.id.menu_refresh); // fetches the groups from the server
        // A one-element array lets the lambda store the list it finds, for use after the wait.
        ListView[] groups = new ListView[1];
        ModulesTestSupport.waitFor(() -> (groups[0] = (ListView) list.findViewById(android.R.id.list)) != null
                && groups[0].getAdapter() != null && groups[0].getAdapter().getCount() > 0);
        assertEquals(1, groups[0].getAdapter().getCount());

        // The clicked row view comes from the adapter at position 0, the only group.
        groups[0].performItemClick(groups[0].getAdapter().getView(0, null, groups[0]), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        shadowOf(room).clickMenuItem(R.id.menu_info);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String shown = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // The dialog text names the creator taken from Rm_Create_ByFullName, Ann.
        assertTrue(shown, shown.startsWith("This group was created by Ann"));
        info.dismiss();

        shadowOf(room).clickMenuItem(R.id.menu_edit_group);
        Intent edit = shadowOf(room).getNextStartedActivity();
        assertEquals(GroupDetailActivity.class.getName(), edit.getComponent().getClassName());
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, edit).setup().get();
        CheckBox isPrivate = (CheckBox) detail.findViewById(R.id.groupDetailPrivate);
        // Rm_IsPrivate was seeded as "0", so the box starts unchecked.
        assertFalse(isPrivate.isChecked());
        isPrivate.performClick();
        // Waits until the click has gone through to the server and updated the shared map.
        ModulesTestSupport.waitFor(() -> "1".equals(hikers.get("Rm_IsPrivate")));
        assertEquals("1", hikers.get("Rm_IsPrivate"));
    }
}
