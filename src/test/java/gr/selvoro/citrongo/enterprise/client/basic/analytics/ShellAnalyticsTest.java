/*
 * Drives the Analytics facade and reads the hits it queues from the GoogleAnalytics instance. Each
 * test sets up a tracker and the page-tracking flag, then flushes the queue so that only its own
 * hits are pending. It then starts GalleryContainer to trigger the automatic screen view. With
 * page tracking on, that start adds one screenview hit named after the activity class. Explicit
 * screen titles and events queue after it, and dispatchAnalytics moves every pending hit to
 * dispatched. With tracking off, starting an activity queues nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.ui.gallery.GalleryContainer;

import java.util.List;
import java.util.Map;

/** Analytics as the VM's googleAnalytics actions and the Base activities call it. */
@RunWith(RobolectricTestRunner.class)
public class ShellAnalyticsTest {

    private static GoogleAnalytics ga() {
        // Looked up from the Robolectric application that the activities also run in.
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void startAnActivity() {
        // setup() takes the activity through its start lifecycle, which is where the automatic
        // screen view is reported when page tracking is on.
        Robolectric.buildActivity(GalleryContainer.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryContainer.class)).setup();
    }

    @Test
    public void trackedPagesEventsAndDispatch() {
        // system.googleAnalyticsInitialize with trackPages "true"
        assertNotNull(Analytics.getTrackerInstance("UA-1-1", 120));
        Analytics.setShouldTrackPages(true);
        // Flushes hits left from earlier setup, so the counts below start at zero.
        ga().dispatchLocalHits();

        startAnActivity();
        List<Map<String, String>> pending = ga().getPendingHits();
        assertEquals(1, pending.size());
        // In these hits, &t is the hit type, &cd the screen name and &tid the tracking id.
        assertEquals("screenview", pending.get(0).get("&t"));
        assertEquals("GalleryContainer", pending.get(0).get("&cd"));
        assertEquals("UA-1-1", pending.get(0).get("&tid"));

        assertTrue(Analytics.sendScreenTitleAnalytic("Inbox"));
        assertTrue(Analytics.sendEventAnalytic("menu", "open", "calendar", 3L));
        pending = ga().getPendingHits();
        // Hits 1 and 2 follow the screenview at index 0, in the order of the calls.
        assertEquals("Inbox", pending.get(1).get("&cd"));
        Map<String, String> event = pending.get(2);
        assertEquals("event", event.get("&t"));
        assertEquals("menu", event.get("&ec"));
        assertEquals("open", event.get("&ea"));
        assertEquals("calendar", event.get("&el"));
        // The event value 3L arrives as the string "3".
        assertEquals("3", event.get("&ev"));
        // a screen title does not stick to later hits
        assertEquals(null, event.get("&cd"));

        int dispatchedBefore = ga().getDispatchedHits().size();
        assertTrue(Analytics.dispatchAnalytics());
        assertEquals(0, ga().getPendingHits().size());
        // Dispatching moves all three pending hits and drops none.
        assertEquals(dispatchedBefore + 3, ga().getDispatchedHits().size());
    }

    @Test
    public void pagesAreNotTrackedUnlessAsked() {
        Analytics.getTrackerInstance("UA-1-1", 120);
        Analytics.setShouldTrackPages(false);
        ga().dispatchLocalHits();
        startAnActivity();
        // The queue was flushed just before, so any hit here could only have come from starting
        // the activity.
        assertEquals(0, ga().getPendingHits().size());
    }
}
