/*
 * Bridges gallery actions from page scripts, chosen by the action name in mAction, to the device
 * gallery: a picker activity for selecting or importing files, GalleryHelper calls for saving,
 * reading and deleting files and albums, and direct directory operations for creating and renaming
 * albums. Every handler reads its arguments from the JSON text in the scope's "options" property
 * and the script callback name from "callback". A handler returns a Response straight away. The
 * real outcome reaches the script later through ActionManager.createCallback and triggerCallback,
 * run in the caller's scope. Most handlers send the text of a JSON template after swapping its
 * @@STATUS@@ and @@ERRORMSG@@ markers for the outcome.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Intent;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.helper.GalleryHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.gallery.GalleryContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GalleryAction extends Action {

    public GalleryAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties scope, final String pCallerID, Properties parentScope) throws Exception {

        // Selecting and importing share one method, which checks mAction again to tell them apart;
        // an unrecognised action name gets a failure response and no script callback.
        switch (mAction) {
            case "system.selectGalleryFiles":
                return selectOrImportGalleryFiles(scope, pCallerID);
            case "system.importGalleryFiles":
                return selectOrImportGalleryFiles(scope, pCallerID);
            case "system.saveGalleryFile":
                return saveGalleryFile(scope, pCallerID);
            case "system.deleteGalleryFile":
                return deleteGalleryFile(scope, pCallerID);
            case "system.getGalleryFile":
                return getGalleryFile(scope, pCallerID);
            case "system.createGalleryAlbum":
                return createGalleryAlbum(scope, pCallerID);
            case "system.renameGalleryAlbum":
                return renameGalleryAlbum(scope, pCallerID);
            case "system.deleteGalleryAlbum":
                return deleteGalleryAlbum(scope, pCallerID);
            case "system.getGalleryAlbums":
                return getGalleryAlbums(scope, pCallerID);
            case "system.getGalleryAlbumFiles":
                return getGalleryAlbumFiles(scope, pCallerID);
            default:
                return composeResponse(false, "Method is not supported.");
        }
    }

    /**
     * Starts GalleryContainer as a picker configured through intent extras and returns at once;
     * the chosen items come back to the result processor registered under request code 1000, which
     * turns them into JSON and triggers the script callback.
     */
    private Response selectOrImportGalleryFiles(Properties scope, final String pCallerID) throws Exception {

        Intent mIntent = new Intent(VirtualMachine.getVMExecutionContext().getContext(), GalleryContainer.class);
        // 0: return the selected items as they are, 1: return their JSON metadata
        int actionOnSelect = 0;
        // getString throws JSONException if any of these four keys is absent, so all are required;
        // the exception leaves execute before any activity is started.
        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_type = cgoOptions.getString("type");
        String param_maxSize = cgoOptions.getString("maxSize");
        String param_selectionMode = cgoOptions.getString("selectionMode");
        String param_pageTitle = cgoOptions.getString("pageTitle");
        final String callBack = scope.getProperty("callback");

        // Picker selector: 2 images, 1 videos, 3 both
        switch (param_type) {
            case "image":
                mIntent.putExtra("picker_selector", 2);
                break;
            case "video":
                mIntent.putExtra("picker_selector", 1);
                break;
            default:
                mIntent.putExtra("picker_selector", 3);
                break;
        }

        // Any value other than "single" or "multi" sends no multi-selection extra at all.
        switch (param_selectionMode) {
            case "single":
                mIntent.putExtra("picker_multi_selection", false);
                break;
            case "multi":
                mIntent.putExtra("picker_multi_selection", true);
                break;
        }

        // In import mode the picker is told to hand back each item's JSON metadata instead of the
        // item itself.
        if (mAction.equals("system.importGalleryFiles"))
            actionOnSelect = 1;


        mIntent.putExtra("picker_action_on_select", actionOnSelect);
        mIntent.putExtra("picker_page_title", param_pageTitle);
        // Integer.valueOf needs maxSize as plain decimal text such as "5000"; anything else throws
        // NumberFormatException before the processor is registered or the picker starts.
        mIntent.putExtra("picker_size_filter", Integer.valueOf(param_maxSize));

        // actionOnSelect is reassigned above, so it is not effectively final and cannot be
        // captured by the anonymous processor; this copy can.
        final int finalActionOnSelect = actionOnSelect;
        final String mCallerScope = pCallerID;
        // Registration comes before startActivityForResult, and both use request code 1000, the
        // same code the processor checks, so the processor is in place when the picker's result is
        // routed back.
        VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(1000, new ActivityResultProcessor() {
            @Override
            public void processActivityResult(int requestCode, int resultCode, Intent data) {
                try {
                    JSONObject dataRoot = new JSONObject();
                    JSONObject objStatus = new JSONObject();
                    JSONArray dataFiles = null;

                    // resultCode is tested first, so on a cancelled pick the data intent, which
                    // may then be null, is never read.
                    if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
                        ArrayList<GalleryItem> resultArray = data.getParcelableArrayListExtra("extra_list_res");
                        if (resultArray != null && resultArray.size() > 0) {
                            dataFiles = new JSONArray();
                            for (GalleryItem item : resultArray) {
                                // Example: in import mode, if three items come back and only one
                                // has non-empty metadata, "files" holds one object; if none have
                                // metadata, the array stays empty and the error branch below runs.
                                switch (finalActionOnSelect) {
                                    case 0:
                                        dataFiles.put(GalleryContainer.buildGalleryJSONResponse(item));
                                        break;

                                    case 1:
                                        if (item.metaData != null && !item.metaData.isEmpty()) {
                                            // metaData must be JSON object text; invalid text
                                            // throws JSONException, which the catch below only
                                            // logs, so no callback fires.
                                            dataFiles.put(new JSONObject(item.metaData));
                                        }
                                        break;
                                }
                            }
                        }
                    }

                    // A cancelled picker, an empty selection and a selection with no usable
                    // entries all give status "error" with no "files" key.
                    if (dataFiles != null && dataFiles.length() > 0) {
                        objStatus.put("complete", "success");
                        objStatus.put("error", "");
                        dataRoot.put("status", objStatus);
                        dataRoot.put("files", dataFiles);
                    } else {
                        objStatus.put("complete", "error");
                        objStatus.put("error", "empty list. No files have been selected");
                        dataRoot.put("status", objStatus);
                    }

                    // Trigger the JS callback.
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString());
                    ActionManager.triggerCallback(mCallerScope, callback);

                } catch (Exception e) {
                    // An exception here is only logged, so the script callback is never triggered
                    // for that pick.
                    Timber.d(e, e.getMessage());
                }
            }
        });

        ((Activity) VirtualMachine.getVMExecutionContext().getContext()).startActivityForResult(mIntent, 1000);

        // Success here means only that the picker was launched; the selection arrives through the
        // callback.
        return composeResponse(true, null);
    }

    /**
     * Asks GalleryHelper to copy sourcePath into the gallery, optionally into one album. The
     * listener reports the saved file's JSON under "file", or an error message, to the script
     * callback.
     */
    private Response saveGalleryFile(Properties scope, String pCallerPageScope) throws Exception {

        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));

        String param_sourcePath = cgoOptions.getString("sourcePath");
        String param_overwrite = cgoOptions.getString("overwrite");
        JSONArray param_inAlbums = cgoOptions.getJSONArray("inAlbums");
        // A relative path gets a leading slash, e.g. "DCIM/a.jpg" becomes "/DCIM/a.jpg"; a path
        // that already starts with "/" is left alone.
        if (!param_sourcePath.startsWith("/")) {
            StringBuilder sRet = new StringBuilder(param_sourcePath);
            sRet.insert(0, "/");
            param_sourcePath = sRet.toString();
        }

        String param_album = "";

        final String callBack = scope.getProperty("callback");

        final String mCallerPageScope = pCallerPageScope;
        // Only the first entry of inAlbums is used; an empty array leaves the album as an empty
        // string.
        if (param_inAlbums != null && param_inAlbums.length() > 0) {
            param_album = param_inAlbums.getString(0);
        }

        // The template is shared with the listener and captured by it, so it must be final; each
        // callback re-serializes it, so fields added in onResult appear in the sent text.
        final JSONObject dataRoot = createJSONCallBackResponse();
        GalleryHelper.saveFileToGallery(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    // If adding the result fails, the catch sends the error variant instead,
                    // carrying the exception message as the error text.
                    dataRoot.put("file", result);
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "success")
                            .replace("@@ERRORMSG@@", ""));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                } catch (Exception e) {
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "error")
                            .replace("@@ERRORMSG@@", e.getMessage()));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                }
            }

            @Override
            public void onError(String error) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);
            }
        }, param_sourcePath, param_album, Boolean.valueOf(param_overwrite));

        // The returned success does not reflect the save; only the listener reports that.
        return composeResponse(true, null);
    }

    /**
     * Deletes the gallery file at the "destPath" option. A non-null string from the helper becomes
     * an immediate failure Response; otherwise a success Response is returned and the listener
     * sends a status-only callback with no file data.
     */
    private Response deleteGalleryFile(Properties scope, final String pCallerPageScope) throws Exception {


        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_destinationPath = cgoOptions.getString("destPath");

        final String callBack = scope.getProperty("callback");


        final String mCallerPageScope = pCallerPageScope;
        final JSONObject dataRoot = createJSONCallBackResponse();
        String response = GalleryHelper.deleteGalleryFile(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "success")
                        .replace("@@ERRORMSG@@", ""));
                ActionManager.triggerCallback(mCallerPageScope, callback);
            }

            @Override
            public void onError(String error) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);
            }
        }, param_destinationPath);

        if (response != null)
            return composeResponse(false, response);
        else
            return composeResponse(true, null);
    }

    /**
     * Looks up the gallery file at the "path" option. The listener puts the helper's result object
     * under "file" before filling the status markers, so the script gets the file details along
     * with "success".
     */
    private Response getGalleryFile(Properties scope, final String pCallerPageScope) throws Exception {

        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_destinationPath = cgoOptions.getString("path");
        final String callBack = scope.getProperty("callback");


        final String mCallerPageScope = pCallerPageScope;
        final JSONObject dataRoot = createJSONCallBackResponse();
        GalleryHelper.getFileFromGallery(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    dataRoot.put("file", result);
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "success")
                            .replace("@@ERRORMSG@@", ""));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                } catch (Exception e) {
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "error")
                            .replace("@@ERRORMSG@@", e.getMessage()));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                }
            }

            @Override
            public void onError(String error) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);
            }
        }, param_destinationPath);

        return composeResponse(true, null);
    }

    /**
     * Creates the album directory directly rather than through GalleryHelper. The script callback
     * fires only on success; rejected names, existing albums and mkdirs failures are reported only
     * in the returned Response.
     */
    private Response createGalleryAlbum(Properties scope, String pCallerPageScope) throws Exception {

        String response = null;
        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_albumName = cgoOptions.getString("name");
        final String callBack = scope.getProperty("callback");
        JSONObject dataRoot = createJSONCallBackResponse();

        // The album name is appended directly to the storage path, so any separators or ".." in it
        // are honoured here and must be caught by the containment check next.
        File mFile = new File(GalleryHelper.GALLERY_STORAGE_PATH + param_albumName);
        if (!isInsideGallery(mFile)) {
            response = "Unable to create album.";
        } else if (mFile.exists()) {
            response = "Album already exists.";
        } else {
            // mkdirs also creates missing parent folders, so a name such as "a/b" creates both
            // levels inside the gallery.
            if (mFile.mkdirs()) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "success")
                        .replace("@@ERRORMSG@@", ""));
                ActionManager.triggerCallback(pCallerPageScope, callback);
            } else {
                response = "Unable to create album.";
            }
        }

        if (response != null) {
            return composeResponse(false, response);

        } else {
            return composeResponse(true, null);
        }
    }

    /**
     * Renames an album folder in place. Both the old and new names must resolve inside the
     * gallery, the old folder must exist and the new one must not; only a successful rename
     * triggers the script callback, and every other case returns a failure Response.
     */
    private Response renameGalleryAlbum(Properties scope, String pCallerPageScope) throws Exception {

        String response = null;
        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_oldName = cgoOptions.getString("oldName");
        String param_newName = cgoOptions.getString("newName");
        final String callBack = scope.getProperty("callback");
        JSONObject dataRoot = createJSONCallBackResponse();

        File mFile = new File(GalleryHelper.GALLERY_STORAGE_PATH + param_oldName);
        File mFileNew = new File(GalleryHelper.GALLERY_STORAGE_PATH + param_newName);
        if (!isInsideGallery(mFile) || !isInsideGallery(mFileNew)) {
            response = "Unable to rename album.";
        } else if (!mFile.exists()) {
            response = "Album does not exists.";
        } else if (mFileNew.exists()) {
            response = "There is already an album with your new Name.";
        } else {
            if (mFile.renameTo(new File(GalleryHelper.GALLERY_STORAGE_PATH + param_newName))) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "success")
                        .replace("@@ERRORMSG@@", ""));
                ActionManager.triggerCallback(pCallerPageScope, callback);
            } else {
                response = "Unable to rename album.";

            }
        }

        if (response != null) {
            return composeResponse(false, response);

        } else {
            return composeResponse(true, null);
        }

    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator
     * appended to the base means the gallery folder itself does not count as inside, nor does a
     * sibling whose name starts with the gallery folder's name. An empty album name therefore
     * fails, and "../x" fails once it resolves outside the base. getCanonicalPath may throw
     * IOException, which propagates to the caller.
     */
    private static boolean isInsideGallery(File file) throws IOException {
        String base = new File(GalleryHelper.GALLERY_STORAGE_PATH).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Deletes the album named by the "name" option through GalleryHelper; the name is passed on
     * without the containment check used by create and rename. A non-null string from the helper
     * is an immediate failure, and the listener sends a status-only callback.
     */
    private Response deleteGalleryAlbum(Properties scope, final String pCallerPageScope) throws Exception {


        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_albumName = cgoOptions.getString("name");
        final String callBack = scope.getProperty("callback");


        final String mCallerPageScope = pCallerPageScope;
        final JSONObject dataRoot = createJSONCallBackResponse();
        String response = GalleryHelper.deleteAlbum(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "success")
                        .replace("@@ERRORMSG@@", ""));

                ActionManager.triggerCallback(mCallerPageScope, callback);
            }

            @Override
            public void onError(String error) {
                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);
            }
        }, param_albumName);

        if (response != null)
            return composeResponse(false, response);
        else
            return composeResponse(true, null);
    }

    /**
     * Lists albums matching "searchPattern". On success the helper's "albums_array" is copied into
     * the callback JSON as "albums"; if that key is missing, the JSONException branch sends
     * "error" with the exception message.
     */
    private Response getGalleryAlbums(Properties scope, final String pCallerPageScope) throws Exception {

        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        String param_searchPattern = cgoOptions.getString("searchPattern");
        final String callBack = scope.getProperty("callback");


        final String mCallerPageScope = pCallerPageScope;
        final JSONObject dataRoot = createJSONCallBackResponse();
        String response = GalleryHelper.getGalleryAlbums(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    dataRoot.put("albums", result.getJSONArray("albums_array"));
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "success")
                            .replace("@@ERRORMSG@@", ""));
                    ActionManager.triggerCallback(mCallerPageScope, callback);

                } catch (JSONException e) {
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "error")
                            .replace("@@ERRORMSG@@", e.getMessage()));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                }
            }

            @Override
            public void onError(String error) {

                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);

            }
        }, param_searchPattern);


        if (response != null)
            return composeResponse(false, response);
        else
            return composeResponse(true, null);
    }

    /**
     * Lists files matching "searchPattern" in the album given by "inAlbum". The helper's result is
     * read from its "albums_array" key and sent to the script under "files"; a missing key goes to
     * the error callback.
     */
    private Response getGalleryAlbumFiles(Properties scope, final String pCallerPageScope) throws Exception {

        JSONObject cgoOptions = new JSONObject(scope.getProperty("options"));
        final String callBack = scope.getProperty("callback");
        String param_searchPattern = cgoOptions.getString("searchPattern");
        String param_inAlbum = cgoOptions.getString("inAlbum");


        final String mCallerPageScope = pCallerPageScope;
        final JSONObject dataRoot = createJSONCallBackResponse();
        String response = GalleryHelper.getGalleryAlbumFiles(new GalleryHelper.onGalleryAction() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    dataRoot.put("files", result.getJSONArray("albums_array"));
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "success")
                            .replace("@@ERRORMSG@@", ""));
                    ActionManager.triggerCallback(mCallerPageScope, callback);

                } catch (JSONException e) {
                    String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                            .replace("@@STATUS@@", "error")
                            .replace("@@ERRORMSG@@", e.getMessage()));
                    ActionManager.triggerCallback(mCallerPageScope, callback);
                }
            }

            @Override
            public void onError(String error) {

                String callback = ActionManager.createCallback(callBack, dataRoot.toString()
                        .replace("@@STATUS@@", "error")
                        .replace("@@ERRORMSG@@", error));
                ActionManager.triggerCallback(mCallerPageScope, callback);

            }
        }, param_searchPattern, param_inAlbum);

        if (response != null)
            return composeResponse(false, response);
        else
            return composeResponse(true, null);
    }

}
