// Stand-in registration server (capabilities, account confirmation, demo registration, demo offer check, AppZone server lookup) and the IRIS download of the user-node server.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

/**
 * What it keeps: rows "devices" (cgo.imei, token) for each capability request, "logins" (user, status) for each
 * account confirmation, "companies" (the demo registration form fields, state) for each demo registration.
 * The users it accepts are its settings' user.NAME=password entries; the IRIS it serves is its data file
 * iris.json (settings key iris.file names another), the resources zip is made from its data folder resources/.
 * A setting message.NAME=TITLE|TEXT gives user NAME's accepted confirmation that user message (dmsg); a setting
 * token.NAME (a second-factor token) gives it ft=true unless the request carries that token (cgo.token).
 */
public final class StartHandlers
{
    public static final String DEVICES = "devices";
    public static final String LOGINS = "logins";
    public static final String COMPANIES = "companies";
    /** Where the IRIS and its resources are downloaded from (the "iris.url" of the confirmation reply). */
    public static final String IRIS_PATH = "/nr/iris/iris.aspx";

    private static final SecureRandom RANDOM = new SecureRandom();

    private StartHandlers()
    {
    }

    public static void install(StandInServer server)
    {
        // the login screen's server gets "/nr" appended (the registration server's folder); a bare host works too
        for (String folder : new String[] {"", "/nr"}) {
            server.route(folder + "/sc.aspx", StartHandlers::capabilities);
            server.route(folder + "/ac.aspx", StartHandlers::confirmAccount);
            server.route(folder + "/ag.aspx", StartHandlers::confirmAccount);
        }
        server.route("/CldReg/sc.aspx", StartHandlers::capabilities);
        server.route("/CldReg/", StartHandlers::demoRegistration);
        server.route("/start/checkShowFreeDemo.aspx", StartHandlers::demoAllowed);
        // the client asks for ".../dashboard//srv_api/..."; an http library may fold the double slash
        server.route("/dashboard//srv_api/zone_api.aspx", StartHandlers::appZoneServer);
        server.route("/dashboard/srv_api/zone_api.aspx", StartHandlers::appZoneServer);
        server.route(IRIS_PATH, StartHandlers::iris);
    }

