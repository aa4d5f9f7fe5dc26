/*
 * Copies or moves a file between two script-supplied paths and records the destination in the
 * local file index. execute reads src, dest and the over flag, then calls copyFile with
 * deleteOriginal false. copyFile moves the file instead when deleteOriginal is true. Every failure
 * ends in a false response with a message rather than a thrown exception.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

public class CopyFileAction extends Action {
    public CopyFileAction(String apiName) {
        super(apiName);
    }

    @Override
    protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {

        String srcPath = actionDefinition.getProperty("src");
        String destPath = actionDefinition.getProperty("dest");
        // Only "true", in any case, allows overwriting; "1" or a missing value does not.
        boolean overWrite = StringUtils.equalsIgnoreCase(actionDefinition.getProperty("over"), "true");

        return copyFile(srcPath, destPath, overWrite, false);
    }

    protected Response copyFile(String srcPathOrg, String destPathOrg, boolean overwrite, boolean deleteOriginal) {
        final String srcPath = FileSystemOperations.fixFilePath(srcPathOrg);
        final String destPath = FileSystemOperations.fixFilePath(destPathOrg);

        //
        // Source + Destination : Check parameters
        //

        String sourceFileName = srcPath;
        // When fixFilePath gives null for the raw path, fixRootFilePath is tried on the same raw
        // path. Null from both means the path cannot be resolved.
        if (sourceFileName == null) {
            sourceFileName = FileSystemOperations.fixRootFilePath(srcPathOrg);
        }
        if (sourceFileName == null) {
            return composeResponse(false, "Copy failed.Source path is invalid.");
        }
        File sorceFile = new File(sourceFileName);

        // Source - File does not exists
        if (!sorceFile.exists()) {
            return composeResponse(false, "Copy failed.Source path is invalid.");
        }

        String destFileName = destPath;
        // Destination paths are resolved the same two-step way as the source.
        if (destFileName == null) {
            destFileName = FileSystemOperations.fixRootFilePath(destPathOrg);
        }
        // Destination - Not exists
        if (destFileName == null) {
            return composeResponse(false, "Copy failed.Destination path is invalid.");
        }

        File destFile = new File(destFileName);
        // An existing destination is replaced only when overwrite is set; otherwise nothing is
        // touched.
        if (destFile.exists() && !overwrite) {
            return composeResponse(false, "Copy failed.Destination file already exists.");

        } else {
            // Missing parent folders of the destination are created first so the copy or move has
            // a folder to write into.
            destFile.getParentFile().mkdirs();
            try {
                if (deleteOriginal) {
                    FileSystemOperations.moveFile(sorceFile, destFile, FileSystemOperations.MODE_AS_IS);
                } else {
                    FileSystemOperations.copyFile(sorceFile, destFile, FileSystemOperations.MODE_AS_IS);
                }

                // Save the new file index
                long fileSize = LocalFileIndexer.getInstance().getFileSize(sorceFile.getAbsolutePath());
                LocalFileIndexer.getInstance().saveFile(destFile.getAbsolutePath(), fileSize);
            } catch (Exception e) {
                Timber.d(e, e.getLocalizedMessage());
                return composeResponse(false, "An error has occured while processing the action.");
            }

            return composeResponse(true, null);
        }
    }
}
