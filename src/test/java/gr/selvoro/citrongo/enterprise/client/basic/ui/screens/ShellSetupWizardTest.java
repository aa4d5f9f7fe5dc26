/*
 * Checks SetupWizard page by page under plain Robolectric, with no server answering. startWizard
 * builds the activity with a wizard_type extra and idles the looper, and current flushes pending
 * fragment transactions before it reads the fragment in the content container. Tests steer the
 * wizard through CompilationConfiguration options and AppData preferences written before the
 * start. They then click and type, and read enabled state, visibility, errors, stored preferences,
 * loaded URLs and colours. Several tests set UseDisclaimer to 0 so the wizard opens on the login
 * page. The rotation tests clear GlobalApplicationMethods._screenReceiver and keep an
 * ActivityController so that they can recreate the wizard.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.AboutFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.CreateAccountFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.LoginFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.TermsFragment;

/** The setup wizard's own steps: terms, login form, about page and the sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class ShellSetupWizardTest {

    /**
     * Runs once, before any test of this class, as a JVM-wide system property, so every wizard
     * start in this class reads it.
     */
    @org.junit.BeforeClass
    public static void pointTheDemoOfferCheckAtThisMachine() {
        // the login page asks whether demo accounts are offered; nothing listens on this port
        System.setProperty("demo.check.server", "127.0.0.1:1");
    }

    /**
     * The tests pass 1 for a first setup, which opens on the terms page or, with UseDisclaimer 0,
     * on the login page, and 4 for a relogin.
     */
    private static SetupWizard startWizard(int type) {
        Context c = RuntimeEnvironment.getApplication();
        SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class,
                new Intent(c, SetupWizard.class).putExtra("wizard_type", type)).setup().get();
        // Runs the work that setup left on the main looper before the caller inspects pages or
        // views.
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    private static Fragment current(SetupWizard wizard) {
        // Fragment commits run asynchronously; executing them first makes findFragmentById return
        // the page just switched to, not the previous one.
        wizard.getFragmentManager().executePendingTransactions();
        return wizard.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void acceptingTheTermsStoresTheDateAndOpensTheLogin() {
        // Taken before the start, so the stored acceptance time must not be earlier than this; the
        // 0 default would fail that check if nothing was written.
        long before = System.currentTimeMillis();
        SetupWizard wizard = startWizard(1);
        Fragment terms = current(wizard);
        assertTrue(terms instanceof TermsFragment);

        terms.getView().findViewById(R.id.button_accept).performClick();
        ShadowLooper.idleMainLooper();

        long acceptedOn = wizard.getSharedPreferences(TermsFragment.PREF_TERMS_NAME, Context.MODE_PRIVATE)
                .getLong(TermsFragment.PREF_KEY_TIMESTAMP, 0);
        assertTrue(acceptedOn >= before);
        assertTrue(current(wizard) instanceof LoginFragment);
    }

    @Test
    public void loginStaysDisabledUntilServerUserAndPasswordAreFilled() {
        // without the disclaimer the wizard opens on the login screen
        CompilationConfiguration.getInstance().getOptions().put("UseDisclaimer", "0");
        SetupWizard wizard = startWizard(1);
        View login = current(wizard).getView();
        Button loginButton = (Button) login.findViewById(R.id.button_login);
        assertFalse(loginButton.isEnabled());

        ((EditText) login.findViewById(R.id.input_server)).setText("127.0.0.1:8080");
        ((EditText) login.findViewById(R.id.input_username)).setText("anna");
        // Server and user alone are not enough: login is enabled only once the password is filled
        // in too.
        assertFalse(loginButton.isEnabled());
        ((EditText) login.findViewById(R.id.input_password)).setText("secret");
        assertTrue(loginButton.isEnabled());

        // clearing the server again disables login and marks the field on validation
        EditText server = (EditText) login.findViewById(R.id.input_server);
        server.setText("");
        assertFalse(loginButton.isEnabled());
        // The button is forced on so that the click reaches the validation step; the empty server
        // field must then carry an error, and the wizard must stay open.
        loginButton.setEnabled(true);
        loginButton.performClick();
        assertNotNull(server.getError());
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void appZoneLoginHidesTheServerAndNeedsOnlyUserAndPassword() {
        CompilationConfiguration.getInstance().getOptions().put("UseDisclaimer", "0");
        // Together with UseDisclaimer 0, this makes the login page offer the AppZone checkbox in
        // place of the server field.
        CompilationConfiguration.getInstance().getOptions().put("IsAppZone", "1");
        SetupWizard wizard = startWizard(1);
        View login = current(wizard).getView();
        assertEquals(View.GONE, login.findViewById(R.id.input_server).getVisibility());
        CheckBox appZone = (CheckBox) login.findViewById(R.id.checkbox_use_appzone_server);
        assertEquals(View.VISIBLE, appZone.getVisibility());

        ((EditText) login.findViewById(R.id.input_username)).setText("anna");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret");
        // With the AppZone box ticked, user and password alone enable login.
        assertTrue(login.findViewById(R.id.button_login).isEnabled());

        // unticking asks for the server again
        appZone.setChecked(false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_server).getVisibility());
        assertFalse(login.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void reloginPrefillsTheStoredServerAndUserAndHidesAccountCreation() {
        // Written before the start so the relogin page can prefill the server field from regserver
        // and the user field from username; no password is written, so that field is expected to
        // be empty.
        gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider.getSharedPreferences(
                RuntimeEnvironment.getApplication(), "AppData", Context.MODE_PRIVATE).edit()
                .putString("regserver", "127.0.0.1:8443").putString("username", "anna").commit();
        SetupWizard wizard = startWizard(4);
        Fragment login = current(wizard);
        assertTrue(login instanceof LoginFragment);
        assertEquals(wizard.getString(R.string.wizard_title_relogin),
                ((TextView) login.getView().findViewById(android.R.id.title)).getText().toString());
        // Account creation is not offered on relogin, so the button is gone rather than merely
        // disabled.
        assertEquals(View.GONE, login.getView().findViewById(R.id.button_create_account).getVisibility());
        assertEquals("127.0.0.1:8443", ((EditText) login.getView().findViewById(R.id.input_server)).getText().toString());
        assertEquals("anna", ((EditText) login.getView().findViewById(R.id.input_username)).getText().toString());
        assertEquals("", ((EditText) login.getView().findViewById(R.id.input_password)).getText().toString());
    }

    @Test
    public void createAccountGoesThroughAboutToTheSignUpForm() {
        CompilationConfiguration.getInstance().getOptions().put("UseDisclaimer", "0");
        SetupWizard wizard = startWizard(1);
        View login = current(wizard).getView();
        Button create = (Button) login.findViewById(R.id.button_create_account);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        ShadowLooper.idleMainLooper();
        Fragment about = current(wizard);
        assertTrue(about instanceof AboutFragment);

        about.getView().findViewById(R.id.button_accept).performClick();
        ShadowLooper.idleMainLooper();
        Fragment signup = current(wizard);
        assertTrue(signup instanceof CreateAccountFragment);
        View form = signup.getView();

        // The suffix shown next to the company field comes from the build configuration.
        assertEquals(CompilationConfiguration.getCloudServerDomain(),
                ((TextView) form.findViewById(R.id.domain_suffix)).getText().toString());
        Spinner countries = (Spinner) form.findViewById(R.id.input_country);
        Spinner states = (Spinner) form.findViewById(R.id.input_state);
        // More than 100 entries shows that the full country list is loaded, while the state list
        // must have exactly one entry per item of the states array.
        assertTrue(countries.getCount() > 100);
        assertEquals(wizard.getResources().getStringArray(R.array.states).length, states.getCount());

        // only a US entry enables the state picker
        int us = -1, gr = -1;
        // Entries start with a country code and a dash; each assignment overwrites, so the last
        // entry matching each code is the one kept.
        for (int i = 0; i < countries.getCount(); i++) {
            String entry = countries.getItemAtPosition(i).toString();
            if (entry.startsWith("US-")) us = i;
            if (entry.startsWith("GR-")) gr = i;
        }
        countries.setSelection(gr);
        // The selection takes effect through the looper, so idling comes before reading the state
        // spinner's enabled flag.
        ShadowLooper.idleMainLooper();
        assertFalse(states.isEnabled());
        countries.setSelection(us);
        ShadowLooper.idleMainLooper();
        assertTrue(states.isEnabled());

        // the submit button waits for every field
        Button submit = (Button) form.findViewById(R.id.button_submit);
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewById(R.id.input_first_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.input_last_name)).setText("Smith");
        ((EditText) form.findViewById(R.id.input_email)).setText("anna@acme.test");
        ((EditText) form.findViewById(R.id.input_phone)).setText("+15550100");
        ((EditText) form.findViewById(R.id.input_company)).setText("acme");
        ((EditText) form.findViewById(R.id.input_username)).setText("anna");
        // Six of the seven fields are filled, and the button stays off until the password is
        // typed.
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewById(R.id.input_password)).setText("secret");
        assertTrue(submit.isEnabled());
        // Typing a company name alone leaves no error on that field.
        assertNull(((EditText) form.findViewById(R.id.input_company)).getError());
    }

    /**
     * Returns the last URL the page's WebView was asked to load, as recorded by Robolectric's
     * WebView shadow.
     */
    private static String shownUrl(Fragment page) {
        return org.robolectric.Shadows.shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void theTermsAndAboutPagesAreShownAgainAfterARotation() {
        // a fresh process: the screen receiver that the rotation unregisters is registered by this start
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods._screenReceiver = null;
        Context c = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<SetupWizard> controller = Robolectric.buildActivity(
                SetupWizard.class, new Intent(c, SetupWizard.class).putExtra("wizard_type", 1)).setup();
        ShadowLooper.idleMainLooper();
        // recreate destroys the activity and builds a new one from its saved state, as a
        // configuration change does; the terms page must come back with its URL loaded again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Fragment terms = current(controller.get());
        assertTrue(terms instanceof TermsFragment);
        assertEquals(c.getString(R.string.wizard_terms_page_url), shownUrl(terms));

        terms.getView().findViewById(R.id.button_accept).performClick();
        ShadowLooper.idleMainLooper();
        // After the terms are accepted the login page is current, and its create-account button
        // leads to the about page that the second recreation must restore.
        current(controller.get()).getView().findViewById(R.id.button_create_account).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Fragment about = current(controller.get());
        assertTrue(about instanceof AboutFragment);
        assertEquals(c.getString(R.string.wizard_about_page_url), shownUrl(about));
    }

    @Test
    public void anMdmManagedBuildWaitsForTheMdmAndPrefillsTheLogin() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CompilationConfiguration.getInstance().getOptions().put("UseDisclaimer", "0");
        CompilationConfiguration.getInstance().getOptions().put("IsMDMHandled", "1");
        // Installing a package under this name makes the package manager report the MDM as
        // present.
        android.content.pm.PackageInfo mdm = new android.content.pm.PackageInfo();
        mdm.packageName = "net.notify.notifymdm";
        org.robolectric.Shadows.shadowOf(c.getPackageManager()).installPackage(mdm);

        SetupWizard wizard = startWizard(1);
        // the wizard waits behind a progress dialog and asks the MDM for its configuration
        assertNull(current(wizard));
        boolean requested = false;
        for (Intent sent : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any broadcast with the request action counts, and the |= keeps the result true once
            // one is seen.
            requested |= "net.notify.notifymdm.REQUEST_CONFIG".equals(sent.getAction());
        }
        assertTrue(requested);

        // The configuration travels as a Bundle under the config extra, with the keys ServerName,
        // UserName and Password.
        android.os.Bundle config = new android.os.Bundle();
        config.putString("ServerName", "127.0.0.1:8443");
        config.putString("UserName", "anna");
        config.putString("Password", "secret");
        // the system instantiates each receiver the manifest declares for the broadcast
        for (android.content.pm.ResolveInfo declared : c.getPackageManager().queryBroadcastReceivers(
                new Intent("com.selvoro.goenterprise.intent.ACTION_MDM_CONFIG_CHANGED"), 0)) {
            // Each receiver class declared for the action must be concrete; the failure message is
            // the class name, so a failure names the receiver that could not be built.
            assertFalse(declared.activityInfo.name, java.lang.reflect.Modifier.isAbstract(Class.forName(declared.activityInfo.name).getModifiers()));
        }
        // Delivered once the looper idles; the login page must then exist and show the bundle's
        // server and user.
        c.sendBroadcast(new Intent("com.selvoro.goenterprise.intent.ACTION_MDM_CONFIG_CHANGED").putExtra("config", config));
        ShadowLooper.idleMainLooper();

        Fragment login = current(wizard);
        assertTrue(login instanceof LoginFragment);
        EditText server = (EditText) login.getView().findViewById(R.id.input_server);
        EditText user = (EditText) login.getView().findViewById(R.id.input_username);
        assertEquals("127.0.0.1:8443", server.getText().toString());
        assertEquals("anna", user.getText().toString());
        // MDM values are locked; the password is still typed by the user
        assertFalse(server.isEnabled());
        assertFalse(user.isEnabled());
        assertTrue(login.getView().findViewById(R.id.input_password).isEnabled());
    }

    @Test
    public void anMdmWaitThatOutlivesARotationStillEndsOnTheLogin() {
        // a fresh process: the screen receiver that the rotation unregisters is registered by this start
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods._screenReceiver = null;
        Context c = RuntimeEnvironment.getApplication();
        CompilationConfiguration.getInstance().getOptions().put("UseDisclaimer", "0");
        CompilationConfiguration.getInstance().getOptions().put("IsMDMHandled", "1");
        android.content.pm.PackageInfo mdm = new android.content.pm.PackageInfo();
        mdm.packageName = "net.notify.notifymdm";
        org.robolectric.Shadows.shadowOf(c.getPackageManager()).installPackage(mdm);
        org.robolectric.android.controller.ActivityController<SetupWizard> controller = Robolectric.buildActivity(
                SetupWizard.class, new Intent(c, SetupWizard.class).putExtra("wizard_type", 1)).setup();
        ShadowLooper.idleMainLooper();
        // The wizard is waiting for the MDM and no page is shown yet.
        assertNull(current(controller.get()));

        // the device is rotated while the wizard waits for an MDM that never answers
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Advances the main looper's clock by 3 s with no MDM answer; the recreated wizard is
        // expected to stop waiting within that time and show the login page.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(current(controller.get()) instanceof LoginFragment);
    }

    @Test
    public void aWhiteLabelBuildColoursTheWizardFromItsConfiguration() {
        // The options put into this map are the ones the wizard reads when it starts, as in the
        // other tests.
        java.util.HashMap<String, String> options = CompilationConfiguration.getInstance().getOptions();
        options.put("UseDisclaimer", "0");
        options.put("IsWhiteLabel", "1");
        options.put("MenuBackgroundColor", "#123456");
        options.put("ControlBackgroundColor", "#FFFFEE");
        options.put("ControlForeColor", "#101010");
        options.put("ControlButtonBackgroundColor", "#00AA00");
        options.put("ControlButtonForeColor", "#FFFFFF");
        SetupWizard wizard = startWizard(1);

        assertEquals(android.graphics.Color.parseColor("#123456"),
                ((android.graphics.drawable.ColorDrawable) wizard.findViewById(R.id.content).getBackground()).getColor());
        View login = current(wizard).getView();
        EditText server = (EditText) login.findViewById(R.id.input_server);
        // Input fields take ControlBackgroundColor as their background and ControlForeColor as
        // their text colour.
        assertEquals(android.graphics.Color.parseColor("#FFFFEE"), ((android.graphics.drawable.ColorDrawable) server.getBackground()).getColor());
        assertEquals(android.graphics.Color.parseColor("#101010"), server.getCurrentTextColor());
        Button loginButton = (Button) login.findViewById(R.id.button_login);
        assertEquals(android.graphics.Color.parseColor("#00AA00"), ((android.graphics.drawable.ColorDrawable) loginButton.getBackground()).getColor());
        // ControlButtonForeColor #FFFFFF parses to the same int as Color.WHITE, so the constant is
        // compared directly.
        assertEquals(android.graphics.Color.WHITE, loginButton.getCurrentTextColor());
    }
}
