package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

/**
 * Deletes the directory named by the "path" parameter. The optional "recursive" parameter decides
 * whether a non-empty directory may be removed.
 */
public class DeleteDirAction extends Action {
    /**
     * Constructor
     *
     * @param action The action name
     */
    public DeleteDirAction(String action) {
        super(action);
    }

    /**
     * Delete a directory
     *
     * @param input     An object containing the input params of the action invocation
     * @param callerID  The ID of the page which initiated the action
     * @param extras    Any extra information related to the action invocation
     * @return         A Response object containing information related to the returned value of the action
     */
    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        // Get action parameters
        String path = input.getProperty("path");
        if (path != null) {
            // Backslashes become forward slashes so Windows-style input resolves like Unix-style
            // input. The "/" prefix test in deleteDir relies on this.
            path = path.replace("\\", "/");
        }
        String recursiveStr = input.getProperty("recursive");
        boolean recursive = false;
        if (recursiveStr != null) {
            // Only "true" (any case) or "1" enables recursion, with surrounding spaces ignored.
            // Any other value, or a missing parameter, keeps deletion non-recursive.
            if (recursiveStr.trim().equalsIgnoreCase("true") ||
                recursiveStr.trim().equalsIgnoreCase("1")) {
                recursive = true;
            }
            else {
                recursive = false;
            }
        }

        // Get the resource
        return deleteDir(path, recursive);
    }

    /**
     * We try to delete the directory specified by dirPath
     *
     * @param dirPath The path of the directory to be deleted
     * @param recursive Delete the folder and all its contents
     */
    private Response deleteDir(String dirPath, boolean recursive) {
        // Get the absolute path of the directory
        String correctedDirPath = FileSystemOperations.fixFilePath(dirPath);
        // Resolution order is fixFilePath, then fixRootFilePath, then the internal storage root.
        // The first non-null result wins.
        if (correctedDirPath == null) {
            correctedDirPath = FileSystemOperations.fixRootFilePath(dirPath);
        }
        // A path neither resolver accepts is used only if it starts with "/". It is then appended
        // to the internal storage root, so "/docs" becomes that root followed by "/docs".
        if (correctedDirPath == null) {
            // Try local file system
            if (dirPath.startsWith("/") == false){
                Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed. Path is invalid.");
                return composeResponse(false, "Directory deletion failed. Path is invalid.");
            }
            else {
                correctedDirPath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root) + dirPath;
            }
        }

        // Process the path to check if it leads to a valid directory
        Response response;
        File dirToCheck = new File(correctedDirPath);
        // The checks run in this order and the first failure decides the message: missing, a file,
        // a protected path, then non-empty when not recursive.
        if (dirToCheck.exists() == false){
            // Fail because the directory doesn't exist
            response = composeResponse(false, "Directory deletion failed. Directory does not exist.");
            Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed. Directory does not exist.");
        }
        else if (dirToCheck.isFile()){
            // Fail because the path leads to a file
            response = composeResponse(false, "Directory deletion failed. Path leads to a file not a directory.");
            Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed. Path leads to a file not a directory.");
        }
        else if (FileSystemOperations.isSystemReserved(dirToCheck.getAbsolutePath()) || FileSystemOperations.isRootDefaultFile(dirToCheck.getAbsolutePath()) || !FileSystemOperations.hasValidAbsolutePath(dirToCheck.getAbsolutePath())) {
            // Fail because the directory may not be deleted
            response = composeResponse(false, "Directory deletion failed. You cannot delete the directory specified.");
            Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed. You cannot delete the directory specified.");
        }
        else if ((recursive == false) && (dirToCheck.list() != null) && (dirToCheck.list().length > 0)) {
            // Fail because directory is not empty
            response = composeResponse(false, "Directory deletion failed. Folder is not empty.");
            Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed. Folder is not empty.");
        }
        else {
            // Once every check has passed, the delete is attempted. The response is success only
            // if the directory no longer exists afterwards.
            if (recursive == true) {
                FileSystemOperations.deleteFolderRecursiveSecure(dirToCheck);
            }
            else {
                dirToCheck.delete();
            }
            if (dirToCheck.exists()) {
                response = composeResponse(false, "Directory deletion failed.");
                Timber.d("--FileApi deleteDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory deletion failed.");
            }
            else {
                response = composeResponse(true, null);
                Timber.d("--FileApi makeDir path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: true");
            }
        }

        return response;
    }
}
