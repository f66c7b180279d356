/*
 * Drives WebViewController through javaweb.* notes posted on EventManager, as the engine would,
 * and checks the Robolectric ShadowWebView together with the calls recorded on Engine. The id
 * given to the controller's constructor (42 or 7) comes back as the first argument of its
 * callbacks. Each test finds the WebView as the last child of the content frame, right after
 * building the controller and idling. Removal is checked on the main-thread note path and from a
 * separate thread.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.mz.ixnative.Engine;
import com.mz.jix.web.WebView;
import com.mz.jix.web.WebViewController;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** The web view the engine drives through javaweb.* notes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Keys and values alternate in keyValues, and each key must be a String. Idling after the post
     * lets the main-thread work the note queued run before the caller asserts.
     */
    private static void note(String name, Object target, Object... keyValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        EventManager.instance().post(name, data, target);
        Host.idle();
    }

    /**
     * Runs each note the view takes, the client and bridge callbacks, and removal.
     */
    @Test
    public void notesDriveTheViewAndItsEventsCarryTheControllerId() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Building the controller adds a WebView to the content frame once the looper idles.
        WebViewController controller = new WebViewController(new WebView.Settings(), 42);
        Host.idle();
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        ShadowWebView shadow = shadowOf(view);

        note("javaweb.loadUrl", controller, "url", "https://example.org/page");
        assertEquals("https://example.org/page", shadow.getLastLoadedUrl());
        note("javaweb.loadHTMLString", controller, "htmlString", "<b>hi</b>");
        // HTML strings go through loadDataWithBaseURL, not loadUrl.
        assertEquals("<b>hi</b>", shadow.getLastLoadDataWithBaseURL().data);
        note("javaweb.executeJS", controller, "code", "go()");
        assertEquals("go()", shadow.getLastEvaluatedJavascript());

        // Position and size are passed as PointF values, and the size's x becomes the layout
        // width.
        note("javaweb.setPosition", controller, "position", new PointF(10, 20), "size", new PointF(40, 30));
        assertEquals(40, view.getLayoutParams().width);
        note("javaweb.updateTexture", controller);
        Engine.Call image = Engine.calls("webViewImage").get(0);
        assertEquals(42, image.arg(0));
        // The texture is copied at 4 bytes per pixel: 40 × 30 × 4 = 4800.
        assertEquals(40 * 30 * 4, image.arg(1));
        // The texture is unlocked after the copy, with the same controller id.
        assertEquals(42, Engine.calls("webViewUnlock").get(0).arg(0));

        note("javaweb.hide", controller);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(42, Engine.calls("webViewVisibility").get(0).arg(0));
        note("javaweb.show", controller);
        assertEquals(View.VISIBLE, view.getVisibility());

        note("javaweb.getversion", controller);
        assertNotNull(Engine.notes("webviewcontroller.getversioninfo").get(0).get("webviewVersion"));

        // Calls the WebViewClient callbacks directly, as the view would during a page load.
        shadow.getWebViewClient().onPageStarted(view, "https://example.org/a", null);
        shadow.getWebViewClient().onPageFinished(view, "https://example.org/a");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "mz://open"));
        Object bridge = shadow.getJavascriptInterface("WebViewLuaInterface");
        bridge.getClass().getMethod("dispatchURL", String.class).invoke(bridge, "a=1");
        assertEquals(42, Engine.calls("pageStarted").get(0).arg(0));
        assertEquals("https://example.org/a", Engine.calls("pageFinished").get(0).arg(1));
        assertEquals("mz://open", Engine.calls("shouldLoad").get(0).arg(1));
        assertEquals("mz://fake_url.com?a=1", Engine.calls("shouldLoad").get(1).arg(1));
        assertEquals(42, Engine.calls("shouldLoad").get(1).arg(0));

        note("javaweb.remove", controller);
        // After remove, the view is no longer any child of the content frame.
        for (int i = 0; i < content.getChildCount(); i++) {
            assertFalse(content.getChildAt(i) == view);
        }
        // A removed view takes no more notes.
        note("javaweb.getversion", controller);
        // The removed controller ignored the later getversion note, so there is still only one
        // version note.
        assertEquals(1, Engine.notes("webviewcontroller.getversioninfo").size());
        // No JavaException crash report from EventManager was recorded.
        assertTrue(Engine.calls("crashData").stream().noneMatch(call -> "EventManager:JavaException".equals(call.arg(0))));
    }

    /**
     * A request stub with fixed values; each test sets only the URL and whether it is the main
     * frame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Checks texture sizes from settings and from setWidgetSize, which page errors are reported,
     * and loading and removal called from another thread.
     */
    @Test
    public void textureSizesPageErrorsAndRemovalFromTheEngineThread() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView.Settings settings = new WebView.Settings();
        // The settings give the view 40 × 30 from the start.
        settings.w = 40;
        settings.h = 30;
        WebViewController controller = new WebViewController(settings, 7);
        Host.idle();
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);

        // The widget size the settings already gave still makes the texture.
        note("javaweb.setWidgetSize", controller, "size", new PointF(40, 30));
        // Setting the same size the settings already gave still makes a 4800-byte image.
        note("javaweb.updateTexture", controller);
        assertEquals(40 * 30 * 4, Engine.calls("webViewImage").get(0).arg(1));
        // An empty size copies nothing and still unlocks the texture.
        note("javaweb.setWidgetSize", controller, "size", new PointF(0, 0));
        // With a zero size no image is sent, yet the unlock count rises to 2.
        note("javaweb.updateTexture", controller);
        assertEquals(1, Engine.calls("webViewImage").size());
        assertEquals(2, Engine.calls("webViewUnlock").size());

        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "unreachable"; }
        };
        // A failed subresource load is not reported as pageError.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://example.org/logo.png", false), error);
        assertTrue(Engine.calls("pageError").isEmpty());
        // A main-frame failure is reported with its URL as the second argument.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://example.org/", true), error);
        assertEquals("https://example.org/", Engine.calls("pageError").get(0).arg(1));

        // The engine loads a page and removes the view from its own thread.
        Throwable[] failure = new Throwable[1];
        // Calls the controller off the main thread; failure captures anything thrown so it can be
        // asserted after join.
        Thread engine = new Thread(() -> {
            try {
                controller.loadUrl("https://example.org/last");
                controller.removeWebView();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        engine.start();
        engine.join();
        // The load and removal take effect only after idling the main looper.
        Host.idle();
        assertNull(failure[0]);
        assertEquals("https://example.org/last", shadowOf(view).getLastLoadedUrl());
        // indexOfChild returns -1 once the view has left the content frame.
        assertEquals(-1, content.indexOfChild(view));
    }
}
