/*
 * Drives the rating dialog and the feedback dialog inside a bare Robolectric activity, pressing
 * their buttons through their views and idling the main looper after each show or click so the
 * pending work runs. The first test checks that a chosen star count reaches the callback given to
 * newInstance. It also checks that the feedback dialog starts a service carrying that rating and
 * the typed comment, after which RatingHelper reports rating off. The second test checks what the
 * later and never buttons leave in RatingHelper's count and enabled flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

/** The rating prompt and the feedback prompt the desktop shows after it. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesRatingDialogTest {

    /**
     * Each test builds its own host activity, so this device setup is the only state the two tests
     * share.
     */
    @Before
    public void device() throws Exception {
        // A device id for the string encryption the settings storage uses, as on a device.
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.setUpDevice();
    }


    @Test
    public void aRatingIsHandedOnAndTheFeedbackGoesToTheSubmitService() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts at -1 so a callback that never fires can be told apart from any star count; after
        // setRating(4) and the click it must read 4.
        AtomicInteger submitted = new AtomicInteger(-1);
        RatingDialogFragment rating = RatingDialogFragment.newInstance(submitted::set);
        rating.show(host.getFragmentManager(), "dialog_rating_prompt");
        // Idling lets the show transaction run, so the dialog's view exists before findViewById is
        // called on it.
        shadowOf(Looper.getMainLooper()).idle();

        // No star chosen: the dialog stays and nothing is handed on.
        rating.getView().findViewById(R.id.btn_positive).performClick();
        // Still -1: a click with zero stars does not call the callback.
        assertEquals(-1, submitted.get());
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(4);
        rating.getView().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, submitted.get());

        // Built directly with 4, the same rating handed on above, instead of being opened by the
        // rating dialog.
        RatingFeedbackPromptDialogFragment feedback = RatingFeedbackPromptDialogFragment.newInstance(4);
        feedback.show(host.getFragmentManager(), "dialog_rating_feedback");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) feedback.getView().findViewById(R.id.feedback)).setText("works well");
        feedback.getView().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Other parts of the client start their own services too; the submission is among them.
        Intent service;
        // Drains started services in order until one whose class name ends in
        // .AppRatingSubmitService; if the queue runs out first, service is null and assertNotNull
        // fails.
        do {
            service = shadowOf(host).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().endsWith(".AppRatingSubmitService"));
        assertNotNull(service);
        assertEquals(4, service.getIntExtra("AppRatingSubmitService_extra_rating", 0));
        assertEquals("works well", service.getStringExtra("AppRatingSubmitService_extra_comment"));
        // Sending the feedback also leaves rating prompts switched off for this context.
        assertFalse(RatingHelper.get(host).isEnabled());
    }

    @Test
    public void laterResetsTheCountAndNeverTurnsRatingOff() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RatingHelper helper = RatingHelper.get(host);
        helper.enable();
        // A non-zero count, so the later button's reset to 0 can be seen.
        helper.setCount(3);

        // No callback is given, since only the neutral and negative buttons are pressed in this
        // test.
        RatingDialogFragment later = RatingDialogFragment.newInstance(null);
        later.show(host.getFragmentManager(), "a");
        shadowOf(Looper.getMainLooper()).idle();
        later.getView().findViewById(R.id.btn_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, helper.getCount());
        assertTrue(helper.isEnabled());

        // Set back to 3 because later reset it, so the never path starts from the same state.
        helper.setCount(3);
        RatingDialogFragment never = RatingDialogFragment.newInstance(null);
        never.show(host.getFragmentManager(), "b");
        shadowOf(Looper.getMainLooper()).idle();
        never.getView().findViewById(R.id.btn_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isEnabled());
        // Tag b no longer resolves, so the never button also dismissed the dialog.
        assertNull(host.getFragmentManager().findFragmentByTag("b"));
    }
}
