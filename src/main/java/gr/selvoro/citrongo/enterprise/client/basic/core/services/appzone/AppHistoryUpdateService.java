/*
 * Fetches the version history of one app from the node server and publishes it as a sticky
 * AppZoneAppHistoryListEvent. The intent must carry the app's default version as a parcelable. The
 * service requests the list for that app id, replaces the server's default entry with the one it
 * was given, sorts the result and posts it. A missing input, or any failure while fetching or
 * parsing, ends in a stopped event with an exception.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.AppZoneAppHistoryListEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import timber.log.Timber;

public class AppHistoryUpdateService extends IntentService {

    public static final String TAG = "AppHistoryUpdateService";

    public AppHistoryUpdateService() {
        super(TAG);
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        AppZoneApplication applicationDefault = intent.getParcelableExtra("appzone_app_default");
        // Without the default app there is no id to request, so the else branch posts a stopped
        // event with a bare Exception and no data.
        if (applicationDefault != null) {
            EventBus.getDefault().postSticky(new AppZoneAppHistoryListEvent.Builder().setTag(TAG).setRunning(true).build());


            HashMap<String, String> urlParameters = new HashMap<>();
            urlParameters.put("cgo.gappl",  "1");
            urlParameters.put("cgo.appv",   applicationDefault.getAppId());


            String urlBase = SessionData.getInstance().getURLScheme() + "://";
            urlBase += SessionData.getInstance().getUserNodeServerURL();
            urlBase += "/nr/iris/rni.aspx?";

            Timber.d("Starting app history update [appId=" + applicationDefault.getAppId() + "].");
            String jsonString;
            try {
                jsonString = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(urlBase, urlParameters, true);

                Timber.d("JSON from app list: " + jsonString);

                ArrayList<AppZoneApplication> applicationList;
                // A null body counts as an empty history, not an error, so the posted list still
                // holds the given default app.
                if (jsonString == null) {
                    applicationList = new ArrayList<>();
                } else {
                    applicationList = AppZoneApplication.parseApplications(jsonString);
                }

                // Remove the first app marked as default from the fetched list
                AppZoneApplication defaultApp = null;
                // Only the first entry flagged as default is removed. If the server flags none,
                // nothing is removed and the list grows by one.
                for (AppZoneApplication app : applicationList) {
                    if (app.isDefault()) {
                        defaultApp = app;
                        break;
                    }
                }
                if (defaultApp != null) {
                    applicationList.remove(defaultApp);
                }

                // Add the given default app instead
                applicationList.add(applicationDefault);

                // Default apps first, then by upload date descending
                if (applicationList != null){
                    // Entries flagged default sort ahead of the others, and ties fall back to
                    // upload date, newest first. For example, a default app dated 100 and others
                    // dated 300 and 200 sort as 100, 300, 200. The given app goes first only if
                    // its own isDefault is true.
                    Collections.sort(applicationList, new Comparator<AppZoneApplication>() {
                        public int compare(AppZoneApplication o1, AppZoneApplication o2) {
                            if(o1.isDefault() && !o2.isDefault()){
                                return -1;
                            }else if(!o1.isDefault() && o2.isDefault()){
                                return 1;
                            }else {
                                // o2 is compared to o1 so the order is descending; Long.compareTo
                                // avoids the overflow that subtracting the two timestamps could
                                // cause.
                                return Long.valueOf(o2.getUploadDateLong()).compareTo(o1.getUploadDateLong());
                            }
                        }
                    });
                }

                // Send application list
                EventBus.getDefault().postSticky(new AppZoneAppHistoryListEvent.Builder().setTag(TAG).setRunning(false).setData(applicationList).build());
            } catch (Exception e) {
                Timber.e(e, "Could not get app history.");
                EventBus.getDefault().postSticky(new AppZoneAppHistoryListEvent.Builder().setTag(TAG).setRunning(false).setException(e).build());
            }

        } else {

            EventBus.getDefault().postSticky(new AppZoneAppHistoryListEvent.Builder().setTag(TAG).setRunning(false).setException(new Exception()).build());
        }
    }
}
