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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingFeedbackPromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingPlayStorePromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.rating.AppRatingSubmitService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import standin.server.ServicesModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The desktop's rating prompts: once enough uses are counted, the rating dialog, then the Play Store (the rating is sent) or the feedback prompt. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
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

    /**
     * From the start: the user opens an app from the desktop and goes back until enough uses are counted; a good
     * rating in the prompt offers the Play Store and reaches the rating host.
     */
    @Test
    public void aGoodRatingAfterThePromptReachesTheRatingHostAndOffersThePlayStore() throws Exception {
        StandInServer server = StartHandlers.startStandIn();
        server.rows(standin.server.CollaborationModules.USERS).add(new java.util.HashMap<>(java.util.Map.of("UserId", "u0", "NickName", "demo", "FullName", "Dee Mo")));
        try {
            MainDesktop desktop = (MainDesktop) StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
            for (int uses = 0; uses < 60 && desktop.getFragmentManager().findFragmentByTag("dialog_rating_prompt") == null; uses++) {
                StartScreens.tap(desktop, "Contacts");
                StartScreens.runUntil(() -> !"Menu_1_".equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 5000);
                desktop.onBackPressed();
                StartScreens.runUntil(() -> "Menu_1_".equals(VirtualMachine.getVMExecutionContext().getCurrentPage().getId()), 5000);
            }
            rate(desktop, 4);
            assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating") instanceof RatingPlayStorePromptDialogFragment);
            Intent submit = null;
            for (Intent started : shadowOf(desktop).getAllStartedServices()) {
                if (AppRatingSubmitService.class.getName().equals(started.getComponent().getClassName())) submit = started;
            }
            assertNotNull(submit);
            // the system runs the service the desktop started
            Robolectric.buildIntentService(AppRatingSubmitService.class, submit).create().startCommand(0, 1);
            assertTrue(StartScreens.runUntil(() -> !server.rows(ServicesModules.RATINGS).isEmpty(), 30000));
            assertEquals("4", server.rows(ServicesModules.RATINGS).get(0).get("rating"));
            assertEquals(server.address(), server.rows(ServicesModules.RATINGS).get(0).get("companyDomain"));
            assertEquals("u0", server.rows(ServicesModules.RATINGS).get(0).get("username"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPoorRatingAsksForFeedbackInstead() throws Exception {
        MainDesktop desktop = desktopWithDueRating();
        rate(desktop, 2);
        assertTrue(desktop.getFragmentManager().findFragmentByTag("dialog_feedback") instanceof RatingFeedbackPromptDialogFragment);
        assertEquals(null, desktop.getFragmentManager().findFragmentByTag("dialog_play_store_rating"));
    }
}
