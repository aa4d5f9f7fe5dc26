/*
 * Runs the group screens on database tables pushed by ModulesTestSupport rather than fetched from
 * a server. openGroups sets the user to "me", opens the group list page, stores and pushes two
 * groups and one post per group, and waits for the list to fill. Each test starts from there. It
 * either opens a room and posts to it, or opens GroupDetailActivity to list members and add a
 * user, or starts a new group. The group, post and row helpers build ContentValues, and the *_MAP
 * strings map each stored field to the same name.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups;

import static gr.selvoro.testfra.ModulesTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Message;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;
import gr.selvoro.testfra.ModulesTestSupport;

/** Group rooms: the group list, a room's posts, members and a new group. */
@RunWith(RobolectricTestRunner.class)
public class GroupRoomTest {

    /**
     * The group table; GROUPS_MAP lists the nine fields that group() fills.
     */
    static final String GROUPS = "db:DBCgo/D0_4545_DB25";
    static final String GROUPS_MAP = "Rm_Id:Rm_Id,Rm_Title:Rm_Title,Rm_LastPost_ByFullName:Rm_LastPost_ByFullName,"
            + "Rm_Create_ByFullName:Rm_Create_ByFullName,Rm_Create_At:Rm_Create_At,Rm_UpdateDate:Rm_UpdateDate,"
            + "Rm_IsPrivate:Rm_IsPrivate,Rm_IsCreator:Rm_IsCreator,Unread:Unread";
    /**
     * The post table; POSTS_MAP lists the ten fields that post() fills.
     */
    static final String POSTS = "db:DBCgo/D0_4545_DB26";
    static final String POSTS_MAP = "Po_Id:Po_Id,Po_Room_Id:Po_Room_Id,Po_Body:Po_Body,Po_By:Po_By,Po_ByFullName:Po_ByFullName,"
            + "Po_UpdateDate:Po_UpdateDate,LoggedFullName:LoggedFullName,HasAvatar:HasAvatar,LoggedHasAvatar:LoggedHasAvatar,PostedFromServer:PostedFromServer";
    /**
     * The member table, which links users to groups; IsGroupCreator marks the creator.
     */
    static final String MEMBERS = "db:DBCgo/D0_4545_DB31";
    static final String MEMBERS_MAP = "GroupId:GroupId,UserId:UserId,UserFullName:UserFullName,IsGroupCreator:IsGroupCreator,"
            + "OnlineStatusId:OnlineStatusId,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl";

    /**
     * mine becomes Rm_IsCreator and unread becomes Unread. updated is written after the {dt}
     * prefix, so 3000 gives "{dt}3000".
     */
    static ContentValues group(String id, String title, String unread, String mine, long updated) {
        return row("Rm_Id", id, "Rm_Title", title, "Rm_LastPost_ByFullName", "Bob", "Rm_Create_ByFullName", "Ann",
                "Rm_Create_At", "{dt}1000", "Rm_UpdateDate", "{dt}" + updated, "Rm_IsPrivate", "0", "Rm_IsCreator", mine, "Unread", unread);
    }

    /**
     * The update time is derived from the id, so id "2" gives "{dt}1002". An id that is not a
     * number makes parseInt throw.
     */
    static ContentValues post(String id, String room, String by, String body) {
        return row("Po_Id", id, "Po_Room_Id", room, "Po_Body", body, "Po_By", by, "Po_ByFullName", by,
                "Po_UpdateDate", "{dt}" + (1000 + Integer.parseInt(id)), "LoggedFullName", "Me", "HasAvatar", "0", "LoggedHasAvatar", "0", "PostedFromServer", "1");
    }

