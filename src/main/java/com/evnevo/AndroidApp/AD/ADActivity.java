/*
 * Reads the ad address from the launching intent, makes a full-screen WebView with JavaScript on,
 * and loads the address into it. Pause, resume and stop are passed on to a WebViewLifecycleSDK11
 * helper. Back first walks the view's own history.
 */
package com.evnevo.AndroidApp.AD;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of an ad ("url" extra) inside the app, in a full-screen WebView; links open in
 * the same view and Back steps back through them before closing.
 */
public class ADActivity extends Activity {
	
	public static final String EXTRA_URL = "url";
	
	protected WebView wv = null;
	protected WebViewLifecycle wvLifecycle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String strUrl = getIntent().getStringExtra(EXTRA_URL);
		// Without an address there is nothing to show, so the screen closes before any view
		// exists; that is why the lifecycle methods below check for null.
		if (strUrl == null){
			finish();
			return;
		}
		
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to
		// another app.
		wv.setWebViewClient(new WebViewClient());
		wvLifecycle = new WebViewLifecycleSDK11(wv);
		setContentView(wv);
		
		wv.loadUrl(strUrl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (wvLifecycle != null)
			wvLifecycle.onResume();
	}
	
	@Override
	protected void onPause() {
		if (wvLifecycle != null)
			wvLifecycle.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if (wvLifecycle != null)
			wvLifecycle.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (wv != null)
			wv.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && wv != null && wv.canGoBack()){
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
