/*
 * Installs or updates the activesync app from an apk bundled in this app's assets, or sends the
 * user to a store testing page. The bundled apk is first copied to the external cache directory,
 * and install then hands that copy to the platform package installer. Version checks compare the
 * installed package's versionCode with the copy's archive versionCode, so
 * copyFileFromAssetsOrThrow must have run before isActiveSyncUpToDate, getStatus, canUpdate or
 * hasUpdate can read the copy. One static instance keeps the context from the first getInstance
 * call.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import timber.log.Timber;

public class ActiveSyncInstaller {

    private static final String ACTIVESYNC_FILE_NAME = "activesync.apk";
    private static final String ACTIVESYNC_PACKAGE_NAME = "com.selvoro.activesync";

    /**
     * Results returned by getStatus.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_REQUIRES_UPDATE = 2;
    public static final int STATUS_ERROR = 3;


    /**
     * Created on the first getInstance call; later calls ignore their context, and the first
     * context and its package manager stay in use.
     */
    private static ActiveSyncInstaller INSTANCE;

    private Context context;
    private PackageManager pm;

    private ActiveSyncInstaller(final Context pContext) {
        this.context = pContext;
        this.pm = pContext.getPackageManager();
    }

    public static ActiveSyncInstaller getInstance(final Context pContext) {
        if (INSTANCE == null) {
            INSTANCE = new ActiveSyncInstaller(pContext);
        }
        return INSTANCE;
    }

    /**
     * Runs on a new thread. A copy already cached is installed at once with no version check;
     * otherwise the apk is copied first and installed only if the installed version is older or
     * absent.
     */
    public void installInBackground() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (fileExistsInExternalStorage()) {
                    install();
                } else {
                    copyAndInstall();
                }
            }
        });
        t.start();
    }

    /**
     * Copies the apk on a new thread so that later version checks can read it; failures are only
     * logged.
     */
    public void copyFileFromAssetsInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Timber.d("Copying apk to external storage");
                    copyFileFromAssetsOrThrow();
                } catch (Exception e) {
                    Timber.w("Could not copy apk from assets.");
                }
            }
        });
        thread.start();
    }

    /**
     * install runs only when isActiveSyncUpToDate is false, which includes the case where the
     * package is not installed. Any failure in copying or launching is logged and swallowed.
     */
    public void copyAndInstall() {
        try {
            Timber.d("Copying apk from assets");
            File apk = copyFileFromAssetsOrThrow();
            Timber.d("Copied apk in external directory [%s]", apk.getPath());
            boolean upToDate = isActiveSyncUpToDate();
            if (upToDate) {
                Timber.d("Already up-to-date.");
            } else {
                Timber.d("Update required. Triggering apk installation.");
                install();
            }
        } catch (Exception e) {
            Timber.w(e, "Could not install apk from assets.");
        }
    }

    /**
     * Fixed location shared by the copy, the install and every version check: activesync.apk in
     * the external cache directory.
     */
    private File getExternalApk() {
        File externalCacheDir = context.getExternalCacheDir();
        return new File(externalCacheDir, ACTIVESYNC_FILE_NAME);
    }

    /**
     * Hands the cached apk to whatever activity handles the package-archive MIME type.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
     */
    private void install() {
        Uri androidUri = Uri.fromFile(getExternalApk());
        String type = "application/vnd.android.package-archive";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(androidUri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public File copyFileFromAssetsOrThrow() throws Exception {
        // Both checks run before any stream opens, so a missing asset or unmounted storage leaves
        // any existing copy untouched.
        if (!fileExistsInAssets()) {
            throw new RuntimeException("Apk file doesn't exist in assets.");
        }
        String state = Environment.getExternalStorageState();
        if (!TextUtils.equals(state, Environment.MEDIA_MOUNTED)) {
            throw new RuntimeException("External storage not mounted.");
        }

        InputStream in = context.getAssets().open(ACTIVESYNC_FILE_NAME);
        BufferedSource bufferSource = Okio.buffer(Okio.source(in));

        File apk = getExternalApk();
        try {
            // Overwrites any earlier copy at the same path.
            OutputStream out = new FileOutputStream(apk);
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(out));
            try {
                bufferedSink.writeAll(bufferSource);
                // Closing the buffered sink flushes it to the file. The finally blocks close the
                // raw file stream and then the asset source, even when the write throws.
                bufferedSink.close();
            } finally {
                out.close();
            }
        } finally {
            bufferSource.close();
        }
        return apk;
    }


    /**
     * Any exception from the lookup, not only a missing package, counts as not installed.
     */
    public boolean isActiveSyncInstalled() {
        boolean installed = false;
        try {
            this.context.getPackageManager().getPackageInfo(ACTIVESYNC_PACKAGE_NAME, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns 0 when the package is not installed; getStatus reads 0 as unavailable.
     */
    private int getCurrentVersionCode() {
        int code = 0;
        try {
            PackageInfo packageInfo = this.pm.getPackageInfo(ACTIVESYNC_PACKAGE_NAME, 0);
            code = packageInfo.versionCode;
        } catch (Exception e) {
            code = 0;
        }
        return code;
    }

    /**
     * Returns 0 when the copy is absent or unparsable, since a null archive info makes the
     * dereference throw into the catch.
     */
    private int getApkVersionCode() {
        int code = 0;
        try {
            File apk = getExternalApk();
            PackageInfo packageInfo = this.pm.getPackageArchiveInfo(apk.getPath(), 0);
            code = packageInfo.versionCode;
        } catch (Exception e) {
            code = 0;
        }
        return code;
    }

    /**
     * Only the top level of the assets is listed.
     */
    private boolean fileExistsInAssets() {
        boolean exists = false;
        try {
            String[] files = context.getResources().getAssets().list("");
            exists = Arrays.asList(files).contains(ACTIVESYNC_FILE_NAME);
        } catch (IOException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * True only if storage is mounted and the cached copy both exists and is readable; the thrown
     * exception only routes into the catch that yields false.
     */
    private boolean fileExistsInExternalStorage() {
        boolean exists = false;
        try {
            String state = Environment.getExternalStorageState();
            if (!TextUtils.equals(state, Environment.MEDIA_MOUNTED)) {
                throw new RuntimeException("External storage not mounted.");
            }
            File externalCacheDir = context.getExternalCacheDir();
            File file = new File(externalCacheDir, ACTIVESYNC_FILE_NAME);
            exists = file.exists() && file.canRead();
        } catch (Exception e) {
            Timber.w("Could not check if file exists.");
            exists = false;
        }
        return exists;
    }

    /**
     * True only when archive info can be read from the apk copied out of assets. The version code
     * is only logged, never compared.
     */
    public boolean canUpdate() {
        // The catch covers both a missing file and a null archive info, since dereferencing null
        // throws.
        boolean updateable = true;
        try {
            File apk = getExternalApk();
            PackageInfo packageInfo = this.context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            int apkVersionCode = packageInfo.versionCode;
            Timber.d("Got assets apk version code: %s", apkVersionCode);
        } catch (Exception e) {
            Timber.d(e, "Could not get assets apk version code.");
            updateable = false;
        }
        return updateable;
    }

    /**
     * True only when package info can be read from the cached apk.
     */
    public boolean hasUpdate() {
        boolean hasUpdate;
        try {
            File apk = getExternalApk();
            hasUpdate = this.pm.getPackageArchiveInfo(apk.getPath(), 0) != null;
        } catch (Exception e) {
            Timber.d("Could not read package info from external apk.");
            hasUpdate = false;
        }

        return hasUpdate;
    }


    /**
     * For example, installed 5 with copy 7 gives false, and installed 7 with copy 7 gives true.
     * The catch also yields false when the package is missing or the copy cannot be parsed, so
     * copyAndInstall then attempts an install.
     */
    public boolean isActiveSyncUpToDate() {
        boolean upToDate = true;
        try {
            PackageInfo packageInfo = this.pm.getPackageInfo(ACTIVESYNC_PACKAGE_NAME, 0);
            int installedVersionCode = packageInfo.versionCode;
            Timber.d("ActiveSync installed version code: %s", installedVersionCode);

            File apk = getExternalApk();
            PackageInfo apkPackageInfo = this.pm.getPackageArchiveInfo(apk.getPath(), 0);
            int apkVersionCode = apkPackageInfo.versionCode;
            Timber.d("ActiveSync apk version code: %s", apkVersionCode);

            if (installedVersionCode < apkVersionCode) {
                upToDate = false;
            }
        } catch (Exception e) {
            Timber.d("ActiveSync not installed.");
            upToDate = false;
        }

        return upToDate;
    }

    /**
     * Combines the two codes, where 0 means unavailable. Both known with installed at least the
     * copy gives OK (7 and 7), and installed older gives REQUIRES_UPDATE (5 and 7). Installed with
     * no readable copy gives OK (7 and 0), not installed with a copy gives REQUIRES_UPDATE (0 and
     * 7), and neither gives ERROR (0 and 0).
     */
    public int getStatus() {
        int currentVersionCode = getCurrentVersionCode();
        int apkVersionCode = getApkVersionCode();
        if (currentVersionCode > 0 && apkVersionCode > 0 && currentVersionCode >= apkVersionCode) {
            return STATUS_OK;
        } else if (currentVersionCode > 0 && apkVersionCode > 0 && currentVersionCode < apkVersionCode) {
            return STATUS_REQUIRES_UPDATE;
        } else if (currentVersionCode > 0 && apkVersionCode == 0) {
            return STATUS_OK;
        } else if (currentVersionCode == 0 && apkVersionCode > 0) {
            return STATUS_REQUIRES_UPDATE;
        } else {
            return STATUS_ERROR;
        }
    }

    /**
     * Opens the store testing page for the activesync package in a new task, leaving the assets
     * apk unused.
     */
    public void installBeta() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri playStore = Uri.parse("https://play.google.com/apps/testing/com.selvoro.activesync");
        intent.setData(playStore);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
