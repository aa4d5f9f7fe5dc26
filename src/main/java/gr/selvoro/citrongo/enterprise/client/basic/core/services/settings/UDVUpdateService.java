/*
 * Triggers a server-side call named by a method string. updateUdv starts this IntentService with
 * the method as an extra. onHandleIntent, on the worker thread, posts that method as the single
 * form field cgo.m to the user's node server.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.settings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;

import timber.log.Timber;

public class UDVUpdateService extends IntentService {

    private static final String TAG = "UDVUpdateService";
    public static final String EXTRA_METHOD = "extra_method";

    public static void updateUdv(Context context, String method) {
        context.startService(new Intent(context, UDVUpdateService.class)
                .putExtra(EXTRA_METHOD, method));
    }

    public UDVUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String method = intent.getStringExtra(EXTRA_METHOD);
        // A null or empty method only logs and sends nothing.
        if (TextUtils.isEmpty(method)) {
            Timber.d("[UDV Update] You must specify a cgo method to call.");
        } else {
            SessionData sessionData = SessionData.getInstance();
            String url = sessionData.getURLScheme() + "://" + sessionData.getUserNodeServerURL() + "/ws/";
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("cgo.m", method);
            CitronGoServicesProvider.getInstance().postDataToService(url, postData);
            Timber.d("[UDV Update] Update for %s was triggered.", method);
        }
    }
}
