// Stand-in for the enterprise registration server and user-node server (no such server can be had here):
// a small HTTP server on 127.0.0.1 that answers the requests the client's code makes and keeps what it is sent.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer
{
    /** Answers one request. */
    public interface Handler
    {
        Reply handle(Request request, StandInServer server) throws Exception;
    }

    /** One request as received: form and query parameters decoded. */
    public static class Request
    {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;

        public String param(String name)
        {
            return params.get(name);
        }
    }

    /** One reply. */
    public static class Reply
    {
        public int status = 200;
        public String contentType = "text/plain; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply text(String text)
        {
            Reply reply = new Reply();
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply bytes(byte[] data, String contentType)
        {
            Reply reply = new Reply();
            reply.body = data;
            reply.contentType = contentType;
            return reply;
        }

        public static Reply status(int status, String text)
        {
            Reply reply = text(text);
            reply.status = status;
            return reply;
        }
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> modules = new ConcurrentHashMap<>();
    /** What the server was sent, by store name (a module or a table): rows of fields. */
    public final Map<String, List<Map<String, String>>> store = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** The server's own settings: users (user.NAME=password) and anything a handler reads. */
    public final Properties settings = new Properties();

    private StandInServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        try (InputStream in = StandInServer.class.getResourceAsStream("standin.properties")) {
            if (in != null) settings.load(in);
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("standin.")) settings.setProperty(name.substring(8), System.getProperty(name));
        }
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static StandInServer start() throws IOException
    {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    /** host:port, as the login screen takes a server address. */
    public String address()
    {
        return "127.0.0.1:" + port();
    }

    public String baseUrl()
    {
        return "http://" + address();
    }

    /** Answers the requests whose path starts with the given prefix (the longest prefix wins). */
    public StandInServer route(String pathPrefix, Handler handler)
    {
        routes.put(pathPrefix, handler);
        return this;
    }

    /** Answers the /ws/ requests whose cgo.m method starts with the given prefix (the longest prefix wins). */
    public StandInServer module(String methodPrefix, Handler handler)
    {
        modules.put(methodPrefix, handler);
        return this;
    }

    /** The rows kept under a name, created on first use. */
    public List<Map<String, String>> rows(String name)
    {
        return store.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The password the settings give a user, or null when the user is unknown. */
    public String passwordOf(String user)
    {
        return user == null ? null : settings.getProperty("user." + user.toLowerCase());
    }

    private static Handler longest(Map<String, Handler> handlers, String key)
    {
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (key.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : handlers.get(best);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Reply reply;
        try {
            Request request = read(exchange);
            received.add(request);
            Handler handler = null;
            String method = request.param("cgo.m");
            if (request.path.startsWith("/ws") && method != null) handler = longest(modules, method);
            if (handler == null) handler = longest(routes, request.path);
            reply = handler == null ? Reply.status(404, "no such service") : handler.handle(request, this);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException
    {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        request.body = body.toByteArray();
        decodeForm(request.query, request.params);
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded") || (type.isEmpty() && request.body.length > 0)) {
            decodeForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    /** Decodes a=b&c=d into the map. */
    public static void decodeForm(String form, Map<String, String> into)
    {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
