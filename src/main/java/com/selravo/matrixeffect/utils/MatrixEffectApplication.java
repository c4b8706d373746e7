/*
 * Caches Google Analytics trackers by name for the whole process: getTracker builds one the first
 * time a name is asked for and returns that same instance afterwards. Synchronization keeps two
 * concurrent first calls from creating two.
 */
package com.selravo.matrixeffect.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MatrixEffectApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * One tracker per name, made on first use and kept.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0"));
        }
        return trackers.get(trackerId);
    }
}
