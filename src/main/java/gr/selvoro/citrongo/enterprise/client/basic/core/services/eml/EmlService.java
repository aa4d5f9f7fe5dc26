package gr.selvoro.citrongo.enterprise.client.basic.core.services.eml;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.EmlFinishedEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EMLParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Parses an .eml file on the service's worker thread, then shows the result in an email details
 * page on the main desktop.
 */
public class EmlService extends IntentService {

	private String previewModeTag = "gr.selvoro.citrongo.enterprise.client.intent.action.file.temporary.view";
	private static final String TAG = "Eml Service";

	public static final String PATH = "path";
	public static final String MODE = "mode";
	private String absoluteFilePath;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public EmlService() {
		super(TAG);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		VirtualMachine.getVMExecutionContext().startProgressBar();
		absoluteFilePath = intent.getStringExtra(PATH);
		// Preview mode is on only when the MODE extra matches previewModeTag, ignoring case.
		Boolean isPreviewMode = false;
		if (StringUtils.equalsIgnoreCase(intent.getStringExtra(MODE),
				previewModeTag)) {
			isPreviewMode = true;
		}

		try {
			EMLParser eml = new EMLParser();
			final List<ContentValues> list = eml.parseEmail(absoluteFilePath,
					isPreviewMode);
			// The finished event is posted before the page is opened on the UI thread, so
			// subscribers cannot rely on the page being shown yet.
			EventBus.getDefault().post(new EmlFinishedEvent());
			// Building and showing the page must happen on the UI thread; the VM context is cast
			// to MainDesktop for that.
			Timber.d("Open eml attachment");

			((MainDesktop) VirtualMachine.getVMExecutionContext().getContext())
					.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							openEmailDetailsPage(absoluteFilePath, list);
						}

					});
			VirtualMachine.getVMExecutionContext().stopProgressBar();
		} catch (FileNotFoundException e) {
			Timber.d(e.getMessage());
		} catch (Exception e) {
			Timber.d(e.getMessage());
		}
		// This runs on every path, so the progress bar is also stopped after a parse failure.
		VirtualMachine.getVMExecutionContext().stopProgressBar();
	}

	private void openEmailDetailsPage(String absoluteFilePath,
			List<ContentValues> data) {

		EmailDetailsPage emailDetailPage = new EmailDetailsPage("", null);
		// The last parsed entry supplies the "_To" address, so data must not be empty.
		String userEmailAddress = data.get(data.size() - 1).getAsString("_To");
		emailDetailPage.setEmailDetails(data, false, false, userEmailAddress);

		// View creation failures are logged, and the page is then not displayed.
		try {
			emailDetailPage.createView(
					(MainDesktop) VirtualMachine.getVMExecutionContext()
							.getContext(), null,
					VirtualMachine.getVMExecutionContext());
		} catch (JSONException e) {
			Timber.d(e.getMessage());
			return;
		} catch (Exception e) {
			Timber.d(e.getMessage());
			return;
		}

		Timber.d("Display eml attachment");
		VirtualMachine.getVMExecutionContext().displayPage(emailDetailPage);
		// As for a mail opened from a list, an HTML body is loaded only once the page is shown.
		emailDetailPage.renderBodyText();
	}
}
