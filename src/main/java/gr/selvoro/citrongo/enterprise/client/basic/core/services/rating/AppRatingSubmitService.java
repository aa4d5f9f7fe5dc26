/*
 * Sends a user's app rating and comment to a rating server from a background IntentService, and
 * reports progress through sticky StatusUpdateEvents tagged with TAG. onHandleIntent first posts a
 * running event, then builds a URL-encoded form from the intent extras plus session and device
 * values, and POSTs it. A 200 reply body is only read and logged. Any other status still ends with
 * a plain not-running event, while an exception ends with a not-running event that carries the
 * exception. The HTTP client's connection manager is shut down in every case.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.rating;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import timber.log.Timber;

public class AppRatingSubmitService extends IntentService {

    public static final String TAG = "AppRatingSubmitService";
    /**
     * Extra keys are prefixed with TAG, e.g. "AppRatingSubmitService_extra_rating".
     */
    public static final String EXTRA_RATING = TAG + "_extra_rating";
    public static final String EXTRA_COMMENT = TAG + "_extra_comment";

    public AppRatingSubmitService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing rating extra is sent as 0.
        int rating = intent.getIntExtra(EXTRA_RATING, 0);
        String comment = intent.getStringExtra(EXTRA_COMMENT);

        // Sticky posting keeps the latest event, so a subscriber that registers later still sees
        // the current state.
        EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                .setTag(TAG)
                .setRunning(true)
                .build());

        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("comment",  comment));
        data.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        data.add(new BasicNameValuePair("username", SessionData.getInstance().getUserId()));
        data.add(new BasicNameValuePair("type", getType()));
        data.add(new BasicNameValuePair("companyDomain", SessionData.getInstance().getUserNodeServerURL()));
        // The userAgent field carries the session's device unique identifier, not a browser
        // string.
        data.add(new BasicNameValuePair("userAgent", SessionData.getInstance().getDeviceUniqueIdentifier()));
        data.add(new BasicNameValuePair("deviceId", DeviceProperties.getDeviceIMEI()));

        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The host comes from the rating.server system property and falls back to the built-in
            // default when that property is unset.
            String url = "https://" + System.getProperty("rating.server", "ratings.example") + "/start/getRatings.aspx";

            // Execute HTTP Post Request
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(data));

            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                // A newline is appended after every line, so the logged body always ends with one.
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }
                Timber.d("Feedback response: %s", builder.toString());
            }

            // This is reached for non-200 statuses too, so callers see completion without any
            // error.
            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                    .setTag(TAG)
                    .setRunning(false)
                    .build());
        } catch (Exception e) {
            Timber.e(e, "Could not send rating & feedback to server.");
            EventBus.getDefault().postSticky(new StatusUpdateEvent.Builder()
                    .setTag(TAG)
                    .setRunning(false)
                    .setException(e)
                    .build());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Maps the build flavour to a code, and the white-label check wins. A build where both checks
     * are true sends "2", AppZone alone sends "1", and neither sends "0".
     */
    private String getType() {
        return CompilationConfiguration.isSomeWhiteLabelApplication() ? "2" : (CompilationConfiguration.isAppZone() ? "1" : "0");
    }
}
