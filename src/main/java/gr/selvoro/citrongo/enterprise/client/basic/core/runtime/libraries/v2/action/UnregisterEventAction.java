/*
 * Removes an event callback registration from the caller's event holder. It uses the same key
 * scheme as event triggering: DataChange and CustomEvent become the type plus "_" plus the name,
 * and other types use the type alone.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.RegisterEventHolder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import timber.log.Timber;

public class UnregisterEventAction extends Action {

	public UnregisterEventAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID,
							   Properties extras) throws Exception {
		final String type = input
				.getProperty("type");
		// name defaults to an empty string, so a missing name for CustomEvent gives the key
		// "CustomEvent_".
		final String name = input.getProperty(
				"name", "");

		Response response;
		boolean result = this.unregisterEventInfo(type, name, callerID);

		if (!result)
			response = composeResponse(false,
					"Error unregister EventInfo to web page");
		else
			response = composeResponse(true, null);

		return response;
	}

	private boolean unregisterEventInfo(String eventType, String eventKey,
										String callerScope) {
		boolean success = true;
		RegisterEventHolder holder;
		String keyName = eventType;

		try {
			if (StringUtils.equalsIgnoreCase(eventType,
					"DataChange")
					|| StringUtils.equalsIgnoreCase(eventType, "CustomEvent")) {
				keyName = eventType + "_" + eventKey;
			}

			holder = ActionManager.getRegisterEventHolder(callerScope);
			// A caller with no holder counts as success; only an exception makes the result false.
			if (holder != null) {
				holder.removeEventInfo(keyName);
			}

		} catch (Exception e) {
			Timber.d(e, "registerEventInfoWithCallback error");
			success = false;
		}
		return success;
	}

}
