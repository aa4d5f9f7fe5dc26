package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.app.IntentService;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootToolsInternalMethods;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;

import java.io.File;

import timber.log.Timber;

/**
 * Background service that checks whether the device is rooted, stores the result
 * and triggers a data wipe if root is not allowed.
 */
public class RootDetector extends IntentService {

    /**
     * Provides the binary lookup for findBinary; set through setRim.
     */
    private static RootToolsInternalMethods rim = null;

    public RootDetector() {
        super("RootDetector");
    }

    public static void setRim(RootToolsInternalMethods rim) {
        RootDetector.rim = rim;
    }

    /**
     * The device counts as rooted if either check passes.
     */
    private static boolean isDeviceRooted() {
        return checkRootMethod() || isRootAvailable();
    }

    /**
     * An exception counts as not rooted and is printed only when logging is enabled.
     */
    private static boolean checkRootMethod() {
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Check if root available
     *
     * @return boolean root available
     */
    public static boolean isRootAvailable() {
        return findBinary("su");
    }

    /**
     * Check if a binary really exists on the phone
     *
     * @param binaryName Name of the binary to check for
     * @return Does the binary exist
     */
    private static boolean findBinary(String binaryName) {

        return getInternals().findBinary(binaryName);
    }

    /**
     * Gets an instance of the internal methods class
     *
     * @return an instance of RootToolsInternalMethods
     */
    private static final RootToolsInternalMethods getInternals() {
        // The field is returned after getInstance(), so rim must be set by then or findBinary gets
        // null.
        if (RootDetector.rim == null) {
            RootToolsInternalMethods.getInstance();
            return RootDetector.rim;
        } else {
            return RootDetector.rim;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("Checking for root in background.");
        RootHelper config = RootHelper.get(this);
        boolean isRooted = isDeviceRooted();
        Timber.d("Device is %sROOTED", isRooted ? "" : "NOT ");
        config.setIsRooted(isRooted);
        config.setLastCheckTime(System.currentTimeMillis());
        if (!config.isRootAllowed() && config.isRooted()) {
            Timber.d("Server is not allowing root. Triggering wipe data.");
            WipeDataHelper.wipeData(getString(R.string.administrator_remote_cmd_rooted_msg));
        }
    }
}
