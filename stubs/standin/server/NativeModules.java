// Stand-in user-node modules for the native pages (mail, contacts, tasks, shared files): keeps what it is sent in the server's rows and answers from them.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.server.StandInServer.Handler;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are kept per local table name (server.rows("D0_11499_DB61") and so on); a test or an
 * earlier request puts them there. Lists answer with the whole table or the rows of one folder,
 * and the change modules edit the rows they name.
 */
public final class NativeModules
{
    public static final String MAIL_FOLDERS = "D0_11499_DB64";
    public static final String INBOX = "D0_11499_DB1";
    public static final String OTHER_FOLDERS_MAIL = "D0_11499_DB54";
    public static final String INBOX_ATTACHMENTS = "D0_11499_DB118";
    public static final String MAIL_ATTACHMENTS = "D0_11499_DB67";
    public static final String SENT = "sent";
    public static final String DRAFTS = "drafts";
    public static final String CONTACTS = "D0_11499_DB61";
    public static final String TASK_FOLDERS = "D0_11499_DB76";
    public static final String TASKS = "D0_11499_DB79";
    public static final String SUBSCRIPTIONS = "D0_2547_DB0";
    public static final String SHARED_FOLDERS = "D0_2547_DB9";
    public static final String SHARED_FILES = "D0_2547_DB10";
    public static final String FILE_CONTENT = "filecontent";

    private NativeModules()
    {
    }

