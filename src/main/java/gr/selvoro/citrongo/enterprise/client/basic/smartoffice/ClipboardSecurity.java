/*
 * Stops text leaving the app by swapping the clipboard text for a warning and putting the original
 * back later. When copy-paste is disabled, clearClipBoard saves the current text in this object
 * and writes the warning. restoreClipBoardText writes the saved text back only while the clipboard
 * still holds that exact warning. Both calls must use the same instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.ClipboardManager;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class ClipboardSecurity {
    private Context _context;
    private boolean _copyPasteDisabled;
    private String _clipboardtext = "";
    private String _copyPasteProhibitionText;

    public ClipboardSecurity(Context context, boolean copyPasteDisabled) {
        _context = context;
        _copyPasteDisabled = copyPasteDisabled;
    }

    @SuppressWarnings("deprecation")
    private ClipboardManager getClipboardManager() {
        // Both branches fetch the same system service and differ only in the cast; the newer
        // android.content.ClipboardManager extends the older text one that is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE)
                : (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public void clearClipBoard() {
        if (_copyPasteDisabled) {

            ClipboardManager cm = getClipboardManager();
            if (cm.hasText()) {
                // Skipping when the warning is already there keeps a repeated call from saving the
                // warning over the real text.
                if (!StringUtils.equals(cm.getText().toString(), getClipboardProhibitionString())) {
                    saveClipboardText(cm.getText().toString());
                    cm.setText(getClipboardProhibitionString());
                }
            }
        }
    }

    private void saveClipboardText(String text) {
        _clipboardtext = text;
    }

    private String loadClipBoardText() {
        return _clipboardtext;
    }

    @SuppressWarnings("deprecation")
    public void restoreClipBoardText(){
        ClipboardManager cm = getClipboardManager();
        if (cm.hasText()) {
            // If something else was copied since, it is left in place; if nothing was ever saved,
            // the warning is replaced with "".
            if (StringUtils.equals(cm.getText().toString(), getClipboardProhibitionString())) {
                cm.setText(loadClipBoardText());
            }
        }
    }

    private String getClipboardProhibitionString() {
        // The text is built once and cached; if the label lookup throws, the app_name resource is
        // used instead.
        if (_copyPasteProhibitionText == null) {
            try {
                ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                String aName = _context.getPackageManager().getApplicationLabel(ai).toString();
                _copyPasteProhibitionText = String.format("Copy Paste from %s is not allowed", aName);
            } catch (Exception e) {
                _copyPasteProhibitionText = String.format("Copy Paste from %s is not allowed", _context.getString(R.string.app_name));
            }
        }
        return _copyPasteProhibitionText;
    }

}
