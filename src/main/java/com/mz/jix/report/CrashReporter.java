/*
 * Process-wide singleton that forwards lifecycle marks, crash data and checkpoints to native
 * methods, so their native library must be loaded before any call. dumpExceptionAndCrash stores a
 * reason, hands the exception to JavaReporter, sends the report and then ends the process.
 */
package com.mz.jix.report;

import com.mz.jix.Core;

public class CrashReporter {
	public static final String kCrashKeyLifecycle = "Lifecycle";
	public static final String kCrashKeyCaughtJavaExcept = "Caught Java Exception";
	
	private static CrashReporter _instance = new CrashReporter();
	
	public static CrashReporter instance() {
		return  _instance;
	}
	
	private CrashReporter() {

	}

	public void markAppStart() {
		nativeMarkAppStart();
	}

	public void markAppEnd() {
		nativeMarkAppEnd();
	}

	public void setCrashData(String key, String data) {
		nativeSetCrashData(key, data);
	}
	public void appendCrashData(String key, String data) {
		nativeSetCrashData(key, data);
	}

	public void checkpoint(String key, String value) {
		nativeCheckpoint(key, value);
	}

	public void dumpExceptionAndCrash(Exception e, String crashReason) {
		Core.loge("dumpExceptionAndCrash");
		e.printStackTrace();
		setCrashData("ForceCrashReason", crashReason);

		JavaReporter javaReporter = JavaReporter.instance();
		javaReporter.setCrashedInfo(e);
		// System.exit below runs only after this call returns.
		javaReporter.send(true);

		System.exit(1);
	}


	private native void nativeMarkAppStart();
	private native void nativeMarkAppEnd();
	private native void nativeSetCrashData(String key, String value);
	private native void nativeCheckpoint(String key, String value);
}
