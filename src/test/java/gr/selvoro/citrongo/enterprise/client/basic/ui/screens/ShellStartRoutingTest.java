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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

/** The start path: the application's start steps and the routing WelcomeScreen -> Startup -> SetupWizard / MainDesktop. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartRoutingTest {

    @Test
    public void applicationStartRunsEveryStep() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GlobalApplicationContext);
        assertEquals(app, GlobalApplicationContext.getGlobalApplicationContext());
        assertTrue(Mint.isSessionStarted());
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
        ShadowLooper.idleMainLooper();
        Intent toStartup = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(toStartup);
        assertEquals(Startup.class.getName(), toStartup.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Startup startup = Robolectric.buildActivity(Startup.class, toStartup).setup().get();
        ShadowLooper.idleMainLooper();
        Intent toWizard = shadowOf(startup).getNextStartedActivity();
        assertNotNull(toWizard);
        assertEquals(SetupWizard.class.getName(), toWizard.getComponent().getClassName());
        assertEquals(1, toWizard.getIntExtra("wizard_type", -1));
    }

    @Test
    public void startupOfAnInitializedAppOpensMainDesktop() {
        Context c = RuntimeEnvironment.getApplication();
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
        assertEquals(4, next.getIntExtra("wizard_type", -1));
    }

    @Test
    public void aBuildWithoutALoginStepLogsInAutomaticallyWithTheConfiguredServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // LoginExists other than "1": the login is automatic, against ServerURL; nothing listens on port 1
        CompilationConfiguration.getInstance().getOptions().put("LoginExists", "0");
        CompilationConfiguration.getInstance().getOptions().put("ServerURL", "127.0.0.1:1");
        Startup startup = Robolectric.buildActivity(Startup.class, new Intent(c, Startup.class)).setup().get();
        // no wizard is shown: the login runs at once and reports that the server cannot be reached
        android.app.Dialog error = null;
        for (int i = 0; i < 400 && (error = org.robolectric.shadows.ShadowDialog.getLatestDialog()) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertTrue(next == null || !SetupWizard.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals(c.getString(gr.selvoro.citrongo.enterprise.client.basic.R.string.ERROR),
                shadowOf((android.app.AlertDialog) error).getTitle().toString());
    }
}
