/*
 * Receives an upload request as an Intent with a source path and a destination path. It trims the
 * file name off the destination so only its folder remains, then passes both paths to a
 * remote-editing helper. IntentService runs onHandleIntent on its worker thread, one intent at a
 * time, and the two fields are overwritten for each intent.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploadremotefiles;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.asynchelpers.AsyncForRemoteEditingHelper;

import org.apache.commons.io.FilenameUtils;

public class UploadRemoteFilesService extends IntentService {

    public static final String TAG = "UploadRemoteFilesService";
    public static final String SourcePath = "_sourcePath";
    public static final String DestinationPath = "_destinationPath";
    private String _sourcePath = "";
    private String _destinationPath = "";

    public UploadRemoteFilesService() {
        super("UploadRemoteFilesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Either extra may be absent, and getStringExtra then returns null for it.
        _sourcePath = intent.getStringExtra(SourcePath);
        _destinationPath = intent.getStringExtra(DestinationPath);
        // Only the trailing file name is cut off, with or without an extension. Example:
        // "\\share\\docs\\report.txt" leaves "\\share\\docs".
        // Strip the file name from the destination, leaving only the folder
        _destinationPath = StringUtils.removeEnd(_destinationPath, "\\"+FilenameUtils.getName(_destinationPath));
        if (TextUtils.isEmpty(_destinationPath)) {
        }
        upload(_sourcePath, _destinationPath);
    }

    /**
     * Each call builds a new helper from the VM execution context and the global application
     * context. It passes it the source and the folder, then clears the editing helper's shared
     * preferences through the same application context.
     */
    private static void upload(String sourcePath, String destinationPath) {
        AsyncForRemoteEditingHelper copyhelper = new AsyncForRemoteEditingHelper(VirtualMachine.getVMExecutionContext(), GlobalApplicationContext.getGlobalApplicationContext());
        copyhelper.execute(sourcePath, destinationPath);
        EditRemoteFileHelper.removeSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext());
    }


}
