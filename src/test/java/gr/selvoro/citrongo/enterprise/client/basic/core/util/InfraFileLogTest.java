package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

/**
 * The file log as the application plants it when the configuration turns it on (EnableFileLogging,
 * LogFilePath under external storage; off in the shipped configuration): warnings and errors with
 * their stack traces reach the file, debug lines don't.
 */
@RunWith(RobolectricTestRunner.class)
public class InfraFileLogTest {

    @Test
    public void warningsAndErrorsAreWrittenToTheLogFile() throws Exception {
        File logFile = new File(Environment.getExternalStorageDirectory(), "citrongo/logs/app.log");
        FileLogTree tree = new FileLogTree(logFile);
        Timber.plant(tree);
        try {
            Timber.d("page %s opened", "Orders");
            Timber.w("low storage: %d MB left", 12);
            Timber.e(new IOException("connection reset"), "sync failed");
        } finally {
            Timber.uproot(tree);
        }
        String log = FileUtils.readFileToString(logFile, "UTF-8");
        assertTrue(log, log.startsWith("low storage: 12 MB left\r\nsync failed\r\njava.io.IOException: connection reset"));
        assertFalse(log.contains("Orders"));
    }
}
