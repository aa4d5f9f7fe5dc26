/*
 * Returns the names matched under a directory as a JSON array of {"filename": ...} objects.
 * execute normalizes the path and parses searchPattern and the recursive flag. getFiles resolves
 * the path and fails when it cannot be resolved, names a file or does not exist. Otherwise it
 * wraps each string from FileSystemOperations.getFilePathsWithWildcard, called with the flags
 * (true, false) that GetDirsAction passes reversed.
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

public class GetFilesAction extends Action {

    public GetFilesAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        String path = input.getProperty("path");
        // Windows-style separators are rewritten, so "a\\b\\c" is resolved as "a/b/c"; null stays
        // null.
        if (path != null)
            path = path.replace("\\", "/");

        String searchPattern = input.getProperty("searchPattern");
        String recursiveStr = input.getProperty("recursive");
        boolean recursive = false;
        // Recursion needs a trimmed, case-insensitive "true" or "1": "1 " turns it on, "on" does
        // not, and a missing property leaves it false.
        if (recursiveStr != null) {
            if (recursiveStr.trim().equalsIgnoreCase("true") || recursiveStr.trim().equalsIgnoreCase("1"))
                recursive = true;
            else
                recursive = false;
        }
        return getFiles(path, searchPattern, recursive);
    }

    private Response getFiles(String path, String searchPattern, boolean recursive) throws JSONException {
        // fixFilePath is tried first and fixRootFilePath only on a null result; if both yield null
        // the request fails as invalid.
        String correctedDirPath = FileSystemOperations.fixFilePath(path);
        if (correctedDirPath == null)
            correctedDirPath = FileSystemOperations.fixRootFilePath(path);
        
        Response response;
            
        if (correctedDirPath == null) {
            Timber.d("--FileApi getFiles path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get files failed. Path is invalid or does not exist.");
            response = composeResponse(false, "Get files failed. Path is invalid or does not exist.");
        } else {
            File dirToCheck = new File(correctedDirPath);
            // Checking isFile before exists gives an existing file the "file not a directory"
            // message instead of "does not exist".
            if (dirToCheck.isFile()) {
                Timber.d("--FileApi getFiles path: " + path + "   absolute path: " + dirToCheck + "   success: false   error: Get files failed. Path leads to a file not a directory.");
                response = composeResponse(false, "Get files failed. Path leads to a file not a directory.");
            } else if (!dirToCheck.exists()) {
                Timber.d("--FileApi getFiles path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get files failed. Directory does not exist.");
                response = composeResponse(false, "Get files failed. Directory does not exist.");
            } else {
                String[] results = FileSystemOperations.getFilePathsWithWildcard(correctedDirPath, searchPattern, recursive, true, false);
                // A null from the lookup is treated as no matches, so the response is a success
                // with "[]".
                if(results == null) results = new String[0];
                JSONArray filesJArray = new JSONArray();
                for (String filename: results) {
                    JSONObject fileJObj = new JSONObject();
                    // The strings are used exactly as the lookup returned them, with no stripping
                    // and no type field.
                    fileJObj.put("filename", filename);
                    filesJArray.put(fileJObj);
                }
                Timber.d("--FileApi getFiles path: " + path + "   absolute path: " + correctedDirPath + "   success: true");
                response = composeResponse(filesJArray.toString(), null, true, null);
            }
        }
            
        return response;
    }

}
