package de.DORMETRO.erfasstterminal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Date;

/**
 * GPSHelper's distance and range rules. The current position comes from locations set on the
 * device's LocationManager (Robolectric's ShadowLocationManager), which reach GPSHelper through
 * the location stand-in of the fused location API.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSHelperTest {

    // Reference point and points north of it: 0.001 degrees of latitude is about 111 m.
    private static final double LAT = 52.520000;
    private static final double LNG = 13.405000;
    private static final double[] REF = {LAT, LNG};
    private static final double[] NORTH_50M = {LAT + 0.00045, LNG};
    private static final double[] NORTH_150M = {LAT + 0.00135, LNG};
    private static final double[] NORTH_1KM = {LAT + 0.009, LNG};

    private Context context;
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        context = application;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowLocationManager = shadowOf(locationManager);
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix of the device, taken now, with the given accuracy in meters. */
    private static Location fix(double[] latLng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        location.setAccuracy(accuracy);
        // GPSHelper compares fix times with new Date(), so the fixes are stamped the same way.
        location.setTime(new Date().getTime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Location point(double[] latLng) {
        Location location = new Location("test");
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        return location;
    }

    /** Sets the device's location and lets the main looper deliver it. */
    private void setDeviceLocation(double[] latLng) {
        shadowLocationManager.simulateLocation(fix(latLng, 10f));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets more than the helper's update interval (5 s) pass before the next fix. */
    private static void waitForNextInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void distanceIsInMetersAndRangeIsInclusiveWith100MetersByDefault() {
        GPSHelper helper = new GPSHelper(context);
        double distance = GPSHelper.GetDistance(point(REF), point(NORTH_150M));
        assertTrue("about 150 m, was " + distance, distance > 145 && distance < 155);

        assertTrue(GPSHelper.IsInRange(point(REF), point(NORTH_150M), distance));
        assertFalse(GPSHelper.IsInRange(point(REF), point(NORTH_150M), distance - 0.01));
        assertTrue(helper.IsInRange(REF, NORTH_50M));
        assertFalse(helper.IsInRange(REF, NORTH_150M));
    }

    @Test
    public void deviceLocationsDecideTheRangeWhileListening() {
        GPSHelper helper = new GPSHelper(context);
        setDeviceLocation(REF);
        // Not listening yet: the device's location is not used.
        assertNull(helper.IsInRange(REF));

        helper.startLocationListener();
        assertEquals(Boolean.TRUE, helper.IsInRange(NORTH_50M));
        assertEquals(Boolean.FALSE, helper.IsInRange(NORTH_150M));
        assertEquals(Boolean.TRUE, helper.IsInRange(NORTH_150M, 200));

        // The device moves about 1 km north.
        waitForNextInterval();
        setDeviceLocation(NORTH_1KM);
        assertEquals(Boolean.FALSE, helper.IsInRange(REF));
        assertEquals(Boolean.TRUE, helper.IsInRange(NORTH_1KM));

        helper.stopLocationListener();
        assertNull(helper.IsInRange(NORTH_1KM));
    }

    @Test
    public void inaccurateDeviceLocationGivesNoRange() {
        GPSHelper helper = new GPSHelper(context);
        helper.startLocationListener();

        // Worse than the helper's minimum accuracy of 250 m.
        shadowLocationManager.simulateLocation(fix(REF, 500f));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(helper.GetGoogleAPILocation());
        assertNull(helper.IsInRange(REF));

        // A fix 10 m more accurate but 30 s older does not outweigh the newest one.
        waitForNextInterval();
        Location older = fix(NORTH_1KM, 10f);
        older.setTime(older.getTime() - 30000);
        shadowLocationManager.simulateLocation(older);
        shadowOf(Looper.getMainLooper()).idle();
        waitForNextInterval();
        shadowLocationManager.simulateLocation(fix(REF, 20f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, helper.IsInRange(REF));
    }
}
