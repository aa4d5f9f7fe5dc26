package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingFeedbackPromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingPlayStorePromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.rating.AppRatingSubmitService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

/** The desktop's rating prompts: once enough uses are counted, the rating dialog, then the Play Store or the feedback prompt. */
@RunWith(RobolectricTestRunner.class)
public class ShellDesktopRatingTest {

    private static MainDesktop desktopWithDueRating() throws InterruptedException {
        Context c = RuntimeEnvironment.getApplication();
        RatingHelper.get(c).enable();
        RatingHelper.get(c).setDelay(0);
        MainDesktop desktop = Robolectric.buildActivity(MainDesktop.class, new Intent(c, MainDesktop.class)).setup().get();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return desktop;
    }

    private static RatingDialogFragment rate(MainDesktop desktop, float stars) {
        desktop.getFragmentManager().executePendingTransactions();
        RatingDialogFragment rating = (RatingDialogFragment) desktop.getFragmentManager().findFragmentByTag("dialog_rating_prompt");
        assertNotNull(rating);
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(stars);
        ((Button) rating.getView().findViewById(R.id.btn_positive)).performClick();
        ShadowLooper.idleMainLooper();
        desktop.getFragmentManager().executePendingTransactions();
        return rating;
    }

    @Test
    public void aGoodRatingIsSubmittedAndOffersThePlayStore() throws Exception {
        MainDesktop desktop = desktopWithDueRating();
        rate(desktop, 4);
        assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating") instanceof RatingPlayStorePromptDialogFragment);
        Intent submit = shadowOf(desktop).getNextStartedService();
        while (submit != null && !AppRatingSubmitService.class.getName().equals(submit.getComponent().getClassName())) {
            submit = shadowOf(desktop).getNextStartedService();
        }
        assertNotNull(submit);
        assertEquals(4, submit.getIntExtra("AppRatingSubmitService_extra_rating", -1));
    }

    @Test
    public void aPoorRatingAsksForFeedbackInstead() throws Exception {
        MainDesktop desktop = desktopWithDueRating();
        rate(desktop, 2);
        assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_feedback") instanceof RatingFeedbackPromptDialogFragment);
        assertEquals(null, desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating"));
    }
}
