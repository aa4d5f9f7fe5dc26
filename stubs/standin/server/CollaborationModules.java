// Stand-in user-node modules for the calendar, chat, groups and notes screens: keeps what it is sent in the server's rows and answers from them.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import standin.server.StandInServer.Handler;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

/**
 * Rows are kept per local table name (server.rows("D0_11499_DB85") and so on). List modules answer
 * with the whole table; the change modules add, edit or remove the rows they name.
 */
public final class CollaborationModules
{
    public static final String EVENTS = "D0_11499_DB85";
    public static final String EVENT_ATTACHMENTS = "D0_11499_DB103";
    public static final String EVENT_REPLIES = "replies";
    public static final String USERS = "D0_4545_DB0";
    public static final String MESSAGES = "D0_4545_DB41";
    public static final String GROUPS = "D0_4545_DB25";
    public static final String POSTS = "D0_4545_DB26";
    public static final String MEMBERS = "D0_4545_DB31";
    public static final String NOTE_FOLDERS = "D0_11499_DB20";
    public static final String NOTES = "D0_11499_DB30";

    private CollaborationModules()
    {
    }

    public static void install(StandInServer server)
    {
        for (String table : new String[] { EVENTS, USERS, MESSAGES, GROUPS, NOTE_FOLDERS, NOTES })
            server.module(table, wholeTable(table));
        // the posts as the asking user sees them: his own name and avatar flag beside each post's
        server.module(POSTS, (request, s) -> {
            if (!POSTS.equals(request.param("cgo.m")))
                return Reply.status(404, "no such module");
            Map<String, String> me = self(request, s);
            List<Map<String, String>> posts = new ArrayList<>();
            synchronized (s.rows(POSTS)) {
                for (Map<String, String> post : s.rows(POSTS)) {
                    Map<String, String> seen = new LinkedHashMap<>(post);
                    seen.put("LoggedFullName", me.get("FullName"));
                    seen.put("LoggedHasAvatar", me.getOrDefault("HasAvatar", "0"));
                    put(seen, "LoggedAvatarUrl", me.get("AvatarUrl"));
                    posts.add(seen);
                }
            }
            return rows(request, POSTS, posts);
        });

        // Calendar.
        server.module("D0_11499_DB139_97", (request, s) -> addEvent(request, s, false));
        server.module("D0_11499_DB140_98", (request, s) -> addEvent(request, s, true));
        server.module("D0_11499_DB141_99", (request, s) -> {
            Map<String, String> event = find(s.rows(EVENTS), "Id", request.param("txtAppointmentId_11499_"));
            if (event != null) {
                put(event, "_Title", request.param("txtSubject_11499_"));
                put(event, "_Location", request.param("txtLocation_11499_"));
                put(event, "_Body", request.param("txtBody_11499_"));
                put(event, "_StartTime", dt(request.param("dtmStartTime_11499_")));
                put(event, "_EndTime", dt(request.param("dtmEndTime_11499_")));
                put(event, "_AllDayEvent", request.param("txtAllDayEvent_11499_"));
                put(event, "_IsReminderSet", request.param("txtReminderSet_11499_"));
                put(event, "_ReminderMinutesBeforeStart", request.param("txtReminderMinutesBeforeStart_11499_"));
                put(event, "_Availability", request.param("txtAvailability_11499_"));
                put(event, "_Importance", request.param("txtImportance_11499_"));
                put(event, "_RequiredAttendees", request.param("txtRequiredAttendees_11499_"));
                put(event, "_OptionalAttendees", request.param("txtOptionalAttendees_11499_"));
                put(event, "_Resources", request.param("txtResourcesAttendees_11499_"));
            }
            return ok(request);
        });
        server.module("D0_11499_DB91_35", (request, s) -> {
            String id = request.param("AppointmentId");
            remove(s.rows(EVENTS), "Id", id);
            remove(s.rows(EVENTS), "_MasterId", id);
            return ok(request);
        });
        server.module("D0_11499_DB108_36", (request, s) -> edit(request, EVENTS, "Id",
                find(s.rows(EVENTS), "Id", request.param("eventId"))));
        server.module("D0_11499_DB103_62", rowsWhere(EVENT_ATTACHMENTS, "EmailId", "eventId"));
        server.module("D0_11499_DB90_60", (request, s) -> {
            // the attendees of the meeting, each with the reply kept for them
            Map<String, String> meeting = find(s.rows(EVENTS), "Id", request.param("meetingId"));
            List<Map<String, String>> attendees = new ArrayList<>();
            if (meeting != null) {
                attendeeRows(attendees, meeting.get("_RequiredAttendees"), meeting.get("_RequiredAttendeesEmail"), "Required", s, meeting);
                attendeeRows(attendees, meeting.get("_OptionalAttendees"), meeting.get("_OptionalAttendeesEmail"), "Optional", s, meeting);
                attendeeRows(attendees, meeting.get("_Resources"), meeting.get("_ResourcesEmail"), "Resource", s, meeting);
            }
            return rows(request, "D0_11499_DB90", attendees);
        });
        server.module("D0_11499_RespondToMeeting", (request, s) -> {
            Map<String, String> reply = new LinkedHashMap<>(request.params);
            s.rows(EVENT_REPLIES).add(reply);
            Map<String, String> event = find(s.rows(EVENTS), "Id", request.param("AppointmentId"));
            if (event != null) {
                String response = request.param("Response");
                event.put("_MyResponseType", "Accept".equals(response) ? "0" : "Decline".equals(response) ? "1" : "4");
                event.put("_ResponseRequested", "0");
            }
            return ok(request);
        });

        // Chat.
        server.module("D0_4545_DB42_21", (request, s) -> {
            Map<String, String> user = find(s.rows(USERS), "UserId", request.param("RecipientUids"));
            Map<String, String> message = new LinkedHashMap<>();
            message.put("MessageId", UUID.randomUUID().toString());
            message.put("CreationDtm", "{dt}" + System.currentTimeMillis());
            message.put("MessageType", "out");
            message.put("Unread", "0");
            message.put("Body", request.param("Body"));
            message.put("OtherPartyUserId", request.param("RecipientUids"));
            message.put("OtherPartyFullName", user != null ? user.get("FullName") : "");
            message.put("HasAvatar", "0");
            message.put("OtherPartyHasAvatar", "0");
            message.put("PostedFromServer", "1");
            s.rows(MESSAGES).add(message);
            return ok(request);
        });
        server.module("D0_4545_DB37_19", (request, s) -> {
            synchronized (s.rows(MESSAGES)) {
                for (Map<String, String> message : s.rows(MESSAGES))
                    if (request.param("SenderUserId") != null && request.param("SenderUserId").equals(message.get("OtherPartyUserId")))
                        message.put("Unread", "0");
            }
            return ok(request);
        });

        // Groups.
        server.module("D0_4545_DB27_24", (request, s) -> {
            Map<String, String> post = new LinkedHashMap<>();
            post.put("Po_Id", String.valueOf(s.rows(POSTS).size() + 1000));
            post.put("Po_Room_Id", request.param("ofRoom"));
            post.put("Po_Parent", request.param("under"));
            post.put("Po_Body", request.param("body"));
            Map<String, String> me = self(request, s);
            put(post, "Po_By", me.get("UserId"));
            post.put("Po_ByFullName", me.get("FullName"));
            post.put("HasAvatar", me.getOrDefault("HasAvatar", "0"));
            put(post, "AvatarUrl", me.get("AvatarUrl"));
            post.put("Po_UpdateDate", "{dt}" + System.currentTimeMillis());
            post.put("PostedFromServer", "1");
            s.rows(POSTS).add(post);
            return ok(request);
        });
        server.module("D0_4545_DB28_26", (request, s) -> {
            Map<String, String> group = new LinkedHashMap<>();
            group.put("Rm_Id", String.valueOf(s.rows(GROUPS).size() + 100));
            group.put("Rm_Parent", request.param("under"));
            group.put("Rm_Title", request.param("title"));
            group.put("Rm_IsPrivate", request.param("isPrivate"));
            group.put("Rm_IsCreator", "1");
            group.put("Rm_Create_At", "{dt}" + System.currentTimeMillis());
            group.put("Rm_UpdateDate", "{dt}" + System.currentTimeMillis());
            group.put("Unread", "0");
            s.rows(GROUPS).add(group);
            return ok(request);
        });
        server.module("D0_4545_DB29_27", (request, s) -> {
            remove(s.rows(GROUPS), "Rm_Id", request.param("byId"));
            return ok(request);
        });
        server.module("D0_4545_DB30_30", (request, s) -> {
            Map<String, String> user = find(s.rows(USERS), "UserId", request.param("UserIdToBeAdded"));
            Map<String, String> member = new LinkedHashMap<>();
            member.put("GroupId", request.param("ChatRoomId"));
            member.put("UserId", request.param("UserIdToBeAdded"));
            member.put("UserFullName", user != null ? user.get("FullName") : "");
            member.put("IsGroupCreator", "0");
            member.put("OnlineStatusId", user != null && user.get("OnlineStatusId") != null ? user.get("OnlineStatusId") : "1");
            member.put("HasAvatar", "0");
            s.rows(MEMBERS).add(member);
            return ok(request);
        });
        server.module("D0_4545_DB31_28", (request, s) -> rows(request, MEMBERS, s.rows(MEMBERS)));
        server.module("D0_4545_DB32_29", (request, s) -> {
            synchronized (s.rows(MEMBERS)) {
                s.rows(MEMBERS).removeIf(m -> String.valueOf(request.param("ChatRoomId")).equals(m.get("GroupId"))
                        && String.valueOf(request.param("UserIdToBeRemoved")).equals(m.get("UserId")));
            }
            return ok(request);
        });
        server.module("D0_4545_DB35_33", (request, s) -> {
            Map<String, String> group = find(s.rows(GROUPS), "Rm_Id", request.param("ChatRoomId"));
            if (group != null)
                group.put("Rm_IsPrivate", request.param("IsPrivate"));
            return ok(request);
        });
        server.module("D0_4545_DB45_23", (request, s) -> {
            Map<String, String> group = find(s.rows(GROUPS), "Rm_Id", request.param("ChatRoomId"));
            if (group != null)
                group.put("Unread", "0");
            return ok(request);
        });

        // Notes.
        server.module("D0_11499_DB39_26", (request, s) -> {
            Map<String, String> note = new LinkedHashMap<>();
            note.put("_Id", UUID.randomUUID().toString());
            note.put("_subject", request.param("txtSubject_11499_"));
            note.put("_BodyText", request.param("txtBody_11499_"));
            note.put("_folderId", request.param("HiddenField1_11499_"));
            note.put("_postedDate", "{dt}" + System.currentTimeMillis());
            note.put("_isRead", "1");
            s.rows(NOTES).add(note);
            return ok(request);
        });
        server.module("D0_11499_DB34_23", (request, s) -> {
            Map<String, String> note = find(s.rows(NOTES), "_Id", request.param("HiddenField1_11499_"));
            if (note != null) {
                put(note, "_subject", request.param("txtSubject_11499_"));
                put(note, "_BodyText", request.param("txtBody_11499_"));
            }
            return ok(request);
        });
        server.module("D0_11499_DB35_17", (request, s) -> {
            remove(s.rows(NOTES), "_Id", request.param("noteId"));
            return ok(request);
        });
        server.module("D0_11499_DB70_19", (request, s) -> edit(request, NOTES, "_Id",
                find(s.rows(NOTES), "_Id", request.param("noteId"))));
    }

