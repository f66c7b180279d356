/*
 * Heuristic root check: a build tagged with test-keys counts as rooted; otherwise each listed su
 * path is tested in turn and the first one that exists returns true. A null tag string skips the
 * first test.
 */
package com.mz.jix;

import android.os.Build;

import java.io.File;

/**
 * A plain check whether the device is rooted.
 */
public class RootTools
{
    private static final String[] kSuPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    public static boolean isRooted()
    {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
        {
            return true;
        }
        for (String path : kSuPaths)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }
}
