/*
 * Robolectric tests of MainActivity's location path: each request must reach pendingCallback
 * exactly once, either as a map of latitude, longitude and precision or as null. Setup grants both
 * location permissions, turns on the GPS and network providers in the shadow location manager, and
 * replaces pendingCallback with a list appender, so each test reads the answers in delivery order.
 * The tests cover choosing among cached fixes, waiting for a live fix, the timeout, refusal and
 * disabled providers.
 */
package com.syleza.sondafrik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The grant test pairs its result codes with these names by position, so the order here
     * matters.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private MainActivity activity;
    private ShadowLocationManager device;
    /**
     * Every value the activity delivers, in order; a null entry stands for a delivery of null.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.pendingCallback = answers::add;
    }

    /**
     * Builds a fix at a fixed longitude; ageMs backdates its time from now, and a null accuracy
     * leaves the location without one, which the expected answer shows as null precision.
     */
    private static Location fix(String provider, double latitude, long ageMs, Float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-17.4);
        location.setTime(System.currentTimeMillis() - ageMs);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    /**
     * Expected delivery with the same three keys; precision is a Double, so a float accuracy of 5
     * appears as 5.0.
     */
    private static Map<String, Object> answer(double latitude, Double precision) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", -17.4);
        map.put("precision", precision);
        return map;
    }

    @Test
    public void grantDeliversTheMostAccurateRecentFix() {
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 14.1, 0, 20f));
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 14.2, 0, 5f));
        // Codes -1 and 0 mean fine denied and coarse granted; one grant is enough, and of two
        // fresh fixes the network one wins because its accuracy of 5 is smaller than GPS's 20.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, PERMISSIONS, new int[]{-1, 0});
        assertEquals(Collections.singletonList(answer(14.2, 5.0)), answers);
    }

    @Test
    public void staleFixesAreSkippedAndALaterFixIsDeliveredOnce() {
        // two minutes old: too old to use
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 14.1, 120000L, 1f));
        // The only cached fix is stale, so nothing is delivered yet and the activity must wait for
        // live updates.
        activity.requestLocation();
        assertTrue(answers.isEmpty());
        // The fix arrives through the registered listener; idling 31 seconds afterwards passes the
        // timeout, and a single answer proves the timeout was cancelled.
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 14.3, 0, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(Collections.singletonList(answer(14.3, null)), answers);
        // The listener unregistered itself after the fix.
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutAFixTheTimeoutDeliversNull() {
        activity.requestLocation();
        // Nothing has fired at 29 seconds, and one more second fires it, so the timeout falls
        // after 29 and by 30 seconds; it delivers null and removes the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList(null), answers);
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusalAndDisabledProvidersDeliverNull() {
        // Request code 1, even with both permissions granted, must add no answer.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0});
        assertTrue(answers.isEmpty());
        // With the activity's own code, two denials deliver null.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, PERMISSIONS, new int[]{-1, -1});
        assertEquals(Collections.singletonList(null), answers);

        activity.pendingCallback = answers::add;
        // With both providers off, requestLocation answers null at once, without waiting for the
        // timeout.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.requestLocation();
        assertEquals(Arrays.asList(null, null), answers);
    }
}
