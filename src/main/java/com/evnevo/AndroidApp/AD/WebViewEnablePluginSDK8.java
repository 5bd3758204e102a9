package com.evnevo.AndroidApp.AD;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Enables plugins through WebSettings.setPluginState (API 8 and later).
 */
public class WebViewEnablePluginSDK8 extends WebViewEnablePlugin {
	
	protected WebViewEnablePluginSDK8(WebView wv) {
		super(wv);
	}
	
	@Override
	public void enablePlugin() {
		try{
			wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		}catch (NoSuchMethodError e) {/* Plugins are gone on newer platforms */}
	}
	
}
