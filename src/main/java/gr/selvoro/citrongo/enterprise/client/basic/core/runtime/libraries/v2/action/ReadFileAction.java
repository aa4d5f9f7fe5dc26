/*
 * Reads a file below the app's internal storage root and returns its contents as UTF-8 text or as
 * Base64. execute parses the JSON "options" parameter for "readAs" and "file", makes the path
 * start with "/" and rejects other read modes. systemReadFile then joins the path to the root and
 * refuses any target whose canonical path leaves the root. Depending on the build setting, it
 * either decrypts the file with FileProtector or copies it raw.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ReadFileAction extends Action {

    public ReadFileAction(String actionName) {
        super(actionName);
    }

    @Override
    protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

        // getString throws if "readAs" or "file" is missing, and that exception leaves execute
        // instead of becoming a failed response.
        JSONObject options = new JSONObject(parameters.getProperty("options"));
        String readAs = options.getString("readAs");
        String file = options.getString("file");
        // Makes the path join onto the root with a separator: "data/a.txt" becomes "/data/a.txt",
        // and the target is root + "/data/a.txt".
        if (!file.startsWith("/")) {
            StringBuilder more = new StringBuilder(file);
            more.insert(0, "/");
            file = more.toString();
        }
        // The comparison ignores case, so "TEXT" and "Base64" are accepted.
        if (!readAs.equalsIgnoreCase("text") && !readAs.equalsIgnoreCase("base64")) {
            return composeResponse(false, "system.readFile error: not valid contents type");
        }
        return systemReadFile(readAs, file);
    }

    private Response systemReadFile(String readAs, String file) {
        Response response;
        String content;
        ByteArrayOutputStream decryptedData = new ByteArrayOutputStream();
        try {
            String rootPath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root);
            File target = new File(rootPath + file);
            // A path such as "/../x" that resolves outside the root gets the same message as a
            // missing file.
            if (!isInsideRoot(rootPath, target)) {
                return composeResponse(false, "Get file attributes failed. File does not exist.");
            }
            // try-with-resources closes the stream even when decryption fails and the method
            // returns early.
            try (InputStream input = new FileInputStream(target)) {
                if (CompilationConfiguration.useEncryptedLocalStorage()) {
                    String androidId = DeviceProperties.getAndroidId();
                    // The FileProtector instance is obtained with the device's Android ID.
                    FileProtector fileToolbox = FileProtector.getInstance(androidId);
                    boolean success = fileToolbox.decryptFile(input, decryptedData);
                    if (!success) {
                        return composeResponse(false, "Decryption failed!");
                    }
                } else {
                    IOUtils.copy(input, decryptedData);
                }
            }
            content = "";

            if (readAs.equalsIgnoreCase("text")) {
                content = decryptedData.toString("UTF-8");
            } else if (readAs.equalsIgnoreCase("base64")) {
                // Flag 0 is Base64.DEFAULT, which wraps the output into lines with newline
                // characters.
                content = Base64.encodeToString(decryptedData.toByteArray(), 0);
            }
            return response = composeResponse(null, content, true, null);
        } catch (Exception e) {
            // Every exception, including a missing file, a read error or a failed decode, is
            // reported with the missing-file message.
            return composeResponse(false, "Get file attributes failed. File does not exist.");
        }

    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * separator is appended to the prefix so that a sibling such as "/root2/x" does not pass as
     * inside "/root". The root itself also counts as inside.
     */
    private static boolean isInsideRoot(String rootPath, File target) throws IOException {
        String base = new File(rootPath + File.separator).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return targetPath.equals(base) || targetPath.startsWith(prefix);
    }
}
