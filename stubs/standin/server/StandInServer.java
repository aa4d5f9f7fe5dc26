// Stand-in for the enterprise registration server and user-node server (no such server can be had here):
// a small HTTP server on 127.0.0.1 that answers the requests the client's code makes and keeps what it is sent.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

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
        /** True when it came over TLS (https). */
        public boolean tls;
        /** The server it came to (its data answers it). */
        public StandInServer server;

        public String param(String name)
        {
            return params.get(name);
        }
    }

    /** Writes a reply that stays open (a channel the client keeps reading). */
    public interface Stream
    {
        void write(OutputStream out) throws Exception;
    }

    /** One reply. */
    public static class Reply
    {
        public int status = 200;
        public String contentType = "text/plain; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** When set, the body is written by it on a thread of its own, the reply kept open while it writes. */
        public Stream stream;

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
    /** The same handlers over TLS: the client asks for the capabilities over https first. */
    private final HttpsServer https;
    /** The port the client is given: a connection that opens with a TLS record goes to https, any other to http. */
    private final ServerSocket front;
    private final File keyStore;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> modules = new ConcurrentHashMap<>();
    /** What the server was sent, by store name (a module or a table): rows of fields. */
    public final Map<String, List<Map<String, String>>> store = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** The server's own settings: users (user.NAME=password) and anything a handler reads. */
    public final Properties settings = new Properties();

    private StandInServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        keyStore = serverKeyStore();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keyStore)));
        https.createContext("/", this::serve);
        front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try (InputStream in = data("standin.properties")) {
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
        server.https.start();
        Thread accept = new Thread(server::acceptLoop, "standin-front");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public void stop()
    {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        https.stop(0);
    }

    public int port()
    {
        return front.getLocalPort();
    }

    /**
     * A file of the stand-in's own data (standin.properties, the IRIS document ...): from the class path
     * (standin/server/NAME) or else from stubs/standin/server/NAME under the working directory. Null when neither.
     */
    public static InputStream data(String name) throws IOException
    {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in != null) return in;
        File file = new File("stubs/standin/server", name);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Makes this JVM trust the stand-in's certificate (and no other): the client's https
     * requests to 127.0.0.1 then reach it. A test or the start command calls it once after start().
     */
    public StandInServer trustIt() throws Exception
    {
        trust(keyStore);
        return this;
    }

    /**
     * The host's part (the test runner calls it before the program starts): every https client of this JVM,
     * the default TLS context included, trusts the certificate that every stand-in of this JVM serves.
     */
    public static void trustThisJvm() throws Exception
    {
        trust(serverKeyStore());
    }

    private static void trust(File keyStore) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        Certificate certificate = keys.getCertificate("standin");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", certificate);
        File trustFile = new File(keyStore.getParentFile(), "trust.p12");
        if (!trustFile.isFile()) try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    /**
     * One certificate for every stand-in of this JVM (its file in standin.keystore, for every class loader): the JVM's
     * default TLS context keeps the trust it first read. The company CA of companyca.p12 issues it, the CA whose
     * certificate the client-certificate TLS client trusts (assets/globo_rootca_base64.cer).
     */
    private static File sharedKeyStore;

    private static synchronized File serverKeyStore() throws IOException
    {
        if (sharedKeyStore == null && System.getProperty("standin.keystore") != null)
            sharedKeyStore = new File(System.getProperty("standin.keystore"));
        if (sharedKeyStore != null && sharedKeyStore.isFile()) return sharedKeyStore;
        File store = new File(Files.createTempDirectory("standin").toFile(), "server.p12");
        char[] password = "standin".toCharArray();
        try (InputStream in = data("companyca.p12"); OutputStream out = new FileOutputStream(store)) {
            KeyStore ca = KeyStore.getInstance("PKCS12");
            ca.load(in, password);
            X509Certificate caCertificate = (X509Certificate) ca.getCertificate("companyca");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            GeneralNames names = new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                    new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.dNSName, "e.company.example")});
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    caCertificate, BigInteger.valueOf(now), new Date(now - 3600000L), new Date(now + 30 * 86400000L),
                    new X500Principal("CN=127.0.0.1"), keys.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, names)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ca.getKey("companyca", password))));
            KeyStore server = KeyStore.getInstance("PKCS12");
            server.load(null, null);
            server.setKeyEntry("standin", keys.getPrivate(), password, new Certificate[] {certificate, caCertificate});
            server.store(out, password);
        } catch (Exception e) {
            throw new IOException(e);
        }
        sharedKeyStore = store;
        System.setProperty("standin.keystore", store.getAbsolutePath());
        return store;
    }

    private static SSLContext serverContext(File store) throws IOException
    {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptLoop()
    {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread pipe = new Thread(() -> forward(client), "standin-pipe");
                pipe.setDaemon(true);
                pipe.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Hands a connection on to the TLS or the plain server, by its first byte (0x16 opens a TLS handshake). */
    private void forward(Socket client)
    {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0) return;
            int port = first == 0x16 ? https.getAddress().getPort() : http.getAddress().getPort();
            try (Socket inner = new Socket("127.0.0.1", port)) {
                OutputStream innerOut = inner.getOutputStream();
                innerOut.write(first);
                innerOut.flush();
                Thread back = new Thread(() -> {
                    try {
                        inner.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException ignored) {
                    } finally {
                        try {
                            c.shutdownOutput();
                        } catch (IOException ignored) {
                        }
                    }
                }, "standin-pipe-back");
                back.setDaemon(true);
                back.start();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        innerOut.write(buffer, 0, n);
                        innerOut.flush();
                    }
                    inner.shutdownOutput();
                } catch (IOException ignored) {
                }
                back.join();
            }
        } catch (Exception ignored) {
        }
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

    /** The same port over TLS (call trustIt() so that the client accepts the certificate). */
    public String httpsUrl()
    {
        return "https://" + address();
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
            request.server = this;
            boolean ota = Ota.open(request, this);
            received.add(request);
            Handler handler = null;
            String method = request.param("cgo.m");
            if (request.path.startsWith("/ws") && method != null) handler = longest(modules, method);
            if (handler == null) handler = longest(routes, request.path);
            reply = handler == null ? Reply.status(404, "no such service") : handler.handle(request, this);
            if (ota) reply = Ota.seal(request, reply, this);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.stream != null) {
            exchange.sendResponseHeaders(reply.status, 0);
            Stream stream = reply.stream;
            Thread writer = new Thread(() -> {
                try (OutputStream out = exchange.getResponseBody()) {
                    stream.write(out);
                } catch (Exception closed) {
                }
            }, "standin-stream");
            writer.setDaemon(true);
            writer.start();
            return;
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
        request.tls = exchange instanceof com.sun.net.httpserver.HttpsExchange;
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
