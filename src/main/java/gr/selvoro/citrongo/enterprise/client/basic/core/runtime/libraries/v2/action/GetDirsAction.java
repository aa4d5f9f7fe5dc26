/*
 * Returns the names matched under a directory as a JSON array of {"filename": ...} objects.
 * execute normalizes backslashes in path and reads searchPattern and the recursive flag. getDirs
 * resolves the path and fails when it cannot be resolved, points at a file or does not exist.
 * Otherwise it takes the strings from FileSystemOperations.getFilePathsWithWildcard as they come,
 * with flags (false, true) where GetFilesAction passes (true, false).
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GetDirsAction extends Action {

    public GetDirsAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        String path = input.getProperty("path");
        // "a\\b" becomes "a/b" here; a null path is left null and reaches the resolution below.
        if (path != null)
            path = path.replace("\\", "/");

        String searchPattern = input.getProperty("searchPattern");
        String recursiveStr = input.getProperty("recursive");
        // Recursion is on only for a trimmed, case-insensitive "true" or "1"; any other text or no
        // property keeps it false.
        boolean recursive = false;
        if (recursiveStr != null) {
            if (recursiveStr.trim().equalsIgnoreCase("true") || recursiveStr.trim().equalsIgnoreCase("1"))
                recursive = true;
            else
                recursive = false;
        }
        return getDirs(path, searchPattern, recursive);
    }

    private Response getDirs(String path, String searchPattern, boolean recursive) throws JSONException {
        // Resolution tries fixFilePath first and falls back to fixRootFilePath only on null; both
        // null gives the invalid-path failure.
        String correctedDirPath = FileSystemOperations.fixFilePath(path);
        if (correctedDirPath == null)
            correctedDirPath = FileSystemOperations.fixRootFilePath(path);
        
        Response response;
            
        if (correctedDirPath == null) {
            Timber.d("--FileApi getDirs path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get directories failed. Path is invalid or does not exist.");
            response = composeResponse(false, "Get directories failed. Path is invalid or does not exist.");
        } else {
            File dirToCheck = new File(correctedDirPath);
            // A path that names an existing file fails here with its own message before the
            // existence check is reached.
            if (dirToCheck.isFile()) {
                Timber.d("--FileApi getDirs path: " + path + "   absolute path: " + dirToCheck + "   success: false   error: Get directories failed. Path leads to a file not a directory.");
                response = composeResponse(false, "Get directories failed. Path leads to a file not a directory.");
            } else if (!dirToCheck.exists()) {
                Timber.d("--FileApi getDirs path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get directories failed. Directory does not exist.");
                response = composeResponse(false, "Get directories failed. Directory does not exist.");
            } else {
                String[] results = FileSystemOperations.getFilePathsWithWildcard(correctedDirPath, searchPattern, recursive, false, true);
                // No results and a null result both produce a success response with "[]" as data.
                if(results == null) results = new String[0];
                JSONArray filesJArray = new JSONArray();
                for (String filename: results) {
                    JSONObject fileJObj = new JSONObject();
                    // Unlike GetDirContentsAction, each string is stored without stripping and
                    // with no type field.
                    fileJObj.put("filename", filename);
                    filesJArray.put(fileJObj);
                }
                Timber.d("--FileApi getDirs   path: " + path + "   absolute path: " + correctedDirPath + "   success: true");
                response = composeResponse(filesJArray.toString(), null, true, null);
            }
        }
        
        return response;
    }

}
