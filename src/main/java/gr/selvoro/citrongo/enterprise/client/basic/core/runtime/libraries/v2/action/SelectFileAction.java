/*
 * Handles a script action that opens a native file browser page and returns the files the user
 * picks to a named callback as JSON. execute reads type, callback and multiple, and selectFile
 * posts the work to the UI thread and returns a success response at once. On the UI thread a
 * Handler is built that adds one JSON entry per message with what 2 to an array. The chosen page
 * receives that Handler and reports each selection to it. Each selection restarts a 350 ms timer,
 * and when the timer fires with no newer selection, the whole array is sent to the callback.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class SelectFileAction extends Action {

    public SelectFileAction(final String action) {
        super(action);
    }

    @Override
    protected Response execute(final Properties parameters, final String scope, final Properties moreParams) throws Exception {
        final String locationType = parameters.getProperty("type");
        final String callback = parameters.getProperty("callback");
        final String multiple = parameters.getProperty("multiple");

        return selectFile(locationType, callback, multiple, scope);
    }

    @SuppressLint("HandlerLeak")
    private Response selectFile(final String locationType, final String callback, final String multipleFiles, final String callerScope) {
        // Multi-selection is on only when multiple is "1" or "true", ignoring case; null or any
        // other value keeps single selection.
        final boolean singleSelection = multipleFiles == null || !(multipleFiles.equalsIgnoreCase("1") || multipleFiles.equalsIgnoreCase("true"));

        final VirtualMachineExecutionContext vm = VirtualMachine.getVMExecutionContext();
        // The VM execution context must hold an Activity, or this cast throws before anything is
        // posted.
        final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        hostActivity.runOnUiThread(new Runnable() {

            private Handler selectFileHandler;

            @Override
            public void run() {
                try {
                    // Creating the Handler inside run binds it to the UI thread's Looper, so every
                    // message, including the delayed flush, is handled on that thread.
                    selectFileHandler = new Handler() {

                        // Quiet period in milliseconds after the last selection before the
                        // collected list is sent.
                        private static final long IDLE_TIME_BEFORE_RETURN_FILE_LIST = 350;
                        // Message code for the flush. It differs from 2, the code of a
                        // single-selection message, so the two branches below never overlap.
                        private static final int RETURN_FILE_LIST_TO_WEB_APP = 0x0801;
                        // The array lives as long as the Handler and is not emptied after sending,
                        // so each flush sends every entry collected so far.
                        private JSONArray itemsArray;

                        {
                            itemsArray = new JSONArray();
                        }

                        // A path counts as local only if it starts with "/data/" and also contains
                        // the app's internal storage root path.
                        private boolean isLocalFile(final String filePath) {
                            return StringUtils.startsWith(filePath, "/data/") &&
                                    StringUtils.contains(filePath, FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
                        }

                        @Override
                        public void handleMessage(final Message msg) {
                            // Messages with what 2 carry one selected file in their data Bundle,
                            // under the keys fileid, filename and filesize.
                            if (msg.what == 2) {
                                removeMessages(RETURN_FILE_LIST_TO_WEB_APP); // Remove any occurrences of this message from the queue (if no file is selected within a small amount of time we return the selected files back to APP.
                                // Together with the removal above, this debounces: with picks 100
                                // ms apart, only one flush runs, 350 ms after the last pick.
                                sendEmptyMessageDelayed(RETURN_FILE_LIST_TO_WEB_APP, IDLE_TIME_BEFORE_RETURN_FILE_LIST);

                                // File selected
                                final String fileId = msg.getData().getString("fileid");
                                final String fileName = msg.getData().getString("filename");
                                final String filesize = msg.getData().getString("filesize");

                                Timber.d(String.format("On thread %s received selected file fileId=[%s],fileName=[%s],filesize=[%s]", Thread.currentThread().getName(), fileId, fileName, filesize));

                                // All three values must be non-null and non-empty, though filesize
                                // is not stored. On failure a toast is shown and nothing is added,
                                // but the timer was already restarted, so a flush still follows.
                                if (((fileId != null) && (fileId.length() > 0)) && ((fileName != null) && (fileName.length() > 0)) && (filesize != null) && (filesize.length() > 0)) {
                                    // Create selected file object
                                    try {
                                        final JSONObject item = new JSONObject();
                                        // isLocal is stored as the string "1" or "0", not a JSON
                                        // boolean.
                                        item.put("isLocal", isLocalFile(fileId) ? "1" : "0");
                                        item.put("FileID", fileId);
                                        item.put("FileName", fileName);

                                        // In case the stripped path is null or blank
                                        // we fall back to the file id itself
                                        String fullpath = FileSystemOperations.stripFilePath(fileId);
                                        // In the fallback, each backslash in the file id becomes a
                                        // backslash followed by a slash.
                                        if ((fullpath == null) || (fullpath.trim().equalsIgnoreCase(""))) fullpath = fileId.replace("\\", "\\/");
                                        item.put("FullPath", fullpath);

                                        // Add file item to selected items array
                                        itemsArray.put(item);
                                    } catch (final Exception e) {
                                        // If building one entry fails, it is logged and skipped,
                                        // and earlier entries stay in the array.
                                        Timber.d(e, e.getMessage());
                                    }
                                } else {
                                    // Couldn't extract what was selected
                                    Toast.makeText(hostActivity, "File selection failed", Toast.LENGTH_LONG).show();
                                }
                            } else if (msg.what == RETURN_FILE_LIST_TO_WEB_APP) {
                                Timber.d(String.format("On thread %s we send all selected files back to app", Thread.currentThread().getName()));
                                // This default is sent if building the JSON fails; an empty array
                                // produces the same text anyway.
                                String resultData = "{\"Files\":[]}";
                                // Send the array of all selected files back to web application
                                try {
                                    final JSONObject files = new JSONObject();
                                    files.put("Files", itemsArray);
                                    resultData = files.toString();
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }

                                // Fires on the UI thread, once per flush, with the whole array
                                // under the key Files.
                                ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, resultData));
                            }
                        }

                    };

                    // The local page is used when type is "local", and also for a standalone build
                    // whatever type says.
                    if (StringUtils.equalsIgnoreCase(locationType, "local") || CompilationConfiguration.getInstance().isStandalone()) {

                        // The page gets the Handler so that its selections arrive as what 2
                        // messages.
                        final LocalFoldersContentsPage localStoragePage = new LocalFoldersContentsPage("localfolderspage", true, false, SharedFoldersMainPage.SelectionMode.Attach, selectFileHandler);

                        localStoragePage.setSingleSelectionMode(singleSelection);
                        // After selection, the page returns to the page registered for the
                        // caller's scope.
                        localStoragePage.setOnFolderSelectionReturnPage(ActionManager.getCallerScope(callerScope));

                        localStoragePage.createView(hostActivity, null, vm);
                        vm.displayPage(localStoragePage);
                    } else {
                        // "any" shows the combined files and folders page and "remote" only shared
                        // folders. For any other type no page is shown, the Handler receives
                        // nothing and no callback ever fires, yet success is returned.
                        if (StringUtils.equalsIgnoreCase(locationType, "any")) {

                            final FilesAndFoldersMainPage attachmentSelectionPage = new FilesAndFoldersMainPage("sharedfolderspage", SharedFoldersMainPage.SelectionMode.Attach, selectFileHandler);

                            attachmentSelectionPage.enableSingleSelectionMode(singleSelection);
                            attachmentSelectionPage.createView(hostActivity, null, vm);
                            attachmentSelectionPage.setOnFolderSelectionReturnPage(ActionManager.getCallerScope(callerScope));
                            vm.displayPage(attachmentSelectionPage);
                        } else if (StringUtils.equalsIgnoreCase(locationType, "remote")) {

                            final SharedFoldersMainPage attachmentSelectionPage = new SharedFoldersMainPage("attachmentselection", SharedFoldersMainPage.SelectionMode.Attach, selectFileHandler);
                            attachmentSelectionPage.setOnFolderSelectionReturnPage(ActionManager.getCallerScope(callerScope));
                            attachmentSelectionPage.enableSingleSelectionMode(singleSelection);
                            attachmentSelectionPage.createView(hostActivity, null, vm);
                            vm.displayPage(attachmentSelectionPage);
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Success only means the page was queued; the file list arrives later through the
        // callback.
        return composeResponse(true, null);
    }

}
