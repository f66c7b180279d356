package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.mz.ixnative.Engine;
import com.mz.jix.web.WebView;
import com.mz.jix.web.WebViewController;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

/** Job 7: the web view the engine drives through javaweb.* notes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static void note(String name, Object target, Object... keyValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        EventManager.instance().post(name, data, target);
        Host.idle();
    }

    @Test
    public void notesDriveTheViewAndItsEventsCarryTheControllerId() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebViewController controller = new WebViewController(new WebView.Settings(), 42);
        Host.idle();
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        ShadowWebView shadow = shadowOf(view);

        note("javaweb.loadUrl", controller, "url", "https://example.org/page");
        assertEquals("https://example.org/page", shadow.getLastLoadedUrl());
        note("javaweb.loadHTMLString", controller, "htmlString", "<b>hi</b>");
        assertEquals("<b>hi</b>", shadow.getLastLoadDataWithBaseURL().data);
        note("javaweb.executeJS", controller, "code", "go()");
        assertEquals("go()", shadow.getLastEvaluatedJavascript());

        note("javaweb.setPosition", controller, "position", new PointF(10, 20), "size", new PointF(40, 30));
        assertEquals(40, view.getLayoutParams().width);
        note("javaweb.updateTexture", controller);
        Engine.Call image = Engine.calls("webViewImage").get(0);
        assertEquals(42, image.arg(0));
        assertEquals(40 * 30 * 4, image.arg(1));
        assertEquals(42, Engine.calls("webViewUnlock").get(0).arg(0));

        note("javaweb.hide", controller);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(42, Engine.calls("webViewVisibility").get(0).arg(0));
        note("javaweb.show", controller);
        assertEquals(View.VISIBLE, view.getVisibility());

        note("javaweb.getversion", controller);
        assertNotNull(Engine.notes("webviewcontroller.getversioninfo").get(0).get("webviewVersion"));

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
        for (int i = 0; i < content.getChildCount(); i++) {
            assertFalse(content.getChildAt(i) == view);
        }
    }
}
