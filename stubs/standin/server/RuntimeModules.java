// Stand-in user-node module for page posts (cgo:postData): keeps every posted form in the server's rows and answers with how many it holds.
package standin.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class RuntimeModules
{
    public static final String ORDERS = "D0_1_orders";

    private RuntimeModules()
    {
    }

    public static void install(StandInServer server)
    {
        server.module(ORDERS, (request, s) -> {
            List<Map<String, String>> rows = s.rows(ORDERS);
            Map<String, String> row = new LinkedHashMap<>(request.params);
            rows.add(row);
            // the user-node envelope: {"root":{"hdrs":{},"data":{...}}}
            JSONObject data = new JSONObject();
            data.put("dmsg", rows.size() + " order(s) received");
            JSONObject root = new JSONObject();
            root.put("hdrs", new JSONObject());
            root.put("data", data);
            return StandInServer.Reply.text(new JSONObject().put("root", root).toString());
        });
    }
}
