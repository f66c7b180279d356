// Engine stand-in (see Engine): crash data kept by the engine.
package com.mz.ixnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.report.CrashReporter", isInAndroidSdk = false)
public class ShadowCrashReporter {
    @Implementation
    protected void nativeMarkAppStart() {
        Engine.record("markAppStart");
    }

    @Implementation
    protected void nativeMarkAppEnd() {
        Engine.record("markAppEnd");
    }

    @Implementation
    protected void nativeSetCrashData(String key, String value) {
        Engine.record("crashData", key, value);
    }

    @Implementation
    protected void nativeCheckpoint(String key, String value) {
        Engine.record("checkpoint", key, value);
    }
}
