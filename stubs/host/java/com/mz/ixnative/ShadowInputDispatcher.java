// Engine stand-in (see Engine): touches handed to the engine, which takes each one.
package com.mz.ixnative;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.InputDispatcher", isInAndroidSdk = false)
public class ShadowInputDispatcher {
    @Implementation
    protected static boolean nativeProcessTouchEvent(int action, int actionIndex, int[] pointerIds, float[] xs, float[] ys) {
        Engine.record("touch", action, actionIndex, Arrays.toString(pointerIds), Arrays.toString(xs), Arrays.toString(ys));
        return true;
    }
}
