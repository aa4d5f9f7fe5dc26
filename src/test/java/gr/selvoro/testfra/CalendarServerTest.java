package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** The calendar against the stand-in user-node server: events come from it, new ones go to it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        CollaborationModules.install(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Map<String, String> event(String id, String title, long start, long end) {
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : CalendarEventsTest.event(id, title, start, end, false, 3, false, "").valueSet()) {
            row.put(e.getKey(), (String) e.getValue());
        }
        return row;
    }

    @Test
    public void eventsComeFromTheServerAndANewAppointmentIsPostedToIt() {
        server.rows(CollaborationModules.EVENTS).add(event("s1", "Planning", CalendarEventsTest.at(11, 0), CalendarEventsTest.at(12, 0)));
        Intent started = ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        TestFragmentationCalendarActivity calendar = Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup().get();
        for (int i = 0; i < 400 && CalendarArray.getInstance().isEmpty(); i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(1, CalendarArray.getInstance().size());
        assertEquals("Planning", CalendarArray.getInstance().get(0).getTitle());

        shadowOf(calendar).clickMenuItem(R.id.create_appoit);
        Intent create = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CreateEvent.class.getName(), create.getComponent().getClassName());
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, create).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Dentist");
        ((EditText) form.findViewById(R.id.location)).setText("Main St");
        form.findViewById(R.id.Save_Event).performClick();
        for (int i = 0; i < 400 && server.rows(CollaborationModules.EVENTS).size() < 2; i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(2, server.rows(CollaborationModules.EVENTS).size());
        assertEquals("Dentist", server.rows(CollaborationModules.EVENTS).get(1).get("_Title"));

        shadowOf(calendar).clickMenuItem(R.id.refresh);
        for (int i = 0; i < 400 && CalendarArray.getInstance().size() < 2; i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(2, CalendarArray.getInstance().size());
    }
}
