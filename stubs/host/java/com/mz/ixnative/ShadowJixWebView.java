// Engine stand-in (see Engine): the web view's visibility and rendered frames.
package com.mz.ixnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(className = "com.mz.jix.web.WebView", isInAndroidSdk = false)
public class ShadowJixWebView extends ShadowWebView {
    @Implementation
    protected void updateNativeWebviewVisibility(int nativeWebViewControllerId, boolean visible) {
        Engine.record("webViewVisibility", nativeWebViewControllerId, visible);
    }

    @Implementation
    protected void updateNativeImageBuffer(int nativeWebViewControllerId, byte[] view, int dimsX, int dimsY) {
        Engine.record("webViewImage", nativeWebViewControllerId, view.length, dimsX, dimsY);
    }

    @Implementation
    protected void unlockRenderTextureOperation(int nativeWebViewControllerId) {
        Engine.record("webViewUnlock", nativeWebViewControllerId);
    }
}
