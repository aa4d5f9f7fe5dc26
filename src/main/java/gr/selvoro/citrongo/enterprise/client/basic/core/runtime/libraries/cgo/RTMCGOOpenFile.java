/*
 * Implements the cgo:openFile runtime call, which downloads a file from a URL in the background
 * and then opens, edits or imports it. withParams turns an optional mode code into a pre-download
 * and post-download action pair, starts the VM progress bar and hands the URL to a new
 * RemoteFileDownloadWorker. The worker either reuses a copy from LocalFileCache or gets a download
 * URL from CitronGoServicesProvider. It streams the body through optional decryption and gunzip
 * into a local file, with a DownloadProgress notification whose Cancel action reaches it over
 * EventBus. DownloadProgress acts on the finished file, and the result handler then runs the
 * page's JavaScript callback on the UI thread.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.receivers.NotificationBroadcastReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.SecureFileOpenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.vcf.VCFFileService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache.CachedFileInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache.LocalFileCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Two pieces of state live on the instance and are shared by every worker started from it: the
 * result handler and the edit destination path. Each call replaces the handler and each download
 * rewrites the path.
 */
public class RTMCGOOpenFile implements RunTimeMethod {

    /**
     * Process-wide flag, read and set under the RTMCGOOpenFile class lock in
     * registerCancelReceiver, so the notification-cancel receiver is registered at most once
     * however many instances and downloads exist.
     */
    private static boolean sCancelReceiverRegistered = false;

    /**
     * Written by downloadFilebackground from the source URL's query: the fileid value, or the
     * parent value when fileid contains BOX. Read by DownloadProgress.finishedDownload for
     * EditRemoteFile, which stores it through EditRemoteFileHelper.
     */
    String destinationPathForEditRemoteFile;

    /**
     * Controls the cache step before downloading. None checks the cache and opens a hit,
     * DontOpenIfExists checks it but only shows a toast on a hit, and DontCheckCache always
     * downloads and sends hash "0".
     */
    private enum PreDownloadAction {
        None,
        DontOpenIfExists,
        DontCheckCache
    }

    /**
     * Chooses what finishedDownload does with the new file. None shows a tappable completed
     * notification instead of opening it. OpenAndDelete is the only action that writes to the
     * temporary downloads folder and skips the cache and the file index.
     */
    private enum PostDownloadAction {
        None,
        Open, OpenAndDelete, DownloadAndUnzip, DownloadAndEdit, EditRemoteFile, DownloadAndAddToContacts, OpenEmlAndDelete
    }

    /**
     * Gates both the lookup in localCopyExists and the cache entry saved after a download; the
     * file index is updated either way.
     */
    private boolean _localCacheEnabled = true;

    /**
     * Returns an empty string at once; the real outcome reaches the page later through the
     * JavaScript callback in shadowParameters. Parameter 0 is the file URL; parameter 1 is a mode
     * code from "0" to "8", read only when exactly two parameters are given.
     */
    @Override
    public Object withParams(
            VirtualMachineExecutionContext context,
            DynamicLibraryDispatcher dynamicLibraryDispatcher,
            ArrayList<RunTimeMethodParameter> parameters,
            ShadowParameters shadowParameters)
            throws RunTimeMethodExecutionException {
        // A null or empty list is the only input rejected here; with three or more parameters the
        // mode code is not read and the defaults apply.
        if (parameters == null || parameters.size() == 0) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:openFile() expects 1 parameters (the URL of the file)");
        }

        // Defaults used when the mode code is absent or unrecognised: check the cache, then open
        // the file. For example "3" keeps the cache check and selects DownloadAndUnzip, while "2"
        // skips the cache and selects OpenAndDelete.
        PostDownloadAction postDownloadAction = PostDownloadAction.Open;
        PreDownloadAction preDownloadAction = PreDownloadAction.None;

