/*
 * Helpers for handing local files to other apps through this package's FileProvider, whose
 * authority is the package name plus ".fileprovider". Files are first placed in the temporary
 * shared folder, either copied or decrypted from a source file or decoded from Base64. shareFile
 * then opens the file in a viewer and deletes it when the viewer returns. clearSharedChache
 * removes the whole folder, and each getTempUnencryptedFile variant recreates it on demand, so the
 * two can be called in any order.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;

import timber.log.Timber;

public class FileProviderHelper {

    /**
     * Request code shared by startActivityForResult and the result processor, so the callback can
     * recognise the viewer's return.
     */
    private static final int PREVIEW_FILE_REQUEST = 984736;

    /**
     * Removes the whole temporary shared folder, including any files still being previewed.
     */
    public static final void clearSharedChache() {
        FileSystemOperations.deleteFolderRecursive(FileSystemLocations.getTempSharedDirectory());
        Timber.d("FileProviderHelper: Deleting temp shared cache");
    }

    /**
     * Opens the file with an ACTION_VIEW intent whose MIME type comes from the file path, granting
     * read access to its content URI. Returns false if any step throws, including URI creation for
     * a file outside the provider's paths.
     */
    public static boolean shareFile(Activity context, final File destinationFile) {
        boolean success = true;
        try {
            String authority = context.getPackageName() + ".fileprovider";
            Timber.d("FileProviderHelper: creating uri for file [ " + destinationFile.getAbsolutePath() + "] with authority [" + authority + "]");
            Uri sharedFileUri = FileProvider.getUriForFile(context, authority, destinationFile);
            Timber.d("FileProviderHelper: created uri [ " + sharedFileUri.toString() + "]");

            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
            String contentType = NativePagesResourceProvider.getMimeType(destinationFile.getAbsolutePath());
            shareIntent.setDataAndType(sharedFileUri, contentType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // Registered before the activity starts so the callback is already in place when the
            // result arrives; the viewer's return deletes the shared copy whatever its result
            // code.
            VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(PREVIEW_FILE_REQUEST,
                    new ActivityResultProcessor() {
                        @Override
                        public void processActivityResult(int requestId, int resultCode, Intent data) {
                            try {
                                if (requestId == PREVIEW_FILE_REQUEST && destinationFile != null)
                                    destinationFile.delete();
                            } catch (Exception e) {
                                Timber.d(e, "FileProviderHelper: OnActivityResult -> Could not delete file");
                            }
                        }
                    });
            // The request code must match the one registered above, or the processor will not
            // delete the file.
            context.startActivityForResult(shareIntent, PREVIEW_FILE_REQUEST);
        } catch (Exception e) {
            Timber.d(e, "FileProviderHelper: Exception occurred");
            success = false;
        }
        return success;
    }

    /*
     * Helper method for decrypting file and creating as a temporary file
     */
    public static File getTempUnencryptedFile(File sourceFile, boolean isAlreadyUnencrypted) {
        // Stays null if anything throws, so callers get null rather than a partially prepared
        // file.
        File destinationFile = null;
        try {
            File tempSharedDir = new File(FileSystemLocations.getTempSharedDirectory());
            if (!tempSharedDir.exists()) {
                tempSharedDir.mkdirs();
            }

            // The copy keeps the source's file name, so two sources with the same name replace
            // each other in the shared folder.
            destinationFile = new File(FileSystemLocations.getTempSharedDirectory(), sourceFile.getName());

            // A previous copy with the same name is removed first so the copy starts from an empty
            // target.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            // The decrypting path copies with MODE_DECRYPT and the plain path with MODE_AS_IS.
            // Already-unencrypted sources always take the plain path.
            if (!isAlreadyUnencrypted && CompilationConfiguration.useEncryptedLocalStorage()) {
                Timber.d("FileProviderHelper: decrypting file to temp " + destinationFile.getAbsolutePath());
                FileSystemOperations.copyFile(sourceFile, destinationFile, FileSystemOperations.MODE_DECRYPT);
                Timber.d("FileProviderHelper: done decrypting file to temp " + destinationFile.getAbsolutePath());
            } else {
                Timber.d("FileProviderHelper: copy file to temp " + destinationFile.getAbsolutePath());
                FileSystemOperations.copyFile(sourceFile, destinationFile, FileSystemOperations.MODE_AS_IS);
                Timber.d("FileProviderHelper: done copy file to temp " + destinationFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Timber.d(e, "FileProviderHelper: Exception occurred");
            destinationFile = null;
        }
        return destinationFile;
    }


    /**
     * A content URI of this package's file provider for the file, which must lie under one of the
     * provider's paths.
     */
    public static Uri getSharedFileUri(Activity context, File file) {
        // The authority string must match the one used in shareFile for URIs from both methods to
        // resolve to the same provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Writes Base64 data (a "data:...;base64," prefix is allowed) as fileName in the temporary shared
     * folder. Returns null on any failure.
     */
    public static File getTempUnencryptedFile(String base64Data, String fileName) {
        File destinationFile = null;
        try {
            File tempSharedDir = new File(FileSystemLocations.getTempSharedDirectory());
            if (!tempSharedDir.exists()) {
                tempSharedDir.mkdirs();
            }
            // Everything up to and including "base64," is dropped, which is 7 characters; for
            // example, "data:image/png;base64,iVBOR" becomes "iVBOR".
            String data = base64Data.contains("base64,") ? base64Data.substring(base64Data.indexOf("base64,") + 7) : base64Data;
            destinationFile = new File(tempSharedDir, fileName);
            // The stream is opened before decoding runs, so invalid Base64 leaves an empty file
            // behind while the method returns null; an existing file with the same name is
            // overwritten.
            java.io.FileOutputStream out = new java.io.FileOutputStream(destinationFile);
            try {
                out.write(android.util.Base64.decode(data, android.util.Base64.DEFAULT));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Timber.d(e, "FileProviderHelper: Exception occurred");
            destinationFile = null;
        }
        return destinationFile;
    }
}
