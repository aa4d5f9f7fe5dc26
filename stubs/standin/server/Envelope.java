// Stand-in server helper: the reply encodings the client's HttpConnector undoes (Base64 of gzip when it sends cgo.dc=1) and the root.hdrs/root.data envelope its data processors read.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

public final class Envelope
{
    private Envelope()
    {
    }

    /** The text as the client reads it: Base64 of its gzip when the request carries cgo.dc=1, else plain. */
    public static Reply encode(Request request, String text) throws IOException
    {
        if (!"1".equals(request.param("cgo.dc"))) return Reply.text(text);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Reply.text(Base64.getEncoder().encodeToString(zipped.toByteArray()));
    }

    /** {"root":{"hdrs":headers,"data":data}}, encoded as the request asks. */
    public static Reply data(Request request, JSONObject data) throws Exception
    {
        return encode(request, new JSONObject().put("root", new JSONObject().put("hdrs", headers(request)).put("data", data)).toString());
    }

    /** The reply headers: Userid, the asking user's id in the chat users table (his row's UserId), when the table holds him. */
    public static JSONObject headers(Request request) throws Exception
    {
        String userId = CollaborationModules.self(request, request.server).get("UserId");
        return userId == null ? new JSONObject() : new JSONObject().put("Userid", userId);
    }

    /** A list reply: the rows go to the local table (data.storage db:DBCgo/TABLE, insert.TABLE = rows). */
    public static Reply rows(Request request, String table, List<Map<String, String>> rows) throws Exception
    {
        JSONArray array = new JSONArray();
        synchronized (rows) {
            for (Map<String, String> row : rows) array.put(new JSONObject(row));
        }
        JSONObject data = new JSONObject().put("sm", "ow").put("fd", 1).put("storage", "db:DBCgo/" + table);
        if (array.length() > 0) data.put("insert", new JSONObject().put(table, array));
        return data(request, data);
    }
}
