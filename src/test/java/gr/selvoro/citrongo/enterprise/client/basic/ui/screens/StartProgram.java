package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.LoginFragment;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The start command (see README): runs the program from its launcher in Robolectric and prints screen by screen
 * the activity shown and its texts, with a PNG of each under target/start-screens (or -Dstart.pictures=DIR).
 * -Dstart.server=HOST:PORT -Dstart.user=NAME -Dstart.password=PW type those into the login screen; without
 * start.server it starts the stand-in server (stubs/standin/server) and gives the login screen its address.
 * Without a user it stops at the login screen.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartProgram
{
    @Test
    public void start() throws Exception
    {
        String address = System.getProperty("start.server", "");
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        StandInServer server = null;
        if (address.isEmpty()) {
            server = StartHandlers.startStandIn();
            address = server.address();
            System.out.println("stand-in server at " + server.baseUrl() + " (and https on the same port)");
        }
        File pictures = new File(System.getProperty("start.pictures", "target/start-screens"));
        StartScreens screens = new StartScreens(pictures, true);
        try {
            run(screens, address, user, password);
        } finally {
            if (server != null) {
                System.out.println("the stand-in server was asked:");
                synchronized (server.received) {
                    for (StandInServer.Request request : server.received)
                        System.out.println("    " + (request.tls ? "https " : "http ") + request.path
                                + (request.param("cgo.m") != null ? " cgo.m=" + request.param("cgo.m") : ""));
                }
                server.stop();
            }
        }
    }

    public static Activity run(StartScreens screens, String address, String user, String password)
    {
        return run(screens, address, user.isEmpty() ? null : wizard -> {
            View login = StartScreens.wizardPage(wizard).getView();
            System.out.println("--- the user types server " + address + ", user " + user + " and a password, and taps login");
            ((EditText) login.findViewById(R.id.input_server)).setText(address);
            ((EditText) login.findViewById(R.id.input_username)).setText(user);
            ((EditText) login.findViewById(R.id.input_password)).setText(password);
            screens.show(wizard);
            login.findViewById(R.id.button_login).performClick();
        });
    }

    /**
     * Runs the program up to the setup wizard's login page; then the user (null: nobody, the run stops there) acts
     * on the wizard, and the run waits for the wizard to end and goes on as Startup does. The demo offer check,
     * the demo registration, the AppZone server lookup, the connectivity probe, the install-referral host and the
     * rating host are pointed at the address too.
     */
    public static Activity run(StartScreens screens, String address, java.util.function.Consumer<SetupWizard> user)
    {
        System.setProperty("demo.check.server", address);
        System.setProperty("demo.registration.server", address);
        System.setProperty("appzone.lookup.server", address);
        System.setProperty("connectivity.check.server", address);
        System.setProperty("referrer.server", address);
        System.setProperty("rating.server", address);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest declares no launcher", launch);
        Activity welcome = StartScreens.start(WelcomeScreen.class, launch);
        StartScreens.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 30000);
        screens.show(welcome);
        Intent next = StartScreens.next(welcome);
        Startup startup = StartScreens.start(Startup.class, next);
        StartScreens.runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 10000);
        screens.show(startup);
        Intent toWizard = StartScreens.next(startup);
        if (toWizard == null) return startup;
        if (toWizard.getComponent().getClassName().equals(MainDesktop.class.getName()))
            return desktop(screens, toWizard);

        SetupWizard wizard = StartScreens.start(SetupWizard.class, toWizard);
        StartScreens.runUntil(() -> StartScreens.wizardPage(wizard) != null, 30000);
        Fragment page = StartScreens.wizardPage(wizard);
        screens.show(wizard);
        if (!(page instanceof LoginFragment)) {
            View accept = page.getView().findViewById(R.id.button_accept);
            if (accept != null) {
                System.out.println("--- the user accepts the terms");
                accept.performClick();
                StartScreens.runUntil(() -> StartScreens.wizardPage(wizard) instanceof LoginFragment, 30000);
                page = StartScreens.wizardPage(wizard);
                screens.show(wizard);
            }
        }
        if (user == null) return wizard;

        user.accept(wizard);
        StartScreens.runUntil(() -> wizard.isFinishing() || StartScreens.dialog() != null
                && !(StartScreens.dialog() instanceof android.app.ProgressDialog), 60000);
        java.util.List<String> shown = screens.show(wizard);
        if (!wizard.isFinishing()) {
            System.out.println("--- the login did not end the wizard: " + shown);
            return wizard;
        }

        shadowOf(startup).receiveResult(toWizard, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        Intent toDesktop = StartScreens.next(startup);
        if (toDesktop == null) {
            screens.show(startup);
            return startup;
        }
        return desktop(screens, toDesktop);
    }

    /**
     * Starts the desktop. As the system does (Robolectric runs no service by itself), it creates the push
     * synchronization service that the desktop binds (BIND_AUTO_CREATE) and runs the push channel service that one starts.
     */
    public static MainDesktop desktop(StartScreens screens, Intent toDesktop)
    {
        MainDesktop desktop = StartScreens.start(MainDesktop.class, toDesktop);
        int before = shadowOf(desktop.getApplication()).getAllStartedServices().size();
        Robolectric.buildService(PushSynchronizationService.class).create();
        java.util.List<Intent> services = shadowOf(desktop.getApplication()).getAllStartedServices();
        for (Intent started : services.subList(before, services.size())) {
            if (PushChannelService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PushChannelService.class, started).create().startCommand(0, 1);
                break;
            }
        }
        StartScreens.runUntil(() -> false, 3000);
        screens.show(desktop);
        return desktop;
    }
}
