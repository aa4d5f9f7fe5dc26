/*
 * Opens local files named by an incoming intent. For the three file actions, the encrypted data
 * string and type are decrypted and URL-decoded, and the file is routed by its extension. A zip
 * file is shown as a folder page in the virtual machine's execution context, and an EML file is
 * handed to EmlService. Any other file goes to LocalFoldersContentsPage.openLocalFileForView,
 * along with a handler that finishes this activity. The "openimportedfolder" action shows the
 * imported folder page instead. The activity is short-lived: it finishes when stopped or on its
 * second resume, and it clears the clipboard whenever it leaves the foreground.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.eml.EmlService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.net.URLDecoder;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * Opens private and temporary local files, zip folders, EML files and the imported folder.
 */
public class LocalFileViewActivity extends BaseActivity {

	/**
	 * Set by the first onResume after creation; any later onResume sees it true and finishes the
	 * activity, so coming back to it closes it.
	 */
	private boolean _returnedToActivity = false;
	/**
	 * Holds the last Intent object given to onNewIntent; the comparison there is by reference, so
	 * the same instance delivered again is not processed twice.
	 */
	private Intent _lastReceivedNewIntent;

	/**
	 * Handed to openLocalFileForView as the way to close this activity; any message finishes it,
	 * and the message content is ignored. The no-argument constructor binds it to the looper of
	 * the thread that constructs the activity.
	 */
	@SuppressLint("HandlerLeak")
	final Handler _activityDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeCurrentActivityFromStack in onDestroy.
		GlobalApplicationContext.addCurrentActivityToStack(this);

		final Intent intent = getIntent();
		// Only the launching intent is handled here; intents sent to a running instance arrive
		// through onNewIntent.
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the global counters see each foreground period
		// once.
		GlobalApplicationContext.activityResumed();
		ClipboardSecurity.getInstance().restoreClipBoardText();
		// Example: create, first resume sets the flag, the user leaves and returns, the second
		// resume finishes.
		if (_returnedToActivity) {
			finish();
		} else {
			_returnedToActivity = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalApplicationContext.activityPaused();
		ClipboardSecurity.getInstance().clearClipBoard();
	}

