/*
 * Checks how MainActivity starts the engine and forwards lifecycle, surface, back-key and touch
 * events, by reading the calls and notes recorded on Engine. Host.start opens the activity with an
 * optional launch URL and extras, and its extras reach the engine as a
 * PushServiceReceivedRemoteNote. One test builds the activity by hand in a fresh process, with the
 * manifest metadata removed, and sends two surface changes before idling.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mz.ixnative.Engine;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The start, the lifecycle and surface calls, back key and touches to the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Checks the single appStart and the order of the lifecycle and surface calls that follow it.
     */
    @Test
    public void startSendsAppStartOnceThenLifecycleAndSurface() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("payload", "{\"offer\":7}");
        // A null extra sits beside the payload, and the launch must still go through.
        extras.putString("campaign", null);
        ActivityController<MainActivity> controller = Host.start("gof://launch/x", extras);

        List<Engine.Call> starts = Engine.calls("appStart");
        assertEquals(1, starts.size());
        assertEquals("4.2.32.34", starts.get(0).arg(0));
        assertEquals(17350L, starts.get(0).arg(1));
        // The launch URL is appStart's third argument.
        assertEquals("gof://launch/x", starts.get(0).arg(2));
        List<String> names = Engine.callNames();
        // The call order must be appStart, onStart, onResume, then surfaceChanged.
        assertTrue(names.indexOf("onStart") > names.indexOf("appStart"));
        assertTrue(names.indexOf("onResume") > names.indexOf("onStart"));
        assertTrue(names.indexOf("surfaceChanged") > names.indexOf("onResume"));
        Engine.Call surface = Engine.calls("surfaceChanged").get(0);
        // Width and height are the second and third arguments, here 470 and 320.
        assertEquals(470, surface.arg(1));
        assertEquals(320, surface.arg(2));
        JSONObject push = new JSONObject((String) Engine.notes("PushServiceReceivedRemoteNote").get(0).get("json"));
        // The payload extra arrives as a nested JSON object; were it left a string, getJSONObject
        // would throw.
        assertEquals(7, push.getJSONObject("payload").getInt("offer"));

        // Engine.clear drops what was recorded, so a repeated surface must add one surfaceChanged
        // and no further appStart.
        Engine.clear();
        Host.sendSurface(controller.get());
        assertEquals(0, Engine.calls("appStart").size());
        assertEquals(1, Engine.calls("surfaceChanged").size());
    }

    @Test
    public void startWithoutUrlSendsEmptyLaunchUrl() throws Exception {
        Host.start(null, null);
        assertEquals("", Engine.calls("appStart").get(0).arg(2));
        // No extras means no push note is sent.
        assertTrue(Engine.notes("PushServiceReceivedRemoteNote").isEmpty());
    }

    @Test
    public void twoEarlySurfaceChangesWithoutMetaDataStartOnce() throws Exception {
        Host.newProcess();
        Host.createProviders();
        Application app = RuntimeEnvironment.getApplication();
        // The application's manifest metadata is set to null, and the start must still work
        // without it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.surface)).getHolder();
        // Two size changes arrive before the looper idles.
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        Host.idle();
        assertEquals(1, Engine.calls("appStart").size());
        assertEquals(1, Engine.calls("onResume").size());
        // The start happens once, and its first surfaceChanged carries the later size, 320 wide.
        assertEquals(320, Engine.calls("surfaceChanged").get(0).arg(1));
    }

    @Test
    public void backKeyAndTouchesReachTheEngine() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        activity.onBackPressed();
        assertEquals(1, Engine.notes("kOnBackPressed").size());

        long now = SystemClock.uptimeMillis();
        // A single-pointer down event at x = 40, y = 30.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 30f, 0);
        assertTrue(activity.onTouchEvent(down));
        Engine.Call touch = Engine.calls("touch").get(0);
        assertEquals(MotionEvent.ACTION_DOWN, touch.arg(0));
        // Pointer ids and coordinates are passed as bracketed list strings, one entry per pointer.
        assertEquals("[0]", touch.arg(2));
        assertEquals("[40.0]", touch.arg(3));
        assertEquals("[30.0]", touch.arg(4));
    }
}
