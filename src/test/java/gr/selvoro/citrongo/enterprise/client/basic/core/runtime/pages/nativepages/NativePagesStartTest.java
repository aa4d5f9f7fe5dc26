/*
 * Logs in as demo against a local server from StartHandlers and opens each of four native apps
 * from the desktop's menu in turn. For each app it waits for the page the app should reach, then
 * allows time for an error dialog to appear. It checks that no dialog reports an application
 * error, then goes back and waits for the menu page.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** From the start, in its own settings (native graphics): the native apps open from the desktop's menu. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativePagesStartTest {

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void emailContactsTasksAndFilesOpenFromTheDesktop() throws Exception {
        server = StartHandlers.startStandIn();
        Activity desktop = StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        String[][] apps = {{"Email", "EmailFolders_11499_"}, {"Contacts", "ExchContacts_11499_"},
                {"Tasks", "TasksTreeFolder_11499_"}, {"Files", "localfolderspage"}};
        for (String[] app : apps) {
            StartScreens.tap(desktop, app[0]);
            // The app's label is the failure message, and the wait gives up after the 10000 bound
            // if the VM's current page never carries the expected id.
            assertTrue(app[0], StartScreens.runUntil(() -> app[1].equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 10000));
            // The condition never holds, so this just runs for the whole 500 bound, giving a late
            // error dialog time to open before the check below.
            StartScreens.runUntil(() -> false, 500);
            // The check passes when no dialog is open; it fails only when an open dialog's texts
            // include the error title.
            assertFalse(app[0], StartScreens.dialog() != null
                    && StartScreens.texts(StartScreens.dialog().getWindow().getDecorView()).contains("Application error"));
            // Every app must lead back to Menu_1_ so that the next label is tapped on the menu
            // again.
            desktop.onBackPressed();
            assertTrue(StartScreens.runUntil(() -> "Menu_1_".equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 10000));
        }
    }
}
