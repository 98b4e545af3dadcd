// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest):
// the interval and priority of a location update request.
package com.google.android.gms.location;

public final class LocationRequest {
    /**
     * Is 1 here; in Play services PRIORITY_HIGH_ACCURACY is 100.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    private long interval = 60 * 60 * 1000L;
    private int priority;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must not be negative");
        }
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long interval() {
        return interval;
    }
}
