// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi):
// there is no fused provider here, so a request registers on the device's
// android.location.LocationManager (GPS and network providers, at the request's interval) and
// forwards each fix to the LocationListener until removeLocationUpdates. The newest last known
// fix, if any, is handed over at once. A location set on the device (e.g. Robolectric's
// ShadowLocationManager) thereby reaches the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FusedLocationProviderApi {
    private static final List<String> PROVIDERS =
            Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

    private final List<Registration> registrations = new ArrayList<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (client == null || request == null || listener == null) {
            throw new IllegalArgumentException("client, request and listener are required");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        // A second request for the same listener replaces the first.
        removeLocationUpdates(client, listener);

        LocationManager locationManager = locationManager(client);
        if (locationManager == null) {
            return;
        }
        Registration registration = new Registration(client, listener, locationManager);
        synchronized (registrations) {
            registrations.add(registration);
        }

        // Off a looper thread this stub falls back to the main looper, while the fused API
        // delivers to the calling thread, which must be a prepared looper thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<String> available = locationManager.getAllProviders();
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (available == null || !available.contains(provider)) {
                continue;
            }
            // Only the request's interval reaches the LocationManager here, with no minimum
            // distance; the fused provider also applies the request's priority and its other
            // settings.
            locationManager.requestLocationUpdates(provider, request.interval(), 0f, registration, looper);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        if (lastKnown != null) {
            listener.onLocationChanged(new Location(lastKnown));
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<Registration> removed = new ArrayList<>();
        synchronized (registrations) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener) {
                    it.remove();
                    removed.add(registration);
                }
            }
        }
        for (Registration registration : removed) {
            registration.cancel();
        }
    }

    /** Stand-in internal: GoogleApiClient.disconnect drops all updates of that client. */
    public void removeAllLocationUpdates(GoogleApiClient client) {
        List<Registration> removed = new ArrayList<>();
        synchronized (registrations) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.client == client) {
                    it.remove();
                    removed.add(registration);
                }
            }
        }
        for (Registration registration : removed) {
            registration.cancel();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        if (context == null) {
            return null;
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Forwards the device's fixes for one listener while it is registered. */
    private static final class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;
        final LocationManager locationManager;
        private volatile boolean active = true;

        Registration(GoogleApiClient client, LocationListener listener, LocationManager locationManager) {
            this.client = client;
            this.listener = listener;
            this.locationManager = locationManager;
        }

        void cancel() {
            active = false;
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active && client.isConnected()) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
