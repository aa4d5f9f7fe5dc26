/*
 * Reports whether a script-given path names an existing file. execute turns backslashes into
 * forward slashes, and fileExists resolves the path as an app path, then as a root path. A
 * directory or an unresolvable path gives a failure; otherwise the result is the text "true" or
 * "false".
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

public class FileExistsAction extends Action {

    public FileExistsAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String scope, Properties inputOptions) throws Exception {
        String path = input.getProperty("path");

        if(path != null) {
            // Windows-style separators are normalised: "docs\\a.txt" becomes "docs/a.txt".
            path = path.replace("\\", "/");
        }

        return fileExists(path);
    }

    private Response fileExists(final String pathRequested) {
        // Falls back to root resolution only when app-path resolution returns null.
        String filePath = FileSystemOperations.fixFilePath(pathRequested);

        if (filePath == null) {
            filePath = FileSystemOperations.fixRootFilePath(pathRequested);
        }

        Response response;
        if (filePath != null) {
            final File file = new File(filePath);

            // Check if file is really a file
            if (file.isDirectory()) {
                Timber.d("--FileApi fileExists path: " + pathRequested + "   absolute path: " + filePath + "   success: false   error: File exists check failed. Path leads to a directory not a file.");
                response = composeResponse(false, "File exists check failed. Path leads to a directory not a file.");
            } else {
                Timber.d("--FileApi fileExists path: " + pathRequested + "   absolute path: " + filePath + "   exists: " + file.exists() + "   success: true");
                // A missing file is still a success, with result "false".
                response = composeResponse(null, String.valueOf(file.exists()), true, null);
            }
        } else {
            Timber.d("--FileApi fileExists path: " + pathRequested + "   absolute path: " + filePath + "   success: false   error: File exists check failed. Path is invalid.");
            response = composeResponse(false, "File exists check failed. Path is invalid.");
        }
        return response;
    }
}
