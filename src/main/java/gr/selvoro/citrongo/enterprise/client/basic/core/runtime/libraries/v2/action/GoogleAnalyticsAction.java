/*
 * Handles four analytics operations, chosen by the action name given at construction. Each reads
 * its arguments from a JSON string in the "options" input property and hands them to the static
 * Analytics helpers. Every branch turns the helper's result into a success or failure Response,
 * and unknown action names get an "Invalid action" failure. Missing keys or malformed numbers
 * raise exceptions that leave execute instead of becoming failure responses.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.analytics.Analytics;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import org.json.JSONObject;

public class GoogleAnalyticsAction extends Action {

	public GoogleAnalyticsAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

		Response response = null;

		switch (mAction) {
		case "system.googleAnalyticsInitialize":

			JSONObject optionsObject = new JSONObject(input.getProperty("options"));

			String trackerId = optionsObject.getString("trackerId");
			String dispatchInterval = optionsObject.getString("dispatchInterval");
			String trackPages = optionsObject.getString("trackPages");

			// dispatchInterval arrives as a string and goes through Integer.parseInt, so "30"
			// works but "30s" throws; a null tracker counts as a failed initialization.
			if (Analytics.getTrackerInstance(trackerId, Integer.parseInt(dispatchInterval)) != null) {
				// Only the exact string "true" turns page tracking on; "TRUE", "1" or any other
				// value turns it off.
				if (trackPages.equals("true")) {
					Analytics.setShouldTrackPages(true);
				} else {
					Analytics.setShouldTrackPages(false);
				}
				response = composeResponse(true, null);
			} else {
				response = composeResponse(false, "system.googleAnalyticsInitialize error on initialization");
			}

			break;

		case "system.googleAnalyticsSendEvent":

			JSONObject optionsObject2 = new JSONObject(input.getProperty("options"));

			String category = optionsObject2.getString("category");
			String action = optionsObject2.getString("action");
			String label = optionsObject2.getString("label");
			String value = optionsObject2.getString("value");
			// The event value must be a decimal integer string, since it is parsed to a long; for
			// example "5" becomes 5L.
			Boolean analyticsStatus = Analytics.sendEventAnalytic(category, action, label, Long.parseLong(value));

			if (analyticsStatus) {
				response = composeResponse(true, null);
			} else {
				response = composeResponse(false, "system.googleAnalyticsSendEvent error while sending event");
			}

			break;

		case "system.googleAnalyticsScreenEvent":

			JSONObject optionsObject3 = new JSONObject(input.getProperty("options"));

			String screeName = optionsObject3.getString("name");
			Boolean analyticsStatus2 = Analytics.sendScreenTitleAnalytic(screeName);

			if (analyticsStatus2) {
				response = composeResponse(true, null);
			} else {
				response = composeResponse(false, "system.googleAnalyticsSendEvent error while sending screen event");
			}

			break;

		case "system.googleAnalyticsDispatch":
			
			Boolean analyticsStatus3 = Analytics.dispatchAnalytics();

			if (analyticsStatus3) {
				response = composeResponse(true, null);
			} else {
				response = composeResponse(false, "system.googleAnalyticsDispatch error dispatching event");
			}

			break;
		default:
			response = composeResponse(false, "Invalid action");
			break;
		}

		return response;
	}
}
