/*
 * Checks the idle-days wipe. The test starts the desktop, creates the custom databases, starts a
 * StandInServer with InfraModules, points the session at it, marks the app initialized and feeds
 * in a policy reply whose iDays is 2. It then records the last run as five days ago and creates
 * PushSynchronizationService, which finds the gap larger than the policy allows and wipes the app.
 * runUntil waits until an activity has been started and the server's POSTS rows are not empty. The
 * started activity must be WelcomeScreen, and the initialized flag must be gone.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** The server's policy allows two idle days; the push service that the desktop binds finds five passed and wipes. */
@RunWith(RobolectricTestRunner.class)
public class InfraIdleDaysTest {

    /**
     * The %d is filled with System.nanoTime(), so the hv value differs on each run. iDays is 2,
     * the number of idle days the policy allows.
     */
    private static final String POLICY_REPLY = "{\"root\":{\"hdrs\":{\"plcs\":{\"hv\":\"idle-%d\",\"uPC\":true,"
            + "\"PinP\":{\"mLen\":4,\"nOnly\":true,\"lAA\":-1,\"wAA\":-1,\"idle\":5,\"iDays\":2}}},\"data\":\"\"}}";

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        // server is assigned only after the desktop starts, so it can still be null here.
        if (server != null) server.stop();
    }

    @Test
    public void theAppIsWipedAfterMoreIdleDaysThanThePolicyAllows() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).createCustomDataBases();
        final Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());
        // Setting initialized to true gives the wipe a flag to clear, which the last assertion
        // checks. commit writes it before the next step runs.
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();
        // The policy manager is reset before the reply below is parsed.
        SecurityPolicyManager.resetSecurityPolicyManager();
        GenericDataProcessor.parseWebServiceResponse(String.format(POLICY_REPLY, System.nanoTime()));
        // the last run, as the push service records it when the app quits
        GlobalApplicationContext.setApplicationLastRunTimestamp(System.currentTimeMillis() - 5L * 86400 * 1000);
        // Clearing the started activities means the next one seen is the one launched by the wipe,
        // not one from the desktop's start.
        shadowOf(app).clearNextStartedActivities();

        // Only creating the service starts the idle check; no start command is sent to it.
        Robolectric.buildService(PushSynchronizationService.class).create();

        final Intent[] restarted = new Intent[1];
        // getNextStartedActivity removes what it returns, so the first activity found is kept in
        // restarted[0] while polling goes on. Polling lasts up to 60 s, until that activity is
        // there and the server has a POSTS row.
        StartScreens.runUntil(() -> (restarted[0] = restarted[0] != null ? restarted[0] : shadowOf(app).getNextStartedActivity()) != null
                && !server.rows(InfraModules.POSTS).isEmpty(), 60_000);
        assertEquals(WelcomeScreen.class.getName(), restarted[0].getComponent().getClassName());
        assertFalse(DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).getBoolean("initialized", false));
    }
}