    public static void install(StandInServer server)
    {
        // Whole tables.
        for (String table : new String[] { MAIL_FOLDERS, INBOX, INBOX_ATTACHMENTS, CONTACTS, TASK_FOLDERS, TASKS })
            server.module(table, wholeTable(table));
        server.module("D0_2547_DB0_2", (request, s) -> rows(request, SUBSCRIPTIONS, s.rows(SUBSCRIPTIONS)));

        // The rows of one folder or one mail.
        server.module("D0_11499_DB54_27", rowsWhere(OTHER_FOLDERS_MAIL, "FolderId", "folderid"));
        server.module("D0_11499_DB67_2", rowsWhere(MAIL_ATTACHMENTS, "EmailId", "emailId"));
        server.module("D0_2547_DB9_4", rowsWhere(SHARED_FOLDERS, "parent", "ParentPath"));
        server.module("D0_2547_DB10_5", rowsWhere(SHARED_FILES, "parent", "ParentPath"));

        // A message's full body.
        Handler details = (request, s) -> {
            Map<String, String> mail = find(s.rows(INBOX), "Id", request.param("emailid"));
            if (mail == null)
                mail = find(s.rows(OTHER_FOLDERS_MAIL), "Id", request.param("emailid"));
            JSONObject data = new JSONObject();
            if (mail != null)
                data.put("edit", new JSONObject().put(INBOX, new JSONObject(mail))).put("keys", "Id").put("storage", "db:DBCgo/" + (find(s.rows(INBOX), "Id", request.param("emailid")) != null ? INBOX : OTHER_FOLDERS_MAIL));
            return envelope(request, data);
        };
        server.module("D0_11499_DB65_13", details).module("D0_11499_DB66_7", details);

        // Mail sent, replied, forwarded or kept as a draft: the form as it came.
        for (String module : new String[] { "D0_11499_DB130_88", "D0_11499_DB132_90", "D0_11499_DB133_91", "D0_11499_DB134_92" })
            server.module(module, keepForm(SENT));
        server.module("D0_11499_DB131_89", keepForm(DRAFTS));
        server.module("D0_11499_DB56_14", (request, s) -> {
            Map<String, String> mail = find(s.rows(INBOX), "Id", request.param("emailid"));
            if (mail != null)
                mail.put("_Read", request.param("isRead") != null ? request.param("isRead") : "1");
            return ok(request);
        });
        server.module("D0_11499_DB7_5", (request, s) -> {
            remove(s.rows(INBOX), "Id", request.param("emailid"));
            remove(s.rows(OTHER_FOLDERS_MAIL), "Id", request.param("emailid"));
            return ok(request);
        });

        // Contacts: the form fields are txt<Column>_11499_.
        server.module("D0_11499_DB148_104", (request, s) -> {
            Map<String, String> contact = fromForm(request, "txt", "_11499_");
            contact.put("Id", UUID.randomUUID().toString());
            contact.put("GAL", "0");
            contact.put("ListLabel", label(contact));
            s.rows(CONTACTS).add(contact);
            return ok(request);
        });
        server.module("D0_11499_DB149_105", (request, s) -> {
            Map<String, String> changes = fromForm(request, "txt", "_11499_");
            Map<String, String> contact = find(s.rows(CONTACTS), "Id", request.param("hiddContactId_11499_"));
            if (contact == null)
                contact = find(s.rows(CONTACTS), "ListLabel", label(changes));
            if (contact == null)
                return Reply.text("{\"error\":\"no such contact\"}");
            contact.putAll(changes);
            return ok(request);
        });
        server.module("D0_11499_DB150_106", (request, s) -> {
            remove(s.rows(CONTACTS), "Id", request.param("contactId"));
            return ok(request);
        });
        server.module("D0_11499_DB158_114", (request, s) -> {
            String ids = request.param("ContactIds");
            if (ids != null)
                for (String id : ids.split(","))
                    remove(s.rows(CONTACTS), "Id", id);
            return ok(request);
        });

        // Tasks.
        server.module("D0_11499_DB137_95", (request, s) -> {
            Map<String, String> task = new LinkedHashMap<>(request.params);
            task.put("_Id", UUID.randomUUID().toString());
            s.rows(TASKS).add(task);
            return ok(request);
        });
        server.module("D0_11499_DB78_55", (request, s) -> {
            remove(s.rows(TASKS), "_Id", request.param("AppointmentId"));
            return ok(request);
        });
        server.module("D0_11499_DB93_53", (request, s) -> {
            Map<String, String> task = find(s.rows(TASKS), "_Id", request.param("TaskId"));
            if (task != null)
                task.put("_FolderId", request.param("folderId"));
            return ok(request);
        });
        server.module("D0_11499_DB107_56", (request, s) -> {
            Map<String, String> task = find(s.rows(TASKS), "_Id", request.param("taskId"));
            JSONObject data = new JSONObject();
            if (task != null)
                data.put("edit", new JSONObject().put(TASKS, new JSONObject(task))).put("keys", "_Id").put("storage", "db:DBCgo/" + TASKS);
            return envelope(request, data);
        });

        // Shared files: shortcuts and file and folder operations.
        server.module("D0_2547_DB3_6", (request, s) -> {
            Map<String, String> shortcut = new LinkedHashMap<>();
            shortcut.put("subscriptionid", UUID.randomUUID().toString());
            shortcut.put("subscriptionpath", request.param("Textbox1_2547_"));
            shortcut.put("subscriptionname", request.param("Textbox2_2547_"));
            shortcut.put("isactive", "1");
            s.rows(SUBSCRIPTIONS).add(shortcut);
            return ok(request);
        });
        server.module("D0_2547_DB6_14", (request, s) -> {
            remove(s.rows(SUBSCRIPTIONS), "subscriptionid", request.param("subscriptionid"));
            return ok(request);
        });
        Handler fileOperation = (request, s) -> {
            String table = request.param("cgo.m").startsWith("D0_2547_DB25") ? SHARED_FOLDERS : SHARED_FILES;
            String source = request.param("source");
            String destination = request.param("destination");
            String action = request.param("actionType");
            if ("CREATE".equalsIgnoreCase(action)) {
                Map<String, String> folder = new LinkedHashMap<>();
                folder.put("id", source + "\\" + destination);
                folder.put("name", destination);
                folder.put("parent", source);
                folder.put("type", "0");
                s.rows(SHARED_FOLDERS).add(folder);
            } else if ("DELETE".equalsIgnoreCase(action)) {
                remove(s.rows(table), "id", source);
            } else if ("RENAME".equalsIgnoreCase(action)) {
                Map<String, String> item = find(s.rows(table), "id", source);
                if (item != null) {
                    item.put("name", destination);
                    item.put("id", item.get("parent") + "\\" + destination);
                }
            } else if ("COPY".equalsIgnoreCase(action) || "MOVE".equalsIgnoreCase(action)) {
                Map<String, String> item = find(s.rows(table), "id", source);
                if (item != null) {
                    Map<String, String> target = "MOVE".equalsIgnoreCase(action) ? item : new LinkedHashMap<>(item);
                    target.put("parent", destination);
                    target.put("id", destination + "\\" + item.get("name"));
                    if (target != item)
                        s.rows(table).add(target);
                }
            }
            return ok(request);
        };
        server.module("D0_2547_DB25_17", fileOperation).module("D0_2547_DB26_18", fileOperation);
    }

