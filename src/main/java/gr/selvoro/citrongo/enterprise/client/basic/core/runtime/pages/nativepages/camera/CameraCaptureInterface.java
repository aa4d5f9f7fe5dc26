/*
 * Copies a photo or video taken by an external camera activity into internal storage, records it
 * in the local file index, prepares a preview and reports each outcome to a
 * CameraCaptureInterfaceEventHandler. The host passes activity results to
 * processImageCaptureActivityResult or processVideoCaptureActivityResult, which post a save
 * message to one of two Handlers. Each handler checks free space and starts a worker thread to
 * copy the file; the worker posts a success or failure code back to the same handler. For images,
 * success starts a second thread that decodes a scaled, rotated bitmap and posts
 * IMAGE_START_PREVIEW; for videos, previewVideoOnInternalViewer must be called later and expects
 * _internalVideoDestination from an earlier save. The capture destinations must be set before any
 * result is processed, and the worker threads and handlers share the file fields, _previewImage
 * and previewVideoPath.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SystemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class CameraCaptureInterface {

	/**
	 * Codes for the image handler; the video codes below reuse the same integers, so each code
	 * only means something to the handler it is sent to.
	 */
	private static final int IMAGE_SAVE_ON_INTERNAL_STORAGE=0;
	private static final int IMAGE_SAVE_OK=1;
	private static final int IMAGE_SAVE_FAILED=2;
	private static final int IMAGE_SAVE_FAILED_NO_SPACE=3;
	private static final int IMAGE_START_PREVIEW=4;
	private static final int	IMAGE_FAILED_TO_PREPARE_PREVIEW=5;
	
	private static final int VIDEO_SAVE_ON_INTERNAL_STORAGE=0;
	private static final int VIDEO_SAVE_OK=1;
	private static final int VIDEO_SAVE_FAILED=2;
	private static final int	VIDEO_START_PREVIEW=3;
	private static final int VIDEO_FAILED_TO_PREPARE_PREVIEW=4;	
	
	/**
	 * Used as the Context for progress dialogs, toasts and string resources.
	 */
	private Context 		_hostActivity;
	/**
	 * When true, the saved file's absolute path is stored as the tag of the view returned by
	 * getWidgetPageView.
	 */
	private boolean 		_usedAsIrisWidget;
	/**
	 * Defaults to true. Many cleanup branches delete the original capture file only when this is
	 * false, while the temp-list methods delete only when it is true, so the flag chooses which of
	 * the two cleanup paths runs.
	 */
	private boolean			_deleteCaptureFilesOnExit=true;
	
	//applied when files are saved on internal storage
	private boolean			_saveCapturedFilesOnTemporaryFolder=false;
	
	/**
	 * Written by the preview thread just before IMAGE_START_PREVIEW is posted, and read by the
	 * image handler when that message arrives.
	 */
	private	Bitmap					_previewImage;
	/**
	 * Opened by previewVideoOnInternalViewer and closed by videoPreviewOnInternalViewCompleted;
	 * the listener is given only previewVideoPath, not this stream.
	 */
	private FileInputStream			_videoPreviewStream;
	
	//target file to save the photographed image
	private File _imageCaptureDestination;
	//target file to save the recorded video
	private File _videoCaptureDestination;
	//saveFileOnInternalStorage: target file to save the recorded video on internal storage
	private File _internalVideoDestination;
	//previewVideoOnInternalViewer: temp file to save decoded recorded video for preview
	private File _tempVideoFileForPreview;
	
	/**
	 * May be null; every callback below is guarded by a null check, so without a listener results
	 * are saved but nothing is reported.
	 */
	private CameraCaptureInterfaceEventHandler _cameraCaptureEventHandler;
	/**
	 * Each indicator is created the first time a handler or preview method needs it and then
	 * reused.
	 */
	private ProgressIndicator _imageProcessProgressIndicator;
	private ProgressIndicator _videoProcessProgressIndicator;	
	
	/**
	 * Set on the thread that opened the preview stream, just before VIDEO_START_PREVIEW is posted,
	 * and passed to startVideoPreviewOnInternalView.
	 */
	private String	previewVideoPath;
	
	//paths of temporary capture files to delete when the user goes back
	private List<String> _tempImageFilesToDeleteOnBack;
	private List<String> _tempVideoFilesToDeleteOnBack;
	
	/**
	 * The capture destinations are not set here; set them before any activity result arrives,
	 * because the result and save paths call delete() and length() on them.
	 */
	public CameraCaptureInterface(Context hostActivity,boolean usedAsIrisWidget,CameraCaptureInterfaceEventHandler eventHandler){
		_hostActivity=hostActivity;
		_usedAsIrisWidget=usedAsIrisWidget;
		_cameraCaptureEventHandler=eventHandler;
		_tempImageFilesToDeleteOnBack=new ArrayList<>();
		_tempVideoFilesToDeleteOnBack=new ArrayList<>();
	}
	public boolean willDeleteCaptureFilesOnExit(){
		return _deleteCaptureFilesOnExit;
	}
	public boolean shouldSaveCapturedFileOnTemporaryFolder(){
		return _saveCapturedFilesOnTemporaryFolder;
	}	
	public void setDeleteCaptureFilesOnExit(boolean deleteCapturefilesOnExit){
		_deleteCaptureFilesOnExit=deleteCapturefilesOnExit;
	}
	public void setSaveCaptureFilesOnTemporaryFolder(boolean saveCapturefilesOnTempFolder){
		_saveCapturedFilesOnTemporaryFolder=saveCapturefilesOnTempFolder;		
	}
	public void	setImageCaptureDestination(File imageCaptureDestination){
		_imageCaptureDestination=imageCaptureDestination;
	}
	public File	getImageCaptureDestination(){
		return _imageCaptureDestination;
	}	
	public void setVideoCaptureDestination(File videoCaptureDestination){
		_videoCaptureDestination=videoCaptureDestination;
	}
	public File	getVideoCaptureDestination(){
		return _videoCaptureDestination;
	}	
	public void addTempImageFileToDeleteOnBack(String filePath){
		_tempImageFilesToDeleteOnBack.add(filePath);
	}	
	public void addTempVideoFileToDeleteOnBack(String filePath){
		_tempVideoFilesToDeleteOnBack.add(filePath);
	}
	/**
	 * Runs only when _deleteCaptureFilesOnExit is true, and otherwise leaves both lists unchanged.
	 * It removes each listed file that still exists and then empties both lists; the result of
	 * delete() is not checked, so a failed delete is dropped from the list silently.
	 */
	public void deleteTemporaryCaptureFiles(){
		if(_deleteCaptureFilesOnExit){
			if(_tempImageFilesToDeleteOnBack.size()>0){
				for(String fileToDelete : _tempImageFilesToDeleteOnBack){
					File ftd=new File(fileToDelete);
					if(ftd.exists()){
						ftd.delete();
					}
				}
				_tempImageFilesToDeleteOnBack.clear();
			}
			if(_tempVideoFilesToDeleteOnBack.size()>0){
				for(String fileToDelete : _tempVideoFilesToDeleteOnBack){
					File ftd=new File(fileToDelete);
					if(ftd.exists()){
						ftd.delete();
					}
				}
				_tempVideoFilesToDeleteOnBack.clear();
			}			
		}
	}	
	/**
	 * Keeps only the newest recorded video. For example, [a, b, c] becomes [c] after a and b are
	 * deleted. Nothing happens unless the flag is true and at least two entries exist.
	 */
	public void	deletePreviousVideoCaptureFiles(){
		if(_deleteCaptureFilesOnExit && _tempVideoFilesToDeleteOnBack.size()>1){
			String lastEntry=_tempVideoFilesToDeleteOnBack.remove(_tempVideoFilesToDeleteOnBack.size()-1);
			for(String fileToDelete : _tempVideoFilesToDeleteOnBack){
				File ftd=new File(fileToDelete);
				if(ftd.exists()){
					ftd.delete();
				}
			}
			_tempVideoFilesToDeleteOnBack.clear();
			_tempVideoFilesToDeleteOnBack.add(lastEntry);
		}
	}
	
	/**
	 * Request code 52 is treated as the image capture result, and any other code is ignored. On
	 * cancel, the capture file is removed only when the flag is false.
	 */
	public void processImageCaptureActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 52 && resultCode == Activity.RESULT_CANCELED) {
            Timber.d("onActivityResult - user cancelled");
            if(!_deleteCaptureFilesOnExit)
                _imageCaptureDestination.delete();                    
        }
        else if(requestCode == 52 && resultCode == Activity.RESULT_OK){
			// Posting rather than calling directly runs saveFileOnInternalStorage inside the image
			// handler's handleMessage, on the handler's thread.
			_imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_SAVE_ON_INTERNAL_STORAGE);
        } 		
	}
	/**
	 * Video counterpart of the image method, keyed on request code 51.
	 */
	public void processVideoCaptureActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 51 && resultCode == Activity.RESULT_CANCELED) {
            Timber.d("onActivityResult - user cancelled");
            if(!_deleteCaptureFilesOnExit){
                _videoCaptureDestination.delete();
            }
            else{
            	// On cancel with the flag true, the first listed capture becomes the current one
            	// again. For example, [a, b] leaves only a on disk, the list becomes [a] and
            	// _videoCaptureDestination points to a.
            	if(_tempVideoFilesToDeleteOnBack.size()>0){
            		//keep file to set it as current capture file
	    			String fileToKeep=_tempVideoFilesToDeleteOnBack.remove(0);        			
	    			for(String fileToDelete : _tempVideoFilesToDeleteOnBack){
	    				File ftd=new File(fileToDelete);
	    				if(ftd.exists()){
	    					ftd.delete();
	    				}
	    			}	        			
	    			_tempVideoFilesToDeleteOnBack.clear();
	    			_tempVideoFilesToDeleteOnBack.add(fileToKeep);
	    			_videoCaptureDestination=new File(fileToKeep);
	    			Timber.d("CameraPage:processActivityResult:cancel keep capture file " +_videoCaptureDestination.getAbsolutePath());
            	}
            }
        }
        else if(requestCode == 51 && resultCode == Activity.RESULT_OK){				
			_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_SAVE_ON_INTERNAL_STORAGE);
        }		
	}	
	
	
	/**
	 * Opens a stream and sets previewVideoPath for playback, then posts VIDEO_START_PREVIEW or
	 * VIDEO_FAILED_TO_PREPARE_PREVIEW.
	 */
	public void previewVideoOnInternalViewer(){
		
		try{     			 
			if(_videoProcessProgressIndicator==null)
				_videoProcessProgressIndicator=new ProgressIndicator(_hostActivity);
			_videoPreviewStream=null;
			// Without encrypted storage, the internal copy is played as it is.
			if(!CompilationConfiguration.useEncryptedLocalStorage()){
				try{
					_videoPreviewStream=new FileInputStream(_internalVideoDestination);		
					previewVideoPath=_internalVideoDestination.getPath();
					_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_START_PREVIEW);
				}
				catch(Exception ex){
					_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_FAILED_TO_PREPARE_PREVIEW);													
				}
			}
			else{
				// With encryption and the flag false, the internal copy is decrypted on a
				// background thread into a file named by a random UUID in the store data
				// directory. The progress dialog stays up meanwhile, and the file is removed on
				// failure or by videoPreviewOnInternalViewCompleted.
				if(!_deleteCaptureFilesOnExit){
					//decrypted temp file is deleted after viewing
					_tempVideoFileForPreview=new File(FileSystemLocations.getStoreDataDirPath(),UUID.randomUUID().toString());
					// Both streams are opened on the calling thread, so a missing file reaches the
					// outer catch before any thread starts.
					final FileInputStream encryptedInFile=new FileInputStream(_internalVideoDestination);
					final FileOutputStream plainOutFile=new FileOutputStream(_tempVideoFileForPreview);
					_videoProcessProgressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.PREPARING_FILE_FOR_VIEW), false);
					Thread fileDecryptionThread=new Thread(){
						public void run() {
							try{
								FileProtector.decryptFileB(encryptedInFile, plainOutFile);
								// Both streams are closed before the decrypted file is reopened
								// for reading.
								encryptedInFile.close();
								plainOutFile.close();
								_videoPreviewStream=new FileInputStream(_tempVideoFileForPreview);
								previewVideoPath=_tempVideoFileForPreview.getPath();
								_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_START_PREVIEW);
							}
							catch(Exception ex){
								IOUtils.closeQuietly(encryptedInFile);
								IOUtils.closeQuietly(plainOutFile);
								_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_FAILED_TO_PREPARE_PREVIEW);								
								_tempVideoFileForPreview.delete();
							}
						}
					};
					fileDecryptionThread.start();				
				}
				else{
					// With the flag true, the stream reads _videoCaptureDestination directly and
					// nothing is decrypted.
					_videoPreviewStream=new FileInputStream(_videoCaptureDestination);
					previewVideoPath=_videoCaptureDestination.getPath();
					_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_START_PREVIEW);
				}
			}
		}
		catch(Exception ex){
			_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_FAILED_TO_PREPARE_PREVIEW);
			ex.printStackTrace();
		}
	}
	/**
	 * Call this after playback ends. It closes the preview stream, waits 500 ms and then deletes
	 * the decrypted temp file, but only when the flag is false, which is the same condition under
	 * which that file was created.
	 */
	public void videoPreviewOnInternalViewCompleted() throws IOException, InterruptedException{
		_videoPreviewStream.close();
        Thread.sleep(500);
        if(!_deleteCaptureFilesOnExit)
        	_tempVideoFileForPreview.delete();
	}	
	/**
	 * Built as a field initializer, so the no-arg Handler binds to the Looper of the thread that
	 * constructs this object. handleMessage and its helper methods run there, while the file work
	 * runs on new threads that post their results back. The annotation silences the lint warning
	 * about an inner Handler holding the outer instance.
	 */
	@SuppressLint("HandlerLeak")
	private Handler _imageCapturePresentingEventHandler=new Handler(){
		// Runs on the handler thread: it shows the dialog, compares the capture size with free
		// internal memory, and only then copies the file on a worker thread.
		private void saveFileOnInternalStorage() {
			if(_imageProcessProgressIndicator==null)
				_imageProcessProgressIndicator=new ProgressIndicator(_hostActivity);
			_imageProcessProgressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.SAVING_FILE_IN_LOCAL_STORAGE), false);					  
			try{
				// Measured once, before copying, and reused for the index entry.
				final long 			fileSize=_imageCaptureDestination.length();
				SystemInfo sysInfo= SystemInfo.getSystemInfo(VirtualMachine.getVMExecutionContext().getContext());
	
				// For example, a 5 MB photo with 3 MB free posts IMAGE_SAVE_FAILED_NO_SPACE and
				// nothing is copied.
				if(sysInfo.getAvailableInternalMemorySize()<fileSize)
				 {
					Timber.d("onActivityResult - there is no space left??????");
					_imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_SAVE_FAILED_NO_SPACE);
				 }  
				else{
					 Thread saveFileThread=new Thread(){
						 	public void run() {
								try{
									Timber.d("onActivityResult - copying camera image to internal storage");
									final File internalStorageSavedFile;
									// Files go to the temporary photos folder or to the photos
									// folder; the folder is created here only in the temporary
									// case.
									if(_saveCapturedFilesOnTemporaryFolder){						           					
										internalStorageSavedFile=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.TemporaryPhotos),FileSystemLocations.generateNameForImage());	
										//create temp folder if not exist
										File tmpFolder=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.TemporaryPhotos));
										if(!tmpFolder.exists())
											tmpFolder.mkdir();
									}
									else{
										internalStorageSavedFile=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Photos),FileSystemLocations.generateNameForImage());
									}
									// After the copy, the new path is recorded on the widget view,
									// if used, and in LocalFileIndexer.
									FileSystemOperations.copyFile(_imageCaptureDestination, internalStorageSavedFile, FileSystemOperations.MODE_AUTO);
									if(_usedAsIrisWidget && _cameraCaptureEventHandler!=null){
										View pageView=_cameraCaptureEventHandler.getWidgetPageView();
										pageView.setTag(internalStorageSavedFile.getAbsolutePath());
									}
									LocalFileIndexer.getInstance().saveFile(internalStorageSavedFile.getAbsolutePath(),  fileSize);
									Timber.d("onActivityResult - copying camera image to internal storage..done!");									
									// The path travels in the bundle under "savedimagepath", which
									// the IMAGE_SAVE_OK case reads back.
									Message msg=Message.obtain(_imageCapturePresentingEventHandler, IMAGE_SAVE_OK);
									Bundle dataBundle=new Bundle();
									dataBundle.putSerializable("savedimagepath", internalStorageSavedFile.getAbsolutePath());
									msg.setData(dataBundle);
									_imageCapturePresentingEventHandler.sendMessage(msg);
								}
								catch(Exception ex){
									ex.printStackTrace();
									_imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_SAVE_FAILED);
								}
						 	}
					 };
					 saveFileThread.start();				
				}
			}
			catch(Exception ex){
			    ex.printStackTrace();
			    _imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_SAVE_FAILED);
			}
		}
		// Decodes the original camera file, not the internal copy, into a bitmap sized to the
		// screen and rotated by EXIF. This runs on a new thread, and the result is posted as
		// IMAGE_START_PREVIEW or IMAGE_FAILED_TO_PREPARE_PREVIEW.
		private void createImagePreview(){
			Thread createPreviewThread=new Thread(){
				public void run() {
					try{						
						ExifInterface exif = new ExifInterface(_imageCaptureDestination.getAbsolutePath());					   
						// A missing tag counts as normal, and any orientation other than the three
						// rotations handled below leaves rotate at 0.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					    int rotate=0;
					    Timber.d("onActivityResult - checking rotation");
						switch (orientation) {											    
						    case ExifInterface.ORIENTATION_ROTATE_270:
						    	Timber.d("onActivityResult - ORIENTATION_ROTATE_270");
						    	rotate=270;
						        break;
						    case ExifInterface.ORIENTATION_ROTATE_180:
						    	Timber.d("onActivityResult - ORIENTATION_ROTATE_180");
						    	rotate=180;
						        break;
						    case ExifInterface.ORIENTATION_ROTATE_90:
								Timber.d("onActivityResult - ORIENTATION_ROTATE_90");
								rotate=90;
						        break;		
						}
						//use rotate to correctly preview a camera-portrait pictures
						final BitmapFactory.Options options = new BitmapFactory.Options();
						Timber.d("onActivityResult - screen width:" +String.valueOf(DeviceProperties.getScreenWidth())+ "px, height:" +String.valueOf(DeviceProperties.getScreenHeight())+"px");
						Timber.d("onActivityResult - screen ppi X:" +String.valueOf(DeviceProperties.getXScreenPixelsPerInch())+", Y:" +String.valueOf(DeviceProperties.getYScreenPixelsPerInch()));
						Timber.d("onActivityResult - screen density dpi:" +String.valueOf(DeviceProperties.getScreenDensity()));
												
						// Density is fixed at 1.0, so the target width equals the screen width in
						// pixels, capped at 2048.
						float deviceDensity=1.0F;
						int targetWidth=(int)(DeviceProperties.getScreenWidth()*deviceDensity);
						//preview bitmaps are limited to 2048 pixels
						if(targetWidth>2048){
							targetWidth=2048;
						}
						// This first pass decodes at one eighth size only to estimate the full
						// dimensions, which are then recovered by multiplying by 8.
						options.inSampleSize = 8;
						FileInputStream sizeIn=new FileInputStream(_imageCaptureDestination);
						Bitmap userImage;
						try{
							userImage=BitmapFactory.decodeStream(sizeIn, null,options);
						}
						finally{
							sizeIn.close();
						}
						
						// Example: a 4000x3000 photo decodes to 500x375, giving 4000. On a 1080 px
						// screen, 4000/1080 truncates to 3, and the height 3000/3 = 1000 fits
						// within 2048. A 2400x6000 image on a 1200 px screen gives 2, but 6000/2 =
						// 3000 is over 2048, so the size becomes 3.
						int originalImageWidth=userImage.getWidth()*8;
						int previewImageSampleSize=(int)((float)originalImageWidth/targetWidth);
						// An image narrower than the target gives 0, which is clamped to 1 so the
						// image decodes at full size.
						if(previewImageSampleSize==0){
							previewImageSampleSize=1;
						}
						//portrait images may have height > 2048
						int originalImageHeight=userImage.getHeight()*8;
						if(originalImageHeight/previewImageSampleSize>2048)
							previewImageSampleSize+=1;
						Timber.d("onActivityResult - resizing for gfinal image targetWidth:" +String.valueOf(targetWidth)+"px, originalImageWidth:"+String.valueOf(originalImageWidth)+"px, previewImageSampleSize:" +String.valueOf(previewImageSampleSize));
						//reopen the file to decode it at the final sample size
						FileInputStream in=new FileInputStream(_imageCaptureDestination);
						options.inSampleSize = previewImageSampleSize;
						userImage=BitmapFactory.decodeStream(in, null, options);
						Timber.d("onActivityResult - captured image size, width:" +String.valueOf(userImage.getWidth())+"px, height:" +String.valueOf(userImage.getHeight())+"px");
						in.close();
						// The Matrix rotation with filtering yields a new bitmap whose width and
						// height swap for 90 and 270 degrees.
						if(rotate!=0){
							Matrix matrix = new Matrix();
							matrix.postRotate(rotate);
							Bitmap rotatedImage= Bitmap.createBitmap(userImage, 0, 0, userImage.getWidth(), userImage.getHeight(), matrix, true);
							userImage=null;
							userImage=rotatedImage;
							_previewImage=userImage;								
						}
						else{
							_previewImage=userImage;								
						}
						
						// _previewImage is assigned before this post, so the handler always reads
						// the finished bitmap.
						_imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_START_PREVIEW);
					}
					catch(Exception ex){
						ex.printStackTrace();
						_imageCapturePresentingEventHandler.sendEmptyMessage(IMAGE_FAILED_TO_PREPARE_PREVIEW);
					}				
				}
			};
			createPreviewThread.start();
		}		
		// Dispatches on msg.what. The indicator is created here if missing, so the dismiss calls
		// never run on null.
		@Override
		public void handleMessage(Message msg) {
			Timber.d("_imageCapturePresentingEventHandler  VIDEO_SAVE_ON_INTERNAL_STORAGE running on thread:" +Thread.currentThread().getName());
			if(_imageProcessProgressIndicator==null)
				_imageProcessProgressIndicator=new ProgressIndicator(_hostActivity);
			switch(msg.what){
				case IMAGE_SAVE_ON_INTERNAL_STORAGE:
					saveFileOnInternalStorage();
					break;
				// The listener gets the internal path, then the preview starts. The dialog stays
				// up until IMAGE_START_PREVIEW or IMAGE_FAILED_TO_PREPARE_PREVIEW dismisses it.
				case IMAGE_SAVE_OK:
					String savedImagePath=msg.getData().getString("savedimagepath");
					if(_cameraCaptureEventHandler!=null)
						_cameraCaptureEventHandler.imageSavedOK(savedImagePath);
					createImagePreview();					
					break;
				// Both failure cases dismiss the dialog, show a toast and, when the flag is false,
				// delete the original capture file.
				case IMAGE_SAVE_FAILED:
			 		_imageProcessProgressIndicator.dismiss();
			 		Toast.makeText(_hostActivity, "Error saving image on internal storage.", Toast.LENGTH_LONG).show();
			 		if(!_deleteCaptureFilesOnExit)
	       	    		_imageCaptureDestination.delete();
			 		break;
				case IMAGE_SAVE_FAILED_NO_SPACE:
					_imageProcessProgressIndicator.dismiss();
					Toast.makeText(_hostActivity, "Cannot save captured image on internal storage.There is not enough space available.", Toast.LENGTH_LONG).show();
					if(!_deleteCaptureFilesOnExit)
	       	    		_imageCaptureDestination.delete();					
					break;
				// The camera file is deleted only at this point, because createImagePreview reads
				// it and must finish first.
				case IMAGE_START_PREVIEW:
					_imageProcessProgressIndicator.dismiss();	
					if(_cameraCaptureEventHandler!=null)
						_cameraCaptureEventHandler.setPreviewImage(_previewImage);
					if(!_deleteCaptureFilesOnExit)
						_imageCaptureDestination.delete();
					break;		
				// The internal copy is kept, since the save has already succeeded.
				case IMAGE_FAILED_TO_PREPARE_PREVIEW:
					_imageProcessProgressIndicator.dismiss();
					Toast.makeText(_hostActivity, "Error generating preview.The image is saved.", Toast.LENGTH_LONG).show();
				    if(!_deleteCaptureFilesOnExit)
				    		_imageCaptureDestination.delete();
				 		break;
				default:
					break;
			}					
		}
	};
	
	/**
	 * Same threading as the image handler, but there is no automatic preview step; video preview
	 * starts only when previewVideoOnInternalViewer is called.
	 */
	@SuppressLint("HandlerLeak")
	private  Handler _videoCapturePresentingEventHandler=new Handler(){
		// The no-space toast is shown directly here rather than through its own message code. On
		// success, this sets _internalVideoDestination, which previewVideoOnInternalViewer later
		// reads.
		private void saveFileOnInternalStorage() {
			if(_videoProcessProgressIndicator==null)
				_videoProcessProgressIndicator=new ProgressIndicator(_hostActivity);
			final long 			fileSize=_videoCaptureDestination.length();
			SystemInfo sysInfo= SystemInfo.getSystemInfo(VirtualMachine.getVMExecutionContext().getContext());

			if(sysInfo.getAvailableInternalMemorySize()<fileSize)
			 {
				Timber.d("onActivityResult - there is no space left??????");
				Toast.makeText(_hostActivity, "Cannot save captured video on internal storage.There is not enough space available.", Toast.LENGTH_LONG).show();
				if(!_deleteCaptureFilesOnExit)
   	    			_videoCaptureDestination.delete();					
			 }  
			else{
				// Same folder rule as for images: only the temporary videos folder is created when
				// missing.
				if(_saveCapturedFilesOnTemporaryFolder){						           					
					_internalVideoDestination=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.TemporaryVideos),FileSystemLocations.generateNameForVideo());
					//create temp folder if not exist
					File tmpFolder=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.TemporaryVideos));
					if(!tmpFolder.exists())
						tmpFolder.mkdir();
				}
				else{
					_internalVideoDestination=new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Videos),FileSystemLocations.generateNameForVideo());
				}
				 _videoProcessProgressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.SAVING_FILE_IN_LOCAL_STORAGE), false);					  					 
				 
				 // Copies the file, tags the widget view, indexes the copy using the source file's
				 // length and posts VIDEO_SAVE_OK with the path under "savedvideopath".
				 Thread encryptAndPreviewThread=new Thread(){
					 	public void run() {
							try{
								Timber.d("onActivityResult - copying camera video to internal storage");
								FileSystemOperations.copyFile(_videoCaptureDestination, _internalVideoDestination, FileSystemOperations.MODE_AUTO);
								Timber.d("onActivityResult - copying camera vide to internal storage...done");
								if(_usedAsIrisWidget && _cameraCaptureEventHandler!=null){
									View pageView=_cameraCaptureEventHandler.getWidgetPageView();
									pageView.setTag(_internalVideoDestination.getAbsolutePath());
								}
								LocalFileIndexer.getInstance().saveFile(_internalVideoDestination.getAbsolutePath(), _videoCaptureDestination.length());
								Message msg=Message.obtain(_videoCapturePresentingEventHandler, VIDEO_SAVE_OK);	
								Bundle dataBundle=new Bundle();
								dataBundle.putSerializable("savedvideopath", _internalVideoDestination.getAbsolutePath());
								msg.setData(dataBundle);
								_videoCapturePresentingEventHandler.sendMessage(msg);
							}
							catch(Exception ex){
								ex.printStackTrace();
								_videoCapturePresentingEventHandler.sendEmptyMessage(VIDEO_SAVE_FAILED);
							}
					 	}
				 };
				 encryptAndPreviewThread.start();					
			}
		}
		@Override
		public void handleMessage(Message msg) {
			
			// The indicator is created on demand so every case below can dismiss it.
			if(_videoProcessProgressIndicator==null)
				_videoProcessProgressIndicator=new ProgressIndicator(_hostActivity);
			switch(msg.what){
				case VIDEO_SAVE_ON_INTERNAL_STORAGE:
					Timber.d("_videoCapturePresentingEventHandler  VIDEO_SAVE_ON_INTERNAL_STORAGE running on thread:" +Thread.currentThread().getName());
					saveFileOnInternalStorage();
					break;
				// The thumbnail is taken from the original capture file before that file may be
				// deleted a few lines later, so this order must be kept.
				case VIDEO_SAVE_OK:
					Timber.d("_videoCapturePresentingEventHandler VIDEO_SAVE_OK running on thread:" +Thread.currentThread().getName());
					_videoProcessProgressIndicator.dismiss();
					Toast.makeText(_hostActivity, "Video saved in your Videos folder", Toast.LENGTH_LONG).show();
					Bitmap thumb= ThumbnailUtils.createVideoThumbnail(_videoCaptureDestination.getAbsolutePath(), 2);			                
					String savedVideoPath=msg.getData().getString("savedvideopath");
					if(_cameraCaptureEventHandler!=null)
						_cameraCaptureEventHandler.videoSavedOK(thumb,savedVideoPath);
					if(!_deleteCaptureFilesOnExit)
						_videoCaptureDestination.delete();
					break;
				case VIDEO_SAVE_FAILED:
					Timber.d("_videoCapturePresentingEventHandler VIDEO_SAVE_FAILED running on thread:" +Thread.currentThread().getName());
					_videoProcessProgressIndicator.dismiss();
					Toast.makeText(_hostActivity, "Error saving video on internal storage.", Toast.LENGTH_LONG).show();
					if(!_deleteCaptureFilesOnExit)
    	    				_videoCaptureDestination.delete();
					break;
				// Dismisses the dialog and forwards previewVideoPath; an exception thrown by the
				// listener becomes a toast.
				case VIDEO_START_PREVIEW:
			       try{
			    	   Timber.d("_videoCapturePresentingEventHandler VIDEO_START_PREVIEW running on thread:" +Thread.currentThread().getName());
			    	   _videoProcessProgressIndicator.dismiss();
			    	   if(_cameraCaptureEventHandler!=null){
			    		   _cameraCaptureEventHandler.startVideoPreviewOnInternalView(previewVideoPath);
			    	   }
			       }
		           catch(Exception ex){
		        	   Toast.makeText(_hostActivity, "Cannot start video preview.", Toast.LENGTH_LONG).show();
		           }
					break;									
				// Reached when a preview stream could not be opened or decrypted.
				case VIDEO_FAILED_TO_PREPARE_PREVIEW:
					Timber.d("_videoCapturePresentingEventHandler VIDEO_FAILED_TO_PREPARE_PREVIEW running on thread:" +Thread.currentThread().getName());
					_videoProcessProgressIndicator.dismiss();
					Toast.makeText(_hostActivity, "Cannot start video preview.", Toast.LENGTH_LONG).show();					
					break;					
				default:
					break;
			}					
		}
	};
	/**
	 * Implemented by the hosting page. Most calls happen on the handler thread, but
	 * getWidgetPageView is called from the save worker threads in both save paths.
	 */
	public interface	CameraCaptureInterfaceEventHandler{
		View    getWidgetPageView();									
		void	imageSavedOK(String savedImagePath);
		void	setPreviewImage(Bitmap previewImage);
		void	videoSavedOK(Bitmap thumb,String videoPath);
		void	startVideoPreviewOnInternalView(String videoFilePath);													
	}
}
