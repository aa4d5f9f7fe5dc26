/*
 * Builds a JSON description of the running client, nested under the key "clientinfo". It holds the
 * client's type, display name, version name and version code, plus three values read from
 * GlobalApplicationContext. Each call makes a fresh instance bound to the given context, each
 * private getter is read once per build, and any null becomes an empty string.
 * getClientInfoJsonString returns null instead of throwing when assembly fails.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;

import org.json.JSONObject;

import timber.log.Timber;

public class ClientInfo {

    private Context context;

    public static ClientInfo getClientInfo(Context pContext) {
        return new ClientInfo(pContext);
    }

    public static String getClientInfoJson(Context context) {
        return new ClientInfo(context).getClientInfoJsonString();
    }

    private ClientInfo(Context pContext) {
        this.context = pContext;
    }

    /**
     * White-label and standalone builds report "native"; otherwise app-zone builds report
     * "showtime" and all others "workspace", so the initial value is always replaced.
     */
    private String getType() {
        String type = "showtime";
        if (CompilationConfiguration.isSomeWhiteLabelApplication() || CompilationConfiguration.getInstance().isStandalone()) {
            type = "native";
        } else {
            if (CompilationConfiguration.isAppZone()) {
                type = "showtime";
            } else {
                type = "workspace";
            }
        }
        return type;
    }

    /**
     * Two app names, matched ignoring case, are swapped for display names; any other resource
     * value passes through unchanged.
     */
    private String getName() {
        String appname = "";
        appname = this.context.getString(R.string.app_name);
        if (StringUtils.equalsIgnoreCase(appname, "ShowTime")) {
            appname = "GO!AppZone";
        }
        if (StringUtils.equalsIgnoreCase(appname, "Workspace")) {
            appname = "GO!Enterprise";
        }
        return appname;
    }

    /**
     * String.valueOf turns a null versionName into the text "null"; a failed lookup gives an empty
     * string.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0);
            version = String.valueOf(info.versionName);
        } catch (Exception e) {
            Timber.d(e, "Error while trying to get client version");
            version = "";
        }
        return version;
    }

    /**
     * The versionCode as text, so 42 becomes "42"; a failed lookup gives an empty string.
     */
    private String getBuild() {
        String build = "";
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0);
            build = String.valueOf(info.versionCode);
        } catch (Exception e) {
            Timber.d(e, "Error while trying to get client build");
            build = "";
        }
        return build;
    }

    private String getLibrary() {
        return GlobalApplicationContext.getGOApiVersion();
    }

    private String getComponents() {
        return GlobalApplicationContext.getGOJSVersion();
    }

    private String getReleased() {
        return GlobalApplicationContext.getGOReleasedDate();
    }

    /**
     * Result shape is
     * {"clientinfo":{"type":…,"name":…,"version":…,"build":…,"library":…,"components":…,"released":…}},
     * with all seven keys always present.
     */
    public JSONObject getClientInfoJSONObject() throws Exception {
        String type = getType();
        String name = getName();
        String version = getVersion();
        String build = getBuild();
        String library = getLibrary();
        String components = getComponents();
        String released = getReleased();
        JSONObject clientInfoJson = new JSONObject();
        clientInfoJson.put("type", type == null ? "" : type);
        clientInfoJson.put("name", name == null ? "" : name);
        clientInfoJson.put("version", version == null ? "" : version);
        clientInfoJson.put("build", build == null ? "" : build);
        clientInfoJson.put("library", library == null ? "" : library);
        clientInfoJson.put("components", components == null ? "" : components);
        clientInfoJson.put("released", released == null ? "" : released);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientinfo", clientInfoJson);
        return jsonObject;
    }

    /**
     * Null when building fails, so callers must check for it.
     */
    public String getClientInfoJsonString() {
        String jsonString = null;
        try {
            jsonString = getClientInfoJSONObject().toString();
        } catch (Exception e) {
            Timber.d(e, "Could not get client info json.");
        }
        return jsonString;
    }
}
