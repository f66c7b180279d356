/*
 * Static helpers for the app as a whole, reached mostly through JixApplication's current activity:
 * logging with thread info, exit on an event, app and package metadata, resource lookups,
 * screen-on control, number and locale formatting, CPU ABIs, advertising-ID retrieval, APK asset
 * listing, memory and storage totals, network type, and conversion of maps to Bundles. Many
 * methods read the current activity, so they return defaults such as null, true or "unreachable",
 * or do nothing, while none is set. The advertising ID is fetched once by a loader that writes the
 * shared _gadIdInfo, and that fetch reads the Play Services status saved by
 * updateGooglePlayServicesAvailability.
 */
package com.mz.jix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mz.jix.report.JavaErrorReporter;
import com.mz.jix.report.JavaReporter;
import com.mz.jix.web.WebView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Core {
    public static final String TAG = "jix";

    /**
     * Compared case-sensitively with Build.MANUFACTURER, so only the exact value "Amazon" matches.
     */
    private final static String MANUFACTURER_AMAZON = "Amazon";

    private static boolean _visible = false;
    private static final String kGadIdFetchNote = "AndroidAdId";
    private static final String GADID_ERROR_PREFIX = "Error_";

    // Cached formatter; not thread-safe!
    private static NumberFormat _numberFormatter = null;

    /**
     * Logs at info level with the "SUBM_DEBUG:" prefix and the Linux thread id from
     * Process.myTid(), which is not the Java Thread.getId() value that threadLogInfo appends.
     */
    public static void forceLogging(String tag, String message) {
        Log.i(tag, "SUBM_DEBUG: " + message
                + "[tid=" + android.os.Process.myTid() + "]");
    }

    public static void logd(String s) {}

    /**
     * logr, loge and logw each append " [thread id = N]" from threadLogInfo; loge and logw also
     * add an "Error: " or "Warning: " prefix.
     */
    public static void logr(String s) {
        Log.i(TAG, s + Core.threadLogInfo());
    }

    public static void loge(String s) {
        Log.e(TAG, "Error: " + s + Core.threadLogInfo());
    }

    public static void logw(String s) {
        Log.w(TAG, "Warning: " + s + Core.threadLogInfo());
    }

    /**
     * Returns false only on devices whose manufacturer string equals "Amazon"; every other device
     * is expected to have Play Services.
     */
    static boolean expectsGooglePlayServices() {
        return !Build.MANUFACTURER.equals(Core.MANUFACTURER_AMAZON);
    }

    /**
     * Holds SERVICE_MISSING until updateGooglePlayServicesAvailability runs, so retrieveGadid
     * treats Play Services as missing if the ad-ID fetch runs before that update.
     */
    private static int _googlePlayServicesAvailability = ConnectionResult.SERVICE_MISSING;

    static void updateGooglePlayServicesAvailability(Context context) {
        _googlePlayServicesAvailability =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    static int getGooglePlayServicesAvailability() {
        return _googlePlayServicesAvailability;
    }

    /**
     * Once registered, posting kExitRequest through EventManager ends the process via exit().
     */
    public static void registerExitObserver() {
        Core.logd("Core: registerExitObserver");
        EventManager.instance().registerObserver(kExitRequest, new ExitRequestObserver());
    }

    /**
     * Ignores the event name and parameters; any delivery to this observer ends the process.
     */
    private static class ExitRequestObserver implements EventObserver {
        @Override
        public void onIxEvent(String eventName, HashMap<String, Object> parameters)
        {
            Core.logd("lifecycle: core: ExitRequestObserver.onIxEvent");
            exit();
        }
    }

    private static final String kExitRequest = "CoreExitRequest";

    public static void setActivity(AppCompatActivity activity) {
        Core.logd("Core: set activity: " + activity.getComponentName());
        JixApplication.getInstance().setActivity(activity);
    }

    @MainThread
    public static AppCompatActivity getActivity() {
        return JixApplication.getInstance().getActivity();
    }

    public static Application getApp() {
        return JixApplication.getInstance();
    }

    /**
     * Runs on the UI thread only if an activity is set; otherwise runOnUiThread logs and the
     * runnable is dropped.
     */
    public static void forceUIThreadException() {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unboxing the null Integer throws a NullPointerException inside the UI-thread
                // runnable.
                Integer i = null;
                int i2 = i.intValue();
            }
        });
    }

    public static void forceUIThreadJavaReporter() {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JavaReporter reporter = JavaReporter.instance();
                // Crash info is set before send(true), and exit() follows the send, so the report
                // goes out before the process ends.
                reporter.setCrashedInfo(new RuntimeException("forceUIThreadJavaReporter()"));
                reporter.send(true);
                Core.logd("forceUIThreadJavaReporter(), and exit");
                exit();
            }
        } );
    }

    /**
     * Returns false and drops r when no activity is set; otherwise Activity.runOnUiThread runs r
     * at once if already on the UI thread, or posts it.
     */
    public static boolean runOnUiThread(Runnable r) {
        AppCompatActivity activity = JixApplication.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "activity is null in runOnUiThread");
            return false;
        }
        activity.runOnUiThread(r);
        return true;
    }

    /**
     * System.exit(0) ends the whole process at once with status 0; no further activity lifecycle
     * callbacks are delivered.
     */
    static void exit() {
        logr("core exit");
        System.exit(0);
    }

    static String threadLogInfo() {
        Thread t = Thread.currentThread();
        // Formats with the activity's locale when one is set, else the JVM default.
        return String.format(getCurrentLocale()," [thread id = %d]", t.getId());
    }

    /**
     * Name of the Application subclass declared in the manifest, read from
     * ApplicationInfo.className.
     */
    public static String appClassName() {
        return getApp().getApplicationInfo().className;
    }

    public static String appPackageName() {
        return getApp().getPackageName();
    }

    @SuppressWarnings("SameParameterValue")
    static int appResId(String name, String res) {
        return resId(getApp(), name, res, appPackageName());
    }

    @SuppressWarnings("WeakerAccess")
    public static String appResString(String resName) {
        // getIdentifier returns 0 for an unknown name, so a missing string resource gives null
        // rather than an exception.
        int resId = resId(getApp(), resName, "string", appPackageName());
        return resId <= 0 ? null : getApp().getString(resId);
    }


    @SuppressWarnings("SameParameterValue")
    static int resId(Context context, String name, String res) {
        return resId(context, name, res, context.getPackageName());
    }

    /**
     * Resolves a resource id by name, type and package; any exception is logged and mapped to 0,
     * the same value getIdentifier uses for "not found".
     */
    private static int resId(Context context, String name, String res, String pkg) {
        try {
            return context.getResources().getIdentifier(
                    name, res, pkg);
        } catch (Exception e) {
            loge("Failed to get res id for name="+name+", res name="+res+", in pkg = " + pkg);
            e.printStackTrace();
            return 0;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static Drawable appIcon() {
        PackageManager pm = getApp().getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(appPackageName());
        } catch (Exception e) {
            loge("Core: failed to obtain app icon");
            e.printStackTrace();
        }
        return icon;
    }


    @SuppressWarnings("WeakerAccess")
    public static String appVersion() {
        try {
            PackageInfo pInfo = getApp().getPackageManager().getPackageInfo(appPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            loge(Log.getStackTraceString(e));
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    @SuppressWarnings("WeakerAccess")
    public static long appVersionCode() {
        PackageInfo pInfo = getPackageInfo();
        if (null == pInfo) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pInfo.getLongVersionCode();
        } else {
            //noinspection deprecation
            return pInfo.versionCode;
        }
    }

    /**
     * Returns the empty string when the label lookup fails.
     */
    private static String appLabel() {
        try {
            PackageManager pm = getApp().getPackageManager();
            return (String)pm.getApplicationLabel(
                    pm.getApplicationInfo(getApp().getPackageName(), 0));

        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isDisplaySleepEnabled()
    {
        if(null == JixApplication.getInstance().getActivity()) {
            return true;
        }
        return (JixApplication.getInstance().getActivity().getWindow().getAttributes().flags & //
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) !=  //
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @SuppressWarnings("WeakerAccess")
    static void setDisplaySleepEnabled(final boolean enabled)
    {
        if(null == JixApplication.getInstance().getActivity()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if(enabled){
                    JixApplication.getInstance().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }else{
                    JixApplication.getInstance().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Replaces the shared formatter that localizeNumber uses; the tag is read as a BCP 47 language
     * tag on API 21+.
     */
    public static void setNumberFormatterLocale(String strLocale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use forLanguageTag to resolve language names like "zh-Hant"
            _numberFormatter = NumberFormat.getInstance(Locale.forLanguageTag(strLocale));
        } else {
            // use only the language part, e.g. "zh"
            String[] splits = strLocale.split("-");
            String lang = splits[0];
            _numberFormatter = NumberFormat.getInstance(new Locale(lang));
        }
    }

    /**
     * Needs setNumberFormatterLocale to have run first, since _numberFormatter starts as null.
     */
    public static String localizeNumber(double number) {
        return _numberFormatter.format(number);
    }


    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale() {
        Locale r = Locale.getDefault();
        if (null != getActivity()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                r = getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                r = getActivity().getResources().getConfiguration().locale;
            }
        }
        return r;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("WeakerAccess")
    public static String getCpuAbi() {
        String abi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the ABI the device prefers.
            abi = Build.SUPPORTED_ABIS[0]; // use the best one
        } else {
            //noinspection deprecation
            abi = Build.CPU_ABI;
        }
        return abi;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static @NonNull String[] getCpuAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        } else {
            ArrayList<String> abis = new ArrayList<>();
            if (null != Build.CPU_ABI) {
                abis.add(Build.CPU_ABI);
            }
            //noinspection deprecation
            if (null != Build.CPU_ABI2) {
                //noinspection deprecation
                abis.add(Build.CPU_ABI2);
            }
            return abis.toArray(new String[abis.size()]);
        }
    }

    /**
     * Shared flag set through setIxMainThreadLoaded; nothing in this class reads it except
     * isIxMainThreadLoaded.
     */
    private static boolean _loadedIxThread = false;


    static void setIxMainThreadLoaded(boolean loadedIxThread) {
        _loadedIxThread = loadedIxThread;
    }

    static boolean isIxMainThreadLoaded() {
        return _loadedIxThread;
    }

    /**
     * Without an activity there is nowhere to show the page, so the failure is rethrown as a
     * RuntimeException wrapping exc.
     */
    static void handleNativeLoadFailure(Activity activity, Throwable exc) {
        if (null == activity) {
            loge("Cannot handle native load failure: activity is null");
            throw new RuntimeException("Can't handle native load failure: activity is null", exc);
        }

        logd("handleNativeLoadFailure on activity " + activity.getComponentName());

        loge(exc.toString());

        loge("Application " + appLabel() +
                " needs clean re-install: uninstall with app manager and install the app again");

        // The activity's whole content is replaced by a WebView that shows a reinstall page
        // instead of the normal UI.
        WebView webView = new WebView(activity, null);
        activity.setContentView(webView);

        // The page URL comes from the string resource jix_badinstall_url; a missing or empty value
        // falls back to the bundled asset page.
        String url = appResString("jix_badinstall_url");
        if ((null == url) || url.isEmpty()) {
            // default url
            url = "file:///android_asset/badinstall_android.html";
            logd("jix_badinstall_url not found (null), use fallback url: "+url);
        }

        webView.loadUrl(url);
    }

    /**
     * Reports the flag that resumed() sets and paused() clears; it starts false.
     */
    public static boolean isVisible()
    {
        return _visible;
    }

    static void resumed()
    {
        _visible = true;

    }
    static void paused()
    {
        logr("core: paused");
        _visible = false;
    }

    /**
     * The timestamps are shown modulo 10000, e.g. tBegin=1234567 and tEnd=1234890 give "323 ms
     * (timestamps 4567-4890)".
     */
    public static String timeReportStr(long tBegin, long tEnd) {
        return String.format(Core.getCurrentLocale(), "%d ms (timestamps %d-%d)",
                tEnd - tBegin, tBegin % 10000, tEnd % 10000);
    }

    /**
     * Replaced as a whole by FetchGadidAsyncTaskLoader.deliverResult when a fetch finishes;
     * getAdId and isAdvertisingTrackingEnabled read through it.
     */
    private static GadIdInfo _gadIdInfo = new GadIdInfo();
    private static class GadIdInfo {
        private static String _gadId;
        private static boolean _isAdvertisingTrackingEnabled;
    }

    public static String getAdId() {
        return _gadIdInfo._gadId;
    }

    public static boolean isAdvertisingTrackingEnabled() {
        return _gadIdInfo._isAdvertisingTrackingEnabled;
    }


    @WorkerThread
    private static GadIdInfo retrieveGadid() {
        logd("gadid: retrieving ad info ");
        GadIdInfo newInfo = new GadIdInfo();

        String errorNote = null;
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApp());
            logd("gadid: obtained ad info ");
            if(idInfo != null){
                newInfo._gadId = idInfo.getId();
                // Tracking counts as enabled when the user has not turned on limit-ad-tracking.
                newInfo._isAdvertisingTrackingEnabled = !idInfo.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            errorNote = GADID_ERROR_PREFIX + e.getClass().getSimpleName();
            loge(Log.getStackTraceString(e));
        } catch (NoClassDefFoundError e) {
            errorNote = GADID_ERROR_PREFIX + "NoClassDefFoundError";
            loge(Log.getStackTraceString(e));
        }

        if (newInfo._gadId == null || newInfo._gadId.isEmpty()) {
            int gapi = getGooglePlayServicesAvailability();
            if (ConnectionResult.SUCCESS != gapi) {
                String reason = GoogleApiAvailability.getInstance().getErrorString(gapi);
                loge("Google Play Services Not available: " + reason);
                errorNote = GADID_ERROR_PREFIX + reason;
            } else if (null == errorNote) {
                errorNote = GADID_ERROR_PREFIX + "Unknown";
            }

            loge("gadid: failed: " + errorNote);
            newInfo._gadId = errorNote;
        }
        logd("gadid: " + newInfo._gadId + " isAdvertisingTrackingEnabled " + newInfo._isAdvertisingTrackingEnabled);
        return newInfo;
    }


    @SuppressWarnings("WeakerAccess")
    private static class FetchGadidAsyncTaskLoader extends AsyncTaskLoader<GadIdInfo> {
        FetchGadidAsyncTaskLoader(Context context) {
            super(context);
            this.forceLoad(); // start loading right away
        }

        @WorkerThread
        @Override
        public GadIdInfo loadInBackground() {
            return retrieveGadid();
        }

        @Override
        public void deliverResult(GadIdInfo fetched) {
            _gadIdInfo = fetched;
        }
    }

    static FetchGadidAsyncTaskLoader fetchGadidAsyncTaskLoader = null;

    @UiThread
    static void scheduleGadidFetch(Context context) {
        // The loader is created only once, so later calls never start another fetch.
        if (null == fetchGadidAsyncTaskLoader) {
            fetchGadidAsyncTaskLoader = new FetchGadidAsyncTaskLoader(context);
        }

        // See if we have already obtained a value
        if (null != _gadIdInfo._gadId) {
            logd("gadid: already cached: returning '" + _gadIdInfo._gadId + "'");
        }
    }



    /**
     * Lists files under assets/ + path by scanning the entries of the APK at sourceDir, returning
     * each name with that prefix cut off. For example, path "fonts/" turns
     * "assets/fonts/sub/a.ttf" into "sub/a.ttf". Directory entries are skipped, and an empty array
     * is returned if the APK cannot be opened or read.
     */
    public static String[] assetList(String path)
    {
        ZipFile zip_file = null;
        String strippedPath;
        try
        {
            zip_file = new ZipFile(JixApplication.getInstance().getActivity().
                    getApplicationInfo().sourceDir);
            Enumeration list = zip_file.entries();

            List<String> file_list = new ArrayList<String>();
            while (list.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) list.nextElement();
                String entry_name = entry.getName();
                if (!entry.isDirectory())
                {
                    strippedPath = "assets/"+path;
                    if (entry_name.startsWith(strippedPath))
                    {
                        file_list.add(entry_name.substring(strippedPath.length()));
                    }
                }
            }

            return file_list.toArray(new String[0]);
        }
        catch (IOException e)
        {
            loge("Unable to unzip!");
        }
        finally
        {
            // The finally block closes the zip on both the success and the IOException path.
            if (zip_file != null) {
                try
                {
                    zip_file.close();
                }
                catch (IOException e)
                {
                    loge("Unable to close zip_file!");
                }
            }
        }
        return new String[0];
    }

    /**
     * maxMemory is the heap limit the VM may grow to, not the amount in use.
     */
    static long getJavaHeapTotal() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Total device RAM in bytes as reported by ActivityManager.MemoryInfo.totalMem.
     */
    static long getMemoryTotal()
    {
        ActivityManager activityManager = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Recursively sums file sizes. listFiles returns null for unreadable or vanished directories,
     * which count as empty.
     */
    private static long calcAppStorage(File dir) {
        boolean isDir = dir.isDirectory();

        long size = 0;
        if (isDir) {
            File[] files = dir.listFiles();
            if (files == null)
                return 0;
            for (File f : files)
                size += calcAppStorage(f);
        } else {
            size = dir.length();
        }
        return size;
    }

    /**
     * Walks the app's private data directory recursively through calcAppStorage and returns the
     * summed file sizes in bytes.
     */
    static long getStorageAppTotal()
    {
        File dir = new File(getApp().getApplicationInfo().dataDir);
        long size = calcAppStorage(dir);
        logd("data storage directory path = "+dir.toString()+", size = "+size);
        return size;
    }

    /**
     * Returns "wifi", "mobile", "unknown" or "unreachable"; the last is used when there is no
     * connectivity service, no active network, or no capabilities for it.
     */
    public static String getActiveConnectivityType() {
        ConnectionType connectionType = null;

        ConnectivityManager manager = (ConnectivityManager) JixApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection VariableNotUsedInsideIf
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = manager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    connectionType = getConnectionType(networkCapabilities);
                }
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    String typeName = activeNetworkInfo.getTypeName();
                    // Pre-M devices are classified by the legacy type name, compared without
                    // regard to case.
                    if (typeName.equalsIgnoreCase("WIFI")) {
                        connectionType = ConnectionType.kWiFi;
                    } else if (typeName.equalsIgnoreCase("MOBILE")) {
                        connectionType = ConnectionType.kMobile;
                    } else {
                        connectionType = ConnectionType.kUnknown;
                    }
                }
            }
        }
        if (null == connectionType) {
            return "unreachable";
        }
        switch (connectionType) {
            case kWiFi: return "wifi";
            case kMobile: return "mobile";
            default: return "unknown";
        }
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static ConnectionType getConnectionType(@NonNull NetworkCapabilities networkCapabilities) {
        ConnectionType connectionType = ConnectionType.kUnknown;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            connectionType = ConnectionType.kWiFi;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            connectionType = ConnectionType.kWiFi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            connectionType = ConnectionType.kWiFi;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            connectionType = ConnectionType.kMobile;
        }

        return connectionType;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @NonNull
    private static String getNetworkTypeName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "cellular";
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return "wifi";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "bluetooth";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "unknown";
        }
    }

    @NonNull
    public static String[] getConnectionTypeDetailed()  {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new String[0];
        }

        List<String> connections = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities
                    = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                     || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))) {
                    connections.add("wifi");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connections.add("cellular");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    connections.add("bluetooth");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    connections.add("ethernet");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    connections.add("vpn");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    connections.add("lowpan");
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                connections.add(getNetworkTypeName(activeNetworkInfo.getType()));
            }
        }

        return connections.toArray(new String[0]);
    }

    static Uri getSoundUri(String sound) {
        Uri soundUri = null;

        if(sound.endsWith(".aac")) {
            int index = sound.indexOf(".aac", 0);
            sound = sound.substring(0, index);
        }

        try{
            Context context = getApp().getApplicationContext();
            int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if(resId != 0){
                logd("Found sound resource id:" + resId + ", for sound name:" + sound);
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            } else {
                logw("Failed to load sound for resource id:" + resId + ", sound name:" + sound);
            }
        } catch (NullPointerException e) {
            Core.loge(e.getMessage());
        }
        return soundUri;
    }

    @Nullable
    private static PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = getApp().getPackageManager().getPackageInfo(appPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            JavaErrorReporter reporter = JavaErrorReporter.instance();
            reporter.setCrashedInfo(e);
            reporter.send(false);
        }
        return pInfo;
    }

    @NonNull
    static Bundle mapToBundle(Map<String,Object> params) {
        Bundle parameters = new Bundle();
        for (Map.Entry<String,Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                parameters.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                parameters.putDouble(entry.getKey(), (Double) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                parameters.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof Float){
                parameters.putFloat(entry.getKey(), (Float) entry.getValue());
            }
        }
        return parameters;
    }

    static String getMainActivityName() {
        return "com.mz.jix.MainActivity";
    }

}
