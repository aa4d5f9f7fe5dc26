/*
 * The constructor makes a random token, encrypts it into the cookie, binds a loopback socket and
 * starts a daemon thread that accepts connections. Each connection gets its own thread, which runs
 * handle once and then closes the socket. handle reads the request with readLine and
 * parseParameters, checks AUTH_KEY through getCallerScope, and then either serves a stored first
 * page or hands the action to the Invoker, writing the reply with respond. stop clears mRunning
 * and closes the socket to end the accept loop. The static helpers at the end only forward to
 * ActionManager or to an action.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.Invoker;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.BlankAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.util.ImageDownloaderManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * The local server of the V2 pages: listens on 127.0.0.1 (HTTPS when the build uses SSL requests
 * on V2), serves the first page of an HTML host page and runs the actions that the page's script
 * sends (url-encoded "action=...&..." in the query or the body) through the {@link Invoker}.
 * Every request carries AUTH_KEY: the server's cookie extended by the page with its pid, page id
 * and a random number, encrypted; the page id is the caller scope of the action.
 */
public class HttpServer {

    /**
     * Name of the request parameter that, when set to "true", asks for the stored first page
     * instead of an action.
     */
    private static final String START_PAGE_MARKER = "FF01startpageBADFOOD654w";
    private static final String AUTH_KEY = "AUTH_KEY";

    private final ServerSocket mServerSocket;
    private final String mToken;
    private final String mCookie;
    /**
     * stop writes this field and the accept thread reads it, so it is volatile to make the change
     * visible across threads.
     */
    private volatile boolean mRunning = true;
    /**
     * The setters are called from outside while request threads read these fields, hence volatile;
     * a page stays null, and is answered with 404, until it is set.
     */
    private volatile String mFirstHtmlPageContents;
    private volatile String mFirstHtmlPageContentsForDebug;

