/*
 * Reports a file's MIME type, size and modification time. execute normalizes backslashes in the
 * path and getFileAttr resolves it with fixFilePath, falling back to fixRootFilePath. It fails on
 * an unresolvable path, a directory or a missing file, and otherwise returns the attributes as
 * separate string fields of a success response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

public class GetFileAttrAction extends Action {

    public GetFileAttrAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        String path = input.getProperty("path");
        if (path != null)
            path = path.replace("\\", "/");
        return getFileAttr(path);
    }

    private Response getFileAttr(String path) {
        // fixRootFilePath is tried only when fixFilePath yields null, in the same order as the
        // directory actions.
        String correctedFilePath = FileSystemOperations.fixFilePath(path);
        if (correctedFilePath == null)
            correctedFilePath = FileSystemOperations.fixRootFilePath(path);
        Response response;
            
        if (correctedFilePath == null) {
            Timber.d("--FileApi getFileAttr path: " + path + "   absolute path: " + correctedFilePath + "   success: false   error: Get file attributes failed. Path is invalid.");
            response = composeResponse(false, "Get file attributes failed. Path is invalid.");
        } else {
            File fileToCheck = new File(correctedFilePath);
            // Directories are rejected before the existence test, so an existing directory gets
            // its own message rather than "does not exist".
            if (fileToCheck.isDirectory()) {
                Timber.d("--FileApi getFileAttr path: " + path + "   absolute path: " + correctedFilePath + "   success: false   error: Get file attributes failed. Path leads to a directory not a file.");
                response = composeResponse(false, "Get file attributes failed. Path leads to a directory not a file.");
            } else if (!fileToCheck.exists()) {
                Timber.d("--FileApi getFileAttr path: " + path + "   absolute path: " + correctedFilePath + "   success: false   error: Get file attributes failed. File does not exist.");
                response = composeResponse(false, "Get file attributes failed. File does not exist.");
            } else {
                String type = FileSystemOperations.getMimeTypeFromPath(correctedFilePath);
                long size = fileToCheck.length();
                // lastModified is in milliseconds and integer division turns it into whole
                // seconds, dropping the remainder: 12345678 ms becomes 12345.
                long modificationDate = fileToCheck.lastModified() / 1000;
                Timber.d("--FileApi getFileAttr path: " + path + "   absolute path: " + correctedFilePath + "   type: " + type + "   size: " + size + "   modificationDate: " + modificationDate + "   creationDate: " + "   success: true");
                // The fourth field stays an empty string, matching the blank creationDate in the
                // log line above; size is the byte length from File.length.
                response = composeResponse(type, String.valueOf(size), String.valueOf(modificationDate), "", true, null);
            }
        }
            
        return response;
    }

}
