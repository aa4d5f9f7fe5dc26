/*
 * Fetches the full list of apps from the node server, removes the entry for the current default
 * app and publishes the rest as a sticky AppZoneAppsListEvent. The default app from the intent is
 * used only to choose which entry to remove; it is not sent to the server. Failures and missing
 * input end in a stopped event carrying an exception.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.AppZoneAppsListEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import timber.log.Timber;

public class AppListUpdateService extends IntentService {
    public static final String TAG = "AppListUpdateService";

    public AppListUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppZoneApplication defaultApp = intent.getParcelableExtra("appzone_app_default");

        // Just check default app here
        if (defaultApp != null && defaultApp.getAppId() != null) {
            EventBus.getDefault().postSticky(new AppZoneAppsListEvent.Builder().setTag(TAG).setRunning(true).build());

            HashMap<String, String> urlParameters = new HashMap<>();
            urlParameters.put("cgo.gappl",  "1");

            String urlBase = SessionData.getInstance().getURLScheme() + "://";
            urlBase += SessionData.getInstance().getUserNodeServerURL();
            urlBase += "/nr/iris/rni.aspx?";

            Timber.d("Starting app list update.");
            String jsonString;

            try {
                jsonString = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(urlBase, urlParameters, true);
                ArrayList<AppZoneApplication> appList;
                
                // Unlike the history service, a null body is handed straight to the parser, and
                // whatever it returns, including null, is posted as the event data.
                appList = AppZoneApplication.parseApplications(jsonString);

                // Sort appList by its natural order
                if (appList != null) {
                    // The order comes from AppZoneApplication's own compareTo. Removing one entry
                    // afterwards leaves the rest still sorted.
                    Collections.sort(appList);
                    // Remove the app matching the default app's id
                    AppZoneApplication applicationToRemove = null;
                    if (defaultApp != null && defaultApp.getAppId() != null) {
                        for (AppZoneApplication app : appList) {
                            // Matches on the studio id as a string: studio id 42 becomes "42" and
                            // matches a default app whose id is "42".
                            if (defaultApp.getAppId().equals(String.valueOf(app.getAppStudioId()))) {
                                applicationToRemove = app;
                                break;
                            }
                        }
                    }
                    // The first default-flagged entry is removed only when no id matched. Either
                    // way, at most one entry is removed.
                    if (applicationToRemove == null) {
                        // Otherwise remove the first app marked as default
                        for (AppZoneApplication app : appList) {
                            if (app.isDefault()) {
                                applicationToRemove = app;
                                break;
                            }
                        }
                    }
                    if (applicationToRemove != null) {
                        appList.remove(applicationToRemove);
                    }
                }
                // Send application list
                EventBus.getDefault().postSticky(new AppZoneAppsListEvent.Builder().setTag(TAG).setRunning(false).setData(appList).build());
            } catch (Exception e) {
                Timber.e(e, "Could not get app history.");
                EventBus.getDefault().postSticky(new AppZoneAppsListEvent.Builder().setTag(TAG).setRunning(false).setException(e).build());
            }

        } else {
            EventBus.getDefault().postSticky(new AppZoneAppsListEvent.Builder().setTag(TAG).setRunning(false).setException(new Exception()).build());
        }
    }
}
