package com.mz.jix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static com.mz.jix.Core.logd;
import static com.mz.jix.Core.loge;
import static com.mz.jix.Core.logr;
import static com.mz.jix.Core.logw;

/**
 * Activity delegate forwards the activity lifecycle calls to the native layer and
 * takes care of the native app start so that it's only done once.<br>
 *<br>
 *<b>Main Thread</b><br>
 * The first call to {@link #appStart} starts the native app and the ix main thread.
 * Subsequent calls thereafter never re-run those.
 */
public class ActivityDelegate {

  @SuppressWarnings("WeakerAccess")
  public static final String TAG = "jix";
  private static int HIDE_NAVIGATION_API_LEVEL = Build.VERSION_CODES.KITKAT;
  private static final int kRequestPermissionCoarseLocationState = 1;
  private static final int kRequestPermissionFineLocationState = 2;

  // Shared preferences file and keys where the referral data (like the URL) is saved
  @SuppressWarnings("WeakerAccess")
  public static final String referralReceiverFile = "ReferralReceiver";
  /**
   * The install referrer client writes the same string under this key and under referralurlKey, so
   * clearing this one leaves getReferrerURL() unchanged.
   */
  public static final String referrerKey = "referrer";
  private static final String referralurlKey = "referralurl";

  private static final String kCrashKeyKochava = "Kochava";

  // Get the referrer Data
  @NonNull
  public static String getReferralData() {
    // A stored non-string value under the key makes getString throw ClassCastException, which is
    // logged and turned into an empty string so callers never see null from this path.
    final SharedPreferences prefs = Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
    String referrerString = "";
    try {
      referrerString = prefs.getString(referrerKey, "");
    } catch (ClassCastException e) {
      Core.loge("Error getting the Referrer string, it's not stored as a string. \n " + e.getMessage());
    }
    return referrerString;
  }

  // Set the referrer Data
  public static void setReferrerData(@NonNull  String referrer) {
    final SharedPreferences prefs = Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
    prefs.edit().putString(referrerKey, referrer).apply();
  }

  // Clear the referrerData
  public static void clearReferralData() {
    final SharedPreferences prefs = Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
    // Clearing writes an empty string instead of removing the key, so getReferralData() returns ""
    // afterwards either way.
    prefs.edit().putString(referrerKey, "").apply();
  }

  // Get the referralURL, if any
  @NonNull
  public static String getReferrerURL() {
    final SharedPreferences prefs = Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
    String referralurl = "";
    try {
      // getReferrerURL() returning empty is what makes initializeKochava start the install
      // referrer client, so once a referrer is stored the client is never connected again.
      referralurl = prefs.getString(referralurlKey, "");
    } catch (ClassCastException e) {
      Core.loge("Error getting the ReferralClient string, it's not stored as a string. \n " + e.getMessage());
    }
    return referralurl;
  }

  // Set the referralURL
  public static void setReferrerURL(@NonNull  String url) {
    final SharedPreferences prefs = Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
    prefs.edit().putString(referralurlKey, url).apply();
  }

  private static String _kochavaAppID;
  private static Tracker _kochava;

  public static String getKochavaAppID() {
    return _kochavaAppID;
  }

  public static void sendFBAppOpen() {
  }

  // Uses http.agent; falls back to the WebView default user agent, and then to a
  // reflectively built WebSettings, when it is empty.
  public static String getKochavaUserAgent() {
    String userAgent = System.getProperty("http.agent");
    // System.getProperty returns null when http.agent is unset, and trim() would then throw before
    // either fallback is tried.
    if (userAgent.trim().isEmpty()) {
      userAgent = getDefaultUserAgent(Core.getActivity().getApplicationContext());
    }
    if (userAgent.trim().isEmpty()) {
      try {
        // The reflective path runs only when the WebView default is also blank; any failure leaves
        // the blank string in place and is just logged.
        Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
        constructor.setAccessible(true);
        userAgent = constructor.newInstance(Core.getActivity().getApplicationContext(), null).getUserAgentString();
      } catch (Exception e) {
        Core.loge("Couldn't get user agent string for Kochava! " + e.getMessage());
      }
    }
    return userAgent;
  }

