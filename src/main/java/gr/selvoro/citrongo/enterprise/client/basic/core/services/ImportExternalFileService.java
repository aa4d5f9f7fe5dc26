/*
 * Copies one file into the app's storage on a worker thread and reports progress through a single
 * notification. The source and destination paths come as intent extras. The service first shows an
 * indeterminate notification whose tap opens MainDesktop with the imported-folder action. It then
 * creates the destination folder, copies the file, records it in LocalFileIndexer and posts a
 * "finish" event on the EventBus. On success the same notification is replaced with a finished
 * message; on any exception the partial destination file is deleted and the notification is
 * switched to a failure message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.io.File;

import timber.log.Timber;

public class ImportExternalFileService extends IntentService {

	public static final String TAG = "ImportExternalFileService";
	/**
	 * Every notify call uses this ID, so the progress, finished and failed states replace one
	 * another instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 3463;
	private NotificationManager _notificationManager;
	/**
	 * Rebuilt for each intent inside the try, and reused by the catch block to update the same
	 * notification.
	 */
	private NotificationCompat.Builder _builder;

	/**
	 * Intent action MainDesktop receives when the notification is tapped.
	 */
	public static final String OPEN_IMPORTED_FOLDER = "openimportedfolder";

	public ImportExternalFileService() {
		super(ImportExternalFileService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; a null intent or a missing
	 * path extra means nothing is done.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String sourceFilePath = intent.getStringExtra("sourceFilePath");
			String destinationFilePath = intent
					.getStringExtra("destinationFilePath");

			if (sourceFilePath != null && destinationFilePath != null) {

				File sourceFile = new File(sourceFilePath);
				File destinationFile = new File(destinationFilePath);

				try {

					Intent openFolderPopupIntent = new Intent(ImportExternalFileService.this,
						MainDesktop.class);
				openFolderPopupIntent.putExtra("targetpage",
						"Subscriptions_2547_");
				openFolderPopupIntent
						.setAction(ImportExternalFileService.OPEN_IMPORTED_FOLDER);
				// On ICE_CREAM_SANDWICH and older, the flags bring an existing MainDesktop forward
				// and clear what is above it; on newer versions all flags are cleared.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					openFolderPopupIntent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				} else {
					openFolderPopupIntent.setFlags(0);
				}

				// The cast keeps only the low 32 bits of the millisecond clock, so the value may
				// be negative; only its difference from earlier request codes matters.
				int requestID = (int) System.currentTimeMillis(); // unique
																	// requestID
																	// to
																	// differentiate
																	// between
																	// various
																	// notification
																	// with same
																	// notification
																	// ID
				PendingIntent notifyIntent = PendingIntent.getActivity(
						ImportExternalFileService.this, requestID,
						openFolderPopupIntent, 0);

				_builder = new NotificationCompat.Builder(
						ImportExternalFileService.this);

				_builder.setColor(NotificationUtils.getNotificationColor(this));
				_builder.setContentTitle(getString(R.string.FILEANDFOLDERS_NOTIFICATION_IMPORT_TITLE));
				_builder.setContentText(sourceFile.getName());
				_builder.setSmallIcon(R.drawable.go_notification_icon);
				_builder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(sourceFile.getName()));
				// Zero max with indeterminate true shows a spinner-style bar, because copy
				// progress is not tracked.
				_builder.setProgress(0, 0, true);
				_builder.setAutoCancel(true);
				_builder.setContentIntent(notifyIntent);
				_notificationManager.notify(NOTIFICATION_ID, _builder.build());

				// The mkdirs result is not checked; a copy into a folder that still doesn't exist
				// would throw and reach the catch block.
				final File parentFolder = destinationFile.getParentFile();
				if (!parentFolder.exists())
					parentFolder.mkdirs();

				FileSystemOperations.copyFile(sourceFile, destinationFile, FileSystemOperations.MODE_AUTO);

				// The index is given the source file's length, read after the copy.
				LocalFileIndexer.getInstance().saveFile(destinationFile.getAbsolutePath(), sourceFile.length());

				Bundle args = new Bundle();
				args.putString("action", "finish");

				// Subscribers can tell this event apart by the service TAG and the "finish" action
				// in its args.
				EventBus.getDefault().post(
						new BasicBusEvent.Builder().setTag(TAG).setArgs(args).build());

				_builder.setContentTitle(getString(R.string.FILEANDFOLDERS_NOTIFICATION_IMPORT_TITLE_FINISH));
				_builder.setContentText(sourceFile.getName());
				_builder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(sourceFile.getName()));
				// Indeterminate false with zero max removes the progress bar from the
				// notification.
				_builder.setProgress(0, 0, false);
				_builder.setAutoCancel(true);
				_builder.setContentIntent(notifyIntent);
				_notificationManager.notify(NOTIFICATION_ID, _builder.build());

			} catch (Exception e) {
					// Deleting the destination drops whatever the failed copy had written.
					Timber.w("ImportExternalFileService exception. Message: " + e.getMessage());
					if (destinationFile != null)
						destinationFile.delete();

					if (sourceFile != null) {
						_builder.setContentTitle(getString(R.string.FILEANDFOLDERS_NOTIFICATION_IMPORT_TITLE_FAIL));
						_builder.setContentText(sourceFile.getName());
						_builder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(sourceFile.getName()));
					}
					// The failure notification keeps the content intent set before the error, if
					// the builder got that far.
					_builder.setProgress(0, 0, false);
					_builder.setAutoCancel(true);
					_notificationManager.notify(NOTIFICATION_ID, _builder.build());
				}
			}
		}
	}
}
