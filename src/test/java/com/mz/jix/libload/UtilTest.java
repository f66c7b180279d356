/*
 * Checks the Util helpers that work out where the native library can be found. One helper swaps
 * the numbered suffix of the app's install folder. Others reduce a library file name to its base
 * name and select, from an APK, only the libraries filed under the device's first ABI.
 */
package com.mz.jix.libload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The path rules the library load fallback rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void flipSwapsTheInstallSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        // The number after the package name and dash is read as flipNumber, here 1, and the path
        // is rebuilt with the other number, 2.
        Util.FlipPathInfo one = Util.getFlip(context, "/data/app/" + pkg + "-1/lib/arm64");
        assertTrue(one.valid);
        assertEquals(1, one.flipNumber);
        assertEquals("/data/app/" + pkg + "-2/lib/arm64", one.flippedPath);
        // The swap goes both ways: a -2 folder maps back to -1.
        assertEquals("/data/app/" + pkg + "-1/lib/arm64", Util.getFlip(context, "/data/app/" + pkg + "-2/lib/arm64").flippedPath);
        // A folder named for another package is rejected.
        assertFalse(Util.getFlip(context, "/data/app/other-1/lib").valid);
        // A package folder with no number suffix is rejected.
        assertFalse(Util.getFlip(context, "/data/app/" + pkg + "/lib/arm64").valid);
        // A path that ends at the package folder is rejected too.
        assertFalse(Util.getFlip(context, "/data/app/" + pkg).valid);
    }

    @Test
    public void libBasenameStripsPrefixAndSuffix() {
        // The lib prefix and the .so suffix are both removed, and a name that has neither comes
        // back unchanged.
        assertEquals("ixnative", Util.libBasename("libixnative.so"));
        assertEquals("ixnative", Util.libBasename("ixnative"));
        // fileName keeps only the last path segment, with its prefix and suffix.
        assertEquals("libixnative.so", Util.fileName("lib/arm64-v8a/libixnative.so"));
    }

    @Test
    public void apkLibrariesOfThisAbiOnly() throws Exception {
        // The entries are built from the ABI the run reports, so the test holds on any host.
        String abi = Build.SUPPORTED_ABIS[0];
        File file = File.createTempFile("app", ".apk");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("lib/" + abi + "/libixnative.so"));
            // This folder name only begins with the ABI, so it catches a match made by prefix
            // alone.
            out.putNextEntry(new ZipEntry("lib/" + abi + "_64/libixnative.so"));
        }
        try (ZipFile apk = new ZipFile(file)) {
            List<ZipEntry> libs = Util.getCpuLibsInApk(apk);
            // Only the entry under the exact ABI folder is returned.
            assertEquals(1, libs.size());
            assertEquals("lib/" + abi + "/libixnative.so", libs.get(0).getName());
        }
    }
}
