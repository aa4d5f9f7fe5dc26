/*
 * Checks how headers in replies fetched through the push channel act on the app, using a
 * StandInServer with InfraModules installed. The test points the session data at the server over
 * http with both encryptions off. It queues a reply with push, asks PushDataProvider to fetch, and
 * runs the PushChannelService intent that the fetch started. The first reply must post the
 * client-update notification and leave the licence flag false. A second reply, handled by another
 * startCommand on the same service, must restart the app at WelcomeScreen and clear the
 * initialized flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PushDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;
import standin.server.InfraModules;
import standin.server.StandInServer;

/**
 * The headers of a server reply (through the push channel): an update announced, the licence flag
 * left off by a reply that does not grant it, and the erase status that wipes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesServerHeadersTest {

    /**
     * Both fields are set inside the test. tearDown stops the channel, finishes the desktop and
     * stops the server if it was started.
     */
    private StandInServer server;
    private Application app;

    @After
    public void tearDown() {
        PushChannelService.stopService();
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /**
     * Opens the same AppData preferences the app uses, so flags that the app writes or clears can
     * be read here.
     */
    private SharedPreferences appData() {
        return DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE);
    }

    @Test
    public void updateAnnouncedLicenceLeftOffWithoutItsGrantAndEraseWipes() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        // initialized is set true so that a wipe shows as it turning false; a registration id is
        // stored as well.
        appData().edit().putBoolean("initialized", true).putString("registration_id", "headers-test-registration").commit();
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());
        SessionData.getInstance().setUseHTTPSEncryption(false);
        SessionData.getInstance().setUseOTAEncryption(false);
        SessionData.getInstance().setUserName("demo");

        // a reply that announces a client update and carries no licence grant
        InfraModules.push(server, "{\"root\":{\"hdrs\":{\"client\":{\"url\":\"http://127.0.0.1:9/client/app.apk\",\"imp\":\"0\"}},\"data\":null}}");
        // Cleared so that getNextStartedService below returns the service started by fetchData.
        shadowOf(app).clearStartedServices();
        PushDataProvider.getInstance().fetchData(null, null, false);
        org.robolectric.android.controller.ServiceController<PushChannelService> channel =
                Robolectric.buildService(PushChannelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 60 seconds, running main-looper tasks every 20 ms, until a notification
        // with the client-update id has been posted.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && shadowOf(notifications).getNotification(NotificationIdentifiersPool.ClientUpdateNotificationId) == null; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(shadowOf(notifications).getNotification(NotificationIdentifiersPool.ClientUpdateNotificationId));
        // The reply carries no licence entry, so the flag must still read as its default false.
        assertFalse(appData().getBoolean("SmartOfficeLicenceEnable", false));

        // the erase status (2): the app's data go and it starts over
        InfraModules.push(server, "{\"root\":{\"hdrs\":{\"status\":\"2\"},\"data\":null}}");
        // Cleared so that only activities started after the second reply are looked at.
        shadowOf(app).clearNextStartedActivities();
        channel.startCommand(0, 2);
        Intent restarted = null;
        // Each pass consumes one started activity. Ones without a component, or for another class,
        // are skipped until WelcomeScreen appears or 60 seconds pass.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && restarted == null; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && WelcomeScreen.class.getName().equals(next.getComponent().getClassName()))
                restarted = next;
        }
        assertNotNull(restarted);
        assertFalse(appData().getBoolean("initialized", false));
    }
}
