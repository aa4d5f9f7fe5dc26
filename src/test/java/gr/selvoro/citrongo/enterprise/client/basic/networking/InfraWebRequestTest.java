package gr.selvoro.citrongo.enterprise.client.basic.networking;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.InfraLanguageTest;
import standin.server.StandInServer;

/** A page's web request (the stand-alone connector): a DELETE with a body and a header, and the reply's code, headers and body handed back to the page. */
@RunWith(RobolectricTestRunner.class)
public class InfraWebRequestTest {

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /** The shop page's go.webRequest with these parameters, sent as the page's script sends it to the local server. */
    private static JSONObject webRequestFromTheShopPage(String parameters) throws Exception {
        // Each call starts a fresh desktop, which tearDown finishes.
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Opening the page posts work to the main looper; idling it lets the page load its WebView
        // before the last loaded URL is read.
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        HTMLHostPage shop = (HTMLHostPage) vm.getPageFromScope("Shop_2_");
        String url = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        // The parameters follow the action after an ampersand as a form-encoded string, which is
        // why the callers URL-encode every value.
        return InfraLanguageTest.action(url, InfraLanguageTest.served(url, null), "action=go.webRequest&" + parameters);
    }

    @Test
    public void aPagesWebRequestReachesTheServerAndItsReplyThePage() throws Exception {
        server = StandInServer.start();
        server.route("/api/orders/", (request, s) -> {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("method", request.method);
            row.put("body", new String(request.body, "UTF-8"));
            row.put("key", request.headers.get("x-api-key"));
            s.rows("api").add(row);
            // The reply sets its own content type and an extra header, which the page should find
            // among the returned headers.
            StandInServer.Reply reply = StandInServer.Reply.text("{\"deleted\":1}");
            reply.contentType = "application/json";
            reply.headers.put("X-Request-Id", "r-17");
            return reply;
        });
        JSONObject reply = webRequestFromTheShopPage("url="
                + URLEncoder.encode(server.baseUrl() + "/api/orders/42", "UTF-8") + "&type=DELETE&data="
                + URLEncoder.encode("{\"reason\":\"duplicate\"}", "UTF-8") + "&headers="
                + URLEncoder.encode("{\"X-Api-Key\":\"k-9\"}", "UTF-8"));

        // The whole reply is the failure message, so a failed run shows what the page received.
        assertEquals(reply.toString(), "success", reply.getJSONObject("status").getString("complete"));
        Map<String, String> received = server.rows("api").get(0);
        assertEquals("DELETE", received.get("method"));
        assertEquals("{\"reason\":\"duplicate\"}", received.get("body"));
        assertEquals("k-9", received.get("key"));
        // status.value holds the response as a JSON string, so it is parsed a second time.
        JSONObject value = new JSONObject(reply.getJSONObject("status").getString("value"));
        assertEquals(200, value.getInt("statusCode"));
        assertEquals("{\"deleted\":1}", value.getString("body"));
        // Lower-casing the whole headers text before parsing makes the lookup independent of
        // header-name case; the value r-17 is already lower case, so it survives unchanged.
        assertEquals("r-17", new JSONObject(value.getString("headers").toLowerCase()).getString("x-request-id"));
    }

    /** A DELETE the server answers with 204 No Content succeeded: the page gets the 204 and an empty body. */
    @Test
    public void aDeleteAnsweredWithNoContentReachesThePageAsSuccess() throws Exception {
        server = StandInServer.start();
        server.route("/api/orders/", (request, s) -> {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("method", request.method);
            s.rows("api").add(row);
            // No body or headers are sent in this case, so only the method is recorded.
            return StandInServer.Reply.status(204, "");
        });
        JSONObject reply = webRequestFromTheShopPage("url="
                + URLEncoder.encode(server.baseUrl() + "/api/orders/42", "UTF-8") + "&type=DELETE");

        assertEquals("DELETE", server.rows("api").get(0).get("method"));
        assertEquals(reply.toString(), "success", reply.getJSONObject("status").getString("complete"));
        JSONObject value = new JSONObject(reply.getJSONObject("status").getString("value"));
        // The 204 still counts as complete success, and the body arrives as an empty string, since
        // getString would throw on a missing field.
        assertEquals(204, value.getInt("statusCode"));
        assertEquals("", value.getString("body"));
    }
}
