/*
 * Marks one app version as the current one on the user's node server and reports progress through
 * sticky status events. Each intent posts a running event, sends the version id as a form
 * parameter, parses the JSON reply into the nested AppChangeResponse types and ends with a stopped
 * event, which carries the exception if anything failed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.io.IOException;
import java.util.HashMap;

import timber.log.Timber;

public class AppChangeRequestService extends IntentService {
    public static final String TAG = "AppChangeRequestService";

    public AppChangeRequestService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Posted sticky so a subscriber that registers later still sees that the request is in
        // progress.
        EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder().setTag(TAG).setRunning(true).build());
        String appVersionId                     = intent.getStringExtra("appzone_app_version_id");
        HashMap<String, String> urlParameters   = new HashMap<>();

        urlParameters.put("cgo.sappv", "1");
        urlParameters.put("cgo.appv", appVersionId);

        String urlBase = SessionData.getInstance().getURLScheme() + "://";
        urlBase += SessionData.getInstance().getUserNodeServerURL();
        urlBase += "/nr/iris/rni.aspx?";

        Timber.d("Setting app as current.");
        String jsonString;
        try {
            jsonString = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(urlBase, urlParameters, true);
            AppChangeResponse response = new Gson().fromJson(jsonString, AppChangeResponse.class);
            Timber.d("Received response: %s", jsonString);

            // Gson returns null for a null or empty body, so a missing reply, a reply without
            // FunctionResult and one flagged HasError all end up as a failed status in the catch
            // below.
            if (response == null || response.FunctionResult == null || response.FunctionResult.HasError) {
                throw new IOException("Invalid response");
            }

            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder().setTag(TAG).setRunning(false).build());
        } catch (Exception e) {
            Timber.e(e, "Error setting current app.");
            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder().setTag(TAG).setRunning(false).setException(e).build());
        }
    }

    /**
     * Field names must match the JSON keys, because Gson maps fields by name; a rename would leave
     * FunctionResult null and fail every call.
     */
    class AppChangeResponse {
        public Result FunctionResult;

        class Result {
            public boolean HasError;
        }
    }
}
