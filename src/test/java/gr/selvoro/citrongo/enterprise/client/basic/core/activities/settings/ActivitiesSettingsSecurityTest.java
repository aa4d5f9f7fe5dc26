/*
 * Checks that a user whose server policy demands a passphrase is sent to ChangePassphrase after
 * sign-in, can set one, and then finds the security settings' passcode switch disabled while its
 * change row still works. The test gives the StandInServer its policy before signing in through
 * StartProgram. It then consumes started intents until the prompt appears, fills in the prompt and
 * opens the settings screens through the intents their rows start. The tap helper drives a
 * preference row through the list's click path and returns the intent that row started. The server
 * field is set by the test and stopped in the @After method.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The security settings of a user whose server policy requires a passphrase. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesSettingsSecurityTest {

    /**
     * JSON policy handed to the server under its "policy" setting; the test depends on it making a
     * passphrase required, which the isPassphraseRequired assertion confirms once the client has
     * signed in.
     */
    private static final String POLICY = "{\"hv\":\"required-pin\",\"uPC\":true,\"PinP\":{\"mLen\":4,\"nOnly\":true,\"mSC\":0,"
            + "\"mNC\":0,\"mUC\":0,\"mRC\":0,\"mCC\":0,\"lAA\":-1,\"lMsg\":\"\",\"wAA\":-1,\"wMsg\":\"\",\"idle\":-1,\"eAD\":-1,"
            + "\"cPD\":-1,\"iDays\":-1,\"dlA\":-1,\"dlT\":0}}";

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** A tap on the row of the preference, as the screen's list hands it on; returns the activity it started. */
    private static Intent tap(PreferenceActivity screen, String key) {
        // Fails with the key as its message when the screen has no preference under that key.
        Preference preference = screen.findPreference(key);
        assertNotNull(key, preference);
        // The root adapter lists the rows in screen order; matching by identity finds the row to
        // pass to onItemClick, the same path a real tap takes through the PreferenceScreen. If no
        // row matches, nothing is clicked.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) screen.getPreferenceScreen().onItemClick(null, null, i, 0);
        }
        // Runs pending main-looper work so that a start the click posted has happened before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each tap reads only what was
        // started since the last read. It can be null when nothing new was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aRequiredPassphraseLocksTheSwitchButCanBeChanged() throws Exception {
        // The policy is set on the server before StartProgram.run, so it is already in place when
        // the client signs in.
        server = StartHandlers.startStandIn();
        server.settings.setProperty("policy", POLICY);
        ActivitiesTestSupport.setUpDevice();
        // Signs in as demo and expects the start sequence to end on MainDesktop.
        assertTrue(StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123") instanceof MainDesktop);
        // the policy has the desktop ask for a passphrase, which the user sets
        Intent[] prompt = new Intent[1];
        // Each poll consumes one started intent and keeps it in prompt[0], because a lambda cannot
        // assign a local. Polling stops at the first intent for ChangePassphrase, or after 60000
        // ms.
        assertTrue(StartScreens.runUntil(() -> (prompt[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && ChangePassphrase.class.getName().equals(prompt[0].getComponent().getClassName()), 60000));
        assertTrue(SecurityPolicyManager.getInstace().getPassphrasePolicy().isPassphraseRequired());
        // Built from the prompt's own intent, so the screen gets the same extras the desktop gave
        // it.
        ChangePassphrase set = Robolectric.buildActivity(ChangePassphrase.class, prompt[0]).setup().get();
        ((EditText) set.findViewById(R.id.changepassphrase_txt_new_passphrase)).setText("4729");
        ((EditText) set.findViewById(R.id.changepassphrase_txt_new_passphrase_confirm)).setText("4729");
        // Both fields hold the same four digits; the screen finishing after OK shows that the
        // entry was accepted.
        set.findViewById(R.id.changepassphrase_ok).performClick();
        assertTrue(set.isFinishing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Built from the intent the security row starts, not a bare intent, so the screen is
        // opened the way the settings XML opens it.
        SettingsSecurityActivity security = Robolectric.buildActivity(SettingsSecurityActivity.class,
                tap(settings, "settings_pref_security_screen")).setup().get();
        // With a passphrase required, the switch that would turn the passcode off is disabled.
        assertFalse(security.findPreference("settings_pref_security_passcode_checkbox").isEnabled());

        // The change row starts its activity for a result, so the intent is read with
        // getNextStartedActivityForResult and tap's return value is ignored.
        tap(security, "settings_pref_security_passcode_text");
        ShadowActivity.IntentForResult change = shadowOf(security).getNextStartedActivityForResult();
        assertNotNull(change);
        assertEquals(ChangePassphrase.class.getName(), change.intent.getComponent().getClassName());
        // Same request code that ActivitiesSettingsTest expects when no policy is in force.
        assertEquals(54, change.requestCode);
    }
}
