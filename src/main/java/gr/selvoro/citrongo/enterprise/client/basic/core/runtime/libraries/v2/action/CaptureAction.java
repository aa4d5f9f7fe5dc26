/*
 * Starts a device camera capture of a still image or a video for a script action, then hands the
 * saved file back to the script through a callback. execute reads the action properties and passes
 * them to cameraCapture. cameraCapture posts all UI work to the host activity's UI thread and
 * returns success at once, before anything is captured. On the UI thread it builds a
 * CameraCaptureInterface with an event handler, registers a result processor under a request code,
 * and starts the capture activity with that same code. When the capture is saved, the handler
 * sends a JSON file list to the script callback.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.camera.CameraCaptureInterface;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class CaptureAction extends Action {
    public CaptureAction(String apiName) {
        super(apiName);
    }

    @Override
    protected Response execute(Properties actionDefinition, final String callerScope, Properties pageDefinition) throws Exception {

        final String type      = actionDefinition.getProperty("type");
        final String callback  = actionDefinition.getProperty("callback");
        final String isTemp    = actionDefinition.getProperty("temp");
        final String quality   = actionDefinition.getProperty("quality");
        boolean isTempfile = false;
        int duration=0;
        try
        {
            // A missing or non-numeric duration throws here and is only logged. duration then
            // stays 0, which later means no time limit is put on the video.
            duration  = Integer.valueOf(actionDefinition.getProperty("duration"));
        }
        catch (Exception e){
            Timber.d(e, e.getMessage());
        }

        // Only "1" or "true", in any letter case, selects the temporary folder; any other value,
        // or no value, keeps the capture in the normal location.
        if(isTemp!=null&&(isTemp.equalsIgnoreCase("1")||isTemp.equalsIgnoreCase("true")))
        {
            isTempfile=true;
        }

        return cameraCapture(type, callback, callerScope, isTempfile, quality, duration);
    }

    /**
     * The returned response only reports that the capture was scheduled. The file path reaches the
     * script later, through the callback run in callerScope. No callback runs if storage is
     * unavailable, if the type is neither image nor video, or if no saved event fires.
     */
    private Response cameraCapture(final String type, String callback, final String callerScope, final boolean isTempfile, final String quality, final int duration) {
        Activity hostActivity = (Activity) (VirtualMachine.getVMExecutionContext().getContext());
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only the two saved events do any work; the view and preview hooks are left empty
                // and getWidgetPageView returns null.
                CameraCaptureInterface.CameraCaptureInterfaceEventHandler imageCaptureEventHandler = new CameraCaptureInterface.CameraCaptureInterfaceEventHandler() {
                    public View getWidgetPageView() {
                        return null;
                    }

                    public void setPreviewImage(Bitmap _previewImage) {

                    }

                    public void startVideoPreviewOnInternalView(String videoPath) {

                    }

                    public void videoSavedOK(Bitmap thumbnail, String savedVideoPath) {
                        Timber.d("video saved OK!.Now I have to execute the callback[" + callback + "]");
                        sendCaptureFileData(savedVideoPath, callback, callerScope);
                    }

                    public void imageSavedOK(String savedImagePath) {
                        Timber.d("image saved OK!.Now I have to execute the callback[" + callback + "]");
                        sendCaptureFileData(savedImagePath, callback, callerScope);
                    }

                    // Builds a one-entry file list: a file saved at a path ending in abc.jpg gives
                    // {"Files":[{"isLocal":"1","FileID":...,"FileName":"abc.jpg","FullPath":...}]}.
                    // FileID is a fixed value and FullPath comes from
                    // FileSystemOperations.stripFilePath. The parameter carries video paths too.
                    // Any failure while building or triggering is printed, and the callback is not
                    // run.
                    private void sendCaptureFileData(String savedImagePath, String callback, String callerScope) {
                        try {
                            //prepare json result
                            JSONArray itemsArray = new JSONArray();
                            JSONObject itemInJSON = new JSONObject();
                            itemInJSON.put("isLocal", "1");
                            itemInJSON.put("FileID", "16777219");
                            itemInJSON.put("FileName", FilenameUtils.getName(savedImagePath));
                            itemInJSON.put("FullPath", FileSystemOperations.stripFilePath(savedImagePath));
                            itemsArray.put(itemInJSON);

                            JSONObject fileListInJSON = new JSONObject();
                            fileListInJSON.put("Files", itemsArray);
                            String jsonResultData = fileListInJSON.toString();
                            ActionManager.triggerCallback(callerScope,ActionManager.createCallback(callback, jsonResultData));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Capture files are kept after the interface exits, and isTempfile decides whether
                // they go to the temporary folder.
                final CameraCaptureInterface cameraInterface = new CameraCaptureInterface(VirtualMachine.getVMExecutionContext().getContext(), false, imageCaptureEventHandler);
                cameraInterface.setDeleteCaptureFilesOnExit(false);
                cameraInterface.setSaveCaptureFilesOnTemporaryFolder(isTempfile);
                // Without writable external storage only a toast is shown; no capture starts and
                // no callback follows, even though the caller has already been told success.
                if (!DeviceProperties.isExternalMemoryAvailableAndWriteable()) {
                    Toast.makeText(VirtualMachine.getVMExecutionContext().getContext(),
                            "There is no SDCard or there is not enough space on SDCard", Toast.LENGTH_LONG).show();
                } else {
                    if (StringUtils.equalsIgnoreCase(type, "image")) {
                        ActivityResultProcessor imageCaptureResultProcessor = new ActivityResultProcessor() {
                            public void processActivityResult(int requestCode, int resultCode, Intent data) {
                                cameraInterface.processImageCaptureActivityResult(requestCode, resultCode, data);
                            }
                        };

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The destination is a file named by a random UUID, with no extension,
                        // directly in the external storage root, so each capture gets a new name.
                        cameraInterface.setImageCaptureDestination(new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString()));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraInterface.getImageCaptureDestination()));
                        // The image destination path is also handed to the interface's
                        // delete-on-back list.
                        cameraInterface.addTempImageFileToDeleteOnBack(cameraInterface.getImageCaptureDestination().getAbsolutePath());
                        // The processor is registered under the same code, 52, that
                        // startActivityForResult uses below, so the result returning with that
                        // code can be matched to it. Registration comes first so it is in place
                        // before the activity can return.
                        VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(52, imageCaptureResultProcessor);
                        hostActivity.startActivityForResult(intent, 52);
                    } else if (StringUtils.equalsIgnoreCase(type, "video")) {
                        ActivityResultProcessor videoCaptureResultProcessor = new ActivityResultProcessor() {
                            public void processActivityResult(int requestCode, int resultCode, Intent data) {
                                cameraInterface.processVideoCaptureActivityResult(requestCode, resultCode, data);
                            }
                        };

                        // Earlier video capture files are removed before a new destination is
                        // chosen.
                        cameraInterface.deletePreviousVideoCaptureFiles();
                        cameraInterface.setVideoCaptureDestination(new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString()));
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraInterface.getVideoCaptureDestination()));
                        // Ignoring surrounding spaces and case, low and medium both request
                        // EXTRA_VIDEO_QUALITY 0 and high requests 1. Any other value adds no
                        // quality extra.
                        if(quality!=null) {
                            if(quality.trim().equalsIgnoreCase("low"))
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            else if(quality.trim().equalsIgnoreCase("medium"))
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            else if(quality.trim().equalsIgnoreCase("high"))
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        }
                        // The duration goes into MediaStore.EXTRA_DURATION_LIMIT, which is read as
                        // seconds; 0 or a negative value adds no limit.
                        if(duration>0){
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
                        }
                        // This pairs processor and activity the same way as for images, but under
                        // request code 51, so image and video results carry different codes.
                        VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(51, videoCaptureResultProcessor);
                        hostActivity.startActivityForResult(intent, 51);
                    }
                }
            }
        });

        // Reached right after the Runnable is posted, so this success never depends on the capture
        // outcome.
        return composeResponse(true, null);
    }
}
