/*
 * Provides static operations on the public Pictures folder. Gallery files are copied and encrypted
 * into app internal storage, app files are decrypted back into a gallery album, files and albums
 * are deleted, and albums or album contents are listed as JSON. Each public operation stops at
 * once when its listener is null. Other outcomes go through onGalleryAction or onGalleryMoveFiles,
 * mostly from an AsyncTask whose onPostExecute calls the listener on the main thread.
 * isInGalleryFolder keeps album names inside GALLERY_STORAGE_PATH, and a file counts as a video
 * only when ThumbnailUtils can build a video thumbnail from it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.helper;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GalleryHelper.java
 * <p/>
 * This class contains helper methods to deal with the camera gallery
 */
public class GalleryHelper {

    //path to the public resource gallery on android
    public static final String GALLERY_STORAGE_PATH =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;

    /**
     * Deletes a resource from gallery
     *
     * @param listener callback listener
     * @param filePath - path to resource to be deleted
     */
    public static String deleteGalleryFile(onGalleryAction listener, String filePath) {
        // Returns null on success and an ErrorMessages string on failure; except when the listener
        // is missing, the same string also goes to listener.onError, so callers may use either
        // channel.
        String errMsg = null;
        if (listener == null) {
            errMsg = ErrorMessages.MISSING_INTERFACE;
            return errMsg;
        }
        // filePath is taken as a full filesystem path, not relative to GALLERY_STORAGE_PATH.
        File deletingFile = new File(filePath);
        if (!deletingFile.exists()) {
            errMsg = ErrorMessages.FILE_NOT_EXIST;
            listener.onError(ErrorMessages.FILE_NOT_EXIST);
            return errMsg;
        } else {
            // Delete the file from file system
            if (!deletingFile.delete()) {
                errMsg = ErrorMessages.UNABLE_TO_DELETE;
                listener.onError(ErrorMessages.UNABLE_TO_DELETE);
                return errMsg;
            }
            // Delete the file entry from the mediaStore content provider.
            VirtualMachine.getVMExecutionContext().getContext().getContentResolver().delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                    new String[]{deletingFile.getPath()});
            //delete also videos found in gallery by path.
            VirtualMachine.getVMExecutionContext().getContext().getContentResolver().delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?",
                    new String[]{deletingFile.getPath()});

