package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mz.ixnative.Engine;
import com.mz.jix.MainActivity;
import com.mz.jix.R;
import com.mz.keystore.AndroidKeyStoreProvider;
import com.mz.playstore.PlayStoreBilling;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The host's part: what Android and the window system do for the app. A start begins as a new
 * process would, with the app's own static state fresh.
 */
public final class Host {
    /**
     * Replaced by each newProcess, so a test sees no products or purchases of an earlier one; null
     * before the first.
     */
    private static PlayStoreBilling playStore;

    private Host() {
    }

    /** The Play Store's billing service that the app binds to, for a test to add products and grant purchases. */
    public static PlayStoreBilling playStore() {
        return playStore;
    }

    /** Launches MainActivity through create, start and resume, and sends the surface callbacks. */
    public static ActivityController<MainActivity> start(String launchUrl, Bundle extras) throws Exception {
        // Fresh statics first, so the providers and the activity created below see no state from
        // an earlier test.
        newProcess();
        // Providers before the activity, as Android creates them before any activity of the
        // process.
        createProviders();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (launchUrl != null) {
            intent.setData(Uri.parse(launchUrl));
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
        sendSurface(controller.get());
        return controller;
    }

    /** Sends surfaceCreated and surfaceChanged with the display size, then runs the main looper. */
    public static void sendSurface(MainActivity activity) {
        SurfaceView surfaceView = activity.findViewById(R.id.surface);
        // A layout without the surface view, such as the bad-install page, gets no surface
        // callbacks but the looper still runs.
        if (surfaceView != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            // Each callback gets created and then changed before the next callback gets either.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, size.x, size.y);
            }
        }
        idle();
    }

    /** Creates the content providers of the manifest, highest initOrder first, as Android does. */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Descending initOrder.
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            // The name must be a ContentProvider class on the test classpath, or this throws.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time only, for views that keep relaying out. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * The app's static state as a new process has it, the engine's record empty, a fresh KeyStore,
     * and the device's Play Store billing service with nothing sold or owned.
     */
    public static void newProcess() throws Exception {
        // Statics outlive a test within one sandbox, so each is set back to its fresh-process
        // value here.
        setStatic("com.mz.jix.MainActivity", "splashShown", false);
        setStatic("com.mz.jix.Core", "_loadedIxThread", false);
        // EventManager gets a new instance through its private constructor rather than null.
        java.lang.reflect.Constructor<?> eventManager = Class.forName("com.mz.jix.EventManager").getDeclaredConstructor();
        eventManager.setAccessible(true);
        setStatic("com.mz.jix.EventManager", "_instance", eventManager.newInstance());
        setStatic("com.mz.jix.FacebookPartner", "_instance", null);
        setStatic("com.mz.googleplayiap.GooglePlayIAPController", "_instance", null);
        setStatic("com.mz.jix.LocationEngine", "_instance", null);
        AndroidKeyStoreProvider.register();
        // The installed APK: the resources apk the build made, which holds the assets.
        String apk = new File("target/resources.ap_").getAbsolutePath();
        // The relative path resolves against the working directory, so the tests must run from the
        // project directory.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = apk;
        // Both the application's own info and the package manager's record get the path, so either
        // lookup finds the assets.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk;
        // The launcher's icon for the app: the manifest's android:icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        playStore = new PlayStoreBilling(app).bindTo(app);
        // Install-time permissions of the manifest; location is asked for at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE, "com.android.vending.BILLING");
        // Calls recorded by earlier tests are dropped.
        Engine.clear();
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
