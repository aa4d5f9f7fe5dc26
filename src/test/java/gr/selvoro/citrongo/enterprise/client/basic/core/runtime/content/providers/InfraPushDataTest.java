/*
 * Drives the push channel end to end: a desktop is started from an IRIS text extended with an
 * Orders table, the Orders page is opened and its table emptied, a server started in the test is
 * given a reply, and PushChannelService is started the way a fetch of PushDataProvider asks. Each
 * test polls the table until the pushed titles appear. The first test also checks the broadcast to
 * pages, the menu badge count and the sound service; the others vary the reply with an empty
 * delete set, or with one gzip and Base64 line sent just before the server ends the reply.
 * tearDown stops the push service, the desktop and the server in that order.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationSoundService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import standin.server.StandInServer;

/**
 * Live data from the push channel: the server's reply is stored by the mapper the push provider
 * registers for its storage, the pages are told, and the menu badge is counted (with its sound).
 */
@RunWith(RobolectricTestRunner.class)
public class InfraPushDataTest {

    /**
     * Inserts a runonce block right after the version field, declaring database DBCgo with an
     * Orders table of two text columns, id and title; replace needs that exact version text in
     * IRIS, or nothing is inserted.
     */
    private static final String IRIS = RuntimeVirtualMachineTest.IRIS.replace("\"version\":\"1\",",
            "\"version\":\"1\",\"runonce\":{\"databases\":{\"version\":\"1\",\"database\":{\"name\":\"DBCgo\","
            + "\"dbtable\":{\"name\":\"Orders\",\"dbcol\":[{\"name\":\"id\",\"type\":\"text\"},{\"name\":\"title\",\"type\":\"text\"}]}}}},");

    /**
     * Targets db:DBCgo/Orders, maps id and title one to one, names MenuItem3_1_ as the menu item,
     * and inserts two rows, so a full store reads "Pens;Ink;" and raises that item's badge by 2.
     */
    private static final String PUSHED = "{\"root\":{\"hdrs\":{},\"data\":{\"sm\":\"df\",\"storage\":\"db:DBCgo/Orders\","
            + "\"datamap\":\"id:id,title:title\",\"mnid\":\"MenuItem3_1_\","
            + "\"insert\":{\"Orders\":[{\"id\":\"1\",\"title\":\"Pens\"},{\"id\":\"2\",\"title\":\"Ink\"}]}}}}";

    private StandInServer server;

    @After
    public void tearDown() {
        PushChannelService.stopService();
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /** The desktop with the Orders page open and its table emptied. */
    private static VirtualMachine openEmptyOrders() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // The page is opened and the looper idled before the delete, so the open has finished and
        // the later title checks see only pushed rows.
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        vm.databaseExecuteSQL("DBCgo", "delete from Orders");
        return vm;
    }

