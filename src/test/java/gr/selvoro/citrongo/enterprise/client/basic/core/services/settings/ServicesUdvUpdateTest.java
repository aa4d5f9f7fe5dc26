/*
 * Starts a desktop whose run-once section creates table D11499_UDV in DBCgo, inserts a row with
 * empty values and then opens SettingsActivity. Every service it starts must be UDVUpdateService;
 * each is run on the test thread, and the table name must be both asked for and posted to the
 * server exactly once.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** Settings with no mail sync values yet: the screen asks the server for them (UDV update). */
@RunWith(RobolectricTestRunner.class)
public class ServicesUdvUpdateTest {

    /**
     * The run-once section declares DBCgo with one table of two text columns, which the insert
     * below fills with empty strings.
     */
    private static final String IRIS = RuntimeVirtualMachineTest.IRIS.replace("\"version\":\"1\",",
            "\"version\":\"1\",\"runonce\":{\"databases\":{\"version\":\"1\",\"database\":{\"name\":\"DBCgo\","
            + "\"dbtable\":{\"name\":\"D11499_UDV\",\"dbcol\":[{\"name\":\"cgoudvv15\",\"type\":\"text\"},{\"name\":\"cgoudvv19\",\"type\":\"text\"}]}}}},");

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    @Test
    public void emptyMailSettingsAreAskedForFromTheServer() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());
        // the server's row of mail settings came with no values; the live refresh reloads them
        vm.databaseExecuteSQL("DBCgo", "insert into D11499_UDV (cgoudvv15, cgoudvv19) values ('', '')");
        // The live-update notice for the table, followed by idling, lets any reload of its values
        // run before settings open.
        vm.notifyForLiveUpdate("db:DBCgo/D11499_UDV", true);
        ShadowLooper.idleMainLooper();

        // Clearing first means only services started by the settings screen are counted.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        List<String> asked = new ArrayList<String>();
        Intent started;
        // The loop runs until no started service is left, so any start made while handling an
        // earlier one is also checked and counted.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(UDVUpdateService.class.getName(), started.getComponent().getClassName());
            asked.add(started.getStringExtra(UDVUpdateService.EXTRA_METHOD));
            // handleIntent runs the intent service's work on the test thread, so its post has
            // completed before the server's rows are read.
            Robolectric.buildIntentService(UDVUpdateService.class, started).create().handleIntent();
        }
        assertEquals("[D11499_UDV]", asked.toString());
        List<String> posted = new ArrayList<String>();
        // Each post stored under InfraModules.POSTS is a map of its parameters; cgo.m names the
        // requested method.
        for (Map<String, String> post : server.rows(InfraModules.POSTS))
            posted.add(post.get("cgo.m"));
        assertEquals("[D11499_UDV]", posted.toString());
    }
}
