/*
 * Sends screen views and events through one static Google Analytics tracker shared by all callers.
 * getTrackerInstance must run first to create that tracker; until then every send method returns
 * false and does nothing, while dispatchAnalytics works without it. Page tracking on activity
 * start is further gated by a flag set through setShouldTrackPages, which starts as false.
 */
package gr.selvoro.citrongo.enterprise.client.basic.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;

public class Analytics {
    /**
     * Set only by getTrackerInstance.
     */
    private static Tracker mGoogleTracker;
    private static boolean mShouldTrackPages;

    private static boolean isTrackerAlive() {
        return mGoogleTracker != null;
    }

    public static void trackActivityStart(Activity activity) {
        if (mShouldTrackPages) {
            // The screen name is the activity's simple class name, so a class named MainActivity
            // is reported as "MainActivity".
            sendScreenAnalytic(activity.getClass());
        }
    }

    public static void setShouldTrackPages(boolean shouldTrackPages) {
        mShouldTrackPages = shouldTrackPages;
    }

    public static void trackActivityStop(Activity activity) {
    }

    public static Tracker getTrackerInstance(String analyticsId, int dispatchPeriod) {
        // Each call builds a new tracker for the given id and replaces the shared one.
        GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(GlobalApplicationContext.getGlobalApplicationContext());

        mGaInstance.getLogger().setLogLevel(0);
        // dispatchPeriod is passed straight to the library's local dispatch period, which it reads
        // in seconds.
        mGaInstance.setLocalDispatchPeriod(dispatchPeriod);

        mGoogleTracker = mGaInstance.newTracker(analyticsId);
        return mGoogleTracker;
    }

    public static boolean sendScreenAnalytic(Class className) {
        if (!isTrackerAlive())
            return false;

        mGoogleTracker.setScreenName(className.getSimpleName());
        mGoogleTracker.send(new HitBuilders.AppViewBuilder().build());
        // The screen name is cleared after the hit is sent, so later hits such as events are not
        // tagged with this screen.
        mGoogleTracker.setScreenName(null);
        return true;
    }

    public static boolean sendScreenTitleAnalytic(String screenTitle) {
        if (!isTrackerAlive())
            return false;

        mGoogleTracker.setScreenName(screenTitle);
        mGoogleTracker.send(new HitBuilders.AppViewBuilder().build());
        mGoogleTracker.setScreenName(null);
        return true;
    }

    public static boolean sendEventAnalytic(String category, String action, String label, long value) {
        if (!isTrackerAlive())
            return false;

        // Category, action, label and value go into one event hit as given; nothing is checked or
        // defaulted here.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value);

        mGoogleTracker.send(builder.build());
        return true;
    }

    public static boolean dispatchAnalytics() {
        GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(GlobalApplicationContext.getGlobalApplicationContext());
        // Flushes locally queued hits now instead of waiting for the dispatch period, and returns
        // true unconditionally.
        mGaInstance.dispatchLocalHits();
        return true;
    }
}