        // The value is compared with each code in turn; the codes are distinct, so at most one
        // branch matches, and "1" only restates the default Open.
        if (parameters.size() == 2) {
            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "0")) {
                preDownloadAction = PreDownloadAction.DontOpenIfExists;
                postDownloadAction = PostDownloadAction.None;
            }
            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "1")) {
                postDownloadAction = PostDownloadAction.Open;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "2")) {
                preDownloadAction = PreDownloadAction.DontCheckCache;
                postDownloadAction = PostDownloadAction.OpenAndDelete;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "3")) {
                postDownloadAction = PostDownloadAction.DownloadAndUnzip;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "4")) {
                preDownloadAction = PreDownloadAction.DontCheckCache;
                postDownloadAction = PostDownloadAction.DownloadAndEdit;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "5")) {
                postDownloadAction = PostDownloadAction.EditRemoteFile;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "6")) {
                preDownloadAction = PreDownloadAction.DontCheckCache;
                postDownloadAction = PostDownloadAction.DownloadAndAddToContacts;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "7")) {
                preDownloadAction = PreDownloadAction.DontCheckCache;
                postDownloadAction = PostDownloadAction.OpenEmlAndDelete;
            }

            if (StringUtils.equalsIgnoreCase((String) parameters.get(1).getValue(context), "8")) {
                preDownloadAction = PreDownloadAction.DontCheckCache;
                postDownloadAction = PostDownloadAction.None;
            }

        }

        // Any previous handler is dropped and a new one is bound to this call's VM context and
        // callback. A worker that is already running keeps the handler it was constructed with.
        if (mFileHandler != null) {
            mFileHandler = null;
        }
        if (mFileHandler == null) {
            mFileHandler = new RemoteFileDownloadResultHandler(context, shadowParameters.PostExecutionJSRunnable);
        }
        // The handler stops this progress bar in both the completed and the error path, including
        // cancellation through onCancelled.
        context.startProgressBar();
        RemoteFileDownloadWorker worker = new RemoteFileDownloadWorker(context.getContext(), mFileHandler, preDownloadAction, postDownloadAction);
        // Each call builds a new worker, because an AsyncTask instance can be executed only once;
        // the URL value becomes params[0] in doInBackground.
        worker.execute((String) parameters.get(0).getValue(context));

        return "";
    }


    /**
     * Helper method:
     * A warning message to the user to inform about the absence of a matching application.
     */
    public void displayMatchingApplicationNotFoundMessage() {

        // The strings come from the global application context, while the message goes through the
        // current VM context's UI handler. Handler.sendMessage works from any thread, so the
        // download worker can call this method.
        try {
            VirtualMachineExecutionContext execution_context = VirtualMachine.getVMExecutionContext();
            if (execution_context != null) {
                Handler handler = execution_context.getHandlerForUiThreadEvents();
                if (handler != null) {
                    Context context = GlobalApplicationContext.getGlobalApplicationContext();
                    if (context != null) {
                        String warningTitle = context.getString(R.string.CANNOT_OPEN_FILE);
                        String warningText = context.getString(R.string.OPEN_FILE_APPLICATION_NOT_AVAILABLE);
                        // DisplayMessage on the VM's UI handler carries the warning title and text. If
                        // the VM context, the handler or the application context is null, nothing
                        // is shown, and any exception is swallowed.
                        Message msg = Message.obtain(handler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayMessage);
                        // Each string is added only when it is non-null, so the UI side can
                        // receive a bundle missing one or both keys.
                        Bundle dataBundle = new Bundle();
                        if (warningTitle != null) {
                            dataBundle.putSerializable("warningtitle", warningTitle);
                        }
                        if (warningText != null) {
                            dataBundle.putSerializable("warningtext", warningText);
                        }
                        msg.setData(dataBundle);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
        catch(Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }

    }

    //region Asynchronous handling for file downloads

    private RemoteFileDownloadResultHandler mFileHandler;

    /**
     * Contract between the worker and its result handler. The worker reports UserError when the
     * download was cancelled and ApplicationError for every other failure.
     */
    private interface RemoteFileDownloadEventHandler {
        enum RemoteFileDownloadError {CommunicationError, ApplicationError, UserError}

        void onFileDownloadCompleted(File file);
        void onFileDownloadError(RemoteFileDownloadError error);
    }

    /**
     * Called from the worker's onPostExecute or onCancelled, so it runs on the UI thread. It
     * passes the outcome to the page's JavaScript callback first and then stops the VM progress
     * bar.
     */
    private class RemoteFileDownloadResultHandler implements RemoteFileDownloadEventHandler {

        private String mPostActionJSCallback;
        private VirtualMachineExecutionContext mVirtualMachine;

        public RemoteFileDownloadResultHandler(VirtualMachineExecutionContext virtualMachine, String postActionJSCallback) {
            mVirtualMachine = virtualMachine;
            mPostActionJSCallback = postActionJSCallback;
        }

        public void onFileDownloadCompleted(File file) {
            executePostActionJSRunnable(file, true, null);
            mVirtualMachine.stopProgressBar();
        }

        public void onFileDownloadError(RemoteFileDownloadError error) {
            executePostActionJSRunnable(null, false, error);
            mVirtualMachine.stopProgressBar();
        }

        /**
         * Builds the callback arguments: the file path after FileSystemOperations.stripFilePath,
         * the success flag and a fixed message for the error kind. When a cached copy was reused
         * without a new download, mOutputFile is still null, so the page gets success with a null
         * path.
         */
        private void executePostActionJSRunnable(File file, boolean success, RemoteFileDownloadError error) {
            try {
                // A callback of zero or one character counts as absent, and nothing is sent to the
                // page.
                if (mPostActionJSCallback != null && mPostActionJSCallback.length() > 1) {
                    String downloadedFilePath = null;
                    if (file != null) {
                        downloadedFilePath = FileSystemOperations.stripFilePath(file.getAbsolutePath());
                    }
                    String errorMsg = null;
                    if (error != null) {
                        // ApplicationError and CommunicationError share one message; UserError,
                        // used for cancellation, gets its own.
                        if (error == RemoteFileDownloadError.ApplicationError) {
                            errorMsg = "Error retrieving requested file";
                        } else if (error == RemoteFileDownloadError.CommunicationError) {
                            errorMsg = "Error retrieving requested file";
                        } else if (error == RemoteFileDownloadError.UserError) {
                            errorMsg = "Download was canceled";
                        }
                    }
                    // Any exception from building or sending the callback is printed and
                    // swallowed, so the caller still goes on to stop the progress bar.
                    HttpServer.executePostDownloadJSRunnable(mPostActionJSCallback, downloadedFilePath, success, errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * AsyncTask whose single String argument is the source URL and whose result is a status
     * string, of which only "OK" means success. Notification updates, caching and the
     * post-download action all run inside doInBackground on the worker thread. Only onPreExecute,
     * onPostExecute and onCancelled run on the UI thread.
     */
    private class RemoteFileDownloadWorker extends AsyncTask<String, Integer, String> {

        /**
         * Stays null until a download URL and a file name are both known, which is why the error
         * path checks it before use.
         */
        private DownloadProgress mDownloadProgress;
        /**
         * Zero until downloadFilebackground allocates an id. onEvent matches cancel events against
         * it, and onCancelled removes the notification with it.
         */
        private int mFileDownloadNotificationId;
        private Context mContext;
        /**
         * The file being written. It is deleted when the download is cancelled or fails and passed
         * to the result handler on success.
         */
        private File mOutputFile;
        private RemoteFileDownloadEventHandler mHandler;
        private PostDownloadAction mPostDownloadAction;
        private PreDownloadAction mPreDownloadAction;
        private NotificationManager mNotificationManager;

        /**
         * This NotificationManager serves onCancelled only; DownloadProgress fetches its own from
         * the global application context.
         */
        public RemoteFileDownloadWorker(Context context, RemoteFileDownloadEventHandler handler, PreDownloadAction preDownloadAction, PostDownloadAction postDownloadAction) {
            mContext = context;
            mHandler = handler;
            mPostDownloadAction = postDownloadAction;
            mPreDownloadAction = preDownloadAction;
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * EventBus delivers BasicBusEvent here while the worker is registered, from onPreExecute
         * until onPostExecute or onCancelled. Every registered worker sees every event, so each
         * cancels only on its own notification id. For example, a Cancel tap on download 7 stops
         * worker 7, and worker 8 only logs it.
         */
        public void onEvent(BasicBusEvent event) {
            Bundle args = event.args;
            // A missing bundle yields 0, which is also the id of a worker that has not yet
            // allocated one. The separate args check stops such an event from cancelling that
            // worker.
            int notificationId = args != null ? args.getInt(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID) : 0;
            if (args != null && notificationId == mFileDownloadNotificationId) {
                // Is cancelled and onCancelled() will be called.
                cancel(true);
            }
            else {
                log("Oops! Expected id="+mFileDownloadNotificationId+", found id="+notificationId);
            }
        }

        /**
         * Returns the bare file name from a Content-Disposition header, or null when no name can
         * be taken from it. That is the case when the header is missing, splits into other than
         * two ';' parts, does not start with attachment, or has a second part that does not split
         * into exactly a name and a value on '='. For attachment; filename="report.pdf" the quotes
         * are removed, giving report.pdf.
         */
        private String extractTargetFileName(String contentDispositionHeader) {
            String fileName = null;
            if (contentDispositionHeader != null) {

                // Handles both the filename and the filename* forms, e.g.
                // "Content-disposition" : "attachment; filename*=UTF-8''filename-with-non-latin-chars.docx"
                // The UTF-8'' prefix may or may not be present; both cases are handled.
                String[] contentDispositionHeaderData = StringUtils.split(contentDispositionHeader, ';');
                if (contentDispositionHeaderData != null && contentDispositionHeaderData.length == 2 && contentDispositionHeaderData[0] != null && contentDispositionHeaderData[0].equalsIgnoreCase("attachment")) {
                    String[] fileNameData = StringUtils.split(contentDispositionHeaderData[1], '=');
                    if (fileNameData != null && fileNameData.length == 2 && fileNameData[0] != null) {
                        // Both spellings are accepted, with and without a leading space, to cover
                        // the text that follows the ';' separator.
                        if (fileNameData[0].equalsIgnoreCase("filename") || fileNameData[0].equalsIgnoreCase(" filename")) {
                            fileName = StringUtils.remove(fileNameData[1], "\"");
                        } else if (fileNameData[0].equalsIgnoreCase(" filename*") || fileNameData[0].equalsIgnoreCase("filename*")) {
                            // Quotes and the UTF-8'' prefix are removed before URLDecoder runs, so
                            // my%20report.pdf becomes my report.pdf. An
                            // UnsupportedEncodingException leaves fileName null; a malformed
                            // escape throws IllegalArgumentException, which ends in the catch
                            // block of downloadFilebackground.
                            String encodedFileName = fileNameData[1];
                            try {
                                fileName = URLDecoder.decode(StringUtils.remove(StringUtils.remove(encodedFileName, "UTF-8\'\'"), "\""), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Every accepted name goes through baseFileName, so directory parts in the header
            // value are dropped, e.g. ../docs/a.pdf becomes a.pdf.
            return fileName != null ? baseFileName(fileName) : null;
        }

        /**
         * Keeps only the last path segment and returns null for an empty name or for . and ..,
         * which name directories rather than a file.
         */
        private String baseFileName(String fileName) {
            String name = new File(fileName).getName();
            if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                return null;
            }
            return name;
        }

        /**
         * Result of the cache check: the hash to send with a later download request and whether
         * that download is still needed. The defaults, hash "0" and download required, stand
         * whenever there is no usable cached copy.
         */
        private class CachedFileStatus {
            public String hashValue;
            public boolean downloadRequired = true;

            public CachedFileStatus() {
                hashValue = "0";
            }
        }

        // If a cached copy exists, refreshes and opens it; downloadRequired is false in that case
        private CachedFileStatus localCopyExists(String fileSourceUrl) {
            // Keeps its defaults when the cache is disabled, has no entry for the URL or returns
            // no info, which makes doInBackground go on to a full download with hash "0".
            CachedFileStatus cacheStatus = new CachedFileStatus();
            if (_localCacheEnabled && LocalFileCache.getInstance().localCopyExists(fileSourceUrl)) {
                CachedFileInfo cachedFileInfo = LocalFileCache.getInstance().getLocalFileInfo(fileSourceUrl);
                if (cachedFileInfo != null) {
                    //well, let's update local file contents!
                    String refreshStatus = downloadFilebackground(fileSourceUrl, cachedFileInfo.hashValue);

                    // The refresh above runs synchronously on this worker thread before the cached
                    // copy is opened or toasted. When it returns "OK" its own post-download action
                    // has already handled the new file, so the cached copy is not opened again.
                    // downloadRequired becomes false whatever it returned.
                    cacheStatus.hashValue = cachedFileInfo.hashValue;
                    cacheStatus.downloadRequired = false;
                    if (mPreDownloadAction == PreDownloadAction.DontOpenIfExists) {
                        Handler handler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        if (handler != null) {
                            // ShowToastMessage asks the UI handler for a long toast. With
                            // DontOpenIfExists the cached copy is never opened.
                            Message msg = Message.obtain(handler, VirtualMachineExecutionContext.UIThreadHandledEvents.ShowToastMessage);
                            Bundle dataBundle = new Bundle();
                            dataBundle.putSerializable("toasttext", VirtualMachine.getVMExecutionContext().getContext().getResources().getString(R.string.FILE_IS_ALREADY_DOWNLOADED));
                            dataBundle.putSerializable("toastlengthlong", true);
                            msg.setData(dataBundle);
                            handler.sendMessage(msg);
                        }
                    } else if (!"OK".equalsIgnoreCase(refreshStatus)) {
                        // Reached only for PreDownloadAction.None when the refresh did not return
                        // OK, for example when retrieveRemoteFileInfo gave "0" or null, or the new
                        // download failed. The cached file is opened by broadcasting its stored
                        // path and content type to SecureFileOpenReceiver.
                        try {
                            Intent intent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), SecureFileOpenReceiver.class);
                            intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
                            // API level 14 and lower gets SINGLE_TOP and CLEAR_TOP, and newer
                            // levels get no flags; every open branch in finishedDownload repeats
                            // this rule.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            } else {
                                intent.setFlags(0);
                            }
                            File outputFile = new File(cachedFileInfo.targetFileName);

                            intent.setDataAndType(android.net.Uri.fromFile(outputFile), cachedFileInfo.contentType);
                            VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                        } catch (ActivityNotFoundException e) {
                            displayMatchingApplicationNotFoundMessage();
                            log("RemoteFileDownloadWorker exception:" + e.getMessage());
                        }


                    }
                }
            }
            return cacheStatus;
        }

        /**
         * Asks CitronGoServicesProvider for a download URL for the source URL and the known hash,
         * then streams that URL to a local file. Returns "OK", "SIZE-ZERO" or "NOK". Nothing is
         * downloaded when that URL is null or "0", and without a usable Content-Disposition name
         * the result is "NOK" with no notification. Called from doInBackground, or from
         * localCopyExists to refresh a cached copy.
         */
        private String downloadFilebackground(String fileSourceUrl, String hashValue) {
            Uri curUrl = Uri.parse(fileSourceUrl);
            // Either query value may be null when the URL lacks it, and that null is then what
            // finishedDownload stores for EditRemoteFile.
            destinationPathForEditRemoteFile = curUrl.getQueryParameter("fileid");
            if (destinationPathForEditRemoteFile != null && destinationPathForEditRemoteFile.contains("BOX")) {
                destinationPathForEditRemoteFile = curUrl.getQueryParameter("parent");
            }
            // A null hash is sent as "0", the same value used when no cached copy exists.
            String fileUrl = CitronGoServicesProvider.getInstance().retrieveRemoteFileInfo(fileSourceUrl, hashValue == null ? "0" : hashValue);
            String status = "NOK";
            if (fileUrl != null && !fileUrl.equalsIgnoreCase("0")) {
                InputStream rawInput = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(fileUrl);
                    URLConnection fileDownloadConnection = url.openConnection();

                    fileDownloadConnection.connect();
                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lengthOfFile = fileDownloadConnection.getContentLength();
                    String contentType = fileDownloadConnection.getContentType();

                    // Only an explicit zero length stops here. getContentLength returns -1 when
                    // the server does not report a length, and that case still downloads.
                    if (lengthOfFile == 0) {
                        status = "SIZE-ZERO";
                    } else {
                        Map<String, List<String>> responseHeaders = fileDownloadConnection.getHeaderFields();
                        log("Response headers:" + responseHeaders);
                        //we are using the content disposition content header in order to extract the actual target filename!
                        String contentDisposition = fileDownloadConnection.getHeaderField("Content-Disposition");
                        String targetFileName = extractTargetFileName(contentDisposition);
                        String fileHashValue = "0";
                        // The FHV header, when present, supplies the hash stored in the cache
                        // entry; otherwise "0" is stored, and the stored value is sent on the next
                        // refresh of this URL.
                        if (fileDownloadConnection.getHeaderFields().containsKey("FHV")) {
                            fileHashValue = fileDownloadConnection.getHeaderField("FHV");
                        }
                        // Without a file name nothing is written, the response body is never
                        // opened, and status stays "NOK".
                        if (targetFileName != null) {

                            // The content type derived from the file name replaces the server's
                            // value. The derived type is the one used for the notification, the
                            // cache entry and every open intent.
                            contentType = NativePagesResourceProvider.getMimeType(targetFileName);
                            // The id is allocated and the ongoing notification posted before any
                            // byte is read, so the Cancel action works from the start of the
                            // transfer.
                            mFileDownloadNotificationId = NotificationIdentifiersPool.allocateFileDownloadNotificationId();
                            log("Allocated notification id="+mFileDownloadNotificationId);
                            mDownloadProgress =
                                    new DownloadProgress(targetFileName, contentType, mFileDownloadNotificationId, mPostDownloadAction);

                            // this will be useful to display download percentage
                            // might be -1: server did not report the length
                            // open the stream with the input of the url connection and the
                            // output of the desired output file
                            rawInput = fileDownloadConnection.getInputStream();
                            input = prepareInputStream(rawInput);

                            //determine destination folder...
                            String destinationFolder;
                            // OpenAndDelete writes to the temporary downloads folder, and further
                            // down it is neither cached nor indexed. Every other action writes to
                            // Downloads. Both use MODE_AUTO, so the viewer reads either file alike.
                            if (mPostDownloadAction == PostDownloadAction.OpenAndDelete) {
                                destinationFolder = FileSystemLocations.getTemporaryDownloadsFolderPath();
                            } else {
                                destinationFolder = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);
                            }

                            if (mPostDownloadAction == PostDownloadAction.EditRemoteFile || mPostDownloadAction == PostDownloadAction.DownloadAndAddToContacts) {
                                // Vcards and remote files to be edited go to the Downloads folder, which is created if missing.
                                destinationFolder = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);
                                File outputFolder = new File(destinationFolder);
                                if (!outputFolder.exists()) {
                                    outputFolder.mkdirs();
                                }
                            }
                            // generateNameForFileDownload receives the full candidate path and may
                            // return a different one. mOutputFile, the cache entry, the file
                            // index and the post-download actions all use the returned path.
                            String destinationFilePath = FileSystemLocations.generateNameForFileDownload(new File(destinationFolder, targetFileName).getAbsolutePath());
                            mOutputFile = new File(destinationFilePath);
                            // The notification was posted with the header's name. From here on,
                            // progress updates and finishedDownload use the generated name, and
                            // finishedDownload rebuilds the file path from a folder plus this
                            // name.
                            mDownloadProgress.mTargetFileName = mOutputFile.getName();

                            if (mPostDownloadAction == PostDownloadAction.OpenAndDelete) {
                                output = prepareOutputStreamForTemporaryFile(mOutputFile);
                            } else {
                                output = prepareOutputStream(mOutputFile);
                            }

                            // Data is read in 4 KB blocks, and cancellation is checked after each
                            // read returns, so a cancel takes effect at most one block later.
                            byte data[] = new byte[1024 * 4];
                            long total = 0;
                            int count;
                            int progressChunk = 0;
                            int previousProgressChunk = 0;
                            while ((count = input.read(data)) != -1) {
                                // allow canceling from the notification
                                if (isCancelled()) {
                                    // The partial file is closed and deleted, and "NOK" is
                                    // returned. AsyncTask then calls onCancelled instead of
                                    // onPostExecute, so this status never reaches onPostExecute.
                                    log("Is cancelled.");
                                    output.flush();
                                    output.close();
                                    input.close();
                                    boolean isDeleted = mOutputFile.delete();
                                    log("File " + mOutputFile.getPath() + (isDeleted ? " deleted." : " could not be deleted."));
                                    return "NOK";
                                }
                                total += count;
                                // publishing the progress....
                                if (lengthOfFile > 0) {
                                    progressChunk = 5;
                                    // Progress is published in 5% steps, and only when a new step
                                    // is reached. With 200000 bytes expected, a total of 12288
                                    // gives 6%, step 1, published as 5%; 20480 gives 10%, step 2,
                                    // published as 10%. total is a long, so total * 100 does not
                                    // overflow.
                                    int currentProgressChunk = (int) (total * 100 / lengthOfFile) / progressChunk;
                                    if (currentProgressChunk > previousProgressChunk) {
                                        // Use the chunk size.
                                        previousProgressChunk = currentProgressChunk;
                                        mDownloadProgress.publishProgress(currentProgressChunk * progressChunk);
                                    }
                                }
                                output.write(data, 0, count);
                            }

                            output.flush();
                            output.close();
                            input.close();
                            if (lengthOfFile < 0) {
                                // Length was unknown: mark the download as complete.
                                mDownloadProgress.publishProgress(100);
                            }
                            if (mPostDownloadAction != PostDownloadAction.OpenAndDelete) {
                                if (_localCacheEnabled) {
                                    // The entry keyed by the source URL holds the absolute path,
                                    // the derived content type and the FHV hash, which is what
                                    // localCopyExists finds on the next request for this URL.
                                    CachedFileInfo cachedFileInfo = new CachedFileInfo();
                                    cachedFileInfo.targetFileName = mOutputFile.getAbsolutePath();
                                    cachedFileInfo.contentType = contentType;
                                    cachedFileInfo.hashValue = fileHashValue;
                                    cachedFileInfo.sourceUrl = fileSourceUrl;
                                    LocalFileCache.getInstance().saveDownloadedFile(cachedFileInfo);
                                }

                                // The index gets the number of bytes written, which is the size
                                // after any decryption or gunzip, not the reported Content-Length.
                                LocalFileIndexer.getInstance().saveFile(mOutputFile.getAbsolutePath(), total);
                            }

                            // finishedDownload runs here on the worker thread, so the file is
                            // opened or imported before onPostExecute runs the page callback.
                            mDownloadProgress.finishedDownload();
                            return "OK";
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including one while connecting, closes whatever streams exist
                    // and replaces an existing progress notification with an error notification.
                    // It also deletes the file being written and leaves status "NOK".
                    IOUtils.closeQuietly(output);
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(rawInput);
                    if (mDownloadProgress != null) {
                        mDownloadProgress.errorInDownload();
                    }
                    if (mOutputFile != null) {
                        boolean isDeleted = mOutputFile.delete();
                        log("File " + mOutputFile.getPath() + (isDeleted ? " deleted." : " could not be deleted."));
                    }
                    log("RemoteFileDownloadWorker exception : " + e.getMessage());
                    status = "NOK";
                }
            }
            return status;
        }


        /**
         * With DontCheckCache the cache is bypassed and hash "0" is sent. Otherwise a cache hit
         * reports "OK" whatever its refresh returned. A miss downloads with the hash from the
         * cache check, which is always "0" in that case.
         */
        @Override
        protected String doInBackground(String... params) {
            String status;
            if (mPreDownloadAction == PreDownloadAction.DontCheckCache) {
                status = downloadFilebackground(params[0], "0");
            } else {
                CachedFileStatus cacheStatus = localCopyExists(params[0]);
                if (!cacheStatus.downloadRequired) {
                    status = "OK";
                } else {
                    status = downloadFilebackground(params[0], cacheStatus.hashValue);
                }

            }

            return status;
        }


        private OutputStream prepareOutputStream(File outputFile) throws Exception {
            return FileSystemOperations.getOutputStream(outputFile, FileSystemOperations.MODE_AUTO);
        }

        private OutputStream prepareOutputStreamForTemporaryFile(File outputFile) throws Exception {
            return FileSystemOperations.getOutputStream(outputFile, FileSystemOperations.MODE_AUTO);
        }

        /**
         * Wraps the response stream according to ConnectivitySelector. When both settings are on,
         * bytes are decrypted with the OTA cipher first and the result is gunzipped, so the
         * server's data must be compressed before it is encrypted. GZIPInputStream reads the gzip
         * header in its constructor, so a body that is not gzip fails here with an IOException.
         */
        private InputStream prepareInputStream(InputStream inputStream) throws IOException {
            boolean useCompression = ConnectivitySelector.useDataCompression();
            boolean useEncryption = ConnectivitySelector.useOTADataEncryption();
            InputStream stream;
            if (useEncryption && useCompression) {
                Cipher otaDecryptor = OTADataProtector.getOTADecryptor();
                CipherInputStream cis = new CipherInputStream(inputStream, otaDecryptor);
                stream = new GZIPInputStream((cis));
            } else if (useEncryption && !useCompression) {
                Cipher otaDecryptor = OTADataProtector.getOTADecryptor();
                CipherInputStream cis = new CipherInputStream(inputStream, otaDecryptor);
                stream = cis;
            } else if (!useEncryption && useCompression) {
                stream = new GZIPInputStream(inputStream);
            } else {
                stream = inputStream;
            }

            return stream;
        }

        /**
         * Runs on the UI thread before doInBackground; registering here lets a Cancel tap reach
         * onEvent for the whole download.
         */
        @Override
        protected void onPreExecute() {
            log("Starting download.");
            EventBus.getDefault().register(this);
        }

        /**
         * Runs on the UI thread. Any status other than OK, including SIZE-ZERO and NOK, is
         * reported as ApplicationError. The notification has already been removed or replaced by
         * DownloadProgress on the worker thread.
         */
        @Override
        protected void onPostExecute(String result) {
            log("Download finished.");
            if (result != null && result.length() > 0 && result.equalsIgnoreCase("OK")) {
                mHandler.onFileDownloadCompleted(mOutputFile);
            } else {
                mHandler.onFileDownloadError(RemoteFileDownloadEventHandler.RemoteFileDownloadError.ApplicationError);
            }
            EventBus.getDefault().unregister(this);
        }

        @Override
        protected void onCancelled() {
            //NOTE: Called instead of onPostExecute(Object) when doInBackground(Object[]) has been canceled by calling cancel(boolean)
            log("Download cancelled.");
            mHandler.onFileDownloadError(RemoteFileDownloadEventHandler.RemoteFileDownloadError.UserError);
            // The cancel path in downloadFilebackground returns without calling finishedDownload
            // or errorInDownload, so the progress notification is removed here.
            mNotificationManager.cancel(mFileDownloadNotificationId);
            EventBus.getDefault().unregister(this);
        }


    }

    /**
     * Class representing the download progress.
     */
    private class DownloadProgress {

        /**
         * Same value as the worker's mFileDownloadNotificationId. It keys the notification, its
         * cancel PendingIntent and the ActiveNotificationsCache entry.
         */
        private int mNotificationId;
        private NotificationManager mNotificationManager;
        private Notification mNotification;
        /**
         * Overwritten by the worker with the generated file name. finishedDownload joins it to a
         * folder path to locate the file, and errorInDownload passes it to Context.deleteFile.
         */
        private String mTargetFileName;
        private String mContentType;

        private PostDownloadAction mPostDownloadAction;

        /**
         * The Cancel action of the download notification reaches the worker through this receiver
         * (it forwards to the event bus); it is registered once, when the first download shows.
         */
        private void registerCancelReceiver(Context context) {
            // The class lock makes the check and the set one step across concurrent downloads. On
            // API 33 and later the receiver is registered as not exported, so broadcasts from
            // other apps do not reach it.
            synchronized (RTMCGOOpenFile.class) {
                if (!sCancelReceiverRegistered) {
                    IntentFilter filter = new IntentFilter(NotificationBroadcastReceiver.ACTION_NOTIFICATION_RECEIVED);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(new NotificationBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.registerReceiver(new NotificationBroadcastReceiver(), filter);
                    }
                    sCancelReceiverRegistered = true;
                }
            }
        }

        /**
         * Runs on the worker thread once the file name is known. It posts an ongoing notification
         * at 0% with a Cancel action and records its id in ActiveNotificationsCache.
         */
        public DownloadProgress(String fileName, String contentType, int notificationId, PostDownloadAction postDownloadAction) {

            Context context = GlobalApplicationContext.getGlobalApplicationContext();
            mTargetFileName = fileName;
            mContentType = contentType;
            mNotificationId = notificationId;
            mPostDownloadAction = postDownloadAction;

            String ticker = context.getString(R.string.DOWNLOADING_FILE_NOTIFICATION_TEXT);

            registerCancelReceiver(context);
            Intent cancelIntent = new Intent(NotificationBroadcastReceiver.ACTION_NOTIFICATION_RECEIVED);
            // setPackage keeps the cancel broadcast inside this app, which matches the
            // not-exported receiver.
            cancelIntent.setPackage(context.getPackageName());
            cancelIntent.putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, mNotificationId);
            // The notification id is the request code, so each download gets its own
            // PendingIntent. PendingIntent matching ignores extras, so a shared request code would
            // return one intent carrying the first download's id. FLAG_ONE_SHOT lets the intent
            // fire only once.
            PendingIntent cancelPI = PendingIntent.getBroadcast(context, mNotificationId, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action cancelAction = new NotificationCompat.Action(
                    0, context.getString(R.string.CANCEL), cancelPI);

            // Tapping the body opens MainDesktop, and setOngoing keeps the notification from being
            // swiped away during the download.
            mNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setColor(NotificationUtils.getNotificationColor(context))
                    .setTicker(ticker)
                    .setContentTitle(ticker)
                    .setContentText(mTargetFileName)
                    .setProgress(100, 0, false)
                    .addAction(cancelAction)
                    .setContentIntent(
                            PendingIntent.getActivity(context, 0, new Intent(
                                    context, MainDesktop.class), PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true).build();

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mNotificationId, mNotification);
            ActiveNotificationsCache.getInstance().addNotification(mNotificationId);
        }


        /**
         * Rebuilds the whole notification under the same id with a fresh cancel PendingIntent, so
         * posting it replaces the previous one. Called at most once per 5% step, plus one final
         * 100 when the length was unknown.
         */
        public void publishProgress(int progress) {
            log("Progress: "+progress+" [Id="+mNotificationId+"]");
            Context context = GlobalApplicationContext.getGlobalApplicationContext();

            Intent cancelIntent = new Intent(NotificationBroadcastReceiver.ACTION_NOTIFICATION_RECEIVED);
            cancelIntent.setPackage(context.getPackageName());
            cancelIntent.putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, mNotificationId);
            PendingIntent cancelPI = PendingIntent.getBroadcast(context, mNotificationId, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action cancelAction = new NotificationCompat.Action(
                    0, context.getString(R.string.CANCEL), cancelPI);
            String ticker = context.getString(R.string.DOWNLOADING_FILE_NOTIFICATION_TEXT);

            mNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setColor(NotificationUtils.getNotificationColor(context))
                    .setTicker(ticker)
                    .setContentTitle(ticker)
                    .setContentText(mTargetFileName)
                    .setProgress(100, progress, false)
                    .addAction(cancelAction)
                    .setContentIntent(
                            PendingIntent.getActivity(context, 0, new Intent(
                                    context, MainDesktop.class), PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true).build();
            mNotificationManager.notify(mNotificationId, mNotification);
        }


        /**
         * Called on the worker thread after the file is written, cached and indexed. It removes
         * the progress notification and then acts on mPostDownloadAction: a completed notification
         * for None, a VCFFileService start for DownloadAndAddToContacts, and a broadcast to
         * SecureFileOpenReceiver for the others. Every action except OpenAndDelete looks for the
         * file in the Downloads folder under mTargetFileName.
         */
        public void finishedDownload() {
            mNotificationManager.cancel(mNotificationId);
            ActiveNotificationsCache.getInstance().removeNotification(mNotificationId);
            Context context = GlobalApplicationContext.getGlobalApplicationContext();

            if (mPostDownloadAction == PostDownloadAction.None) {
                Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                intent.setAction(context.getString(R.string.intent_open_private_file_for_view));
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.setFlags(0);
                }
                File downloadedFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);
                intent.setDataAndType(android.net.Uri.fromFile(downloadedFile), mContentType);

                // Request code 0 is shared, but intents with different data do not match, so each
                // downloaded file gets its own tap target. The broadcast is sent only when the
                // user taps this auto-cancelling notification.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                String ticker = context.getString(R.string.FILE_DOWNLOADED_NOTIFICATION_TEXT);
                mNotification = new NotificationCompat.Builder(context)
                        .setAutoCancel(true)
                        .setColor(NotificationUtils.getNotificationColor(context))
                        .setSmallIcon(
                                android.R.drawable.stat_sys_download_done)
                        .setProgress(0, 0, false).setTicker(ticker).setContentTitle(ticker).setContentText(mTargetFileName).setContentIntent(pIntent).build();

                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(mNotificationId, mNotification);
            } else if (mPostDownloadAction == PostDownloadAction.Open) {
                try {
                    Intent intent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), SecureFileOpenReceiver.class);
                    intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent.setFlags(0);
                    }
                    File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);

                    intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);
                    VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    displayMatchingApplicationNotFoundMessage();
                    log("RemoteFileDownloadWorker exception:" + e.getMessage());
                }

            } else if (mPostDownloadAction == PostDownloadAction.OpenAndDelete) {
                // Uses the temporary folder and the temporary-view action, matching where the
                // worker wrote OpenAndDelete files.
                try {
                    Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                    intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_temporary_file_for_view));
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent.setFlags(0);
                    }
                    File outputFile = new File(FileSystemLocations.getTemporaryDownloadsFolderPath(), mTargetFileName);
                    intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);
                    VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    displayMatchingApplicationNotFoundMessage();
                    log("RemoteFileDownloadWorker exception:" + e.getMessage());
                }

            } else if (mPostDownloadAction == PostDownloadAction.DownloadAndUnzip) {

                try {
                    Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                    intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent.setFlags(0);
                    }
                    File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);
                    intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);
                    VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    displayMatchingApplicationNotFoundMessage();
                    log("RemoteFileDownloadWorker exception:" + e.getMessage());
                }

            } else if (mPostDownloadAction == PostDownloadAction.DownloadAndEdit) {

                try {
                    Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                    intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
                    // canEdit is set, yet edit mode is cleared in EditRemoteFileHelper and the
                    // private-view action is used, unlike EditRemoteFile's upload action.
                    intent.putExtra("canEdit", true);

                    EditRemoteFileHelper.setEditMode(context, false);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent.setFlags(0);
                    }
                    File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);

                    intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);

                    VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    displayMatchingApplicationNotFoundMessage();
                    log("RemoteFileDownloadWorker exception:" + e.getMessage());
                }

            } else if (mPostDownloadAction == PostDownloadAction.EditRemoteFile) {

                try {
                    Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                    intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_edit_temporary_file_for_upload));
                    intent.putExtra("canEdit", true);

                    // Edit mode and the destination taken from the source URL's query are stored
                    // in EditRemoteFileHelper before the upload-edit broadcast is sent.
                    EditRemoteFileHelper.setEditMode(context, true);
                    EditRemoteFileHelper.setDestinationPath(context, destinationPathForEditRemoteFile);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent.setFlags(0);
                    }
                    File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);

                    intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);

                    VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    displayMatchingApplicationNotFoundMessage();
                    log("RemoteFileDownloadWorker exception:" + e.getMessage());
                }

            } else if(mPostDownloadAction == PostDownloadAction.DownloadAndAddToContacts) {
                 try {
                    // The VCF service gets the Downloads folder and the file name as two separate
                    // extras rather than one file URI.
                    Intent intentvcf = new Intent(context, VCFFileService.class);
                    intentvcf.putExtra("_vcfpath", FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));
                    intentvcf.putExtra("_vcfFileName", mTargetFileName);
                    VirtualMachine.getVMExecutionContext().getContext().startService(intentvcf);
                 } catch (ActivityNotFoundException e) {
                     displayMatchingApplicationNotFoundMessage();
                     log("RemoteFileDownloadWorker exception:" + e.getMessage());
                 }

            } else if(mPostDownloadAction == PostDownloadAction.OpenEmlAndDelete) {
                 try {
                     Intent intent = new Intent(context, SecureFileOpenReceiver.class);
                     intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
                     if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                         intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     } else {
                         intent.setFlags(0);
                     }
                     File outputFile = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), mTargetFileName);
                     intent.setDataAndType(android.net.Uri.fromFile(outputFile), mContentType);
                     VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
                 } catch (ActivityNotFoundException e) {
                     displayMatchingApplicationNotFoundMessage();
                     log("RemoteFileDownloadWorker exception:" + e.getMessage());
                 }


            }
        }

        /**
         * Called from the worker's catch block once the progress notification exists. It removes
         * that notification and tries Context.deleteFile on the name, which targets the app's
         * private files directory, separate from mOutputFile deleted by the caller. It then posts
         * an auto-cancelling error notification under the same id and records that id again.
         */
        public void errorInDownload() {
            mNotificationManager.cancel(mNotificationId);
            ActiveNotificationsCache.getInstance().removeNotification(mNotificationId);

            Context context = GlobalApplicationContext.getGlobalApplicationContext();
            try {
                context.deleteFile(mTargetFileName);
            } catch (Exception e) {
                if (CompilationConfiguration.isLoggingEnabled()) {
                    e.printStackTrace();
                }
            }

            String ticker = context.getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT);
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mNotification = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setColor(NotificationUtils.getNotificationColor(context))
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download_done)
                    .setProgress(0, 0, false).setTicker(ticker).setContentTitle(ticker).setContentText(mTargetFileName).setContentIntent(pIntent).build();

            mNotificationManager.notify(mNotificationId, mNotification);
            ActiveNotificationsCache.getInstance().addNotification(mNotificationId);
        }
    }
    //endregion

    void log(String message) {
        // Every message goes to Timber at debug level with the [CGO:OpenFile] prefix.
        Timber.d("[CGO:OpenFile] " + message);
    }
}
