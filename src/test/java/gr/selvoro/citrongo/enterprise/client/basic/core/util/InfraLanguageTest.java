/*
 * Checks that an application's HTML page follows the language chosen for it. The IRIS is rewritten
 * so the page title comes from the string ${Lang:title} and application 2 lists en as default and
 * es as an alternative. Tests write .res files into the application's resource folder before
 * starting the desktop, then open the Shop page. They fetch its HTML over HTTPS with served and
 * post page actions with action, which needs the AUTH_KEY found in that HTML. The served and
 * action helpers are public and static, so other tests call them too.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

/** The language of an application: its page shows the strings of the IRIS's default language, and the page's setLanguage switches them. */
@RunWith(RobolectricTestRunner.class)
public class InfraLanguageTest {

    /**
     * Swaps the fixed title for a language lookup and inserts an init block naming en (default
     * "1") and es (default "0") as the locales of application 2.
     */
    private static final String IRIS = RuntimeVirtualMachineTest.IRIS
            .replace("<h1>Shop</h1>", "<h1>${Lang:title}</h1>")
            .replace("\"version\":\"1\",", "\"version\":\"1\",\"init\":{\"localization\":{\"app\":[{\"id\":\"2\",\"locale\":["
                    + "{\"name\":\"en\",\"default\":\"1\"},{\"name\":\"es\",\"default\":\"0\"}]}]}},");

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    /** The page as the WebView gets it from the local server (which uses its own certificate); with a body, a page action posted to it. */
    public static String served(String url, String body) throws Exception {
        // The URL must be https, because the cast to HttpsURLConnection fails for any other
        // scheme.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body turns the request into a form POST; with a null body the request is
            // a plain GET.
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    /**
     * Builds the form action=go.setLanguage&options= followed by URL-encoded JSON, for example
     * {"lang":"es"}, and returns the reply's status.complete value, such as "success" or "error".
     */
    private static String setLanguage(String pageUrl, String html, String lang) throws Exception {
        return action(pageUrl, html, "action=go.setLanguage&options=" + URLEncoder.encode("{\"lang\":\"" + lang + "\"}", "UTF-8"))
                .getJSONObject("status").getString("complete");
    }

    /** A page action posted to the local server with the page's own key, as the page script posts it. */
    public static JSONObject action(String pageUrl, String html, String form) throws Exception {
        // The key is taken from the served HTML, so html must be a page fetched earlier for the
        // same page URL.
        Matcher key = Pattern.compile("AUTH_KEY : \"([^\"]*)\"").matcher(html);
        assertTrue(key.find());
        // Posts to the page URL with its query removed, so the URL must contain a question mark;
        // otherwise indexOf returns -1 and substring throws.
        String reply = served(pageUrl.substring(0, pageUrl.indexOf('?')), form + "&AUTH_KEY=" + key.group(1));
        // Runs main-looper work five times so that anything the action queued, such as a page
        // reload, finishes before the reply is returned.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
        return new JSONObject(reply);
    }

    @Test
    public void theApplicationsPageShowsTheChosenLanguage() throws Exception {
        File app = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), "2");
        // en.res holds items as an array and es.res holds a single item object, so both shapes of
        // the file are read.
        FileUtils.writeStringToFile(new File(app, "en.res"), "{\"root\":{\"item\":[{\"id\":\"title\",\"value\":\"Shop\"}]}}", "UTF-8");
        FileUtils.writeStringToFile(new File(app, "es.res"), "{\"root\":{\"item\":{\"id\":\"title\",\"value\":\"Tienda\"}}}", "UTF-8");
        RuntimeVirtualMachineTest.startDesktop(IRIS);
        // No language has been chosen yet, so the locale marked default "1" in the IRIS applies.
        assertEquals("en", GlobalApplicationContext.getLanguage("2"));
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        HTMLHostPage shop = (HTMLHostPage) vm.getPageFromScope("Shop_2_");
        String url = Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl();
        // The first fetch returns the HTML and also the AUTH_KEY that the later setLanguage calls
        // reuse.
        String html = served(url, null);
        assertTrue(html.contains("<h1>Shop</h1>"));

        // After switching, the page is looked up again by scope and its latest URL is fetched,
        // because the switch reloads the page.
        assertEquals("success", setLanguage(url, html, "es"));
        assertEquals("es", GlobalApplicationContext.getLanguage("2"));
        shop = (HTMLHostPage) vm.getPageFromScope("Shop_2_");
        assertTrue(served(Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl(), null).contains("<h1>Tienda</h1>"));

        // a language the IRIS does not list for the application is refused
        assertEquals("error", setLanguage(url, html, "fr"));
        assertEquals("es", GlobalApplicationContext.getLanguage("2"));
    }

    @Test
    public void aStringTheLanguageFileLacksLeavesTheOthersLocalized() throws Exception {
        File app = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), "2");
        FileUtils.writeStringToFile(new File(app, "en.res"), "{\"root\":{\"item\":{\"id\":\"title\",\"value\":\"Shop\"}}}", "UTF-8");
        // Clears the LanguageParser's shared parsed data, so this test reads the en.res it just
        // wrote and not strings kept from an earlier test.
        LanguageParser.clearParsedData();
        // Adds a welcome string that en.res does not define; the title must still resolve to Shop
        // even though that string has no value.
        RuntimeVirtualMachineTest.startDesktop(IRIS.replace("<h1>${Lang:title}</h1>", "<h1>${Lang:title}</h1><p>${Lang:welcome}</p>"));
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        HTMLHostPage shop = (HTMLHostPage) vm.getPageFromScope("Shop_2_");
        assertTrue(served(Shadows.shadowOf(shop.getWebViewInstance()).getLastLoadedUrl(), null).contains("<h1>Shop</h1>"));
    }
}
