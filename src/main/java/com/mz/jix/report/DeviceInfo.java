/*
 * Builds the device description that JavaErrorReporter sends as device_info. getDeviceInfo fills
 * one JSONObject with ids, model, screen size, aspect ratio and density class, heap figures,
 * architecture and locale data, then returns it as a JSON string. Screen figures come from the
 * system display metrics, and the size class comes from the application configuration. Both feed
 * the combined "platform" and "hardware_model" strings. A JSONException stops the filling, and
 * whatever was added until then is returned.
 */
package com.mz.jix.report;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.mz.jix.Core;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfo {
    private DeviceInfo() {
    }

    private static String getAndroidId() {
		return new Device(Core.getApp()).androidId();
    }

    private static String getNetworkOperator() {
    	String t = new Device(Core.getApp()).networkOperator();
    	if(t == null) {
    		t = "";
		}

    	return t;
    }

    private static Pair<Integer, Integer> getAspectRatio(Pair<Integer, Integer> size) {
        // Remove all factors in common.
        int n1 = size.first;
        int n2 = size.second;
        // Euclid's algorithm leaves the greatest common divisor in n1. For 1080x2400 the pairs run
        // (2400,1080), (1080,240), (240,120), (120,0), so n1 is 120 and the ratio is 9x20. With
        // both sides 0, n1 stays 0 and the divisions throw ArithmeticException.
        while (n2 != 0) {
            int t = n1;
            n1 = n2;
            n2 = t % n2;
        }

        return Pair.create(
					size.first / n1,
					size.second / n1);
    }

    private static int getLayout(Pair<Integer, Integer> size) {
        // Width over height above 0.7 gives 2, anything else gives 1. 2400x1080 is 2.22 and gives
        // 2, 1080x2400 is 0.45 and gives 1, and a zero side makes the ratio 0 and gives 1.
        float ratio = size.first > 0.0f && size.second > 0.0f ? size.first / (float) size.second : 0.0f;

        return ratio > 0.7f ? 2 : 1;
    }

    private static String getSizeClass() {
        Configuration configuration = Core.getApp().getApplicationContext().getResources().getConfiguration();
        String sizeString = "undefined";

        // Only the size bits of screenLayout are compared. SCREENLAYOUT_SIZE_UNDEFINED and any
        // other value keep "undefined".
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeString = "xlarge";
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeString = "large";
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeString = "normal";
                break;

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeString = "small";
                break;
            }

        return sizeString;
    }

    static String getDeviceInfo() {
		Device device = new Device(Core.getApp());
		JSONObject object = new JSONObject();
		try {
			object.put("android_id", getAndroidId());
			String manuf = Build.MANUFACTURER;
			object.put("manufacturer", manuf);
			String imei = device.imei();
			if(imei == null)
				imei = "";
			object.put("imei", imei);
			String sizeClass = getSizeClass();
			// Size class and manufacturer joined by a dash, e.g. "large-" followed by the
			// manufacturer.
			String hardwareModel = sizeClass + "-" + manuf;
			object.put("hardware_model", hardwareModel);

			object.put("network_operator", getNetworkOperator());
			object.put("id_for_vendor", "");

			JSONObject screenInfo = new JSONObject();
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			Pair<Integer, Integer> screenSize = Pair.create(metrics.widthPixels, metrics.heightPixels);
			{
				JSONObject size = new JSONObject();
				size.put("w", screenSize.first);
				size.put("h", screenSize.second);
				screenInfo.put("size", size);

				Pair<Integer, Integer> aspectRatio = getAspectRatio(screenSize);
				JSONObject aspect = new JSONObject();
				aspect.put("w", aspectRatio.first);
				aspect.put("h", aspectRatio.second);
				screenInfo.put("aspect_ratio", aspect);
			}
			{
				JSONObject size = new JSONObject();
				size.put("x", 0);
				size.put("y", 0);
				screenInfo.put("position", size);
			}
			int density_dpi = metrics.densityDpi;
			screenInfo.put("density", density_dpi);
			// A normal-size screen at 320 dpi, for example, gives "android_normal_xhigh".
			object.put("platform", "android_" + sizeClass + "_" + getScreenDensityClass(density_dpi));
			screenInfo.put("scale", 1.0f);

			object.put("screen_info", screenInfo);
			object.put("device_layout", getLayout(screenSize));

			JSONObject memory = new JSONObject();
			// freeMemory is free space within the current heap and maxMemory is the heap limit;
			// "used" is the current heap less its free space.
			long freeMemory = Runtime.getRuntime().freeMemory();
			long maxMemory = Runtime.getRuntime().maxMemory();
			memory.put("total", maxMemory);
			memory.put("free", freeMemory);
			memory.put("used", Runtime.getRuntime().totalMemory() - freeMemory);
			object.put("memory", memory);

			object.put("architecture", device.architecture());

			object.put("device_family", "android");
			object.put("model", Build.MODEL);
			// JSONObject.put with a null value removes the key, so storage_info does not appear in
			// the output.
			object.put("storage_info", null);
			object.put("supports_low_latency_audio", Core.getApp().getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY));

			JSONObject os = new JSONObject();
			os.put("build", Build.VERSION.SDK_INT);
			os.put("country", Core.getCurrentLocale().getCountry());
			os.put("kernel_version", System.getProperty("os.version", "n/a"));
			String language = Core.getCurrentLocale().getLanguage();
			os.put("language", language);
			// All three language fields carry the same current-locale language.
			os.put("language_no_override", language);
			os.put("language_preferred", language);
			os.put("name", "Android");
			os.put("timezone", TimeZone.getDefault().getID());
			os.put("version", Build.VERSION.RELEASE);
			object.put("os", os);

		} catch (JSONException e) {
			e.printStackTrace();
		}
        return object.toString();
    }

	/**
	 * Maps dpi to a class by the highest threshold reached, e.g. 440 dpi is at least XHIGH (320)
	 * but below XXHIGH (480), so it gives "xhigh". XXXHIGH and XXHIGH both give "xxhigh", TV (213)
	 * and HIGH both give "high", and below LOW (120) the initial string is kept.
	 */
	private static String getScreenDensityClass(int densityDpi) {
		String densityClass = "unknkown";
		if (densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
			densityClass = "xxhigh";
		} else if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
			densityClass = "xxhigh";
		} else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			densityClass = "xhigh";
		} else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			densityClass = "high";
		} else if (densityDpi >= DisplayMetrics.DENSITY_TV) {
			densityClass = "high";
		} else if (densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			densityClass = "medium";
		} else if (densityDpi >= DisplayMetrics.DENSITY_LOW) {
			densityClass = "low";
		}
		return densityClass;
	}
}
