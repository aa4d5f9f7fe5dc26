/*
 * Downloads a remote file, identified by an id, into the app's internal "Others" storage folder
 * and then opens it for viewing. execute runs downloadFilesBackground off the UI thread. That
 * method gets a download URL from getTempUrl, takes the file name from the Content-Disposition
 * header, checks that the name stays inside the storage folder, and copies the response through
 * prepareInputStream, which may decrypt and/or decompress it. The download sets mTargetFileName,
 * mOutputFile and mPlainTextFileSize, and previewFile reads them afterward, so previewFile is only
 * called after a download that returned true. previewFile then picks a handler: the in-app
 * document viewer activity, an external app through file sharing, the video player, or a "no
 * matching application" message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selvoro.plugin.library.model.ActivityResultProcessor;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.FileProviderHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class PreviewFileTask {
    /**
     * URL template: VariableResolver fills the ${CONFIG:...} placeholders from the global
     * variables pool, and getTempUrl fills ${FILEID} from its own replacement map.
     */
    private static final String DOWNLOAD_ACTION =
            "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}";

    /**
     * Passed to startActivityForResult and checked again in the registered result processor, so
     * the viewer's result can be matched to this preview.
     */
    private static int PREVIEW_FILE_REQUEST_CODE = 122136917;

    /**
     * Set by the progress dialog's cancel callback while previewFile prepares the file. Because it
     * is static, all instances share it, and each previewFile call resets it.
     */
    static boolean isCancelled = false;

    private String mTargetFileName;
    private File mOutputFile;
    /**
     * Number of bytes written to mOutputFile after any decryption and decompression, sent to the
     * viewer as FILE_SIZE.
     */
    private long mPlainTextFileSize;


    /**
     * Download the remote file to the device.
     *
     * @param fileId the remote file id.
     */
    public void execute(final Context context, final String fileId) {
        /**
         * Make download a background operation
         */
        Tasks.executeInBackground(context, new BackgroundWork<Boolean>() {

            @Override
            public Boolean doInBackground() throws Exception {
                // The returned flag decides in onSuccess whether previewFile runs.
                return downloadFilesBackground(fileId);
            }
        }, new Completion<Boolean>() {

            @Override
            public void onSuccess(Context context, Boolean result) {
                Timber.d("Success");
                // disable networking progress indication
                VirtualMachine.getVMExecutionContext().stopProgressBar();
                // A false result (no URL, zero-length body, no usable or no safe file name, or a
                // caught download error) only stops the progress bar.
                if (result) {
                    previewFile();
                }
            }

            // Reached only when doInBackground throws. Failures inside downloadFilesBackground's
            // try block are caught there and returned as false, so this path sees exceptions
            // raised outside it, such as from getTempUrl.
            @Override
            public void onError(Context context, Exception e) {
                // disable networking progress indication
                VirtualMachine.getVMExecutionContext().stopProgressBar();
                boolean deleted = mOutputFile.delete();
                log("File " + mOutputFile.getPath() + (deleted ? " deleted." : " could not be deleted."));
                Timber.e(e.getMessage());
            }
        });
    }

    /**
     * Returns a URL from remote endpoint that point to the requested remote file
     *
     * @return file URL
     */
    private String getTempUrl(String fileId) {
        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
        actionReplaceableItems.getStorageForOthers().put("${FILEID}", fileId);

        // First pass: resolves the configuration placeholders of the template against the
        // variables pool.
        String fileSourceUrl = VariableResolver.getInstance().resolveVariables(DOWNLOAD_ACTION, VariablesPool.getInstance());
        // Second pass: puts the file id in place of ${FILEID}, using the map filled above.
        fileSourceUrl = ActionInterpreter.replaceValuesFromMap(fileSourceUrl, actionReplaceableItems, false, true, null);

        CitronGoServicesProvider remoteFileServices = CitronGoServicesProvider.getInstance();
        // Asks the server for the real download URL. downloadFilesBackground treats a null or "0"
        // reply as "no file to fetch".
        return remoteFileServices.retrieveRemoteFileInfo(fileSourceUrl, "0");
    }

    /**
     * Downloads the requested file.
     *
     * @return true if the file was fetched, false otherwise.
     */
    private Boolean downloadFilesBackground(String fileId) {
        String fileUrl = getTempUrl(fileId);
        Boolean result = false;
        // Without a URL nothing is downloaded, the progress bar is never started, and previewFile
        // is not called.
        if (fileUrl == null || fileUrl.equalsIgnoreCase("0")) {
            result = false;
        } else {
            VirtualMachine.getVMExecutionContext().startProgressBar();
            int bufferSize = 4 * 1024; // 4K
            // Reset so that a reused instance does not add to the size of an earlier file.
            mPlainTextFileSize = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(fileUrl);
                URLConnection fileDownloadConnection;
                fileDownloadConnection = url.openConnection();
                fileDownloadConnection.connect();

                int lenghtOfFile = fileDownloadConnection.getContentLength();
                // getContentLength returns -1 when the length is unknown. So only an explicit
                // zero-length body aborts here, and an unknown length still proceeds.
                if (lenghtOfFile == 0) {
                    return false;
                }
                Map<String, List<String>> responseHeaders = fileDownloadConnection.getHeaderFields();
                log("Response headers:" + responseHeaders);

                // Without a parsable name there is nowhere to write, so the download is abandoned
                // before the body is read.
                mTargetFileName = extractTargetFileName(fileDownloadConnection.getHeaderField("Content-Disposition"));
                if (mTargetFileName == null) {
                    return false;
                }

                File outputFolder = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Others), "");
                File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Others), mTargetFileName);
                // Both paths are canonicalised in isInsideFolder. A name such as "../x", which
                // would resolve outside the storage folder, is rejected before any file is
                // created.
                if (!isInsideFolder(outputFolder, outputFile)) {
                    log("Target file name " + mTargetFileName + " does not resolve inside the storage folder.");
                    return false;
                }

                // The body is read through the decrypting/decompressing wrapper, so the stored
                // file holds the plain content.
                input = prepareInputStream(fileDownloadConnection.getInputStream());

                // mOutputFile is assigned only after the path check passes, so onError and
                // previewFile never see an unchecked path from this call.
                mOutputFile = outputFile;
                output = FileSystemOperations.getOutputStream(mOutputFile, Context.MODE_PRIVATE);

                byte[] data = new byte[bufferSize];
                int count;
                while ((count = input.read(data)) != -1) {
                    // Counts the bytes after unwrapping. For example, a gzip body that expands to
                    // 40 KB gives 40960, whatever the transferred size was.
                    mPlainTextFileSize += count;
                    output.write(data, 0, count);
                }

                // Flushed and closed before returning true, so previewFile opens a complete file.
                output.flush();

                output.close();
                input.close();

            } catch (Exception e) {
                // Both streams are closed quietly and the partial file is deleted. The failure is
                // returned as false instead of being thrown, so onError is not called for these
                // errors.
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (mOutputFile != null) {
                    boolean deleted = mOutputFile.delete();
                    log("File " + mOutputFile.getPath() + (deleted ? " deleted." : " could not be deleted."));
                }

                log("RemoteFileDownloadWorker exception : " + e.getMessage());
                return false;
            }
            result = true;
        }
        return result;
    }

    /**
     * Extracts an appropriate filename from 'Content-Disposition' of remote file from server.
     *
     * @param contentDispositionHeader result from the 'Content-Disposition' from server.
     * @return a filename useful for the backstore.
     */
    private String extractTargetFileName(String contentDispositionHeader) {

        String fileName = null;

        if (contentDispositionHeader != null) {
            // extract data from the value invoking 'split(char)' instead of 'split(String)'
            String[] contentDispositionHeaderData = StringUtils.split(contentDispositionHeader, ';');

            if ((contentDispositionHeaderData != null) && (contentDispositionHeaderData.length == 2)
                    && contentDispositionHeaderData[0] != null
                    && contentDispositionHeaderData[0].equalsIgnoreCase("attachment")) { // scan for attachment tag

                // this time split is easy. look for '='
                String[] fileNameData = StringUtils.split(contentDispositionHeaderData[1], '=');

                // The second part, split on '=', must give exactly one key and one value. The key
                // is compared both with and without the leading space left after the ';'.
                if ((fileNameData != null) && (fileNameData.length == 2)
                        && fileNameData[0] != null) {

                    if (fileNameData[0].equalsIgnoreCase("filename")
                            || fileNameData[0].equalsIgnoreCase(" filename")) { // for file names in US ascii characters
                        // Plain form: the value is used as the name once its double quotes are
                        // removed.
                        fileName = StringUtils.remove(fileNameData[1], "\"");
                    } else if (fileNameData[0].equalsIgnoreCase(" filename*") // for file names with extended characters. These names must begin with "UTF-8''"
                            || fileNameData[0].equalsIgnoreCase("filename*")) {

                        String encodedFileName = fileNameData[1];
                        try {
                            // build the file name
                            fileName = URLDecoder.decode(StringUtils.remove(StringUtils.remove(encodedFileName, "UTF-8''"), "\""), "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            Timber.e(e.getMessage());
                        }
                    }
                }
            }
        }
        // null means no usable name, and downloadFilesBackground then returns false.
        return fileName;
    }

    /**
     * Checks that the given file resolves to a location within the given folder.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator stops a sibling folder that shares the prefix from passing. For
        // example, /data/Others2/x must not match /data/Others.
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        // Canonical paths resolve ".." segments and symbolic links, so the comparison is made on
        // where the file would really be written.
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Logging wrapper for download files.
     */
    private void log(String message) {
        Timber.d(message);
    }

    /**
     * Returns a suitable stream that can be used to decompress or decrypt (or both) the provided input stream,
     * depending on the current encryption mode.
     */
    private InputStream prepareInputStream(InputStream inputStream) throws IOException {
        InputStream stream;

        // Both flags are read at call time, so the wrapping follows the connection mode in effect
        // when the body is read.
        boolean useCompression = ConnectivitySelector.useDataCompression();
        boolean useEncryption = ConnectivitySelector.useOTADataEncryption();

        if (useEncryption && useCompression) {
            Cipher otaDecryptor = OTADataProtector.getOTADecryptor();

            // When both are on, decryption is the inner stream and gzip the outer one, so the body
            // is decrypted before it is decompressed.
            CipherInputStream cis = new CipherInputStream(inputStream, otaDecryptor);
            stream = new GZIPInputStream(cis);

        } else if (useEncryption && !useCompression) {
            Cipher otaDecryptor = OTADataProtector.getOTADecryptor();

            CipherInputStream cis = new CipherInputStream(inputStream, otaDecryptor);
            stream = cis;

        } else if (!useEncryption && useCompression) {
            stream = new GZIPInputStream(inputStream);

        } else { // don't use encryption or compression
            // Neither mode: the connection stream is used unchanged.
            stream = inputStream;
        }

        return stream;
    }


    private void previewFile() {
        boolean shouldBeHandledBySmartOffice;
        boolean willOpenOnExternalApplication;
        boolean isVideo;
        File destinationFile;

        // Cast to Activity because startActivityForResult and the progress dialog need one.
        Activity context = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        isCancelled = false;
        final ProgressIndicator progressIndicator = new ProgressIndicator(context);
        progressIndicator.showProgressDialog(context.getResources().getString(R.string.PREPARING_FILE_FOR_VIEW), true);

        try {

            progressIndicator.setEventListener(new ProgressIndicator.ProgressIndicatorEvents() {

                @Override
                public void onDismissed() {
                }

                @Override
                public void onCancelled() {
                    // Only records the cancellation. The check after the file is prepared decides
                    // whether anything is opened.
                    isCancelled = true;
                }
            });


            // the lowercase extension of the downloaded file
            // is used for deciding which handler should be used for displaying the file
            String extension = StringUtils.lowerCase(FilenameUtils.getExtension(mTargetFileName));

            // The in-app viewer is used only when the build enables it and the extension is one it
            // supports.
            shouldBeHandledBySmartOffice = CompilationConfiguration.shouldUseSmartOfficeViewer()
                    && IPicselViewer.isSupportedExtension(extension);

            willOpenOnExternalApplication = LocalFoldersContentsPage.decideIfExternalApplicationCanBeUsedForViewing(true,
                    IPicselViewer.isSupportedExtension(extension));
            isVideo = LocalFoldersContentsPage.isVideo(extension);

            // The in-app viewer opens the stored file itself. Every other handler gets the file
            // returned by FileProviderHelper.getTempUnencryptedFile.
            if (shouldBeHandledBySmartOffice) {
                destinationFile = mOutputFile;
            } else {
                destinationFile = FileProviderHelper.getTempUnencryptedFile(mOutputFile, false);
            }
            // Dismissed before a handler starts. The finally block dismisses it again on every
            // path.
            progressIndicator.dismiss();


            if (!isCancelled) {

                // Set to false for sharing and for the not-found case. Only the in-app viewer and
                // video branches register a processor that deletes destinationFile.
                boolean registerResult = true;
                if (shouldBeHandledBySmartOffice) {

                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromFile(destinationFile));
                    // An explicit component targets the app's own viewer activity instead of
                    // letting the system choose one.
                    it.setClassName(VirtualMachine.getVMExecutionContext().getContext(),
                            "gr.selvoro.citrongo.enterprise.client.basic.smartoffice.PicselViewer");

                    // The extras pass the viewer its policy: email and URL blocking, remote-edit
                    // settings, which features the build enables, the secure folder, the file size
                    // and copy-paste locking. Edit, save and save-as are fixed to 0 here.
                    it.putExtra("bexteml", EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail());
                    it.putExtra("bexturls", EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalURLS());
                    it.putExtra("hasLocalEmail", GlobalApplicationContext.hasLocalEmail());

                    it.putExtra("destinationPath", EditRemoteFileHelper.getDestinationPath(VirtualMachine.getVMExecutionContext().getContext()));
                    it.putExtra("editRemoteFile", EditRemoteFileHelper.getEditMode(VirtualMachine.getVMExecutionContext().getContext()));

                    it.putExtra("ENCRYPTED_FILE_SYSTEM",
                            CompilationConfiguration.useEncryptedLocalStorage());

                    it.putExtra("ENABLE_EDIT", 0);

                    it.putExtra("ENABLE_EMAIL", CompilationConfiguration.smartOfficeViewerEmailEnabled());

                    it.putExtra("ENABLE_PRINT", CompilationConfiguration.smartOfficeViewerPrintingEnabled());

                    it.putExtra("ENABLE_SAVE", 0);

                    it.putExtra("ENABLE_SAVEAS", 0);

                    it.putExtra("ENABLE_UPLOAD", CompilationConfiguration.smartOfficeViewerUploadEnabled());

                    it.putExtra("ENABLE_UPLOADAS", CompilationConfiguration.smartOfficeViewerUploadAsEnabled());

                    it.putExtra("ENABLE_PDF_EXPORT", CompilationConfiguration.smartOfficeViewerExportPDFEnabled());
                    it.putExtra("ENABLE_CLIPBOARD", CompilationConfiguration.smartOfficeViewerClipboardEnabled());


                    String secureFilesFolderPath = FileSystemLocations.getSmartOfficeSecureFolderPath();
                    it.putExtra("SECURE_FILE_LOCATION", secureFilesFolderPath);


                    it.putExtra("ENCRYPTED_FILE_SYSTEM", CompilationConfiguration.useEncryptedLocalStorage());

                    it.putExtra("FILE_SIZE", mPlainTextFileSize);
                    it.putExtra("COPY_PASTE_OUTSIDE_APPLICATION_DISABLED", SessionData.getInstance().getCopyPasteLockEnabled());

                    //pass device IMEI to Smart Office Viewer
                    it.putExtra("DEVICE_IMEI_FOR_SO", DeviceProperties.getDeviceIMEI());

                    it.putExtra("VIEW", 0);

                    context.startActivityForResult(it, PREVIEW_FILE_REQUEST_CODE);

                } else if (willOpenOnExternalApplication && !isVideo) {
                    // Handed to another app through FileProviderHelper.shareFile, and no result
                    // processor is registered.
                    FileProviderHelper.shareFile(context, destinationFile);
                    registerResult = false;
                } else if (isVideo) {
                    VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(),
                            VideoPlayer.ACTION_LOAD_VIDEO_PLAYER,
                            VideoPlayer.buildStartupParameters(
                                                           "llc_video",
                                                           destinationFile.getAbsolutePath(),
                                                           false,
                                                           0));
                } else {
                    // No handler fits: the message is shown and the prepared file is deleted at
                    // once.
                    registerResult = false;
                    LocalFoldersContentsPage.displayMatchingApplicationNotFoundMessage(null);
                    if (destinationFile != null) {
                        destinationFile.delete();
                    }
                }
                if (registerResult) {
                    final File file = destinationFile;
                    // When a result with this request code arrives, the processor deletes
                    // destinationFile. In the in-app viewer case, that is the stored download
                    // itself.
                    VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(PREVIEW_FILE_REQUEST_CODE, new ActivityResultProcessor() {
                        @Override
                        public void processActivityResult(int requestCode, int resultCode, Intent data) {
                            if (requestCode == PREVIEW_FILE_REQUEST_CODE) {
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Errors are only logged, and no exception reaches the caller.
            Timber.e(e.getMessage());
        } finally {
            progressIndicator.dismiss();
        }
    }

}