    /**
     * Starts a stand-in on 127.0.0.1 that this JVM trusts, with these handlers and those the settings' "handlers"
     * entry names (comma-separated classes of this package, each with a static install(StandInServer)).
     */
    public static StandInServer startStandIn() throws Exception
    {
        StandInServer server = StandInServer.start().trustIt();
        install(server);
        for (String name : server.settings.getProperty("handlers", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            Class.forName("standin.server." + name.trim()).getMethod("install", StandInServer.class).invoke(null, server);
        }
        return server;
    }

    /**
     * Capabilities: the token this server gives the device, then one mode digit. The launcher reads '0' as
     * https without OTA encryption; this server answers over TLS, so it asks for that.
     */
    static Reply capabilities(Request request, StandInServer server)
    {
        String device = String.valueOf(request.param("cgo.imei"));
        String token = null;
        List<Map<String, String>> devices = server.rows(DEVICES);
        synchronized (devices) {
            for (Map<String, String> row : devices)
                if (device.equals(row.get("imei"))) token = row.get("token");
            if (token == null) {
                token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                Map<String, String> row = new LinkedHashMap<>();
                row.put("imei", device);
                row.put("token", token);
                devices.add(row);
            }
        }
        return Reply.text(token + "0");
    }

    /**
     * Account confirmation: status 1 with the user-node ("us") and GET ("gs") servers and the IRIS url when the
     * user and password match the settings; status 3 (wrong or expired password) with a message otherwise.
     */
    static Reply confirmAccount(Request request, StandInServer server) throws Exception
    {
        if (InfraModules.certificateMissing(request, server)) return Reply.status(InfraModules.PIN_PROMPT, "client certificate required");
        String user = request.param("cgo.u");
        String password = request.param("cgo.p");
        String expected = server.passwordOf(user);
        boolean accepted = expected != null && expected.equals(password);
        Map<String, String> login = new LinkedHashMap<>();
        login.put("user", String.valueOf(user));
        login.put("status", accepted ? "1" : "3");
        server.rows(LOGINS).add(login);

        JSONObject root = new JSONObject();
        String self = request.headers.getOrDefault("host", server.address());
        if (accepted) {
            root.put("status", "1");
            root.put("us", self);
            root.put("gs", self);
            root.put("iris", new JSONObject().put("imp", "0").put("url", scheme(request) + "://" + self + IRIS_PATH));
            // a user with a second-factor token (setting token.NAME) that the request lacks: ft asks for it
            if (InfraModules.tokenMissing(request, server)) root.put("ft", true);
            String policy = server.settings.getProperty("policy");
            if (policy != null && !policy.isEmpty()) root.put("plcs", new JSONObject(policy));
            String message = server.settings.getProperty("message." + String.valueOf(user).toLowerCase());
            if (message != null) {
                String[] parts = message.split("\\|", 2);
                root.put("dmsg", new JSONObject().put("abort", "0").put("title", parts.length > 1 ? parts[0] : "")
                        .put("ml", parts[parts.length - 1]));
            }
        } else {
            root.put("status", "3");
            root.put("dmsg", new JSONObject().put("abort", "0").put("title", "Login failed")
                    .put("ml", "The user name or the password is wrong."));
        }
        return Envelope.encode(request, new JSONObject().put("root", root).toString());
    }

    /** The IRIS document (cgo.chtml set) or, for cgo.fp, the resources zip; only for a known user. */
    static Reply iris(Request request, StandInServer server) throws Exception
    {
        String expected = server.passwordOf(request.param("cgo.u"));
        if (expected == null || !expected.equals(request.param("cgo.p")))
            return Reply.status(403, "not signed in");
        if (request.param("cgo.fp") != null)
            return Reply.bytes(resourcesZip(), "application/zip");
        String irisFile = server.settings.getProperty("iris.file", "iris.json");
        String iris;
        try (InputStream in = irisFile.startsWith("/") ? Files.newInputStream(new File(irisFile).toPath()) : StandInServer.data(irisFile)) {
            if (in == null) return Reply.status(404, "no IRIS");
            iris = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Envelope.encode(request, iris);
    }

    /**
     * Demo registration at CldReg/: domain check (cgo.domaincheck), create (cgo.cmpdn + cgo.uname ...), status
     * check (cgo.Statuscheck). A created company is "in progress" at its first status check and done at the next;
     * the user it creates is then accepted at login.
     */
    static Reply demoRegistration(Request request, StandInServer server) throws Exception
    {
        List<Map<String, String>> companies = server.rows(COMPANIES);
        JSONObject root = new JSONObject();
        if ("1".equals(request.param("cgo.domaincheck"))) {
            String domain = String.valueOf(request.param("cgo.cmpdn"));
            boolean taken = find(companies, "cgo.cmpdn", domain) != null;
            root.put("status", taken ? 0 : 1);
            if (taken) root.put("msg", "The company name is taken.");
        } else if ("1".equals(request.param("cgo.Statuscheck"))) {
            Map<String, String> company = find(companies, "cgo.uname", String.valueOf(request.param("cgo.uname")));
            if (company == null) {
                root.put("status", 0).put("msg", "No such registration.");
            } else if ("created".equals(company.get("state"))) {
                company.put("state", "done");
                server.settings.setProperty("user." + company.get("cgo.uname").toLowerCase(), company.get("cgo.pwd"));
                root.put("status", 1).put("progress", "50").put("progressmsg", "Creating the company");
            } else {
                root.put("status", 2).put("progress", "100").put("domain", server.address())
                        .put("username", company.get("cgo.uname")).put("pwd", company.get("cgo.pwd"));
            }
        } else {
            String domain = String.valueOf(request.param("cgo.cmpdn"));
            if (find(companies, "cgo.cmpdn", domain) != null || request.param("cgo.uname") == null) {
                root.put("status", 0).put("msg", "The company could not be created.");
            } else {
                Map<String, String> company = new LinkedHashMap<>(request.params);
                company.put("state", "created");
                companies.add(company);
                // the client keeps the server and credentials of this reply and logs in with them once done
                root.put("status", 1).put("progress", "0").put("domain", request.headers.getOrDefault("host", server.address()))
                        .put("username", company.get("cgo.uname")).put("pwd", company.get("cgo.pwd"));
            }
        }
        return Envelope.encode(request, new JSONObject().put("root", root).toString());
    }

    /** Whether the login screen offers demo accounts: a plain "true" or "false", the settings' demo.allowed. */
    static Reply demoAllowed(Request request, StandInServer server)
    {
        return Reply.text(String.valueOf(Boolean.parseBoolean(server.settings.getProperty("demo.allowed", "true"))));
    }

    /**
     * AppZone server lookup (reqtype=1, uname, upass): the registration server of a known user as plain text (this
     * server), an empty reply for an unknown user or a wrong password.
     */
    static Reply appZoneServer(Request request, StandInServer server)
    {
        String expected = server.passwordOf(request.param("uname"));
        boolean accepted = "1".equals(request.param("reqtype")) && expected != null && expected.equals(request.param("upass"));
        return Reply.text(accepted ? request.headers.getOrDefault("host", server.address()) : "");
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value)
    {
        synchronized (rows) {
            for (Map<String, String> row : rows)
                if (value.equals(row.get(key))) return row;
        }
        return null;
    }

    private static String scheme(Request request)
    {
        return request.tls ? "https" : "http";
    }

    /** The files of the data folder resources/ (stubs/standin/server/resources), zipped as the client unzips them. */
    static byte[] resourcesZip() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File root = new File("stubs/standin/server/resources");
            if (root.isDirectory()) addFiles(zip, root, "");
            zip.putNextEntry(new ZipEntry("js/go.settings.js"));
            zip.write(new JSONObject().put("golib", "1").put("gojs", "1").put("released", System.currentTimeMillis() / 1000)
                    .toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(zip, file, prefix + file.getName() + "/");
            } else if (!(prefix + file.getName()).equals("js/go.settings.js")) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
