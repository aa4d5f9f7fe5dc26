package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

/**
 * Reports whether the "path" parameter names an existing directory. The answer is returned as the
 * string value of the response.
 */
public class DirExistsAction extends Action {
    /**
     * Constructor
     *
     * @param action The action name
     */
    public DirExistsAction(String action) {
        super(action);
    }

    /**
     * Checks if a directory exists
     *
     * @param input     An object containing the input params of the action invocation
     * @param callerID  The ID of the page which initiated the action
     * @param extras    Any extra information related to the action invocation
     * @return          A Response object containing information related to the returned value of the action
     */
    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        // Get action parameters
        String path = input.getProperty("path");
        if (path != null) {
            // Backslashes are normalised to "/" before the path is resolved.
            path = path.replace("\\", "/");
        }

        // Get the resource
        return dirExists(path);
    }

    /**
     * We check whether the directory specified by dirPath exists
     *
     * @param dirPath The path of the directory to check
     */
    private Response dirExists(String dirPath) {
        // Get the absolute path of the directory
        String correctedDirPath = FileSystemOperations.fixFilePath(dirPath);
        if (correctedDirPath == null) {
            correctedDirPath = FileSystemOperations.fixRootFilePath(dirPath);
        }
        // Unlike DeleteDirAction, there is no fallback to the internal storage root. A path
        // neither resolver accepts is reported as invalid.
        if (correctedDirPath == null) {
            Timber.d("--FileApi dirExists path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory exists check failed. Path is invalid.");
            return composeResponse(false, "Directory exists check failed. Path is invalid.");
        }
        else {
            // Process the path to check if it leads to a file
            File dirToCheck = new File(correctedDirPath);
            // A path that leads to a file is an error response, not a "false" result.
            if (dirToCheck.isFile()) {
                Timber.d("--FileApi dirExists path: " + dirPath + "   absolute path: " + correctedDirPath + "   success: false" + "   error: Directory exists check failed. Path leads to a file not a directory.");
                return composeResponse(false, "Directory exists check failed. Path leads to a file not a directory.");
            }

            // If we arrive here, everything went fine
            Timber.d("--FileApi dirExists path: " + dirPath + "   absolute path: " + correctedDirPath + "   exists: " + dirToCheck.exists() + "   success: true");
            // The value is the string "true" or "false". A missing directory is still a successful
            // call, with value "false".
            return composeResponse(null, String.valueOf(dirToCheck.exists()), true, null);
        }
    }
}
