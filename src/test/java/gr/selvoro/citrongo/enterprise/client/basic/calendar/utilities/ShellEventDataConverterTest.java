/*
 * Checks EventDataConverter.fromContentValuesToEventData on two hand-built calendar rows. The
 * first row fills every field and shows how the columns map: _IsMeeting 1 gives a meeting and
 * _AppointmentType 2 an occurrence. "/Dt(" values become the millisecond count after the prefix,
 * _Availability 2 is Busy, _Importance 2 is High, and 0/1 flags become booleans. The second row
 * shows that _IsMeeting 0 gives an appointment and _AppointmentType 0 a single event. It also
 * shows that a "{NULL}" marker or an empty string leaves the EventData default in place.
 */
package gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gr.selvoro.testfra.EventData;

/** The calendar row -> EventData conversion the calendar activities rely on. */
@RunWith(RobolectricTestRunner.class)
public class ShellEventDataConverterTest {

    @Test
    public void aMeetingOccurrenceRowBecomesEventData() {
        ContentValues row = new ContentValues();
        row.put("Id", "E-7");
        row.put("_IsMeeting", 1);
        row.put("_AppointmentType", 2);
        row.put("_MasterId", "M-1");
        row.put("_Title", "Review");
        row.put("_Location", "Room 4");
        // The digits after "/Dt(" are read as the time in milliseconds; the converter accepts the
        // value without any closing part.
        row.put("_StartTime", "/Dt(1700000000000");
        row.put("_EndTime", "/Dt(1700003600000");
        row.put("_AllDayEvent", 0);
        // Availability and importance are stored as numbers; 2 maps to Busy here and to High for
        // _Importance.
        row.put("_Availability", 2);
        row.put("_Importance", 2);
        row.put("_IsCancelled", 1);

        EventData event = EventDataConverter.fromContentValuesToEventData(row);
        assertEquals("E-7", event.getID());
        assertTrue(event.isMeeting());
        assertTrue(event.isOccurence());
        assertEquals("M-1", event.getMasterId());
        assertEquals("Review", event.getTitle());
        assertEquals("Room 4", event.getLocation());
        assertEquals(1700000000000L, event.getStartTime());
        assertEquals(1700003600000L, event.getEndTime());
        assertFalse(event.isAllDayEvent());
        assertEquals(EventData.Availability.Busy, event.getAvailability());
        assertEquals(EventData.Importance.High, event.getImportance());
        assertTrue(event.isCancelled());
    }

    @Test
    public void emptyAndNullMarkedFieldsAreSkipped() {
        ContentValues row = new ContentValues();
        row.put("_IsMeeting", 0);
        row.put("_Title", "{NULL}");
        row.put("_Location", "");
        row.put("_AppointmentType", 0);

        EventData event = EventDataConverter.fromContentValuesToEventData(row);
        assertTrue(event.isAppointment());
        assertTrue(event.isSingleEvent());
        // the defaults stay: neither the null marker nor the empty value is copied
        EventData blank = new EventData();
        assertEquals(blank.getTitle(), event.getTitle());
        assertEquals(blank.getLocation(), event.getLocation());
    }
}
