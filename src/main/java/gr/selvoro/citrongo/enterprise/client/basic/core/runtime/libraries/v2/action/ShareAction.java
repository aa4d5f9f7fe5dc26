/*
 * Opens the system share chooser with text, a link and optionally an image, and reports the user's
 * choice later through a script callback. execute reads the options JSON and passes it to
 * shareToSocialMedia. That method builds an ACTION_SEND intent and turns the image source into a
 * shareable URI through returnURIForImage. It registers a result processor under request code 59
 * and starts the chooser with that same code. The immediate response only says that the chooser
 * was launched; success, cancel or error arrive through the callback for the caller's scope.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.FileProviderHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

import timber.log.Timber;

public class ShareAction extends Action {

	private static final String IMAGE_TYPE_BASE64 = "base64";
	private static final String IMAGE_TYPE_PATH = "path";

	public ShareAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID,
			Properties extras) throws Exception {

		// Get all parameters from proper JSON object
		String callbackJSONStr = input
				.getProperty("callback");
		JSONObject actionOptions = new JSONObject(
				input.getProperty("options"));
		// getString throws when any of the four keys is missing from options, so the exception
		// leaves execute before anything is shown.
		String text = actionOptions.getString("text");
		String url = actionOptions.getString("url");
		String imageType = actionOptions.getString("imagetype");
		String imageSrc = actionOptions.getString("imagesrc");

		return shareToSocialMedia(text, url, imageType, imageSrc,
				callbackJSONStr, callerID);
	}

	private Response shareToSocialMedia(String text, String url, String imageType, String imageSrc,
										final String callback, final String callerScope) {

		try {
			final Activity activity = (Activity) VirtualMachine
					.getVMExecutionContext().getContext();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String messageToSend = "";

			if(!StringUtils.isEmpty(text)) {
				messageToSend = text;
			}

			if(!StringUtils.isEmpty(url)) {
				// A newline separates text and url only when both are present: text "Hi" and url
				// "x" give "Hi\nx", while url alone gives just "x".
				String urlInserted = (!StringUtils.isEmpty(messageToSend) ? "\n" + url : url);
				messageToSend += urlInserted;
			}

			if(!StringUtils.isEmpty(messageToSend)) {
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
			}

			if(!StringUtils.isEmpty(imageSrc) && !StringUtils.isEmpty(imageType)) {
				intent.setType("image/*");
				final Uri imageUri = returnURIForImage(activity, imageSrc, imageType);
				if (imageUri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}
			}

			// Runs when the chooser returns. RESULT_OK maps to a success callback, RESULT_CANCELED
			// to a cancel message and any other code to a generic error. Failures while sending
			// the callback are only logged.
			ActivityResultProcessor processor = new ActivityResultProcessor() {

				@Override
				public void processActivityResult(int requestCode, int resultCode, Intent data) {
					try {
						if(resultCode == Activity.RESULT_OK){
							ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, ActionManager.composeResponse(true, null)));
						} else if (resultCode == Activity.RESULT_CANCELED){
							ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, ActionManager.composeResponse(false, String.format("Action %s was canceled", mAction))));
						} else {
							ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, ActionManager.composeResponse(false, String.format("An error occurred while trying to execute action %s", mAction))));
						}
					} catch (Exception e) {
						Timber.d(e, "Error in getting result from OnActivityResult");
					}
				}
			};

			// The processor is registered before the chooser starts and under the same code 59
			// that is passed to startActivityForResult, so the result can be routed back to it.
			VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(59, processor);

			activity.startActivityForResult( Intent.createChooser(intent, activity.getString(R.string.intent_share_generic_text) ), 59);

		} catch (Exception e) {
			Timber.d(e, "Exception for action" + mAction);
			return composeResponse(false,
					String.format(
							"An error occurred while trying to execute action %s",
							mAction));
		}

		return composeResponse(true, null);
	}

	/**
	 * Returns a content URI for the image, or null when the type is neither "base64" nor "path" or
	 * when building the file throws.
	 */
	private Uri returnURIForImage(final Activity activity, final String imageSrc, String imageType) {
		try {
		if (StringUtils.equals(imageType, IMAGE_TYPE_BASE64)) {
			// A base64 source is written to a temporary file whose name is a random UUID plus
			// ".png", so each share gets its own file name.
			final File file = FileProviderHelper.getTempUnencryptedFile(imageSrc,
							UUID.randomUUID().toString() + ".png");
			return FileProviderHelper.getSharedFileUri(activity, file);

		} else if (StringUtils.equals(imageType, IMAGE_TYPE_PATH)) {
			String path = FileSystemOperations.fixFilePath(imageSrc);
			// When fixFilePath yields null, the source is resolved again with fixRootFilePath.
			if (path == null) {
				path = FileSystemOperations.fixRootFilePath((imageSrc));
			}
			final File file = FileProviderHelper.getTempUnencryptedFile(new File(path), false);
			return FileProviderHelper.getSharedFileUri(activity, file);
		}
		} catch(Exception e) {
			Timber.d(e, "Exception for action" + mAction);
		}
		return null;
	}

}
