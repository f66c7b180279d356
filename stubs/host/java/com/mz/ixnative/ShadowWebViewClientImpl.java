// Engine stand-in (see Engine): page events of the web views.
package com.mz.ixnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.web.WebViewClientImpl", isInAndroidSdk = false)
public class ShadowWebViewClientImpl {
    @Implementation
    protected static void OnPageStartedWrapper(int nativeWebViewControllerId, String url) {
        Engine.record("pageStarted", nativeWebViewControllerId, url);
    }

    @Implementation
    protected static void ShouldLoadWrapper(int nativeWebViewControllerId, String url) {
        Engine.record("shouldLoad", nativeWebViewControllerId, url);
    }

    @Implementation
    protected static void OnPageFinishedWrapper(int nativeWebViewControllerId, String url) {
        Engine.record("pageFinished", nativeWebViewControllerId, url);
    }

    @Implementation
    protected static void OnPageErrorWrapper(int nativeWebViewControllerId, String url, int errorCode, String description) {
        Engine.record("pageError", nativeWebViewControllerId, url, errorCode, description);
    }
}
