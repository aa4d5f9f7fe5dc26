/*
 * Uploads a local file to a remote folder in the background. It builds a cgo:postData action with
 * a different cgo.m value than the plain copy helper, resolves its variables and runs it on the
 * VM. Before that, a SharePoint destination is passed through removeEnd with the file's own name.
 * The result is TRUE once the VM call returns and FALSE on any exception, and onPostExecute shows
 * a toast on FALSE when a host context exists.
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
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

public class AsyncForRemoteEditingHelper extends AsyncTask<String, Void, Boolean> {

    private Context _hostActivity;
    private VirtualMachineExecutionContext _vm;

    private String _sourceFile;
    private String _destinationFile;

    public AsyncForRemoteEditingHelper(VirtualMachineExecutionContext vm, Context hostActivity) {
        _vm = vm;
        _hostActivity = hostActivity;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result;
        try {
            String copyFileToRemoteFolderAction = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB30_44_Ovr&cgo.log=Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDER}.',%FORMDATA,1,1,'Copy local file ${LOCALFILENAME} to folder ${REMOTEFOLDER}')";

            // Two parameters are read, the source path and the destination; a null destination
            // throws at startsWith, which yields FALSE.
            _sourceFile = params[0];
            _destinationFile = params[1];

            if (_destinationFile.startsWith("Sharepoint:https://")) {
                _destinationFile = StringUtils.removeEnd(_destinationFile.trim(), "/" + FilenameUtils.getName(_sourceFile).trim());
            }

            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            actionReplaceableItems.getStorageForOthers().put("${LOCALFILENAME}", FilenameUtils.getName(_sourceFile));
            actionReplaceableItems.getStorageForOthers().put("${REMOTEFOLDER}",  _destinationFile);

            ContentValuesPool formValuesDataPool = new ContentValuesPool();
            ContentValues formDataValues = new ContentValues();
            // The folder is not URL-encoded here; the field holds the ${REMOTEFOLDER} token, the
            // same key registered above with the possibly shortened destination.
            formDataValues.put("%FORMDATA", "&cgo.t=&LocalFile1_2547_.Binary=&LocalFile1_2547_.FileName=&LocalFile1_2547_.DateTime=&HiddenField1_2547_=${REMOTEFOLDER}");

            formValuesDataPool.addContentValues("", formDataValues);

            // Form data is resolved first, then global variables, into the same storage passed to
            // the parser.
            VariableResolver.getInstance().findReplaceableItems(copyFileToRemoteFolderAction, formValuesDataPool, actionReplaceableItems.getStorageForOthers());
            VariableResolver.getInstance().findReplaceableItems(copyFileToRemoteFolderAction, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());

            ActionInterpreter actionInterpreter = new ActionInterpreter();
            CompiledAction action = actionInterpreter.parse(copyFileToRemoteFolderAction, actionReplaceableItems);
            // The dependency name matches the LocalFile1_2547_ fields in %FORMDATA; the upload job
            // takes the file's indexed size.
            action.addExternalDependency("LocalFile1_2547_", new UploadFileJob(_sourceFile, LocalFileIndexer.getInstance().getFileSize(_sourceFile)));

            _vm.executeAction(action);
            // TRUE means only that the action ran without throwing.
            result = Boolean.TRUE;

        } catch (Exception exception) {
            result = Boolean.FALSE;
        }

        return result;

    }

    @Override
    protected void onPostExecute(Boolean copyOK) {
        // A missing host context suppresses the failure toast.
        if (null != _hostActivity) {

            if (copyOK == false) {
                Toast.makeText(_hostActivity, "Could not copy file", Toast.LENGTH_LONG).show();
            }

        }
    }
}
