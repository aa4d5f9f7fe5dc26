package gr.selvoro.citrongo.enterprise.client.basic.core.system;

import android.os.Bundle;
import android.webkit.MimeTypeMap;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.InternalStoragePath;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

import timber.log.Timber;

import static gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getInternalStorageFolderName;
import static gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getInternalStoragePath;
import static gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getSmartOfficeSecureFolderForAttachments;
import static gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getSmartOfficeSecureFolderPath;

/**
 * Class {@code FileSystemOperations} Utility class supporting File System operations.
 */
public class FileSystemOperations {
    public static final String TAG = "FileSystemOperations";

    /**
     * These are the modes accepted by getOutputStream and copyFile. MODE_AUTO follows the build's
     * encrypted-storage setting.
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_AS_IS = 1;
    public static final int MODE_ENCRYPT = 2;
    public static final int MODE_DECRYPT = 3;

    public static void deleteFile(String pathname) {
        File file = new File(pathname);
        file.delete();
    }

    /**
     * The folder itself is removed along with everything in it. deleteFolderContents empties the
     * folder but keeps it.
     */
    public static void deleteFolderAndContent(String path) throws IOException {
        File file = new File(path);
        FileUtils.deleteDirectory(file);
    }

    /**
     * @param path the path of the folder to delete
     *
     * This will delete the contents of a given folder
     * @throws IOException if the contents cannot be deleted
     */
    public static void deleteFolderContents(String path) throws IOException {
        File file = new File(path);
        FileUtils.cleanDirectory(file);
    }

