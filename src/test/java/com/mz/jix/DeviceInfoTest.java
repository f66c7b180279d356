/*
 * Robolectric tests of what Core, Device and DeviceInfo report about the network, the app, the
 * screen and Google Play services, using shadow objects to set network transports, display cutouts
 * and installed packages.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.DisplayCutout;

import com.mz.ixnative.Engine;
import com.mz.jix.report.Device;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Device and app information as the engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Builds network capabilities holding exactly the given transports, to feed
     * Core.getConnectionType directly.
     */
    private static NetworkCapabilities transports(int... types) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int type : types) {
            shadowOf(capabilities).addTransportType(type);
        }
        return capabilities;
    }

    @Test
    public void connectionTypeRules() throws Exception {
        // Mapping rules: LoWPAN counts as WiFi, WiFi wins when cellular is also present, cellular
        // alone is mobile, and ethernet is unknown.
        assertEquals(ConnectionType.kWiFi, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_LOWPAN)));
        assertEquals(ConnectionType.kWiFi, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)));
        assertEquals(ConnectionType.kMobile, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals(ConnectionType.kUnknown, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_ETHERNET)));

        MainActivity activity = Host.start(null, null).get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With WiFi and VPN on the active network, the short type is wifi and the detailed list
        // names both, in that order.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(),
                transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN));
        assertEquals("wifi", Core.getActiveConnectivityType());
        assertArrayEquals(new String[] {"wifi", "vpn"}, Core.getConnectionTypeDetailed());
    }

    @Test
    public void appInfoAndResources() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // Version, version code, icon width and game_id are values of the test build; an unknown
        // string resource gives null.
        assertEquals("4.2.32.34", Core.appVersion());
        assertEquals(17350L, Core.appVersionCode());
        assertEquals(48, Core.appIcon().getIntrinsicWidth());
        assertEquals("gof", Core.appResString("game_id"));
        assertNull(Core.appResString("no_such_string"));
        // appLabel is reached through reflection with access enabled.
        Method label = Core.class.getDeclaredMethod("appLabel");
        label.setAccessible(true);
        assertEquals("Jix", label.invoke(null));

        // With the de-DE locale, 1234.5 is formatted with a dot for thousands and a comma for
        // decimals.
        Core.setNumberFormatterLocale("de-DE");
        assertEquals("1.234,5", Core.localizeNumber(1234.5));
        assertTrue(Arrays.toString(Core.assetList("")), Arrays.asList(Core.assetList("")).contains("badinstall_android.html"));
        // A missing asset folder yields an empty array, not null.
        assertEquals(0, Core.assetList("nothing/").length);
        assertTrue(Core.getMemoryTotal() >= 0 && Core.getJavaHeapTotal() > 0);
        assertTrue(Core.getStorageAppTotal() >= 0);
        assertNull(Core.getSoundUri("missing.aac"));
        assertTrue(Core.getCpuAbis().length > 0);
        assertFalse(Core.isDisplaySleepEnabled());
        // Searches the crashData calls for the Rooted? key; its value is false on this test
        // device.
        assertEquals("false", Engine.calls("crashData").stream()
                .filter(c -> "Rooted?".equals(c.arg(0))).findFirst().get().arg(1));
    }

    @Test
    public void deviceSizesCutoutsAndReport() throws Exception {
        Host.start(null, null);
        assertEquals(470, Device.surfaceWidth());
        assertEquals(320, Device.surfaceHeight());
        // Insets of 30 left and 10 right, 0 top and bottom: safe width is 470 - 30 - 10 = 430,
        // height stays 320, and the safe left edge is 30.
        DisplayCutout cutout = new DisplayCutout(Insets.of(30, 0, 10, 0), new Rect(0, 100, 30, 200), null, null, null);
        Device.setDisplayCutout(cutout);
        assertTrue(Device.hasUnsafeEdges());
        assertEquals(430, Device.safeAreaWidth());
        assertEquals(320, Device.safeAreaHeight());
        assertEquals(30, Device.safeAreaLeft());

        // Calls getDeviceInfo through reflection and parses its JSON, whose screen width matches
        // the surface width.
        Method deviceInfo = Class.forName("com.mz.jix.report.DeviceInfo").getDeclaredMethod("getDeviceInfo");
        deviceInfo.setAccessible(true);
        JSONObject info = new JSONObject((String) deviceInfo.invoke(null));
        assertEquals("robolectric", info.getString("manufacturer"));
        assertEquals(470, info.getJSONObject("screen_info").getJSONObject("size").getInt("w"));
    }

    @Test
    public void missingPlayServicesAreNoticedAndTheAdIdSaysWhy() throws Exception {
        // Installs an enabled Play Store package and rechecks availability; starting the activity
        // afterwards must post exactly one notification, and on failure the assertion message
        // shows the status and APK path.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        playStore.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        Core.updateGooglePlayServicesAvailability(RuntimeEnvironment.getApplication());
        MainActivity activity = Host.start(null, null).get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("status " + Core.getGooglePlayServicesAvailability() + " " + activity.getApplicationInfo().sourceDir, 1, shadowOf(notifications).getAllNotifications().size());
        // Polls for the ad id at most 200 times, 10 ms apart (about two seconds), idling the host
        // each round; the fetch ends in an error text starting with Error_.
        for (int i = 0; i < 200 && Core.getAdId() == null; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(Core.getAdId().startsWith("Error_"));
    }
}
