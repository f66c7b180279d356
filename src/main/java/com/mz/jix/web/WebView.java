package com.mz.jix.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.mz.jix.Core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Public wrapper around android.webkit.WebView class to perform a
// frame-by-frame rendering of a web-page to a memory buffer
public class WebView extends android.webkit.WebView {

	public static final String TAG = "jix";
	private int _nativeWebViewControllerId;

	private ByteBuffer _viewBuffer = null;
	private int _dimsX = 0;
	private int _dimsY = 0;
	private int _maxDimsX = 0;
	private int _maxDimsY = 0;
	private Settings _config;
	private boolean _useWidgetSize = false;
	private boolean _ignoreNativeTouch = false;
	private boolean _notifyVisible = false;

	public WebView(Context context, Settings config) {
		super(context);
		init(context, config, null);
	}

	public WebView(Context context, Settings config, int nativeWebViewControllerId) {
		super(context);
		init(context, config, nativeWebViewControllerId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init(Context context, Settings config, Integer nativeWebViewControllerId) {
		Core.logd("WebView: init(WebViewSettings config)");
		Core.logd("WebView: nativeWebViewControllerId: " + nativeWebViewControllerId);
		if (config == null) {
			config = new Settings();
		}

		// Get the maximum allowable dimensions for the WebView
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		defaultDisplay.getMetrics(displayMetrics);
		_maxDimsX = displayMetrics.widthPixels;
		_maxDimsY = displayMetrics.heightPixels;
		_config = config;

		// Start without any cached content from earlier pages
		clearCache(true);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(config.builtInZoomControls);
		getSettings().setSupportZoom(config.supportZoom);
		getSettings().setLoadWithOverviewMode(config.loadWithOverviewMode);
		getSettings().setUseWideViewPort(config.wideViewPort);
		setInitialScale(config.initialScale);
		setPadding(config.paddingLeft, config.paddingTop, config.paddingRight, config.paddingBottom);
		setHorizontalScrollBarEnabled(config.horizontalScrollBar);
		setVerticalScrollBarEnabled(config.verticalScrollBar);
		setBackgroundColor(config.backgroundColor);
		_dimsX = (int)config.w;
		_dimsY = (int)config.h;
		// Zero is used as the controller id when none is given.
		_nativeWebViewControllerId = nativeWebViewControllerId != null ? nativeWebViewControllerId : 0;
		setVisibility(View.VISIBLE);
	}

	// WebView is made visible on screen
	public void show() {
		setVisibility(View.VISIBLE);
		invalidate();
	}

	// WebView is removed from the visible screen
	public void hide() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any soft keyboard opened from a page field before the view disappears.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// WebView is hidden and cache is removed.
		setVisibility(View.GONE);
		clearCache(false);
		clearHistory();

		invalidate();
		updateNativeWebviewVisibility(_nativeWebViewControllerId, false);
		// Arms draw() to report visibility to the native side the next time the view is drawn
		// while visible.
		_notifyVisible = true;
	}

	public void sizeUpdated(int width, int height) {
		if (_useWidgetSize) {
			// Once setWidgetSize has been called, layout-driven size changes are ignored for the
			// rest of this view's life.
			return; // An explicitly set widget size takes precedence
		}
		Core.logd("WebView: sizeUpdated");
		sizeUpdateInternal(width, height);
	}

	public void setWidgetSize(int width, int height) {
		_useWidgetSize = true; // setWidgetSize has been called
		Core.logd("WebView: setWidgetSize");
		sizeUpdateInternal(width, height);
	}

	/**
	 * Bounds are inclusive. Zero width or height passes the check and yields an empty buffer,
	 * which updateTexture does not copy into.
	 */
	private void sizeUpdateInternal(int width, int height){
		// Requested size must fit within the display; the pixel buffer is reallocated only on change
		if (width < 0 || height < 0 || width > _maxDimsX || height > _maxDimsY) {
			Core.loge("WebView: RTT requested dimensions are invalid, must be between (0, 0) and (" + _maxDimsX + "," + _maxDimsY + ")");
			return;
		}

		// A size equal to the current one keeps the old buffer. If init already set _dimsX/_dimsY
		// from config, asking for that same size allocates the first buffer.
		if ((width != _dimsX) || (height != _dimsY) || _viewBuffer == null) {
			_dimsX = width;
			_dimsY = height;
			// Four bytes per pixel to match the ARGB_8888 bitmap copied in updateTexture, so a
			// 100x50 size gives 20000 bytes. The buffer is only created here, so updateTexture
			// does nothing until a size has been set.
			_viewBuffer = ByteBuffer.allocate(_dimsX * _dimsY * 4);
		}
	}

	public void setRtt(boolean rtt) {
		if (rtt) {
			// Render-to-texture hides the on-screen view; frames then reach the native side only
			// through updateTexture.
			hide();
		} else {
			show();
		}
	}

	public void setScrollEnabled(boolean enabled) {
		// Only the stored setting changes; nothing in this class applies it to the view.
		_config.scrollEnabled = enabled;
	}

	public boolean getScrollEnabled() {
		return _config.scrollEnabled;
	}

	public boolean getScalesPageToFit() {
		return _config.scalesPageToFit;
	}

	public void setUseWideViewport(boolean useWideViewport) {
		_config.wideViewPort = useWideViewport;
		getSettings().setUseWideViewPort(useWideViewport);
	}

	public boolean getUsesWideViewport() {
		return _config.wideViewPort;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false hands the event back unconsumed so the page gets no native touch input.
		if (_ignoreNativeTouch) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	public void ignoreNativeTouch(boolean ignore) {
		_ignoreNativeTouch = ignore;
	}

	public void updateTexture() {
		if (_viewBuffer != null && _viewBuffer.capacity() > 0) {
			((Buffer) _viewBuffer).clear();
			// Bitmap dimensions come from _dimsX/_dimsY, the same values the buffer was sized
			// from, which keeps the copy in bounds.
			Bitmap bitmap = Bitmap.createBitmap(_dimsX, _dimsY, Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));

			if (bitmap != null) {
				bitmap.copyPixelsToBuffer(_viewBuffer);
				updateNativeImageBuffer(_nativeWebViewControllerId, _viewBuffer.array(), _dimsX, _dimsY);
			}
		}
		// The native render-texture operation is unlocked on every call, even when no buffer
		// exists and nothing was copied, so the native side is never left waiting.
		unlockRenderTextureOperation(_nativeWebViewControllerId);
	}

	@Override
	public void draw(Canvas canvas)  {
		super.draw(canvas);
		// Tell the native side once the view is drawn visible again after hide()
		if (getVisibility() == View.VISIBLE && _notifyVisible)  {
			updateNativeWebviewVisibility(_nativeWebViewControllerId, true);
			_notifyVisible = false;
		}
	}

	private native void updateNativeWebviewVisibility(int nativeWebViewControllerId, boolean visible);
	private native void updateNativeImageBuffer(int nativeWebViewControllerId, byte[] view, int dimsX, int dimsY);
	private native void unlockRenderTextureOperation(int nativeWebViewControllerId);

	public static class Settings {
		public float x = 0;
		public float y = 0;
		public float w = 0;
		public float h = 0;
		public int backgroundColor = Color.TRANSPARENT;
		public int initialScale = 0;
		public int paddingLeft = 0;
		public int paddingTop = 0;
		public int paddingRight = 0;
		public int paddingBottom = 0;
		public boolean scalesPageToFit = false;
		public boolean wideViewPort = false;
		public boolean builtInZoomControls = false;
		public boolean supportZoom = false;
		public boolean loadWithOverviewMode = false;
		public boolean scrollEnabled = true;
		public boolean horizontalScrollBar = false;
		public boolean verticalScrollBar = false;
	}
}
