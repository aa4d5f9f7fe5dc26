/*
 * Decides when to prompt for an app rating by keeping a count in a private SharedPreferences file
 * and comparing it with a threshold that defaults to 30. A single process-wide instance is built
 * from the first Context passed to get. While rating is enabled, increment and forceCheck post a
 * StatusUpdateEvent tagged EVENT_TAG on the default EventBus once the count reaches the threshold,
 * so listeners can show the dialog. submitRating passes the user's answer to
 * AppRatingSubmitService. Every write uses commit, so each change is on disk when the call
 * returns.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.rating.AppRatingSubmitService;

import timber.log.Timber;

public class RatingHelper {

    private static final int DEFAULT_DELAY = 30;
    public static final String PREF_NAME = "app_rating";
    public static final String PREF_KEY_RATING_POST_COUNT = "rating_post_count";
    public static final String PREF_KEY_RATING_ENABLED = "rating_enabled";
    public static final String PREF_KEY_RATING_DELAY = "rating_delay";
    public static final String EVENT_TAG = "app_rating_count_event";

    /**
     * Static and mutable: it starts from the build's debug flag, and setDebug changes logging for
     * every caller.
     */
    private static boolean DEBUG = CompilationConfiguration.isDebugBuild();
    private static RatingHelper sInstance;

    private SharedPreferences mPreferences;

    private RatingHelper(Context context) {
        mPreferences = DataToolProvider.getSharedPreferences(context, PREF_NAME, Context.MODE_PRIVATE);
    }

    public static RatingHelper get(Context context) {
        // Later calls ignore their Context and return the instance that was built first.
        if (sInstance == null) {
            sInstance = new RatingHelper(context);
        }
        return sInstance;
    }

    public boolean shouldShowRatingDialog() {
        if (isEnabled()) {
            log("Rating is enabled.");
            int count = getCount();
            return count >= getDelay();
        }
        log("Rating is disabled.");
        return false;
    }

    /**
     * Stores the incremented value before comparing it. With the default threshold, a stored count
     * of 29 becomes 30 and the event is posted, and each further increment posts it again. Nothing
     * is counted while rating is disabled.
     */
    public void increment() {
        if (isEnabled()) {
            int count = getCount();
            mPreferences.edit()
                    .putInt(PREF_KEY_RATING_POST_COUNT, ++count)
                    .commit();
            log("New count is " + count);
            if (count >= getDelay()) {
                EventBus.getDefault().post(new StatusUpdateEvent.Builder()
                        .setTag(EVENT_TAG)
                        .build());
            }
        }
    }

    public int getCount() {
        return mPreferences.getInt(PREF_KEY_RATING_POST_COUNT, 0);
    }

    public void setCount(int count) {
        mPreferences.edit().putInt(PREF_KEY_RATING_POST_COUNT, count).commit();
    }

    public void forceCheck() {
        if (isEnabled()) {
            int count = getCount();
            log("Force check: count = " + count);
            if (count >= getDelay()) {
                EventBus.getDefault().post(new StatusUpdateEvent.Builder()
                        .setTag(EVENT_TAG)
                        .build());
            }
        } else {
            log("Force check: rating is disabled.");
        }
    }

    /**
     * Removing the key makes getCount fall back to 0, and it leaves the enabled flag and the
     * threshold unchanged.
     */
    public void reset() {
        mPreferences.edit()
                .remove(PREF_KEY_RATING_POST_COUNT)
                .commit();
    }

    /**
     * A value stored by enable or disable takes precedence; without one, the build's rating
     * setting applies.
     */
    public boolean isEnabled() {
        return mPreferences.getBoolean(
                PREF_KEY_RATING_ENABLED, CompilationConfiguration.isRatingEnabled());
    }

    public void enable() {
        mPreferences.edit()
                .putBoolean(PREF_KEY_RATING_ENABLED, true)
                .commit();
    }

    /**
     * Also sets the count to 0, so counting starts from zero when rating is enabled again.
     */
    public void disable() {
        mPreferences.edit()
                .putBoolean(PREF_KEY_RATING_ENABLED, false)
                .putInt(PREF_KEY_RATING_POST_COUNT, 0)
                .commit();
    }

    public void setDelay(int delay) {
        mPreferences.edit()
                .putInt(PREF_KEY_RATING_DELAY, delay)
                .commit();
    }

    public int getDelay() {
        return mPreferences.getInt(PREF_KEY_RATING_DELAY, DEFAULT_DELAY);
    }



    public void submitRating(Context context, int rating, String comment) {
        final Intent intentAppRatingSubmitService = new Intent(context, AppRatingSubmitService.class);
        intentAppRatingSubmitService.putExtra("AppRatingSubmitService_extra_rating", rating);
        intentAppRatingSubmitService.putExtra("AppRatingSubmitService_extra_comment", comment);
        context.startService(intentAppRatingSubmitService);
    }

    private void log(String message) {
        if (DEBUG) {
            Timber.d(message);
        }
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Wipes the whole preference file, so the enabled flag, the count and the threshold all return
     * to their defaults; it returns whether the commit succeeded.
     */
    public boolean clear() {
        return mPreferences.edit().clear().commit();
    }
}
