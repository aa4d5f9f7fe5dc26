/*
 * Sends a named server method, plus optional string parameters, to the user's node web service.
 * The static postData helpers start this service with the method name and an optional map. On the
 * worker thread the service builds the "/ws/" URL from the session's scheme and server, puts the
 * method under "cgo.m", merges the extra map, and hands everything to CitronGoServicesProvider.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;

import java.util.HashMap;

import timber.log.Timber;

public class PostDataService extends IntentService {
    private static final String TAG = "PostDataService";

    public static final String EXTRA_METHOD = "extra_method";
    public static final String EXTRA_DATA = "extra_data";

    public static void postData(Context context, String method) {
        context.startService(new Intent(context, PostDataService.class).putExtra(EXTRA_METHOD, method));
    }

    /**
     * HashMap is Serializable, so the whole map travels as a single intent extra.
     */
    public static void postData(Context context, String method, HashMap<String, String> data) {
        context.startService(new Intent(context, PostDataService.class)
                .putExtra(EXTRA_METHOD, method)
                .putExtra(EXTRA_DATA, data));
    }

    public PostDataService() {
        super(PostDataService.class.getSimpleName());
        Timber.tag(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String method = intent.getStringExtra(EXTRA_METHOD);
        // A null or empty method name is logged and no request is sent.
        if (TextUtils.isEmpty(method)) {
            Timber.d("You must specify a cgo method to call.");
        } else {
            SessionData sessionData = SessionData.getInstance();
            String serviceURL = sessionData.getURLScheme() + "://" + sessionData.getUserNodeServerURL() + "/ws/";

            HashMap<String, String> data = new HashMap<>();
            // The method is put first, so an extra-data entry keyed "cgo.m" would overwrite it in
            // putAll.
            data.put("cgo.m", method);

            if (intent.hasExtra(EXTRA_DATA)) {
                try {
                    // If the cast or read fails, the error is logged and the request is still sent
                    // with the method alone.
                    HashMap<String, String> moreData = (HashMap<String, String>)
                            intent.getSerializableExtra(EXTRA_DATA);
                    if (moreData != null) {
                        data.putAll(moreData);
                    }
                } catch (Exception e) {
                    Timber.w(e, "Could not add data.");
                }

            }

            CitronGoServicesProvider.getInstance().postDataToService(serviceURL, data);
            Timber.d("Update for %s was triggered.", method);
        }

    }
}
