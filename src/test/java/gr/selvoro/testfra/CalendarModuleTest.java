/*
 * Checks that the VirtualMachine, attached to a plain host activity, runs the script action
 * cgo:openPage('CalendarAllApp_11499_') and starts TestFragmentationCalendarActivity. It then
 * checks that the calendar steps through each view in its spinner without failing.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

@RunWith(RobolectricTestRunner.class)
public class CalendarModuleTest {

    @Test
    public void openPageStartsTheCalendar() {
        // Points the session at a server without modules before the page is opened.
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(ModulesTestSupport.serverWithoutModules());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Attaching the host lets the action start its activity from it, which is how the started
        // intent is read back.
        vm.attachRunTimeContext(host, null);
        vm.executeAction("", "cgo:openPage('CalendarAllApp_11499_')", null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TestFragmentationCalendarActivity.class.getName(), started.getComponent().getClassName());
        TestFragmentationCalendarActivity calendar = Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(calendar.findViewById(R.id.pager));
        Spinner views = (Spinner) calendar.getActionBar().getCustomView().findViewById(R.id.spinner_custom);
        // Starts at 1 because the spinner is already at position 0; each switch is followed by
        // idling so the view's loading runs.
        for (int position = 1; position < views.getCount(); position++) {
            views.setSelection(position);
            ShadowLooper.idleMainLooper();
        }
    }
}
