// Stand-in for the real Google Analytics library, written for this app: it does only what the app
// calls, and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers that only write their hits to the log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
