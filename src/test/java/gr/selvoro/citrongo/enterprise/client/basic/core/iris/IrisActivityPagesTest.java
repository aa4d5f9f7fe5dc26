/*
 * Starts a desktop from an IRIS with one CGO.PendingActions page, with the default page changed
 * from Menu_1_ to CGO.Settings, and checks which activities the desktop starts. SettingsActivity
 * must start from the startup page, and PendingItemsActivity from a cgo:openV2Page action. A
 * MenuBlankPage must stay as the VM's current page, and no dialog may be shown.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingItemsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuBlankPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * IRIS page names that the client shows as activities of their own (settings, pending items,
 * calendar): reached as the startup page or through cgo:openV2Page, they start that activity.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisActivityPagesTest {

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
    }

    /**
     * Drains the desktop's started intents until one names the given class. Intents passed over
     * are consumed, and null comes back when none match.
     */
    private static Intent startedActivity(MainDesktop desktop, Class<?> type) {
        Intent intent;
        while ((intent = Shadows.shadowOf(desktop).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    @Test
    public void settingsAsStartupPageAndPendingItemsThroughOpenV2PageStartTheirActivities() throws Exception {
        // The replace takes effect only if the generated IRIS holds the exact text
        // "defaultpage":"Menu_1_"; otherwise the startup page stays as generated.
        String iris = NativeTestSupport.iris(new String[] { "CGO.PendingActions" }, "D0_0_DB0:x").replace("\"defaultpage\":\"Menu_1_\"", "\"defaultpage\":\"CGO.Settings\"");
        MainDesktop desktop = NativeTestSupport.startDesktop(iris);
        NativeTestSupport.settle();
        assertTrue(startedActivity(desktop, SettingsActivity.class) != null);
        assertTrue(NativeTestSupport.vm().getCurrentPage() instanceof MenuBlankPage);
        assertNull("no error shown", ShadowDialog.getLatestDialog());

        // The action runs on the current page's id, which is the MenuBlankPage checked above.
        NativeTestSupport.vm().executeAction(NativeTestSupport.vm().getCurrentPage().getId(), "cgo:openV2Page(CGO.PendingActions)", null);
        NativeTestSupport.settle();
        assertTrue(startedActivity(desktop, PendingItemsActivity.class) != null);
        assertNull("no error shown", ShadowDialog.getLatestDialog());
        // Compares the exact class rather than using instanceof, so a subclass page left by the
        // action would also fail.
        assertEquals(MenuBlankPage.class, NativeTestSupport.vm().getCurrentPage().getClass());
    }
}
