/*
 * Extracts a ZIP archive named in an incoming intent on the IntentService worker thread, and
 * reports progress, success or failure through a single notification ID. onHandleIntent reads the
 * folder, file name and e-mail flag, and shows an empty progress bar. UnzipAndExtractFile then
 * picks the destination, extractArchiveNotIris counts the entries and opens a stream, and
 * unzipFileOrFolder writes and indexes each file entry. The static fileName and notification
 * fields are shared by the instance methods and the static methods, so errorInUnzip relies on
 * mNotificationManager having been set by an earlier unzipProgress call.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.zipService;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.UnzipFinishedEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.Unzipper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class UnzipService extends IntentService {

	public static final String TAG = "UnzipService";
	public static final String PATH = "_name";
	public static final String NAME = "_path";
	public static final String FROM_EML_ATTACHMENT = "from_eml";
	private static final String KEY_DATA_CURRENT_PROGRESS = "current_progress";
	private static final int NOTIFICATION_ID = 5642324;
	/**
	 * These are static, so the notification state and the current file name persist across intents
	 * and can be read by the static error and completion methods.
	 */
	private static Notification mNotification;
	private static NotificationManager mNotificationManager;
	private static final int EXTRACT_CHUNK_SIZE = 8 * 1024;
	private static String fileName = "";
	private String filePath = "";
	boolean isFromEml = false;

	public UnzipService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		filePath = intent.getStringExtra(PATH);
		fileName = intent.getStringExtra(NAME);
		isFromEml = intent.getBooleanExtra(FROM_EML_ATTACHMENT, false);
		try {
			// Posting a 0-of-0 bar first also sets mNotificationManager before any extraction work
			// that could fail.
			unzipProgress(0, 0, fileName);
			UnzipAndExtractFile(filePath, fileName);
			completedUnzip(fileName);
		} catch (Exception e) {
			// Any failure in extraction ends here, and the progress notification is replaced by an
			// error notification.
			errorInUnzip(fileName);
			Timber.d("Could not unzip file.");
		}
	}

	private void UnzipAndExtractFile(String filePath, String fileName) throws Exception {
		File fileZip = null;
		try {
			File sourceFile = new File(filePath, fileName);
			if (CompilationConfiguration.useEncryptedLocalStorage()) {
				// Work on a temporary copy; it is removed again in the finally block
				fileZip = new File(FileSystemLocations.getStoreDataDirPath(), "temp.zip");
				// The copy is decrypted while it is made, so ZipFile and ZipInputStream below read
				// plain archive bytes.
				FileSystemOperations.copyFile(sourceFile, fileZip, FileSystemOperations.MODE_DECRYPT);
			} else {
				fileZip = sourceFile;
			}
           	File destinationDir = null;
           	// Example: for docs.zip, entries go to Downloads/docs when the archive came from an
           	// e-mail attachment, and otherwise to a docs folder next to the archive.
           	if (isFromEml) {
           		destinationDir = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), FilenameUtils.removeExtension(fileName));
           	} else {
           		destinationDir = new File(filePath, FilenameUtils.removeExtension(fileName));
           	}
    		extractArchiveNotIris(fileZip, destinationDir, true);
		} catch (Exception e) {
			Timber.d(e, "Could not extract file");
			throw e;
		} finally {
			// Only the temporary copy is deleted; in the unencrypted case fileZip is the source
			// archive and is kept.
			if (CompilationConfiguration.useEncryptedLocalStorage()) {
				fileZip.delete();
			}
		}
	}

	/**
	 * A short-lived ZipFile is used only to count the entries for the progress maximum, and the
	 * same file is then streamed through a ZipInputStream buffered in 8 KB chunks. Both streams
	 * are closed whether or not extraction succeeds.
	 */
	private void extractArchiveNotIris(File fileZip, File destinationDir,
			boolean sendProgressBroadcast) throws IOException {
		int size;
		FileInputStream fileInputStream = new FileInputStream(fileZip);
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream, EXTRACT_CHUNK_SIZE));
		try {
			ZipFile zipFile = new ZipFile(fileZip);
			try {
				size = zipFile.size();
			} finally {
				zipFile.close();
			}
			unzipFileOrFolder(zipInputStream, destinationDir, sendProgressBroadcast, size);
		} finally {
			zipInputStream.close();
			fileInputStream.close();
		}
	}

	/**
	 * Entries are streamed in archive order. Directory entries only advance the count, while each
	 * file entry is written to a temporary sibling, moved into place and recorded in
	 * LocalFileIndexer with its final length. mkdir creates only the last level, so the parent of
	 * targetDirectory must already exist.
	 */
	public void unzipFileOrFolder(ZipInputStream zipFile, File targetDirectory, boolean sendProgressBroadcast, int size)
			throws FileNotFoundException, IOException {
		if (!targetDirectory.exists())
			targetDirectory.mkdir();
		ZipEntry ze = null;
		int countUnzipped = 0;
		OutputStream bos;
		Bundle dataBundle = new Bundle();
		try {
			// Any exception ends the loop: the remaining entries are skipped and the failure is
			// passed on to the caller.
			while ((ze = zipFile.getNextEntry()) != null) {
				// Every entry is counted, directories included, against the size taken from
				// ZipFile.size(). For one folder and two files, the bar goes 1/3, 2/3, 3/3.
				countUnzipped++;
				dataBundle.putInt(KEY_DATA_CURRENT_PROGRESS, countUnzipped);
				unzipProgress(countUnzipped, size, fileName);
				if (!ze.isDirectory()) {
					// An entry whose canonical path leaves the target, such as ../x.txt, is
					// rejected. Both the final name and its temporary name with the test suffix
					// are checked.
					if (!isInsideDirectory(targetDirectory, new File(targetDirectory, ze.getName()))
							|| !isInsideDirectory(targetDirectory, new File(targetDirectory, ze.getName() + "test"))) {
						Timber.d("Skipping entry outside target directory: " + ze.getName());
						zipFile.closeEntry();
						continue;
					}
					Unzipper.createDirIfNeeded(targetDirectory, ze);
					Timber.d(targetDirectory.getAbsolutePath() + "/" + ze.getName() + "(compressed size "
							+ ze.getCompressedSize() + " bytes, " + "uncompressed size " + ze.getSize() + " bytes)");
					byte[] buffer = new byte[EXTRACT_CHUNK_SIZE];
					int bytesRead;
					// Entries are written to a temporary file first and moved into place afterwards
					File outputTemp = new File(targetDirectory, ze.getName() + "test");
	                bos = FileSystemOperations.getOutputStream(outputTemp, EXTRACT_CHUNK_SIZE, FileSystemOperations.MODE_AS_IS);
					boolean copied = false;
					try {
						while ((bytesRead = zipFile.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, bytesRead);
						}
						zipFile.closeEntry();
						bos.flush();
						copied = true;
					} finally {
						bos.close();
						// A failed copy removes the partial temporary file, so it is never moved
						// into place.
						if (!copied) {
							outputTemp.delete();
						}
					}
		            File destinationFile = new File(targetDirectory, ze.getName());
		            // The temporary file holds bytes written with MODE_AS_IS, and the final file
		            // is produced only by this move with MODE_ENCRYPT.
		            FileSystemOperations.moveFile(outputTemp, destinationFile, FileSystemOperations.MODE_ENCRYPT);
		            LocalFileIndexer.getInstance().saveFile(destinationFile.getAbsolutePath(), destinationFile.length());
				}
			}
		} catch (Exception e) {
			Timber.d("--unzip file failed:" + String.format("exception [%s] entry: name[%s] size[%s]", e.getMessage(), ze.getName(), ze.getSize()));
			// Every failure, including runtime exceptions, is wrapped in an IOException, which
			// matches the declared throws clause.
			throw new IOException(e);
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison. The appended
	 * separator means /data/docs2 does not match a base of /data/docs, and the directory itself
	 * does not count as inside.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * The ongoing notification is rebuilt on each call under the same ID, so each call replaces
	 * the previous bar. Tapping it opens MainDesktop.
	 */
	private void unzipProgress(int countUnzipped, int size, String fileName) {
		int notificationId = NOTIFICATION_ID;
		String bodyText = getString(R.string.EXTRACT_FILE);
		mNotification = new NotificationCompat.Builder(UnzipService.this)
				.setSmallIcon(R.drawable.ic_stat_unzip)
				.setColor(NotificationUtils.getNotificationColor(UnzipService.this))
				.setTicker(bodyText)
				.setProgress(size, countUnzipped, false).setContentTitle(bodyText).setContentText(fileName)
				.setContentIntent(PendingIntent.getActivity(UnzipService.this, 0, new Intent(UnzipService.this, MainDesktop.class), 0)).setOngoing(true).build();
		mNotificationManager = (NotificationManager) UnzipService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, mNotification);
		ActiveNotificationsCache.getInstance().addNotification(notificationId); 
	}

	private static void errorInUnzip(String fileName) {
		Timber.d("Unzip failed");
		// The ongoing progress notification is removed before the error notification is posted
		// under the same ID.
		mNotificationManager.cancel(NOTIFICATION_ID);
		ActiveNotificationsCache.getInstance().removeNotification(NOTIFICATION_ID); 

		Context context = GlobalApplicationContext.getGlobalApplicationContext();
		try {
			// Context.deleteFile acts on the app's private files directory, not on the archive
			// folder, and its errors are only printed when logging is enabled.
			context.deleteFile(fileName);
		} catch (Exception e) {
			if (CompilationConfiguration.isLoggingEnabled()) {
				e.printStackTrace();
			}
		}

		String errorText = context.getString(R.string.UNZIP_ERROR_NOTIFICATION_TEXT);

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		// With setProgress(0, 0, false) no bar is shown, and auto-cancel dismisses the
		// notification once it is tapped.
		mNotification = new NotificationCompat.Builder(context).setTicker(errorText).setColor(NotificationUtils.getNotificationColor(context)).setSmallIcon(R.drawable.ic_stat_unzip)
				.setProgress(0, 0, false).setContentTitle(errorText).setContentText(fileName).setContentIntent(contentIntent).setAutoCancel(true)
				.build();

		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		ActiveNotificationsCache.getInstance().addNotification(NOTIFICATION_ID); 
	}

	private static void completedUnzip(String fileName) {
		Timber.d("Unzip has been completed");
		Context context = GlobalApplicationContext.getGlobalApplicationContext();
		String completeText = context.getString(R.string.UNZIP_NOTIFICATION_TEXT);
		mNotification = new NotificationCompat.Builder(context)
				.setTicker(completeText)
				.setColor(NotificationUtils.getNotificationColor(context))
				.setSmallIcon(R.drawable.ic_stat_unzip)
				.setProgress(0, 0, false)
				.setContentTitle(completeText)
				.setContentText(fileName).setAutoCancel(true).build();
		// The manager is fetched again here, so the success path does not depend on an earlier
		// unzipProgress call.
		mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		ActiveNotificationsCache.getInstance().addNotification(NOTIFICATION_ID); 
		// Subscribers receive the archive name only after the completion notification has been
		// posted.
		EventBus.getDefault().post(new UnzipFinishedEvent(fileName));
	}
}
