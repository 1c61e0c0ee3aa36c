package org.cytaren.carservice;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's single analytics tracker, shared by every screen.
 */
public class CarServiceApplication extends Application {

    private Tracker tracker;

    /**
     * Made on first use; synchronized so two callers never create two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(BuildConfig.APPLICATION_ID);
        }
        return tracker;
    }
}
