/*
 * Fires a script event to the callbacks registered for it in a chosen scope. execute validates
 * type and scope, and goTriggerEvent builds the event key and dispatches it. "page" reaches the
 * current page, "stack" every page in the current page stack, "app" the application context, and
 * "global" both the application context and the stack. Each target looks up its own callback for
 * the key, is skipped when none is registered, and receives the data JSON as the callback
 * argument.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class TriggerEventAction extends Action {

	public TriggerEventAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID,
							   Properties extras) throws Exception {
		final String type = input
				.getProperty("type");
		final String name = input
				.getProperty("name");
		final String scope = input
				.getProperty("scope");
		JSONObject data = new JSONObject(
				input.getProperty("data"));

		Response response;

		// Scope is matched ignoring case. A null type or scope, or any scope outside the four
		// known names, yields a generic error without dispatching; name is not checked here.
		if (type == null || scope == null || (!scope.equalsIgnoreCase("page") &&
				!scope.equalsIgnoreCase("stack") &&
				!scope.equalsIgnoreCase("app") &&
				!scope.equalsIgnoreCase("global")))
			response = composeResponse(false,
					composeGenericErrorMessage(this.mAction));
		else {
			response = goTriggerEvent(type, name, scope, data, callerID);
		}

		return response;
	}

	private Response goTriggerEvent(String eventName, String key, String scope,
									JSONObject data, String callerScope) {
		Response response;

		try {
			String cbInfoName = eventName;
			// DataChange and CustomEvent events are keyed per name, so type "DataChange" with name
			// "cart" looks up "DataChange_cart", while other types use the type alone.
			// UnregisterEventAction builds the same key.
			if (StringUtils.equalsIgnoreCase(eventName,
					"DataChange")
					|| StringUtils.equalsIgnoreCase(eventName,
					"CustomEvent")) {
				cbInfoName += "_" + key;
			}
			if (scope.equalsIgnoreCase("page")) {
				ApplicationPage caller = VirtualMachine.getVMExecutionContext()
						.getCurrentPage();
				this.triggerCallbackOnPage(caller, cbInfoName, data);
			} else if (scope.equalsIgnoreCase("stack")) {
				this.triggerCallBackOnStack(cbInfoName, data);
			}  else if (scope.equalsIgnoreCase("app")) {
				this.triggerCallbackOnApplicationContext(cbInfoName, data);
			}   else if (scope.equalsIgnoreCase("global")) {
				this.triggerCallbackOnApplicationContext(cbInfoName, data);
				this.triggerCallBackOnStack(cbInfoName, data);
			}

			// Success means that dispatch ran without throwing, not that any callback existed.
			response = composeResponse(true, null);
		} catch (Exception e) {
			Timber.d(e, e.getLocalizedMessage());
			response = composeResponse(false, e.getLocalizedMessage());
		}

		return response;
	}

	private void triggerCallBackOnStack(String cbInfoName, JSONObject data) {

		int stackSize = VirtualMachine.getVMExecutionContext()
				.getCurrentPageStackNumber();

		ApplicationPage caller = VirtualMachine.getVMExecutionContext()
				.getCurrentPage();
		triggerCallbackOnPage(caller, cbInfoName, data);

		// The current page was handled above, so previous pages start at index 1. With a stack of
		// 3, the current page, previous page 1 and previous page 2 are notified.
		for (int i = 1; i < stackSize; i++) {
			caller = VirtualMachine.getVMExecutionContext().getPreviousPage(i);
			triggerCallbackOnPage(caller, cbInfoName, data);
		}
	}

	private boolean triggerCallbackOnPage(ApplicationPage callerPage,
										  String cbInfoName, JSONObject data) {

		boolean wasCall = false;
		try {
			// Only HTML host pages hold event callbacks; null and other page types are skipped.
			// Errors are logged rather than stopping the walk over the stack.
			if (callerPage != null && callerPage instanceof HTMLHostPage) {
				HTMLHostPage hp = (HTMLHostPage) callerPage;
				String onDataChangeCB = hp.getCallbackForEventInfo(cbInfoName);
				if (onDataChangeCB != null) {
					ActionManager.callBackFunctionOnWebViewForHTMLHostPage(hp,
							ActionManager.createCallback(onDataChangeCB,
									data.toString()));
					wasCall = true;
				}
			}
		} catch (Exception e) {

			Timber.d(e, e.getMessage());
		}
		return wasCall;
	}

	private void triggerCallbackOnApplicationContext(String cbInfoName, JSONObject data) {
		String onDataChangeCB = ApplicationV2Context.getInstance().getCallbackForEventInfo(cbInfoName);
		if (onDataChangeCB != null) {
			ApplicationV2Context.getInstance().triggerCallback(ActionManager.createCallback(onDataChangeCB, data.toString()));
		}
	}
}
