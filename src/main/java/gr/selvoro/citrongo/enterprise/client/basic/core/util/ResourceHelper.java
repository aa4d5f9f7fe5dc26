package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import timber.log.Timber;

public class ResourceHelper {

    /**
     * Reads the named raw resource of this package line by line. Line breaks are dropped, so
     * "a\nb" comes back as "ab". An unknown name gives id 0, openRawResource then throws, and the
     * method returns null.
     */
    public static String loadStringFromRaw(Context context, String resourceName) {

        String result = null;

        try {
            int id = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            InputStream is = context.getResources().openRawResource(id);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            result = total.toString();
            is.close();

        } catch (Exception ex) {
            Timber.d("Cannot load about html Error message: " + ex.getMessage());
            if (CompilationConfiguration.isLoggingEnabled()) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static Bitmap getBitmapFromDrawable(Context context, String name) {

        Bitmap bitmap = null;

        // getIdentifier returns 0 for an unknown name, so the res > 0 test leaves bitmap null
        // instead of decoding. decodeResource can still return null for data it cannot decode.
        int res = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (res > 0)
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);

        return bitmap;
    }

    /**
     * Re-encodes the drawable as PNG in memory and wraps the bytes in a stream. The quality
     * argument 0 is ignored because PNG is lossless. Returns null when the drawable is not found.
     */
    public static InputStream getInputStreamFromDrawable(Context context, String fileName) {
        Bitmap bm = getBitmapFromDrawable(context, fileName);
        ByteArrayInputStream stream = null;

        if (bm != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            stream = new ByteArrayInputStream(bitmapdata);
        }

        return stream;
    }

    /**
     * A resource shared by every application (e.g. "js/go.min.js"), under the resources folder.
     */
    public static File getApplicationCommonResources(String fileName) {
        return new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), fileName);
    }

    /**
     * The script an application adds to the JavaScript engine: extra.js in its own resources folder.
     */
    public static File getApplicationExtraJSInclude(String appId) {
        return new File(new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), appId), "extra.js");
    }

    public static File getFileContentsFromLocalSystem(String url) {
        File file = null;

        try {
            Timber.d("golocalfiles://" + " Serving local file " + url);
            String localPath = StringUtils.removeStart(url, "golocalfiles://");

            localPath = localPath.replace("\\", "/");
            if (!localPath.startsWith("/")) {
                localPath = "/" + localPath;
            }

            // Any path with a ".." segment is refused before it is resolved, so a request cannot
            // name a parent directory.
            if (hasParentSegment(localPath)) {
                Timber.d("golocalfiles://" + " local file " + localPath + " is not accessible.");
                return null;
            }

            String absoluteFilePath = FileSystemOperations.fixFilePath(localPath);

            if (absoluteFilePath == null) {
                absoluteFilePath = FileSystemOperations.fixRootFilePath(localPath);
            }

            file = new File(absoluteFilePath);
            if (!file.exists()) {
                Timber.d("golocalfiles://" + " local file " + absoluteFilePath + " does not exists.");
                file = null;
            }
        } catch (Exception e) {
            Timber.d(e, "%s an exception occured", "golocalfiles://");
            file = null;
        }

        return file;
    }

    /**
     * Splits on "/" and trims each segment, so "/a/ .. /b" is caught while "/a/..b" is not.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.trim().equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exactly one of these methods is called for each copy, on the main thread from onPostExecute.
     */
    public interface onCopyListener {
        void onComplete(File readyFile);

        void onFailed();
    }

    /**
     * Runs performCopy on AsyncTask's background thread and reports from onPostExecute: onComplete
     * gets the copied file, and onFailed is called when performCopy returned null. The readyFile
     * field carries the result from doInBackground to onPostExecute.
     */
    public static void copyMediaFileToExternalTempAsync(
            final File file, final boolean isLocalFile, final String folderID, final onCopyListener closure) {

        new AsyncTask<Void, Void, Void>() {
            File readyFile;

            @Override
            protected void onPostExecute(Void result) {
                if (readyFile != null) {
                    closure.onComplete(readyFile);
                } else {
                    closure.onFailed();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                readyFile = performCopy(file, isLocalFile, folderID);

                return null;
            }
        }.execute();
    }

    public static int getOrientationId(Context ctx) {
        return ctx.getResources().getConfiguration().orientation;
    }

    public static boolean isMediaFile(String uri) {
        return (containsAudioFile(uri) || containsVideoFile(uri));
    }

    /**
     * These are plain substring tests on the whole URL, so ".ogg" counts as both audio and video,
     * and a folder or query string containing ".mp4" also matches.
     */
    public static boolean containsAudioFile(String url) {
        return (url.contains(".mp3") || url.contains(".wav") || url.contains(".ogg"));
    }

    public static boolean containsVideoFile(String url) {
        return (url.contains(".ogg") || url.contains(".mp4") || url.contains(".webm"));
    }

    /**
     * Deletes the children depth-first before the directory itself, because a non-empty directory
     * cannot be removed. A null listing skips the children.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }
        dir.delete();
    }

    /**
     * Copies the source into <external temp>/<folderId>/ under its own name, replacing any file
     * already there. Local files are opened through FileSystemOperations.readFile, and others as
     * plain files. Returns the copy only if it exists afterwards; a missing source or any
     * exception during the copy gives null.
     */
    public static File performCopy(File sourceFile, boolean isLocalFile, String folderId) {
        File file = null;

        if (sourceFile != null && sourceFile.exists()) {
            File dir = new File(FileSystemLocations.getExternalTempDataDirPath(), "/" + folderId + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File outFile = new File(dir, sourceFile.getName());
            InputStream myInput = null;
            OutputStream myOutput = null;
            try {
                if (isLocalFile) {
                    myInput = FileSystemOperations.readFile(sourceFile);
                } else {
                    myInput = new FileInputStream(sourceFile);
                }

                myOutput = new FileOutputStream(outFile.getAbsolutePath());

                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                // Close and clear the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return file;
            } finally {
                // These close the streams when the copy threw before the explicit closes above.
                // After a normal run they close the streams a second time, which closeQuietly
                // tolerates.
                IOUtils.closeQuietly(myOutput);
                IOUtils.closeQuietly(myInput);
            }

            if (outFile.exists()) {
                file = outFile;
            }

        } else
            Timber.d("performCopy operation error. I cant find resource for folderId: " + folderId);
        return file;
    }

    /**
     * Streams the whole source through FileProtector.encryptFileB into destination, which is
     * created or truncated first. Both streams are closed even if encryption throws. Note that
     * destination is the first parameter.
     */
    public static void copyAndEncrypt(File destination, File source) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destination);
        try {
            FileProtector.encryptFileB(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Works the same way as copyAndEncrypt, using FileProtector.decryptFileB, with the same
     * destination-first argument order.
     */
    public static void copyAndDecrypt(File destination, File source) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destination);
        try {
            FileProtector.decryptFileB(in, out);
        } finally {
            in.close();
            out.close();
        }
    }
}
