// Stand-in user-node modules for the native pages (mail, contacts and the directory, tasks, shared files and uploads into them, network places, file downloads): keeps what it is sent in the server's rows and answers from them.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.server.StandInServer.Handler;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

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
    public static final String TASK_ATTACHMENTS = "D0_11499_DB82";
    /** People of the directory the contact search asks (not in the user's own contacts). */
    public static final String DIRECTORY = "directory";
    public static final String NETWORK_PCS = "D0_2547_DB1";
    /** Shares and folders of the network's computers: PC, ShareName, ParentPath. */
    public static final String NETWORK_SHARES = "networkshares";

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
        // One mail moved (details page) or several (list page): the mail leaves its folder's rows.
        server.module("D0_11499_DB62_10", (request, s) -> {
            moveMail(s, request.param("mailId"), request.param("destfolderId"));
            return ok(request);
        });
        server.module("D0_11499_DB113_66", (request, s) -> {
            for (String id : ids(request.param("EmailIds")))
                moveMail(s, id, request.param("destfolderId"));
            return ok(request);
        });
        Handler deleteMails = (request, s) -> {
            for (String id : ids(request.param("EmailIds"))) {
                remove(s.rows(INBOX), "Id", id);
                remove(s.rows(OTHER_FOLDERS_MAIL), "Id", id);
            }
            return ok(request);
        };
        server.module("D0_11499_DB112_65", deleteMails).module("D0_11499_DB121_78", deleteMails);
        Handler markMails = (request, s) -> {
            String list = request.param("EmailIds") != null ? request.param("EmailIds") : request.param("emailid");
            for (String id : ids(list))
                setOnMail(s, id, "_Read", request.param("DoRead"));
            return ok(request);
        };
        server.module("D0_11499_DB114_75", markMails).module("D0_11499_DB120_77", markMails);
        // Flag for follow-up is followUpStatus 2, a cleared flag 0 (as the list page keeps them).
        for (String module : new String[] { "D0_11499_DB117_70", "D0_11499_DB123_80", "D0_11499_DB115_68", "D0_11499_DB124_82" }) {
            String status = module.endsWith("_70") || module.endsWith("_80") ? "2" : "0";
            server.module(module, (request, s) -> {
                for (String id : ids(request.param("emailId")))
                    setOnMail(s, id, "followUpStatus", status);
                return ok(request);
            });
        }
        server.module("D0_11499_DB7_5", (request, s) -> {
            remove(s.rows(INBOX), "Id", request.param("emailid"));
            remove(s.rows(OTHER_FOLDERS_MAIL), "Id", request.param("emailid"));
            return ok(request);
        });

        // Contacts: the form fields are txt<Column>_11499_ (see contactForm).
        server.module("D0_11499_DB148_104", (request, s) -> {
            Map<String, String> contact = contactForm(request);
            contact.put("Id", UUID.randomUUID().toString());
            contact.put("GAL", "0");
            contact.put("ListLabel", label(contact));
            s.rows(CONTACTS).add(contact);
            return ok(request);
        });
        server.module("D0_11499_DB149_105", (request, s) -> {
            Map<String, String> changes = contactForm(request);
            Map<String, String> contact = find(s.rows(CONTACTS), "Id", request.param("HiddenField1_11499_"));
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
        // Directory search: the people whose name or address holds the keyword.
        server.module("D0_11499_DB143_101", (request, s) -> {
            List<Map<String, String>> found = new ArrayList<>();
            String keyword = request.param("keyword") != null ? request.param("keyword").toLowerCase() : "";
            synchronized (s.rows(DIRECTORY)) {
                for (Map<String, String> person : s.rows(DIRECTORY))
                    if (!keyword.isEmpty() && (String.valueOf(person.get("ListLabel")) + " " + person.get("EmailAddress1")).toLowerCase().contains(keyword))
                        found.add(person);
            }
            return rows(request, "D0_11499_DB143", found);
        });
        server.module("D0_11499_DB158_114", (request, s) -> {
            String ids = request.param("ContactIds");
            if (ids != null)
                for (String id : ids.split(","))
                    remove(s.rows(CONTACTS), "Id", id);
            return ok(request);
        });

        // Tasks.
        // A new task's form: txtSubject, hfldFolderId, txtBody, dtpckrStartDate/DueDate, cmbStatus,
        // cmbPriority, cmbPercent (all _11499_); an edited one names the task in HiddenField1 and
        // its dates and percentage as DateTimePicker1/2 and ComboBox1.
        server.module("D0_11499_DB137_95", (request, s) -> {
            Map<String, String> task = taskFromForm(request);
            task.put("_Id", UUID.randomUUID().toString());
            task.put("_FolderId", request.param("hfldFolderId_11499_"));
            task.put("_IsComplete", "0");
            task.put("_HasAttachment", "0");
            s.rows(TASKS).add(task);
            return ok(request);
        });
        server.module("D0_11499_DB84_48", (request, s) -> {
            Map<String, String> task = find(s.rows(TASKS), "_Id", request.param("HiddenField1_11499_"));
            if (task == null)
                return Reply.text("{\"error\":\"no such task\"}");
            task.putAll(taskFromForm(request));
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
                    item.put("FileNameNoExtension", destination);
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
        // A local file copied into a shared folder (HiddenField1): the uploaded file (its id in
        // LocalFile1.Binary) becomes a file of that folder.
        server.module("D0_2547_DB30_44", (request, s) -> {
            Map<String, String> upload = find(s.rows(InfraModules.UPLOADS), "fid", request.param("LocalFile1_2547_.Binary"));
            if (upload == null)
                return reply(request, "{\"error\":\"no such upload\"}");
            Map<String, String> file = new LinkedHashMap<>();
            String parent = request.param("HiddenField1_2547_");
            String name = request.param("LocalFile1_2547_.FileName");
            file.put("id", parent + "\\" + name);
            file.put("name", name);
            // the client reads FileNameNoExtension as the whole name (its rename offers the part
            // before the last dot and adds the extension back), as its own local rows hold it
            file.put("FileNameNoExtension", name);
            file.put("type", "1");
            file.put("parent", parent);
            file.put("size", upload.get("size"));
            file.put("binary", upload.get("data"));
            s.rows(SHARED_FILES).add(file);
            return ok(request);
        });

        // Network places: the computers, a computer's shares and folders, and a search by name.
        server.module(NETWORK_PCS, wholeTable(NETWORK_PCS));
        server.module("D0_2547_DB4_7", (request, s) -> {
            List<Map<String, String>> shares = new ArrayList<>();
            synchronized (s.rows(NETWORK_SHARES)) {
                for (Map<String, String> share : s.rows(NETWORK_SHARES))
                    if (share.get("PC").equals(request.param("computername")) && share.get("ParentPath").equals(String.valueOf(request.param("parentpath"))))
                        shares.add(share);
            }
            return rows(request, "D0_2547_DB4", shares);
        });
        server.module("D0_2547_DB31_68", (request, s) -> {
            List<Map<String, String>> pcs = new ArrayList<>();
            String name = String.valueOf(request.param("computerName")).toLowerCase();
            synchronized (s.rows(NETWORK_PCS)) {
                for (Map<String, String> pc : s.rows(NETWORK_PCS))
                    if (pc.get("PC").toLowerCase().contains(name))
                        pcs.add(pc);
            }
            return rows(request, "D0_2547_DB31", pcs);
        });

        // Downloads: openfile names the module whose row holds the file (m), the row's name column
        // (n) and its content column (b, Base64); the reply's data is the address of the bytes,
        // which come with the name in Content-Disposition (gzipped when the request asked for
        // compression).
        server.module("openfile", (request, s) -> {
            Map<String, String> file = fileRow(request, s);
            if (file == null || file.get(request.param("b")) == null)
                return reply(request, new JSONObject().put("root", new JSONObject().put("hdrs", new JSONObject()).put("data", "0")).toString());
            Map<String, String> download = new LinkedHashMap<>();
            download.put("token", UUID.randomUUID().toString());
            download.put("name", file.get(request.param("n")));
            download.put("content", file.get(request.param("b")));
            download.put("gzip", "1".equals(request.param("cgo.dc")) ? "1" : "0");
            s.rows(FILE_CONTENT).add(download);
            String url = (request.tls ? "https://" : "http://") + s.address() + "/files/" + download.get("token");
            return reply(request, new JSONObject().put("root", new JSONObject().put("hdrs", new JSONObject()).put("data", url)).toString());
        });
        server.route("/files/", (request, s) -> {
            Map<String, String> download = find(s.rows(FILE_CONTENT), "token", request.path.substring(request.path.lastIndexOf('/') + 1));
            if (download == null)
                return Reply.status(404, "no such file");
            byte[] content = java.util.Base64.getDecoder().decode(download.get("content"));
            if ("1".equals(download.get("gzip"))) {
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
                    gzip.write(content);
                }
                content = zipped.toByteArray();
            }
            Reply file = Reply.bytes(content, "application/octet-stream");
            file.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(download.get("name"), java.nio.charset.StandardCharsets.UTF_8));
            file.headers.put("FHV", Integer.toHexString(java.util.Arrays.hashCode(content)));
            return file;
        });
    }

    /** The row of the file openfile asks for, by its module. */
    static Map<String, String> fileRow(Request request, StandInServer s)
    {
        String module = String.valueOf(request.param("m"));
        if (module.equals("D0_11499_DB16_1")) {
            for (String table : new String[] { INBOX_ATTACHMENTS, MAIL_ATTACHMENTS })
                for (Map<String, String> attachment : snapshot(s.rows(table)))
                    if (attachment.get("Id").equals(request.param("AttachmentId")) && attachment.get("EmailId").equals(request.param("EmailId")))
                        return attachment;
        } else if (module.equals("D0_11499_DB83_54")) {
            for (Map<String, String> attachment : snapshot(s.rows(TASK_ATTACHMENTS)))
                if (attachment.get("Id").equals(request.param("AttachmentId")) && attachment.get("EmailId").equals(request.param("taskId")))
                    return attachment;
        } else if (module.equals("D0_11499_DB104_50")) {
            for (Map<String, String> attachment : snapshot(s.rows(CollaborationModules.EVENT_ATTACHMENTS)))
                if (attachment.get("Id").equals(request.param("AttachmentId")) && attachment.get("EmailId").equals(request.param("eventId")))
                    return attachment;
        } else if (module.equals("D0_2547_DB8_9")) {
            String id = request.param("fileid");
            if (id != null && id.contains("%"))
                id = java.net.URLDecoder.decode(id, java.nio.charset.StandardCharsets.UTF_8);
            return find(s.rows(SHARED_FILES), "id", id);
        }
        return null;
    }

    static List<Map<String, String>> snapshot(List<Map<String, String>> rows)
    {
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    static Map<String, String> taskFromForm(Request request)
    {
        Map<String, String> task = new LinkedHashMap<>();
        String[][] fields = { { "txtSubject", "_Subject" }, { "txtBody", "_BodyText" }, { "cmbStatus", "_Status" }, { "cmbPriority", "_Priority" },
                { "cmbPercent", "_PercentageComplete" }, { "ComboBox1", "_PercentageComplete" }, { "dtpckrStartDate", "_StartDate" },
                { "DateTimePicker1", "_StartDate" }, { "dtpckrDueDate", "_DueDate" }, { "DateTimePicker2", "_DueDate" } };
        for (String[] field : fields)
            if (request.param(field[0] + "_11499_") != null)
                task.put(field[1], request.param(field[0] + "_11499_"));
        if (task.containsKey("_BodyText"))
            task.put("_BodyHTML", "<p>" + task.get("_BodyText") + "</p>");
        return task;
    }

    static List<String> ids(String list)
    {
        List<String> ids = new ArrayList<>();
        if (list != null)
            for (String id : list.split(","))
                if (!id.isEmpty())
                    ids.add(id);
        return ids;
    }

    static void setOnMail(StandInServer s, String id, String column, String value)
    {
        for (String table : new String[] { INBOX, OTHER_FOLDERS_MAIL }) {
            Map<String, String> mail = find(s.rows(table), "Id", id);
            if (mail != null)
                mail.put(column, value);
        }
    }

    /** The mail goes to the inbox's rows or the other folders' rows, by the target folder. */
    static void moveMail(StandInServer s, String id, String folder)
    {
        Map<String, String> mail = find(s.rows(INBOX), "Id", id);
        if (mail == null)
            mail = find(s.rows(OTHER_FOLDERS_MAIL), "Id", id);
        if (mail == null || folder == null)
            return;
        remove(s.rows(INBOX), "Id", id);
        remove(s.rows(OTHER_FOLDERS_MAIL), "Id", id);
        mail.put("FolderId", folder);
        Map<String, String> target = find(s.rows(MAIL_FOLDERS), "FolderID", folder);
        s.rows(target != null && "1".equals(target.get("isinbox")) ? INBOX : OTHER_FOLDERS_MAIL).add(mail);
    }

    /** The reply the client reads: root.data with the rows under the table's name. */
    static Reply envelope(Request request, JSONObject data) throws Exception
    {
        return Envelope.data(request, data);
    }

    /** A client that sends cgo.dc=1 reads the reply as Base64 of the gzipped text. */
    static Reply reply(Request request, String text) throws Exception
    {
        return Envelope.encode(request, text);
    }

    static Reply rows(Request request, String table, List<Map<String, String>> rows) throws Exception
    {
        return Envelope.rows(request, table, rows);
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

    /** A contact form's fields by column; txtName and txtNotes are kept as the list's GivenName and NotesPlainText. */
    static Map<String, String> contactForm(Request request)
    {
        Map<String, String> contact = fromForm(request, "txt", "_11499_");
        contact.put("GivenName", contact.remove("Name"));
        contact.put("NotesPlainText", contact.remove("Notes"));
        return contact;
    }

    static String label(Map<String, String> contact)
    {
        String given = contact.get("DisplayName") != null && !contact.get("DisplayName").isEmpty() ? contact.get("DisplayName") : contact.get("GivenName");
        String surname = contact.get("SurName");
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
