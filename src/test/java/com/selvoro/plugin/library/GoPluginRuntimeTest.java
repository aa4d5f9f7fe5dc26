/*
 * Exercises GoPluginRuntime under Robolectric. A test finds the WebView the activity puts first in
 * its content view and calls its "go" JavaScript interface by reflection, as the page would. It
 * then idles the main looper and reads the last URL the WebView loaded, which is the javascript:
 * call that carried the result. NotesPlugin is loaded by class name; its static states list keeps
 * lifecycle calls across the whole run, so the test clears it before counting. The last test skips
 * the page and calls GoPluginLinker directly, checking that errors come back in an ExecResult.
 */
package com.selvoro.plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.selvoro.plugin.library.model.ActivityResultProcessor;
import com.selvoro.plugin.library.model.IAccessor;
import com.selvoro.plugin.library.util.ExecResult;
import com.selvoro.plugin.library.util.GoPluginLinker;
import com.selvoro.plugin.library.util.LifecycleState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoPluginRuntimeTest {

    /** A plugin as a plugin author writes one: actions take (params, accessor, callback). */
    public static class NotesPlugin {
        /**
         * Static, so the test can read what was recorded without holding the plugin instance the
         * linker calls.
         */
        static final List<LifecycleState> states = new ArrayList<LifecycleState>();

        public void echo(String params, IAccessor accessor, String callback) {
            // Returns params unchanged, which lets the tests see exactly how a result is escaped
            // and framed for the page.
            accessor.executeCallback(params, callback);
        }

        public void pick(String params, final IAccessor accessor, final String callback) {
            // The processor runs when the runtime receives the result of this request. It forwards
            // the "picked" extra to the page's callback.
            accessor.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain"),
                    new ActivityResultProcessor() {
                        @Override
                        public void processActivityResult(int requestCode, int resultCode, Intent data) {
                            accessor.executeCallback(data.getStringExtra("picked"), callback);
                        }
                    });
        }

        public void fail(String params, IAccessor accessor, String callback) {
            // Its message is what failedActionsAreReportedNotThrown expects as errorMessage; for
            // example, params "x" gives "bad params: x".
            throw new IllegalArgumentException("bad params: " + params);
        }

        public void onStateChange(LifecycleState state, Activity host) {
            // The test expects this method to be left out of the plugin's listed actions.
            states.add(state);
        }
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so any result delivery they do has finished
        // before the assertions read the WebView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page's script does: go.executePlugin(class, method, params, callback). */
    private static void callFromPage(GoPluginRuntime runtime, String plugin, String method, String params,
                                     String callback) throws Exception {
        // Robolectric's shadow keeps the objects added with addJavascriptInterface; null here
        // means the runtime registered nothing under "go".
        Object go = shadowOf(findWebView(runtime)).getJavascriptInterface("go");
        assertNotNull(go);
        Method m = go.getClass().getMethod("executePlugin", String.class, String.class, String.class, String.class);
        // setAccessible lets the reflective call go through even when the interface class itself
        // is not public.
        m.setAccessible(true);
        m.invoke(go, plugin, method, params, callback);
        idle();
    }

    private static WebView findWebView(Activity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the WebView being the first child of the content view.
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void aResultWithAnApostropheReachesThePageAsOneString() throws Exception {
        GoPluginRuntime runtime = Robolectric.buildActivity(GoPluginRuntime.class).setup().get();
        callFromPage(runtime, NotesPlugin.class.getName(), "echo", "Ann's notes", "showResult");
        // The apostrophe is escaped as \' inside the single quotes, so "Ann's notes" stays one
        // JavaScript string argument.
        assertEquals("javascript:(showResult)('Ann\\'s notes');", shadowOf(findWebView(runtime)).getLastLoadedUrl());
    }

    @Test
    public void pageRunsPluginActionsAndGetsTheirResults() throws Exception {
        ActivityController<GoPluginRuntime> controller = Robolectric.buildActivity(GoPluginRuntime.class).setup();
        GoPluginRuntime runtime = controller.get();
        WebView web = findWebView(runtime);
        // Setup alone already makes the runtime load the page from the app's assets.
        assertEquals("file:///android_asset/HTMLContent.html", shadowOf(web).getLastLoadedUrl());

        // a plain result goes back to the page's callback
        callFromPage(runtime, NotesPlugin.class.getName(), "echo", "{\"n\":\"1\"}", "showResult");
        // Double quotes are escaped as well, and a bare callback name is wrapped as
        // (name)('result');.
        assertEquals("javascript:(showResult)('{\\\"n\\\":\\\"1\\\"}');", shadowOf(web).getLastLoadedUrl());
        callFromPage(runtime, NotesPlugin.class.getName(), "echo", "done", "showResult('#result#')");
        // A callback containing #result# is used as a template: the placeholder is replaced by the
        // result, and the template becomes the URL without the (name)(...); wrapping.
        assertEquals("javascript:showResult('done')", shadowOf(web).getLastLoadedUrl());

        // an action that needs another activity gets its result through the runtime
        callFromPage(runtime, NotesPlugin.class.getName(), "pick", "{}", "showResult");
        // The intent the plugin started is taken from the shadow and handed back to receiveResult,
        // so the runtime can match the result to its pending request.
        Intent started = shadowOf(runtime).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        shadowOf(runtime).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("picked", "notes.txt"));
        idle();
        assertEquals("javascript:(showResult)('notes.txt');", shadowOf(web).getLastLoadedUrl());

        // loaded plugins hear the host's lifecycle and are listed with their actions
        NotesPlugin.states.clear();
        // Pausing and then resuming should reach the loaded NotesPlugin in that order, giving
        // exactly two recorded states.
        controller.pause().resume();
        assertEquals(2, NotesPlugin.states.size());
        assertEquals(LifecycleState.PAUSE, NotesPlugin.states.get(0));
        assertEquals(LifecycleState.RESUME, NotesPlugin.states.get(1));
        JSONArray plugins = GoPluginLinker.getInstance().getAvailablePlugins();
        JSONObject notes = null;
        for (int i = 0; i < plugins.length(); i++) {
            // Plugins are matched by class name, because the list may hold other plugins too.
            if (NotesPlugin.class.getName().equals(plugins.getJSONObject(i).getString("name"))) {
                notes = plugins.getJSONObject(i);
            }
        }
        assertNotNull(notes);
        assertTrue(notes.getJSONArray("actions").toString().contains("\"echo\""));
        // The lifecycle hook must not appear as an action the page could call.
        assertFalse(notes.getJSONArray("actions").toString().contains("onStateChange"));
    }

    @Test
    public void failedActionsAreReportedNotThrown() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The linker is called directly here, with a plain Activity as host instead of the
        // runtime.
        IAccessor accessor = new Accessor(host, "0");
        GoPluginLinker linker = GoPluginLinker.getInstance();

        // An unknown class gives a failed ExecResult whose message names the class, instead of an
        // exception.
        ExecResult missing = linker.executePlugin("com.example.NoSuchPlugin", "echo", "{}", accessor, "cb", "0");
        assertFalse(missing.success);
        assertTrue(missing.errorMessage.contains("com.example.NoSuchPlugin"));

        // A method the plugin does not define fails the same way, and the message names the
        // missing action.
        ExecResult noAction = linker.executePlugin(NotesPlugin.class.getName(), "delete", "{}", accessor, "cb", "0");
        assertFalse(noAction.success);
        assertTrue(noAction.errorMessage.contains("delete"));

        ExecResult thrown = linker.executePlugin(NotesPlugin.class.getName(), "fail", "x", accessor, "cb", "0");
        assertFalse(thrown.success);
        // An exception thrown by the plugin is caught, and its message is passed through
        // unchanged.
        assertEquals("bad params: x", thrown.errorMessage);
    }
}
