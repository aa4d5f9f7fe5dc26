/*
 * Answers every office request with a long toast and a failure Response saying office
 * functionality is not supported, without reading the request. openOfficeApp holds the alternative
 * path. It validates the file and asks LocalFoldersContentsPage whether SmartOffice should open
 * it, given the stored licence flag and the extension. If so, it launches the PicselViewer
 * activity by class name, with email, URL, edit and storage settings as extras.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class OpenOfficeAppAction extends Action {

	public OpenOfficeAppAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties data, String appId, Properties actionData) throws Exception {

		final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

		// A Toast must be shown from the UI thread, so it is posted there; the failure Response is
		// returned without waiting for it.
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.OFFICE_FUNCTIONALITY_IS_NOT_SUPPORTED_IN_THIS_APPLICATION),
						Toast.LENGTH_LONG).show();
			}
		});

		return composeResponse(false, "Office functionality is not supported in this application.");
	}

	@SuppressWarnings("unused")
	private Response openOfficeApp(String fileToOpen) {
		Response aResponse = null;
		String fileToOpenAbsolutePath = FileSystemOperations.fixFilePath(fileToOpen);

		if (fileToOpenAbsolutePath != null && !fileToOpenAbsolutePath.isEmpty()) {
			File fileToOpenFile = new File(fileToOpenAbsolutePath);
			// A null or empty fixed path and a missing file both give the same File does not
			// exists failure.
			if (fileToOpenFile.exists() == false) {
				aResponse = composeResponse(false, "File does not exists");
			} else {
				SharedPreferences varApp = DataToolProvider.getSharedPreferences(
						GlobalApplicationContext.getGlobalApplicationContext(),
						"AppData", Context.MODE_PRIVATE);

				// The licence flag comes from the AppData preferences and defaults to false when
				// it was never stored.
				boolean SmartOfficeLicence = varApp.getBoolean("SmartOfficeLicenceEnable", false);
				// The extension is lower-cased before the checks, so report.DOCX is tested as
				// docx.
				String extension = StringUtils.lowerCase(FilenameUtils.getExtension(fileToOpenAbsolutePath));

				boolean shouldBeHandledBySmartOffice = LocalFoldersContentsPage.decideIfSmartOfficeWillOpenThefile(SmartOfficeLicence, extension);

				if (shouldBeHandledBySmartOffice) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileToOpenFile));
					// The viewer is named by a class string, so a missing declaration only shows
					// when startActivity throws ActivityNotFoundException out of this method.
					it.setClassName(VirtualMachine.getVMExecutionContext().getContext(), "gr.selvoro.citrongo.enterprise.client.basic.smartoffice.PicselViewer");

					it.putExtra("bexteml", EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail());
					it.putExtra("bexturls", EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalURLS());
					it.putExtra("hasLocalEmail", GlobalApplicationContext.hasLocalEmail());
					it.putExtra("destinationPath", EditRemoteFileHelper.getDestinationPath(VirtualMachine.getVMExecutionContext().getContext()));
					it.putExtra("editRemoteFile", EditRemoteFileHelper.getEditMode(VirtualMachine.getVMExecutionContext().getContext()));
					// Each policy and storage setting is read from its helper at launch time and
					// passed to the viewer as an extra.
					it.putExtra("ENCRYPTED_FILE_SYSTEM", CompilationConfiguration.useEncryptedLocalStorage());

					it.putExtra("VIEW", 0);
					it.putExtra("ORIGINAL_LOCATION", fileToOpenAbsolutePath);

					// The size comes from LocalFileIndexer for the path, not from the File object,
					// and goes into addIntentFeatures together with the editability check.
					long plainTextFileSize = LocalFileIndexer.getInstance().getFileSize(fileToOpenAbsolutePath);
					boolean isEditableFile = IPicselViewer.canEditThisFile(extension);

					LocalFoldersContentsPage.addIntentFeatures(it, false, isEditableFile, plainTextFileSize);

					VirtualMachine.getVMExecutionContext().getContext().startActivity(it);

					aResponse = composeResponse(true, null);
				} else {
					// A file that SmartOffice should not handle gets the same unsupported message
					// as execute.
					aResponse = composeResponse(false, "Office functionality is not supported in this application.");
				}
			}
		} else {
			aResponse = composeResponse(false, "File does not exists");
		}
		return aResponse;
	}
}
