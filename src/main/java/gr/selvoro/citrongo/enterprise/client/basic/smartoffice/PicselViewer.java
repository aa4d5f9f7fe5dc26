/*
 * Hosts the TGV document viewer in an Android activity and connects it to in-app email, browsing,
 * image picking and remote-file upload. onCreate sets a secure window, shows a splash view and
 * registers three listeners. PicselViewerConfig fills in buffer sizes, paths and feature switches
 * when the config is ready. PicselViewerRequest answers engine requests, and PicselViewerAppEvent
 * handles lifecycle, link and error events. onViewReady reads the launch intent's options and
 * starts the engine with or without a document; requests that need another activity park
 * themselves in the shared event field until onActivityResult answers them, and doCleanUp tears
 * everything down when the activity finishes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrofen.tgv.TGVBase;
import com.valrofen.tgv.app.common.RequestExcelCellEditDialog;
import com.valrofen.tgv.app.common.RequestStringDialog;
import com.valrofen.tgv.lib.TGVCommandResult;
import com.valrofen.tgv.lib.TGVError;
import com.valrofen.tgv.lib.TGVExternalStorage;
import com.valrofen.tgv.lib.TGVFile;
import com.valrofen.tgv.lib.TGVKey;
import com.valrofen.tgv.lib.TGVSecureFSRegister;
import com.valrofen.tgv.lib.app.TGVAppDocumentLoadedEvent;
import com.valrofen.tgv.lib.app.TGVAppEventAdapter;
import com.valrofen.tgv.lib.app.TGVAppEventListener;
import com.valrofen.tgv.lib.app.TGVAppInitFailedEvent;
import com.valrofen.tgv.lib.app.TGVAppLoadFlags;
import com.valrofen.tgv.lib.app.TGVAppRequestShutdownEvent;
import com.valrofen.tgv.lib.app.TGVAppShutdownType;
import com.valrofen.tgv.lib.app.TGVAppUe2FileviewerView;
import com.valrofen.tgv.lib.app.TGVAppViews;
import com.valrofen.tgv.lib.config.TGVConfig;
import com.valrofen.tgv.lib.config.TGVConfigEventAdapter;
import com.valrofen.tgv.lib.config.TGVConfigEventListener;
import com.valrofen.tgv.lib.config.TGVConfigKeyString;
import com.valrofen.tgv.lib.request.TGVRequest;
import com.valrofen.tgv.lib.request.TGVRequestEventAdapter;
import com.valrofen.tgv.lib.request.TGVRequestEventListener;
import com.valrofen.tgv.lib.request.TGVRequestExcelCellEdit;
import com.valrofen.tgv.lib.request.TGVRequestGetClipboard;
import com.valrofen.tgv.lib.request.TGVRequestGetImage;
import com.valrofen.tgv.lib.request.TGVRequestGetSavePath;
import com.valrofen.tgv.lib.request.TGVRequestImageType;
import com.valrofen.tgv.lib.request.TGVRequestMessageEdit;
import com.valrofen.tgv.lib.request.TGVRequestResultType;
import com.valrofen.tgv.lib.request.TGVRequestString;
import com.valrofen.tgv.lib.request.TGVRequestTransitionEvent;
import com.valrofen.tgv.lib.request.TGVRequestUploadDocument;
import com.valrofen.tgv.lib.request.TGVRequestUploadDocumentType;
import com.valrofen.tgv.lib.screen.TGVScreen;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploadremotefiles.UploadRemoteFilesService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import timber.log.Timber;

public class PicselViewer extends TGVBase 
	{
		/**
		 * Callers pass these by ordinal in the VIEW intent extra, and onViewReady maps them to
		 * TGVAppViews, so reordering the constants changes which view an existing caller gets.
		 */
		public enum VIEWS 
			{
				DOCUMENT_VIEW , 
				DOCUMENT_INFO_VIEW , 
				DOCUMENT_PRINT_VIEW , 
				DOCUMENT_SLIDESHOW_VIEW , 
				VISUAL_EXPLORER_VIEW
			} 
		/**
		 * Shows a fatal error dialog; used for init failures and for documents that fail to load
		 * in startPicsel.
		 */
		public void onError(String errMsg)
		{
		    FatalErrorDialog dialog = new FatalErrorDialog(this, errMsg);
		    dialog.show();
		}
	    private static final String debugTag = "PicselExample";
		private static final String TAG = "PicselViewer";
		/**
		 * Static, so it outlives a single activity instance. It is set only when tgvApp.start
		 * succeeds and cleared only when shutDown succeeds; startPicsel and onNewIntent check it
		 * to choose between loading into the running engine and starting it.
		 */
		static boolean picselAppRunning = false;
		private TGVExternalStorage extStorageObj;
		private ClipboardSecurity _clipboardSecurity;
		/**
		 * Set by onInitFailed; while true, onRequestShutdown does not call finish(), so the
		 * activity stays open.
		 */
		private boolean tgvInitFailure = false;
		/**
		 * Starts true, so out-of-memory errors during startup are ignored; onDocumentOnScreen
		 * clears it.
		 */
		private boolean suppressOomAlertDialog = true;

		private int numPages = 0;
		private boolean startedWithTempFile = false;
		/**
		 * Feature switches that stay 0 unless onViewReady finds the matching ENABLE_* extra;
		 * onConfigReady copies each one into its PicselConfig key.
		 */
		private int enableEdit=0;
		private int enableEmail=0;
		private int enablePrint=0;
		private int enableSave=0;
		private int enableSaveAs=0;
		private int enableUpload=0;
		private int enableClipboard=0;
		private int enablePdfExport=0;
		private int enableUploadAs=0;
		private long plainFileSize=0;
		/**
		 * Defaults to true when the ENCRYPTED_FILE_SYSTEM extra is absent, and is forced to false
		 * when the input file is to be deleted on exit.
		 */
		private boolean isEncrypted = true;

        private View loadingScreen = null;
		/**
		 * Touch wander threshold in millimetres; onConfigReady converts it to pixels using the
		 * screen dpi and MM_PER_INCH.
		 */
		private static final double WANDERTHRESHOLD_IN_MM = 3.0;
		private static final int MM_PER_INCH = 25;

		private TGVConfig tgvConfig;
		private TGVRequest tgvRequest;
		private TGVScreen tgvScreen;
		private TGVConfigEventListener tgvConfigListener;
		private TGVRequestEventListener tgvRequestListener;
		private TGVAppEventListener tgvAppEventListener;
		private String tmpFiles;
		/**
		 * The single pending engine request that is waiting for an activity result. A new request
		 * overwrites it, and onActivityResult checks its type before answering.
		 */
		private Object event;
		/**
		 * _currentlyOpenFile is set in startPicsel from the decoded URI path; onDocumentClosed
		 * deletes that path when _deleteInputFileOnExit is set.
		 */
		private String _fileName, _currentlyOpenFile = null;
		private String _currentlyOpenFileOriginalLocation = null;
		private String _secureLocation = null;
		private boolean _deleteInputFileOnExit = false;
		private String KEY_BEXTEML = "bexteml";
		private String KEY_BEXTURLS = "bexturls";
		private Boolean block_external_url = false;
		private Boolean block_external_email = false;
		private Boolean hasLocalEmail = false;
		/**
		 * The starting text is replaced in showLoadingScreen by the destinationPath extra, which
		 * is null when that extra is absent; onRequestShutdown uses it as the upload target.
		 */
		private String destinationPath = "destinationPath";
		private Boolean editRemoteFile = false;
		private String fileLocation = "";
		private Context mcontext = this;

		/**
		 * Last-modified time of fileLocation, taken before the document opens; onRequestShutdown
		 * compares it with the time at shutdown. File.lastModified returns 0 for a missing file.
		 */
		private long modifiedBeforeEdit;

 		/**
 		 * Request codes matched in onActivityResult. ACTIVITY_MESSAGE_EDIT is also used when
 		 * launching the email composer and the secure browser from links; those results are
 		 * answered only if event holds a TGVRequestMessageEdit.
 		 */
 		private static final int ACTIVITY_MESSAGE_EDIT = 1;
		private static final int ACTIVITY_GET_IMAGE_GALLERY = 2;
		private static final int ACTIVITY_GET_IMAGE_CAMERA = 3;
		private static final int ACTIVITY_GET_SAVE_PATH = 4;
		/**
		 * Holds IMPORT_IMAGE_MODE_EXTERNAL (2), so onGetImage opens the system content picker;
		 * with IMPORT_IMAGE_MODE_INTERNAL it opens the in-app file browser, and onActivityResult
		 * reads the fileids extra instead.
		 */
		private static int _importImagesToDocMode = 2;

		private static final int IMPORT_IMAGE_MODE_INTERNAL = 1;
		private static final int IMPORT_IMAGE_MODE_EXTERNAL = 2;
		private static final int IMPORT_IMAGE_MODE_BOTH = 3;


		/*
		 * Device IMEI number to be used for SecureOffice
		 */

		private static String deviceIMEI = null;
		
		/**
		 * For the menu key it returns false without calling super; every other key goes to the
		 * base class.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if (keyCode == KeyEvent.KEYCODE_MENU) 
			{
				return false;
			} 
			else 
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		
		private static String getMarketBaseUrl()
		{
			return "market://details?id=";
		}
		
		/**
		 * This and getAppMarketUrl append the package name to the same base, so the rate link and
		 * the upgrade link are identical strings.
		 */
		private static String getAppMarketRateUrl(Context ctx)
		{
			return getMarketBaseUrl() + ctx.getPackageName();
		}

		static String getAppMarketUrl(Context ctx)
		{
			return getMarketBaseUrl() + ctx.getPackageName();
		}

		/**
		 * Returns the value onCreate took from the DEVICE_IMEI_FOR_SO extra, or null if none has
		 * been set.
		 */
		static synchronized String getDeviceIMEI()
		{
			return deviceIMEI;
		}

		/**
		 * Receives the engine's application events and reaches the activity's fields through
		 * PicselViewer.this.
		 */
		class PicselViewerAppEvent extends TGVAppEventAdapter 
		{
			@Override
			public void onInitFailed(TGVAppInitFailedEvent event)
			{
				Timber.tag(debugTag);
				Timber.d("Error: Initialisation Failed");

				// indicate we have had a failure to start TGV so we must shutdown later.
				tgvInitFailure = true;

				// Each failure code maps to its own message string; any code not listed gets the
				// unknown-error message.
				switch (event.getFailedCode()) 
				{
					case LICENSE:
						PicselViewer.this.onError(PicselViewer.this.getString(R.string.init_error_license));
						Timber.d("InitFailed: Internal License Check");
						break;

					case PICSEL_CONTEXT:
						PicselViewer.this.onError(PicselViewer.this.getString(R.string.init_error_memory));
						Timber.d("InitFailed: Not Enough Memory");
						break;

					case THREAD_MODEL:
						PicselViewer.this.onError(PicselViewer.this.getString(R.string.init_error_threads));
						Timber.d( "InitFailed: Thread Failure");
						break;

					case APP:
						PicselViewer.this.onError(PicselViewer.this.getString(R.string.init_error_app));
						Timber.d( "InitFailed: UE2 Application");
						break;

					default:
						PicselViewer.this.onError(PicselViewer.this.getString(R.string.init_error_unknown));
						Timber.d( "InitFailed: Unexpected Error");
						break;
				}
			}
			/**
			 * Starts the upload service through the application context, passing the edited file
			 * and its target in the _sourcePath and _destinationPath extras.
			 */
			private void startUploadRemoteFilesService(String sourcePath, String destinationPath){
				Intent intent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(),UploadRemoteFilesService.class);
				intent.putExtra("_sourcePath", sourcePath);
				intent.putExtra("_destinationPath", destinationPath);
				GlobalApplicationContext.getGlobalApplicationContext().startService(intent);
			}
			@Override
			public void onRequestShutdown(TGVAppRequestShutdownEvent event)
			{
				/*
		         *  UE2 has asked to shut down. If the edited remote file changed, upload it;
		         *  otherwise drop the remote edit state. Then close the activity unless
		         *  initialisation failed.
		         */

				if ((event.getShutdownType() == TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION) || (event.getShutdownType() == TGVAppShutdownType.NONE))
				{
					// Example: a file with time 1000 when opened and 1500 now, with editRemoteFile
					// set, is uploaded. An unchanged time, or editRemoteFile false, clears the
					// saved remote-edit preferences instead.
					if(fileLocation!=null){
						File fileBeforeEdit=new File(fileLocation);
						long modifiedAfterEdit=fileBeforeEdit.lastModified();
						if(editRemoteFile && modifiedBeforeEdit !=modifiedAfterEdit){
							startUploadRemoteFilesService(fileLocation,destinationPath);
						}
						else{
							EditRemoteFileHelper.removeSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext());

						}

					}
					if (!tgvInitFailure)
					{
						finish();
					}
				}
			}

			@Override
			public void onDocumentOnScreen(String url) 
			{
				// Once the document is on screen, allow the 'out of memory' dialog again
				suppressOomAlertDialog = false;
			}

			@Override
			public void onSplashScreenDone()
			{
				 hideLoadingScreen();
			}
			
			@Override
			public void onDocumentLoaded(TGVAppDocumentLoadedEvent event) 
			{
				// Clearing lastUniqueClipboardText lets onGetClipboard hand the current clipboard
				// text to the new document, even if that text was already pasted into the previous
				// one.
				getNewClipboardText = true;
				lastUniqueClipboardText = null;
				
			}
			
			@Override
			public void onDocumentClosed() 
			{
				if(_deleteInputFileOnExit)
				{
					File inputFile = new File(_currentlyOpenFile);
					if(inputFile.exists())
					{
						inputFile.delete();	
					}
				}
			}

			@Override
			public void onError(TGVError error, boolean outOfMemory)
			{
				// The outOfMemory flag overrides the reported code, so both forms take the same
				// path.
				if (outOfMemory)
				{
					error = TGVError.OUT_OF_MEMORY;
				}

				if (error == TGVError.OUT_OF_MEMORY)
				{
					// Once onDocumentOnScreen has cleared the flag, the first out-of-memory error
					// gets through and sets it again, so later ones are ignored until the next
					// document reaches the screen.
					if (suppressOomAlertDialog)
					{
						return;
					}
					suppressOomAlertDialog = true;
				}

				switch (error) 
				{
				default:
					break;
				}
			}
			
			@Override
			public void onFatal() 
			{	
				String errMsg = getString(R.string.error_msg_fatal);
				FatalErrorDialog dialog = new FatalErrorDialog(PicselViewer.this, errMsg);
				dialog.show();
			}

			
			@Override
			public void onInlineTextEntry(boolean sendText, boolean secret, boolean reset)
			{
				// sendText shows the soft keyboard with the engine's secret and reset flags;
				// otherwise the keyboard is hidden.
				if(sendText)
				{
					viewGroup.showSoftKeyboard(secret, reset);
				}
				else
				{
					viewGroup.hideSoftKeyboard();
				}
			}
			
			@Override
			public void onSetFullScreen(boolean enable)
			{
				setFullScreen2(enable);
			}

			@Override 
			public void onSetRequestedOrientation(int orientation)
			{
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
				{
					// Keep the current orientation, letting the sensor flip it
					orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
				PicselViewer.this.setRequestedOrientation(orientation);
			}
			
			@Override
			public void onSetClipboardText(String text)
			{
					setClipboardText(text);
			}

			public boolean isValidEmail(String emailAddress) {

                String emailPattern = ".+@.+\\.[a-z]+";

                return emailAddress != null && !emailAddress.contains(" ") && emailAddress.matches(emailPattern);
            }

			/**
			 * Opens the in-app email composer with the address as emailTo; its result returns
			 * under ACTIVITY_MESSAGE_EDIT. Exceptions from the launch are caught and dropped.
			 */
			public void openGoEmail(String url){

				try {


					Intent newIntent = new Intent();
					newIntent.putExtra("launchedforcontactselection", true);

					newIntent.putExtra("emailTo", url);

					newIntent.setClassName(getApplicationContext(), "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
					startActivityForResult(newIntent, ACTIVITY_MESSAGE_EDIT);


				}
				catch (Exception e) {
					e.getMessage();
				}

			}


			/**
			 * Email addresses are checked first and ignore openLink. With a local email account
			 * they go to openGoEmail; without one they get a toast when email is blocked, or go to
			 * startActivityWithIntent otherwise. Other URLs under the help prefix are dropped; the
			 * rest go to the in-app secure browser when external URLs are blocked, or else to
			 * startActivityWithIntent.
			 */
			@Override
			public void onStartActivityWithIntent(String action, boolean enableHistory, String url)
			{

				// Create an intent with the proper scheme
				boolean openLink = true;
                /* Help links are not opened */
				if (!TextUtils.isEmpty(url) && url.startsWith("http://www.officewrx.info/help/"))
				{
					openLink = false;
				}

				if (block_external_email && isValidEmail( url) ){
					if(hasLocalEmail){
                        openGoEmail(url);
                    }
                    else{

                        Toast.makeText(getApplicationContext(), getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();
                    }
				}
                else if (!block_external_email && isValidEmail( url) ){

                    if(hasLocalEmail){
                        openGoEmail(url);
                    }
                    else{
                        startActivityWithIntent(action, url);
                    }
                }

                else if (block_external_url && openLink) {

                    try {
                        // The link travels in the BlockUrl extra, and the launch reuses the
                        // ACTIVITY_MESSAGE_EDIT request code.
                        Intent newIntent = new Intent();

                        newIntent.putExtra("launchedforcontactselection", true);
                        newIntent.putExtra("BlockUrl", url);
                        newIntent.putExtra("openAddressBar", true);
                        newIntent.putExtra("openSecureBrowserWithSigPolicy", true);
                        newIntent.setClassName(getApplicationContext(), "gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.SecureBrowsingActivity");
                        startActivityForResult(newIntent, ACTIVITY_MESSAGE_EDIT);

                    } catch (Exception e) {
                        e.getMessage();
                    }

                }
                else if (!block_external_url && openLink){
                    startActivityWithIntent(action, url);
                }

			}
			
			@Override
			public void onScreenPagesChanged(int currentPage, int numPages) 
			{
				// Only the page count is kept; currentPage is not stored.
				PicselViewer.this.numPages = numPages;
			}
			
			@Override
			public void onMenuItemSelected(int menuItemId)
			{
			}

			@Override
			public void onUe2FileviewerViewChanged(int newView)
			{
				// Reaching the HOME view removes the loading screen, as onSplashScreenDone does;
				// hideLoadingScreen tolerates a second call.
				if (newView == TGVAppUe2FileviewerView.HOME.toInt())
				{
					hideLoadingScreen();
				}
			}
			
			@Override
			public void onUe2FileviewerTopbarStatusChanged(int visible)
			{
				// Show/Hide top bar here if needed
			}

			@Override
			public void onUe2FileviewerDocEditStateChanged(int edited)
			{
				// Enable/disable save and up buttons here if needed
			}
		}

		/**
		 * Answers engine requests. Some are answered at once with a notify call; others store the
		 * request in event, launch an activity and are answered in onActivityResult.
		 */
		class PicselViewerRequest extends TGVRequestEventAdapter
		{
			@Override
			public void onString(TGVRequestString event)
			{
				RequestStringDialog input = new RequestStringDialog(PicselViewer.this, tgvRequest, event);
				input.show();
			}

			@Override
			public void onGetClipboard(TGVRequestGetClipboard event)
			{
				// The request is accepted unconditionally, and a null response means there is
				// nothing to paste. Text equal to the last text handed out also yields null; new
				// text is stored and returned. notifyGetClipboard runs on every path.
				event.setResult(TGVRequestResultType.ACCEPTED);
				String text = getClipboardText();

				if (text == null)
				{
					event.setResponse(null);
				}
				else
				{
					// Don't hand back the same clipboard text twice
					if(lastUniqueClipboardText != null && (lastUniqueClipboardText == null || text.compareTo(lastUniqueClipboardText) == 0))
					{
						event.setResponse(null);
					}
					else
					{
						lastUniqueClipboardText = text;
						event.setResponse(text);
					}
				}

				tgvRequest.notifyGetClipboard(event);
			}
			
			@Override
			public void onGetSavePath(TGVRequestGetSavePath event)
			{
				// The request is stored in event; onActivityResult answers it under
				// ACTIVITY_GET_SAVE_PATH with the encoded path of the returned URI.
				PicselViewer.this.event = event;
				String defaultName = event.getSuggestedFileName();
			}

			@Override
			public void onGetImage(TGVRequestGetImage event)
			{
				PicselViewer.this.event = event;
				TGVRequestImageType type = event.getImageType();
				switch(type)
				{
					case CAMERA:
						// The camera app writes to the fixed file from getTempCameraImageFile; if
						// that returns null, nothing is started.
						Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File fi = getTempCameraImageFile();
						if(fi != null)
						{
							imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fi));
							startActivityForResult(imageCaptureIntent, ACTIVITY_GET_IMAGE_CAMERA);
						}
						return;
					default:

						if(_importImagesToDocMode == IMPORT_IMAGE_MODE_INTERNAL)
						{
							Intent newIntent = new Intent();

							newIntent.setClassName(getApplicationContext(), "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.FilesAndFoldersMainPageWrapActivity");
							startActivityForResult(newIntent, ACTIVITY_GET_IMAGE_GALLERY);
							return;
						}

						// Any other image type in external mode opens the system chooser for image
						// content; onActivityResult resolves the returned URI to a file path.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(Intent.createChooser(intent, "Select image"),ACTIVITY_GET_IMAGE_GALLERY);
						return;
				}

			}

			@Override
			public void onMessageEdit(TGVRequestMessageEdit event)
			{

				PicselViewer.this.event = event;

				Intent intent = new Intent();
				intent.putExtra("launchedforcontactselection", true);

				String[] attachments = event.getAttachments();

				// Creates tmpFiles/out; doCleanUp empties this folder when the activity ends.
				File externalDir = getExternalDir();
				externalDir.mkdirs();

				for (String attachment: attachments) {

					File file = new File(attachment);

					try {
						boolean isThePathEncrypted; long fileSize;
						// SecurePathInfo says whether the attachment is stored encrypted; if so
						// its size comes from that registry, otherwise from the file on disk. Any
						// exception here ends the request with ERROR immediately.
						if(SecurePathInfo.getInstanceOfSavedPaths().getIfEntryIsEncrypte(file.getPath())){
							isThePathEncrypted=true;
							fileSize=SecurePathInfo.getInstanceOfSavedPaths().getSizeOfEntry(file.getPath());
						}
						else{
							isThePathEncrypted=false;
							fileSize = file.length();

						}
						intent.putExtra("filename", file.getName());
						intent.putExtra("fileId", file.getAbsolutePath());
						intent.putExtra("IS_ATTACH_ENCRY",isThePathEncrypted );
						intent.putExtra("FILE_SIZE",fileSize );

					} catch (Exception e) {
						event.setResult(TGVRequestResultType.ERROR);
						tgvRequest.notifyMessageEdit(event);
						return;
					}

				}

				try {
					intent.setClassName(getApplicationContext(), "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing composer instance forward
					// instead of creating another. The composer's result is answered under
					// ACTIVITY_MESSAGE_EDIT; a launch failure is answered with ERROR here.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					PicselViewer.this.event = event;
					startActivityForResult(intent, ACTIVITY_MESSAGE_EDIT);
				} catch (Exception e) {
					event.setResult(TGVRequestResultType.ERROR);
					tgvRequest.notifyMessageEdit(event);
				}
			}
			
			@Override
			public void onUploadDocument(TGVRequestUploadDocument event)
			{
				String msg = "Upload Document Request:\n";
				msg += "FileNameOriginal: " + event.getFileNameOriginal() + "\n";
				msg += "FileNameTemp: " + event.getFileNameTemp() + "\n";
				msg += "Mime: " + event.getMime();
				
				TGVRequestUploadDocumentType type = event.getType();
				if(type == TGVRequestUploadDocumentType.SAVE_AS)
				{
					msg += "Type: Save As\n";
				}
				else
				{
					msg += "Type: Save\n";
				}
				
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

				// On 'Save As' the new file name is the original one
				String oldFile = event.getFileNameOriginal();
				String newFile = event.getFileNameTemp();
				String mimeType = event.getMime();
				
				if(event.getType() == TGVRequestUploadDocumentType.SAVE_AS)
				{
					event.setFileNameNew(oldFile);
				}
			    
			    // The request is accepted and returned to the engine immediately.
			    event.setResult(TGVRequestResultType.ACCEPTED);
				tgvRequest.notifyUploadDocument(event);
			}

			@Override
			public void onTransition(TGVRequestTransitionEvent event) {

				// Every transition is accepted.
				event.setResult(TGVRequestResultType.ACCEPTED);
				tgvRequest.notifyTransition(event);
			}
			
			@Override
			public void onExcelCellEdit(TGVRequestExcelCellEdit event)
			{
				// Not answered here; the dialog is given tgvRequest and the event.
				RequestExcelCellEditDialog input = new RequestExcelCellEditDialog(PicselViewer.this,  tgvRequest, event);
				input.show();
			}
		}

	/**
	 * onConfigReady sizes the buffers, sets the paths under the secure path and copies the feature
	 * switch fields into the config.
	 */
	class PicselViewerConfig extends TGVConfigEventAdapter
	{
		@Override
		public void onConfigReady() 
		{
			//Size the page buffer using the screen dimensions - page buffer is 16 bit

			int width = tgvDisplay.screenGetWidth();
			int height = tgvDisplay.screenGetHeight();
			// The dpi is the mean of the x and y values; for example, 318 and 322 give 320.
			double dpi = (tgvDisplay.screenGetXdpi() + tgvDisplay.screenGetYdpi()) / 2.;
			//Page buffer and HQ cache are 2 * screen size - 16 bit
			tgvConfig.setInt(TGVConfigKeyString.DispmanPageBufferSize, width * height * 2);
			tgvConfig.setInt(TGVConfigKeyString.Picsel_HQCacheWidth, width * 2);
			tgvConfig.setInt(TGVConfigKeyString.Picsel_HQCacheHeight, height * 2);
			
			// Converts millimetres to pixels in double arithmetic: at 320 dpi, 3.0 * (320 / 25) =
			// 38.4, which the cast truncates to 38.
			tgvConfig.setInt(TGVConfigKeyString.PicselInt_wanderThreshold, (int)(WANDERTHRESHOLD_IN_MM * (dpi / MM_PER_INCH)));
			tgvConfig.setString(TGVConfigKeyString.Picsel_resourcePath, "file://localhost");

			if (extStorageObj != null && extStorageObj.getPrimaryExternalDrive() != null)
			{
			}

			SecureFSSample secureFs = new SecureFSSample();
			
			// tmpFiles is also the root of the out and img_temp folders used by getExternalDir,
			// addFileForDeletion and clearFilesForDeletion.
			tmpFiles = secureFs.getSecurePath() + "/.tmp";
			
			tgvConfig.setString(TGVConfigKeyString.Picsel_settingsPath, tmpFiles);

			// Any failure to create the folder is ignored.
			try
			{
				File file = new File(tmpFiles);
				file.mkdirs();


			} catch (Exception e)
			{

			}
			
			
			
			String secFiles = secureFs.getSecurePath();
			
			tgvConfig.setString(TGVConfigKeyString.Picsel_userDocumentsFolder, secFiles);
			
			tgvConfig.setInt(TGVConfigKeyString.Picsel_inlineTextEntry, 1);

			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_emailSupported, enableEmail);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_printingSupported, enablePrint);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_docEditable, enableEdit);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_saveAs, enableSaveAs);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_allowSave, enableSave);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_allowUpload, enableUpload);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_allowUploadAs, enableUploadAs);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_allowPdfExport, enablePdfExport);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_allowClipboard, enableClipboard);
			tgvConfig.setInt(TGVConfigKeyString.PicselConfig_hasMenuButton, 1);


			// Set market url for use in upgrade dialog
			tgvConfig.setString(TGVConfigKeyString.PicselConfig_appMarketUrl, getAppMarketUrl(PicselViewer.this));
			tgvConfig.setString(TGVConfigKeyString.PicselConfig_appMarketRateUrl, getAppMarketRateUrl(PicselViewer.this));

			// Check for availability of a suitable camera application to synchronise Camera menu option in the UI
			@SuppressWarnings("deprecation")
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// If no activity can handle an image capture intent, the camera option is turned off;
			// otherwise the key keeps its default.
			if (getPackageManager().resolveActivity(i, 0) == null) 
			{
				tgvConfig.setInt(TGVConfigKeyString.PicselConfig_cameraSupported, 0);
			}

			// startPicsel sets startedWithTempFile when the first document arrives through a
			// content URI.
			if (startedWithTempFile)
			{
				tgvConfig.setInt(TGVConfigKeyString.PicselConfig_startedWithTempFile, 1);
			}

			// Set UE2's locale
			setLocale();

		}
	}

