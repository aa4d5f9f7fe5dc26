/*
 * Shows the Play Store prompt for a rating of 4 in a plain activity, with RatingHelper enabled
 * first, and presses one of its two buttons. The positive button must start an ACTION_VIEW intent
 * for this package's market details page. The negative button must close the dialog without
 * starting anything. Either way, rating prompts end up disabled.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

/** The Play Store prompt that follows a rating of 3 or more on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class ShellRatingPlayStorePromptTest {

    /**
     * Runs the pending show transaction and idles the looper so getDialog() returns the built
     * AlertDialog; the assert stops the test early if it is still null.
     */
    private static AlertDialog show(Activity activity) {
        RatingPlayStorePromptDialogFragment prompt = RatingPlayStorePromptDialogFragment.newInstance(4);
        prompt.show(activity.getFragmentManager(), "dialog_play_store_rating");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void rateNowOpensTheStorePageAndEndsThePrompts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Enabled first, so the final isEnabled check shows that the button itself turned it off.
        RatingHelper.get(activity).enable();
        show(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected URI is built from the running package name, so it holds for whatever
        // package the test app has.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(RatingHelper.get(activity).isEnabled());
    }

    @Test
    public void noThanksAlsoEndsThePrompts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RatingHelper.get(activity).enable();
        AlertDialog dialog = show(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Null means no activity was started at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(RatingHelper.get(activity).isEnabled());
    }
}
