/*
 * Builds either a full camera capture page or a compact picker widget, then launches the system
 * camera through intents for photos or videos. Each capture file gets a random name in the app's
 * external files directory and is handed to the camera app as a content URI. Results come back
 * through processors registered with the VM execution context under request code 52 for images and
 * 51 for videos. These forward to CameraCaptureInterface, which calls this page back to update the
 * preview. createView must run before any click or callback, since it sets the activity, the view
 * and the capture interface.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SystemInfo;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Camera page. Provides all UI for image/video capturing.
 */
public class CameraPage extends NativeApplicationPage implements CameraCaptureInterface.CameraCaptureInterfaceEventHandler {
	// UI components
	private ImageView _imagePreviewBox;
	private VideoView _videoPreviewBox;
	private ImageView _imageOverlay;
    private RelativeLayout _imagePreviewGroup;
    // Flag state
    private boolean _usedAsIrisWidget = false;
    
    // Image capture result processor
    final ActivityResultProcessor _imageCaptureResultProcessor = new ActivityResultProcessor() {
		
		// The processor reads _cameraInterface only when it is invoked, so it works even though it
		// is created before createView assigns that field.
		@Override
		public void processActivityResult(int requestCode, int resultCode, Intent data) {
			_cameraInterface.processImageCaptureActivityResult(requestCode, resultCode, data);
		}
		
	};
	// Camera capture interface
	private CameraCaptureInterface _cameraInterface;
    
