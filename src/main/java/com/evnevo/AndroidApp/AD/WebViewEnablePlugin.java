/*
 * Turns on plugins for a WebView: the static enablePlugin tries the WebViewEnablePluginSDK8 helper
 * first and uses the plain settings call if loading it throws VerifyError.
 */
package com.evnevo.AndroidApp.AD;

import android.webkit.WebView;

public class WebViewEnablePlugin {
	protected WebView wv=null;
	protected WebViewEnablePlugin(WebView wv){
		this.wv=wv;
	}
	public void enablePlugin(){
		wv.getSettings().setPluginsEnabled(true);
	}
	
	public static void enablePlugin(WebView wv){
		try{
			(new WebViewEnablePluginSDK8(wv)).enablePlugin();
		}catch(VerifyError e){
			(new WebViewEnablePlugin(wv)).enablePlugin();
		}
	}
	
}
