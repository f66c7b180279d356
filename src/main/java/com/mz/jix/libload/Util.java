/*
 * Helpers for native-library loading. getFlip derives the app's alternate "-1"/"-2" install path.
 * getCpuLibsInApk picks the APK entries under the device's primary ABI. The workaround-dir, copy
 * and delete helpers manage the private "fixlibs" directory. The getFilesStrInDir overloads and
 * getAllLibsStrInApk only build text for logs, and deleteFilesInDir records its listing and
 * outcome under "jload_history" in JavaReporter. All members are static and keep no state between
 * calls.
 */
package com.mz.jix.libload;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.mz.jix.Core;
import com.mz.jix.report.JavaReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

	/**
	 * Builds the sibling install path whose "-1"/"-2" suffix is swapped. valid is true only when
	 * the package name was found with a dash and a digit after it.
	 */
	static FlipPathInfo getFlip(Context context, String orgPath) {
		FlipPathInfo result = new FlipPathInfo();
		result.currentPath = orgPath;
		String pkg = context.getApplicationInfo().packageName;
		// lastIndexOf means the package name's last occurrence in the path is the one tested. With
		// no occurrence, the result keeps valid=false and only currentPath is set.
		int appNameIdx = orgPath.lastIndexOf(pkg);
		if (appNameIdx == -1) {
			return result;
		}
		// path looks like "<...package>-<1|2>/...", the flip char follows the dash
		int flipCharIdx = appNameIdx + pkg.length() + 1;
		// The bounds test comes first so charAt never reads past the end. A path that ends right
		// after the package name, or has no dash and digit there, returns invalid.
		if (flipCharIdx >= orgPath.length() || orgPath.charAt(flipCharIdx - 1) != '-' || !Character.isDigit(orgPath.charAt(flipCharIdx))) {
			return result;
		}
		result.prefixPart = orgPath.substring(0, flipCharIdx - 1);
		String restOfPath = orgPath.substring(flipCharIdx + 1);
		char currentFlipChar = orgPath.charAt(flipCharIdx);
		// flipNumber records the digit found in the path, not the digit it flips to.
		result.flipNumber = Character.getNumericValue(currentFlipChar);
		// Any char other than '1' flips to '1', so '2' and '3' both become '1'. Example:
		// ".../com.x.y-1/lib" gives ".../com.x.y-2/lib" with flipNumber=1.
		char flipChar = currentFlipChar == '1' ? '2' : '1';

		result.flippedPath = result.prefixPart + "-" + flipChar + restOfPath;
		result.valid = true;

		return result;
	}

	static String getFilesStrInDir(String dir) {
		return getFilesStrInDir(new File(dir));
	}

	static String getFilesStrInDir(String dir, boolean verbose) {
		return getFilesStrInDir(new File(dir), verbose);
	}

	static String getFilesStrInDir(File dir) {
		return getFilesStrInDir(dir, false);
	}

	/**
	 * Starts with the absolute path. If the directory is missing or not a directory, it appends
	 * that reason and stops. Otherwise it appends an item count and one line per entry: the bare
	 * name, or with verbose the absolute path, canonical path, size and write flag.
	 */
	static String getFilesStrInDir(File dir, boolean verbose) {
		String result = dir.getAbsolutePath() + " ";
		if (!dir.exists()) {
			return result + "doesn't exist";
		}
		if (!dir.isDirectory()) {
			return result + "is not a directory";
		}
		if (verbose) {
			String pathStr = "?";
			try {
				pathStr = dir.getCanonicalPath();
			} catch (IOException e) {
				Core.logd("Could not get canonical path!");
				pathStr = "?";
			}
			result += String.format(" -> %s write=%s ", pathStr, dir.canWrite());
		}

		File[] fileArray = dir.listFiles();
		// listFiles returns null on an I/O error even after the checks above pass.
		if (fileArray == null) {
			return result + ": file list is null\n";
		}

		result += String.format(Core.getCurrentLocale(), "has %d items:\n", fileArray.length);

		for (File entry : fileArray) {
			if (verbose) {
				String pathStr = "?";
				try {
					pathStr = entry.getCanonicalPath();
				} catch (IOException e) {
					Core.logd("Could not get canonical path!");
					pathStr = "?";
				}
				// Size is whole kilobytes by integer division, so 1536 bytes prints 1 and anything
				// under 1024 prints 0.
				result += String.format(Core.getCurrentLocale(), "%s\t -> %s\t%d kb write=%s\n", entry.getAbsoluteFile(), pathStr, entry.length() / 1024, entry.canWrite());
			} else {
				result += entry.getName() + "\n";
			}
		}
		return result;
	}


	public static String getAllLibsStrInApk(ZipFile apk) {
		if (apk == null) {
			return "null apk\n";
		}
		String result = String.format(Core.getCurrentLocale(), "zip %s libs:\n", apk.getName());
		Enumeration<? extends ZipEntry> entries = apk.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// The test has no slash, so any entry whose name begins with "lib" is listed, not only
			// those under "lib/".
			if (entry.getName().startsWith("lib")) {
				result += entry.getName() + "\n";
			}
		}
		return result;
	}

	public static File getWorkaroundLibDir(Context context) {
		// getDir creates the directory if it is missing, and the platform prefixes its on-disk
		// name with "app_".
		return context.getDir("fixlibs", Context.MODE_PRIVATE);
	}
	public static File getWorkaroundLibFile(Context context, String path) {
		File libDir = getWorkaroundLibDir(context);
		Core.logd(String.format(Core.getCurrentLocale(), "libload: workaround lib dir: %s", libDir.getAbsolutePath()));
		// mapLibraryName turns a bare name into the platform file name, e.g. "foo" becomes
		// "libfoo.so" on Android.
		String fileName = System.mapLibraryName(path);
		return new File(libDir, fileName);
	}

	static ArrayList<ZipEntry> getCpuLibsInApk(ZipFile apk) {
		if (apk == null) {
			// A null APK gives null, while an APK with no matching entries gives an empty list.
			return null;
		}
		ArrayList<ZipEntry> result = new ArrayList<>(2);

		String abi;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only the first, most preferred ABI is matched, e.g. "arm64-v8a" gives the prefix
			// "lib/arm64-v8a/". Other supported ABIs are not searched.
			abi = Build.SUPPORTED_ABIS[0];
		} else {
			abi = Build.CPU_ABI;
		}

		// The trailing slash keeps "lib/x86" from matching a sibling such as "lib/x86_64".
		String prefix = String.format(Core.getCurrentLocale(), "lib/%s/", abi);
		Enumeration<? extends ZipEntry> entries = apk.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().startsWith(prefix)) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Strips a leading "lib" and a trailing ".so", e.g. "libfoo.so" becomes "foo". A path with
	 * directories keeps its "lib", because only the start of the whole string is tested.
	 */
	static String libBasename(String path) {
		String basename = path;
		if (basename.startsWith("lib")) {
			basename = basename.substring(3);
		}
		if (path.endsWith(".so")) {
			basename = basename.substring(0, basename.length() - 3);
		}

		return basename;
	}

   static String fileName(String path) {
        // A path with a trailing slash gives an empty name.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return path;
        } else {
            return path.substring(slash + 1);
        }
    }

	/**
	 * Overwrites dst with the bytes of src in 1 KB chunks. An IOException reaches the caller after
	 * the streams that were opened are closed.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Deletes only the direct children of dir. A subdirectory that isn't empty fails to delete and
	 * makes the result false, but the loop goes on with the rest.
	 */
	static boolean deleteFilesInDir(File dir) {
		Core.logd("libload: removing " + dir.getAbsolutePath());
		String oldFiles = Util.getFilesStrInDir(dir);
		JavaReporter.instance().append("jload_history", "removing:  " + oldFiles);
		boolean result = true;
		try {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					if (!file.delete()) {
						Core.loge("libload: failed to remove " + name);
						result = false;
						JavaReporter.instance().append("jload_history", "failed to remove " + name);
					}
				}
			}
		} catch (Throwable ex) {
			Core.loge("libload: failed to remove old libs: " + ex);
			JavaReporter.instance().append("jload_history", "remove ex: " + ex);
			// Any throwable, e.g. a SecurityException from listFiles, ends the pass early with
			// false.
			return false;
		}
		JavaReporter.instance().append("jload_history", "ok: removed success");
		return result;

	}

	static void showToast(Context context, String msg) {
		Core.logr("Toast: " + msg);
		// Toast.makeText needs a thread with a Looper, normally the main thread.
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Result of getFlip: currentPath is always set, while prefixPart, flipNumber and flippedPath
	 * are filled only when valid is true. prefixPart excludes the dash.
	 */
	static class FlipPathInfo {
		boolean valid = false;
		int flipNumber = 0;

		String currentPath;
		String flippedPath;
		String prefixPart;
		
		public String toString() {
			return String.format(
				Core.getCurrentLocale(),
				"FlipInfo: valid? %s\n"+
					"current flip num:%d\n"+
					"cur path: %s\n"+
					"flipped:%s\n"+
					"prefix:%s",
					valid, flipNumber, currentPath, flippedPath, prefixPart
			);
		}
	}
	
}
