/*
 * Loads the native engine library at most once per process and remembers the outcome. load tries
 * System.loadLibrary and, when that throws, the flipped-path copy and then the APK copy, stopping
 * at the first that works; loaded and nativeLoadFailure read the stored result. Each fallback step
 * appends a line to the jload_history report key.
 */
package com.mz.jix.libload;

import android.content.Context;

import com.mz.jix.Core;
import com.mz.jix.report.JavaReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the engine library once. When the normal load fails it tries the library of the flipped
 * install path and then a copy taken out of the APK, writing each step to "jload_history".
 */
public class LibLoader {

	static final String kLibName = "ixnative";
	private static final String kHistoryKey = "jload_history";

	public static class LoadFailure {
		public final Throwable throwable;

		LoadFailure(Throwable throwable) {
			this.throwable = throwable;
		}
	}

	/**
	 * Set before the first attempt, so every later load call returns the cached result, even after
	 * a failure, without trying again.
	 */
	private static boolean _attempted = false;
	private static boolean _loaded = false;
	/**
	 * Holds the first loadLibrary error, not the errors of the fallbacks, and stays null when any
	 * step succeeds.
	 */
	private static LoadFailure _failure = null;

	public static synchronized boolean load(Context context) {
		if (_attempted) {
			return _loaded;
		}
		_attempted = true;
		try {
			System.loadLibrary(kLibName);
			_loaded = true;
		} catch (Throwable ex) {
			Core.loge("libload: failed to load " + kLibName + ": " + ex);
			JavaReporter.instance().append(kHistoryKey, "loadLibrary: " + ex);
			// Short-circuit or: the APK copy is tried only when the flipped path fails.
			_loaded = loadFromFlippedPath(context) || loadFromApk(context);
			if (!_loaded) {
				_failure = new LoadFailure(ex);
			}
		}
		return _loaded;
	}

	public static boolean loaded() {
		return _loaded;
	}

	public static LoadFailure nativeLoadFailure() {
		return _failure;
	}

	private static boolean loadFromFlippedPath(Context context) {
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		if (libDir == null) {
			JavaReporter.instance().append(kHistoryKey, "flip: no native library dir");
			return false;
		}
		Util.FlipPathInfo flip = Util.getFlip(context, libDir);
		JavaReporter.instance().append(kHistoryKey, flip.toString());
		if (!flip.valid) {
			return false;
		}
		File flipped = new File(flip.flippedPath, System.mapLibraryName(kLibName));
		try {
			File copy = Util.getWorkaroundLibFile(context, kLibName);
			// Empties the copy's directory first, then loads the copy by absolute path, since
			// System.load takes a full file path rather than a library name.
			Util.deleteFilesInDir(copy.getParentFile());
			Util.copy(flipped, copy);
			System.load(copy.getAbsolutePath());
			JavaReporter.instance().append(kHistoryKey, "ok: loaded from flipped path");
			return true;
		} catch (Throwable ex) {
			JavaReporter.instance().append(kHistoryKey, "flip: " + ex);
			return false;
		}
	}

	private static boolean loadFromApk(Context context) {
		try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
			JavaReporter.instance().append(kHistoryKey, Util.getAllLibsStrInApk(apk));
			for (ZipEntry entry : Util.getCpuLibsInApk(apk)) {
				// Entries are matched on the base name of their file, so only the library named
				// kLibName is copied. Only the first match is tried: an error while copying or
				// loading it ends the search through the outer catch.
				if (!kLibName.equals(Util.libBasename(Util.fileName(entry.getName())))) {
					continue;
				}
				File copy = Util.getWorkaroundLibFile(context, kLibName);
				Util.deleteFilesInDir(copy.getParentFile());
				try (InputStream in = apk.getInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				System.load(copy.getAbsolutePath());
				JavaReporter.instance().append(kHistoryKey, "ok: loaded from apk copy");
				return true;
			}
			JavaReporter.instance().append(kHistoryKey, "apk: no " + kLibName + " for this cpu");
		} catch (Throwable ex) {
			JavaReporter.instance().append(kHistoryKey, "apk: " + ex);
		}
		return false;
	}
}
