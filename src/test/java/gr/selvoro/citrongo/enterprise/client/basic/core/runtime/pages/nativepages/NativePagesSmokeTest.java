package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisApplicationDescriptor;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

@RunWith(RobolectricTestRunner.class)
public class NativePagesSmokeTest {
    @Test
    public void opensEachNativePage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.attachRunTimeContext(host, null);
        ViewFlipper flipper = new ViewFlipper(host);
        host.setContentView(flipper);
        vm.setVMScreenView(flipper);
        IrisApplicationDescriptor d = new IrisApplicationDescriptor(host);
        for (String name : new String[]{"TasksTreeFolder_11499_", "EmailFolders_11499_", "ExchContacts_11499_", "Subscriptions_2547_", "CGO.CSharingFolders.Menupage", "CameraNativeApplication_Fb89", "CGO.PendingUploads"}) {
            System.out.println("=== " + name);
            try {
                ApplicationPage page = d.getApplicationPage(name, null);
                vm.displayPage(page);
                ShadowLooper.idleMainLooper();
                System.out.println("OK " + name + " title=" + page.getTitle());
            } catch (Throwable t) {
                System.out.println("FAIL " + name + ": " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
