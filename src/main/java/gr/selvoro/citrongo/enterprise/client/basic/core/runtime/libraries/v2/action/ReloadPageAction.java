/*
 * Refreshes the page that invoked the action. It maps the incoming scope to a caller scope through
 * ActionManager and looks up that page. On the UI thread, an HTML host page gets an event refresh
 * and any other page gets a plain refresh. If no page matches, nothing happens and success is
 * still returned.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

public class ReloadPageAction extends Action {

	public ReloadPageAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScopeIgnore, Properties out) throws Exception {
		// The incoming scope is not used directly; ActionManager.getCallerScope derives the scope
		// used to find the page.
		final String callerScope = ActionManager.getCallerScope(callerScopeIgnore);
		final ApplicationPage callerPage = (VirtualMachine.getVMExecutionContext().getPageFromScope(callerScope));

		Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (callerPage != null) {
					if (callerPage instanceof HTMLHostPage) {
						((HTMLHostPage) callerPage).pageEventRefresh(true);
					} else {
						callerPage.refresh();
					}
				}
			}
		});

		return composeResponse(true, null);
	}
}
