// Host stand-in for the device's system fonts (/system/fonts), which this machine does not have.
// Robolectric's native graphics keep the same font files in their own folder, named by the system
// property robolectric.nativeruntime.fontdir; Typeface.createFromFile(String) reads a
// /system/fonts/ path from there. The rest is Robolectric's native Typeface.
package com.mz.systemfonts;

import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeTypeface;

import java.io.File;

@Implements(value = Typeface.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowSystemFonts extends ShadowNativeTypeface {
    private static final String kSystemFonts = "/system/fonts/";

    @Implementation
    protected static Typeface createFromFile(String path) {
        if (path.startsWith(kSystemFonts)) {
            path = new File(System.getProperty("robolectric.nativeruntime.fontdir"), path.substring(kSystemFonts.length())).getPath();
        }
        return Typeface.createFromFile(new File(path));
    }
}
