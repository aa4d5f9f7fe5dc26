// Stand-in server handlers for the infrastructure jobs: the push channel (/ws/ without a module, a reply kept open that carries as they come the replies a test queues and the changes of the tables of setting push.tables, or the request for a missing second-factor token), file uploads in chunks, settings/UDV/log/mail posts and the push reset of a wipe, each keeping what it is sent; the capabilities mode (setting capabilities.mode: the digit the capabilities reply ends with, 0 https, 1 over-the-air encryption over http, 2 both); account confirmation's PIN prompt (status 665) for a user whose client certificate (setting certificate.pin.NAME) was not handed out yet; an intranet web server behind NTLM (/intranet/).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

public final class InfraModules
{
    /** Rows of JSON replies waiting for the next push-channel request ("json" column). */
    public static final String PUSH_QUEUE = "push";
    /** Every push-channel request's form. */
    public static final String PUSH_CLIENTS = "pushclients";
    /** Uploaded files: fid, name, size, data (Base64 of what arrived). */
    public static final String UPLOADS = "uploads";
    /** Settings, UDV, mail parameter, log and reset posts: their forms. */
    public static final String POSTS = "posts";

    private InfraModules()
    {
    }

    /** Queues a reply ({"root":...}) for the push channel's next request. */
    public static void push(StandInServer server, String json)
    {
        Map<String, String> row = new HashMap<String, String>();
        row.put("json", json);
        server.rows(PUSH_QUEUE).add(row);
    }

    /** The status of the account confirmation that asks for the PIN of the user's client certificate. */
    public static final int PIN_PROMPT = 665;

    /**
     * Whether the account confirmation must first ask for the user's certificate PIN: the settings give the user a
     * certificate PIN (certificate.pin.NAME) and rc.aspx has not handed him a certificate yet (rows "certificates").
     */
    static boolean certificateMissing(Request request, StandInServer server)
    {
        String user = request.param("cgo.u");
        if (user == null || server.settings.getProperty("certificate.pin." + user) == null) return false;
        List<Map<String, String>> certificates = server.rows("certificates");
        synchronized (certificates) {
            for (Map<String, String> row : certificates)
                if (user.equals(row.get("user"))) return false;
        }
        return true;
    }

    /** Whether the user has a second-factor token (setting token.NAME) that the request does not carry (cgo.token). */
    static boolean tokenMissing(Request request, StandInServer server)
    {
        String token = server.settings.getProperty("token." + String.valueOf(request.param("cgo.u")).toLowerCase());
        return token != null && !token.equals(request.param("cgo.token"));
    }

