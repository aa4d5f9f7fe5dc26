/*
 * Tests the file actions the Shop page sends to the local server, posting them directly rather
 * than through a page script. Setup logs in, opens Shop, and takes from the page's first loaded
 * URL both the server address (everything before '?') and the AUTH_KEY found in the HTML served
 * there. call then builds form bodies the way the page would and sends them through
 * RuntimeV2PageTest's HTTPS helpers. The tests write and read back text, upload a written file to
 * a throwaway HTTP server on a free port, and follow an opened shared file through to the viewer
 * activity.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.NativeModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** A V2 page's file actions, on the served IRIS's Shop page reached from the start, under the app's encrypted storage. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RuntimeV2FilesStartTest {

    private StandInServer server;
    /**
     * Set in openShop and used by every call; both belong to the session started for the current
     * test.
     */
    private String pageServer;
    private String authKey;

    @Before
    public void openShop() throws Exception {
        server = StartHandlers.startStandIn();
        MainDesktop desktop = (MainDesktop) StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        NativeTestSupport.tapApp(desktop, "Shop");
        HTMLHostPage shop = (HTMLHostPage) NativeTestSupport.vm().getPageFromScope("Shop_2_");
        String firstPageUrl = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        pageServer = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        // Fetches the first page again, because the key sits only in the served HTML.
        authKey = RuntimeV2PageTest.authKeyOf(RuntimeV2PageTest.read(RuntimeV2PageTest.open(firstPageUrl)));
    }

    @After
    public void stop() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /** What the page's script posts to the local server. */
    private String call(String action, String parameters) throws Exception {
        // parameters must already start with '&' and be URL-encoded; the key goes last. For
        // example, call("a.b", "&x=1") posts action=a.b&x=1&AUTH_KEY=key.
        return RuntimeV2PageTest.read(RuntimeV2PageTest.post(pageServer, "action=" + action + parameters + "&AUTH_KEY=" + authKey));
    }

    private String call(String action, JSONObject options) throws Exception {
        // The options travel as one form field, so the JSON text is URL-encoded to keep its
        // braces, quotes and colons intact.
        return call(action, "&options=" + URLEncoder.encode(options.toString(), "UTF-8"));
    }

    private void write(String file, String text, boolean append) throws Exception {
        // append travels as the string "true" or "false", not as a JSON boolean.
        String reply = call("system.writeFile", new JSONObject().put("file", file).put("data", text).put("dataAs", "text").put("append", String.valueOf(append)));
        // Any reply containing "success" passes, and the whole reply becomes the failure message.
        assertTrue(reply, reply.contains("success"));
    }

    @Test
    public void appendedTextReadsBackAfterTheOld() throws Exception {
        // The first write does not append, so text left by an earlier run is replaced. The second
        // appends with no separator, so the file should read back as the two pieces joined.
        write("notes/log.txt", "first line;", false);
        write("notes/log.txt", "second line", true);
        String reply = call("system.readFile", new JSONObject().put("file", "notes/log.txt").put("readAs", "text"));
        assertTrue(reply, reply.contains("first line;second line"));
    }

    @Test
    public void aRecordingsRelativePathIsUploadedWithItsContent() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        HttpServer upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upload.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                // The handler runs on the server's own threads while the test polls, so both sides
                // lock received.
                synchronized (received) {
                    received.write(body);
                }
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        upload.start();
        try {
            // where the page's recorder keeps its recordings, under the path it returns
            write("Voice/rec1.wav", "RIFF voice data", false);
            // A success reply only shows the upload was accepted; the bytes reach the server
            // later, so the check below waits for them.
            String reply = call("system.httpUpload", new JSONObject().put("destinationUrl", "http://127.0.0.1:" + upload.getAddress().getPort() + "/upload")
                    .put("file", "Voice/rec1.wav").put("method", "POST").put("parameters", new JSONObject()).put("headers", new JSONObject()));
            assertTrue(reply, reply.contains("success"));
            assertTrue(NativeTestSupport.waitFor(() -> {
                synchronized (received) {
                    // Checked with contains, so the request body may wrap the file's bytes in
                    // other content and still pass.
                    return new String(received.toByteArray(), StandardCharsets.UTF_8).contains("RIFF voice data");
                }
            }));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and 0 means no
            // grace period.
            upload.stop(0);
        }
    }

    @Test
    public void aFileOpenedForPreviewReachesTheViewerReadable() throws Exception {
        // Seeds a shared-file row whose binary column holds the file's bytes as base64.
        server.rows(NativeModules.SHARED_FILES).add(NativeTestSupport.row("id", "F-minutes", "name", "minutes.json",
                "binary", Base64.getEncoder().encodeToString("{\"agreed\":true}".getBytes("UTF-8"))));
        // name and contents point at the seeded row's columns for the file name and its bytes,
        // params picks the row by its id, and preview asks for the file to be viewed.
        String reply = call("go.openFile", "&method=D0_2547_DB8_9&name=name&contents=binary&preview=true&params="
                + URLEncoder.encode("{\"fileid\":\"F-minutes\"}", "UTF-8"));
        assertTrue(reply, reply.contains("success"));

        // downloaded as a temporary file (cgo:openFile(url,2)), then handed through the file-open receiver to the app's viewer
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] viewer = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other activities
        // seen while polling are dropped until the viewer's appears.
        assertTrue(NativeTestSupport.waitFor(() -> (viewer[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null
                && LocalFileViewActivity.class.getName().equals(viewer[0].getComponent().getClassName())));
        // Starts the viewer with the captured intent; setup runs its lifecycle up to resumed.
        LocalFileViewActivity view = Robolectric.buildActivity(LocalFileViewActivity.class, viewer[0]).setup().get();
        NativeTestSupport.settle();
        Intent shown = Shadows.shadowOf(view).getNextStartedActivity();
        // The viewer passes the file on with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        // The readable copy must sit in the temp shared directory under the row's file name and
        // hold the original JSON byte for byte.
        File plain = new File(FileSystemLocations.getTempSharedDirectory(), "minutes.json");
        assertEquals("{\"agreed\":true}", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
    }
}
