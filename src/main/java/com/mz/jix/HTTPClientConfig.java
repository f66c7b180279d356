/*
 * Allows the platform HTTP API only on Android Lollipop (API 21) or newer.
 */
package com.mz.jix;

import android.os.Build;

public class HTTPClientConfig {

    public static boolean isPlatformNativeApiAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