    /** The session as a login to the stand-in leaves it. */
    private Application signedInToTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app data as initialized and stores a registration id, then the session is set
        // as a login would leave it.
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true)
                // the GCM registration made at start was kept under the device id of that moment
                .putString("registration_id", "push-test-registration").commit();
        // Plain HTTP with neither HTTPS nor OTA encryption, and user name demo, which the server's
        // push client row is later checked for.
        SessionData.getInstance().setUserNodeServerURL(server.address());
        SessionData.getInstance().setUseHTTPSEncryption(false);
        SessionData.getInstance().setUseOTAEncryption(false);
        SessionData.getInstance().setUserName("demo");
        return app;
    }

    /** The synchronization's fetch starts the push channel; a channel left open by an earlier start in this process is closed first. */
    private static void startThePushChannel(Application app) {
        // Building and destroying the service first closes a channel an earlier test in this
        // process left open; clearing the started list then leaves only the intent fetchData asks
        // for, started with flags 0 and start id 1.
        Robolectric.buildService(PushChannelService.class).create().destroy();
        shadowOf(app).clearStartedServices();
        PushDataProvider.getInstance().fetchData(null, null, false);
        Robolectric.buildService(PushChannelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Titles in id order, each followed by a semicolon: two rows give "Pens;Ink;", and an empty
     * table gives an empty string.
     */
    private static String orderTitles(VirtualMachine vm) {
        StringBuilder sb = new StringBuilder();
        for (ContentValues row : vm.databaseExecuteQuery("DBCgo", "select title from Orders order by id")) {
            sb.append(row.getAsString("title")).append(';');
        }
        return sb.toString();
    }

    /** The stored order titles, polled until they read {@code expected} or a minute has passed. */
    private static String awaitOrderTitles(VirtualMachine vm, String expected) throws InterruptedException {
        String titles = orderTitles(vm);
        // Polls for up to a minute, idling the main looper every 20 ms so stored work runs, until
        // the titles match; the last reading is returned either way, so the caller's assertEquals
        // shows what was actually stored.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !titles.equals(expected); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            titles = orderTitles(vm);
        }
        return titles;
    }

    @Test
    public void pushedRowsReachTheTableThePagesAndTheBadge() throws Exception {
        VirtualMachine vm = openEmptyOrders();

        server = StandInServer.start();
        standin.server.InfraModules.install(server);
        standin.server.InfraModules.push(server, PUSHED);

        Application app = signedInToTheServer();
        // the user's "Notification sound" setting (Settings, General)
        SessionData.getInstance().setBadgeSoundsEnabled(true);

        // Registered before the channel starts so no broadcast is missed; a copy-on-write list
        // lets the poll read it while entries may be added.
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, new IntentFilter("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION"));

        // the synchronization service's fetch asks for the push channel
        shadowOf(app).clearStartedServices();
        // The cleared started list makes the next started service the one this fetch asked for,
        // which must be PushChannelService.
        PushDataProvider.getInstance().fetchData(null, null, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PushChannelService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushChannelService.class, started).create().startCommand(0, 1);

        String titles = orderTitles(vm);
        // Waits for both the stored rows and at least one broadcast, since either one may arrive
        // first.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !(titles.equals("Pens;Ink;") && !received.isEmpty()); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            titles = orderTitles(vm);
        }
        assertEquals("Pens;Ink;", titles);
        assertTrue(received.size() >= 1);
        // The first broadcast names the storage path and reports 2 added rows, matching the two
        // inserted orders.
        assertEquals("db:DBCgo/Orders", received.get(0).getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"));
        assertEquals(2, received.get(0).getIntExtra("gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA", 0));
        // Two new rows under the reply's mnid make that menu item's badge 2.
        assertEquals(2, BadgeManager.get(app).getBadge("MenuItem3_1_"));
        Intent sound;
        // Skips started services until one is NotificationSoundService; sound is null if none was
        // started.
        while ((sound = shadowOf(app).getNextStartedService()) != null
                && !NotificationSoundService.class.getName().equals(sound.getComponent().getClassName())) { }
        assertNotNull("no badge sound for the new rows", sound);
        // The session still points at the same server, and the server's first push client row was
        // sent for user demo.
        assertEquals(server.address(), SessionData.getInstance().getUserNodeServerURL());
        assertEquals("demo", server.rows(standin.server.InfraModules.PUSH_CLIENTS).get(0).get("cgo.u"));
    }

    /** A reply with nothing to delete ("delete":{}) still stores the rows it inserts. */
    @Test
    public void anEmptyDeleteSetStillStoresThePushedRows() throws Exception {
        VirtualMachine vm = openEmptyOrders();

        server = StandInServer.start();
        standin.server.InfraModules.install(server);
        // Only an empty delete object is added before insert; everything else in the reply is
        // unchanged.
        standin.server.InfraModules.push(server, PUSHED.replace("\"insert\":", "\"delete\":{},\"insert\":"));

        Application app = signedInToTheServer();

        startThePushChannel(app);

        assertEquals("Pens;Ink;", awaitOrderTitles(vm, "Pens;Ink;"));
    }

    /** The last reply line, which the server sends just before it ends the push channel's reply, is stored too. */
    @Test
    public void aReplySentJustBeforeTheServerEndsTheChannelIsStored() throws Exception {
        VirtualMachine vm = openEmptyOrders();

        // The reply line is PUSHED gzip-compressed, then Base64-encoded with NO_WRAP so it carries
        // no line breaks and stays one line of the reply.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(PUSHED.getBytes("UTF-8"));
        }
        final String line = Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP);
        server = StandInServer.start();
        // the push channel's reply: one data line, then the server ends the reply
        server.route("/ws/", (request, s) -> {
            // An empty multipart/mixed body with boundary myboundary, then a stream of one part:
            // boundary line, content-type line, the data line and a newline; nothing follows, so
            // the reply ends right after the data.
            StandInServer.Reply reply = StandInServer.Reply.bytes(new byte[0], "multipart/mixed; boundary=myboundary");
            reply.stream = out -> out.write(("--myboundary\nContent-Type: text/plain\n" + line + "\n").getBytes("UTF-8"));
            return reply;
        });

        Application app = signedInToTheServer();

        startThePushChannel(app);

        assertEquals("Pens;Ink;", awaitOrderTitles(vm, "Pens;Ink;"));
    }
}
