/*
 * Drives the Shop page end to end, from login to the page's own scripts. Each test starts the
 * local server, logs in through the start screens, taps Shop, and waits until the VM has built the
 * Shop_2_ HTMLHostPage and made it current. PageScript then replays that page inside a Rhino
 * scope: the inline scripts and the intercepted js/go.min.js run against an XMLHttpRequest whose
 * send posts synchronously through Net, so every callback has fired by the time run returns. Tests
 * read their outcome back by evaluating JavaScript in the same scope. stop exits every Rhino
 * context still entered on the thread before it stops the server.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.InfraLanguageTest;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The Shop page of the served IRIS from the start: its script library (js/go.min.js) carries the
 * page's calls to the local server and their replies to the page's callbacks, and the Shop
 * application's own JavaScript context runs its event and calls back into the page.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RuntimeShopScriptTest {

    private StandInServer server;
    /**
     * Shared by setup and the cart test, which shows the desktop through it again once the cart
     * page is up.
     */
    private final StartScreens screens = new StartScreens(new File("target/start-screens/shop"), false);
    private MainDesktop desktop;
    private HTMLHostPage shop;
    private PageScript page;

    /**
     * Looked up on each call rather than cached, so the polling lambdas always see the page the VM
     * holds at that moment.
     */
    private static VirtualMachine vm() {
        return (VirtualMachine) VirtualMachine.getVMExecutionContext();
    }

    /** Logs in, taps Shop in the desktop menu, and loads the page as the WebView does. */
    @Before
    public void openShop() throws Exception {
        server = StartHandlers.startStandIn();
        desktop = (MainDesktop) StartProgram.run(screens, server.address(), "demo", "demo123");
        StartScreens.tap(desktop, "Shop");
        // Polls for up to 30 s until Shop_2_ exists as an HTML page; the cast on the next line
        // would fail on null or on another page type.
        assertTrue(StartScreens.runUntil(() -> vm().getPageFromScope("Shop_2_") instanceof HTMLHostPage, 30000));
        shop = (HTMLHostPage) vm().getPageFromScope("Shop_2_");
        page = new PageScript(shop);
        // Built and current are separate states; the tests tap buttons and post actions as if
        // Shop_2_ were the page on screen.
        assertTrue(StartScreens.runUntil(() -> "Shop_2_".equals(vm().getCurrentPage().getId()), 30000));
    }

    @After
    public void stop() {
        // Context.exit undoes one Context.enter per call. Each PageScript enters once, and the
        // cart test builds a second one, so this loops until no context is left bound to the
        // thread for the next test.
        while (Context.getCurrentContext() != null)
            Context.exit();
        server.stop();
    }

    @Test
    public void theCartButtonOpensCart() throws Exception {
        page.click("Cart");
        assertTrue(StartScreens.runUntil(() -> vm().getPageFromScope("Cart_2_") instanceof HTMLHostPage, 30000));
        // The object is not kept: its constructor runs the cart page's scripts and reports that
        // page as finished, and that is all this step needs.
        new PageScript((HTMLHostPage) vm().getPageFromScope("Cart_2_"));
        assertTrue(StartScreens.runUntil(() -> "Cart_2_".equals(vm().getCurrentPage().getId()), 30000));
        screens.show(desktop);
    }

    @Test
    public void scriptCallsReachTheProgramAndCallBack() throws Exception {
        // Because send posts synchronously, the nested select runs only after its insert has
        // answered, and the leading delete leaves that one row as the whole table. The third
        // argument 'mine' to getSystemInfo is expected back as the callback's second parameter,
        // and an unknown action name is expected to fail with an error status.
        page.run("var results = {};"
                + "db.execute({dbname: 'DBCgo', sql: 'delete from D0_2_DB1'});"
                + "db.execute({dbname: 'DBCgo', sql: \"insert into D0_2_DB1 (_Item, _Quantity) values ('Tea', '2')\"}, function (inserted) {"
                + "  results.insert = inserted;"
                + "  db.execute({dbname: 'DBCgo', sql: 'select _Item, _Quantity from D0_2_DB1'}, function (selected) { results.select = selected; });"
                + "});"
                + "go.getSystemInfo({}, function (info, extras) { results.info = info; results.extras = extras; }, 'mine');"
                + "invokeAction('go.noSuchAction', {}, function (reply) { results.bad = reply; });");
        // results is a global of the page scope, so a later run call can still read it, and
        // JSON.stringify turns it into text for JSONObject.
        JSONObject results = new JSONObject(page.run("JSON.stringify(results)"));

        assertEquals("success", results.getJSONObject("insert").getJSONObject("status").getString("complete"));
        // data[0] is the Tea row because the delete emptied the table before the insert.
        JSONObject row = results.getJSONObject("select").getJSONObject("results").getJSONArray("data").getJSONObject(0);
        assertEquals("Tea", row.getString("_Item"));
        assertEquals("2", row.getString("_Quantity"));
        assertEquals("Android", results.getJSONObject("info").getJSONObject("results").getJSONObject("systeminfo").getString("os"));
        assertEquals("mine", results.getString("extras"));
        assertEquals("error", results.getJSONObject("bad").getJSONObject("status").getString("complete"));
        assertEquals("Method is not supported.", results.getJSONObject("bad").getJSONObject("status").getString("error"));
    }

    @Test
    public void theShopApplicationsEventCallsBackIntoThePage() throws Exception {
        // Checks that the V2 context now holds the Shop application, since the event under test
        // runs in that context.
        assertEquals("Shop", ApplicationV2Context.getInstance().getV2ApplcationInfo().getApplicationName());
        // Registers a CustomEvent named cart whose callback stores the event in the page global
        // cart. The table is then left holding one row with quantity '1', which is what cart.items
        // is checked against at the end.
        page.run("var cart = null;"
                + "go.registerEvent({type: 'CustomEvent', params: {name: 'cart', callback: function (event) { cart = event; }}});"
                + "db.execute({dbname: 'DBCgo', sql: 'delete from D0_2_DB1'});"
                + "db.execute({dbname: 'DBCgo', sql: \"insert into D0_2_DB1 (_Item, _Quantity) values ('Cup', '1')\"});");

        // The user leaves the program and comes back: the application's resume event runs in its context.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start, resume is the order Android uses when a stopped activity
        // comes back, and it drives the application's resume event.
        instrumentation.callActivityOnPause(desktop);
        instrumentation.callActivityOnStop(desktop);
        instrumentation.callActivityOnRestart(desktop);
        instrumentation.callActivityOnStart(desktop);
        instrumentation.callActivityOnResume(desktop);

        WebView webView = shop.getWebViewInstance();
        // The program answers by loading a javascript: URL into the WebView. Robolectric's WebView
        // does not execute it, so runUrl replays it in the Rhino scope where cart lives.
        assertTrue(StartScreens.runUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:"), 60000));
        page.runUrl(shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", page.run("cart.items"));
    }

    /**
     * A page as its WebView runs it: the served HTML's inline scripts and js/go.min.js (fetched
     * through the page's own request handler) in a JavaScript engine, whose XMLHttpRequest posts to
     * the local server; the page then reports itself loaded. There is no DOM: the scripts that need
     * one (jQuery) are not run.
     */
    static final class PageScript {
        /**
         * Field initialisers run before the constructor body, so the context is entered and the
         * scope built first; the matching exits happen in stop.
         */
        private final Context cx = Context.enter();
        private final Scriptable scope = cx.initStandardObjects();
        private final String html;

        PageScript(HTMLHostPage hostPage) throws Exception {
            // Level -1 makes Rhino interpret the scripts rather than compile them to bytecode.
            cx.setOptimizationLevel(-1);
            WebView webView = hostPage.getWebViewInstance();
            // The URL the WebView was last told to load is the page's own address; fetching it
            // with a null body gives the served HTML.
            String url = shadowOf(webView).getLastLoadedUrl();
            html = InfraLanguageTest.served(url, null);
            // Exposes Net to the scripts as the global net, which the XMLHttpRequest shim below
            // calls.
            ScriptableObject.putProperty(scope, "net", Context.javaToJS(new Net(), scope));
            // Minimal XMLHttpRequest shim. open keeps only the URL, so the method and async flag
            // are dropped, and headers are discarded. send blocks on net.post, then sets status
            // 200 and readyState 4 whatever the server answered, and calls onreadystatechange at
            // once, so the caller must have set it.
            run("function XMLHttpRequest() {}"
                    + "XMLHttpRequest.prototype.open = function (method, url, async) { this.url = url; };"
                    + "XMLHttpRequest.prototype.setRequestHeader = function (name, value) {};"
                    + "XMLHttpRequest.prototype.send = function (body) {"
                    + "  this.responseText = String(net.post(this.url, body)); this.status = 200; this.readyState = 4;"
                    + "  this.onreadystatechange(); };");
            // DOTALL lets a script body span lines, and the lazy group stops at the first closing
            // tag, so scripts run in page order. For example, <script
            // src="a.js"></script><script>x=1</script> yields two matches: the first is skipped
            // unless its src ends in js/go.min.js, the second runs x=1.
            Matcher script = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL).matcher(html);
            while (script.find()) {
                Matcher src = Pattern.compile("src=\"([^\"]*)\"").matcher(script.group(1));
                if (!src.find()) {
                    run(script.group(2));
                } else if (src.group(1).endsWith("js/go.min.js")) {
                    // Fetches the library through the page's own WebViewClient interception, using
                    // the src as the request URL. Any other src script, such as jQuery, is not
                    // run.
                    WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, src.group(1));
                    run(IOUtils.toString(served.getData(), "UTF-8"));
                }
            }
            // Reported only after every script has run, matching the order a WebView uses, so the
            // program can react to a fully set-up page.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        }

        String run(String js) {
            return Context.toString(cx.evaluateString(scope, js, "page", 1, null));
        }

        /** What the program asked the WebView to run ("javascript:..."). */
        void runUrl(String url) {
            // The URL itself is the failure message, so a non-javascript: load shows what was
            // loaded instead.
            assertTrue(url, url.startsWith("javascript:"));
            run(url.substring("javascript:".length()));
        }

        /** Runs the onclick script of the page's button with this text. */
        void click(String text) {
            // Only matches a button written exactly as <button onclick="...">Text</button>. &quot;
            // is decoded before &amp;, so the source text &amp;quot; becomes a literal &quot; and
            // not a quote mark.
            Matcher button = Pattern.compile("<button onclick=\"([^\"]*)\">" + Pattern.quote(text) + "</button>").matcher(html);
            assertTrue(html, button.find());
            run(button.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
        }
    }

    /** The page's XMLHttpRequest: a post to the local server, which trusts its own certificate as the WebView does. */
    public static final class Net {
        /**
         * Public because Rhino's Java wrapper exposes only public members to the scripts.
         */
        public String post(String url, String body) throws Exception {
            return InfraLanguageTest.served(url, body);
        }
    }
}
