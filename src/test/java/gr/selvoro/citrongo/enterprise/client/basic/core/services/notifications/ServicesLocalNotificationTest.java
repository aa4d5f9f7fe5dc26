/*
 * Drives the local notification action through a started desktop. A page schedules an alarm with
 * go.localNotification, and the test hands that alarm's saved intent to LocalNotificationsReceiver
 * itself. It then checks the notification that is shown and that a tap leads back to MainDesktop
 * with the right page. The virtual machine from getVMExecutionContext is the shared state: pages
 * are opened and left through executeAction. Each step is followed by idling the main looper so
 * queued UI work runs before the next check.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.Invoker;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.local.LocalNotificationsReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/** A page's local notification (go.localNotification): the alarm shows it, a tap opens the page again. */
@RunWith(RobolectricTestRunner.class)
public class ServicesLocalNotificationTest {

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    @Test
    public void theAlarmShowsTheNotificationWhoseTapOpensItsPage() throws Exception {
        // The desktop activity is kept because the tap's intent is later delivered to this same
        // running instance through callActivityOnNewIntent.
        MainDesktop desktop = RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        Application app = RuntimeEnvironment.getApplication();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Opening the orders page first makes it the page whose name is passed to invoke below;
        // idling the looper lets the page switch finish.
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        Properties input = new Properties();
        // dateShow is in seconds: current milliseconds divided by 1000, plus 60, so 1700000000000
        // ms gives 1700000060, one minute ahead. The test never waits for that time, because it
        // fires the alarm itself.
        input.setProperty("options", "{\"title\":\"Stock\",\"message\":\"Stock is low\",\"dateShow\":\"" + (System.currentTimeMillis() / 1000 + 60) + "\"}");
        Invoker.forAction("go.localNotification").invoke(input, "Orders_1_", new Properties());

        // the alarm goes off while another page is shown
        vm.executeAction("Orders_1_", "cgo:backToMenu()", null);
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only one alarm was set in this test, so the next scheduled alarm is the notification's.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Robolectric does not fire alarms on its own, so the receiver is called with the saved
        // intent of the alarm's PendingIntent, as a firing alarm would deliver it.
        new LocalNotificationsReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this being the only notification posted.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Stock", shadowOf(shown).getContentTitle().toString());
        assertEquals("Stock is low", shadowOf(shown).getContentText().toString());

        // the tap reaches the running desktop, which opens the page
        shadowOf(app).clearNextStartedActivities();
        // Calling NotificationsAssistReceiver with the content intent's saved intent stands for
        // the user's tap; clearing started activities just before makes what follows come from
        // this tap alone.
        new NotificationsAssistReceiver().onReceive(app, shadowOf(shown.contentIntent).getSavedIntent());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDesktop.class.getName(), open.getComponent().getClassName());
        // The shadow only records the started activity, so the intent is handed to the running
        // desktop as a new intent, the path a running activity takes when it is started again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(desktop, open);
        // The page switch completes off the test thread; the loop idles the looper every 20 ms for
        // up to 30 s, and a timeout surfaces as the mismatch in the assertion below.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !"Orders_1_".equals(vm.getCurrentScope()); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("Orders_1_", vm.getCurrentScope());
    }

    @Test
    public void theOlderOfTwoPagesNotificationsStillOpensItsPage() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        Application app = RuntimeEnvironment.getApplication();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Both notifications share one dateShow, so their alarms are set for the same second and
        // differ only by page.
        String dateShow = String.valueOf(System.currentTimeMillis() / 1000 + 60);
        // one from the orders page, then one from the menu
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        Properties input = new Properties();
        input.setProperty("options", "{\"title\":\"Stock\",\"message\":\"Stock is low\",\"dateShow\":\"" + dateShow + "\"}");
        Invoker.forAction("go.localNotification").invoke(input, "Orders_1_", new Properties());
        vm.executeAction("Orders_1_", "cgo:backToMenu()", null);
        ShadowLooper.idleMainLooper();
        Thread.sleep(5);
        input.setProperty("options", "{\"title\":\"Menu\",\"message\":\"New apps\",\"dateShow\":\"" + dateShow + "\"}");
        Invoker.forAction("go.localNotification").invoke(input, "Menu_1_", new Properties());

        // both alarms go off, the orders page's first
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent ordersAlarm = null, menuAlarm = null;
        // Both alarms have the same trigger time, so they are told apart by the targetpage extra
        // of their saved intents, not by schedule order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if ("Orders_1_".equals(fired.getStringExtra("targetpage"))) ordersAlarm = fired;
            if ("Menu_1_".equals(fired.getStringExtra("targetpage"))) menuAlarm = fired;
        }
        // Firing the orders alarm first makes its notification the older of the two.
        new LocalNotificationsReceiver().onReceive(app, ordersAlarm);
        new LocalNotificationsReceiver().onReceive(app, menuAlarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup relies on the orders notification being posted under the hash of its page
        // name; the text check shows that the menu notification posted after it did not replace
        // it.
        Notification older = shadowOf(notifications).getNotification("Orders_1_".hashCode());
        assertEquals("Stock is low", shadowOf(older).getContentText().toString());

        // the user taps the older one: the desktop is asked to open the orders page
        shadowOf(app).clearNextStartedActivities();
        // Unlike the first test, the content intent is actually sent and the looper idled, so the
        // started activity must name MainDesktop and carry the orders page as targetpage.
        older.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDesktop.class.getName(), open.getComponent().getClassName());
        assertEquals("Orders_1_", open.getStringExtra("targetpage"));
    }
}
