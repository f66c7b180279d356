/*
 * Connects event-manager notices whose names start with "javaweb." to a single WebView laid over
 * the activity's content. The constructor only queues init on the UI thread; init builds the view,
 * wires one WebViewClientImpl in as both its page client and, through a WebViewLuaHandler, its
 * JavaScript interface, adds the view to the content, and then registers for eighteen event names.
 * onIxEvent reads values out of each payload and calls a private helper, and most helpers post
 * their WebView work to the UI thread, so view changes run there in the order the events arrived.
 * The version query is the exception: it reads the view directly inside onIxEvent and posts a
 * response note. removeWebView unregisters the same names, then detaches, destroys and drops the
 * view.
 */
package com.mz.jix.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;

import com.mz.jix.Core;
import com.mz.jix.EventManager;
import com.mz.jix.EventObserver;

import java.util.HashMap;

/**
 * The WebView controller class. It connects the mz and ui systems together.
 * A single Java WebView can communicate with a single mz webview controller.
 * The webview is displayed over the activities view content.
 * All webview UI events (like loadUrl etc) are passed from mz to here via
 * internal mz notices that start with 'javaweb.xxx'.
 * The webview can be hidden and displayed again.
 * See WebViewClientImpl for more conversion between mz urls and java events
 * to mz notices.
 */

public class WebViewController implements EventObserver
{
    /**
     * Event names matched by the switch in onIxEvent; every one except the response name is
     * registered in init and unregistered in removeWebView, so a new event must be added to both
     * lists and to the switch.
     */
    private static final String kJavaWebEventSetPosition = "javaweb.setPosition";
    private static final String kJavaWebEventSetWidgetSize = "javaweb.setWidgetSize";
    private static final String kJavaWebEventSetRtt = "javaweb.setRtt";
    private static final String kJavaWebEventSetInitialScale = "javaweb.setInitialScale";
    private static final String kJavaWebEventIgnoreNativeTouch = "javaweb.ignoreNativeTouch";
    private static final String kJavaWebEventSetUseWideViewport = "javaweb.setUseWideViewport";
    private static final String kJavaWebEventLoadHTMLString = "javaweb.loadHTMLString";
    private static final String kJavaWebEventLoadUrl = "javaweb.loadUrl";
    private static final String kJavaWebEventExecuteJS = "javaweb.executeJS";
    private static final String kJavaWebEventUpdateTexture = "javaweb.updateTexture";
    private static final String kJavaWebEventReload = "javaweb.reload";
    private static final String kJavaWebEventStopLoading = "javaweb.stopLoading";
    private static final String kJavaWebEventShow = "javaweb.show";
    private static final String kJavaWebEventHide = "javaweb.hide";
    private static final String kJavaWebEventRemove = "javaweb.remove";
    private static final String kJavaWebEventGoBack = "javaweb.goBack";
    private static final String kJavaWebEventGoForward = "javaweb.goForward";
    /**
     * The switch compares names with exact string equality, so this lowercase spelling must match
     * the sender's spelling exactly.
     */
    private static final String kJavaWebEventGetVersion = "javaweb.getversion";
    /**
     * Name of the note posted back with the version info under the "webviewVersion" key; it is
     * sent from here, not observed.
     */
    private static final String kJavaWebEventGetVersionResponse = "webviewcontroller.getversioninfo";

    /**
     * Assigned in init on the UI thread and set back to null in removeWebView. Observers are
     * registered only after it is assigned, so no event handler can run while it is still unset,
     * and the helpers dereference it without a null check.
     */
    private WebView _webView = null;
    /**
     * One instance serves as the page client and backs the JavaScript interface, so navigation
     * callbacks and script dispatches reach the same object with the same native id.
     */
    private WebViewClientImpl _webViewClientImpl = null;

