/*
 * Lists the entries of a directory as a JSON array. execute reads path, searchPattern and
 * recursive from the input, turns backslashes into forward slashes and parses the flag.
 * getDirContents then resolves the path and returns a failure when it cannot be resolved, points
 * at a file or does not exist. Otherwise each match from FileSystemOperations.getFilesWithWildcard
 * becomes an object with its stripped name and a "folder" or "file" type, and the array's text is
 * the data of a success response.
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

public class GetDirContentsAction extends Action {

    public GetDirContentsAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        // Backslashes become forward slashes before resolution, so "docs\\img" is looked up as
        // "docs/img"; a null path is passed on unchanged.
        String path = input.getProperty("path");
        if (path != null)
            path = path.replace("\\", "/");

        String searchPattern = input.getProperty("searchPattern");
        String recursiveStr = input.getProperty("recursive");
        // Only "true" or "1", after trimming and ignoring case, turn recursion on: " TRUE " gives
        // true, while "yes", "" or a missing property leave it false.
        boolean recursive = false;
        if (recursiveStr != null) { 
            if (recursiveStr.trim().equalsIgnoreCase("true") || recursiveStr.trim().equalsIgnoreCase("1"))
                recursive = true;
            else
                recursive = false;
        }
        return getDirContents(path, searchPattern, recursive);
    }

    private Response getDirContents(String path, String searchPattern, boolean recursive) throws JSONException {
        // fixRootFilePath is tried only when fixFilePath yields null; a null from both ends in the
        // invalid-path failure.
        String correctedDirPath = FileSystemOperations.fixFilePath(path);
        if (correctedDirPath == null)
            correctedDirPath = FileSystemOperations.fixRootFilePath(path);
        
        Response response;
            
        if (correctedDirPath == null) {
            Timber.d("--FileApi getDirContents path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get directory contents failed. Path is invalid or does not exist.");
            response = composeResponse(false, "Get directory contents failed. Path is invalid or does not exist.");
        } else {
            File dirToCheck = new File(correctedDirPath);
            // The file test comes before the existence test, so an existing file gets the "file
            // not a directory" message and only an empty path gets "does not exist".
            if (dirToCheck.isFile()) {
                Timber.d("--FileApi getDirContents path: " + path + "   absolute path: " + dirToCheck + "   success: false   error: Get directory contents failed. Path leads to a file not a directory.");
                response = composeResponse(false, "Get directory contents failed. Path leads to a file not a directory.");
            } else if (!dirToCheck.exists()) {
                Timber.d("--FileApi getDirContents path: " + path + "   absolute path: " + correctedDirPath + "   success: false   error: Get directory contents failed. Directory does not exist.");
                response = composeResponse(false, "Get directory contents failed. Directory does not exist.");
            } else {
                File[] results = FileSystemOperations.getFilesWithWildcard(correctedDirPath, searchPattern, recursive, true, true);
                // A null result counts as no matches, so the caller gets a success whose data is
                // "[]".
                if(results == null) results = new File[0];
                JSONArray filesJArray = new JSONArray();
                for (File file: results) {
                    JSONObject fileJObj = new JSONObject();
                    // The type is decided per entry by isDirectory while the loop runs.
                    fileJObj.put("filename", FileSystemOperations.stripFilePath(file.getAbsolutePath()));
                    if(file.isDirectory())
                        fileJObj.put("type", "folder");
                    else
                        fileJObj.put("type", "file");
                    filesJArray.put(fileJObj);
                }
                Timber.d("--FileApi getDirContents   path: " + path + "   absolute path: " + correctedDirPath + "   success: true");
                response = composeResponse(filesJArray.toString(), null, true, null);
            }
        }
        
        return response;
    }

}
