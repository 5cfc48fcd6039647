/*
 * Application subclass that creates each analytics tracker the first time it is asked for and
 * caches it, so later calls with the same enum value return the same Tracker.
 */
package com.synotra.pk.tapeit;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;

/**
 * The application: hands out one analytics tracker per name.
 */
public class GoogleAnalyticsImplementation extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final EnumMap<TrackerName, Tracker> trackers = new EnumMap<TrackerName, Tracker>(TrackerName.class);

    /**
     * Synchronized so two threads asking at once cannot both find the key missing and build two
     * trackers.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }
}
