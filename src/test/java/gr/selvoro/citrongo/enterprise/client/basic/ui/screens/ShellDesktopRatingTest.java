package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingFeedbackPromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingPlayStorePromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.rating.AppRatingSubmitService;
import standin.server.CollaborationModules;
import standin.server.ServicesModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The desktop's rating prompts: once enough uses are counted, the rating dialog, then the Play Store (the rating is sent) or the feedback prompt. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShellDesktopRatingTest {

    private final StartScreens screens = new StartScreens(new File("target/start-screens/rating"), false);

    /** From the start: the user opens an app from the desktop and goes back until enough uses are counted. */
    private static MainDesktop desktopWithDueRating(StandInServer server) {
        MainDesktop desktop = (MainDesktop) StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        for (int uses = 0; uses < 60 && desktop.getFragmentManager().findFragmentByTag("dialog_rating_prompt") == null; uses++) {
            StartScreens.tap(desktop, "Contacts");
            StartScreens.runUntil(() -> !"Menu_1_".equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 5000);
            desktop.onBackPressed();
            StartScreens.runUntil(() -> "Menu_1_".equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 5000);
        }
        return desktop;
    }

    /** A tap as the user gives it: on a button that is shown, laid out with a width, and enabled. */
    private static void tapShown(View button) {
        assertTrue(button.isShown());
        assertTrue(button.getWidth() > 0);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private RatingDialogFragment rate(MainDesktop desktop, float stars) {
        desktop.getFragmentManager().executePendingTransactions();
        RatingDialogFragment rating = (RatingDialogFragment) desktop.getFragmentManager().findFragmentByTag("dialog_rating_prompt");
        assertNotNull(rating);
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(stars);
        ShadowLooper.idleMainLooper();
        screens.show(desktop);
        tapShown(rating.getView().findViewById(R.id.btn_positive));
        ShadowLooper.idleMainLooper();
        desktop.getFragmentManager().executePendingTransactions();
        return rating;
    }

    /** The system runs the rating submission that the desktop started. */
    private static void runSubmission(MainDesktop desktop) {
        Intent submit = null;
        for (Intent started : shadowOf(desktop).getAllStartedServices()) {
            if (AppRatingSubmitService.class.getName().equals(started.getComponent().getClassName())) submit = started;
        }
        assertNotNull(submit);
        Robolectric.buildIntentService(AppRatingSubmitService.class, submit).create().startCommand(0, 1);
    }

    /**
     * From the start: the user opens an app from the desktop and goes back until enough uses are counted; a good
     * rating in the prompt offers the Play Store and reaches the rating host.
     */
    @Test
    public void aGoodRatingAfterThePromptReachesTheRatingHostAndOffersThePlayStore() throws Exception {
        StandInServer server = StartHandlers.startStandIn();
        server.rows(CollaborationModules.USERS).add(row("UserId", "u0", "NickName", "demo", "FullName", "Dee Mo"));
        try {
            MainDesktop desktop = desktopWithDueRating(server);
            rate(desktop, 4);
            assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating") instanceof RatingPlayStorePromptDialogFragment);
            runSubmission(desktop);
            assertTrue(StartScreens.runUntil(() -> !server.rows(ServicesModules.RATINGS).isEmpty(), 30000));
            assertEquals("4", server.rows(ServicesModules.RATINGS).get(0).get("rating"));
            assertEquals(server.address(), server.rows(ServicesModules.RATINGS).get(0).get("companyDomain"));
            assertEquals("u0", server.rows(ServicesModules.RATINGS).get(0).get("username"));
        } finally {
            server.stop();
        }
    }

    /** From the start: a poor rating asks for feedback instead; the comment typed is sent with the rating. */
    @Test
    public void aPoorRatingAsksForFeedbackInstead() throws Exception {
        StandInServer server = StartHandlers.startStandIn();
        try {
            MainDesktop desktop = desktopWithDueRating(server);
            rate(desktop, 2);
            assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_feedback") instanceof RatingFeedbackPromptDialogFragment);
            assertEquals(null, desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating"));

            View feedback = ((RatingFeedbackPromptDialogFragment) desktop.getFragmentManager().findFragmentByTag("dialog_feedback")).getView();
            View send = feedback.findViewById(R.id.btn_positive);
            // nothing typed yet: nothing to send
            assertFalse(send.isEnabled());
            ((EditText) feedback.findViewById(R.id.feedback)).setText("The calendar is hard to find");
            ShadowLooper.idleMainLooper();
            screens.show(desktop);
            tapShown(send);
            runSubmission(desktop);
            assertTrue(StartScreens.runUntil(() -> !server.rows(ServicesModules.RATINGS).isEmpty(), 30000));
            assertEquals("2", server.rows(ServicesModules.RATINGS).get(0).get("rating"));
            assertEquals("The calendar is hard to find", server.rows(ServicesModules.RATINGS).get(0).get("comment"));
        } finally {
            server.stop();
        }
    }
}
