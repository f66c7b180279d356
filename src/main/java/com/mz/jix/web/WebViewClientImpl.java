package com.mz.jix.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.mz.jix.Core;

// Forwards page events of the web view to the native controller
class WebViewClientImpl extends WebViewClient {

	private final Integer _nativeWebViewControllerId;
	private WebViewController _webViewController;

	WebViewClientImpl(Integer nativeWebViewControllerId, WebViewController webViewController) {
		Core.logd("WebViewClientImpl: WebViewClientImpl()");
		_nativeWebViewControllerId = nativeWebViewControllerId;
		_webViewController = webViewController;
	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		// The id is unboxed here, so this throws if the client was built with a null id; only
		// dispatchToHandler checks for null.
		OnPageStartedWrapper(_nativeWebViewControllerId, url);
	}

	// Passes the URL to the native handler.
	public void dispatchToHandler(String url) {
		if (_nativeWebViewControllerId != null) {
			ShouldLoadWrapper(_nativeWebViewControllerId, url);
		}
	}

	@Deprecated
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		return handleUrl(url);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
		// The request-based overload forwards the same URL string as the older overload, so both
		// API paths reach the same handler.
		return handleUrl(request.getUrl().toString());
	}

	private boolean handleUrl(String url) {
		dispatchToHandler(url);

		// Don't allow the webview to do anything with this URL
		return true;
	}

	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		OnPageFinishedWrapper(_nativeWebViewControllerId, url);
	}

	@Deprecated
	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
		OnPageErrorWrapper(_nativeWebViewControllerId, failingUrl, errorCode, description);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
		// Both error overloads report through the same native callback, with the description
		// turned into a plain string. Only the page itself failing is a page error; a failed
		// image or script of the page is not.
		if (request.isForMainFrame())
			OnPageErrorWrapper(_nativeWebViewControllerId, request.getUrl().toString(),
							   error.getErrorCode(), error.getDescription().toString());
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public boolean onRenderProcessGone (android.webkit.WebView view, RenderProcessGoneDetail detail) {
		// solely relevant for API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The system killed the WebView rendering process to reclaim memory.
			// Recover by removing the current WebView.

			if (!detail.didCrash()) {
				Core.loge("WebViewClientImpl: onRenderProcessGone: System killed WebView to reclaim memory. Recreating...");

				// With no controller there is nothing to remove, yet the event is still reported
				// as handled.
				if (_webViewController != null) {
					// destroy old webView
					_webViewController.removeWebView();
					Core.loge("WebViewClientImpl: onRenderProcessGone: webView destroyed!");
				}
				// We have handled this error.
				return true;
			}

			Core.loge("WebViewClientImpl: onRenderProcessGone: The WebView rendering process crashed!");
			Core.loge("WebViewClientImpl: onRenderProcessGone: detail.rendererPriorityAtExit(): " + Integer.toString(detail.rendererPriorityAtExit()));
			return false;
		}
		else {
			Core.loge("WebViewClientImpl: onRenderProcessGone: The WebView rendering process crashed!");
			return false;
		}
	}

	private static native void OnPageStartedWrapper(int nativeWebViewControllerId, String url);
	private static native void ShouldLoadWrapper(int nativeWebViewControllerId, String url);
	private static native void OnPageFinishedWrapper(int nativeWebViewControllerId, String url);
	private static native void OnPageErrorWrapper(int nativeWebViewControllerId, String url, int errorCode, String description);
}
