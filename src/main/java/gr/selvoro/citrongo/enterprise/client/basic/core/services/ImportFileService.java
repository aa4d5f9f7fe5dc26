/*
 * Moves a file into the app's internal Downloads folder under a given name, records it in
 * LocalFileIndexer, and then acts on the requested action code. Path, name, content type, size and
 * action come as intent extras. The target path is canonicalised and rejected unless it stays
 * inside the Downloads folder. ACTION_OPEN_DOWNLOADS opens the Downloads folder screen,
 * ACTION_DOWNLOAD stops after the move, and every other code opens the file in
 * LocalFileViewActivity. Any failure is only logged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.LocalFoldersContentsPageWrapActivity;

import interfaces.IFileProtector;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class ImportFileService extends IntentService {
	private static final String TAG = "ImportFileService";

	public static final int ACTION_NONE = -1;
	/**
	 * Only OPEN_DOWNLOADS, DOWNLOAD and DOWNLOAD_AND_EDIT get distinct handling below; PREVIEW,
	 * DOWNLOAD_AND_OPEN, DOWNLOAD_INLINE and NONE all reach openFile without the edit flag.
	 */
	public static final int ACTION_PREVIEW = 0,  ACTION_DOWNLOAD = 1, ACTION_DOWNLOAD_AND_OPEN = 2, ACTION_DOWNLOAD_AND_EDIT = 3, ACTION_DOWNLOAD_INLINE = 4, ACTION_OPEN_DOWNLOADS = 5; 

	public ImportFileService() {
		super(ImportFileService.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		// A missing action extra is treated as a preview, so the file is opened after import.
		int actionType = intent.getIntExtra("Action", ACTION_PREVIEW);
		String path = intent.getStringExtra("Path");
		String fileName = intent.getStringExtra("Filename");
		String contentType = intent.getStringExtra("ContentType");
		// A missing size is recorded in the index as 0.
		long size = intent.getLongExtra("Size", 0);
		if (path != null) {
			try {
				String internalDownloadsPath = FileSystemLocations
						.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);

				File toBeImported = new File(path);

				// The leading slash is joined under the Downloads folder, so a name "a.pdf" yields
				// Downloads/a.pdf.
				File imported = new File(internalDownloadsPath, "/" + fileName);

				// A name such as "../x" canonicalises outside Downloads and throws before anything
				// is moved.
				if (!isInsideFolder(new File(internalDownloadsPath, ""), imported)) {
					throw new IOException("Invalid file name: " + fileName);
				}

				FileSystemOperations.moveFile(toBeImported, imported, FileSystemOperations.MODE_AS_IS);

				LocalFileIndexer.getInstance().saveFile(imported.getAbsolutePath(), size);

				if (actionType == ACTION_OPEN_DOWNLOADS) {
					startActivity(LocalFoldersContentsPageWrapActivity
							.getLocalFoldersActivityIntent(
									ImportFileService.this,
									internalDownloadsPath));
				} else if (actionType != ACTION_DOWNLOAD)
					openFile(actionType, imported, contentType);

			} catch (Exception e) {
				// Errors are logged and swallowed; the caller gets no result back.
				Timber.e(e.getMessage());
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/Downloads2/x from matching the base
		// /data/Downloads.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void openFile(int action, File f, String contentType) {
		try {

			Intent openFileViewIntent = new Intent(ImportFileService.this,
					LocalFileViewActivity.class);
			openFileViewIntent.setAction(getString(R.string.intent_open_private_file_for_view));

			// Only ACTION_DOWNLOAD_AND_EDIT adds the canEdit extra.
			if (action == ACTION_DOWNLOAD_AND_EDIT)
				openFileViewIntent.putExtra("canEdit", true);

			// NEW_TASK is needed because the activity is started from a service context rather
			// than an activity.
			openFileViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			// The file URI string and the content type are both passed through encryptStringValue
			// of a protector obtained for the device's Android ID before being set on the intent.
			IFileProtector protector = FileProtector.getInstance(DeviceProperties
					.getAndroidId());
			openFileViewIntent.setDataAndType(
					Uri.parse(protector
							.encryptStringValue(Uri.fromFile(f).toString())),
					protector.encryptStringValue(contentType));

			startActivity(openFileViewIntent);
		} catch (ActivityNotFoundException e) {
			Timber.e(e.getMessage());
		}
	}
}
