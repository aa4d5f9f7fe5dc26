package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ActiveSync apk that the client carries: once copied out of its assets, its archive is read for an update. */
@RunWith(RobolectricTestRunner.class)
public class InfraActiveSyncTest {

    @Test
    public void theCopiedApkCanUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActiveSyncInstaller installer = ActiveSyncInstaller.getInstance(app);
        // No copy yet: nothing to update from.
        assertFalse(installer.hasUpdate());

        // An apk where the copy out of assets puts it (here the client's own apk).
        FileUtils.copyFile(new File(app.getApplicationInfo().sourceDir), new File(app.getExternalCacheDir(), "activesync.apk"));

        assertTrue(installer.canUpdate());
        assertTrue(installer.hasUpdate());
    }
}
