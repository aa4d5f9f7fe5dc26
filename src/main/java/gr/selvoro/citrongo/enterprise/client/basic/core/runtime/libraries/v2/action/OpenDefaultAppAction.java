/*
 * Opens a local file in whichever external app handles its type. execute takes the path from the
 * file key of the JSON options property. openDefaultApp checks that the file exists and that some
 * activity resolves an ACTION_VIEW intent for its MIME type, then hands the work to the UI thread,
 * which shows a progress dialog and starts a worker thread. The worker copies or decrypts the file
 * into the store data directory. Back on the UI thread it schedules deletion of the copy and
 * launches the viewer on it, and the dialog is dismissed last however the worker ends.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class OpenDefaultAppAction extends Action {

	public OpenDefaultAppAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties data, String appId, Properties actionData) throws Exception {

		// A missing file key makes getString throw a JSONException, which leaves execute as an
		// exception rather than as a failure Response.
		String options = new JSONObject(data.getProperty("options")).getString("file");
		return openDefaultApp(options);
	}

	@SuppressWarnings("deprecation")
	private Response openDefaultApp(String fileToOpen) {
		// The VM context must be an Activity: the cast fails otherwise, and runOnUiThread is
		// needed to show the dialog and start the viewer.
		final Activity activity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
		final String fileToOpenAbsolutePath = FileSystemOperations.fixFilePath(fileToOpen);

		Response aResponse = null;

		if (fileToOpenAbsolutePath != null && !fileToOpenAbsolutePath.isEmpty()) {
			final File fileToOpenFile = new File(fileToOpenAbsolutePath);

			if (!fileToOpenFile.exists()) {
				aResponse = composeResponse(false, "File does not exists");
			} else {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

				String contentType = NativePagesResourceProvider.getMimeType(fileToOpenFile.getAbsolutePath());

				// This intent points at the source file and is only used to ask which activities
				// can view the type; the viewer is later launched on the copied file instead.
				intent.setDataAndType(Uri.fromFile(fileToOpenFile), contentType);

				final PackageManager packageManager = GlobalApplicationContext
						.getGlobalApplicationContext().getPackageManager();
				List<ResolveInfo> pkgAppsList = packageManager
						.queryIntentActivities(intent,
								PackageManager.GET_SIGNATURES);

				// Success is reported as soon as a handler exists. The copy runs later on its own
				// thread, and any failure there is only logged, never returned to the caller.
				if (pkgAppsList != null && !pkgAppsList.isEmpty()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ProgressIndicator progressIndicator = new ProgressIndicator(activity);
							progressIndicator.showProgressDialog(
									activity.getResources().getString(R.string.PREPARING_FILE_FOR_VIEW), false);

							Thread copyFileThread = new Thread() {
								@Override
								public void run() {
									try {
										// File name should be the name of the
										// file - not including path.
										final File destinationFile = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getName(fileToOpenAbsolutePath));

										// Creates an empty, private file with the same name in the
										// application's files directory.
										OutputStream fileCreator = GlobalApplicationContext.getGlobalApplicationContext()
												.openFileOutput(FilenameUtils.getName(destinationFile.getAbsolutePath()), Context.MODE_PRIVATE);

										// The stream is closed at once, because opening it only
										// serves to create the empty private file with that name.
										fileCreator.close();

										// When encrypted local storage is configured the copy is
										// made with MODE_DECRYPT, otherwise with MODE_AS_IS; both
										// branches log before and after.
										if (!CompilationConfiguration.useEncryptedLocalStorage()) {
											Timber.d("HttpServer - openLocalFileForView: copy file to temp " + destinationFile.getAbsolutePath());
											FileSystemOperations.copyFile(fileToOpenFile, destinationFile, FileSystemOperations.MODE_AS_IS);
											Timber.d("HttpServer - openLocalFileForView: done copy file to temp " + destinationFile.getAbsolutePath());
										} else {
											Timber.d("HttpServer - openLocalFileForView: decrypting file to temp " + destinationFile.getAbsolutePath());
											FileSystemOperations.copyFile(fileToOpenFile, destinationFile, FileSystemOperations.MODE_DECRYPT);
											Timber.d("HttpServer - openLocalFileForView: done decrypting file to temp " + destinationFile.getAbsolutePath());
										}

										activity.runOnUiThread(new Runnable() {
													/**
													 * Runs on UI thread.
													 */
													public void run() {
														// Just create a deletion process to delete the file after a short while, 1 minute.
														Timber.d("HttpServer - tempFileDeleteThread() started on " + fileToOpenAbsolutePath);

														// Because it is created inside runOnUiThread, the
														// no-argument Handler binds to the main looper, so
														// the delete runs there 60 * 1000 ms, one minute,
														// later, whether or not the viewer still has the
														// file open.
														final Handler handler = new Handler();
														handler.postDelayed(new Runnable() {
																public void run() {
																		Timber.d("HttpServer - tempFileDeleteThread() executing on " + fileToOpenAbsolutePath);
																		destinationFile.delete();
																}
														}, 60 * 1000);

														// The viewer starts only after the copy has
														// finished; it points at the copy, with a MIME type
														// computed from the copy's name, which matches the
														// source name.
														Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

														String contentType = NativePagesResourceProvider.getMimeType(destinationFile.getAbsolutePath());
														intent.setDataAndType(Uri.fromFile(destinationFile), contentType);

														VirtualMachine.getVMExecutionContext().getContext()
																.startActivity(intent);
													}
												});
									} catch (Exception e) {
										Timber.d(e, "Open default app failed #1");
									} finally {
										// This is posted after the viewer launch and runs on the
										// UI thread on success and failure alike.
										activity.runOnUiThread(new Runnable() {
											public void run() {
												progressIndicator.dismiss();
											}
										});
									}
								}
							};
							copyFileThread.start();
						}
					});
					aResponse = composeResponse(true, null);
				} else {
					aResponse = composeResponse(false, "There is no application available to handle this type of file.");
				}
			}
		} else {
			aResponse = composeResponse(false, "File does not exists");
		}

		return aResponse;
	}
}
