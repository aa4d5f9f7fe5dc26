// Stand-in AppZone catalogue of the user-node server (/nr/iris/rni.aspx): keeps the apps it is given and the app switches it is asked for, and answers the client's list, history and switch requests from them.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppZoneModules
{
    /** Rows: App_Id, Version_Id, App_Title, App_Version, Appstudioid, isDefault (what the catalogue holds). */
    public static final String APPS = "appzone.apps";
    /** Rows: Version_Id of each switch the client asked for. */
    public static final String SWITCHES = "appzone.switches";

    private static final String[] BOOLEANS = {"App_IsDebug", "App_Status", "isDefault", "pinned"};
    private static final String[] NUMBERS = {"Upload_Date_Long", "App_DB_Id", "Appstudioid"};

    private AppZoneModules()
    {
    }

    public static void install(StandInServer server)
    {
        server.route("/nr/iris/rni.aspx", (request, s) -> {
            List<Map<String, String>> apps = s.rows(APPS);
            if ("1".equals(request.param("cgo.sappv"))) {
                String version = request.param("cgo.appv");
                boolean known = false;
                synchronized (apps) {
                    for (Map<String, String> app : apps) {
                        known |= app.get("Version_Id") != null && app.get("Version_Id").equals(version);
                    }
                }
                if (known) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("Version_Id", version);
                    s.rows(SWITCHES).add(row);
                }
                JSONObject result = new JSONObject().put("HasError", !known);
                return StandInServer.Reply.text(new JSONObject().put("FunctionResult", result).toString());
            }
            if ("1".equals(request.param("cgo.gappl"))) {
                // With cgo.appv: the versions of that app (its history); without: the catalogue, each app once (its first row).
                String appId = request.param("cgo.appv");
                JSONArray list = new JSONArray();
                List<Map<String, String>> copy;
                synchronized (apps) {
                    copy = new ArrayList<>(apps);
                }
                java.util.Set<String> listed = new java.util.HashSet<>();
                for (Map<String, String> app : copy) {
                    if (appId == null ? listed.add(String.valueOf(app.get("App_Id"))) : appId.equals(app.get("App_Id"))) {
                        list.put(toJson(app));
                    }
                }
                JSONObject root = new JSONObject().put("ApplicationRec", list);
                return StandInServer.Reply.text(new JSONObject().put("ArrayOfApplicationRec", root).toString());
            }
            return StandInServer.Reply.status(400, "unknown AppZone request");
        });
    }

    private static JSONObject toJson(Map<String, String> app) throws Exception
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> field : app.entrySet()) {
            json.put(field.getKey(), field.getValue());
        }
        for (String name : BOOLEANS) {
            if (app.containsKey(name)) json.put(name, Boolean.parseBoolean(app.get(name)));
        }
        for (String name : NUMBERS) {
            if (app.containsKey(name)) json.put(name, Long.parseLong(app.get(name)));
        }
        return json;
    }
}