    /**
     * Opens a file for reading, decrypting it when encrypted local storage is enabled.
     *
     * @param f the file to read
     * @return the stream to the file, or null if it cannot be opened
     */
    public static InputStream readFile(File f) {
        InputStream result = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            // This is the read-side counterpart of the MODE_AUTO output. The caller owns the
            // returned stream and must close it. Any failure, including a missing file, is logged
            // and returns null.
            if (!CompilationConfiguration.useEncryptedLocalStorage()) {
                result = new BufferedInputStream(fis, 8192);
            } else {
                BufferedInputStream bufin = new BufferedInputStream(fis, 8192);
                result = new CipherInputStream(bufin, FileProtector.getFileDecryptionCipher());
            }
        } catch (Exception e) {
            Timber.d(TAG + " - readFile :" + e.getMessage());
        }
        return result;
    }

    /**
     * Unwraps received data, outermost layer first: Base64, then the OTA cipher, then GZIP (the
     * order HttpConnector reads a web-service reply in).
     */
    public static InputStream prepareInputStream(InputStream in, boolean base64, boolean useEncryption, boolean useCompression) throws IOException {
        InputStream result = in;
        if (base64) {
            result = new android.util.Base64InputStream(result, android.util.Base64.DEFAULT);
        }
        if (useEncryption) {
            result = new CipherInputStream(result, gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector.getOTADecryptor());
        }
        if (useCompression) {
            result = new java.util.zip.GZIPInputStream(result);
        }
        return result;
    }

    /**
     * @param outputFile the output File
     * @param mode       the mode to open the File.
     * @return the stream to the output file
     * @throws UnsupportedOperationException if the mode is not supported
     * @throws FileNotFoundException         if the file cannot be opened
     */
    public static OutputStream getOutputStream(File outputFile, int mode) throws UnsupportedOperationException, FileNotFoundException {
        return getOutputStream(outputFile, 8192, mode);
    }

    /**
     * @param outputFile the output File
     * @param buffer     the size of the Buffer
     * @param mode       the mode to open the File.
     * @return the stream to the output file
     * @throws UnsupportedOperationException if the mode is not supported
     * @throws FileNotFoundException         if the file cannot be opened
     */
    public static OutputStream getOutputStream(File outputFile, int buffer, int mode) throws UnsupportedOperationException, FileNotFoundException {
        OutputStream result = null;

        // In MODE_AUTO, the buffer argument is ignored and the auto variant always buffers 8192
        // bytes. MODE_DECRYPT is not accepted for output and throws.
        if (mode == MODE_AUTO) {
            result = getOutputStream(outputFile);
        }  else if (mode == MODE_ENCRYPT) {
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, buffer);
            // A CipherOutputStream only writes its final block when it is closed, so callers must
            // close this stream, not merely flush it, or the file will be truncated.
            result = new CipherOutputStream(bos, FileProtector.getFileEncryptionCipher());
        } else if (mode == MODE_AS_IS) {
            FileOutputStream fos = new FileOutputStream(outputFile);
            result = new BufferedOutputStream(fos, buffer);
        } else {
            throw new UnsupportedOperationException("Not supported mode of getOutputStream");
        }
        return result;
    }
    /**
     * @param outputFile the output File
     * @return the stream to the output file. The buffer is set to 8192
     * @throws FileNotFoundException         if the file cannot be opened
     */
    private static OutputStream getOutputStream(File outputFile)throws FileNotFoundException{
        OutputStream result = null;

        FileOutputStream fos = new FileOutputStream(outputFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
        result = bos;

        // Whether output is encrypted depends on the build configuration. A file must be read back
        // through readFile under the same configuration.
        if (CompilationConfiguration.useEncryptedLocalStorage()) {
            result = new CipherOutputStream(bos, FileProtector.getFileEncryptionCipher());
        }

        return result;
    }

    public static Object readObjectFile(File file) {
        Object output = null;
        try {
            FileInputStream cacheInputStream = new FileInputStream(file);
            // Objects are read and written without the encryption layer, whatever the build
            // configuration is. Any failure returns null.
            try {
                ObjectInputStream cacheObjectsInputStream = new ObjectInputStream(cacheInputStream);
                output = cacheObjectsInputStream.readObject();
            } finally {
                cacheInputStream.close();
            }
        } catch (Exception e) {
            Timber.d(TAG + " - readObjectFile :" + e.getMessage());
        }
        return output;
    }

    public static void writeObjectFile(File file, Object toFile) {
        try {
            // Write failures are only logged, so the caller cannot tell whether the file was
            // written.
            FileOutputStream cacheOutputStream = new FileOutputStream(file);
            try {
                ObjectOutputStream cacheObjectsOutputStream = new ObjectOutputStream(cacheOutputStream);
                cacheObjectsOutputStream.writeObject(toFile);
                cacheObjectsOutputStream.close();
            } finally {
                cacheOutputStream.close();
            }
        } catch (Exception e) {
            Timber.d(TAG + " - writeObjectFile :" + e.getMessage());
        }
    }

    /**
     * move a file from inStream to destFile.
     *
     * @param inStream  the input stream to read from
     * @param destFile  the file to write to
     * @param mode      how to handle the file operation. Key: FileSystemOperations.MODE_*
     * @return total bytes read and written when the file is copied as is, otherwise 0
     * @throws Exception
     */
    public static long moveFile(InputStream inStream, File destFile, int mode) throws Exception {
        return copyFile(inStream, null, destFile, mode, true);
    }

    /**
     * move a file from the source File to the destination File
     *
     * @param sourceFile    the input file
     * @param destinationFile the output file
     * @param mode          how to handle the file operation. Key: FileSystemOperations.MODE_*
     * @throws Exception
     */
    public static void moveFile(File sourceFile, File destinationFile, int mode) throws Exception {
        copyFile(null, sourceFile, destinationFile, mode, true);
    }

    /**
     * Copy from an input stream to the destination file.
     *
     * @param inStream  the input stream to read from
     * @param destFile    the file to write to
     * @param mode      how to handle the file operation. Key: FileSystemOperations.MODE_*
     */
    public static void copyFile(InputStream inStream, File destFile, int mode) throws IOException {
        copyFile(inStream, null, destFile, mode, false);
    }

    /**
     * Copy from a source file to a destination file.
     *
     * @param sourceFile  the file to read from
     * @param destFile    the file to write to
     * @param mode      how to handle the file operation. Key: FileSystemOperations.MODE_*
     */
    public static void copyFile(File sourceFile, File destFile, int mode) throws IOException {
        copyFile(null, sourceFile, destFile, mode, false);
    }

    /**
     * Exactly one of inStream and sourceFile is expected to be non-null. The byte count is
     * returned only by the as-is copy, so encrypted and decrypted copies report 0.
     */
    private static long copyFile(InputStream inStream, File sourceFile, File destFile, int mode, boolean deleteOriginal) throws UnsupportedOperationException, IOException {
        long result = 0;
        if (mode == FileSystemOperations.MODE_AUTO) {
            if (!CompilationConfiguration.useEncryptedLocalStorage()) {
                result = copyFileAsIs(inStream, sourceFile, destFile);
            } else {
                copyFileAndEncrypt(inStream, sourceFile, destFile);
            }

        } else if (mode == FileSystemOperations.MODE_AS_IS) {
            result = copyFileAsIs(inStream, sourceFile, destFile);
        } else if (mode == FileSystemOperations.MODE_ENCRYPT) {
            copyFileAndEncrypt(inStream, sourceFile, destFile);
        } else if (mode == FileSystemOperations.MODE_DECRYPT) {
            copyFileAndDecrypt(inStream, sourceFile, destFile);
        } else {
            throw new UnsupportedOperationException("Not supported mode of copyFile");
        }

        // The source is removed only after the copy has returned. If the copy throws, the original
        // stays in place. A stream source has no file to delete, and the result of delete is not
        // checked.
        if (deleteOriginal && sourceFile != null) sourceFile.delete();

        return result;
    }

    private static long copyFileAsIs(InputStream inStream, File sourceFile, File destFile) throws IOException {
        long result;
        if (inStream == null) {
            inStream = new FileInputStream(sourceFile);
        }
        FileOutputStream out = new FileOutputStream(destFile);
        BufferedOutputStream bos = new BufferedOutputStream(out, 4096);
        try {

            // The caller's stream is wrapped and then closed here, so callers must not reuse it
            // afterwards.
            inStream = new BufferedInputStream(inStream, 4096);

            byte data[] = new byte[1024];

            result = 0;
            int count;
            // The loop reads in chunks of up to 1024 bytes. A 2500-byte source is read as 1024 + 1024
            // + 452 and returns 2500.
            while ((count = inStream.read(data)) != -1) {
                bos.write(data, 0, count);
                result += count;
            }

            inStream.close();

            bos.flush();
            bos.close();
        } finally {
            try { inStream.close(); } finally { out.close(); }
        }

        return result;
    }



    private static void copyFileAndEncrypt(InputStream inStream, File sourceFile, File destFile) throws IOException {
        if (inStream == null) {
            inStream = new FileInputStream(sourceFile);
        }
        FileOutputStream encOut = new FileOutputStream(destFile);
        try {
            FileProtector.encryptFileB(inStream, encOut);
        } finally {
            // Close failures are only logged, so a copy that has already been written is not reported
            // as failed.
            try { inStream.close(); }catch(IOException ioe){ Timber.d(TAG + " - copyFileAndEncrypt:" +  ioe.getMessage()); }
            try { encOut.close(); }catch(IOException ioe){ Timber.d(TAG + " - copyFileAndEncrypt:" +  ioe.getMessage()); }
        }
    }

    private static void copyFileAndDecrypt(InputStream inStream, File sourceFile, File destFile) throws IOException {
        if (inStream == null) {
            inStream = new FileInputStream(sourceFile);
        }
        FileOutputStream decrOut = new FileOutputStream(destFile);

        try {
            FileProtector.decryptFileB(inStream, decrOut);
        } finally {
            try { inStream.close(); } catch(IOException ioe){ Timber.d(TAG + " - copyFileAndDecrypt:" +  ioe.getMessage()); }
            try { decrOut.close(); } catch(IOException ioe){ Timber.d(TAG + " - copyFileAndDecrypt:" +  ioe.getMessage()); }
        }
    }

    /**
     * @param sourceFolder      Folder or File to copy from
     * @param destinationFolder Folder or File to copy to
     * @throws IOException
     */
    public static void copyFolder(File sourceFolder, File destinationFolder) throws IOException {
        // Folders are recreated one level at a time as the recursion descends. mkdir does not
        // create missing parents, so the destination's parent must already exist. Files are copied
        // byte for byte with no encryption change.
        if (sourceFolder.isDirectory()) {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdir();
            }
            String[] files = sourceFolder.list();
            for (String file : files) {
                File srcFile = new File(sourceFolder, file);
                File destFile = new File(destinationFolder, file);
                copyFolder(srcFile, destFile);
            }
        } else {
            // using functions from above, source file is a file, so just copy it like any file
            copyFile(sourceFolder, destinationFolder, FileSystemOperations.MODE_AS_IS);
        }
    }

    /**
     * @param pathname This is the path of the Folder or File
     * Deletes the given Folder or File together with all its contents
     */
    public static void deleteFolderRecursive(String pathname) {
        File selectedFile = new File(pathname);
        deleteFolderRecursive(selectedFile);
    }

    /**
     * @param fileOrDirectory This is the Folder or File
     * Deletes the given Folder or File together with all its contents
     */
    public static void deleteFolderRecursive(File fileOrDirectory) {

        // Children are deleted first because File.delete fails on a non-empty folder. Failed
        // deletions are silently ignored.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteFolderRecursive(child);
        }

        fileOrDirectory.delete();
    }

    public static void deletePrivateDownloads() {
        // This removes every file in the application's private files folder, not only downloaded
        // ones.
        String[] files = GlobalApplicationContext.getGlobalApplicationContext().fileList();
        for (String file : files) {
            GlobalApplicationContext.getGlobalApplicationContext().deleteFile(file);
        }
    }

    public static void deleteApplicationDataBases(Boolean restart) {
        String[] databases = GlobalApplicationContext.getGlobalApplicationContext().databaseList();
        for (String database : databases) {
            GlobalApplicationContext.getGlobalApplicationContext().deleteDatabase(database);
        }
        if (restart) {
            Bundle curBundle = new Bundle();
            curBundle.putString("action", "restart");
            curBundle.putString("from","FileSystemOperations");
            String toTag = (CompilationConfiguration.isAppZone()) ? "AppZoneSettingsActivity" : "SettingsSecurityActivity";
            // The event is posted as sticky so that a settings screen which registers after the
            // databases are gone still receives the restart request. restart must not be null,
            // since it is unboxed.
            EventBus.getDefault().postSticky(new BasicBusEvent.Builder().setTag(toTag).setArgs(curBundle).build());
            Timber.d("DB - Sending restart bus event...");
        }
    }


    /**
     * @param pathname Traverses folders and files building the File List
     * @return ArrayList<String> FileList with the absolute paths of the files that are not excluded
     */
    public static ArrayList<String> getFileListRecursive(String pathname) {
        ArrayList<String> fileList = new ArrayList<>();
        File selectedFile = new File(pathname);
        return getFileListRecursive(selectedFile, fileList);
    }

    /**
     * Adds the absolute paths of all non-excluded files under the given File or Folder to the list.
     *
     * @param fileOrDirectory the File or Folder to traverse
     * @param fileList        the list to add to
     * @return the given list
     */
    public static ArrayList<String> getFileListRecursive(File fileOrDirectory, ArrayList<String> fileList) {

        boolean isExcludedFileOrDir = isFileExcluded(fileOrDirectory);

        // An excluded folder is not descended at all, so nothing beneath it is listed. Exclusion
        // is by name only and applies at any depth.
        if (fileOrDirectory.isDirectory() && !isExcludedFileOrDir) {
            for (File child : fileOrDirectory.listFiles())
                getFileListRecursive(child, fileList);
        }
        if (!fileOrDirectory.isDirectory() && !isExcludedFileOrDir)
            fileList.add(fileOrDirectory.getAbsolutePath());
        return fileList;
    }


    /**
     * @param fileOrDirectory the File or Directory to check
     * @return whether the File or Directory is to be excluded
     */
    private static boolean isFileExcluded(File fileOrDirectory) {
        String name = fileOrDirectory.getName();
        boolean result;
        if (fileOrDirectory.isDirectory()) {
            // list of folders to be excluded
            result = StringUtils.equals(name, "resources") || StringUtils.equals(name, "_rsc_temp");
        } else {
            result = StringUtils.equals(name, "resources.zip")      // list of files to be excluded
                    || StringUtils.equals(name, ".downloadedfiles.cache")
                    || StringUtils.equals(name, "_iris_temp")
                    || StringUtils.equals(name, "_rsc_temp.zip");
        }
        return result;
    }


    public static ArrayList<String> getApplicationDataBaseList() {
        String[] databases = GlobalApplicationContext.getGlobalApplicationContext().databaseList();
        ArrayList<String> dbList = new ArrayList<>();
        for (String database : databases) {
            // The WebView databases are left out of the list that is returned.
            if (!isExcludedDatabase(database)) dbList.add(database);
        }
        return dbList;
    }

    private static boolean isExcludedDatabase(String fileName) {
        return StringUtils.equals(fileName,"webview.db")
                || StringUtils.equals(fileName,"webviewCache.db");
    }


    public static String getMimeTypeFromPath(String path) {
        String mimeType = null;

        if (path != null) {
            File file = new File(path);

            // The result is null for a null path, a missing file, a folder, or an extension that
            // MimeTypeMap does not know.
            if (file.exists() && !file.isDirectory()) {
                String extension = getFileExtension(path);
                mimeType = getMimeTypeFromExtension(extension);
            }
        }

        return mimeType;
    }

    public static String getFileExtension(String path) {
        String extension = null;

        if (path != null) {
            // The extension is whatever follows the last dot in the whole path: "a.tar.gz" gives
            // "gz". A path with no dot returns the whole path, and "a.b/file" gives "b/file".
            String[] filenameArray = path.split("\\.");
            extension = filenameArray[filenameArray.length - 1];
        }
        return extension;
    }

    public static String getMimeTypeFromExtension(String extension) {
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public static String[] getFilePathsWithWildcard(String rootPathAbsolute, String wildcard, boolean includeSubDirectories, boolean listFiles, boolean listDirectories) {

        String[] result = null;

        if (rootPathAbsolute == null || wildcard == null || (!listFiles && !listDirectories)) {

            return result;

        }

        rootPathAbsolute = fixFilePath(rootPathAbsolute);

        if (rootPathAbsolute == null || FileSystemOperations.isSystemReserved(rootPathAbsolute)) {

            return result;

        }

        File rootDirectory = new File(rootPathAbsolute);

        if (!rootDirectory.isDirectory()) {

            return result;

        }

        try {

            // The wildcard is matched only against names at this level. Subfolders are walked
            // separately below, so matching files inside a non-matching folder are still found.
            File[] files = rootDirectory.listFiles((FileFilter) new WildcardFileFilter(wildcard));
            ArrayList<String> resultList = new ArrayList<String>();

            for (File file : files) {

                if (FileSystemOperations.isSystemReserved(file.getAbsolutePath())) {

                    continue; // Don't add system reserved paths to the result list

                }

                if (!listFiles && file.isFile()) {

                    continue;

                }

                if (!listDirectories && file.isDirectory()) {

                    continue;

                }

                resultList.add(FileSystemOperations.stripFilePath(file.getAbsolutePath()));

            }

            // Results from the subfolders are appended after this level's entries, so the list is
            // ordered level by level, depth-first. Every entry is root-relative.
            if (includeSubDirectories) {

                // This pass lists the folder without a filter so that every subfolder is
                // descended. The recursive call takes the root-relative path, which fixFilePath
                // re-anchors. If that path does not map back under the root, the call returns null
                // and the subtree is skipped.
                files = rootDirectory.listFiles(); // Reuse the files variable to create a recursive wildcard

                for (File file : files) {

                    if (file.isDirectory() && !FileSystemOperations.isSystemReserved(file.getAbsolutePath())) {

                        String[] subList = FileSystemOperations.getFilePathsWithWildcard(FileSystemOperations.stripFilePath(file.getAbsolutePath()), wildcard, includeSubDirectories, listFiles, listDirectories);

                        if (subList != null) {

                            List<String> resultArray = Arrays.asList(subList);
                            resultList.addAll(resultArray);

                        }

                    }

                }

            }

            result = resultList.toArray(new String[resultList.size()]);

        } catch (Exception e) {

            if (CompilationConfiguration.isLoggingEnabled()) {

                e.printStackTrace();

            }

        }

        return result;

    }

    public static File[] getFilesWithWildcard(String rootPathAbsolute, String wildcard, boolean includeSubDirectories, boolean listFiles, boolean listDirectories) {

        File[] result = null;

        if (rootPathAbsolute == null || wildcard == null || (!listFiles && !listDirectories)) {

            return result;

        }

        rootPathAbsolute = fixFilePath(rootPathAbsolute);

        if (rootPathAbsolute == null || FileSystemOperations.isSystemReserved(rootPathAbsolute)) {

            return result;

        }

        File rootDirectory = new File(rootPathAbsolute);

        if (!rootDirectory.isDirectory()) {

            return result;

        }

        try {

            File[] files = rootDirectory.listFiles((FileFilter) new WildcardFileFilter(wildcard));
            ArrayList<File> resultList = new ArrayList<File>();

            for (File file : files) {

                if (FileSystemOperations.isSystemReserved(file.getAbsolutePath())) {

                    continue; // Don't add system reserved paths to the result list

                }

                if (!listFiles && file.isFile()) {

                    continue;

                }

                if (!listDirectories && file.isDirectory()) {

                    continue;

                }

                resultList.add(file);

            }

            if (includeSubDirectories) {

                // This works the same way as getFilePathsWithWildcard, but it returns File objects
                // whose paths are absolute rather than stripped.
                files = rootDirectory.listFiles(); // Reuse the files variable to create a recursive wildcard

                for (File file : files) {

                    if (file.isDirectory() && !FileSystemOperations.isSystemReserved(file.getAbsolutePath())) {

                        File[] subList = getFilesWithWildcard(FileSystemOperations.stripFilePath(file.getAbsolutePath()), wildcard, includeSubDirectories, listFiles, listDirectories);

                        if (subList != null) {

                            List<File> resultArray = Arrays.asList(subList);
                            resultList.addAll(resultArray);

                        }

                    }

                }

            }

            result = resultList.toArray(new File[resultList.size()]);

        } catch (Exception e) {

            if (CompilationConfiguration.isLoggingEnabled()) {

                e.printStackTrace();

            }

        }

        return result;

    }

    public static boolean isSystemReserved(String path) {

        // This is an exact string comparison, so a trailing separator or a different case does not
        // count as reserved.
        return (path != null) && ((path.equals(getSmartOfficeSecureFolderPath() + "/.tmp")) || (path.equals(getSmartOfficeSecureFolderForAttachments())));

    }

    public static boolean isRootDefaultFile(String path) {

        return (path != null) && ((path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Attachments))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Documents))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Downloads))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Photos))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Videos))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Others))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Imported))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.TemporaryPhotos))) || (path.equals(FileSystemLocations.getInternalStoragePath(InternalStoragePath.TemporaryVideos))));

    }

    public static String stripFilePath(String filePath) {

        // This yields the path relative to the storage root, which is the form that fixFilePath
        // accepts back. Any path outside the root maps to an empty string rather than null.
        return (StringUtils.startsWithIgnoreCase(filePath, getInternalStoragePath(InternalStoragePath.Root))) ? StringUtils.removeStart(filePath, getInternalStoragePath(InternalStoragePath.Root)) : "";

    }

    /**
     * @param filePath expects a file path with one of this values /Attachments /Documents /Downloads /Photos /Videos /Others /Imported, or a path already under the storage root; anything else will result in a null result
     * @return the absolute file path, or null
     */
    public static String fixFilePath(String filePath) {

        // A path starting with one of these folder names is treated as relative to the storage
        // root and has the root prepended, for example "/Documents/a.pdf" becomes root +
        // "/Documents/a.pdf". The temporary photo and video folders are not in this list. Any path
        // that neither starts with one of these names nor already lies under the root becomes
        // null.
        if (StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Attachments)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Documents)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Downloads)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Photos)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Videos)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Others)) || StringUtils.startsWithIgnoreCase(filePath, getInternalStorageFolderName(InternalStoragePath.Imported))) {

            filePath = getInternalStoragePath(InternalStoragePath.Root) + filePath;

        } else if (!StringUtils.startsWithIgnoreCase(filePath, getInternalStoragePath(InternalStoragePath.Root))) {

            filePath = null;

        }

        // Even a path that starts with the root passes through here, so a path like root +
        // "/Documents/../../x" is still rejected.
        return keepInsideRoot(filePath);

    }

    /**
     * @param filePath the absolute file path to check
     * @return the given path if it resolves to the storage root or a location under it, otherwise null
     */
    /**
     * True when the path, with ".." and links resolved, lies inside the internal storage root.
     */
    public static boolean hasValidAbsolutePath(String absolutePath) {
        return keepInsideRoot(absolutePath) != null;
    }

    /**
     * Deletes a folder and its contents, leaving alone anything that resolves outside the internal
     * storage root (a link) and the system-reserved folders.
     */
    public static void deleteFolderRecursiveSecure(File fileOrDirectory) {
        if (!hasValidAbsolutePath(fileOrDirectory.getAbsolutePath()) || isSystemReserved(fileOrDirectory.getAbsolutePath())) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteFolderRecursiveSecure(child);
            }
        }
        fileOrDirectory.delete();
    }

    private static String keepInsideRoot(String filePath) {
        // The root and the target are both made canonical, so ".." segments and symbolic links are
        // resolved before the check. The original, uncanonicalised path is what gets returned. If
        // either path cannot be resolved, the result is null.
        if (filePath == null) {
            return null;
        }
        try {
            String root = new File(getInternalStoragePath(InternalStoragePath.Root)).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // A separator is appended before the prefix test so that a sibling folder sharing the
            // root's name as a prefix is rejected. For a root of /data/root, /data/root2/a fails
            // while /data/root/a passes.
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            if (target.equals(root) || target.startsWith(rootPrefix)) {
                return filePath;
            }
        } catch (IOException e) {
            Timber.d(TAG + " - keepInsideRoot :" + e.getMessage());
        }
        return null;
    }

    public static String fixRootFilePath(String path) {
        String ret;
        // A leading ".." is refused outright, and any ".." deeper in the path is caught by
        // keepInsideRoot. The path must not be null.
        if (!path.startsWith("..")) { //security concerns
            // A "/" is added so that plain concatenation with the root yields a separator, for
            // example "Docs/a" becomes root + "/Docs/a".
            if (!path.startsWith("/")) {
                path = "/"+path;
            }
            ret = keepInsideRoot(getInternalStoragePath(InternalStoragePath.Root) + path);
        } else {
            ret = null;
        }

        return ret;
    }

}
