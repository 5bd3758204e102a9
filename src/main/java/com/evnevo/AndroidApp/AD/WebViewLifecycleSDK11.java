/*
 * Passes resume and pause to the wrapped WebView's own onResume and onPause, and falls back to the
 * parent class's handling when the running platform lacks those methods.
 */
package com.evnevo.AndroidApp.AD;

import android.webkit.WebView;

public class WebViewLifecycleSDK11 extends WebViewLifecycle{

	protected WebViewLifecycleSDK11(WebView wv) {
		super(wv);
	}

	@Override
	public void onResume() {
		try {
			wv.onResume();
		} catch (NoSuchMethodError e){
			super.onResume();
		}
	}
	
	@Override
	public void onPause() {
		try {
			wv.onPause();
		} catch( NoSuchMethodError e){
			super.onPause();
		}
	}
	
	@Override
	public void onStop() {
		// no extra operation
		try {
			super.onStop();
		} catch (NoSuchMethodError e){
			super.onStop();
		}
	}

}
