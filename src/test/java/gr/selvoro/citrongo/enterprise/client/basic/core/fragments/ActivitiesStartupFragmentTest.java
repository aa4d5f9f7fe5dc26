/*
 * Checks how WelcomeScreen's startup work treats an installation stored in AppData as initialized,
 * with version code 3000003 and IRIS version 0, depending on the ATTR_USE_LOCAL_IRIS build option.
 * Setup saves that option and preloads the preferences. Tear-down puts the option back, because
 * CompilationConfiguration is one shared instance that both tests change. With the option at 1,
 * the test waits until the stored version code becomes 3000004 and the unpacked settings script
 * exists. With 0, it waits until the screen starts its next activity and checks that neither the
 * file nor the code changed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;

/**
 * The launcher's startup fragment: after an app update whose build carries its own IRIS, the bundled resources are
 * unpacked and the bundled IRIS parsed before the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartupFragmentTest {

    private String option;

    @Before
    public void anUpdatedInstall() throws Exception {
        ActivitiesTestSupport.setUpDevice();
        // Read before any test overwrites it, so restoreOption can put back exactly this value,
        // null included.
        option = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_USE_LOCAL_IRIS);
        // Set up and running before, with an older version of the app and of the IRIS.
        prefs().edit().putBoolean("initialized", true).putInt("appversioncode", 3000003).putString("irisversion", "0").commit();
    }

    @After
    public void restoreOption() {
        CompilationConfiguration.getInstance().getOptions().put(CompilationConfiguration.ATTR_USE_LOCAL_IRIS, option);
    }

    /**
     * The AppData preferences of the test application, opened through DataToolProvider; both the
     * setup and the assertions use this one accessor.
     */
    private static SharedPreferences prefs() {
        return DataToolProvider.getSharedPreferences(RuntimeEnvironment.getApplication(), "AppData", Context.MODE_PRIVATE);
    }

    /**
     * One file from the unpacked resources under the store data folder; whether it exists shows
     * whether the unpack ran.
     */
    private static File unpacked() {
        return new File(FileSystemLocations.getStoreDataDirPath(), "resources/js/go.settings.js");
    }

    @Test
    public void aBuildWithItsOwnIrisUnpacksAndParsesItAfterAnUpdate() {
        CompilationConfiguration.getInstance().getOptions().put(CompilationConfiguration.ATTR_USE_LOCAL_IRIS, "1");
        Robolectric.buildActivity(WelcomeScreen.class).setup();

        // runUntil polls the condition for up to 60000 ms; the stored code moving from 3000003 to
        // 3000004 marks the update step as finished.
        assertTrue(StartScreens.runUntil(() -> prefs().getInt("appversioncode", 0) == 3000004, 60000));
        assertTrue(unpacked().isFile());
    }

    @Test
    public void aBuildWithoutItKeepsWhatItHas() {
        CompilationConfiguration.getInstance().getOptions().put(CompilationConfiguration.ATTR_USE_LOCAL_IRIS, "0");
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();

        // The task is done once the launcher goes on.
        assertTrue(StartScreens.runUntil(() -> org.robolectric.Shadows.shadowOf(welcome).peekNextStartedActivity() != null, 60000));
        // With the option off nothing is unpacked, and the version code written in setup stays as
        // it was.
        assertFalse(unpacked().exists());
        assertEquals(3000003, prefs().getInt("appversioncode", 0));
    }
}