  private static String getDefaultUserAgent(Context context) {
    return WebSettings.getDefaultUserAgent(context);
  }

  /**
   * Call this method to request location info from the user.<br>
   * <br>
   * If the needed permissions are already granted, the location engine is told to
   * collect and send the location right away; otherwise the permissions are requested.
   * <br>
   * Call result is delivered via onRequestPermissionsResult.
   */
  public static void requestLocationInfo() {
    // Without GPS accuracy only coarse location is requested, and results arrive under request
    // code 1.
    if (!JixApplication.gpsAccuracyDesired()) {
      if (!checkIfPermissionGranted(kRequestPermissionCoarseLocationState)) {
        // Just coarse location at this point.
        ActivityCompat.requestPermissions(Core.getActivity(),
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                kRequestPermissionCoarseLocationState);
      } else {
        // We already had permission
        LocationEngine.instance().collectAndSendLocationInfo(false);
      }
    } else {
      // Fine location needed. First check coarse permission, then GPS fine location permission.
      if (!checkIfPermissionGranted(kRequestPermissionCoarseLocationState) || !checkIfPermissionGranted(kRequestPermissionFineLocationState)) {
        // Both permissions are asked for together under request code 2, so the result handler must
        // accept the fine code even when only coarse is granted.
        ActivityCompat.requestPermissions(Core.getActivity(),
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                kRequestPermissionFineLocationState);
      } else {
        // We already had permission
        LocationEngine.instance().collectAndSendLocationInfo(true);
      }
    }
  }