    /** The reply the client reads: root.data with the rows under the table's name. */
    static Reply envelope(Request request, JSONObject data) throws Exception
    {
        return reply(request, new JSONObject().put("root", new JSONObject().put("hdrs", new JSONObject()).put("data", data)).toString());
    }

    /** A client that sends cgo.dc=1 reads the reply as Base64 of the gzipped text. */
    static Reply reply(Request request, String text) throws Exception
    {
        if (!"1".equals(request.param("cgo.dc")))
            return Reply.text(text);
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return Reply.text(java.util.Base64.getEncoder().encodeToString(zipped.toByteArray()));
    }

    static Reply rows(Request request, String table, List<Map<String, String>> rows) throws Exception
    {
        JSONArray array = new JSONArray();
        synchronized (rows) {
            for (Map<String, String> row : rows)
                array.put(new JSONObject(row));
        }
        // "storage" names the local table the client keeps the rows in.
        JSONObject data = new JSONObject().put("sm", "ow").put("fd", 1).put("storage", "db:DBCgo/" + table);
        if (array.length() > 0)
            data.put("insert", new JSONObject().put(table, array));
        return envelope(request, data);
    }

    /** Only the module named exactly: other modules that begin with the same letters are not this table. */
    static Handler wholeTable(String table)
    {
        return (request, s) -> table.equals(request.param("cgo.m")) ? rows(request, table, s.rows(table)) : Reply.status(404, "no such module");
    }

    static Handler rowsWhere(String table, String column, String param)
    {
        return (request, s) -> {
            List<Map<String, String>> matching = new ArrayList<>();
            String value = request.param(param);
            // The client encodes a path before it puts it in the URL, and the URL is encoded again
            // on the way: a value may still carry one layer of %-escapes.
            if (value != null && value.contains("%"))
                value = java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
            synchronized (s.rows(table)) {
                for (Map<String, String> row : s.rows(table))
                    if (value != null && value.equals(row.get(column)))
                        matching.add(row);
            }
            return rows(request, table, matching);
        };
    }

    static Handler keepForm(String store)
    {
        return (request, s) -> {
            s.rows(store).add(new LinkedHashMap<>(request.params));
            return ok(request);
        };
    }

    static Map<String, String> fromForm(Request request, String prefix, String suffix)
    {
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            String name = field.getKey();
            if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() > prefix.length() + suffix.length())
                row.put(name.substring(prefix.length(), name.length() - suffix.length()), field.getValue());
        }
        return row;
    }

    static String label(Map<String, String> contact)
    {
        String name = contact.get("Name");
        String given = contact.get("DisplayName") != null && !contact.get("DisplayName").isEmpty() ? contact.get("DisplayName") : contact.get("Name");
        String surname = contact.get("SurName");
        if (given == null)
            given = name;
        return ((given != null ? given : "") + (surname != null && !surname.isEmpty() ? " " + surname : "")).trim();
    }

    static Map<String, String> find(List<Map<String, String>> rows, String column, String value)
    {
        if (value == null)
            return null;
        synchronized (rows) {
            for (Map<String, String> row : rows)
                if (value.equals(row.get(column)))
                    return row;
        }
        return null;
    }

    static void remove(List<Map<String, String>> rows, String column, String value)
    {
        if (value == null)
            return;
        synchronized (rows) {
            rows.removeIf(row -> value.equals(row.get(column)));
        }
    }

    static Reply ok(Request request) throws Exception
    {
        return reply(request, "{}");
    }
}
