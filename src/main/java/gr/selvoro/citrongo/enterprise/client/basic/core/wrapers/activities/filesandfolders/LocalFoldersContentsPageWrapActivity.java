/*
 * Adds a builder for the intent that opens a folder-contents page for a local path. The inherited
 * onCreate sees this subclass and creates a local-folder page from the intent's extras.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class LocalFoldersContentsPageWrapActivity extends SharedFoldersContentsPageWrapActivity {

    /**
     * Opens the local folders page at folderPath (the page reads the folder from the shortcut's id).
     */
    public static Intent getLocalFoldersActivityIntent(Context context, String folderPath) {
        // For "/sdcard/Docs", both the id and the subscription path are "/sdcard/Docs", and the
        // name is "Docs".
        ContentValues shortcutDetails = new ContentValues();
        shortcutDetails.put("id", folderPath);
        shortcutDetails.put("subscriptionpath", folderPath);
        shortcutDetails.put("name", new File(folderPath).getName());
        Intent intent = new Intent(context, LocalFoldersContentsPageWrapActivity.class);
        intent.putExtra("istoplevel", false);
        intent.putExtra("accessonlylocal", true);
        intent.putExtra("shortcutdetails", shortcutDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
