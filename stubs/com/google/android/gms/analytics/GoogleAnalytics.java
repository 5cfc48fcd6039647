// Stand-in for Google Analytics (not served by any registry): hits are logged, nothing is sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String name) {
        return new Tracker(name);
    }

    /**
     * Only logs the activity's name, unlike Google Analytics, which passes it to trackers with
     * activity tracking enabled.
     */
    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "start " + activity.getLocalClassName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "stop " + activity.getLocalClassName());
    }
}
