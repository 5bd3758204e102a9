package com.evnevo.AndroidApp.AD;

import android.webkit.WebView;

/**
 * Passes an Activity's lifecycle on to its WebView. This base is the fallback for platforms
 * before API 11, where WebView has no public onPause/onResume: it pauses and resumes the
 * (process-wide) WebView timers instead. WebViewLifecycleSDK11 uses the WebView's own methods.
 */
public class WebViewLifecycle {
	
	protected WebView wv = null;
	
	protected WebViewLifecycle(WebView wv) {
		this.wv = wv;
	}
	
	public void onResume() {
		wv.resumeTimers();
	}
	
	public void onPause() {
		wv.pauseTimers();
	}
	
	public void onStop() {
		wv.stopLoading();
	}
	
}
