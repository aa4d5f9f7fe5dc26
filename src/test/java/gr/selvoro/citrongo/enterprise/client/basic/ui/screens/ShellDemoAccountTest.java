package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.AboutFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.CreateAccountFragment;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The demo account from the program's start: the login page's demo offer check, the sign-up form's domain check
 * after a pause in typing, and create (with the picked country and US state, or outside the US without one), status poll and login into the new
 * account (the creates last: they leave the demo launcher's state behind).
 */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellDemoAccountTest
{
    /**
     * Assigned anew before each test and stopped after it, so the rows and requests a test checks
     * are those of its own server object.
     */
    private StandInServer server;
    private final StartScreens screens = new StartScreens(null, false);

    @Before
    public void startServer() throws Exception
    {
        server = StartHandlers.startStandIn();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private List<StandInServer.Request> asked(String path)
    {
        List<StandInServer.Request> found = new ArrayList<>();
        // Holds the list's monitor while walking it, so a writer that also locks the list cannot
        // change it mid-loop; the copy returned can then be read without the lock.
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                if (request.path.endsWith(path)) found.add(request);
        }
        return found;
    }

    private List<String> domainChecks()
    {
        List<String> domains = new ArrayList<>();
        for (StandInServer.Request request : asked("/CldReg/"))
            if ("1".equals(request.param("cgo.domaincheck"))) domains.add(request.param("cgo.cmpdn"));
        return domains;
    }

    /** Login page -> create account -> about page accepted -> the sign-up form, as the user opens it. */
    private static View signUpForm(SetupWizard wizard)
    {
        // Each click is followed by a wait of up to 30 s until the wizard's current page has the
        // next type, so a button is never looked up on a page that is still being replaced.
        StartScreens.wizardPage(wizard).getView().findViewById(R.id.button_create_account).performClick();
        StartScreens.runUntil(() -> StartScreens.wizardPage(wizard) instanceof AboutFragment, 30000);
        StartScreens.wizardPage(wizard).getView().findViewById(R.id.button_accept).performClick();
        StartScreens.runUntil(() -> StartScreens.wizardPage(wizard) instanceof CreateAccountFragment, 30000);
        return StartScreens.wizardPage(wizard).getView();
    }

    /** Selects the first entry that starts with the text, as a tap in the spinner's list does. */
    private static void pick(Spinner spinner, String start)
    {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(start)) {
                spinner.setSelection(i);
                // A condition that never holds makes runUntil use the whole 300 ms, giving the
                // selection time to take effect, for example so that the state list answers after
                // a US- country is picked.
                StartScreens.runUntil(() -> false, 300);
                return;
            }
        // Reached only when no entry matched; the message names the missing text instead of
        // leaving the earlier choice in place.
        throw new AssertionError(start + " is not offered");
    }

    @Test
    public void aLoginPageOffersTheDemoAccountOnlyWhenTheServerSaysSo()
    {
        // With the offer switched off, the create button must end up disabled.
        server.settings.setProperty("demo.allowed", "false");
        SetupWizard wizard = (SetupWizard) StartProgram.run(screens, server.address(), null);
        Button create = (Button) StartScreens.wizardPage(wizard).getView().findViewById(R.id.button_create_account);
        // Waits up to 60 s for the create button to turn disabled; the next assertion confirms
        // that exactly one offer-check request reached the server.
        assertTrue(StartScreens.runUntil(() -> !create.isEnabled(), 60000));
        assertEquals(1, asked("/start/checkShowFreeDemo.aspx").size());
    }

    @Test
    public void bTheDomainIsCheckedAfterAPauseInTypingAndATakenOneIsRefused() throws Exception
    {
        // A finished company row that already owns taken.demo.example, the domain the form builds
        // from the text typed below, so the check for it must be refused.
        Map<String, String> taken = new LinkedHashMap<>();
        taken.put("cgo.cmpdn", "taken.demo.example");
        taken.put("state", "done");
        server.rows(StartHandlers.COMPANIES).add(taken);
        View form = signUpForm((SetupWizard) StartProgram.run(screens, server.address(), null));

        EditText company = (EditText) form.findViewById(R.id.input_company);
        // Two quick changes: only the last text may be checked, so the single domain expected
        // later is taken.demo.example, not tak.demo.example.
        company.setText("tak");
        company.setText("taken");
        // 1.4 s after the last change: no check has started (given 2 s of real time to show up)
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            assertTrue(domainChecks().isEmpty());
            Thread.sleep(50);
        }
        assertNull(company.getError());

        // From here on, runUntil lets time pass until the refusal appears as the field's error;
        // the server then holds one check, for the last text only.
        assertTrue(StartScreens.runUntil(() -> company.getError() != null, 60000));
        assertEquals(company.getContext().getString(R.string.wizard_error_domain_unavailable), company.getError().toString());
        assertEquals(List.of("taken.demo.example"), domainChecks());
    }

    @Test
    public void cCreatePollsTheStatusAndLogsIntoTheNewAccount()
    {
        // The lambda gets the wizard that StartProgram opened and fills in the form; the activity
        // returned is expected to be the desktop reached after login.
        Activity shown = StartProgram.run(screens, server.address(), wizard -> {
            View form = signUpForm(wizard);
            ((EditText) form.findViewById(R.id.input_first_name)).setText("Anna");
            ((EditText) form.findViewById(R.id.input_last_name)).setText("Smith");
            ((EditText) form.findViewById(R.id.input_email)).setText("anna@acme.test");
            ((EditText) form.findViewById(R.id.input_phone)).setText("+15550100");
            ((EditText) form.findViewById(R.id.input_company)).setText("acme");
            ((EditText) form.findViewById(R.id.input_username)).setText("anna");
            ((EditText) form.findViewById(R.id.input_password)).setText("secret");
            // Country entries begin with a code and a dash; the country is picked first so that
            // the state list is ready when Texas is chosen.
            pick((Spinner) form.findViewById(R.id.input_country), "US-");
            pick((Spinner) form.findViewById(R.id.input_state), "Texas");
            // Submit waits until at least one domain check has reached the server, so the create
            // never goes out before the name was checked.
            StartScreens.runUntil(() -> !domainChecks().isEmpty(), 60000);
            form.findViewById(R.id.button_submit).performClick();
        });

        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        Map<String, String> company = server.rows(StartHandlers.COMPANIES).get(0);
        assertEquals("acme.demo.example", company.get("cgo.cmpdn"));
        // The stored user name is the typed user name and the company name joined with a dot.
        assertEquals("anna.acme", company.get("cgo.uname"));
        assertEquals("done", company.get("state"));
        assertEquals("US", company.get("cgo.cntry"));
        assertEquals("Texas", company.get("cgo.usstate"));
        assertTrue(asked("/CldReg/").size() >= 4); // domain check, create, two status checks
        Map<String, String> login = server.rows(StartHandlers.LOGINS).get(0);
        assertEquals("anna.acme", login.get("user"));
        assertEquals("1", login.get("status"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "el-rGR")
    public void dACompanyCreatedOnADeviceInGreeceIsSentWithoutAUsState()
    {
        StartProgram.run(screens, server.address(), wizard -> {
            // the form opens on the device's country, which the user leaves as it is
            View form = signUpForm(wizard);
            ((EditText) form.findViewById(R.id.input_first_name)).setText("Eleni");
            ((EditText) form.findViewById(R.id.input_last_name)).setText("Pappa");
            ((EditText) form.findViewById(R.id.input_email)).setText("eleni@olive.test");
            ((EditText) form.findViewById(R.id.input_phone)).setText("+302100000000");
            ((EditText) form.findViewById(R.id.input_company)).setText("olive");
            ((EditText) form.findViewById(R.id.input_username)).setText("eleni");
            ((EditText) form.findViewById(R.id.input_password)).setText("secret");
            StartScreens.runUntil(() -> !domainChecks().isEmpty(), 60000);
            form.findViewById(R.id.button_submit).performClick();
        });

        Map<String, String> company = server.rows(StartHandlers.COMPANIES).get(0);
        assertEquals("olive.demo.example", company.get("cgo.cmpdn"));
        // The el-rGR qualifier gives the device the locale country GR, which the untouched form
        // sends; with no US state to pick, the state goes out as NON-US.
        assertEquals("GR", company.get("cgo.cntry"));
        assertEquals("NON-US", company.get("cgo.usstate"));
    }
}
