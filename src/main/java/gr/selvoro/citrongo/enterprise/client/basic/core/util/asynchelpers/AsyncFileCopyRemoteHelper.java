/*
 * Copies a local file to a remote folder in the background. It builds a cgo:postData action,
 * resolves its variables and hands it to the VM to run. The action carries the local file as an
 * upload dependency, named the same as the file fields in the posted form data. doInBackground
 * returns TRUE once the VM call returns and FALSE if any step throws; onPostExecute shows a toast
 * on FALSE when a host context was given.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.asynchelpers;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import org.apache.commons.io.FilenameUtils;

/**
 * Run with execute(sourcePath, remoteFolder, displayName); the display name may be null.
 */
public class AsyncFileCopyRemoteHelper extends AsyncTask<String, Void, Boolean> {

    private Context _hostActivity;
    private VirtualMachineExecutionContext _vm;

    private String mSourceFile;
    private String mDestinationFile;
    private String mDestinationName;
    public AsyncFileCopyRemoteHelper(VirtualMachineExecutionContext vm, Context hostActivity) {
        _vm = vm;
        _hostActivity = hostActivity;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result;
        try {
            String copyFileToRemoteFolderAction;

            // Exactly three parameters are read; with fewer, params[2] throws
            // ArrayIndexOutOfBoundsException, which the catch turns into FALSE.
            mSourceFile = params[0];
            mDestinationFile = params[1];
            mDestinationName = params[2];

            // With a display name, only the log text shows the name. The posted form field still
            // carries the folder itself.
            if(mDestinationName != null){
                copyFileToRemoteFolderAction = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB30_44&cgo.log=Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDERNAME}.',%FORMDATA,1,1,'Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDERNAME}')";
            } else {
                copyFileToRemoteFolderAction = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB30_44&cgo.log=Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDER}.',%FORMDATA,1,1,'Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDER}')";
            }

            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            // Only the last path segment of the source goes into the log text; for example,
            // "/sdcard/Docs/report.pdf" gives "report.pdf".
            actionReplaceableItems.getStorageForOthers().put("${LOCALFILENAME}", FilenameUtils.getName(mSourceFile));
            actionReplaceableItems.getStorageForOthers().put("${REMOTEFOLDER}", mDestinationFile);
            // Stored even when null; the action string uses ${REMOTEFOLDERNAME} only when a
            // display name was passed.
            actionReplaceableItems.getStorageForOthers().put("${REMOTEFOLDERNAME}", mDestinationName);

            ContentValuesPool formValuesDataPool = new ContentValuesPool();
            ContentValues formDataValues = new ContentValues();
            // The folder is URL-encoded with UTF-8 because it is appended to a query-style string;
            // for example, "My Docs" becomes "My+Docs".
            formDataValues.put("%FORMDATA", "&cgo.t=&LocalFile1_2547_.Binary=&LocalFile1_2547_.FileName=&LocalFile1_2547_.DateTime=&HiddenField1_2547_=" + java.net.URLEncoder.encode(mDestinationFile, "UTF-8"));

            formValuesDataPool.addContentValues("", formDataValues);

            // Items are looked up first in the form-data pool and then in the global variables
            // pool, and both lookups fill the same storage that the parser reads next.
            VariableResolver.getInstance().findReplaceableItems(copyFileToRemoteFolderAction, formValuesDataPool, actionReplaceableItems.getStorageForOthers());
            VariableResolver.getInstance().findReplaceableItems(copyFileToRemoteFolderAction, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());

            ActionInterpreter actionInterpreter = new ActionInterpreter();
            CompiledAction action = actionInterpreter.parse(copyFileToRemoteFolderAction, actionReplaceableItems);
            // The dependency uses the same name as the LocalFile1_2547_ fields in %FORMDATA; the
            // upload job is built with the file's indexed size.
            action.addExternalDependency("LocalFile1_2547_", new UploadFileJob(mSourceFile, LocalFileIndexer.getInstance().getFileSize(mSourceFile)));

            _vm.executeAction(action);
            // TRUE means only that executeAction returned without throwing, not that the server
            // accepted the copy.
            result = Boolean.TRUE;

        } catch (Exception exception) {
            result = Boolean.FALSE;
        }

        return result;

    }

    @Override
    protected void onPostExecute(Boolean copyOK) {
        // With no host context, a FALSE result shows no toast.
        if (null != _hostActivity) {

            if (copyOK == false) {
                Toast.makeText(_hostActivity, "Could not copy file", Toast.LENGTH_LONG).show();
            }

        }
    }
}