    /**
     * The user agent string is used as the version info; it needs _webView to be set.
     */
    private String getWebViewVersionInfo()
    {
        return _webView.getSettings().getUserAgentString();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setRendererPriorityPolicy()
    {
        // The runtime check keeps older devices from calling an API they lack; the annotation only
        // covers the compile-time lint check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (_webView != null)
            {
                // waivedWhenNotVisible
                _webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        }
    }

    /**
     * Constructor
     * Creates a new webview on the ui thread
     * @param settings The web view settings
     * @param nativeWebViewId The ID used to talk directly between java and native code
     */
    public WebViewController(WebView.Settings settings, int nativeWebViewId)
    {
        // The constructor returns before the view exists, because the view is created later in the
        // queued init call.
        Core.logd("WebViewController: WebViewController()");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The settings and id are captured by the runnable and used once init runs on the
                // UI thread.
                init(settings, nativeWebViewId);
            }
        });
    }

    /**
     * Init the web view
     * Create the webview, add it to the activity and register for events
     * @param settings The web view settings
     * @param nativeWebViewId The ID used to talk directly between java and native code
     */
    @UiThread
    private void init(WebView.Settings settings, int nativeWebViewId)
    {
        Core.logd("WebViewController: init: (ui thread)");

        Activity act = Core.getActivity();
        // The client is created before the view so it is ready to be wired in by
        // addJavaScriptInterface.
        _webViewClientImpl = new WebViewClientImpl(nativeWebViewId, this);
        _webView = new WebView(act, settings, nativeWebViewId);
        // A 0x0 size means the view takes no space until a setPosition event sets its margins and
        // size.
        android.view.ViewGroup.MarginLayoutParams lp = new android.view.ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));
        _webView.setLayoutParams(lp);
        // With LOAD_NO_CACHE, resources are fetched from the network on every load instead of
        // being read from the HTTP cache.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A transparent background lets the activity content beneath show through wherever the
        // page draws no background.
        _webView.setBackgroundColor(Color.TRANSPARENT );

        setRendererPriorityPolicy();

        addJavaScriptInterface(_webViewClientImpl);

        // addContentView places the view on top of the existing content, which is why it overlays
        // it; setWebViewPosition later reads the params back as FrameLayout.LayoutParams.
        act.addContentView(_webView, lp);

        // observe events
        EventManager.instance().registerObserver(kJavaWebEventReload, this, this);
        EventManager.instance().registerObserver(kJavaWebEventGoBack, this, this);
        EventManager.instance().registerObserver(kJavaWebEventGoForward, this, this);
        EventManager.instance().registerObserver(kJavaWebEventStopLoading, this, this);
        EventManager.instance().registerObserver(kJavaWebEventRemove, this, this);
        EventManager.instance().registerObserver(kJavaWebEventLoadUrl, this, this);
        EventManager.instance().registerObserver(kJavaWebEventLoadHTMLString, this, this);
        EventManager.instance().registerObserver(kJavaWebEventShow, this, this);
        EventManager.instance().registerObserver(kJavaWebEventHide, this, this);
        EventManager.instance().registerObserver(kJavaWebEventSetPosition, this, this);
        EventManager.instance().registerObserver(kJavaWebEventSetWidgetSize, this, this);
        EventManager.instance().registerObserver(kJavaWebEventSetRtt, this, this);
        EventManager.instance().registerObserver(kJavaWebEventSetInitialScale, this, this);
        EventManager.instance().registerObserver(kJavaWebEventIgnoreNativeTouch, this, this);
        EventManager.instance().registerObserver(kJavaWebEventSetUseWideViewport, this, this);
        EventManager.instance().registerObserver(kJavaWebEventExecuteJS, this, this);
        EventManager.instance().registerObserver(kJavaWebEventUpdateTexture, this, this);
        // This set of names must stay identical to the array that removeWebView unregisters.
        EventManager.instance().registerObserver(kJavaWebEventGetVersion, this, this);
    }

    private void addJavaScriptInterface(WebViewClientImpl webViewClientImpl)
    {
        // The client receives the view's navigation callbacks.
        _webView.setWebViewClient(webViewClientImpl);
        // Page scripts see the handler under the global name "WebViewLuaInterface" and can call
        // its dispatchURL, which forwards to the same client.
        _webView.addJavascriptInterface(new WebViewLuaHandler(webViewClientImpl), "WebViewLuaInterface");
    }

    /**
     * Set the position of the web view
     * @param pos The top left position
     * @param size The width and height of the web view (in points)
     */
    private void setWebViewPosition(final PointF pos, final PointF size)
    {
        // Position and size arrive as floats and are truncated to ints further down without any
        // scaling, so for example 10.7 becomes 10.
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewPosition: pos= (%f %f) , size=(%f %f) ", pos.x, pos.y, size.x, size.y));

        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewPosition: ui thread : pos= (%f %f) , size=(%f %f)", pos.x, pos.y, size.x, size.y));

                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) _webView.getLayoutParams();

                // Gravity 0 with only left and top margins places the view's top-left corner at
                // pos; the right and bottom margins stay zero.
                lp.gravity = 0;
                lp.setMargins((int)pos.x,(int)pos.y,0,0);
                lp.width = (int)size.x;
                lp.height = (int)size.y;
                _webView.setLayoutParams(lp);

                // Passes the truncated width and height to the WebView subclass after the layout
                // params are applied.
                _webView.sizeUpdated(lp.width, lp.height);

                _webView.invalidate();
            }
        });
    }

    /**
     * Set the size of the web view
     * @param size The width and height of the web view (in points)
     */
    private void setWebViewWidgetSize(final PointF size)
    {
        // Logs the same truncated values that are then passed on.
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewWidgetSize: size=(%d %d)",(int)(size.x),(int)(size.y)));
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Sets the widget size separately from the layout size set by setWebViewPosition.
                _webView.setWidgetSize((int)(size.x),(int)(size.y));
            }
        });
    }

    /**
     * Set rtt
     * @param value render to texture?
     */
    private void setWebViewRtt(final boolean value)
    {
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.setRtt(value);
            }
        });
    }

    /**
     * Set the initial scale
     * @param value initial scale value
     */
    private void setWebViewInitialScale(final float value)
    {
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The float is truncated, so 1.9f becomes 1. Android reads this int as a
                // percentage, and 0, which is the fallback from onIxEvent, means the default
                // scale.
                _webView.setInitialScale((int)value);
            }
        });
    }

    /**
     * Set ignoring native touch
     * @param value value to ignore or not ignore native touches
     */
    private void ignoreNativeTouch(final boolean value)
    {
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.ignoreNativeTouch(value);
            }
        });
    }

    /**
     * Set "use wide viewport" loading option. See WebSettings.setUseWideViewPort
     * @param value setUseWideViewPort value
     */
    private void setUseWideViewport(final boolean value)
    {
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setUseWideViewport: value = %d", value ? 1 : 0));

        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setUseWideViewport: ui thread : value = %d", value ? 1 : 0));

                // Overview mode and wide viewport are set together, so enabling them loads a wide
                // page zoomed out to fit the width.
                _webView.getSettings().setLoadWithOverviewMode(value);
                _webView.getSettings().setUseWideViewPort(value);
                _webView.invalidate();
            }
        });
    }

    /**
     * Load HTML from string
     * @param html The HTML string
     */
    public void loadHTMLString(final String html)
    {
        Core.logd("WebViewController.loadHTMLString");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null base URL makes WebView use about:blank as the base, so relative links in
                // the HTML do not resolve against any site.
                _webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                _webView.invalidate();
            }
        });
    }

    /**
     * Web view load url
     * @param url The URL string to load
     */
    public void loadUrl(final String url)
    {
        Core.logd("WebViewController: loadUrl: url=" + url);
        Core.runOnUiThread(new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   // The url may be the "error" placeholder set by onIxEvent, and
                                   // it is loaded exactly as given.
                                   _webView.loadUrl(url);
                                   _webView.invalidate();
                               }
                           }
        );
    }

    /**
     * Execute JavaScript in the web view
     * @param code The code that should be executed inside the WebView
     */
    private void executeJS(final String code)
    {
        Core.logd("WebViewController: executeJS: code = '" + code + "'");
        Core.runOnUiThread(new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   // The null callback discards the script's result.
                                   _webView.evaluateJavascript(code, null);
                               }
                           }
        );
    }

    /**
     * Web view update texture
     */
    private void updateWebViewTexture()
    {
        Core.runOnUiThread(new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   _webView.updateTexture();
                               }
                           }
        );
    }

    /**
     * Reload the web view
     */
    private void reload()
    {
        Core.logd("WebViewController: reload");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.reload();
                _webView.invalidate();
            }
        });
    }

    /**
     * Stop the web view loading
     */
    private void stopLoading()
    {
        Core.logd("WebViewController: stopLoading");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.stopLoading();
                _webView.invalidate();
            }
        });
    }


    /**
     * Show the web view
     */
    private void show()
    {
        Core.logd("WebViewController: show");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Core.logd("WebViewController: show dialog - ui thread " );
                _webView.show();
            }
        });
    }

    /**
     * Hide the web view
     */
    private void hide()
    {
        Core.logd("WebViewController: hide");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.hide();
            }
        });
    }

    /**
     * Hide and remove web view, on the ui thread after the calls queued before it, and stop
     * observing events
     */
    public void removeWebView()
    {
        Core.logd("WebViewController: removeWebView");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Unregistering runs inside the posted runnable, so events that arrive before this
                // runnable runs are still dispatched and queue up behind it.
                for (String event : new String[] {kJavaWebEventReload, kJavaWebEventGoBack, kJavaWebEventGoForward,
                        kJavaWebEventStopLoading, kJavaWebEventRemove, kJavaWebEventLoadUrl, kJavaWebEventLoadHTMLString,
                        kJavaWebEventShow, kJavaWebEventHide, kJavaWebEventSetPosition, kJavaWebEventSetWidgetSize,
                        kJavaWebEventSetRtt, kJavaWebEventSetInitialScale, kJavaWebEventIgnoreNativeTouch,
                        kJavaWebEventSetUseWideViewport, kJavaWebEventExecuteJS, kJavaWebEventUpdateTexture,
                        kJavaWebEventGetVersion})
                {
                    EventManager.instance().unregister(event, WebViewController.this, WebViewController.this);
                }

                // Detaches the view before it is destroyed; the boolean result is not used.
                removeFromHierarchy();

                // clearCache(true) removes disk files as well as memory caches.
                _webView.clearCache(true);
                _webView.clearHistory();
                _webView.destroy();
                // After this point, any helper runnable queued later would find _webView null, so
                // remove has to be the last event sent to this controller.
                _webView = null;
            }
        });
    }

    /**
     * Looks only at the direct children of the content view. It returns true at the first match,
     * and false if the view is not a direct child, for example when it was already removed.
     */
    private boolean removeFromHierarchy()
    {
        ViewGroup v = Core.getActivity().findViewById(android.R.id.content);

        for (int i=0; i<v.getChildCount(); i++)
        {
            if (v.getChildAt(i) == _webView)
            {
                // Returning right after the removal means the index shift in the loop never
                // matters.
                v.removeViewAt(i);

                return true;
            }
        }

        return false;
    }

    /**
     * Act like back in web view
     */
    private void goBack()
    {
        Core.logd("WebViewController: goBack");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.goBack();
                _webView.invalidate();
            }
        });
    }

    /**
     * Act like forward in web view
     */
    private void goForward()
    {
        Core.logd("WebViewController: goForward");
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.goForward();
                _webView.invalidate();
            }
        });
    }

    /**
     * Set the scrolling state of the WebView.
     * @param enable True if scrolling should be enabled, false if not.
     */
    public void setScrollEnabled(final boolean enable)
    {
        // Not tied to any event; it is called directly by callers of this public method.
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setScrollEnabled(%b)", enable));
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.setHorizontalScrollBarEnabled(enable);
                _webView.setVerticalScrollBarEnabled(enable);
                // The scrollbar flags only control whether scrollbars are drawn; the WebView
                // subclass's setScrollEnabled governs scrolling itself.
                _webView.setScrollEnabled(enable);
            }
        });
    }

    /**
     * Runs on the thread that EventManager dispatches on. Every case except GetVersion only queues
     * UI-thread work.
     */
    @Override
    public void onIxEvent(String eventType, HashMap<String, Object> payload)
    {
        switch (eventType)
        {
            case kJavaWebEventSetPosition:
            {
                PointF pos = null, size = null;

                try
                {
                    // A missing key gives null without an exception, because casting null always
                    // succeeds; only a value of another type reaches the catch below.
                    pos = (PointF)payload.get("position");
                    size = (PointF)payload.get("size");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("WebViewController: onIxEvent: Invalid url data for load url event");
                }

                setWebViewPosition(pos, size);
            }
            break;

            case kJavaWebEventSetWidgetSize:
            {
                PointF size = null;

                try
                {
                    // As above, a missing size gives null and does not throw.
                    size = (PointF)payload.get("size");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("WebViewController: onIxEvent: Invalid data for SetWidgetSize");
                }

                setWebViewWidgetSize(size);
            }
            break;

            case kJavaWebEventSetRtt:
            {
                boolean value = false;

                try
                {
                    // Unboxing a missing (null) Boolean throws a NullPointerException, which the
                    // catch handles, so the value stays false.
                    value = (Boolean)payload.get("value");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("WebViewController: onIxEvent: Invalid boolean value for setRtt");
                }

                setWebViewRtt(value);
            }
            break;

            case kJavaWebEventSetInitialScale:
            {
                float value = 0.0f;

                try
                {
                    // The value must be a boxed Float; a Double, for example, fails the cast and
                    // leaves 0.0f, the default scale.
                    value = (Float)payload.get("value");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("WebViewController: onIxEvent: Invalid float value for setInitialScale");
                }

                setWebViewInitialScale(value);
            }
            break;

            case kJavaWebEventIgnoreNativeTouch:
            {
                boolean value = false;

                try
                {
                    value = (Boolean)payload.get("value");

                }
                catch (Exception e)
                {
                    // Unlike the other cases, a bad value here is only printed as a stack trace,
                    // with no error log.
                    e.printStackTrace();
                }

                ignoreNativeTouch(value);
            }
            break;

            case kJavaWebEventSetUseWideViewport:
            {
                boolean value = false;

                try
                {
                    value = (Boolean)payload.get("value");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("WebViewController: onIxEvent: Invalid boolean value for setUseWideViewport");
                }

                setUseWideViewport(value);
            }
            break;


            case kJavaWebEventLoadHTMLString:
            {
                try
                {
                    // A missing htmlString passes null on to loadHTMLString; only a value of
                    // another type is caught.
                    loadHTMLString((String)payload.get("htmlString"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Core.loge("Invalid boolean value for loadHTMLString");
                }
            }
            break;

            case kJavaWebEventLoadUrl:
            {
                // This case and ExecuteJS check that the payload is non-null and has the key
                // before reading from it.
                if (payload != null && payload.containsKey("url"))
                {
                    // The "error" placeholder is kept only if the cast throws, and it is then
                    // loaded as the url.
                    String url = "error";
                    try
                    {
                        url = (String)payload.get("url");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Core.loge("WebViewController: onIxEvent: Invalid url data for load url event");
                    }

                    loadUrl(url);
                }
                else
                {
                    Core.loge("WebViewController: onIxEvent: No url data for load url event");
                }
            }
            break;

            case kJavaWebEventShow:
            {
                show();
            }
            break;

            case kJavaWebEventHide:
            {
                hide();
            }
            break;

            case kJavaWebEventRemove:
            {
                removeWebView();
            }
            break;

            case kJavaWebEventReload:
            {
                reload();
            }
            break;

            case kJavaWebEventStopLoading:
            {
                stopLoading();

            }
            break;

            case kJavaWebEventGoBack:
            {
                goBack();
            }
            break;

            case kJavaWebEventGoForward:
            {
                goForward();
            }
            break;

            case kJavaWebEventExecuteJS:
            {
                if (payload != null && payload.containsKey("code"))
                {
                    try
                    {
                        executeJS((String) payload.get("code"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Core.loge("WebViewController: onIxEvent: Invalid code data for execute JS event");
                    }
                }
                else
                {
                    Core.loge("WebViewController: onIxEvent: No code data for execute JS event");
                    // Returning here has the same effect as the break, since nothing follows the
                    // switch.
                    return;
                }
            }
            break;

            case kJavaWebEventUpdateTexture:
            {
                updateWebViewTexture();
            }
            break;

            case kJavaWebEventGetVersion:
            {
                // Built and posted on the dispatching thread, inside this handler, rather than
                // queued for the UI thread.
                HashMap<String, Object> payloadMap = new HashMap<String, Object>();

                payloadMap.put("webviewVersion", getWebViewVersionInfo());

                EventManager.instance().postIxNote(kJavaWebEventGetVersionResponse, payloadMap);
                break;
            }

            default:
            {
                // Logs any name without a case, including a name that was registered but left out
                // of the switch.
                Core.loge("WebViewController: onIxEvent: unhandled event = " + eventType );
            }
        }
    }
}
