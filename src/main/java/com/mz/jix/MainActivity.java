/*
 * Hosts the game's SurfaceView and forwards Android lifecycle, surface, touch, activity-result and
 * permission callbacks to ActivityDelegate. onCreate first checks LibLoader.loaded(). If native
 * loading failed, it hands the failure to Core, skips view setup, and the later lifecycle methods
 * only log. Otherwise setupView registers this activity as the surface callback, and the first
 * surfaceChanged starts the native side through startDelegate. The static splashShown flag then
 * decides whether later lifecycle calls reach ActivityDelegate. Each callback also leaves a
 * checkpoint string with CrashReporter.
 */
package com.mz.jix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;
import com.mz.jix.report.JavaErrorReporter;
import com.mz.jix.report.JavaReporter;

/**
 * Splash Activity manages loading, and handles JIX lifecycle along with the SurfaceView.
 *
 */

public class MainActivity extends AppCompatActivity implements android.view.SurfaceHolder.Callback
{
    /**
     * onCreate compares the current configuration orientation against this value. A match is
     * reported as an error, and user landscape is then requested.
     */
    static private final int kOppositeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * Static, so it outlives this activity instance within the process. Once true, surfaceChanged
     * forwards directly and lifecycle calls are passed on instead of waiting for startDelegate.
     */
    private static boolean splashShown = false;

    private SurfaceView _surfaceView;
    /**
     * Created lazily on the first startDelegate. onDestroy clears its queue and nulls it, so a
     * start that is still pending is dropped with the activity.
     */
    private Handler _handler = null;

    /**
     * This posts the native start sequence to the main looper instead of running it inside
     * surfaceChanged. The order is appStart, onStart, onResume, then surfaceOnChanged. splashShown
     * is set only after all four have run, so a second surfaceChanged before the post runs
     * replaces the pending start with one for the newer surface.
     */
    protected void startDelegate(Surface surface, int pixelFormat, int width, int height)
    {
        if (_handler == null) _handler = new Handler();
        _handler.removeCallbacksAndMessages(null);
        // Captured because inside the anonymous Runnable, this refers to the Runnable and not the
        // activity.
        final MainActivity activity = this;
        _handler.post(new Runnable() {
            @Override
            public void run()
            {
                Core.logd("lifecycle: main act: starting delegate");
                Uri uri = getIntent().getData();
                // Stays empty when the launching intent carries no data URI, and appStart then
                // receives an empty string.
                String launchURL = "";
                if(uri != null)
                {
                    launchURL = uri.toString();
                    Core.logr("onStart: Got launch url: " + launchURL);
                }
                else
                {
                    Core.logr("onStart: Unable to get intent data to get launchUrl");
                }

                // Set before appStart, so the surface size is already recorded when the delegate's
                // start calls run.
                Device.setSurfaceSize(width, height);
                ActivityDelegate.appStart(Core.getApp(), launchURL);
                ActivityDelegate.onStart(activity);
                ActivityDelegate.onResume(activity);
                ActivityDelegate.surfaceOnChanged(activity, surface, pixelFormat, width, height);
                splashShown = true;
            }
        });
    }

    /**
     * Acts only on non-success statuses that GoogleApiAvailability marks as user-resolvable. Any
     * other failure passes silently.
     */
    protected void checkGooglePlay()
    {
        int status = Core.getGooglePlayServicesAvailability();
        if(status != ConnectionResult.SUCCESS)
        {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            if(availability.isUserResolvableError(status))
            {
                // A missing Play Services install is tolerated when Core says the app does not
                // expect it. No notification is shown in that case.
                if(!Core.expectsGooglePlayServices() && status == ConnectionResult.SERVICE_MISSING)
                {
                    return;
                }
                try
                {
                    availability.showErrorNotification(this, status);
                }
                catch(Exception ex)
                {
                    // A failure to show the notification is reported with send(false) instead of
                    // propagating out of onCreate.
                    JavaErrorReporter errorReporter = JavaErrorReporter.instance();
                    errorReporter.setCrashedInfo(ex);
                    errorReporter.send(false);
                }
            }
        }
    }

