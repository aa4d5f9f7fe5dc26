/*
 * Checks whether a named binary file exists, first in each folder listed in the PATH environment
 * variable and then in a fixed list of system folders. getInstance gives RootDetector a new
 * instance to make these checks with.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools;

import java.io.File;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.RootDetector;

/**
 * Looks for a binary in the folders of $PATH and the usual system folders. getInstance hands the
 * instance to RootDetector.
 */
public class RootToolsInternalMethods {

    /**
     * Every entry ends with a slash, because findBinary joins these folders to the binary name by
     * plain concatenation.
     */
    private static final String[] SYSTEM_FOLDERS = {
            "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
            "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin/"
    };

    protected RootToolsInternalMethods() {
    }

    public static void getInstance() {
        // Nothing is returned: each call builds a fresh instance and registers it with
        // RootDetector in place of any earlier one.
        RootDetector.setRim(new RootToolsInternalMethods());
    }

    public boolean findBinary(String binaryName) {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String folder : path.split(":")) {
                // Splitting a PATH such as "/a::/b" yields an empty entry, which is skipped; a
                // missing PATH variable goes straight to the fixed folders.
                if (!folder.isEmpty() && new File(folder, binaryName).exists()) {
                    return true;
                }
            }
        }
        for (String folder : SYSTEM_FOLDERS) {
            if (new File(folder + binaryName).exists()) {
                return true;
            }
        }
        return false;
    }
}