  public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The grant arrays are ignored; the current permission state is re-checked instead, so the
    // outcome follows what is actually granted rather than what the dialog returned.
    if (checkIfPermissionGranted(requestCode)) {
      // Permissions granted
      switch (requestCode) {
        case kRequestPermissionCoarseLocationState:
          LocationEngine.instance().collectAndSendLocationInfo(false);
          break;
        case kRequestPermissionFineLocationState:
          LocationEngine.instance().collectAndSendLocationInfo(true);
          break;
        default:
          break;
      }
    } else {
      // Permissions denied.
      if (requestCode == kRequestPermissionFineLocationState) {
        // If just the fine permission was denied, go back to coarse (not respecting GPS accuracy)
        if (checkIfPermissionGranted(kRequestPermissionCoarseLocationState)) {
          LocationEngine.instance().collectAndSendLocationInfo(false);
        }
      }
    }
  }

  /**
   * Returns true only for a known code whose permission is granted; an unknown code is logged and
   * counts as not granted.
   */
  public static boolean checkIfPermissionGranted(int requestCode) {
    boolean ret = true;
    switch (requestCode) {
      // Coarse permission needed always
      case kRequestPermissionCoarseLocationState:
        if (ContextCompat.checkSelfPermission(Core.getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ret = false;
        }
        break;
      case kRequestPermissionFineLocationState:
        // The fine check also fails whenever GPS accuracy is not desired, even if the permission
        // is granted.
        if (!JixApplication.gpsAccuracyDesired() || ContextCompat.checkSelfPermission(Core.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ret = false;
        }
        break;
      default:
        Core.loge("ActivityDelegate::checkIfPermissionGranted unexpected permission type");
        ret = false;
        break;
    }
    return ret;
  }

  /**
   * Lets the activity's window draw into the display cutout area on API 28 and up.
   *
   * @param activity has to be typically the MainActivity.
   */
  public static void prepareCutouts(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Window window = activity.getWindow();
      WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // SHORT_EDGES lets content extend into a cutout on the short edges of the screen; the
      // translucent status flag lets it also draw behind the status bar.
      layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(layoutParams);
    }
  }

  public static void hideSystemUI(View decorView) {
    // Immersive sticky flags need API 19 and up; a null decor view is skipped silently.
    if (Build.VERSION.SDK_INT >= HIDE_NAVIGATION_API_LEVEL && decorView != null) {
      decorView.setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  public static boolean onCreate(AppCompatActivity activity) {
    logr("lifecycle: act del: on create");

    // The app id must be read here, because initializeKochava and getKochavaAppID use the stored
    // value later.
    _kochavaAppID = activity.getString(R.string.kochava_app_id);

    FacebookPartner.getInstance().Initialize();

    ActivityDelegate.prepareCutouts(activity);

    logr("--------- ActivityDelegate onCreate Done ---------");

    return true;
  }

  /**
   * Initialize the install referral client and store the install referrer it reports.
   * @param context activity used to build the client
   */
  private static void initializeReferrerClient(final AppCompatActivity context) {
    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
          // On OK the referrer is saved under both keys; the connection is closed once the
          // answer is known.
          case InstallReferrerClient.InstallReferrerResponse.OK:
            // Connection established
            logr("Connection established");
            ReferrerDetails response = null;
            try {
              response = referrerClient.getInstallReferrer();
              String referrerURL = response.getInstallReferrer();
              logr("referrerURL = " + referrerURL + ", isready = " + referrerClient.isReady()
                  + ", begin time = " + response.getInstallBeginTimestampSeconds()
                  + ", click time = " + response.getReferrerClickTimestampSeconds());
              setReferrerData(referrerURL);
              setReferrerURL(referrerURL);
              referrerClient.endConnection();
            } catch (RemoteException e) {
              logr("RemoteException on referrerDetails");
              referrerClient.endConnection();
            }
            break;
          case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            // API not available on the current Play Store app.
            logr("API not available on the current Play Store app");
            referrerClient.endConnection();
            break;
          case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            // Connection could not be established.
            logr("Connection could not be established");
            referrerClient.endConnection();
            break;
          // A disconnected service makes the same listener reconnect, with no retry limit.
          case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
            // Service disconnected, try connecting again.
            logr("Play Store Service is not connected right now, it could be updating.");
            referrerClient.startConnection(this);
            break;
        }
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
        logr("onInstallReferrerServiceDisconnected");
      }
    });
  }

  public static void initializeKochava(final boolean appFirstOpen, final String appGuid) {
    // All of the setup runs on the UI thread, and any exception is logged and sent to the crash
    // reporter instead of being thrown.
    Core.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final AppCompatActivity activity = Core.getActivity();
        try {
          if (getReferrerURL().isEmpty()) {
            initializeReferrerClient(activity);
          }

          Core.logr("Kochava: initializing");

          if (appFirstOpen) {
            Core.logr("Kochava deep link: requesting");
          }

          Tracker.configure(new Tracker.Configuration(Core.getActivity().getApplicationContext())
                  .setAppGuid(_kochavaAppID)
                  .setLogLevel(Tracker.LOG_LEVEL_NONE)
                  .setAttributionUpdateListener(new AttributionUpdateListener() {
                    @Override
                    public void onAttributionUpdated(@NonNull String attributionData) {
                      // Pulls the deferred deep link out of the "click" section of the attribution data
                      try {
                        JSONObject attributionJSON = new JSONObject(attributionData);
                        String deepLinkString = "";
                        try {
                          deepLinkString = attributionJSON.getJSONObject("click").getString("deeplink");
                        } catch (JSONException e1) {
                          Core.loge("Error parsing Kochava deep link Attribution Data: " + Log.getStackTraceString(e1));
                        }
                        // Sending the deeplink on from here
                        nativeHandleKochavaDeferredDeeplinkData(deepLinkString);
                      } catch (JSONException e) {
                        Core.loge("Error parsing Kochava Attribution Data: " + Log.getStackTraceString(e));
                      }
                    }
                  }));

          Core.forceLogging("KFeature", getVersionNumberFromVersionString(Tracker.getVersion()));

          Core.logr("kochava: init done");
        } catch (Exception e) {
          Core.loge("kochava: initialization failed");
          Core.loge(Log.getStackTraceString(e));
          CrashReporter.instance().setCrashData(kCrashKeyKochava, Log.getStackTraceString(e));
        }
      }

      // Returns everything from the first digit onwards, or the whole string when there is no
      // digit.
      private String getVersionNumberFromVersionString(String versionString) {
        // Gathering just the numerals of the version, e.g. "4.12.2" out of "Kochava / 4.12.2"
        char[] chars = versionString.toCharArray();
        int lengthOfString = versionString.length();
        for (int index = 0; index < lengthOfString; index++) { // find the first digit
          if (Character.isDigit(chars[index])) {
            return versionString.substring(index);
          }
        }
        return versionString;
      }
    });
  }

  // Starts the native app (once) with the given start uri string and registers
  // the observers for url opening and push registration.
  public static void appStart(Application app, String uriString) {
    logr("lifecycle: act del: app start");

    // If the native library failed to load, neither native code nor observers may be touched.
    if (!LibLoader.loaded()) {
      logw("lifecycle: app: skipping native app start due to so load failure");
      return; // none of the rest of this function should be run if we have failed to load the ixnative lib.
    }

    // This flag makes native start and observer registration happen once per process, however many
    // times appStart is called.
    if (Core.isIxMainThreadLoaded()) {
      logw("lifecycle: act del: main thread already started -- skipping nat on start");
      CrashReporter.instance().checkpoint("Lifecycle", "act del: app start - ix main already loaded");
    } else {
      logr("lifecycle: act del: normal native app startup");
      Context context = Core.getActivity().getApplicationContext();
      boolean shouldOverrideAppStart = false;

      // The "appStartOverride" manifest meta-data selects the override native start
      try {
        ApplicationInfo app_info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
        // When the manifest has no meta-data, metaData is null and the normal start is kept.
        Object appStartOverride = app_info.metaData == null ? null : app_info.metaData.get("appStartOverride");
        // Only the exact string "true" turns the override on; "TRUE" or a boolean false keeps the
        // normal start.
        if (appStartOverride != null && appStartOverride.toString().compareTo("true") == 0) {
          shouldOverrideAppStart = true;
        }

      } catch(PackageManager.NameNotFoundException e) {
        logr("Name not found! " + e.getMessage());
      }

      if (shouldOverrideAppStart) {
        nativeAppStartOverride(app, Core.appVersion(), Core.appVersionCode(), uriString);
      } else {
        nativeAppStart(app, Core.appVersion(), Core.appVersionCode(), uriString);
      }

      EventManager.instance().registerObserver("OpenUrlNote", new EventObserver() {
        @Override
        public void onIxEvent(String noteName, HashMap<String, Object> eventData) {
          // A missing "url" entry would give Uri.parse a null value.
          String urlStr = (String)eventData.get("url");
          logd("url = " + urlStr);
          Uri uri = Uri.parse(urlStr);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          Core.getActivity().startActivity(intent);
        }
      });

      EventManager.instance().registerObserver("RegisterPush", new EventObserver() {
        @Override
        public void onIxEvent(String noteName, HashMap<String, Object> eventData) {
          logd("calling PushManager.instance().registerForPush");
          PushManager.instance().registerForPush();
        }
      });

      EventManager.instance().registerObserver("UnregisterPush", new EventObserver() {
        @Override
        public void onIxEvent(String noteName, HashMap<String, Object> eventData) {
          logd("calling PushManager.instance().unregisterForPush(this._app)");
          PushManager.instance().unregisterForPush();
        }
      });

      // Set only after registration, so these observers are added a single time.
      Core.setIxMainThreadLoaded(true);
    }

    logd("lifecycle: act delegate: app start done");
  }

  public static void onStart(Activity activity) {
    logr("lifecycle: act delegate: onStart");

    // Set on every start so crash reports carry the current root status.
    CrashReporter.instance().setCrashData("Rooted?", "" + RootTools.isRooted());

    nativeOnStart(activity);

    // Runs after nativeOnStart so the native side is started before the push note is posted.
    checkIntentForExtraData(activity);

    logr("lifecycle: act del: all on start done");
  }

  public static void onPause(@NonNull AppCompatActivity activity) {
    logr("lifecycle: act del: on pause");
    nativeOnPause(activity);
    // Native is paused before Core is marked paused; onResume reverses this order.
    Core.paused();
    KeyboardManager.disable();
  }

  public static void onResume(@NonNull AppCompatActivity activity) {
    logr("lifecycle: act resume");
    KeyboardManager.enable(activity.getSupportFragmentManager());
    nativeOnResume(activity);
    Core.resumed();
    logd("isDataSaverEnabled: " + isDataSaverEnabled());
  }

  public static void onStop(Activity activity) {
    logr("onStop");
    nativeOnStop(activity);
  }

  public static void onRestart(Activity activity) {
    logr("onRestart");
  }

  public static void onBackPressed() {
    KeyboardManager.dismissKeyboard();
    EventManager.instance().postIxNote("kOnBackPressed");
  }

  public static void surfaceOnCreated(Activity activity, Surface surface) {
    logr("lifecycle: nat activity surf created");
  }

  public static void surfaceOnDestroyed(Activity activity) {
    nativeSurfaceOnDestroyed(activity);
  }

  public static void surfaceOnChanged(Activity activity, Surface surface, int format, int width, int height) {

    Device.setSurfaceSize(width, height);

    nativeSurfaceOnChanged(activity, surface, format, width, height);
  }

  public static void onRenderToSurface() {
    MainActivity activity = (MainActivity) Core.getActivity();
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    logd("ActivityDelegate: onActivityResult("+requestCode+","+resultCode+","+data);
    // Small and uninteresting path to IAP Controller

    IAPController.onActivityResult(requestCode,resultCode,data);
    FacebookPartner.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @TargetApi(Build.VERSION_CODES.N)
  private static boolean isDataSaverEnabled() {

    ConnectivityManager cm = (ConnectivityManager) Core.getApp().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    if (cm != null && cm.isActiveNetworkMetered()) { // to check either mobileData or not
      // On M and below there is no data saver status, so any metered network counts as enabled.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        // this will run always on metered
        return true;
      } else {
        // Any unlisted status falls through and returns false.
        switch (cm.getRestrictBackgroundStatus()) {
          case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED: // app is whitelisted
            return false;
          case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED: // data saver on
            return true;
          case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED: // data saver off
            return false;
        }
      }
    }
    return false;
  }

  /**
   * Looks for extra data from a maybe push notification and posts it as json to the native side.
   */
  private static void checkIntentForExtraData(@NonNull Activity activity) {
    Bundle pushBundle = activity.getIntent().getExtras();

    if (pushBundle != null) {
      logd("push: Coming from clicked notification: ");

      JSONObject jsonifiedPushPayload = new JSONObject();

      for (String key : pushBundle.keySet()) { //loop through all
        Object value = pushBundle.get(key);

        logd(String.format("push: Extra Data Bundled with the Intent: %s  ->  %s", key, value));

        JSONObject jsonPayloadContent = null;

        try {
          // A null value reads as the text "null", which is not a JSON object.
          jsonPayloadContent = new JSONObject(String.valueOf(value));
        } catch (JSONException e) {
          logw("push: String is not valid json payload. Adding original string " + e.getMessage());
        }

        try {
          if (jsonPayloadContent != null) {
            jsonifiedPushPayload.put(key, jsonPayloadContent);
          } else {
            // Values that are not JSON are stored as they were in the Bundle instead of as parsed
            // objects.
            jsonifiedPushPayload.put(key, pushBundle.get(key));
          }
        } catch (JSONException e) {
          loge("push: Unable to jsonify the push payload! " + e.getMessage());
        }
      }

      // Launch extras from any source, not only push, are posted as a note whenever the bundle is
      // non-empty.
      if (jsonifiedPushPayload.length() > 0) {
        logd("push: pushPayload: ");
        HashMap<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("json", jsonifiedPushPayload.toString());

        logd("push: calling postIxNote with: jsonifiedPushPayload: " + jsonifiedPushPayload.toString());
        EventManager.instance().postIxNote("PushServiceReceivedRemoteNote", eventParams);

      } else {
        logd("push: pushPayload: empty");
      }
    }
  }

  private static native void nativeAppStart(Application app, String current_version, long current_version_code, String startIntentUriString);
  private static native void nativeAppStartOverride(Application app, String current_version, long current_version_code, String startIntentUriString);
  private static native void nativeOnStart(Activity activity);
  private static native void nativeSurfaceOnDestroyed(Activity activity);
  private static native void nativeSurfaceOnChanged(Activity activity, Surface surface, int format, int width, int height);
  private static native void nativeOnResume(Activity activity);
  private static native void nativeOnPause(Activity activity);
  private static native void nativeOnStop(Activity activity);
  private static native void nativeHandleKochavaDeferredDeeplinkData(String deeplinkData);
}