            // onResult gets null because deletion has no payload. By this point the file is gone
            // from disk, and its rows have been removed from both the image and video MediaStore
            // tables, matched on the _data path. The gallery therefore stops listing a file whose
            // bytes no longer exist.
            listener.onResult(null);
        }
        return errMsg;
    }

    /**
     * Gets resources from gallery
     *
     * @param listener callback listener
     */
    public static void getFilesFromGallery(onGalleryMoveFiles listener,
                                           final ArrayList<GalleryItem> items,
                                           final ProgressDialog mDialog) {

        if (listener == null) {
            return;
        }

        // All items are handled in one background pass, and listener.onResult gets the same list
        // once at the end. onError is never called here, so a failed copy shows only as an item
        // whose metaData was left as it was.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                // i counts items from 1, so after the third item the dialog progress is 3.
                int i = 1;
                for (GalleryItem item : items) {
                    File file = new File(item.path);
                    File copiedFile = null;
                    String destPath = null;
                    boolean isVideo;
                    boolean failed = false;

                    // A null thumbnail means the file cannot be decoded as video, so it is treated
                    // as an image and copied into the internal Photos folder; otherwise it goes
                    // into Videos. destPath records the same choice as the relative path
                    // /Photos/name or /Videos/name.
                    if (ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                            MediaStore.Video.Thumbnails.MINI_KIND) == null) {
                        isVideo = false;
                        destPath = "/Photos/" + file.getName();
                        copiedFile = new File(FileSystemLocations.getInternalStoragePath(
                                FileSystemLocations.InternalStoragePath.Photos), file.getName());
                    } else {
                        isVideo = true;
                        destPath = "/Videos/" + file.getName();
                        copiedFile = new File(FileSystemLocations.getInternalStoragePath(
                                FileSystemLocations.InternalStoragePath.Videos), file.getName());
                    }
                    try {
                        // copyAndEncrypt takes the destination first and the source second. An
                        // IOException marks only this item as failed, and the loop goes on to the
                        // next item.
                        ResourceHelper.copyAndEncrypt(copiedFile, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                    // originalSize here is the length of the internal copy just written, not of
                    // the gallery source.
                    if (!failed && copiedFile.exists()) {
                        JSONObject resultObj = new JSONObject();
                        try {
                            if (isVideo) {
                                resultObj.put("type", "video");
                            } else {
                                resultObj.put("type", "image");
                            }
                            resultObj.put("name", copiedFile.getName());
                            resultObj.put("path", destPath);
                            resultObj.put("originalSize", copiedFile.length());
                            // The item is changed in place, which is how the JSON reaches the
                            // caller through the list passed to onResult.
                            item.metaData = resultObj.toString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.setProgress(i);
                    }
                    i++;

                }

                return null;
            }

            // The dialog is dismissed before the listener runs, so the listener can start new UI
            // without the progress dialog still showing.
            @Override protected void onPostExecute(Void result) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                listener.onResult(items);
            }
        }.execute();

    }

    /**
     * Copies one gallery file into internal storage with the same video test and destination rules
     * as the batch method, but reports a JSON object through onGalleryAction. A missing source or
     * a failed copy goes to onError.
     */
    public static void getFileFromGallery(onGalleryAction listener,
                                          String filePath) {

        if (listener == null) {
            return;
        }

        final File file = new File(filePath);

        if (!file.exists()) {
            listener.onError(ErrorMessages.FILE_NOT_EXIST);
            return;
        }
        // The anonymous task's fields carry results from doInBackground to onPostExecute, which
        // AsyncTask runs afterwards on the main thread.
        new AsyncTask<Void, Void, Void>() {
            File copiedFile;
            String destPath;
            boolean isVideo;
            boolean failed;

            @Override protected Void doInBackground(Void... params) {
                if (ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MINI_KIND) == null) {
                    isVideo = false;
                    destPath = "/Photos/" + file.getName();
                    copiedFile = new File(FileSystemLocations.getInternalStoragePath(
                            FileSystemLocations.InternalStoragePath.Photos), file.getName());
                } else {
                    isVideo = true;
                    destPath = "/Videos/" + file.getName();
                    copiedFile = new File(FileSystemLocations.getInternalStoragePath(
                            FileSystemLocations.InternalStoragePath.Videos), file.getName());
                }
                try {
                    ResourceHelper.copyAndEncrypt(copiedFile, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }

                return null;
            }

            @Override protected void onPostExecute(Void result) {
                // A copy counts as failed either when copyAndEncrypt threw or when the destination
                // file does not exist afterwards.
                if (failed || !copiedFile.exists()) {
                    //notify error
                    listener.onError(ErrorMessages.UNABLE_TO_COPY);
                } else {
                    JSONObject resultObj = new JSONObject();
                    try {
                        if (isVideo) {
                            resultObj.put("type", "video");
                        } else {
                            resultObj.put("type", "image");
                        }
                        resultObj.put("name", copiedFile.getName());
                        resultObj.put("sourcePath", file.getAbsolutePath());
                        resultObj.put("destPath", destPath);
                        // Unlike the batch variant, sourcePath and originalSize describe the
                        // gallery source. inAlbums holds its parent folder name, so
                        // Pictures/Trips/a.jpg gives ["Trips"].
                        resultObj.put("originalSize", file.length());
                        JSONArray inAlbums = new JSONArray().put(file.getParentFile().getName());
                        resultObj.put("inAlbums", inAlbums);

                        listener.onResult(resultObj);
                    } catch (Exception ex) {
                        // An exception while building the JSON is sent to onError with its message
                        // in place of onResult.
                        listener.onError(ex.getMessage());
                    }
                }
            }
        }.execute();

    }


    /**
     * Save file from resource system to gallery.
     *
     * @param listener      callback listener.
     * @param filePath      - path to the source file.
     * @param galleryAlbum  - gallery albums to store the new file.
     * @param overwriteFile - if file has to be replaced case another file with same name exists.
     */
    public static void saveFileToGallery(onGalleryAction listener,
                                         String filePath,
                                         String galleryAlbum,
                                         boolean overwriteFile) {

        if (listener == null) {
            return;
        }

        // filePath is appended to the internal Root path with no separator added, so it carries
        // its own leading slash, as the destPath values /Photos/name and /Videos/name do.
        final File file = new File(
                FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root) +
                        filePath);

        if (!file.exists()) {
            listener.onError(ErrorMessages.FILE_NOT_EXIST);
        } else {
            // The album must already exist; it is never created here. An empty galleryAlbum
            // resolves to the gallery root itself, which isInGalleryFolder accepts, so the file
            // lands directly in Pictures. A name like ../Download resolves outside the gallery and
            // is reported as ALBUM_MISSING.
            final File parentAlbumFile = new File(GALLERY_STORAGE_PATH + galleryAlbum);
            if (!parentAlbumFile.exists() || !isInGalleryFolder(parentAlbumFile)) {
                listener.onError(ErrorMessages.ALBUM_MISSING);
            } else {
                final File copiedFile = new File(GALLERY_STORAGE_PATH + galleryAlbum, file.getName());
                copiedFile.getParentFile().mkdirs();
                // A file of the same name is replaced only when overwriteFile is true; otherwise
                // CANT_OVERWRITE_FILE is reported and nothing is copied.
                if (copiedFile.exists() && !overwriteFile) {
                    listener.onError(ErrorMessages.CANT_OVERWRITE_FILE);
                } else {
                    //copy the file.
                    new AsyncTask<Void, Void, Void>() {

                        boolean isVideo;
                        boolean failed;

                        @Override protected Void doInBackground(Void... params) {
                            try {
                                // Destination first and source second, the same argument order as
                                // copyAndEncrypt.
                                ResourceHelper.copyAndDecrypt(copiedFile, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            if (!failed && copiedFile.exists()) {
                                // The video test runs on the gallery copy just written. The media
                                // scanner is asked to index that copy only after a successful
                                // copy, so a failed copy is never handed to it.
                                if (ThumbnailUtils.createVideoThumbnail(copiedFile.getAbsolutePath(),
                                        MediaStore.Video.Thumbnails.MINI_KIND) == null) {
                                    isVideo = false;
                                } else {
                                    isVideo = true;
                                }
                                initMediaScanner(copiedFile);
                            }
                            return null;
                        }

                        @Override protected void onPostExecute(Void result) {
                            if (failed || !copiedFile.exists()) {
                                //notify error
                                listener.onError(ErrorMessages.UNABLE_TO_COPY);
                            } else {
                                JSONObject resultObj = new JSONObject();
                                try {
                                    if (isVideo) {
                                        resultObj.put("type", "video");
                                    } else {
                                        resultObj.put("type", "image");
                                    }
                                    resultObj.put("name", copiedFile.getName());
                                    resultObj.put("destPath", copiedFile.getAbsolutePath());
                                    resultObj.put("destinationSize", copiedFile.length());
                                    // inAlbums is left out when the file was saved at the gallery
                                    // root with an empty album name.
                                    if (!galleryAlbum.isEmpty()) {
                                        JSONArray inAlbums = new JSONArray().put(galleryAlbum);
                                        resultObj.put("inAlbums", inAlbums);
                                    }
                                    listener.onResult(resultObj);
                                } catch (Exception ex) {
                                    listener.onError(ex.getMessage());
                                }
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Returns null once deletion has started, or FILE_NOT_EXIST, also sent to onError, when the
     * album is absent or outside the gallery. The recursive delete runs in the background, and
     * onResult(null) follows after deleteDir returns without checking its outcome.
     */
    public static String deleteAlbum(onGalleryAction listener,
                                     String albumName) {
        String errMsg;
        if (listener == null) {
            errMsg = ErrorMessages.MISSING_INTERFACE;
            return errMsg;
        }

        final File file = new File(GALLERY_STORAGE_PATH + albumName);
        errMsg = null;

        //check for album existing and report an error if not.
        if (!file.exists() || !isInGalleryFolder(file)) {
            errMsg = ErrorMessages.FILE_NOT_EXIST;
            listener.onError(errMsg);
        } else {
            //delete the folder.
            new AsyncTask<Void, Void, Void>() {

                @Override protected Void doInBackground(Void... params) {
                    ResourceHelper.deleteDir(file);
                    return null;
                }

                @Override protected void onPostExecute(Void result) {
                    listener.onResult(null);
                }
            }.execute();
            return errMsg;
        }

        return errMsg;
    }

    /**
     * Once a listener is present this always returns null; the album list or an error arrives only
     * through the listener.
     */
    public static String getGalleryAlbums(onGalleryAction listener,
                                          final String searchPattern) {
        String finalErr;
        if (listener == null) {
            finalErr = ErrorMessages.MISSING_INTERFACE;
            return finalErr;
        }

        final File dir = new File(GALLERY_STORAGE_PATH);
        new AsyncTask<Void, Void, Void>() {
            ArrayList<File> childrenFound;
            JSONObject root;
            String message;

            @Override protected Void doInBackground(Void... params) {


                childrenFound = new ArrayList<File>();


                File[] resultFiles;
                // A non-empty searchPattern is matched by WildcardFileFilter against entry names;
                // for example "Trip*" matches "Trips" but not "MyTrips". Only directories are kept
                // in either branch, and a null listing from listFiles counts as empty.
                if (searchPattern != null && !searchPattern.isEmpty()) {
                    resultFiles = dir.listFiles((FileFilter) new WildcardFileFilter(
                            searchPattern));
                    for (File file : resultFiles != null ? resultFiles : new File[0]) {
                        if (file.isDirectory()) {
                            childrenFound.add(file);
                        }
                    }
                } else {
                    resultFiles = dir.listFiles();
                    for (File file : resultFiles != null ? resultFiles : new File[0]) {
                        if (file.isDirectory()) {
                            childrenFound.add(file);
                        }
                    }
                }

                // An empty result is reported through onError as "Nothing found." rather than as
                // an empty array, so callers must read that message as meaning no albums.
                if (childrenFound != null && childrenFound.size() > 0) {
                    root = new JSONObject();
                    JSONArray childrenArr = new JSONArray();
                    for (File file : childrenFound) {
                        childrenArr.put(file.getName());
                    }

                    try {
                        root.put("albums_array", childrenArr);
                    } catch (Exception ex) {
                        message = ex.getMessage();
                    }

                } else {
                    message = "Nothing found.";
                }
                return null;
            }

            // An error message takes precedence over a partly built root.
            @Override protected void onPostExecute(Void result) {
                if (message != null) {
                    listener.onError(message);
                } else if (root != null) {
                    listener.onResult(root);
                }
            }
        }.execute();

        return null;
    }

    /**
     * Lists the non-directory entries of one album, optionally filtered by a wildcard pattern.
     * Each entry is an object with type, name, absolute path and length, stored under the key
     * albums_array as in getGalleryAlbums. A missing album, or one outside the gallery, returns
     * FILE_NOT_EXIST without calling the listener. Otherwise the method returns null and reports
     * asynchronously.
     */
    public static String getGalleryAlbumFiles(onGalleryAction listener,
                                              final String searchPattern,
                                              String albumName) {

        String finalErr;
        if (listener == null) {
            finalErr = ErrorMessages.MISSING_INTERFACE;
            return finalErr;
        }
        final File dir = new File(GALLERY_STORAGE_PATH + albumName);

        if (!dir.exists() || !isInGalleryFolder(dir)) {
            finalErr = ErrorMessages.FILE_NOT_EXIST;
        } else {
            new AsyncTask<Void, Void, Void>() {

                ArrayList<File> childrenFound;
                JSONObject root;
                String message;

                @Override protected Void doInBackground(Void... params) {
                    childrenFound = new ArrayList<File>();

                    File[] resultFiles;
                    if (searchPattern != null && !searchPattern.isEmpty()) {
                        resultFiles = dir.listFiles((FileFilter) new WildcardFileFilter(
                                searchPattern));
                        for (File file : resultFiles) {
                            if (!file.isDirectory()) {
                                childrenFound.add(file);
                            }
                        }
                    } else {
                        resultFiles = dir.listFiles();
                        for (File file : resultFiles) {
                            if (!file.isDirectory()) {
                                childrenFound.add(file);
                            }
                        }
                    }

                    if (childrenFound != null && childrenFound.size() > 0) {
                        root = new JSONObject();
                        JSONArray childrenArr = new JSONArray();

                        try {
                            for (File file : childrenFound) {
                                JSONObject singleObj = new JSONObject();
                                // The type uses the same thumbnail test as the copy methods. An
                                // exception while building any entry drops the whole list and
                                // reports its message instead.
                                if (ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                        MediaStore.Video.Thumbnails.MINI_KIND) == null) {
                                    singleObj.put("type", "image");
                                } else {
                                    singleObj.put("type", "video");
                                }
                                singleObj.put("name", file.getName());
                                singleObj.put("path", file.getAbsolutePath());
                                singleObj.put("originalSize", file.length());
                                childrenArr.put(singleObj);
                            }
                            root.put("albums_array", childrenArr);
                        } catch (Exception ex) {
                            message = ex.getMessage();
                        }

                    } else {
                        message = "Nothing found.";
                    }

                    return null;
                }

                @Override protected void onPostExecute(Void result) {
                    if (message != null) {
                        listener.onError(message);
                    } else if (root != null) {
                        listener.onResult(root);
                    }
                }
            }.execute();
            return null;
        }

        return finalErr;


    }

    /**
     * Checks that the given file resolves to the gallery folder or a location below it.
     *
     * @param file - the file to be checked.
     */
    private static boolean isInGalleryFolder(File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before comparing. Requiring
            // base plus a separator stops a sibling such as PicturesOld from passing on the
            // Pictures prefix. An IOException while resolving counts as outside.
            String base = new File(GALLERY_STORAGE_PATH).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requests a media scan of the file so that it shows up in the gallery.
     *
     * @param galleryEntryFile - the file to be scanned.
     */
    private static void initMediaScanner(File galleryEntryFile) {
        // The scan is fire-and-forget: its completion callback is empty, so indexing may still be
        // running when onPostExecute reports success.
        MediaScannerConnection.scanFile(VirtualMachine.getVMExecutionContext().getContext(),
                new String[]{galleryEntryFile.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Adds a file to the gallery content provider.
     *
     * @param galleryEntryFile - the file to be added to gallery content provider.
     */
    private static void saveToMediaContentProvider(File galleryEntryFile,
                                                   boolean isVideo) {

        ContentValues values = new ContentValues();

        {
            if (isVideo) {
                values.put(MediaStore.Video.Media.DATA, galleryEntryFile.getPath());
                values.put(MediaStore.Video.Media.DATE_TAKEN, galleryEntryFile.lastModified());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
            } else {
                values.put(MediaStore.Images.ImageColumns.DATA, galleryEntryFile.getPath());
                values.put(MediaStore.Images.Media.DATE_TAKEN, galleryEntryFile.lastModified());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            }

            VirtualMachine.getVMExecutionContext().getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            VirtualMachine.getVMExecutionContext().getContext().getContentResolver().notifyChange(
                    Uri.parse("file://" + galleryEntryFile.getPath()), null);
        }
    }

    /**
     * Defines an interface for getting results from api call in async way.
     */
    public interface onGalleryAction {
        /**
         * obj is null for the delete operations, which have no payload.
         */
        public void onResult(JSONObject obj);

        public void onError(String errorMessage);
    }

    public interface onGalleryMoveFiles {
        /**
         * Receives the same list instance that was passed to getFilesFromGallery, with metaData
         * filled in for the items that were copied.
         */
        public void onResult(ArrayList<GalleryItem> obj);

        public void onError(String errorMessage);
    }


    /**
     * Error messages for gallery asynch operations.
     */
    interface ErrorMessages {
        /**
         * These strings go verbatim to onError or are returned from the synchronous checks, so
         * callers may compare against them.
         */
        String FILE_NOT_EXIST = "file doesn't exists";
        String UNABLE_TO_COPY = "unable to copy file";
        String UNABLE_TO_DELETE = "unable to delete file";
        String MISSING_INTERFACE = "missing callback listener";
        String CANT_OVERWRITE_FILE = "unable to overwrite file";
        String ALBUM_MISSING = "album does not exists";
        String GENERIC_ERROR = "something went wrong.";
    }

}
