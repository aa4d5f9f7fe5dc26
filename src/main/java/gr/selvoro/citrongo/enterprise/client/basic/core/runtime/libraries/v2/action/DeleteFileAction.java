package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.util.Properties;

/**
 * Deletes the file named by the "path" parameter.
 */
public class DeleteFileAction extends Action {
    /**
     * Constructor
     *
     * @param action The action name
     */
    public DeleteFileAction(String action) {
        super(action);
    }

    /**
     * Delete the file specified
     *
     * @param input     An object containing the input params of the action invocation
     * @param callerID  The ID of the page which initiated the action
     * @param extras    Any extra information related to the action invocation
     * @return         A Response object containing information related to the returned value of the action
     */
    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        // Get action parameters
        String targetFile = input.getProperty("path");

        // Get the resource
        return deleteFile(targetFile);
    }


    /**
     * We try to delete the file specified
     *
     * @param targetFile The file's path
     */
    private Response deleteFile(String targetFile) {
        // Get the absolute path of the targetFile
        String targetFilePath = FileSystemOperations.fixFilePath(targetFile);
        // fixFilePath is tried first and fixRootFilePath second. Backslashes are not rewritten
        // here, and there is no internal-storage fallback as in DeleteDirAction.
        if (targetFilePath == null) {
            targetFilePath = FileSystemOperations.fixRootFilePath(targetFile);
        }
        if (targetFilePath == null) {
            return composeResponse(false, "Delete failed. File path is invalid.");
        }
        else {
            // Delete the file
            FileSystemOperations.deleteFile(targetFilePath);

            // Success is returned whenever the path resolves. The outcome of deleteFile is not
            // reflected in the response.
            return composeResponse(true, null);
        }
    }
}
