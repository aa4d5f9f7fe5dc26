/*
 * Checks that the "name" parameter holds a web or mailto URL, then opens it on the UI thread. With
 * the external flag it goes to another app through a view intent; otherwise it runs an openPage
 * action that shows it in an embedded web page inside the app. The response is composed before the
 * UI work runs, so success only means the URL passed validation. Failures while opening are only
 * logged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Patterns;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import timber.log.Timber;

public class OpenWebPageAction extends Action {

	public OpenWebPageAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(final Properties parameters, String callerScope, Properties out) throws Exception {
		Response response = null;
		String externalStr = parameters.getProperty("external");
		final boolean external;
		// Only "1" or "true", in any case, turn external on; null, "0", "yes" or any other value
		// keep the page inside the app.
		if ((externalStr != null) && (StringUtils.equalsIgnoreCase(externalStr, "1") || StringUtils.equalsIgnoreCase(externalStr, "true"))) {
			external = true;
		} else {
			external = false;
		}
		final String url = parameters.getProperty("name");
		String openPageTitleCandidate = parameters.getProperty("params");

		if (url != null && !url.trim().equalsIgnoreCase("") && (Patterns.WEB_URL.matcher(url).matches() || MailTo.isMailTo(url))) {

			final Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

			// Starting an activity and opening a page touch the UI, so both run on the UI thread.
			// Exceptions are caught inside the Runnable because they would surface on that thread,
			// not in execute.
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (external) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
							hostActivity.startActivity(intent);
						} else {
							// These entries go to executeAction together with the action string,
							// so its ${FILEURL} and ${TITLE} placeholders can be filled from them.
							ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
							actionReplaceableItems.getStorageForOthers().put("${FILEURL}", url);
							actionReplaceableItems.getStorageForOthers().put("${TITLE}", "Web");
							String openPageAction = "cgo:openPage(CGO.EmbeddedWebPage.FF00BBCD.1,${FILEURL},${TITLE},0,0,0,'','','')";
							VirtualMachine.getVMExecutionContext().executeAction("", openPageAction, actionReplaceableItems);
						}
					} catch (Exception e) {
						Timber.d(e, "Error while executing v2 action go.openWebPage");
					}
				}
			});

			response = composeResponse(true, null);

		} else {
			Timber.d("openWebPage: warning! the target url is null or empty");

			response = composeResponse(false, "Warning! The target url is null or empty or in invalid format");
		}

		return response;
	}

}
