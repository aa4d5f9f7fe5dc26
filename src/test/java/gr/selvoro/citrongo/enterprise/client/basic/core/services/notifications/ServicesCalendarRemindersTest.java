package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PushDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import standin.server.InfraModules;
import standin.server.StandInServer;

/**
 * Calendar rows pushed by the server set, clear and drop event alarms (insert, edit, delete), and
 * the alarms that are left are set again after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesCalendarRemindersTest {

    private static final String IRIS = RuntimeVirtualMachineTest.IRIS.replace("\"version\":\"1\",",
            "\"version\":\"1\",\"runonce\":{\"databases\":{\"version\":\"1\",\"database\":{\"name\":\"DBCgo\","
            + "\"dbtable\":{\"name\":\"D0_11499_DB85\",\"dbcol\":[{\"name\":\"Id\",\"type\":\"text\"},{\"name\":\"_Title\",\"type\":\"text\"},"
            + "{\"name\":\"_Location\",\"type\":\"text\"},{\"name\":\"_StartTime\",\"type\":\"text\"},{\"name\":\"_EndTime\",\"type\":\"text\"},"
            + "{\"name\":\"_IsReminderSet\",\"type\":\"text\"},{\"name\":\"_ReminderMinutesBeforeStart\",\"type\":\"text\"}]}}}},");

    private static final long START = System.currentTimeMillis() + 2 * 24 * 3600_000L;

    private StandInServer server;

    @After
    public void tearDown() {
        PushChannelService.stopService();
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /** The desktop, with the session as a login to the stand-in leaves it. */
    private Application desktopSignedInToTheServer() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(IRIS);
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true)
                .putString("registration_id", "reminders-test-registration").commit();
        SessionData.getInstance().setUserNodeServerURL(server.address());
        SessionData.getInstance().setUseHTTPSEncryption(false);
        SessionData.getInstance().setUseOTAEncryption(false);
        SessionData.getInstance().setUserName("demo");
        return app;
    }

    /** The synchronization's fetch starts the push channel; a channel left open by an earlier start in this process is closed first. */
    private static org.robolectric.android.controller.ServiceController<PushChannelService> startThePushChannel(Application app) {
        Robolectric.buildService(PushChannelService.class).create().destroy();
        shadowOf(app).clearStartedServices();
        PushDataProvider.getInstance().fetchData(null, null, false);
        return Robolectric.buildService(PushChannelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static String event(String id, String title, int reminder) {
        return "{\"Id\":\"" + id + "\",\"_Title\":\"" + title + "\",\"_Location\":\"Room 1\",\"_StartTime\":\"{dt}" + START
                + "\",\"_EndTime\":\"{dt}" + (START + 3600_000L) + "\",\"_IsReminderSet\":\"" + reminder
                + "\",\"_ReminderMinutesBeforeStart\":\"15\"}";
    }

    private static String push(String lists) {
        return "{\"root\":{\"hdrs\":{},\"data\":{\"sm\":\"df\",\"storage\":\"db:DBCgo/D0_11499_DB85\",\"keys\":\"Id\"," + lists + "}}}";
    }

    private static Set<String> alarmTitles(AlarmManager alarms) {
        Set<String> titles = new TreeSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(START - 15 * 60_000L, alarm.triggerAtTime);
            // the channel's thread may be rewriting this alarm's extras (a cancel looks it up): read then, a title is
            // missing and shows as "null", and the caller polls again
            titles.add(String.valueOf(wakeUp.getStringExtra("eventtitle")));
        }
        return titles;
    }

    private static Set<String> awaitAlarms(AlarmManager alarms, String expected) throws InterruptedException {
        Set<String> titles = alarmTitles(alarms);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !titles.toString().equals(expected); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            titles = alarmTitles(alarms);
        }
        return titles;
    }

    @Test
    public void pushedEventsSetClearAndDropAlarmsWhichABootSetsAgain() throws Exception {
        Application app = desktopSignedInToTheServer();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // new events: one alarm each, 15 minutes before the start
        InfraModules.push(server, push("\"insert\":{\"D0_11499_DB85\":[" + event("1", "Board", 1) + "," + event("2", "Lunch", 1) + "]}"));
        org.robolectric.android.controller.ServiceController<PushChannelService> channel = startThePushChannel(app);
        assertEquals("[Board, Lunch]", awaitAlarms(alarms, "[Board, Lunch]").toString());

        // an edit that clears the flag takes the alarm away (the channel opens again for each reply)
        InfraModules.push(server, push("\"edit\":{\"D0_11499_DB85\":[" + event("2", "Lunch", 0) + "]}"));
        channel.startCommand(0, 2);
        assertEquals("[Board]", awaitAlarms(alarms, "[Board]").toString());

        // a deleted event loses its alarm, a new one gets its own
        InfraModules.push(server, push("\"delete\":{\"D0_11499_DB85\":[" + event("1", "Board", 1) + "]},"
                + "\"insert\":{\"D0_11499_DB85\":[" + event("3", "Review", 1) + "]}"));
        channel.startCommand(0, 3);
        assertEquals("[Review]", awaitAlarms(alarms, "[Review]").toString());

        // a reboot loses every alarm; the boot broadcast sets the remembered ones again
        PushChannelService.stopService();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        assertEquals("[]", alarmTitles(alarms).toString());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("[Review]", awaitAlarms(alarms, "[Review]").toString());
    }

    @Test
    public void anEventRenamedThenDeletedByItsIdKeepsNoAlarmOfItsOldTitle() throws Exception {
        Application app = desktopSignedInToTheServer();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        InfraModules.push(server, push("\"insert\":{\"D0_11499_DB85\":[" + event("1", "Board", 1) + "]}"));
        org.robolectric.android.controller.ServiceController<PushChannelService> channel = startThePushChannel(app);
        assertEquals("[Board]", awaitAlarms(alarms, "[Board]").toString());

        // the renamed event keeps its reminder under the new title only
        InfraModules.push(server, push("\"edit\":{\"D0_11499_DB85\":[" + event("1", "Board meeting", 1) + "]}"));
        channel.startCommand(0, 2);
        assertEquals("[Board meeting]", awaitAlarms(alarms, "[Board meeting]").toString());

        // deleted by its id alone, it loses that alarm too
        InfraModules.push(server, push("\"delete\":{\"D0_11499_DB85\":[{\"Id\":\"1\"}]}"));
        channel.startCommand(0, 3);
        assertEquals("[]", awaitAlarms(alarms, "[]").toString());
        channel.destroy();
    }
}
