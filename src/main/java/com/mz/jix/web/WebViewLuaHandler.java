package com.mz.jix.web;

import android.webkit.JavascriptInterface;

import com.mz.jix.Core;

/**
 * JavaScript interface that passes java script events to Lua through a WebViewClientImpl
 */
class WebViewLuaHandler
{
	/**
	 * JavaScript -> system integration constructor
	 * @param webViewClientImpl WebViewClientImpl instance
	 */
	WebViewLuaHandler(WebViewClientImpl webViewClientImpl)
	{
		this.webViewClientImpl = webViewClientImpl;
	}
	
	/**
	 * Send url to Lua
	 * @param url WebView url query string
	 */
	@JavascriptInterface
	public void dispatchURL(String url)
	{
		Core.logd("WebViewLuaHandler: dispatchURL: '" + url + "'");
		webViewClientImpl.dispatchToHandler("mz://fake_url.com?" + url);
	}

	// The webViewClientImpl the dispatched urls are handed to
	private WebViewClientImpl webViewClientImpl;
}
