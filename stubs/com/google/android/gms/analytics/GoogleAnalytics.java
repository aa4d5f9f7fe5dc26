// Stand-in for Google Analytics (play-services-analytics is not served by Maven Central): hits queue locally; dispatching moves them to the dispatched list instead of a Google server.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();
    private final List<Map<String, String>> mPending = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> mDispatched = new ArrayList<Map<String, String>>();
    private int mDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
    }

    public int getLocalDispatchPeriod() {
        return mDispatchPeriod;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void queueHit(Map<String, String> hit) {
        mPending.add(hit);
        // A period of zero or less means every hit is dispatched at once.
        if (mDispatchPeriod <= 0) {
            dispatchLocalHits();
        }
    }

    public synchronized void dispatchLocalHits() {
        mDispatched.addAll(mPending);
        mPending.clear();
    }

    public synchronized List<Map<String, String>> getPendingHits() {
        return new ArrayList<Map<String, String>>(mPending);
    }

    public synchronized List<Map<String, String>> getDispatchedHits() {
        return new ArrayList<Map<String, String>>(mDispatched);
    }
}
