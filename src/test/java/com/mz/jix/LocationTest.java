/*
 * Tests LocationEngine behind the location permissions. EnableGps and DisableGps notes from the
 * engine start and stop updates. When the permission is not held, the engine asks for it, and the
 * activity's permission result then resumes the start. Fixes reach the engine as
 * GpsLocationChanged notes, and a failure to register is sent as GpsLocationFailed.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;

/** Location for the engine, behind the location permissions. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * A single grant, matching a result that names one permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private static ShadowLocationManager locations(Context context) {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Posts an empty note and idles, so its handling on the main thread has run before the test
     * checks.
     */
    private static void note(String name) {
        EventManager.instance().post(name, new HashMap<>(), null);
        Host.idle();
    }

    @Test
    public void grantedCoarsePermissionSendsLocationsUntilDisabled() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        LocationEngine.instance();
        note("EnableGps");
        // Without the gpsAccuracyDesired metadata only coarse location is requested, and nothing
        // listens until it is granted.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is made in the shadow first, then the result arrives with request code 1.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, GRANTED);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.4);
        location.setAltitude(170);
        location.setTime(1234);
        // The fix is pushed through every provider, so it reaches whichever one the engine
        // registered.
        for (String provider : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getAllProviders()) {
            locations(activity).simulateLocation(provider, location);
        }
        Host.idle();
        // The newest note carries latitude, longitude, altitude and fix time under lat, long, alt
        // and time.
        HashMap<?, ?> changed = Engine.notes("GpsLocationChanged").get(Engine.notes("GpsLocationChanged").size() - 1);
        assertEquals(48.2, changed.get("lat"));
        assertEquals(16.4, changed.get("long"));
        assertEquals(170.0, changed.get("alt"));
        assertEquals(1234L, changed.get("time"));

        note("DisableGps");
        // DisableGps removes the listener again.
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fineDeniedFallsBackToCoarseAndNoProviderFails() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // Setting gpsAccuracyDesired to true in the app metadata makes the engine ask for two
        // permissions.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("gpsAccuracyDesired", true);
        LocationEngine.instance();
        note("EnableGps");
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // With nothing granted, the result starts no updates. The outcome follows the permissions
        // actually granted, since the arrays passed are empty both times.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(locations(activity).getLocationUpdateListeners().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // With only coarse granted, one listener is registered and no failure is sent.
        assertEquals(1, locations(activity).getLocationUpdateListeners().size());
        assertTrue(Engine.notes("GpsLocationFailed").isEmpty());

        note("DisableGps");
        for (String provider : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getAllProviders()) {
            locations(activity).removeProvider(provider);
        }
        // With every provider removed, collecting fails and the failure names the coarse provider.
        LocationEngine.instance().collectAndSendLocationInfo(false);
        assertEquals("Failed to register the coarse provider", Engine.notes("GpsLocationFailed").get(0).get("error"));
    }
}
