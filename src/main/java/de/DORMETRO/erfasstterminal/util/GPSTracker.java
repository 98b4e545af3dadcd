package de.DORMETRO.erfasstterminal.util;

import android.location.Location;

import de.DORMETRO.erfasstterminal.data.Taetigkeit;

/**
 * Wrapper around the GPSHelper.
 * Use this Class to track the user position and compare with predefined locations etc.
 * Note: doesn't manage the GPSHelper Class itself - i.e. you need to pause / resume / ... it manually.
 */
public class GPSTracker {

    private GPSHelper helper;

    public GPSTracker(GPSHelper helper) {
        this.helper = helper;
    }

    /**
     * Decides by mode whether a booking may be saved. ForceGps needs only a fix. The accuracy mode
     * also needs the reported accuracy to be at most users_gpsaccuracy. The radius mode also needs
     * the fix inside the project radius, and skips that check when projectLocation is null. An
     * extraordinary Taetigkeit passes both stricter modes even without a fix. Any other mode
     * returns true.
     */
    public boolean canSave(GPSMode gpsMode, Integer users_gpsaccuracy, Location projectLocation, Taetigkeit taetigkeit) {
        switch (gpsMode) {
            case ForceGps: {
                return getCurrentLocation() != null;
            }
            case ForceGpsWithAccuracy: {
                return (getCurrentLocation() != null
                        && users_gpsaccuracy >= getCurrentLocation().getAccuracy())
                        || IsExtraordinaryTaetigkeit(taetigkeit);
            }
            case ForceGpsWithRadius: {
                return (getCurrentLocation() != null
                        && users_gpsaccuracy >= getCurrentLocation().getAccuracy()
                        && (projectLocation == null || isInRadius(projectLocation)))
                        || IsExtraordinaryTaetigkeit(taetigkeit);
            }
        }
        return true;
    }

    private Boolean IsExtraordinaryTaetigkeit(Taetigkeit taetigkeit) {
        return taetigkeit != null ? taetigkeit.Extraordinary : false;
    }

    public GPSInfo getInfo(GPSMode gpsMode, final Integer users_gpsaccuracy, final Location projectLocation) {
        final Location currentLocation = getCurrentLocation();
        // A radius miss is reported before an accuracy miss. Every other case, including ForceGps
        // and a fix that meets all limits, yields the no-reception text.
        if(currentLocation != null && (gpsMode == GPSMode.ForceGpsWithAccuracy || gpsMode == GPSMode.ForceGpsWithRadius)){
            if(gpsMode == GPSMode.ForceGpsWithRadius && !isInRadius(projectLocation)){
                return new GPSInfo() {{
                    InfoBig = "Abstand zur Baustelle";
                    InfoSmall = "Maximaler Abstand";
                    ValueBig = GetUnitText(getDistance(projectLocation));
                    // The allowed radius is carried in the accuracy field of the project Location.
                    ValueSmall = GetUnitText(projectLocation.getAccuracy());
                }};
            }
            if(users_gpsaccuracy < currentLocation.getAccuracy()){
                final Integer acc = Math.round(currentLocation.getAccuracy());
                return new GPSInfo() {{
                    InfoBig = "Unzureichende Genauigkeit";
                    InfoSmall = "Geforderte Genauigkeit";
                    // Example: an accuracy of 20.4 rounds to 20, so with 20 required, 21m is
                    // shown.
                    ValueBig = GetUnitText(acc + (acc.equals(users_gpsaccuracy) ? 1 : 0)); //1 wird auf ergebnis addiert wenn genauigkeit gleich zu gefordert, damit er unter wirklich als ungenauer angesehen wird
                    ValueSmall = GetUnitText(users_gpsaccuracy);
                }};
            }
        }
        return new GPSInfo(){{
            InfoBig = "Kein GPS-Empfang";
        }};
    }

    /**
     * Below 1000 the value is truncated to whole metres (999.9 gives 999m). Below 100000 it shows
     * kilometres with up to two decimals (1234 gives 1.23km). Above that it shows whole rounded
     * kilometres (123456 gives 123km).
     */
    private String GetUnitText(double value) {
        return value < 1000 ? (int)value + "m" : (value < 100000
                ? (Math.round(value / 1000 * 100) / 100.0) + "km" : (int)(Math.round(value / 1000) + 0.5) + "km");
    }

    /**
     * Checks whether the current position is in the Project radius
     * @return true if the position is below the required accuracy, false if there is no position or the position is out of range
     */
    protected boolean isInRadius(Location projectLocation) {
        if (projectLocation == null) return true;
        Double distance = getDistance(projectLocation);
        // Without a current fix the distance is null and the result is false.
        return distance != null && distance <= projectLocation.getAccuracy();
    }

    /**
     * Gets the current distance to the specified location in Meters
     */
    public Double getDistance(Location location) {
        Location currentLocation = getCurrentLocation();
        return currentLocation != null && location != null ? GPSHelper.GetDistance(location, currentLocation) : null;
    }

    private Location getCurrentLocation() {
        return helper.GetGoogleAPILocation();
    }

    /**
     * Returns the current location if a location is needed (not GPSMode.NoGps) and permission is given, otherwise null
     */
    public Location getLocation(GPSMode gpsMode) {
        // The permission check runs first, so permission may be requested even in NoGps mode.
        return helper.hasLocationPermissionOrRequestIt() && gpsMode != GPSMode.NoGps
                ? getCurrentLocation() : null;
    }

    public void setOnLocationUpdateListener(GPSHelper.OnLocationUpdateListener listener) {
        helper.setOnLocationUpdateListener(listener);
    }

    public void triggerOnLocationUpdate() {
        helper.triggerOnLocationUpdate();
    }

    public static class GPSInfo {
        public String InfoBig;
        public String InfoSmall;
        public String ValueBig;
        public String ValueSmall;
    }

}
