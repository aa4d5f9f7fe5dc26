/*
 * Checks the install referrer path: the broadcast receiver starts ReferrerHandlerService, the test
 * runs that service's intent on the test thread, and the server started in the test must then hold
 * exactly one referral row carrying the referrer text and the device's Android id.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.ReferrerHandlerService;
import standin.server.ServicesModules;
import standin.server.StandInServer;

/** The store's install referrer is reported to the referral host with the device id. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicesReferrerTest {

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void theInstallReferrerReachesTheReferralHost() throws Exception {
        server = StandInServer.start();
        server.trustIt();
        ServicesModules.install(server);
        // The server is trusted and its address passed through the referrer.server system property
        // before the broadcast, since the service's request is expected to go there.
        System.setProperty("referrer.server", server.address());
        Application app = RuntimeEnvironment.getApplication();
        // Set so the row's dev_id can be compared with a known Android id.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");

        shadowOf(app).clearStartedServices();
        // Started services were cleared just before, so the next started service can only be the
        // one this broadcast caused.
        new ReferrerBroadcastReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner&utm_campaign=spring"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ReferrerHandlerService.class.getName(), started.getComponent().getClassName());
        // handleIntent does the service's work on the test thread, so the row count is read
        // straight after with no polling.
        Robolectric.buildIntentService(ReferrerHandlerService.class, started).create().handleIntent();

        assertEquals(1, server.rows(ServicesModules.REFERRALS).size());
        Map<String, String> referral = server.rows(ServicesModules.REFERRALS).get(0);
        assertEquals("utm_source=partner&utm_campaign=spring", referral.get("referrer"));
        assertEquals("a1b2c3d4", referral.get("dev_id"));
    }
}
