package gr.selvoro.citrongo.enterprise.client.basic.networking.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.WebPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** A download from an intranet server that asks for NTLM: the embedded web page asks the user, then the file comes. */
@RunWith(RobolectricTestRunner.class)
public class InfraNtlmTest {

    /**
     * Started inside each test or helper, hence the null check in tearDown.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /** Opens the intranet page that holds plan.txt, and the user taps its download link, then signs in when asked. */
    private WebView downloadPlanSignedIn() throws Exception {
        server = StandInServer.start();
        InfraModules.install(server);
        Map<String, String> file = new LinkedHashMap<>();
        file.put("path", "/intranet/docs/plan.txt");
        file.put("data", "Q3 plan: ship");
        // The row maps the download's path to the text served for it, which the first test
        // compares with the saved file.
        server.rows(InfraModules.INTRANET).add(file);
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openWebPage('" + server.baseUrl() + "/intranet/index.html')", null);
        // Ending the slide animation makes the web page the current page, so its WebView can be
        // looked up.
        RuntimeVirtualMachineTest.endSlideAnimation();
        WebView webView = (WebView) ((WebPage) vm.getCurrentPage()).getView().findViewById(R.id.webView);

        // the user taps a download link on the page
        tapDownload(webView, server.baseUrl() + "/intranet/docs/plan.txt");
        // The wait checks for the username field because the latest dialog may be another one,
        // such as the loading dialog the last test backs out of.
        StartScreens.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_username) != null, 30_000);
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertNotNull(signIn.findViewById(R.id.input_username));
        ((EditText) signIn.findViewById(R.id.input_domain)).setText("CORP");
        ((EditText) signIn.findViewById(R.id.input_username)).setText("alice");
        ((EditText) signIn.findViewById(R.id.input_password)).setText("alice-pass");
        // Pressing OK hands the credentials to the pending download; the helper returns without
        // waiting for it to finish.
        signIn.findViewById(R.id.btn_ok).performClick();
        return webView;
    }

    /**
     * Supplies what a tapped link would: the filename in Content-Disposition is the URL's last
     * segment (plan.txt for the plan URL), and the length 13 is the character count of the seeded
     * text, passed for every URL.
     */
    private static void tapDownload(WebView webView, String url) {
        Shadows.shadowOf(webView).getDownloadListener().onDownloadStart(url,
                "Mozilla/5.0", "attachment; filename=" + url.substring(url.lastIndexOf('/') + 1), "text/plain", 13);
    }

    @Test
    public void aDownloadBehindNtlmArrivesAfterTheUserSignsIn() throws Exception {
        downloadPlanSignedIn();

        final File saved = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "plan.txt");
        // After the file exists, the test also waits for the local indexer to list it before
        // reading its content.
        assertTrue("downloaded", StartScreens.runUntil(saved::exists, 30_000));
        StartScreens.runUntil(() -> gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer.getInstance()
                .containsFile(saved.getAbsolutePath()), 30_000);
        try (InputStream in = FileSystemOperations.readFile(saved)) {
            assertEquals("Q3 plan: ship", IOUtils.toString(in, "UTF-8"));
        }
        boolean negotiated = false;
        // The list is locked while it is scanned, so requests recorded meanwhile cannot change it
        // during iteration.
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                negotiated |= request.headers.getOrDefault("authorization", "").startsWith("NTLM ");
        }
        assertTrue(negotiated);
    }

    @Test
    public void aFileThatIsGoneEndsTheDownloadWithTheKeptSignIn() throws Exception {
        WebView webView = downloadPlanSignedIn();
        // The first toast marks the end of the plan download, so the sign-in has been used once
        // before the next link is tapped.
        assertTrue(StartScreens.runUntil(() -> ShadowToast.shownToastCount() == 1, 30_000));

        // the page keeps the sign-in; the server answers 404 for a file it no longer has
        tapDownload(webView, server.baseUrl() + "/intranet/docs/old-plan.txt");
        // The second toast ends the failed download, and its text must not be the completion
        // message.
        assertTrue("the download ends", StartScreens.runUntil(() -> ShadowToast.shownToastCount() == 2, 30_000));
        assertFalse("not shown as done", "Download Completed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theKeptSignInGoesToNoOtherHostALinkMovesTo() throws Exception {
        WebView webView = downloadPlanSignedIn();
        assertTrue(StartScreens.runUntil(() -> ShadowToast.shownToastCount() == 1, 30_000));
        // a link on the intranet moves to a wiki on another host, which asks for Basic sign-in
        server.route("/moved/", (request, s) -> {
            // The handler is given the server, so the Location is built from its port with the
            // host name localhost.
            StandInServer.Reply moved = StandInServer.Reply.status(302, "moved");
            moved.headers.put("Location", "http://localhost:" + s.port() + "/wiki/plan.txt");
            return moved;
        });
        server.route("/wiki/", (request, s) -> {
            // A 401 with a Basic challenge invites credentials; the kept NTLM sign-in must not be
            // offered to it.
            StandInServer.Reply refused = StandInServer.Reply.status(401, "authentication required");
            refused.headers.put("WWW-Authenticate", "Basic realm=\"wiki\"");
            return refused;
        });

        tapDownload(webView, server.baseUrl() + "/moved/plan.txt");
        assertTrue(StartScreens.runUntil(() -> ShadowToast.shownToastCount() == 2, 30_000));
        int asked = 0;
        // Every request to /wiki/ must lack an Authorization header, and asked > 0 proves the
        // redirect was followed at all.
        for (StandInServer.Request request : server.received) {
            if (request.path.startsWith("/wiki/")) {
                asked++;
                assertFalse("no password for the wiki", request.headers.containsKey("authorization"));
            }
        }
        assertTrue(asked > 0);
    }

    @Test
    public void leavingThePageWhileItsServerIsStillAnsweringADownloadLeavesTheAppRunning() throws Exception {
        server = StandInServer.start();
        InfraModules.install(server);
        // asked tells the test the server is holding the request; the latch keeps the handler
        // waiting, for up to 30 seconds, until the page has been left.
        AtomicBoolean asked = new AtomicBoolean();
        CountDownLatch left = new CountDownLatch(1);
        // the server is slow to answer for the file
        server.route("/slow/", (request, s) -> {
            asked.set(true);
            left.await(30, TimeUnit.SECONDS);
            return StandInServer.Reply.text("Q3 plan: ship");
        });
        MainDesktop desktop = RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openWebPage('" + server.baseUrl() + "/intranet/index.html')", null);
        RuntimeVirtualMachineTest.endSlideAnimation();
        WebView webView = (WebView) ((WebPage) vm.getCurrentPage()).getView().findViewById(R.id.webView);

        // the user taps a download link and leaves the page before the server answers: the first
        // back closes the loading dialog, the second leaves the page
        tapDownload(webView, server.baseUrl() + "/slow/minutes.txt");
        // Backing out only after the server has the request makes sure the page is left
        // mid-download.
        assertTrue(StartScreens.runUntil(asked::get, 30_000));
        ShadowDialog.getLatestDialog().onBackPressed();
        desktop.onBackPressed();
        assertFalse(vm.getCurrentPage() instanceof WebPage);
        // Releasing the latch lets the server answer after the page is gone.
        left.countDown();

        final File saved = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "minutes.txt");
        // The download still completes and is indexed even though its page was left.
        assertTrue("downloaded", StartScreens.runUntil(() -> LocalFileIndexer.getInstance().containsFile(saved.getAbsolutePath()), 30_000));
        // Idling the main looper for a second gives any delayed toast time to show before the
        // count is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("nothing shown for the page left", 0, ShadowToast.shownToastCount());
    }
}
