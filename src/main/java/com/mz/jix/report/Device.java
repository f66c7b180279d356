/*
 * Reports device facts. Instance methods query the platform through the Context given at
 * construction. Static methods read either the current activity's configuration via Core or
 * process-wide values stored by setDisplayCutout, setSurfaceSize and setRealDeviceSize. The
 * surface, real-size and safe-area getters read those stored values directly, so their setters
 * must run first or the getters throw NullPointerException.
 */
package com.mz.jix.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mz.jix.Core;

public class Device {
	@NonNull
	private final Context _appContext;
	/**
	 * Smallest screen width in dp at or above which isTablet returns true.
	 */
	static private int _tabletMinimumScreenWidthDp = 600;
	private static Rect _surfaceSize = null;
	private static Rect _realDeviceSize = null;
	private static DisplayCutout _displayCutout = null;

	public Device(@NonNull Context ctx) {
		_appContext = ctx;
	}
	String mac() {
		WifiManager wm = (WifiManager) _appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A null WifiManager yields an empty string rather than null.
		return wm != null ? wm.getConnectionInfo().getMacAddress() : "";
	}
	
	String androidId() {
		return Settings.Secure.getString(_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	@Nullable
	@SuppressLint("HardwareIds")
	public static String serial() {
		// On platforms less than SDK 26 - Build.VERSION_CODES.O
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return Build.SERIAL;
		return null;
	}

	String networkOperator() {
		TelephonyManager tm = (TelephonyManager) _appContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	String imei() {
		// Always null, so DeviceInfo reports an empty imei.
		return null;
	}

	String vmVersion() {
		return System.getProperty("java.vm.version");
	}

	int architecture() {
		// The test is a substring match on os.arch: "aarch64" or "x86_64" gives 64, and "armv7l"
		// gives 32.
		boolean is64bit = System.getProperty("os.arch").contains("64");
		if (is64bit) {
			return 64;
		} else {
			return 32;
		}
	}

	static boolean isTablet() {
		Activity activity = Core.getActivity();
		Resources res = activity.getResources();
		Configuration conf = res.getConfiguration();
		int smallestDpVal = conf.smallestScreenWidthDp;

		// Uses the smallest width, which doesn't change with rotation, so a 411 dp phone stays
		// below 600 in landscape too.
		return smallestDpVal >= _tabletMinimumScreenWidthDp;
	}

	static boolean isChromeOS() {
		// API 27 and later are checked for the "android.hardware.type.pc" feature. Older releases
		// are checked for the org.chromium.arc device-management feature instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			return Core.getApp().getApplicationContext().getPackageManager()
					.hasSystemFeature("android.hardware.type.pc");
		}
		return Core.getApp().getApplicationContext().getPackageManager()
				.hasSystemFeature("org.chromium.arc.device_management");
	}

	static int getScreenWidth() {
		Activity activity = Core.getActivity();
		Resources res = activity.getResources();
		Configuration conf = res.getConfiguration();

		// Width in dp from the activity's current configuration, so it swaps with the height on
		// rotation.
		return conf.screenWidthDp;
	}

	static int getScreenHeight() {
		Activity activity = Core.getActivity();
		Resources res = activity.getResources();
		Configuration conf = res.getConfiguration();

		return conf.screenHeightDp;
	}

	public static void setDisplayCutout(DisplayCutout dc) {
		_displayCutout = dc;
	}
	public static void setSurfaceSize(int w, int h) {
		_surfaceSize = new Rect(0, 0, w,h);
	}
	public static void setRealDeviceSize(int w, int h) {
		_realDeviceSize = new Rect(0, 0, w, h);
	}
	public static int surfaceWidth() {
		return _surfaceSize.width();
	}

	public static int surfaceHeight() {
		return _surfaceSize.height();
	}

	public static int realDeviceWidth() {
		return _realDeviceSize.width();
	}

	public static int realDeviceHeight() {
		return _realDeviceSize.height();
	}

	/**
	 * True only when a cutout was set and it has at least one bounding rect. The safe-area getters
	 * below still need a non-null cutout even when this is false.
	 */
	public static boolean hasUnsafeEdges() {
		return _displayCutout != null && !_displayCutout.getBoundingRects().isEmpty();
	}

	public static int safeAreaTop() {
		return _displayCutout.getSafeInsetTop();
	}
	public static int safeAreaLeft() {
		return _displayCutout.getSafeInsetLeft();
	}
	public static int safeAreaBottom() { return _displayCutout.getSafeInsetBottom(); }
	public static int safeAreaRight() {
		return _displayCutout.getSafeInsetRight();
	}
	public static PointF safeAreaLeftTop() {
		return new PointF(safeAreaLeft(), safeAreaTop());
	}
	public static PointF safeAreaRightBottom() {
		return new PointF(safeAreaRight(), safeAreaBottom());
	}

	public static PointF safeAreaSize() {
		return new PointF(safeAreaWidth(), safeAreaHeight());
	}
	public static int safeAreaWidth() {
		// Surface width less the left and right insets, e.g. 2400 with a left inset of 80 and a
		// right inset of 0 gives 2320.
		return _surfaceSize.width() - _displayCutout.getSafeInsetLeft() - _displayCutout.getSafeInsetRight();
	}
	public static int safeAreaHeight() {
		return _surfaceSize.height() - _displayCutout.getSafeInsetTop() - _displayCutout.getSafeInsetBottom();
	}
}
