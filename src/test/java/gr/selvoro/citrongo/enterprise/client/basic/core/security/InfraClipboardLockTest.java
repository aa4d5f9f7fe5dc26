/*
 * Checks the copy-paste lock across the desktop's pause and resume. The test sets up the device,
 * parses the shared IRIS and closes pages a previous test left open, then starts MainDesktop under
 * its own controller instead of through startDesktop. Server replies with the cpl header at 1 or 0
 * are fed through GenericDataProcessor. With 1, text copied in the app is replaced by a notice
 * while the desktop is stopped and comes back when it resumes. With 0, the clipboard is left as it
 * is.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/** The server's copy-paste lock: text copied in the app is swapped for a notice while the app is left, and back on return. */
@RunWith(RobolectricTestRunner.class)
public class InfraClipboardLockTest {

    /**
     * This controller is separate from RuntimeVirtualMachineTest's sDesktop, so only this class's
     * tearDown finishes this desktop.
     */
    private ActivityController<MainDesktop> desktop;

    @After
    public void tearDown() {
        desktop.get().finish();
        desktop.pause();
    }

    @Test
    public void copiedTextStaysInsideWhileTheLockIsOn() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).parse(RuntimeVirtualMachineTest.IRIS);
        if (VirtualMachine.hasInstance()) {
            try {
                ((VirtualMachine) VirtualMachine.getVMExecutionContext()).cleanUpIfPossible();
            } catch (RuntimeException e) {
                // never attached to a screen
            }
        }
        desktop = Robolectric.buildActivity(MainDesktop.class).setup().visible();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

        // A reply whose cpl header is 1 and whose data is empty turns the lock on before the text
        // is copied.
        GenericDataProcessor.parseWebServiceResponse("{\"root\":{\"hdrs\":{\"cpl\":1},\"data\":\"\"}}");
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Q3 figures: 1.2M"));
        // Pausing and stopping stands for leaving the app. The notice must start with "Copy Paste
        // from " and end with " is not allowed", and the text between is not checked.
        desktop.pause().stop();
        String outside = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(outside, outside.startsWith("Copy Paste from ") && outside.endsWith(" is not allowed"));
        // Coming back through restart, start and resume puts the copied text back on the
        // clipboard.
        desktop.restart().start().resume();
        assertEquals("Q3 figures: 1.2M", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A cpl header of 0 turns the lock off, so the next stop leaves the copied text in place.
        GenericDataProcessor.parseWebServiceResponse("{\"root\":{\"hdrs\":{\"cpl\":0},\"data\":\"\"}}");
        desktop.pause().stop();
        assertEquals("Q3 figures: 1.2M", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The desktop is resumed again, so tearDown's finish and pause act on a resumed activity.
        desktop.restart().start().resume();
    }
}
