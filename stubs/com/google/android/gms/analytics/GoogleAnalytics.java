// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics):
// one instance per process that hands out in-memory Trackers; nothing is reported anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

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

    public void enableAutoActivityReports(Application application) {
        // Activity reports would be sent to the tracking service, which does not exist here.
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
