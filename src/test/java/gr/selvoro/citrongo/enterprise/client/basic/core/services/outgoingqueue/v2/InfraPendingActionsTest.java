package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import standin.server.StandInServer;

/** The v2 outgoing queue: an item waits while offline, is sent once online, and leaves the queue. */
@RunWith(RobolectricTestRunner.class)
public class InfraPendingActionsTest {

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        // The route stores each request body, decoded as UTF-8, as a row under "orders", so the
        // test can check both how many arrived and what they held.
        server.route("/api/orders", (request, s) -> {
            s.rows("orders").add(java.util.Collections.singletonMap("body", new String(request.body, "UTF-8")));
            return StandInServer.Reply.text("{\"ok\":true}");
        });
        PendingActionJobQueue.getInstance().removeAll();
        BadgeManager.get(app).saveBadge("pending_items_badge", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PendingActionItem order(String body) {
        PendingActionItem item = new PendingActionItem();
        item.setURL(server.baseUrl() + "/api/orders");
        item.setType("POST");
        item.setRequestData(body);
        item.setRetry(true);
        item.setVisible(true);
        return item;
    }

    /**
     * Drains the recorded service starts and returns the first one for PendingActionsService, or
     * null; starts of other services are consumed and dropped.
     */
    private Intent startedQueueService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (PendingActionsService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void anItemWaitsOfflineThenIsSentAndLeavesTheQueue() throws Exception {
        // Clearing first means a start found afterwards came from the add below.
        shadowOf(app).clearStartedServices();
        PendingActionJobQueue.getInstance().add(order("{\"item\":\"pens\"}"));
        assertEquals(1, PendingActionJobQueue.getInstance().size());
        assertEquals(1, BadgeManager.get(app).getBadge("pending_items_badge"));
        Intent started = startedQueueService();
        assertNotNull(started);

        // offline: the service stops and the item stays
        Intent offline = new Intent(app, PendingActionsService.class).putExtra("hasNetwork", false).putExtra("networkType", 0);
        // The hasNetwork and networkType extras tell the service the network state directly,
        // rather than it being read from the device.
        Robolectric.buildService(PendingActionsService.class, offline).create().startCommand(0, 1);
        // A check that nothing was sent can only wait a fixed time; 2.5 s gives a wrongful send a
        // chance to show.
        Thread.sleep(2500);
        assertEquals(0, server.rows("orders").size());
        assertEquals(1, PendingActionJobQueue.getInstance().size());

        // online
        Intent online = new Intent(app, PendingActionsService.class).putExtra("hasNetwork", true).putExtra("networkType", 0);
        Robolectric.buildService(PendingActionsService.class, online).create().startCommand(0, 2);
        // Polls up to 60 s until both queue size and badge reach zero, idling the looper so
        // main-thread work, such as badge updates, runs.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && (PendingActionJobQueue.getInstance().size() > 0 || BadgeManager.get(app).getBadge("pending_items_badge") > 0); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(1, server.rows("orders").size());
        // The server received the body exactly as queued.
        assertEquals("{\"item\":\"pens\"}", server.rows("orders").get(0).get("body"));
        assertEquals(0, PendingActionJobQueue.getInstance().size());
        assertEquals(0, BadgeManager.get(app).getBadge("pending_items_badge"));
    }
}