	/**
	 * Any stop finishes the activity, so it lives only while visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ClipboardSecurity.getInstance().clearClipBoard();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClipboardSecurity.getInstance().clearClipBoard();
		Timber.d("on destroy");
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
	}

	/**
	 * Builds the folder record used as shortcut details for the zip contents page. Its id is the
	 * Downloads internal storage path and its name is "My Files". The date fields carry the "{dt}"
	 * marker followed by fixed millisecond values.
	 */
	private ContentValues getRootFolderForUnzip() {
		ContentValues shortcutDetails = new ContentValues();
		shortcutDetails.putNull("ShortSize");
		shortcutDetails.putNull("FileExtension");
		shortcutDetails.put("DateCreated", "{dt}" + "1325602873000");
		shortcutDetails.putNull("parent");
		shortcutDetails.putNull("FileNameNoExtension");
		shortcutDetails.putNull("FileCategory");
		shortcutDetails.put("type", 0);
		shortcutDetails.put("DateAccessed", "{dt}" + "1325602897000");
		shortcutDetails.putNull("ShortSize");
		shortcutDetails.put("size", 0);
		shortcutDetails.put("id", FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));
		shortcutDetails.put("DateModified","{dt}" + "1325602897000" + " ");
		shortcutDetails.put("name", "My Files");
		return shortcutDetails;
	}

	/**
	 * Same record as getRootFolderForUnzip, except that the id is the Imported internal storage
	 * path.
	 */
	private ContentValues getRootFolderForImported() {
		ContentValues shortcutDetails = new ContentValues();
		shortcutDetails.putNull("ShortSize");
		shortcutDetails.putNull("FileExtension");
		shortcutDetails.put("DateCreated", "{dt}" + "1325602873000");
		shortcutDetails.putNull("parent");
		shortcutDetails.putNull("FileNameNoExtension");
		shortcutDetails.putNull("FileCategory");
		shortcutDetails.put("type", 0);
		shortcutDetails.put("DateAccessed", "{dt}" + "1325602897000");
		shortcutDetails.putNull("ShortSize");
		shortcutDetails.put("size", 0);
		shortcutDetails.put("id", FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Imported));
		shortcutDetails.put("DateModified","{dt}" + "1325602897000" + " ");
		shortcutDetails.put("name", "My Files");
		return shortcutDetails;
	}


	/**
	 * Actions are compared case-insensitively. Only the three file actions and
	 * "openimportedfolder" are handled. Any other action does nothing and leaves the activity open
	 * until it stops. Any exception in the file branch, including a null data string or type, is
	 * printed and the activity finishes.
	 */
	private void processIntent(Intent intent) {
		if(
				StringUtils.equalsIgnoreCase(intent.getAction(), getString(R.string.intent_open_private_file_for_view))
				||
				StringUtils.equalsIgnoreCase(intent.getAction(), getString(R.string.intent_open_temporary_file_for_view))
				||
				StringUtils.equalsIgnoreCase(intent.getAction(), getString(R.string.intent_edit_temporary_file_for_upload))
		){
			try {
				Timber.d("received intent " + intent.getAction());
				Timber.d("Intent is processed " + (Looper.myLooper() == Looper.getMainLooper() ? "ON" : "OFF") + " main thread.");    

				String uri = URLDecoder.decode(FileProtector.decryptStringValue(intent.getDataString()), "UTF-8"); 
				String type = URLDecoder.decode(FileProtector.decryptStringValue(intent.getType()), "UTF-8");
				Timber.d("action.file.open uri:" + uri);
				Timber.d("action.file.open type:" + type);

				ContentValues localFileDetails = new ContentValues();
				localFileDetails.put("id", StringUtils.removeStartIgnoreCase(uri, "file://"));
				// getExtension takes the text after the last dot of the file name, e.g. "zip" for
				// "/a/b c.zip".
				String fileExtension = StringUtils.lowerCase(FilenameUtils.getExtension(localFileDetails.getAsString("id")));
				if(fileExtension.equalsIgnoreCase("zip")){
					String zipFileFullPath = localFileDetails.getAsString("id");
					// For "/a/b c.zip", getPath gives "a/" (FilenameUtils leaves out the leading
					// prefix) and getName gives "b c.zip"; both go into the page constructor.
					String zipFilePath = FilenameUtils.getPath(zipFileFullPath);
					String zipFileName = FilenameUtils.getName(zipFileFullPath);
					LocalFoldersContentsPage localContentPage = new LocalFoldersContentsPage("shortcutcontents", false , true, SharedFoldersMainPage.SelectionMode.None, null, true, zipFilePath, zipFileName);

					try{
						ContentValues zippedDetails = getRootFolderForUnzip();
						// Both branches run the same steps; the instance check decides only
						// whether the log line is written.
						if (LocalFoldersContentsPage.getInstance() != null) {
							Timber.d("[ZIP] Open unzipped file " + type);
							localContentPage.setOnFolderSelectionReturnPage(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));
							localContentPage.setShortcutDetails(zippedDetails);
							// The VM context is cast to MainDesktop, so any other context type
							// throws here and lands in the catch below.
							localContentPage.createView((MainDesktop)VirtualMachine.getVMExecutionContext().getContext(), null, VirtualMachine.getVMExecutionContext());
							VirtualMachine.getVMExecutionContext().displayPage(localContentPage);
							finish();
						} else {
							localContentPage.setOnFolderSelectionReturnPage(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));
							localContentPage.setShortcutDetails(zippedDetails);
							localContentPage.createView((MainDesktop)VirtualMachine.getVMExecutionContext().getContext(), null, VirtualMachine.getVMExecutionContext());
							VirtualMachine.getVMExecutionContext().displayPage(localContentPage);
							finish();
						}
					} catch (Exception e){
						Timber.d("[ZIP] Error opening extracted folder.");
						e.printStackTrace();
					}
				}else if(fileExtension.equalsIgnoreCase(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.EML))){
					Context ctx = VirtualMachine.getVMExecutionContext().getContext();
					// With no VM context, no service is started and finish is not called here.
					if(ctx!=null){
						final Intent emlService = new Intent(ctx, EmlService.class);
						emlService.putExtra("path", localFileDetails.getAsString("id"));
						// The received action is passed along unchanged as "mode".
						emlService.putExtra("mode", intent.getAction());
						VirtualMachine.getVMExecutionContext().getContext().startService(emlService);
						finish();
					}
				}else{
					// The extra defaults to false when the intent does not carry it.
					Boolean canEdit = intent.getBooleanExtra("canEdit", false);
					// This branch does not finish directly; the activity closes when
					// _activityDismissHandler receives a message, or when it stops.
					LocalFoldersContentsPage.openLocalFileForView(this, localFileDetails, canEdit, _activityDismissHandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}else if(StringUtils.equalsIgnoreCase(intent.getAction(), "openimportedfolder")){
			openImportedFolder(intent);
		}


	}
	/**
	 * Shows the imported folder page. It follows the same steps as the zip branch, but uses the
	 * Imported root record and a Root return page.
	 */
	private void openImportedFolder(Intent intent){
		Timber.d("received intent " + intent.getAction());
		Timber.d("Intent is processed " + (Looper.myLooper() == Looper.getMainLooper() ? "ON" : "OFF") + " main thread.");    

		LocalFoldersContentsPage localContentPage = new LocalFoldersContentsPage("shortcutcontents", false , true, SharedFoldersMainPage.SelectionMode.None, null);
		try{
			ContentValues importedDetails = getRootFolderForImported();
			// When a page instance exists, its host activity is used to create the view; otherwise
			// the VM context is cast to MainDesktop.
			if (LocalFoldersContentsPage.getInstance() != null) {
				Timber.d("Open imported folder");
				localContentPage.setOnFolderSelectionReturnPage(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
				localContentPage.setShortcutDetails(importedDetails);
				localContentPage.createView(LocalFoldersContentsPage.getInstance().getHostActivity(), null, VirtualMachine.getVMExecutionContext());
				VirtualMachine.getVMExecutionContext().displayPage(localContentPage);
				finish();
			} else {
				Timber.d("Open imported folder. Host activity is null.");
				localContentPage.setOnFolderSelectionReturnPage(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
				localContentPage.setShortcutDetails(importedDetails);
				localContentPage.createView((MainDesktop)VirtualMachine.getVMExecutionContext().getContext(), null, VirtualMachine.getVMExecutionContext());
				VirtualMachine.getVMExecutionContext().displayPage(localContentPage);
				finish();
			}
		} catch (Exception e){
			// Only the message is logged; finish is not called, so the activity stays open until
			// it stops.
			Timber.d("Error opening import folder. Message: " + e.getMessage());
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reference comparison, so only a repeat of the same Intent object is skipped.
		if (intent != _lastReceivedNewIntent) {
			_lastReceivedNewIntent = intent;
			processIntent(intent);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key reports activity to InactivityGuard.
		InactivityGuard.getInstance().userInteracted();
	}
}
