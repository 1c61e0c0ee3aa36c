// Stand-in for the real Google Analytics library, written for this app: it does only what the app
// calls, and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Writes each hit's fields to the log under the tag "Analytics".
 */
public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, trackingId + " " + params);
    }
}
