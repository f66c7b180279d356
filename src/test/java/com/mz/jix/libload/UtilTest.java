package com.mz.jix.libload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The path rules the library load fallback rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void flipSwapsTheInstallSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        Util.FlipPathInfo one = Util.getFlip(context, "/data/app/" + pkg + "-1/lib/arm64");
        assertTrue(one.valid);
        assertEquals(1, one.n);
        assertEquals("/data/app/" + pkg + "-2/lib/arm64", one.flippedPath);
        assertEquals("/data/app/" + pkg + "-1/lib/arm64", Util.getFlip(context, "/data/app/" + pkg + "-2/lib/arm64").flippedPath);
        assertFalse(Util.getFlip(context, "/data/app/other-1/lib").valid);
    }

    @Test
    public void libBasenameStripsPrefixAndSuffix() {
        assertEquals("ixnative", Util.libBasename("libixnative.so"));
        assertEquals("ixnative", Util.libBasename("ixnative"));
        assertEquals("libixnative.so", Util.fileName("lib/arm64-v8a/libixnative.so"));
    }
}