    public static void install(StandInServer server)
    {
        // The capabilities reply is the device's token and the mode digit; the setting chooses the digit.
        for (String path : new String[] {"/sc.aspx", "/nr/sc.aspx", "/CldReg/sc.aspx"}) {
            server.route(path, (request, s) -> {
                Reply reply = StartHandlers.capabilities(request, s);
                String mode = s.settings.getProperty("capabilities.mode");
                if (mode == null || mode.isEmpty()) return reply;
                String text = new String(reply.body, StandardCharsets.UTF_8);
                return Reply.text(text.substring(0, text.length() - 1) + mode);
            });
        }

        // The push channel posts its cgo.* form to /ws/? with no module: the reply is a multipart
        // text that stays open, one Base64(gzip(JSON)) line per reply as it is queued, each followed
        // by the boundary line; an empty line every 200 ms (which the client skips) finds a closed channel.
        server.route("/ws/", (request, s) -> {
            if (request.param("cgo.m") != null) {
                return Reply.status(404, "No handler for module " + request.param("cgo.m"));
            }
            s.rows(PUSH_CLIENTS).add(new LinkedHashMap<String, String>(request.params));
            Reply reply = Reply.bytes(new byte[0], "multipart/mixed; boundary=myboundary");
            boolean tokenMissing = tokenMissing(request, s);
            reply.stream = out -> {
                StringBuilder body = new StringBuilder("--myboundary\n");
                List<Map<String, String>> queue = s.rows(PUSH_QUEUE);
                while (true) {
                    List<String> replies = new ArrayList<String>();
                    if (tokenMissing) {
                        // the user's second-factor token is not with the request: the headers ask for it (ft), no data goes out
                        replies.add(new JSONObject().put("root", new JSONObject().put("hdrs", new JSONObject().put("ft", true))).toString());
                    } else {
                        synchronized (queue) {
                            for (Map<String, String> row : queue) replies.add(row.get("json"));
                            queue.clear();
                        }
                        for (String table : s.settings.getProperty("push.tables", "").split(",")) {
                            if (table.contains(":")) tableChanges(request, s, table.split(":")[0].trim(), table.split(":")[1].trim(), replies);
                        }
                    }
                    for (String json : replies) {
                        // with over-the-air encryption each line is Base64 of AES of the gzip
                        String line = Ota.sealed(request) ? Ota.encrypt(request, s, gzip(json)) : gzipBase64(json);
                        body.append("Content-Type: text/plain\n").append(line).append("\n--myboundary\n");
                    }
                    out.write(body.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (tokenMissing) return;
                    body.setLength(0);
                    Thread.sleep(200);
                }
            };
            return reply;
        });

        // Chunked upload: cgo.flrs=1 asks how much of cgo.fid the server holds; cgo.flarr carries
        // the next Base64 chunk. The reply data is the byte count held.
        server.module("uploadfile", (request, s) -> {
            String fid = request.param("cgo.fid");
            Map<String, String> file = null;
            List<Map<String, String>> uploads = s.rows(UPLOADS);
            synchronized (uploads) {
                for (Map<String, String> row : uploads) {
                    if (row.get("fid").equals(fid)) file = row;
                }
                if (file == null) {
                    file = new HashMap<String, String>();
                    file.put("fid", fid);
                    file.put("name", request.param("cgo.flname"));
                    file.put("size", request.param("cgo.flsz"));
                    file.put("data", "");
                    uploads.add(file);
                }
                String chunk = request.param("cgo.flarr");
                if (chunk != null && !"1".equals(request.param("cgo.flrs"))) {
                    byte[] held = Base64.getDecoder().decode(file.get("data"));
                    byte[] added = Base64.getMimeDecoder().decode(chunk);
                    byte[] all = new byte[held.length + added.length];
                    System.arraycopy(held, 0, all, 0, held.length);
                    System.arraycopy(added, 0, all, held.length, added.length);
                    file.put("data", Base64.getEncoder().encodeToString(all));
                }
                long held = Base64.getDecoder().decode(file.get("data")).length;
                return Envelope.encode(request, new JSONObject().put("root",
                        new JSONObject().put("hdrs", new JSONObject()).put("data", String.valueOf(held))).toString());
            }
        });

        StandInServer.Handler keep = (request, s) -> {
            s.rows(POSTS).add(new LinkedHashMap<String, String>(request.params));
            return Envelope.data(request, new JSONObject());
        };
        server.module("updateMailParams", keep);
        server.module("logWSTraffic", keep);
        server.module("RSTPN", keep);
        server.module("D11499_UDV", keep);
        server.module("D4545_UDV", keep);
        server.module("D2547_UDV", keep);

        // An intranet web server behind NTLM (/intranet/): files are the rows "intranet" (path, data); users and
        // passwords are the stand-in's own (user.NAME), the domain the setting ntlm.domain (CORP).
        server.route("/intranet/", InfraModules::intranet);
    }

    /** What each client was last pushed of each table: client (device, user, table) and json (the rows by key). */
    public static final String PUSH_SENT = "pushsent";

    /**
     * A table the push channel keeps each client up to date with (setting push.tables=TABLE:KEY,...): the whole table
     * (sm ow) on that client's first request, afterwards the rows added, changed and removed since its last one
     * (sm df, keyed by KEY); nothing when nothing changed (an empty table is not sent).
     */
    static void tableChanges(Request request, StandInServer s, String table, String key, List<String> replies) throws Exception
    {
        String client = request.param("cgo.imei") + "/" + request.param("cgo.u") + "/" + table;
        JSONObject now = new JSONObject();
        List<Map<String, String>> rows = s.rows(table);
        synchronized (rows) {
            for (Map<String, String> row : rows) now.put(String.valueOf(row.get(key)), new JSONObject(row));
        }
        Map<String, String> sent = null;
        List<Map<String, String>> sentRows = s.rows(PUSH_SENT);
        synchronized (sentRows) {
            for (Map<String, String> row : sentRows) if (client.equals(row.get("client"))) sent = row;
            if (sent == null) {
                sent = new HashMap<String, String>();
                sent.put("client", client);
                sentRows.add(sent);
            }
        }
        JSONObject before = sent.get("json") == null ? null : new JSONObject(sent.get("json"));
        sent.put("json", now.toString());
        org.json.JSONArray insert = new org.json.JSONArray(), edit = new org.json.JSONArray(), delete = new org.json.JSONArray();
        java.util.Set<String> columns = new java.util.LinkedHashSet<String>();
        for (java.util.Iterator<String> ids = now.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject row = now.getJSONObject(id);
            for (java.util.Iterator<String> names = row.keys(); names.hasNext(); ) columns.add(names.next());
            if (before == null || !before.has(id)) insert.put(row);
            else if (!before.getJSONObject(id).toString().equals(row.toString())) edit.put(row);
        }
        if (before != null) {
            for (java.util.Iterator<String> ids = before.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (!now.has(id)) delete.put(before.getJSONObject(id));
            }
        }
        if (insert.length() + edit.length() + delete.length() == 0) return;
        StringBuilder datamap = new StringBuilder();
        for (String column : columns) datamap.append(datamap.length() > 0 ? "," : "").append(column).append(':').append(column);
        JSONObject data = new JSONObject().put("storage", "db:DBCgo/" + table).put("datamap", datamap.toString());
        if (before == null) data.put("sm", "ow").put("fd", 1);
        else data.put("sm", "df").put("keys", key);
        if (insert.length() > 0) data.put("insert", new JSONObject().put(table, insert));
        if (edit.length() > 0) data.put("edit", new JSONObject().put(table, edit));
        if (delete.length() > 0) data.put("delete", new JSONObject().put(table, delete));
        replies.add(new JSONObject().put("root", new JSONObject().put("hdrs", Envelope.headers(request)).put("data", data)).toString());
    }

    /** Rows of the NTLM intranet server: path (as requested) and data (the file's text). */
    public static final String INTRANET = "intranet";

    /**
     * NTLM as a server answers it: no or a type 1 message gets 401 with a challenge (type 2); a type 3 message whose
     * LMv2 (or NTLM) response fits the user's password and the challenge gets the file.
     */
    static Reply intranet(Request request, StandInServer server) throws Exception
    {
        String authorization = request.headers.getOrDefault("authorization", "");
        byte[] message = authorization.startsWith("NTLM ") ? Base64.getDecoder().decode(authorization.substring(5).trim()) : new byte[0];
        if (message.length > 8 && message[8] == 3) {
            jcifs.ntlmssp.Type3Message answer = new jcifs.ntlmssp.Type3Message(message);
            String password = server.passwordOf(answer.getUser());
            jcifs.ntlmssp.Type2Message challenge = new jcifs.ntlmssp.Type2Message(0, CHALLENGE, null);
            byte[] lm = answer.getLMResponse();
            boolean fits = password != null && server.settings.getProperty("ntlm.domain", "CORP").equalsIgnoreCase(answer.getDomain())
                    && lm != null && lm.length == 24
                    && (java.util.Arrays.equals(lm, jcifs.ntlmssp.Type3Message.getLMv2Response(challenge, answer.getDomain(),
                            answer.getUser(), password, java.util.Arrays.copyOfRange(lm, 16, 24)))
                        || java.util.Arrays.equals(answer.getNTResponse(), jcifs.ntlmssp.Type3Message.getNTResponse(challenge, password)));
            if (fits) {
                List<Map<String, String>> files = server.rows(INTRANET);
                synchronized (files) {
                    for (Map<String, String> file : files)
                        if (request.path.equals(file.get("path")))
                            return Reply.bytes(file.get("data").getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                }
                return Reply.status(404, "not found");
            }
        }
        Reply refused = Reply.status(401, "authentication required");
        if (message.length > 8 && message[8] == 1) {
            jcifs.ntlmssp.Type2Message challenge = new jcifs.ntlmssp.Type2Message(new jcifs.ntlmssp.Type1Message(message), CHALLENGE,
                    server.settings.getProperty("ntlm.domain", "CORP"));
            refused.headers.put("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge.toByteArray()));
        } else {
            refused.headers.put("WWW-Authenticate", "NTLM");
        }
        return refused;
    }

    private static final byte[] CHALLENGE = new java.security.SecureRandom().generateSeed(8);

    private static String gzipBase64(String text) throws java.io.IOException
    {
        return Base64.getEncoder().encodeToString(gzip(text));
    }

    private static byte[] gzip(String text) throws java.io.IOException
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return zipped.toByteArray();
    }
}