/**
 * Maps an extension such as docx, given without a dot, to a MIME type through the platform
 * MimeTypeMap and checks it against the supported set; canEditThisFile does the same against the
 * editable set.
 */
public static boolean isSupportedExtension (String extension)
	{
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String mimetype = map.getMimeTypeFromExtension(extension);
		return PicselViewerCommon.SUPPORTED_MIME_TYPES.contains(mimetype);
	}

	public static boolean canEditThisFile (String extension)
	{
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String mimetype = map.getMimeTypeFromExtension(extension);
		return PicselViewerCommon.EDITABLE_MIME_TYPES.contains(mimetype);
	}
		/**
		 * Only builds the path; onMessageEdit creates the folder and doCleanUp empties it.
		 */
		private File getExternalDir() 
		{
			File externalDir = new File((tmpFiles) + "/out");
			
			return externalDir;
		}
		
		/**
		 * Uses the same file name in the public Pictures folder every time, so each capture
		 * overwrites the last, and onActivityResult rebuilds this path to read the photo back.
		 * Returns null only if building the path throws.
		 */
		public File getTempCameraImageFile()
		{
			File fi = null;
			try 
			{
				// temporary location for the image
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);           
				if(!path.exists())
				{
					path.mkdirs();
				}	
				
				fi = new File(path, "tmpimage.jpg");
				
			} 
			catch (Exception e) 
			{
			}
			
			return fi;
		}
		
		/**
		 * Appends one path per line to img_temp/images_to_delete under tmpFiles. Append mode lets
		 * entries from several captures collect until clearFilesForDeletion reads them; any
		 * failure is ignored.
		 */
		private void addFileForDeletion(String filepath)
		{
			try
			{
				File tempDir = new File((tmpFiles) + "/img_temp");
				tempDir.mkdirs();
				
				File tempFile = new File(tempDir, "images_to_delete");
			    BufferedWriter bW = new BufferedWriter(new FileWriter(tempFile,true));
			    bW.write(filepath);
			    bW.newLine();
			    bW.flush();
			    bW.close();
			}
			catch (Exception e) 
			{
			}
			
		}
		
		/**
		 * Finds the MediaStore row whose DATA column equals the path and deletes it by ID, which
		 * removes the image from the gallery; only the first matching row is deleted.
		 */
		private void deleteImageFromPath(ContentResolver contentResolver, String path) 
		{
			try
			{
				String[] projection = { MediaStore.Images.Media._ID }; 

				String selection = MediaStore.Images.Media.DATA + " = ?"; 
				String[] selectionArgs = { path }; 
				Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
				Cursor c =  contentResolver.query(queryUri, projection, selection, selectionArgs, null);
				if(null != c && c.moveToFirst())
				{
					long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id); 
					contentResolver.delete(deleteUri, null, null);
				}
				c.close();
			}
			catch (Exception e) 
			{
			}
		}

		/**
		 * Reads the list written by addFileForDeletion, removes each path from the MediaStore and
		 * then deletes the list file. onPause calls it when finishing, before doCleanUp.
		 */
		private void clearFilesForDeletion()
		{
			try
			{
				File tempFile = new File((tmpFiles) + "/img_temp", "images_to_delete");
				if(tempFile.exists())
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
					ContentResolver cr = getContentResolver();
					
					String line;
					// readLine returns null at end of file, and that ends the loop.
					do
					{
					    line = reader.readLine();
					    if(null != line)
					    {
					    	//delete the item from the media store - this removes it from the gallery view
					    	deleteImageFromPath(cr, line);					    
					    }
					} 
					while(null != line);
					
					try
					{
						reader.close();
					}
					catch(Exception e)
					{	
					}
					
					tempFile.delete();
				}
			}
			catch (Exception e) 
			{
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			Intent intent = getIntent();

			setFullscreen(false);


			deviceIMEI=intent.getStringExtra("DEVICE_IMEI_FOR_SO");


			Window userWindow = getWindow();
			// FLAG_SECURE is set before super.onCreate; it blocks screenshots and hides the
			// window's content in the recent-apps view.
			userWindow.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


 
			super.onCreate(savedInstanceState);

			// The shared storage object is reset, then rebuilt from the app's data folder.
			TGVExternalStorage.resetTGVExternalStorageObject();
			extStorageObj = TGVExternalStorage.getTGVExternalStorageObject(getApplicationInfo().dataDir);

			showLoadingScreen(intent);

			// Limit Picsel's heap usage and let it expand up to that limit
			final int heapMaxLimitMB = 32768;

			int heapKB = getMaxHeap(heapMaxLimitMB);


			tgvApp.setHeapLimit(heapKB);
            tgvApp.setExpandingHeap();

			tgvConfig = TGVConfig.getInstance();

			// Each listener is kept in a field so that doCleanUp can remove the same instance.
			tgvConfigListener = new PicselViewerConfig();
			tgvConfig.addConfigEventListener(tgvConfigListener);
			tgvRequest = TGVRequest.getInstance();
			tgvRequestListener = new PicselViewerRequest();
			tgvRequest.addRequestEventListener(tgvRequestListener);
			tgvAppEventListener = new PicselViewerAppEvent();
			tgvApp.addAppEventListener(tgvAppEventListener);
			tgvScreen = TGVScreen.getInstance();

			/*
			*   Create the TGVFile first, then register the secure file system factory.
			*/
			TGVFile tgvFile = new TGVFile(this);
			
			TGVSecureFSRegister.register(SecureFSSample.class);
		}

		/**
		 * Locks the screen to the sensor form of the current orientation, so it can flip 180
		 * degrees but cannot turn between portrait and landscape; hideLoadingScreen releases the
		 * lock.
		 */
		private void showLoadingScreen(Intent intent)
		{
			// Hold the current orientation while the loading screen is shown
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.smart_office_splash, null);

			loadingScreen = (LinearLayout)view.findViewById(R.id.smartOfficeSplashLayout);

			final boolean isNewFile;

			if(intent==null){
				isNewFile = false;
			}else{
				isNewFile = intent.getBooleanExtra("IS_NEW_FILE", false);
			}


			// The link and email blocking flags and the remote-edit state are read from the launch
			// intent here, before the engine starts.
			block_external_url = intent.getBooleanExtra(KEY_BEXTURLS, false);
			block_external_email = intent.getBooleanExtra(KEY_BEXTEML, false);
			hasLocalEmail = intent.getBooleanExtra("hasLocalEmail", false);
			destinationPath = intent.getStringExtra("destinationPath");
			fileLocation = intent.getStringExtra("ORIGINAL_LOCATION");
			editRemoteFile = intent.getBooleanExtra("editRemoteFile", editRemoteFile);

			// The time is taken now, before any edit, for the comparison in onRequestShutdown.
			if(fileLocation!=null){
				File fileBeforeEdit=new File(fileLocation);
				modifiedBeforeEdit=fileBeforeEdit.lastModified();
			}


			Button cancelBtn = (Button)view.findViewById(R.id.smartOfficeSplashCancelButton);
			cancelBtn.setOnClickListener(new View.OnClickListener()
            {

				@Override
				public void onClick(View v)
				{

					// For a file created for this session (IS_NEW_FILE), cancelling deletes it at
					// ORIGINAL_LOCATION and then finishes with RESULT_CANCELED.
					if(intent.hasExtra("ORIGINAL_LOCATION") && isNewFile == true){
						String filePath = intent.getStringExtra("ORIGINAL_LOCATION");

						if (filePath != null) {
							try {
								File file = new File(filePath);
								file.delete();
							} catch (Exception e) {

							}
						}
					}

					setResult(RESULT_CANCELED);
					finish();
				}
			});
			if(isNewFile){
				TextView txtView = (TextView)view.findViewById(R.id.smartOfficeSplashTextView);
				txtView.setText(R.string.smart_office_splash_create_text);

			}



			addView(loadingScreen);
		}
		
		/**
		 * Clears the orientation lock and removes the splash view. Nulling loadingScreen makes the
		 * later calls from onSplashScreenDone and onUe2FileviewerViewChanged harmless.
		 */
		private void hideLoadingScreen()
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// remove the loading screen
			if(loadingScreen != null)
			{
				removeView(loadingScreen);
				loadingScreen = null;
			}
			
		}
		
		/**
		 * Called from onPause when finishing and again from onDestroy. The first run empties
		 * tmpFiles/out, removes the listeners, drops the references and shuts the engine down; on
		 * the second run the null fields and the cleared flag skip most steps.
		 */
		private void doCleanUp()
		{
			File externalDir = getExternalDir();

			if (extStorageObj != null && externalDir != null && externalDir.isDirectory())
			{
				String[] children = externalDir.list();
				for (String child: children) 
				{
					new File(externalDir, child).delete();
				}
			}

			/*
             * Remove the listeners and call TGVApp.shutDown() to perform
             * the actual shutdown.
             */
            if (tgvApp != null)
            {
            	tgvApp.removeAppEventListener(tgvAppEventListener);
            }
            if (tgvConfig != null)
            {
                tgvConfig.removeConfigEventListener(tgvConfigListener);
                tgvConfig = null;
            }
            if (tgvRequest != null)
            {
                tgvRequest.removeRequestEventListener(tgvRequestListener);
                tgvRequest = null;
            }
            if (tgvScreen != null)
            {
		        tgvScreen = null;
            }
            if (extStorageObj != null)
            {
            	extStorageObj = null;
            }
            	
			// The static flag is cleared only when shutDown reports success, so a failed shutdown
			// is tried again on the next call.
			if (picselAppRunning)
			{
				if (tgvApp.shutDown())
				{
					picselAppRunning = false;
				}
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();


			// ClipboardSecurity exists only after onViewReady, so each clipboard call is
			// null-checked. The text is restored on resume and cleared on pause, stop and destroy.
			if(_clipboardSecurity != null)
			{
				_clipboardSecurity.restoreClipBoardText();
				
			}

		}
		

		@Override
		protected void onStop()
		{
			super.onStop();
			if(_clipboardSecurity != null)
			{
				_clipboardSecurity.clearClipBoard();
				
			}

		}
		
		@Override
		public void onPause()
		{
			// When finishing, captured images are removed from the MediaStore first and doCleanUp
			// runs after; onDestroy calls doCleanUp again.
			if (isFinishing())
			{
				clearFilesForDeletion();
				doCleanUp();
			}

			super.onPause();

			if(_clipboardSecurity != null)
			{
				_clipboardSecurity.clearClipBoard();
				
			}


		}

		@Override
		protected void onDestroy()
		{
			super.onDestroy();

			doCleanUp();

			if(_clipboardSecurity != null)
			{
				_clipboardSecurity.clearClipBoard();
				
			}

		}

		@Override
		protected void onNewIntent(Intent intent)
		{
			super.onNewIntent(intent);
			// setIntent makes later getIntent calls return the new intent. Before the engine is
			// running, a new intent is only stored.
			setIntent(intent);

			// load the new document
			if (picselAppRunning)
			{
				if ("android.intent.action.VIEW".equals(intent.getAction()))
				{
					startPicsel(intent.getData(), TGVAppViews.DEFAULT_VIEW);
				}
			}
		}

		/**
		 * Reads the options from the launch intent, sets up SecureLocationProvider and
		 * ClipboardSecurity, then starts the engine. A missing extra keeps the field's current
		 * value, so the switches stay 0 and isEncrypted stays true.
		 */
		@Override
		public void onViewReady() 
		{
			// Read the startup intent to pick the options and the view to start in
			Intent intent = getIntent();

			// if the user has passed in which UI elements are enable / disabled then we set that here
			enableEdit = intent.getIntExtra("ENABLE_EDIT", enableEdit);

			enableEmail = intent.getIntExtra("ENABLE_EMAIL", enableEmail);

			enablePrint = intent.getIntExtra("ENABLE_PRINT", enablePrint);

			enableSave = intent.getIntExtra("ENABLE_SAVE", enableSave);

			enableSaveAs = intent.getIntExtra("ENABLE_SAVEAS", enableSaveAs);

			enableUpload = intent.getIntExtra("ENABLE_UPLOAD", enableUpload);

			enablePdfExport = intent.getIntExtra("ENABLE_PDF_EXPORT", enablePdfExport);

			enableClipboard = intent.getIntExtra("ENABLE_CLIPBOARD", enableClipboard);

			enableUploadAs = intent.getIntExtra("ENABLE_UPLOADAS", enableUploadAs);

			// size of the plain file, if one was passed in
			plainFileSize = intent.getLongExtra("FILE_SIZE", plainFileSize);

			isEncrypted = intent.getBooleanExtra("ENCRYPTED_FILE_SYSTEM", isEncrypted);
			
			if(intent.hasExtra("ORIGINAL_LOCATION"))
			{
				_currentlyOpenFileOriginalLocation = intent.getStringExtra("ORIGINAL_LOCATION");
			}
			_secureLocation = intent.getStringExtra("SECURE_FILE_LOCATION");
			_deleteInputFileOnExit = intent.getBooleanExtra("DELETE_INPUT_FILE_ON_EXIT", false);
			if(_deleteInputFileOnExit)
			{
				isEncrypted = false;
			}
			SecureLocationProvider.createInstance(_secureLocation);	
			SecureLocationProvider.getInstance().setContext(mcontext);
			SecureLocationProvider.getInstance().setencryptedFileForAttachement(false);
			SecureLocationProvider.getInstance().setFileName(_currentlyOpenFileOriginalLocation);
			SecureLocationProvider.getInstance().setFileSize(plainFileSize);
			SecureLocationProvider.getInstance().setIsEncrypted(isEncrypted);
			

			// if the user has passed in to make use of copy and pasting being limited to within the application
			// then create the class responsible for controlling this
			boolean copyPasteDisabled = intent.getBooleanExtra("COPY_PASTE_OUTSIDE_APPLICATION_DISABLED", false);
			_clipboardSecurity = new ClipboardSecurity(this, copyPasteDisabled);

			// If we've been called via a View intent we load the document in the requested view
			if ("android.intent.action.VIEW".equals(intent.getAction()))
			{
				// The VIEW extra holds a VIEWS ordinal and defaults to DOCUMENT_INFO_VIEW.
				// Example: 2 is DOCUMENT_PRINT_VIEW and opens PRINT_VIEW, while 0 and 4 have no
				// branch and open DEFAULT_VIEW.
				int view = intent.getIntExtra("VIEW", VIEWS.DOCUMENT_INFO_VIEW.ordinal());

				if (view == VIEWS.DOCUMENT_INFO_VIEW.ordinal())
				{
					startPicsel(intent.getData(), TGVAppViews.DOCUMENT_INFO_VIEW);
				}
				else if (view == VIEWS.DOCUMENT_PRINT_VIEW.ordinal())
				{
					startPicsel(intent.getData(), TGVAppViews.PRINT_VIEW);
				}
				else if (view == VIEWS.DOCUMENT_SLIDESHOW_VIEW.ordinal())
				{
					startPicsel(intent.getData(), TGVAppViews.SLIDESHOW_VIEW);
				}			
				else
				{
					startPicsel(intent.getData(), TGVAppViews.DEFAULT_VIEW);
				}				
			}
			else
			{
				// Otherwise load an empty viewer and set the visual explorer view
				startPicselWithoutDocument();
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			super.onCreateOptionsMenu(menu);
	
		    // we just fire soft key 1 which will bring the menu up
			tgvApp.keyPress(TGVKey.SOFT_KEY_1.getValue(), 0);
			tgvApp.keyRelease(TGVKey.SOFT_KEY_1.getValue());

			
			// Returning false means no system options menu is shown; only the soft key press
			// reaches the engine.
			return false;
		}


		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// In each case the branch runs only when event holds the expected request type. It
			// answers ACCEPTED or REJECTED depending on RESULT_CANCELED and then notifies
			// tgvRequest.
			switch (requestCode)
			{
				case ACTIVITY_MESSAGE_EDIT:
					if (event instanceof TGVRequestMessageEdit)
					{
						// This local event shadows the field and holds it cast to the request
						// type.
						TGVRequestMessageEdit event = (TGVRequestMessageEdit)this.event;
						if (resultCode != RESULT_CANCELED)
						{
							event.setResult(TGVRequestResultType.ACCEPTED);
						}
						else
						{
							event.setResult(TGVRequestResultType.REJECTED);
						}
						tgvRequest.notifyMessageEdit(event);
					}
					break;

				case ACTIVITY_GET_IMAGE_GALLERY:
					if (event instanceof TGVRequestGetImage)
					{
						TGVRequestGetImage event = (TGVRequestGetImage)this.event;
						if (resultCode != RESULT_CANCELED)
						{
							event.setResult(TGVRequestResultType.ACCEPTED);
							
							String fileName = null;

							if(_importImagesToDocMode == IMPORT_IMAGE_MODE_INTERNAL)
							{
								// The in-app file browser returns the chosen IDs in the fileids
								// list, and only the first one is used.
								ArrayList<String> fileidsList= (ArrayList<String>)data.getSerializableExtra("fileids");
								fileName = fileidsList.get(0);
							}
							else
							{
								Uri selectedImageUri = data.getData();

								// The encoded URI path is the fallback for when the MediaStore
								// query yields no DATA value.
								fileName = selectedImageUri.getEncodedPath();

								String[] projection = { MediaStore.Images.Media.DATA };

								Cursor cur = null;
								try {
									// Before Honeycomb, managedQuery is used and the activity
									// manages that cursor, so the finally block closes it only on
									// the newer path.
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
										cur = getContentResolver().query(selectedImageUri, projection, null, null, null);
									} else {
										cur = managedQuery(selectedImageUri, projection, null, null, null);
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

								if(cur != null)
								{
									try
									{
										int column_index = cur
												.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

										if (cur.moveToFirst())
										{
											fileName = cur.getString(column_index);
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
										{
											cur.close();
										}
									}
								}


							}

							event.setResponse(fileName);
						}
						else
						{
							event.setResult(TGVRequestResultType.REJECTED);
						}
						tgvRequest.notifyGetImage(event);
					}
					break;

				case ACTIVITY_GET_IMAGE_CAMERA:
					if (event instanceof TGVRequestGetImage)
					{
						TGVRequestGetImage event = (TGVRequestGetImage) this.event;
						if (resultCode != RESULT_CANCELED)
						{
							Uri selectedImageUri = null;
							String imagePath = null;
							try 
							{
								File fi = getTempCameraImageFile();
								if(fi == null)
								{
									event.setResult(TGVRequestResultType.REJECTED);
									tgvRequest.notifyGetImage(event);
									return;
								}
								// insertImage copies the photo into the MediaStore and returns its
								// content URI as a string; the temp file is then deleted.
								selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),fi.getAbsolutePath(),null,null) );

								fi.delete();
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							
							if(selectedImageUri != null)
							{
								imagePath = selectedImageUri.getEncodedPath();
								String[] projection = { MediaStore.Images.Media.DATA };
								Cursor cur = null;
								try
								{
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
									{
										cur = getContentResolver().query(selectedImageUri, projection, null, null, null);
									}
									else
									{
										cur = managedQuery(selectedImageUri, projection, null, null, null);
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

								if(cur != null)
								{
									int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			
									try
									{
										cur.moveToFirst();
										imagePath = cur.getString(column_index);
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
									}
									finally
									{
										cur.close();
									}	
								}
							}
						
							if(imagePath != null)
							{
								// The gallery copy is recorded so that clearFilesForDeletion
								// removes it when the activity finishes.
								addFileForDeletion(imagePath);
								
								event.setResult(TGVRequestResultType.ACCEPTED);
								event.setResponse(imagePath);
							}
							else
							{
								event.setResult(TGVRequestResultType.REJECTED);
							}

						}
						else
						{
							event.setResult(TGVRequestResultType.REJECTED);
						}
						tgvRequest.notifyGetImage(event);
					}
					break;

			    case ACTIVITY_GET_SAVE_PATH:
				if (event instanceof TGVRequestGetSavePath)
				{
					TGVRequestGetSavePath event = (TGVRequestGetSavePath)this.event;
					if (resultCode != RESULT_CANCELED)
				    {
						event.setResult(TGVRequestResultType.ACCEPTED);
						Uri fileUri = data.getData();
						String filePath = fileUri.getEncodedPath();
						event.setResponse(filePath);
					}
					else  
					{
						event.setResult(TGVRequestResultType.REJECTED);
					}
                    tgvRequest.notifyGetSavePath(event);
			    }
                 break;
		}
	}

		private void startPicsel(Uri uri, TGVAppViews view)
		{
			/*
		     *  Start the Picsel UE2, or load the document if it is already running.
		     */
			try {
				// The path is URL-decoded as UTF-8, so %20 becomes a space; if the charset is
				// unsupported, the raw path is kept.
				_currentlyOpenFile = URLDecoder.decode(uri.getPath(), "UTF-8");
		    } catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				_currentlyOpenFile = uri.getPath();
		    }
			if (picselAppRunning)
			{
				// A content URI tells the engine it is working on a temporary file.
				if (uri.getScheme().startsWith("content"))
				{
					tgvConfig.setInt(TGVConfigKeyString.PicselConfig_startedWithTempFile, 1);
				}
				if (tgvApp.loadDocument(uri, this, TGVAppLoadFlags.STARTUP_FILE, view) == TGVCommandResult.COMMAND_FAILED)
				{
					// Loading the document failed
					onError("Document failed to load");
				}
			}
			else
			{
				if (((uri != null) && (uri.getScheme().startsWith("content"))))
				{
					// A call is received from another application
					startedWithTempFile = true;
				}
				// picselAppRunning is set only when start does not return COMMAND_FAILED.
				if (tgvApp.start("dispman-ue2fileviewer", uri, this, view) != TGVCommandResult.COMMAND_FAILED)
				{
					picselAppRunning = true;
				}
			}
		}
		
		private void startPicselWithoutDocument()
		{
			/*
		     *  Start the Picsel UE2 without a document and show the visual explorer.
		     */
			if (tgvApp.start("dispman-ue2fileviewer", (Uri)null, this, TGVAppViews.VISUAL_EXPLORER_VIEW) != TGVCommandResult.COMMAND_FAILED)
			{
				picselAppRunning = true;
			}
		}

		/**
		 * Rejects a fixed list of device models outright, then checks the renderer string. PowerVR
		 * SGX 530 and 531 are rejected, Adreno below 205 is rejected, NVIDIA and Mali are
		 * accepted, and any other renderer is rejected.
		 */
		@Override
		protected boolean isAcceptableGpu(String rendererString)
		{
			boolean acceptable = true;

			String deviceModelId = Build.MODEL;

			if (deviceModelId.equals("A853") || deviceModelId.equals("A854") || deviceModelId.equals("A855")
					|| deviceModelId.equals("Droid") || deviceModelId.equals("Milestone"))
			{
				acceptable = false;

			}
			else if (rendererString.contains("PowerVR SGX"))
			{
				// The offset 11 is the length of PowerVR SGX. Non-digits after it are skipped and
				// the digit run is parsed: PowerVR SGX 540 skips the space, reads 540 and stays
				// acceptable. If no digit follows, charAt throws and the catch rejects the GPU.
				int numberIndex = rendererString.indexOf("PowerVR SGX") + 11;
				try
				{
					while (rendererString.charAt(numberIndex)< '0' || rendererString.charAt(numberIndex) > '9')
					{
						if (numberIndex < rendererString.length())
						{
							++numberIndex;
						}
						else
						{
							throw new Exception();
						}
					}

					int numberEnd = numberIndex;
					while (numberEnd < rendererString.length() && Character.isDigit(rendererString.charAt(numberEnd)))
					{
						++numberEnd;
					}
					int versionNum = Integer.parseInt(rendererString.substring(numberIndex, numberEnd));
					if (versionNum == 530 || versionNum == 531)
					{
						acceptable = false;
					}
				}
				catch (Exception e)
				{
					acceptable = false;
				}
			}
			else if (rendererString.contains("Adreno"))
			{
				// The offset 7 passes Adreno plus one more character. Example: Adreno (TM) 200
				// starts at the bracket, skips to the 2, reads 200 and rejects it as below 205;
				// Adreno (TM) 220 is accepted.
				int numberIndex = rendererString.indexOf("Adreno") + 7;
				try
				{
					while (rendererString.charAt(numberIndex)< '0' || rendererString.charAt(numberIndex) > '9')
					{
						if (numberIndex < rendererString.length())
						{
							++numberIndex;
						}
						else
						{
							throw new Exception();
						}
					}

					int numberEnd = numberIndex;
					while (numberEnd < rendererString.length() && Character.isDigit(rendererString.charAt(numberEnd)))
					{
						++numberEnd;
					}
					int versionNum = Integer.parseInt(rendererString.substring(numberIndex, numberEnd));
					if (versionNum < 205)
					{
						acceptable = false;
					}
				}
				catch (Exception e)
				{
					acceptable = false;
				}
			}
			else if (!rendererString.contains("NVIDIA") && !rendererString.contains("Mali"))
			{
				acceptable = false;
			}

			return acceptable;
		}
}