    GroupListActivity openGroups() {
        SessionData.getInstance().setUserId("me");
        // The page intent is taken before the data is pushed and the activity is only built
        // afterwards, so the list reads the pushed rows when it loads.
        Intent started = ModulesTestSupport.openPage(ModulesTestSupport.serverWithoutModules(), "pgShowGroups_4545_");
        ModulesTestSupport.storeAndPush(GROUPS, GROUPS_MAP, group("7", "Hikers", "1", "1", 3000), group("8", "Readers", "0", "0", 2000));
        ModulesTestSupport.storeAndPush(POSTS, POSTS_MAP, post("1", "7", "Bob", "Sunday at 9"), post("2", "8", "Ann", "Chapter 3"));
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, started).setup().get();
        // Waits until the list exists, has an adapter and shows at least one group.
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) list.findViewById(android.R.id.list);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });
        return list;
    }

    @Test
    public void openingAGroupMarksItReadAndShowsItsPosts() {
        GroupListActivity list = openGroups();
        ListView groups = (ListView) list.findViewById(android.R.id.list);
        assertEquals(2, groups.getAdapter().getCount());
        Group hikers = (Group) groups.getAdapter().getItem(0);
        assertEquals("Hikers", hikers.name);
        View row = groups.getAdapter().getView(0, null, groups);
        // Hikers was stored with Unread "1", and its row is expected to show the overlay view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.overlayGroupPic).getVisibility());

        groups.performItemClick(row, 0, 0);
        // Waits until group 7's Unread is "0"; the wait also ends if group 7 is missing from the
        // table.
        ModulesTestSupport.waitFor(() -> {
            for (ContentValues g : VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo",
                    "select Rm_Id, Unread from D0_4545_DB25")) {
                if ("7".equals(g.getAsString("Rm_Id"))) {
                    return "0".equals(g.getAsString("Unread"));
                }
            }
            return true;
        });
        ArrayList<ContentValues> stored = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo",
                "select Rm_Id, Unread from D0_4545_DB25");
        for (ContentValues g : stored) {
            if ("7".equals(g.getAsString("Rm_Id"))) {
                assertEquals("0", g.getAsString("Unread"));
            }
        }
        // Opening the group also starts the room activity, whose intent is built next so the room
        // can be checked.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) room.findViewById(R.id.chatViewList);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });
        ListView posts = (ListView) room.findViewById(R.id.chatViewList);
        // Only Hikers' post is listed; Readers' post in room 8 is left out.
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("Sunday at 9", ((Message) posts.getAdapter().getItem(0)).body);

        ((EditText) room.findViewById(R.id.chatViewMessageInput)).setText("I'll bring tea");
        room.findViewById(R.id.chatViewSend).performClick();
        // The count rises right after the click, so sending updates the room's list without any
        // wait.
        assertEquals(2, posts.getAdapter().getCount());

        shadowOf(room).clickMenuItem(R.id.menu_info);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(info);
    }

    @Test
    public void theOwnerSeesMembersAndCanAddOne() {
        GroupListActivity list = openGroups();
        // Users table: "me" and "cat", the pool from which the add-member suggestions come.
        ModulesTestSupport.storeAndPush("db:DBCgo/D0_4545_DB0",
                "UserId:UserId,FullName:FullName,OnlineStatusId:OnlineStatusId,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl",
                row("UserId", "me", "FullName", "Me", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""),
                row("UserId", "cat", "FullName", "Cat", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""));
        // Group 7 gets "me" as its creator and "bob" as a member.
        ModulesTestSupport.storeAndPush(MEMBERS, MEMBERS_MAP,
                row("GroupId", "7", "UserId", "me", "UserFullName", "Me", "IsGroupCreator", "1", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""),
                row("GroupId", "7", "UserId", "bob", "UserFullName", "Bob", "IsGroupCreator", "0", "OnlineStatusId", "2", "HasAvatar", "0", "AvatarUrl", ""));
        ListView groups = (ListView) list.findViewById(android.R.id.list);
        Group hikers = (Group) groups.getAdapter().getItem(0);
        // The detail screen is opened for an existing group by putting the Group object from the
        // list into the intent.
        Intent edit = new Intent(list, GroupDetailActivity.class).putExtra("group", hikers);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, edit).setup().get();
        ModulesTestSupport.settle();
        ListView members = (ListView) detail.findViewById(R.id.groupDetailUserList);
        ModulesTestSupport.waitFor(() -> members.getAdapter().getCount() > 0);
        assertEquals(1, members.getAdapter().getCount()); // the creator is not listed
        // The private box is enabled for Hikers, which was stored with Rm_IsCreator "1".
        assertTrue(detail.findViewById(R.id.groupDetailPrivate).isEnabled());

        android.widget.AutoCompleteTextView who = (android.widget.AutoCompleteTextView) detail.findViewById(R.id.groupDetailAutocomplete);
        ListView choices = new ListView(detail);
        // Position 0 of the suggestions is chosen by calling the listener directly; the ListView
        // only fills the listener's parent argument.
        who.getOnItemClickListener().onItemClick(choices, null, 0, 0); // the only other user: Cat
        who.setText("Cat");
        detail.findViewById(R.id.groupDetailAddUserButton).performClick();
        // Cat is appended after Bob, making two listed members.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("Cat", ((User) members.getAdapter().getItem(1)).fullName);
    }

    @Test
    public void theNameTypedAfterAPickDecidesWhoIsAdded() {
        GroupListActivity list = openGroups();
        // Three users are stored; with "me" already a member, two are expected as suggestions.
        ModulesTestSupport.storeAndPush("db:DBCgo/D0_4545_DB0",
                "UserId:UserId,FullName:FullName,OnlineStatusId:OnlineStatusId,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl",
                row("UserId", "me", "FullName", "Me", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""),
                row("UserId", "cat", "FullName", "Cat", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""),
                row("UserId", "dan", "FullName", "Dan", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""));
        ModulesTestSupport.storeAndPush(MEMBERS, MEMBERS_MAP,
                row("GroupId", "7", "UserId", "me", "UserFullName", "Me", "IsGroupCreator", "1", "OnlineStatusId", "0", "HasAvatar", "0", "AvatarUrl", ""));
        ListView groups = (ListView) list.findViewById(android.R.id.list);
        Group hikers = (Group) groups.getAdapter().getItem(0);
        Intent edit = new Intent(list, GroupDetailActivity.class).putExtra("group", hikers);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, edit).setup().get();
        ModulesTestSupport.settle();
        android.widget.AutoCompleteTextView who = (android.widget.AutoCompleteTextView) detail.findViewById(R.id.groupDetailAutocomplete);
        // Waits until the suggestions hold Cat and Dan.
        ModulesTestSupport.waitFor(() -> who.getAdapter().getCount() == 2);
        ListView members = (ListView) detail.findViewById(R.id.groupDetailUserList);

        // the user picks Cat from the suggestions, then types Dan's full name instead
        who.getOnItemClickListener().onItemClick(new ListView(detail), null, 0, 0);
        who.setText("Dan");
        detail.findViewById(R.id.groupDetailAddUserButton).performClick();
        // The text in the field overrides the earlier pick, so the last member added is Dan.
        assertEquals("Dan", ((User) members.getAdapter().getItem(members.getAdapter().getCount() - 1)).fullName);
    }

    @Test
    public void aNewGroupNeedsAName() {
        GroupListActivity list = openGroups();
        // A new group starts the detail screen without a group extra.
        shadowOf(list).clickMenuItem(R.id.menu_new);
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupDetailActivity.class.getName(), create.getComponent().getClassName());
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, create).setup().get();
        // Saving with the name field empty sets an error on that field.
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        EditText name = (EditText) detail.findViewById(R.id.groupDetailGroupName);
        assertNotNull(name.getError());
    }
}
