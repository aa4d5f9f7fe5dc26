/*
 * Checks two entries of AppZoneSettingsActivity under Robolectric. The account entry opens
 * AppZoneUserInfoActivity, whose summaries fill in once user info is set. The pending-items entry
 * opens AppZoneFragmentActivity in "items" mode, showing PendingItemsForAppZone. Each test first
 * prepares the device with ActivitiesTestSupport, then builds the settings screen and follows the
 * Intent its click queued.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingItemsForAppZone;

/** AppZone: its settings screens (the catalogue and switching: ActivitiesAppZoneStartTest). */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAppZoneTest {

    @Before
    public void setUpDevice() throws Exception {
        ActivitiesTestSupport.setUpDevice();
    }

    @Test
    public void theAccountScreenShowsTheUserInfoWhenItArrives() {
        AppZoneSettingsActivity settings = Robolectric.buildActivity(AppZoneSettingsActivity.class).setup().get();
        // The click goes through onPreferenceTreeClick directly, in place of a tap; the started
        // Intent is then read from the shadow.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_appzone_account"));
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppZoneUserInfoActivity.class.getName(), open.getComponent().getClassName());
        AppZoneUserInfoActivity account = Robolectric.buildActivity(AppZoneUserInfoActivity.class, open).setup().get();
        // No user info has arrived yet, so the email summary is still null.
        assertEquals(null, account.findPreference("pref_appzone_userinfo_email").getSummary());

        // What the push channel does with the user info in the server's reply headers.
        gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext.setUinfo(
                new gr.selvoro.citrongo.enterprise.client.basic.core.application.model.UserInfo("Ann", "Lee", "ann@example.org", "+306900000001", "D-17"));
        // Summaries are read only after the main looper is idled, so any update posted after
        // setUinfo has run. The UserInfo arguments map to first name, last name, email, phone
        // number and id, as the assertions below show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("D-17", account.findPreference("pref_appzone_userinfo_id").getSummary());
        assertEquals("Ann", account.findPreference("pref_appzone_userinfo_fname").getSummary());
        assertEquals("Lee", account.findPreference("pref_appzone_userinfo_lname").getSummary());
        assertEquals("ann@example.org", account.findPreference("pref_appzone_userinfo_email").getSummary());
        assertEquals("+306900000001", account.findPreference("pref_appzone_userinfo_msisdn").getSummary());
    }

    @Test
    public void settingsOpensPendingItemsInTheFragmentScreen() {
        AppZoneSettingsActivity settings = Robolectric.buildActivity(AppZoneSettingsActivity.class).setup().get();
        Preference pending = settings.findPreference("pref_appzone_pending_items");
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), pending);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppZoneFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("items", open.getStringExtra("mode"));

        AppZoneFragmentActivity screen = Robolectric.buildActivity(AppZoneFragmentActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        // Scans every attached fragment; any one of the pending-items type passes.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            shown |= f instanceof PendingItemsForAppZone;
        }
        assertTrue(shown);
    }
}
