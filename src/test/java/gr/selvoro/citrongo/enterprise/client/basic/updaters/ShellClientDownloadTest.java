/*
 * Checks BackgroundUpdater.retrieveClientUpdates against a local HttpServer. A first download that
 * gets a 404 leaves no _client_temp.apk in the store data directory, a second call saves the
 * served bytes there, and a third call sends no request because the file is already saved. The
 * handler counts requests in an AtomicInteger because it runs on a server thread. waitForRequests
 * polls that count while idling the main looper, then idles a little longer.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The client package download behind BackgroundUpdater.retrieveClientUpdates. */
@RunWith(RobolectricTestRunner.class)
public class ShellClientDownloadTest {

    @Test
    public void aFailedDownloadCanBeRetriedAndASavedOneIsNotFetchedAgain() throws Exception {
        final byte[] apk = {0x50, 0x4b, 0x03, 0x04, 1, 2, 3};
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int n = requests.incrementAndGet();
            // the first request finds nothing, later ones get the package
            byte[] body = n == 1 ? new byte[0] : apk;
            // Length -1 sends the 404 with no body, and the 200 declares the package's exact
            // length.
            exchange.sendResponseHeaders(n == 1 ? 404 : 200, n == 1 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/client/app.apk";
            File saved = new File(FileSystemLocations.getStoreDataDirPath(), "_client_temp.apk");
            BackgroundUpdater updater = BackgroundUpdater.getInstance();

            updater.retrieveClientUpdates(url, false);
            waitForRequests(requests, 1);
            // After the failed download no file may be left.
            assertFalse(saved.exists());

            updater.retrieveClientUpdates(url, false);
            waitForRequests(requests, 2);
            // Waits up to 1000 rounds of 20 ms for the worker to write the file.
            for (int i = 0; i < 1000 && !saved.exists(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

            updater.retrieveClientUpdates(url, false);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            // The count is still 2, so the third call made no request.
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    private static void waitForRequests(AtomicInteger requests, int n) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s, for the count to reach n.
        for (int i = 0; i < 200 && requests.get() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(requests.get() >= n);
        // let the worker report back on the main thread
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