	// Image capturing button click listener.
	View.OnClickListener _imageCaptureClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The destination lives in external storage, so the camera is not started when that
			// storage cannot be written.
			if(!DeviceProperties.isExternalMemoryAvailableAndWriteable()){
				Toast.makeText(_hostActivity, "There is no SDCard or there is not enough space on SDCard", Toast.LENGTH_LONG).show();
			}
			else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The destination is stored on the interface before the URI is built, because the
				// result handler reads the same file back through getImageCaptureDestination. A
				// random UUID name with no extension keeps each capture from overwriting an
				// earlier one.
				_cameraInterface.setImageCaptureDestination(new File(_hostActivity.getExternalFilesDir(null), UUID.randomUUID().toString()));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri(_cameraInterface.getImageCaptureDestination()));
				// Without these grants the camera app could not write to the content URI returned
				// by captureUri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The file is registered as temporary as soon as it is chosen, so backing out of
				// the page removes it even if the capture is never used.
				_cameraInterface.addTempImageFileToDeleteOnBack(_cameraInterface.getImageCaptureDestination().getAbsolutePath());
				// The processor must be registered under the same code passed to
				// startActivityForResult, 52 here, or the result is not routed to the image
				// handler.
				VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(52, _imageCaptureResultProcessor);
				_hostActivity.startActivityForResult(intent, 52);				
			}
		
			
          
		}
    	
    };
    
    
	
	final ActivityResultProcessor _videoCaptureResultProcessor = new ActivityResultProcessor() {
		
		@Override
		public void processActivityResult(int requestCode, int resultCode, Intent data) {
			_cameraInterface.processVideoCaptureActivityResult(requestCode, resultCode, data);	
		}
	};
    
    
    /**
     * The capture file as a content URI of the app's file provider; the platform refuses file URIs
     * handed to another app.
     */
    private Uri captureUri(File captureFile) {
        // The authority is the package name plus ".fileprovider", so a provider with that
        // authority must cover the external files directory.
        return FileProvider.getUriForFile(_hostActivity, _hostActivity.getPackageName() + ".fileprovider", captureFile);
    }

    private View.OnClickListener _videoCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The threshold is 25 * 1024 * 1024 = 26,214,400 bytes. It is compared with
        	// SystemInfo's available storage, not with the external memory check used for photos.
        	long minimumRequiresSpaceForVideo = 25 * 1024 * 1024; 
        	
        	
           	SystemInfo systemInfo = SystemInfo.getSystemInfo(VirtualMachine.getVMExecutionContext().getContext());
   	     	long remainingMemory = systemInfo.getAvailableStorage();
   	     	
   	     
        	if(remainingMemory < minimumRequiresSpaceForVideo){
    			
   	     		Toast.makeText(_hostActivity, "There is no SDCard or there is not enough space on SDCard", Toast.LENGTH_LONG).show();
    		}
    		else {
			
				// Unlike the photo path, earlier video capture files are deleted before a new
				// destination is chosen.
				_cameraInterface.deletePreviousVideoCaptureFiles();
				_cameraInterface.setVideoCaptureDestination(new File(_hostActivity.getExternalFilesDir(null), UUID.randomUUID().toString() ));
				_cameraInterface.addTempVideoFileToDeleteOnBack(_cameraInterface.getVideoCaptureDestination().getAbsolutePath());
            
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri(_cameraInterface.getVideoCaptureDestination()));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// A value of 1 asks the camera app for high quality, while 0 would ask for low
				// quality.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// High quality video capture
	
				// Code 51 keeps video results apart from image results, which use 52.
				VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(51, _videoCaptureResultProcessor);
				_hostActivity.startActivityForResult(intent, 51);
    		}
				
		
        }
    };
    
    
    private View.OnClickListener _openGalleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try{
        		// Any failure while opening the local folders page is only logged at debug level,
        		// so the camera page stays on screen.
        		LocalFoldersContentsPage localStoragePage = new LocalFoldersContentsPage("localfolderspage", true, false, SharedFoldersMainPage.SelectionMode.None, null);
		    	localStoragePage.createView(_hostActivity, null, _vm);
		    	_vm.displayPage(localStoragePage);
        	}catch(Exception e){
        		Timber.d("open gallery from camera :" + e.getMessage());
        	}
        }
    };
   
    
    private View.OnClickListener _videoPreviewBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	_cameraInterface.previewVideoOnInternalViewer();
        }
        
    };

	
    /**
     * Only the mode flag is stored here; all UI and the capture interface are created later in
     * createView.
     */
    public CameraPage(String pageId, boolean usedAsIrisWidget) {
    	super(pageId);
	    _usedAsIrisWidget = usedAsIrisWidget; 
    }
    
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch bunch)
    {
    }
    
    @Override
    public boolean backPressed()
	{
    	// Temporary capture files are removed before the base class handles the back press, so
    	// captures the user abandoned do not remain on storage.
    	deleteTemporaryCaptureFiles();
    	return super.backPressed();
	}
    private void deleteTemporaryCaptureFiles(){
        
        _cameraInterface.deleteTemporaryCaptureFiles();
    }

    /**
     * Compose the Camera capture page (inflate XML)
     */
    @Override
    public void createView(Activity currentActivity, String description, VirtualMachineExecutionContext vmInstance) throws JSONException, Exception 
    {
        // Store the VM's data inside this class
        _hostActivity = currentActivity;
        _vm = vmInstance;        
        
        setTitle(_hostActivity.getString(R.string.CAMERA_CAPTURE_MAIN_PAGE_TITLE));
		
		// Get the view associated with this page and plug it to the layout return parameter
        LayoutInflater inflater = currentActivity.getLayoutInflater();
		
		// Both layouts must contain the view ids looked up in prepareView; only the full page
		// needs the gallery button.
		if(!_usedAsIrisWidget)
            _pageView = inflater.inflate(R.layout.native_page_camera_capture, null);// Full camera capture page layout
        else 
            _pageView = inflater.inflate(R.layout.primitive_camerapicker_control, null);// Camera picker widget layout
        
        _pageView.setBackgroundColor(Color.TRANSPARENT);
        // prepareView relies on _pageView, so the layout must be inflated first.
        prepareView();
        
        // Add camera interface handler
        _cameraInterface = new CameraCaptureInterface(_hostActivity, _usedAsIrisWidget, this);
    

    }
    
    private void prepareView() {
    	// Get UI components
        ImageButton photoCaptureButton = (ImageButton)_pageView.findViewById(R.id.imagecapture);
        // The click listeners bound below use _cameraInterface, so the interface must exist before
        // the view can receive clicks.
        ImageButton videoCaptureButton = (ImageButton)_pageView.findViewById(R.id.videocapture);
        
        _imagePreviewBox = (ImageView)_pageView.findViewById(R.id.imagepreviewbox);
        _videoPreviewBox = (VideoView)_pageView.findViewById(R.id.videopreviewbox);
        _imageOverlay = (ImageView)_pageView.findViewById(R.id.overlayImage);
        _imagePreviewGroup = (RelativeLayout)_pageView.findViewById(R.id.imagepreviewgroup);
        
        // Bind click listeners
        photoCaptureButton.setOnClickListener(_imageCaptureClickListener);
        videoCaptureButton.setOnClickListener(_videoCaptureClickListener);
        // Configure components
        if(!_usedAsIrisWidget) {
            ImageButton galleryViewButton = (ImageButton)_pageView.findViewById(R.id.gotoimagegallerybutton);
            galleryViewButton.setOnClickListener(_openGalleryClickListener);
        }
    }
    


    @Override
    public void refresh() {
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        return null;
    }
	
    @Override
	public void cleanUpIfPossible() {
		// In full page mode the files are left alone here and are removed by backPressed instead.
		if (_usedAsIrisWidget) {
	 		deleteTemporaryCaptureFiles();
		}
	}

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onReturnToPage() {
    }

    @Override
    public View getWidgetPageView() {
        return null;
    }

	
	// ********************************** //
	// Camera Capture Interface Methods //
	// ********************************** //
	@Override
	public void imageSavedOK(final String savedImagePath){
        // The click listener is cleared so that tapping a photo does not start the video viewer
        // that an earlier video capture may have set.
        _imagePreviewGroup.setVisibility(View.VISIBLE);
    	_imagePreviewBox.setVisibility(View.VISIBLE);
        _videoPreviewBox.setVisibility(View.GONE);
        _imagePreviewBox.setOnClickListener(null);
        _imageOverlay.setVisibility(View.GONE);

	}

	@Override
	public void setPreviewImage(Bitmap previewImage){
		// Only the bitmap is replaced; visibility is handled by imageSavedOK and videoSavedOK.
		_imagePreviewBox.setImageBitmap(previewImage);
	}

	
	@Override
	public void videoSavedOK(Bitmap thumbnail, final String savedVideoPath){
        // A video is shown as a thumbnail in the image view with the overlay on top, and the
        // VideoView itself stays hidden.
        _videoPreviewBox.setVisibility(View.GONE);
        _imagePreviewGroup.setVisibility(View.VISIBLE);
        _imagePreviewBox.setImageBitmap(thumbnail);
        _imagePreviewBox.setVisibility(View.VISIBLE);
        _imageOverlay.setVisibility(View.VISIBLE);
        
        // Tapping the thumbnail asks the capture interface to preview the video, which calls back
        // startVideoPreviewOnInternalView.
        _imagePreviewBox.setOnClickListener(_videoPreviewBoxClickListener);
	}
	
	@Override
	public void startVideoPreviewOnInternalView(String videoPath){
		// The saved video path is handed to VideoPlayer with startup parameters built under the
		// "cam_video" id.
		VideoPlayer.sendActionToPlayer(_hostActivity, 200, VideoPlayer.buildStartupParameters("cam_video",videoPath,false,0));
	}

}