    protected void setupView()
    {
        // The null check makes repeated calls harmless; the layout and callbacks are installed
        // only once per activity instance.
        if(_surfaceView == null)
        {
            // Prepare cutout information
            ActivityDelegate.prepareCutouts(this);

            // Main content view
            setContentView(R.layout.splashdialog);
            _surfaceView = findViewById(R.id.surface);

            listenAndCacheCutouts(_surfaceView);
            // Registering this activity drives surfaceCreated, surfaceChanged and surfaceDestroyed
            // below, and surfaceChanged is what starts the delegate.
            _surfaceView.getHolder().addCallback(this);
            ActivityDelegate.hideSystemUI(_surfaceView);
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static void listenAndCacheCutouts(View view)
    {
        // WindowInsets.getDisplayCutout exists only from API 28. Older devices get no listener,
        // and Device receives no cutout from here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
            {
                Device.setDisplayCutout(insets.getDisplayCutout());
                // The insets are returned unchanged, so normal inset dispatch continues after the
                // cutout is cached.
                return insets;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Core.setActivity(this);
        Core.setDisplaySleepEnabled(false);
        Core.logr("lifecycle: main act: on create");
        getReferrerData();

        // With no native library loaded, the activity reports the failure and returns before any
        // view or surface exists. No surface callbacks can then reach the delegate.
        if(!LibLoader.loaded())
        {
            try
            {
              Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
            }
            catch(Exception ex)
            {
                // If the failure handler itself throws, that exception goes to JavaReporter with
                // send(true).
                Core.logd("jreporter: report native load failure");
                JavaReporter reporter = JavaReporter.instance();
                reporter.setCrashedInfo(ex);
                reporter.send(true);
            }
            return;
        }
        else
        {
            setupView();
            CrashReporter.instance().checkpoint("Lifecycle", "main act: onCreate");
            ActivityDelegate.onCreate(this);

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == kOppositeOrientation)
            {
                try
                {
                    // The exception is thrown and caught at once only to give the error report a
                    // stack trace. The message carries the configuration orientation and the
                    // requested orientation.
                    throw new IllegalStateException(String.format("Opposite Orientation: %d (%d)", orientation, getRequestedOrientation()));
                }
                catch(Exception ex)
                {
                    JavaErrorReporter errorReporter = JavaErrorReporter.instance();
                    errorReporter.setCrashedInfo(ex);
                    errorReporter.send(false);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
            }

            Point size = new Point();
            // getRealSize gives the full display size, including areas covered by system bars,
            // unlike the window's usable size.
            getWindowManager().getDefaultDisplay().getRealSize(size);
            Device.setRealDeviceSize(size.x, size.y);

            checkGooglePlay();
        }
    }

    @Override
    protected void onDestroy() {
      Core.logr("lifecycle: main activity: on destroy");
      super.onDestroy();

      // Nothing was started without native code, so there is nothing to release.
      if(!LibLoader.loaded())
      {
          // do nothing, no native code
      }
      else
      {
          CrashReporter.instance().appendCrashData("Lifecycle", "main act: onDestroy");
          if(_handler != null)
          {
              // Drops a start posted by startDelegate that has not run yet, so it cannot run
              // against a destroyed activity.
              _handler.removeCallbacksAndMessages(null);
              _handler = null;
          }
          IAPController.shutdown();
      }
    }

    @Override
    public void onBackPressed()
    {
        ActivityDelegate.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        Core.logr("lifecycle: main act on start");
        super.onStart();

        if(!LibLoader.loaded())
        {
            Core.logd("lifecycle: nat load failure mode: started with no native calls");
        }
        else
        {
            CrashReporter.instance().appendCrashData("Lifecycle", "main act: onStart");
            // markAppStart is called here and again in onResume, while onPause calls markAppEnd.
            CrashReporter.instance().markAppStart();
            // Before the first start completes, the delegate has not received appStart, so
            // forwarding is skipped. startDelegate issues onStart and onResume itself.
            if(splashShown)
            {
                ActivityDelegate.onStart(this);
            }
        }
    }

    @Override
    protected void onPause()
    {
        Core.logr("lifecycle: main act on pause");
        super.onPause();

        if(!LibLoader.loaded())
        {
            // noop
        }
        else
        {
            CrashReporter.instance().appendCrashData("Lifecycle", "main act: onPause");
            CrashReporter.instance().markAppEnd();
            // This is skipped for the same reason as in onStart: no pause is forwarded to a
            // delegate that was never started.
            if(splashShown)
            {
                ActivityDelegate.onPause(this);
            }

        }
    }

    @Override
    protected void onResume()
    {
        Core.logr("lifecycle: main act on resume");
        super.onResume();

        if(!LibLoader.loaded())
        {
            Core.logw("splash: not starting main activity due to native load failure");
        }
        else
        {
            CrashReporter.instance().appendCrashData("Lifecycle", "main act: onResume");
            CrashReporter.instance().markAppStart();
            if(splashShown)
            {
                ActivityDelegate.onResume(this);
            }
        }
    }

    @Override
    protected void onStop()
    {
        Core.logr("lifecycle: main act on stop");
        super.onStop();

        if(!LibLoader.loaded())
        {
           // noop
        }
        else
        {
            CrashReporter.instance().appendCrashData("Lifecycle", "main act: onStop");
            // This is gated like onStart, so a stop before the first surfaceChanged completes is
            // not forwarded.
            if(splashShown)
            {
                ActivityDelegate.onStop(this);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        Core.logr("lifecycle: main act on restart");
        super.onRestart();

        if(!LibLoader.loaded())
        {
           // noop
        }
        else
        {
            CrashReporter.instance().appendCrashData("Lifecycle", "main act: onRestart");
            // This is gated like onStart, so a restart before the delegate has started is not
            // forwarded.
            if(splashShown)
            {
                ActivityDelegate.onRestart(this);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int width, int height)
    {
        Core.logr("lifecycle: surfaceChanged");
        // The surface is read from the view's own holder, the only holder this activity registered
        // with.
        Surface surface = _surfaceView.getHolder().getSurface();
        // The first change after launch goes through startDelegate, which also starts the app.
        // Later changes go straight to the delegate.
        if(splashShown)
        {
            ActivityDelegate.surfaceOnChanged(this, surface, pixelFormat, width, height);
        }
        else
        {
            startDelegate(surface, pixelFormat, width, height);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Core.logr("lifecycle: surfaceCreated");
        // Forwarded whether or not splashShown is set. On a first launch, the delegate therefore
        // sees surface creation before the posted appStart runs.
        ActivityDelegate.surfaceOnCreated(this, _surfaceView.getHolder().getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        Core.logr("lifecycle: surfaceDestroyed");
        // Forwarded unconditionally, like surfaceCreated.
        ActivityDelegate.surfaceOnDestroyed(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that reach the activity are handed to InputDispatcher together with the surface
        // view.
        return InputDispatcher.instance().processTouchEvent(_surfaceView, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Core.logd("lifecycle: MainActivity.onActivityResult("+requestCode+","+resultCode+","+data);
        super.onActivityResult(requestCode, resultCode, data);
        ActivityDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system UI is hidden again before the permission result is passed on.
        ActivityDelegate.hideSystemUI(_surfaceView);
        ActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Only gaining focus re-hides the system UI; losing focus does nothing.
        if(hasFocus)
        {
            ActivityDelegate.hideSystemUI(_surfaceView);
        }
    }

    /**
     * Empty hook called from onCreate before the native-load check. It does something only if
     * overridden.
     */
    protected void getReferrerData()
    {
    }
}