    public HttpServer(int port) throws Exception {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // The signum 1 makes the 16 random bytes a non-negative number, written as hex of up to 32
        // digits; getCallerScope expects this exact text as the first word of a decrypted
        // AUTH_KEY.
        mToken = new BigInteger(1, random).toString(16);
        // The encryption key is tied to the device's Android id, and getCallerScope decrypts with
        // the same id; URL-encoding lets the cookie travel inside a query string.
        mCookie = URLEncoder.encode(FileProtector.getInstance(DeviceProperties.getAndroidId()).encryptStringValue(mToken), "UTF-8");

        // Binding to the loopback address means only connections from the device itself can reach
        // the server.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
            mServerSocket = createSSLContext().getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            mServerSocket = new ServerSocket();
            // Address reuse must be set before bind, so that a new server can take the port again
            // while an old socket on it is still closing.
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(loopback, port));
        }

        Thread acceptThread = new Thread("HttpServer") {
            @Override
            public void run() {
                acceptConnections();
            }
        };
        // As a daemon thread, the accept loop does not keep the process alive by itself.
        acceptThread.setDaemon(true);
        acceptThread.start();
        Timber.d("HttpServer: listening on 127.0.0.1:" + port);
    }

    /**
     * A self-signed certificate for 127.0.0.1, made once per server.
     */
    private static SSLContext createSSLContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds; the validity window starts one
        // day (86400000 ms) back and runs 3650 days ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), name, keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty key store, which has to happen before setKeyEntry
        // can be called.
        keyStore.load(null, null);
        // The same empty password protects the key entry and opens it again in
        // keyManagerFactory.init, so the two have to match.
        char[] password = new char[0];
        keyStore.setKeyEntry("localserver", keyPair.getPrivate(), password, new Certificate[] { certificate });
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and does not ask
        // clients for one.
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }

    private void acceptConnections() {
        while (mRunning) {
            try {
                // accept blocks until a client connects; each socket is handled on its own thread
                // so a slow request does not hold up the others.
                final Socket socket = mServerSocket.accept();
                new Thread("HttpServer-request") {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }.start();
            } catch (IOException e) {
                // After stop closes the socket, accept throws; with mRunning already false the
                // error is not logged and the loop ends.
                if (mRunning) {
                    Timber.d(e, "HttpServer: accept failed");
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.length() == 0) {
                return;
            }
            // For example, "POST /x?a=1 HTTP/1.1" gives the method "POST" and the target "/x?a=1";
            // a line with a single word gets the target "/".
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";

            int contentLength = 0;
            String line;
            // Headers end at the first empty line, since readLine has already stripped the CR.
            // Content-Length is the only header read; a value that does not parse throws, and the
            // catch below closes the socket without a reply.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }

            Properties params = new Properties();
            int query = target.indexOf('?');
            if (query >= 0) {
                // Query parameters go in first, so a body parameter with the same name overwrites
                // its query value.
                parseParameters(target.substring(query + 1), params);
            }
            if (contentLength > 0) {
                byte[] body = new byte[contentLength];
                int read = 0;
                // A single read may return fewer bytes than asked for, so reading goes on until
                // the declared length arrives; at end of stream only the bytes received are
                // parsed.
                while (read < contentLength) {
                    int n = in.read(body, read, contentLength - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                parseParameters(new String(body, 0, read, "UTF-8"), params);
            }

            OutputStream out = socket.getOutputStream();
            // OPTIONS is answered with an empty 200 that carries respond's CORS headers, before
            // any AUTH_KEY check.
            if ("OPTIONS".equalsIgnoreCase(method)) {
                respond(out, "200 OK", "text/plain", "");
                return;
            }

            // A null caller scope covers a missing, undecryptable or foreign AUTH_KEY; all three
            // get 403.
            String callerID = getCallerScope(params.getProperty(AUTH_KEY));
            if (callerID == null) {
                respond(out, "403 Forbidden", "text/plain", "Forbidden");
                return;
            }

            if ("true".equalsIgnoreCase(params.getProperty(START_PAGE_MARKER))) {
                // A "debug" parameter of "true" picks the debug page; any other value, or none,
                // picks the normal page.
                String page = "true".equalsIgnoreCase(params.getProperty("debug")) ? mFirstHtmlPageContentsForDebug : mFirstHtmlPageContents;
                if (page == null) {
                    respond(out, "404 Not Found", "text/plain", "Not Found");
                } else {
                    respond(out, "200 OK", "text/html; charset=utf-8", page);
                }
                return;
            }

            String action = params.getProperty("action");
            if (action == null) {
                respond(out, "400 Bad Request", "text/plain", "Bad Request");
                return;
            }
            if (CompilationConfiguration.isHTTPServerLogsEnabled()) {
                Timber.d("HttpServer: action " + action + " from " + callerID);
            }
            // The whole parameter set, AUTH_KEY included, is passed to the action together with
            // the caller's page id; the action's result is sent back as JSON.
            String result = Invoker.forAction(action).invoke(params, callerID, new Properties()).toJSONStr();
            respond(out, "200 OK", "application/json; charset=utf-8", result);
        } catch (Exception e) {
            Timber.d(e, "HttpServer: request failed");
        } finally {
            try {
                // Every connection is closed after a single reply, which matches the "Connection:
                // close" header that respond sends.
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /**
     * The page id that AUTH_KEY carries, or null when it is not one made from this server's cookie
     * in this process.
     */
    private String getCallerScope(String authKey) {
        if (authKey == null) {
            return null;
        }
        // The same Android-id key that encrypted the cookie is used for decryption, so a value
        // made on another device does not decrypt to a match.
        String decrypted = FileProtector.getInstance(DeviceProperties.getAndroidId()).decryptStringValue(authKey);
        if (decrypted == null) {
            return null;
        }
        // For example, "<token> 4321 page7 x" passes when the token is this server's and 4321 is
        // the current process id, and gives "page7"; a fourth word must be present but is not
        // checked.
        String[] parts = decrypted.split(" ");
        if (parts.length < 4 || !mToken.equals(parts[0]) || !String.valueOf(android.os.Process.myPid()).equals(parts[1])) {
            return null;
        }
        return parts[2];
    }

    /**
     * For example, "action=save&x=a%20b&flag" gives action="save", x="a b" and flag="". URLDecoder
     * also turns "+" into a space, and an invalid escape throws to handle's catch.
     */
    private static void parseParameters(String data, Properties params) throws IOException {
        for (String pair : data.split("&")) {
            if (pair.length() == 0) {
                // Empty pairs, as in "a=1&&b=2" or in a trailing "&", are skipped.
                continue;
            }
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Bytes are read one at a time so that nothing past the line end is consumed from the
        // shared stream; the line is decoded only after all its bytes are collected, so multi-byte
        // UTF-8 characters stay whole.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // null means end of stream with nothing read; a last line that has no LF is still
        // returned.
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private static void respond(OutputStream out, String status, String contentType, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: a body of "é" is sent with a length
        // of 2.
        byte[] bytes = body.getBytes("UTF-8");
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: Content-Type\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    public void stop() {
        // The flag is cleared before the socket closes, so the exception that closing raises in
        // accept is recognised as a stop.
        mRunning = false;
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Timber.d(e, "HttpServer: close failed");
        }
    }

    /**
     * The URL-encoded, encrypted cookie that pages extend into their AUTH_KEY.
     */
    public String getCookie() {
        return mCookie;
    }

    public void setFirstHtmlPageContents(String pageContents) {
        mFirstHtmlPageContents = pageContents;
    }

    public void setFirstHtmlPageContentsForDebug(String pageContents) {
        mFirstHtmlPageContentsForDebug = pageContents;
    }

    public void clearRetrieveImageBgTask() {
        // Forwards to the shared image downloader manager, so clearing its background task does
        // not depend on this server instance.
        ImageDownloaderManager.getInstance().clearRetrieveImageBgTask();
    }

    /* --- callbacks into the pages: the same as ActionManager's --- */

    public static String composeResponse(final String results, final String rawData, final boolean successful, final String errorMessage) {
        // Action's own composeResponse, reached through a blank action as ActionManager reaches it.
        return new BlankAction("blank") {
            // Inside this anonymous action, composeResponse resolves to the inherited method and
            // not to the static method of this class; that method's result has toJSONStr, which a
            // String lacks.
            String compose() {
                return composeResponse(results, rawData, successful, errorMessage).toJSONStr();
            }
        }.compose();
    }

    public static String createCallback(String callback, String data) {
        // Like the methods below, this only forwards to ActionManager, so the local server's pages
        // get the same callbacks as pages served through ActionManager.
        return ActionManager.createCallback(callback, data);
    }

    public static void executePostActionCallBackFunctionOnWebView(String pageScope, String jsMethodName) {
        // The page scope names the page whose web view runs the script method.
        ActionManager.executePostActionCallBackFunctionOnWebView(pageScope, jsMethodName);
    }

    public static void executePostActionCallBackFunctionOnWebViewNoWait(String pageScope, String jsMethodName) {
        // Same target as the method above; per its name it does not wait for the script to finish.
        ActionManager.executePostActionCallBackFunctionOnWebViewNoWait(pageScope, jsMethodName);
    }

    public static void executePostActionJSRunnable(PendingActionItem item) {
        // Hands on a pending outgoing-queue item whose post-action script should run.
        ActionManager.executePostActionJSRunnable(item);
    }

    public static void executePostActionJSRunnable(String postActionJS, String result, boolean success, String errorMsg,
                                                   int rowsAdded, int rowsDeleted, int rowsChanged) {
        // The row counts are passed through unchanged for the page's post-action script.
        ActionManager.executePostActionJSRunnable(postActionJS, result, success, errorMsg, rowsAdded, rowsDeleted, rowsChanged);
    }

    public static void executePostActionJSRunnableV2(String postActionJS, String status, long dateAdded, long dateLastRun,
                                                     int attempts, String result, boolean success, String errorMsg,
                                                     int rowsAdded, int rowsDeleted, int rowsChanged) {
        // Adds the queue item's status, timestamps and attempt count to the values of the method
        // above.
        ActionManager.executePostActionJSRunnableV2(postActionJS, status, dateAdded, dateLastRun, attempts, result, success,
                errorMsg, rowsAdded, rowsDeleted, rowsChanged);
    }

    public static void executePostDownloadJSRunnable(String postActionJS, String result, boolean success, String errorMsg) {
        // Forwards the result of a download to the page's post-download script.
        ActionManager.executePostDownloadJSRunnable(postActionJS, result, success, errorMsg);
    }
}