    /** The asking user's row of the users table (NickName = the login name), or one with his login name as full name. */
    static Map<String, String> self(Request request, StandInServer s)
    {
        String login = String.valueOf(request.param("cgo.u"));
        synchronized (s.rows(USERS)) {
            for (Map<String, String> user : s.rows(USERS))
                if (login.equalsIgnoreCase(user.get("NickName")))
                    return user;
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("FullName", login);
        return user;
    }

    private static Reply addEvent(Request request, StandInServer s, boolean meeting) throws Exception
    {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("Id", UUID.randomUUID().toString());
        event.put("_AppointmentType", "0");
        event.put("_IsMeeting", meeting ? "1" : "0");
        event.put("_MyResponseType", "3");
        event.put("_Title", request.param("txtSubject_11499_"));
        event.put("_Location", request.param("txtLocation_11499_"));
        event.put("_Body", meeting ? request.param("txtBody_11499_") : request.param("txtDescription_11499_"));
        event.put("_StartTime", dt(request.param("DateTimePicker1_11499_")));
        event.put("_EndTime", dt(request.param("DateTimePicker2_11499_")));
        event.put("_AllDayEvent", meeting ? request.param("ComboBox1_11499_") : request.param("cmbAllDayEvent_11499_"));
        event.put("_IsReminderSet", request.param("cmbSetReminder_11499_"));
        event.put("_ReminderMinutesBeforeStart", request.param("txtReminder_11499_"));
        event.put("_Availability", request.param("txtAvailability_11499_"));
        event.put("_Importance", request.param("txtImportance_11499_"));
        if (meeting) {
            event.put("_RequiredAttendees", request.param("lkRequiredAttendees_11499_"));
            event.put("_RequiredAttendeesEmail", request.param("lkRequiredAttendees_11499_"));
            event.put("_OptionalAttendees", request.param("lkOptionalAttendees_11499_"));
            event.put("_OptionalAttendeesEmail", request.param("lkOptionalAttendees_11499_"));
            event.put("_Resources", request.param("lkResources_11499_"));
            event.put("_ResourcesEmail", request.param("lkResources_11499_"));
        }
        // shared files picked in the form (ids and names, comma-separated) become the event's attachments
        String fileIds = meeting ? request.param("hfldAttachments_11499_") : request.param("hfldAttachmentPath_11499_");
        String fileNames = request.param("lkAttachments_11499_");
        int attached = 0;
        if (fileIds != null && !fileIds.isEmpty()) {
            String[] ids = fileIds.split(",");
            String[] names = fileNames != null ? fileNames.split(",") : ids;
            for (int i = 0; i < ids.length; i++) {
                Map<String, String> shared = find(s.rows(NativeModules.SHARED_FILES), "id", ids[i]);
                Map<String, String> attachment = new LinkedHashMap<>();
                attachment.put("EmailId", event.get("Id"));
                attachment.put("Id", UUID.randomUUID().toString());
                attachment.put("Name", i < names.length ? names[i] : ids[i]);
                attachment.put("Size", shared != null && shared.get("ShortSize") != null ? shared.get("ShortSize") : "");
                if (shared != null && shared.get("binary") != null)
                    attachment.put("ByteArray", shared.get("binary"));
                s.rows(EVENT_ATTACHMENTS).add(attachment);
                attached++;
            }
        }
        event.put("_hasAttachment", attached > 0 ? "1" : "0");
        event.put("AttachmentsCount", String.valueOf(attached));
        event.values().removeIf(v -> v == null);
        s.rows(EVENTS).add(event);
        s.rows("eventforms").add(new LinkedHashMap<>(request.params));
        return ok(request);
    }

    private static void attendeeRows(List<Map<String, String>> into, String names, String emails, String attendance,
            StandInServer s, Map<String, String> meeting)
    {
        if (names == null || names.isEmpty())
            return;
        String[] nameList = names.split("[;,]");
        String[] emailList = emails != null ? emails.split("[;,]") : nameList;
        for (int i = 0; i < nameList.length; i++) {
            if (nameList[i].trim().isEmpty())
                continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("_Name", nameList[i].trim());
            row.put("_Attendance", attendance);
            row.put("_Email", i < emailList.length ? emailList[i].trim() : nameList[i].trim());
            row.put("_ResponseType", "NoResponseReceived");
            into.add(row);
        }
    }

    private static Reply edit(Request request, String table, String key, Map<String, String> row) throws Exception
    {
        JSONObject data = new JSONObject();
        if (row != null)
            data.put("edit", new JSONObject().put(table, new JSONObject(row))).put("keys", key)
                    .put("sm", "df").put("storage", "db:DBCgo/" + table);
        return envelope(request, data);
    }

    /** The reply the client reads: root.data, Base64 of the gzipped text when the client sends cgo.dc=1. */
    private static Reply envelope(Request request, JSONObject data) throws Exception
    {
        return Envelope.data(request, data);
    }

    private static Reply ok(Request request) throws Exception
    {
        return envelope(request, new JSONObject());
    }

    private static Reply rows(Request request, String table, List<Map<String, String>> rows) throws Exception
    {
        return Envelope.rows(request, table, rows);
    }

    /** The module named exactly: a longer module id that begins with the same letters is another module. */
    private static Handler wholeTable(String table)
    {
        return (request, s) -> table.equals(request.param("cgo.m")) ? rows(request, table, s.rows(table)) : Reply.status(404, "no such module");
    }

    private static Handler rowsWhere(String table, String column, String param)
    {
        return (request, s) -> {
            List<Map<String, String>> matching = new ArrayList<>();
            String value = request.param(param);
            synchronized (s.rows(table)) {
                for (Map<String, String> row : s.rows(table))
                    if (value != null && value.equals(row.get(column)))
                        matching.add(row);
            }
            return rows(request, table, matching);
        };
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String column, String value)
    {
        synchronized (rows) {
            for (Map<String, String> row : rows)
                if (value != null && value.equals(row.get(column)))
                    return row;
        }
        return null;
    }

    private static void remove(List<Map<String, String>> rows, String column, String value)
    {
        synchronized (rows) {
            rows.removeIf(row -> value != null && value.equals(row.get(column)));
        }
    }

    private static void put(Map<String, String> row, String column, String value)
    {
        if (value != null)
            row.put(column, value);
    }

    private static String dt(String millis)
    {
        return millis == null ? null : "{dt}" + millis;
    }
}
