/*
 * Checks the application start under Robolectric: the Application's own start steps
 * (crash-reporting session, image loader, build configuration, push installation) and which screen
 * each start path opens next. Each routing test builds an activity, drains the main looper, and
 * reads the next started Intent from the activity's shadow. The WelcomeScreen test feeds that
 * Intent into Startup to follow the chain as it runs on a device. Startup's choice depends on the
 * "AppData" preference "initialized", the "relogin" extra and the "LoginExists" option. The last
 * test changes shared configuration options and waits for a request to reach the server it starts.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.splunk.mint.Mint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

/** The start path: the application's start steps and the routing WelcomeScreen -> Startup -> SetupWizard / MainDesktop. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShellStartRoutingTest {

    @Test
    public void applicationStartRunsEveryStep() {
        // The runner has already created this Application and run its onCreate, so every start
        // step has run before the test body begins.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GlobalApplicationContext);
        // The static accessor must hand back the very instance the runner built, not a second
        // object.
        assertEquals(app, GlobalApplicationContext.getGlobalApplicationContext());
        assertTrue(Mint.isSessionStarted());
        // The crash-reporting session carries the package name under the "APP" key of its extra
        // data.
        assertEquals(app.getPackageName(), Mint.getExtraData().get("APP"));
        assertTrue(ImageLoader.getInstance().isInited());
        // the custom configuration raw file was parsed
        assertEquals(ProgressBarView.NONE, CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration());
        // the push installation carries its own id as the registration id
        com.parse.ParseInstallation installation = com.parse.ParseInstallation.getCurrentInstallation();
        assertEquals(installation.getInstallationId(), installation.get("registrationId"));
        // the activity stack and flags were reset
        assertEquals(null, GlobalApplicationContext.getCurrentActivity());
    }

    @Test
    public void firstRunGoesFromWelcomeScreenThroughStartupToTheSetupWizard() {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Runs the tasks queued on the main looper during setup, so an activity start they post is
        // recorded before the shadow is asked for it.
        ShadowLooper.idleMainLooper();
        Intent toStartup = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(toStartup);
        assertEquals(Startup.class.getName(), toStartup.getComponent().getClassName());
        // WelcomeScreen finishes itself once it has handed off, so it leaves the activity stack.
        assertTrue(welcome.isFinishing());

        // The Intent WelcomeScreen started becomes Startup's launch Intent, so any extras it
        // carries reach Startup as they would on a device.
        Startup startup = Robolectric.buildActivity(Startup.class, toStartup).setup().get();
        ShadowLooper.idleMainLooper();
        Intent toWizard = shadowOf(startup).getNextStartedActivity();
        assertNotNull(toWizard);
        assertEquals(SetupWizard.class.getName(), toWizard.getComponent().getClassName());
        // With no "initialized" flag and no "relogin" extra, Startup asks for wizard type 1; the
        // -1 default makes a missing extra fail this check.
        assertEquals(1, toWizard.getIntExtra("wizard_type", -1));
    }

    @Test
    public void startupOfAnInitializedAppOpensMainDesktop() {
        Context c = RuntimeEnvironment.getApplication();
        // Startup reads the flag during setup, so it is written first; commit() writes
        // synchronously and the value is present in time.
        DataToolProvider.getSharedPreferences(c, "AppData", Context.MODE_PRIVATE).edit()
                .putBoolean("initialized", true).commit();
        Startup startup = Robolectric.buildActivity(Startup.class, new Intent(c, Startup.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainDesktop.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void reloginStartsTheWizardAsARelogin() {
        Context c = RuntimeEnvironment.getApplication();
        Startup startup = Robolectric.buildActivity(Startup.class,
                new Intent(c, Startup.class).putExtra("relogin", true)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(SetupWizard.class.getName(), next.getComponent().getClassName());
        // The "relogin" extra changes the wizard type from the first-run 1 to 4.
        assertEquals(4, next.getIntExtra("wizard_type", -1));
    }

    @Test
    public void aBuildWithoutALoginStepLogsInAutomaticallyWithTheConfiguredServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        standin.server.StandInServer server = standin.server.StandInServer.start().trustIt();
        try {
            // LoginExists other than "1": no wizard, the login runs at once against ServerURL
            CompilationConfiguration.getInstance().getOptions().put("LoginExists", "0");
            // Points the login at the test server's address, so the discovery request shows up in
            // server.received.
            CompilationConfiguration.getInstance().getOptions().put("ServerURL", server.address());
            Startup startup = Robolectric.buildActivity(Startup.class, new Intent(c, Startup.class)).setup().get();
            standin.server.StandInServer.Request discovery = null;
            // Polls at most 400 rounds with a 25 ms sleep each, about 10 seconds in all. Each
            // round drains the main looper so tasks posted to it are not left waiting.
            for (int i = 0; i < 400 && discovery == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
                // Read under the list's monitor so the loop does not iterate while the server adds
                // to it; if several requests end in "/sc.aspx", the last one is kept.
                synchronized (server.received) {
                    for (standin.server.StandInServer.Request r : server.received) {
                        if (r.path.endsWith("/sc.aspx")) discovery = r;
                    }
                }
            }
            assertNotNull(discovery);
            // the device identifies itself with the build's version id
            assertTrue(discovery.param("cgo.imei").startsWith(c.getString(gr.selvoro.citrongo.enterprise.client.basic.R.string.app_version_id)));
            Intent next = shadowOf(startup).getNextStartedActivity();
            // Passes if nothing was started yet or a screen other than SetupWizard was; the check
            // only rules out the wizard.
            assertTrue(next == null || !SetupWizard.class.getName().equals(next.getComponent().getClassName()));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for the
            // tests that follow.
            server.stop();
        }
    }
}
