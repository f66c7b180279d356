// Engine stand-in (see Engine): the app start and the lifecycle calls.
package com.mz.ixnative;

import android.app.Activity;
import android.app.Application;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.ActivityDelegate", isInAndroidSdk = false)
public class ShadowActivityDelegate {
    @Implementation
    protected static void nativeAppStart(Application app, String version, long versionCode, String startUri) {
        Engine.record("appStart", version, versionCode, startUri);
    }

    @Implementation
    protected static void nativeAppStartOverride(Application app, String version, long versionCode, String startUri) {
        Engine.record("appStartOverride", version, versionCode, startUri);
    }

    @Implementation
    protected static void nativeOnStart(Activity activity) {
        Engine.record("onStart");
    }

    @Implementation
    protected static void nativeSurfaceOnDestroyed(Activity activity) {
        Engine.record("surfaceDestroyed");
    }

    @Implementation
    protected static void nativeSurfaceOnChanged(Activity activity, Surface surface, int format, int width, int height) {
        Engine.record("surfaceChanged", format, width, height);
    }

    @Implementation
    protected static void nativeOnResume(Activity activity) {
        Engine.record("onResume");
    }

    @Implementation
    protected static void nativeOnPause(Activity activity) {
        Engine.record("onPause");
    }

    @Implementation
    protected static void nativeOnStop(Activity activity) {
        Engine.record("onStop");
    }

    @Implementation
    protected static void nativeHandleKochavaDeferredDeeplinkData(String deeplinkData) {
        Engine.record("kochavaDeeplink", deeplinkData);
    }
}
