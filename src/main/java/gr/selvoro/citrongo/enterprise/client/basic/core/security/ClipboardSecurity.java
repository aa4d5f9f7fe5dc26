/*
 * Keeps copied text inside the app while the session's copy-paste lock is on. clearClipBoard saves
 * the current clipboard text in private preferences and replaces it with a notice that names the
 * app. restoreClipBoardText puts the saved text back, but only if the notice is still on the
 * clipboard. The notice is built once and cached in a lazily created singleton, so both methods
 * compare against the same string. Calls are meant to pair, clear before restore; a restore with
 * nothing saved writes an empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.ClipboardManager;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class ClipboardSecurity {

    /**
     * Cached notice text; stays null until getClipboardProhibitionString first builds it.
     */
    private String _copyPasteProhibitionText;

    private static ClipboardSecurity _instance;

    private ClipboardSecurity() {
    }

    /**
     * Creates the single instance on first call and returns that same instance afterwards.
     */
    public static ClipboardSecurity getInstance() {
        if (_instance == null)
            _instance = new ClipboardSecurity();

        return _instance;

    }

    /**
     * @return ClipboardManager
     */
    public ClipboardManager getClipboardManager() {
        // The system service is android.content.ClipboardManager, which extends the older
        // android.text.ClipboardManager, so the hasText/getText/setText calls below work on it.
        return (android.content.ClipboardManager) GlobalApplicationContext.getGlobalApplicationContext()
                .getSystemService(
                        Context.CLIPBOARD_SERVICE);

    }

    public void clearClipBoard() {
        // With the lock off, the clipboard is left untouched.
        if (SessionData.getInstance().getCopyPasteLockEnabled()) {

            ClipboardManager clipboardManager = getClipboardManager();

            if (clipboardManager.hasText()) {

                // Skips when the clipboard already holds the notice; otherwise a second clear
                // would save the notice over the user's text, and restore would have nothing real
                // to bring back.
                if (!StringUtils.equals(clipboardManager.getText().toString(),
                        getClipboardProhibitionString())) {

                    // Saves before overwriting, so the user's text can be restored later.
                    saveClipboardText(clipboardManager.getText().toString());
                    clipboardManager.setText(getClipboardProhibitionString());
                }

            }
        }
    }

    private void saveClipboardText(String clipboardText) {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                GlobalApplicationContext.getGlobalApplicationContext(), "AppData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putString("clipboardtext", clipboardText);
        // commit writes synchronously, so the text is stored before the clipboard is overwritten.
        settingsEditor.commit();
    }

    private String loadClipBoardText() {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                GlobalApplicationContext.getGlobalApplicationContext(), "AppData",
                Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been saved yet.
        return appPreferences.getString("clipboardtext", "");
    }

    public void restoreClipBoardText() {
        ClipboardManager clipboardManager = getClipboardManager();

        if (clipboardManager.hasText()) {

            // Restores only while the notice is still there, so text copied later from another app
            // is not replaced. This path does not check the lock setting.
            if (StringUtils.equals(clipboardManager.getText().toString(),
                    getClipboardProhibitionString())) {
                clipboardManager.setText(loadClipBoardText());
            }

        }
    }

    private String getClipboardProhibitionString() {
        // Built once; later calls return the cached value even if the app label changes.
        if (_copyPasteProhibitionText == null) {
            try {
                ApplicationInfo applicationInfo = GlobalApplicationContext.getGlobalApplicationContext()
                        .getPackageManager()
                        .getApplicationInfo(
                                GlobalApplicationContext.getGlobalApplicationContext().getPackageName(),
                                PackageManager.GET_META_DATA);
                // With an app label of "Foo", the notice reads "Copy Paste from Foo is not
                // allowed".
                final String applicationName = GlobalApplicationContext.getGlobalApplicationContext()
                        .getPackageManager()
                        .getApplicationLabel(applicationInfo)
                        .toString();
                _copyPasteProhibitionText = String.format("Copy Paste from %s is not allowed",
                        applicationName);
            } catch (Exception ignored) {
                // Any failure while reading the label falls back to the app_name string resource.
                _copyPasteProhibitionText = String.format("Copy Paste from %s is not allowed",
                        GlobalApplicationContext.getGlobalApplicationContext().getResources()
                                .getString(R.string.app_name));
            }
        }
        return _copyPasteProhibitionText;
    }

}
