/*
 * Checks SecureBrowsingActivity and the embedded web page against servers on loopback. An
 * HttpServer answers each path with "page <path>", an Apache SSHD server on ::1 accepts only
 * alice/secret and any port forward, and desktop tests also start a StandInServer. The page and
 * SSH servers are started on free ports before each test, and the @After method stops each server
 * that was started. tunnelIntent signs alice into SessionData and points the browser's SSH at sshd
 * and its proxy port at the page server. waitForLoad polls until the WebView records a loaded URL.
 * The tests cover history, the forwarded port, three ways a download ends in the error toast,
 * repeated page requests without sign-in, and refusal once the host key changes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.ClientCertificateWebViewHttpApi;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.SecureData;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The secure browser opens its SSH tunnel (JSch, with the algorithms it forces) to a served Java
 * SSH server on loopback, forwards local port 3128 to the page server and then loads the page; a
 * page it loads is listed in its history. The embedded web page opens its tunnel to the same server.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesSecureBrowsingTest {

    /**
     * Started only by the tests that go through the desktop; it stays null in the others.
     */
    private StandInServer server;
    private SshServer sshd;
    private HttpServer pageServer;
    /**
     * Written from the SSH server's threads and read by the test thread, hence an atomic
     * reference; it holds the last user name that tried a password.
     */
    private final AtomicReference<String> sshUser = new AtomicReference<>();

    @Before
    public void startServers() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort();
        // backlog 0 means the system default.
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context answers every path not claimed by a more specific context that a test
        // adds later, and echoes the path in a 200 response.
        pageServer.createContext("/", exchange -> {
            byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pageServer.start();

        // IPv6 loopback with port 0; getPort gives the real port after start.
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("::1");
        sshd.setPort(0);
        // Generates an RSA host key for this run; the host-key tests install a fresh provider to
        // get a different key.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // DH group 1 key exchange and ssh-rsa signatures are appended to the defaults, so the
        // client's forced algorithms still find a match.
        List<KeyExchangeFactory> kex = new ArrayList<>(sshd.getKeyExchangeFactories());
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
        sshd.setKeyExchangeFactories(kex);
        List<NamedFactory<org.apache.sshd.common.signature.Signature>> sigs = new ArrayList<>(sshd.getSignatureFactories());
        sigs.add(BuiltinSignatures.rsa);
        sshd.setSignatureFactories(sigs);
        // The user name is recorded before the check, so a failed sign-in is visible in sshUser
        // too.
        sshd.setPasswordAuthenticator((user, password, session) -> {
            sshUser.set(user);
            return "alice".equals(user) && "secret".equals(password);
        });
        // Accepts every forwarding request, including the client's local port forward.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    @After
    public void stopServers() throws Exception {
        // Null checks let teardown run after a @Before that failed early, and in tests that never
        // started the StandInServer.
        if (sshd != null) sshd.stop(true);
        if (pageServer != null) pageServer.stop(0);
        if (server != null) server.stop();
    }

    /** The browser's intent for a page on the page server, through the tunnel, for the signed-in alice. */
    private Intent tunnelIntent(String url) {
        // The browser takes its SSH credentials from SessionData, so they must be set before the
        // activity starts.
        SessionData.getInstance().setUserName("alice");
        SessionData.getInstance().setPassword("secret");
        // The tunnel goes to ::1 on sshd's port, and PROXY_PORT is the page server's port, the
        // target that local port 3128 is forwarded to.
        return new Intent(RuntimeEnvironment.getApplication(), SecureBrowsingActivity.class)
                .putExtra(SecureBrowsingActivity.URL, url)
                .putExtra(SecureBrowsingActivity.SSH_SERVER_OVERRIDE, "::1")
                .putExtra(SecureBrowsingActivity.SSH_PORT, sshd.getPort())
                .putExtra(SecureBrowsingActivity.PROXY_PORT, pageServer.getAddress().getPort());
    }

    /** The browser opened through the tunnel on the page server's start page, once the page has loaded. */
    private ActivityController<SecureBrowsingActivity> openStartPage() throws InterruptedException {
        Intent intent = tunnelIntent("http://127.0.0.1:" + pageServer.getAddress().getPort() + "/start");
        ActivityController<SecureBrowsingActivity> controller = Robolectric.buildActivity(SecureBrowsingActivity.class, intent).setup();
        // Returns only after a load has been recorded, or after waitForLoad's deadline.
        waitForLoad((WebView) controller.get().findViewById(R.id.search));
        return controller;
    }

    /** The notice the browser shows once a download has ended, whether it failed or the file came. */
    private static String downloadNotice(SecureBrowsingActivity browser) {
        // Polls for up to 60000 ms for either toast. It returns the latest toast whatever it is,
        // so on timeout the caller's assertEquals shows what was displayed instead.
        String error = browser.getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT);
        String done = browser.getString(R.string.FILE_DOWNLOADED_NOTIFICATION_TEXT);
        StartScreens.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()) || done.equals(ShadowToast.getTextOfLatestToast()), 60000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitForLoad(WebView webView) throws InterruptedException {
        // Polls every 100 ms for up to 60 s. Each round idles the main looper so work posted from
        // the tunnel thread runs. At the deadline it returns quietly, leaving the callers'
        // assertions to fail.
        long deadline = System.currentTimeMillis() + 60000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPageLoadedInTheBrowserIsListedInItsHistory() throws Exception {
        server = StartHandlers.startStandIn();
        // Signs in through the StandInServer and expects the desktop.
        MainDesktop desktop = (MainDesktop) StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        int pagePort = pageServer.getAddress().getPort();
        String url = "http://127.0.0.1:" + pagePort + "/news";
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Runs the desktop's openWebPageSecure action with the page URL, sshd's port, the page
        // server's port, ::1 and alice's credentials.
        vm.executeAction(vm.getCurrentScope(), "cgo:openWebPageSecure('" + url + "','" + sshd.getPort() + "','" + pagePort
                + "','::1','','','False','True','False','','alice','secret')", null);
        // The action starts the browser from the desktop; the test builds that activity from the
        // intent.
        Intent open = shadowOf(desktop).getNextStartedActivity();
        ActivityController<SecureBrowsingActivity> controller = Robolectric.buildActivity(SecureBrowsingActivity.class, open).setup();
        WebView webView = (WebView) controller.get().findViewById(R.id.search);
        waitForLoad(webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // the WebView reports the finished page to the browser's client
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        new StartScreens(new File("target/start-screens/browser"), false).show(controller.get());

        // the address bar shows the page's address, and both bookmark buttons are on screen
        EditText address = controller.get().findViewById(R.id.type_url);
        assertEquals(url, address.getText().toString());
        // The address bar must be shown and laid out with a width.
        assertTrue(address.isShown() && address.getWidth() > 0);
        // Each bookmark button must be visible, have a width, and end within the decor view's
        // width, so neither is pushed off the right edge.
        int screenWidth = controller.get().getWindow().getDecorView().getWidth();
        for (int id : new int[] {R.id.add_bookmark, R.id.bookmarks}) {
            View button = controller.get().findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.isShown() && button.getWidth() > 0 && at[0] + button.getWidth() <= screenWidth);
        }

        // The menu item starts NavigationBrowserActivity, which is built from the intent it
        // started.
        shadowOf(controller.get()).clickMenuItem(R.id.bookmarks_history);
        NavigationBrowserActivity navigation = Robolectric.buildActivity(NavigationBrowserActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView today = navigation.findViewById(R.id.today_listView);
        // The loaded page is the only entry in today's history.
        assertEquals(1, today.getAdapter().getCount());
        navigation.findViewById(R.id.today_history_img).performClick();
        today.performItemClick(null, 0, 0);
        assertEquals(url, shadowOf(navigation).getResultIntent().getStringExtra("pagename"));

        // Walks the activity through pause, stop and destroy in lifecycle order before the servers
        // are stopped.
        controller.pause().stop().destroy();
    }

    @Test
    public void tunnelConnectsForwardsAndLoadsThePage() throws Exception {
        String url = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/start";
        Intent intent = tunnelIntent(url);
        ActivityController<SecureBrowsingActivity> controller =
                Robolectric.buildActivity(SecureBrowsingActivity.class, intent).setup();

        WebView webView = (WebView) controller.get().findViewById(R.id.search);
        waitForLoad(webView);

        // The SSH server saw alice, the name set in SessionData.
        assertEquals("alice", sshUser.get());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The forwarded local port reaches the page server through the SSH session.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3128/through-tunnel")
                .openConnection(Proxy.NO_PROXY);
        // Proxy.NO_PROXY sends the request straight to local port 3128. The page server's echo of
        // the path shows it went through the SSH forward.
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            assertEquals("page /through-tunnel", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A single SSH session carries both the browser's load and this request.
        assertTrue(sshd.getActiveSessions().size() == 1);

        controller.pause().stop().destroy();
    }

    @Test
    public void aDownloadOfAFileTheServerLacksEndsWithTheErrorNotice() throws Exception {
        int pagePort = pageServer.getAddress().getPort();
        // Files under "/gone/" get 404, because the longer context wins over "/".
        pageServer.createContext("/gone/", exchange -> {
            byte[] body = "not here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        ActivityController<SecureBrowsingActivity> controller = openStartPage();
        WebView webView = (WebView) controller.get().findViewById(R.id.search);

        // the user taps a link to a file the server no longer has, then cancels the sign-in it asks for
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:" + pagePort + "/gone/plan.txt",
                "Mozilla/5.0", "attachment; filename=plan.txt", "text/plain", 13);
        // The download first asks for a sign-in; the test waits for a dialog that has a user-name
        // field.
        assertTrue(StartScreens.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_username) != null, 60000));
        // Cancelling the sign-in must still end the download with the error toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(controller.get().getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT), downloadNotice(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aDownloadCutOffBeforeItsEndEndsWithTheErrorNotice() throws Exception {
        int pagePort = pageServer.getAddress().getPort();
        pageServer.createContext("/cut/", exchange -> {
            // the connection drops after 10 of the 100 bytes the server announced
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("Q3 plan: s".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            // Closing after 10 of the 100 announced bytes ends the response early.
            exchange.close();
        });
        ActivityController<SecureBrowsingActivity> controller = openStartPage();
        WebView webView = (WebView) controller.get().findViewById(R.id.search);

        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:" + pagePort + "/cut/plan.txt",
                "Mozilla/5.0", "attachment; filename=plan.txt", "text/plain", 100);
        assertEquals(controller.get().getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT), downloadNotice(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingTheBrowserWhileADownloadIsRequestedEndsTheDownload() throws Exception {
        int pagePort = pageServer.getAddress().getPort();
        // Both are shared between the server's handler thread and the test thread.
        AtomicBoolean requested = new AtomicBoolean();
        CountDownLatch left = new CountDownLatch(1);
        pageServer.createContext("/slow/", exchange -> {
            requested.set(true);
            try {
                // Holds the answer until the test has left the browser, or until 60 s have passed;
                // an interrupt just lets the answer go out.
                left.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // 401 with length -1 sends no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        ActivityController<SecureBrowsingActivity> controller = openStartPage();
        WebView webView = (WebView) controller.get().findViewById(R.id.search);

        // the user taps a link to a file the server is slow to answer for, and leaves the browser meanwhile
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:" + pagePort + "/slow/plan.txt",
                "Mozilla/5.0", "attachment; filename=plan.txt", "text/plain", 13);
        // Leaving only after the request has reached the server makes the download still pending
        // when the user goes back.
        assertTrue(StartScreens.runUntil(requested::get, 60000));
        // Back comes first and the server is released after, so the answer arrives once the
        // browser has been left.
        controller.get().onBackPressed();
        left.countDown();

        String error = controller.get().getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT);
        // Only the error toast counts here; the success toast would not end the wait.
        assertTrue("the download ends", StartScreens.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 60000));
        controller.pause().stop().destroy();
    }

    @Test
    public void aPageSentWithoutAContentTypeNeedsNoSignInEachTimeItIsAsked() throws Exception {
        // the page server names no Content-Type for its pages
        String url = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/start";
        ClientCertificateWebViewHttpApi api = new ClientCertificateWebViewHttpApi();
        // Calls the api directly with the URL and the application context, leaving every other
        // argument null, 0 or false.
        SecureData page = api.download(url, null, 0, null, RuntimeEnvironment.getApplication(), false, null, null, 0, null, false);
        assertEquals("noAuth", page.getData());

        // the same api asked again requests the page again
        page = api.download(url, null, 0, null, RuntimeEnvironment.getApplication(), false, null, null, 0, null, false);
        // A second call on the same instance gives "noAuth" again.
        assertEquals("noAuth", page.getData());
    }

    @Test
    public void tunnelRefusesTheServerOnceItsHostKeyHasChanged() throws Exception {
        Intent intent = tunnelIntent("http://127.0.0.1:" + pageServer.getAddress().getPort() + "/start");
        // The first run connects once with the original key.
        ActivityController<SecureBrowsingActivity> first = Robolectric.buildActivity(SecureBrowsingActivity.class, intent).setup();
        waitForLoad((WebView) first.get().findViewById(R.id.search));
        // Home is clicked before the teardown.
        first.get().findViewById(R.id.home).performClick();
        first.pause().stop().destroy();

        // the server at the same address now presents another host key
        SimpleGeneratorHostKeyProvider otherKeys = new SimpleGeneratorHostKeyProvider();
        otherKeys.setAlgorithm("RSA");
        // The new provider is set on the running server; the second connection is expected to see
        // its new key.
        sshd.setKeyPairProvider(otherKeys);
        ActivityController<SecureBrowsingActivity> second = Robolectric.buildActivity(SecureBrowsingActivity.class, intent).setup();
        WebView webView = (WebView) second.get().findViewById(R.id.search);
        long deadline = System.currentTimeMillis() + 60000;
        // Polls for up to 60 s for an alert dialog, idling the main looper each round so the
        // dialog can be shown.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // No page may load once the key has changed.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // The dialog's message must name the changed host key.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("HostKey has been changed"));
        second.pause().stop().destroy();
    }

    @Test
    public void embeddedPageTunnelRefusesTheServerOnceItsHostKeyHasChanged() throws Exception {
        server = StartHandlers.startStandIn();
        // Signs in to the desktop, then replaces the session credentials with alice's for the
        // tunnel.
        StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        SessionData.getInstance().setUserName("alice");
        SessionData.getInstance().setPassword("secret");
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        int pagePort = pageServer.getAddress().getPort();
        String url = "http://127.0.0.1:" + pagePort + "/start";
        // The openPage action for the embedded page takes the URL, sshd's port, the page server's
        // port and ::1.
        String open = "cgo:openPage(CGO.EmbeddedWebPage.FF00BBCD.1,'" + url + "','Web','1','" + sshd.getPort() + "','" + pagePort + "','::1','','')";
        vm.executeAction(vm.getCurrentScope(), open, null);
        WebView first = (WebView) vm.getCurrentPage().getView().findViewById(R.id.webView);
        // Waits until the first page has loaded the URL through the tunnel.
        assertTrue(StartScreens.runUntil(() -> url.equals(shadowOf(first).getLastLoadedUrl()), 60000));
        // Leaving the page lets the second openPage build a new page, with a new WebView and
        // tunnel.
        vm.backPressed(true);

        // the server at the same address now presents another host key
        SimpleGeneratorHostKeyProvider otherKeys = new SimpleGeneratorHostKeyProvider();
        otherKeys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(otherKeys);
        vm.executeAction(vm.getCurrentScope(), open, null);
        WebView second = (WebView) vm.getCurrentPage().getView().findViewById(R.id.webView);
        // The result of this wait is not asserted; it gives the failed connection time to surface
        // as the "Connection timeout" dialog.
        StartScreens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Connection timeout".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 60000);

        // The only check is that the second WebView never loaded a URL.
        assertNull(shadowOf(second).getLastLoadedUrl());
    }
}
