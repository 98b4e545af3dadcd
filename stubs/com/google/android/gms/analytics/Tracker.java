// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker):
// the tracking service does not exist here, so sent hits are only kept in memory (the newest
// MAX_KEPT of them) and nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final int MAX_KEPT = 500;

    private final int configResId;
    private final List<Map<String, String>> sent = new ArrayList<>();
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void send(Map<String, String> hit) {
        if (hit == null) {
            return;
        }
        synchronized (sent) {
            if (sent.size() >= MAX_KEPT) {
                sent.remove(0);
            }
            sent.add(new HashMap<>(hit));
        }
    }
}
