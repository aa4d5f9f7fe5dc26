package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;

import static org.robolectric.Shadows.shadowOf;

/** AlertDialogActivity as AppZone starts it: the switch-application dialog. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAlertDialogTest {

    @Test
    public void switchApplicationConfirmedStartsTheChangeRequestWithTheVersionId() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_SWITCH_APPLICATION)
                .putExtra(AlertDialogActivity.DIALOG_APPID, "v-42");
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent service = shadowOf(controller.get()).getNextStartedService();
        assertNotNull(service);
        assertEquals(AppChangeRequestService.class.getName(), service.getComponent().getClassName());
        assertEquals("v-42", service.getStringExtra(AppZoneMainActivity.EXTRA_APP_VERSION_ID));
        assertTrue(controller.get().isFinishing());
    }
}
