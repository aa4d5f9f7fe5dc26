/*
 * Tests the Shop page against the local HttpServer directly, without running the page's scripts.
 * openShop starts the desktop from RuntimeStorageTest.IRIS, opens Shop_2_ from the menu and
 * returns that page. The static helpers are shared with RuntimeV2FilesStartTest: open makes an
 * HTTPS connection to the local server, post sends a form body, read returns the body even for
 * error codes, and authKeyOf pulls the key out of the HTML. Tests take the server address from the
 * first loaded URL and the key from the served HTML, then post actions or call the JSBridge. They
 * check the JSON replies, the WebView's last loaded javascript: URL, or the VM's state.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage.RuntimeStorageTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * V2 pages: the HTML built from the raw template, served by the local HttpServer, and the page's
 * actions run through it.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeV2PageTest {

    /**
     * The VM lives as long as the process and reads the application's databases once, when it is
     * built (as after a login): so every test here parses the same IRIS, the one with DBCgo.
     */
    private HTMLHostPage openShop() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeStorageTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Runs the menu's open action as if from Menu_1_; the looper is idled next so the work it
        // posts finishes before the page is looked up.
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        return (HTMLHostPage) vm.getPageFromScope("Shop_2_");
    }

    @After
    public void tearDown() {
        // Each test starts its own desktop, so each one ends it here.
        RuntimeVirtualMachineTest.finishDesktop();
    }

    /** The WebView trusts the local server's own certificate (HTMLHostPage.onReceivedSslError); so does this client. */
    static HttpURLConnection open(String url) throws Exception {
        // The cast assumes an https URL; a plain http URL would throw ClassCastException here.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                // An empty array rather than null, as the X509TrustManager contract expects.
                return new X509Certificate[0];
            }
        } }, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        return connection;
    }

    static String read(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request if it has not gone yet. For codes of 400 and up the
        // body comes from the error stream, so refusals can still be read.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at end of stream; with a 4096-byte buffer it never returns 0, so the
        // loop stops only at the end.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static HttpURLConnection post(String serverUrl, String body) throws Exception {
        HttpURLConnection connection = open(serverUrl);
        connection.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream. The connection comes back unread, so the
        // reply is only awaited when the caller asks for its code or body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection;
    }

    static String authKeyOf(String html) {
        // Needs the exact spacing AUTH_KEY : "..." and takes the first match; for example,
        // AUTH_KEY : "k9" gives k9.
        Matcher matcher = Pattern.compile("AUTH_KEY : \"([^\"]*)\"").matcher(html);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void theFirstPageIsServedOverTheLocalServerAndItsActionsRun() throws Exception {
        HTMLHostPage shop = openShop();
        assertNotNull(shop);
        WebView webView = shop.getWebViewInstance();
        String firstPageUrl = Shadows.shadowOf(webView).getLastLoadedUrl();
        // The page must come from the local HTTPS server and carry the same query parameter the
        // reload test looks for.
        assertTrue(firstPageUrl, firstPageUrl.startsWith("https://127.0.0.1:") && firstPageUrl.contains("FF01startpageBADFOOD654w=true"));

        HttpURLConnection connection = open(firstPageUrl);
        assertEquals(200, connection.getResponseCode());
        String html = read(connection);
        assertTrue(html, html.contains("<h1>Shop</h1>"));
        assertTrue(html.contains("__GO_HOST_CONFIG"));
        // The base href makes the page's relative links resolve against the local server.
        assertTrue(html.contains("<base href=\"https://127.0.0.1:"));

        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        String authKey = authKeyOf(html);
        // The set and the get are separate requests with the same key, so the global must outlive
        // a single request.
        JSONObject set = new JSONObject(read(post(server, "action=go.setGlobal&name=color&value=blue&AUTH_KEY=" + authKey)));
        assertEquals("success", set.getJSONObject("status").getString("complete"));
        JSONObject get = new JSONObject(read(post(server, "action=go.getGlobal&name=color&AUTH_KEY=" + authKey)));
        assertEquals("blue", get.getString("value"));
    }

    @Test
    public void thePageScriptRunsNativeActionsThroughTheJSBridge() throws Exception {
        HTMLHostPage shop = openShop();
        Object bridge = Shadows.shadowOf(shop.getWebViewInstance()).getJavascriptInterface("JSBridge");
        // The bridge takes PAGE_SCOPE instead of AUTH_KEY. The value is URL-encoded, so "X & L"
        // arrives as X+%26+L and the ampersand is not read as a field separator.
        String set = ((gr.selvoro.citrongo.enterprise.client.basic.core.application.JSBridge) bridge)
                .executeNativeCall("action=go.setGlobal&name=size&value=" + URLEncoder.encode("X & L", "UTF-8") + "&PAGE_SCOPE=Shop_2_");
        assertEquals("X & L", new JSONObject(set).getString("value"));
        // The value is also stored under the global scope _WEB_TEMPORARY_, where the VM's pool can
        // read it.
        assertEquals("X & L", gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool.getInstance()
                .getGlobalVariable("_WEB_TEMPORARY_", "size", "").getValueNoNull());
    }

    @Test
    public void aValueWithQuotesComesBackWholeThroughTheJSBridge() throws Exception {
        HTMLHostPage shop = openShop();
        gr.selvoro.citrongo.enterprise.client.basic.core.application.JSBridge bridge = (gr.selvoro.citrongo.enterprise.client.basic.core.application.JSBridge)
                Shadows.shadowOf(shop.getWebViewInstance()).getJavascriptInterface("JSBridge");
        // The quote travels as %22, and the get reply must escape it inside the JSON for the whole
        // value to parse back.
        bridge.executeNativeCall("action=go.setGlobal&name=size&value=" + URLEncoder.encode("15\" screen", "UTF-8") + "&PAGE_SCOPE=Shop_2_");
        String get = bridge.executeNativeCall("action=go.getGlobal&name=size&PAGE_SCOPE=Shop_2_");
        assertEquals("15\" screen", new JSONObject(get).getString("value"));
    }

    @Test
    public void theServerRefusesRequestsWithoutAValidAuthKey() throws Exception {
        HTMLHostPage shop = openShop();
        String firstPageUrl = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));

        // A request with no key at all is refused with 403.
        assertEquals(403, post(server, "action=go.getGlobal&name=color").getResponseCode());
        // A key of the right shape, "cookie pid page number" encrypted by FileProtector, such as
        // "othercookie 1234 Shop_2_ 7", is still refused because its cookie part is not the VM's.
        String foreign = URLEncoder.encode(FileProtector.encryptStringValue(
                String.format("%s %d %s %d", "othercookie", android.os.Process.myPid(), "Shop_2_", 7L)), "UTF-8");
        assertEquals(403, post(server, "action=go.getGlobal&name=color&AUTH_KEY=" + foreign).getResponseCode());
        // Decodes and decrypts the VM's real cookie, then rebuilds the key with pid + 1, to show
        // the process id is checked as well.
        String cookie = FileProtector.decryptStringValue(java.net.URLDecoder.decode(
                VirtualMachine.getVMExecutionContext().getHttpRequestCookie(), "UTF-8"));
        String otherProcess = URLEncoder.encode(FileProtector.encryptStringValue(
                String.format("%s %d %s %d", cookie, android.os.Process.myPid() + 1, "Shop_2_", 7L)), "UTF-8");
        assertEquals(403, post(server, "action=go.getGlobal&name=color&AUTH_KEY=" + otherProcess).getResponseCode());

        String html = read(open(firstPageUrl));
        // With a valid key, an unknown action still gets a JSON reply with an error status, while
        // a body with no action at all is refused with 400.
        JSONObject unknown = new JSONObject(read(post(server, "action=go.noSuchAction&AUTH_KEY=" + authKeyOf(html))));
        assertEquals("error", unknown.getJSONObject("status").getString("complete"));
        assertEquals(400, post(server, "name=color&AUTH_KEY=" + authKeyOf(html)).getResponseCode());
    }

    @Test
    public void pageEventsRegisteredThroughTheServerCallBackIntoThePage() throws Exception {
        HTMLHostPage shop = openShop();
        WebView webView = shop.getWebViewInstance();
        String firstPageUrl = Shadows.shadowOf(webView).getLastLoadedUrl();
        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        String authKey = authKeyOf(read(open(firstPageUrl)));

        // The response codes are read only so that each post completes before the next step. The
        // PageLoaded callback is a bare function name, while the back event's callback is a call
        // expression.
        post(server, "action=go.registerEvent&type=PageLoaded&params=" + URLEncoder.encode("{\"callback\":\"onLoaded\"}", "UTF-8")
                + "&AUTH_KEY=" + authKey).getResponseCode();
        post(server, "action=go.registerEvent&type=backEvent&params=" + URLEncoder.encode("{\"callback\":\"onBack()\"}", "UTF-8")
                + "&AUTH_KEY=" + authKey).getResponseCode();

        // the WebView reports the page as loaded
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, firstPageUrl);
        ShadowLooper.idleMainLooper();
        // The loaded event calls its function with the event data wrapped, as
        // (onLoaded)(parseJSON(...)).
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl(), Shadows.shadowOf(webView).getLastLoadedUrl().startsWith("javascript:(onLoaded)(parseJSON("));

        VirtualMachine.getVMExecutionContext().backPressed(true);
        ShadowLooper.idleMainLooper();
        // The back callback is loaded as written. The page stays current, so the press is handed
        // to the page rather than leaving it.
        assertEquals("javascript:onBack()", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals("Shop_2_", VirtualMachine.getVMExecutionContext().getCurrentPage().getId());
    }

    @Test
    public void anExpiringPageIsReloadedWhenShownAgain() throws Exception {
        HTMLHostPage shop = openShop();
        WebView webView = shop.getWebViewInstance();
        String firstLoad = Shadows.shadowOf(webView).getLastLoadedUrl();
        // The first load is reported finished before navigating away, so the page counts as loaded
        // once.
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, firstLoad);
        ShadowLooper.idleMainLooper();

        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction(shop.resolveAction("cgo:openPage(Orders_1_)"));
        ShadowLooper.idleMainLooper();
        assertEquals("Orders_1_", vm.getCurrentPage().getId());

        vm.backPressed(true);
        // The slide animation is ended before the current page is checked.
        RuntimeVirtualMachineTest.endSlideAnimation();
        assertEquals("Shop_2_", vm.getCurrentPage().getId());
        String reload = Shadows.shadowOf(webView).getLastLoadedUrl();
        // The reload carries the same start-page parameter as the first load, but its URL differs
        // from it.
        assertTrue(reload, reload.contains("FF01startpageBADFOOD654w=true") && !reload.equals(firstLoad));
    }

    @Test
    public void aPageSchedulesALocalNotification() throws Exception {
        HTMLHostPage shop = openShop();
        String firstPageUrl = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        String authKey = authKeyOf(read(open(firstPageUrl)));
        // dateShow is in seconds since the epoch, one hour ahead; the alarm is set in
        // milliseconds, so at = 1000 would trigger at 1000000.
        long at = System.currentTimeMillis() / 1000 + 3600;

        JSONObject reply = new JSONObject(read(post(server, "action=go.localNotification&options="
                + URLEncoder.encode("{\"message\":\"Cart waiting\",\"dateShow\":\"" + at + "\",\"title\":\"Shop\"}", "UTF-8")
                + "&AUTH_KEY=" + authKey)));
        assertEquals("success", reply.getJSONObject("status").getString("complete"));
        android.app.AlarmManager alarms = (android.app.AlarmManager) shop.getWebViewInstance().getContext()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(at * 1000, Shadows.shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aDatabaseBatchReportsEachStatementToThePageCallback() throws Exception {
        HTMLHostPage shop = openShop();
        // Orders is emptied so the final count is exactly the rows this batch inserted.
        VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo", "delete from Orders");
        WebView webView = shop.getWebViewInstance();
        String firstPageUrl = Shadows.shadowOf(webView).getLastLoadedUrl();
        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        String authKey = authKeyOf(read(open(firstPageUrl)));

        // In stoponerror mode the first insert succeeds and the second fails on a table that does
        // not exist. The success reply only means the batch was accepted; the outcome arrives
        // later through onBatch.
        String options = "{\"dbname\":\"DBCgo\",\"mode\":\"stoponerror\",\"sql\":["
                + "\"insert into Orders (id, title) values ('1', 'A')\",\"insert into NoSuchTable values (1)\"]}";
        JSONObject reply = new JSONObject(read(post(server, "action=db.executeBatch&callback=onBatch&options="
                + URLEncoder.encode(options, "UTF-8") + "&AUTH_KEY=" + authKey)));
        assertEquals("success", reply.getJSONObject("status").getString("complete"));

        String callback = null;
        // Polls for up to 30 s, idling the main looper each time, until the WebView has been told
        // to load the onBatch callback.
        long deadline = System.currentTimeMillis() + 30000;
        while ((callback == null || !callback.contains("onBatch")) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            callback = Shadows.shadowOf(webView).getLastLoadedUrl();
        }
        assertTrue(callback, callback.startsWith("javascript:(onBatch)(parseJSON("));
        // The result JSON is embedded as a string inside the javascript: URL, so its quotes appear
        // escaped, and it must report an error.
        assertTrue(callback, callback.contains("\\\"complete\\\":\\\"error\\\""));
        // One row remains: the first insert persists even though a later statement failed.
        assertEquals(1, VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", "select * from Orders").size());
    }

    @Test
    public void anAlertWithoutACallbackClosesOnOk() throws Exception {
        HTMLHostPage shop = openShop();
        String firstPageUrl = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        String server = firstPageUrl.substring(0, firstPageUrl.indexOf('?'));
        String authKey = authKeyOf(read(open(firstPageUrl)));

        // No callback parameter is sent, so the dialog's OK has nothing to call back.
        JSONObject reply = new JSONObject(read(post(server, "action=go.alert&title=Shop&message="
                + URLEncoder.encode("Order sent", "UTF-8") + "&AUTH_KEY=" + authKey)));
        assertEquals("success", reply.getJSONObject("status").getString("complete"));
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Order sent", Shadows.shadowOf(alert).getMessage().toString());
        // Clicking OK must dismiss the dialog and leave Shop_2_ current.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isShowing());
        assertEquals("Shop_2_", VirtualMachine.getVMExecutionContext().getCurrentPage().getId());
    }

    @Test
    public void aPageWithAVideoOfItsOwnIsServedWithAPlayPicture() throws Exception {
        // Starts from a variant of the IRIS whose Shop page embeds a video element.
        RuntimeVirtualMachineTest.startDesktop(RuntimeStorageTest.IRIS.replace("<h1>Shop</h1>",
                "<h1>Shop</h1><video src='intro.mp4' controls></video>"));
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        HTMLHostPage shop = (HTMLHostPage) vm.getPageFromScope("Shop_2_");
        String firstPageUrl = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        assertNotNull("the page is loaded", firstPageUrl);
        String html = read(open(firstPageUrl));
        assertTrue(html, html.contains("<h1>Shop</h1>"));
        assertTrue(html, html.contains("src=\"godrawablefiles://video_play_indicator.png\""));
        assertFalse(html, html.contains("<video"));
    }
}
