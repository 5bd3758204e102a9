/*
 * Shows a fixed web page in a WebView with the device id and language appended, and toggles a
 * progress bar while pages load. It closes itself when navigation reaches an exit.jsp URL. Mail
 * and phone links are handed to other apps.
 */
package com.evnevo.citylineapps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnevo.AndroidApp.Intent.ChooserDialog;

public class BeaDiscountActivity extends _AbstractActivity {
	
	public static final String EXTRA_URL = "URL";
	
	private View processBar;
	WebView wbView;
	String strUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getIntent().getExtras();
		strUrl = "https://m.ticketing.example/mobile/android/info.jsp?type=beatnc";
		
		// Appends the parameters with "?" if the URL has no query yet, otherwise with "&".
		if (strUrl.indexOf("?") < 0) {
			strUrl += "?imei=" + rat.getDeviceId() + "&lang=" + rat.getCurrentLang();
		}
		else {
			strUrl += "&imei=" + rat.getDeviceId() + "&lang=" + rat.getCurrentLang();
		}
		
		// The layout must be built first so that wbView exists before loadUrl is called.
		buildLayout();

		wbView.loadUrl(strUrl);
	}
	
	
	public void buildLayout() {
		
		setContentView(R.layout.webbrowser);
		processBar = findViewById(R.id.ProcessBar);
		processBar.setVisibility(View.GONE);
		
		wbView = (WebView)findViewById(R.id.webView);
		
		wbView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	       
		wbView.setWebViewClient(new WebViewClient() {
           
			public void onPageFinished(WebView view, String url) {
				// Progress bar changes are posted to _Handler as runnables rather than made
				// directly inside the callback.
				_Handler.post(new _StopLoading());			
       }

       public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	   _Handler.post(new _StartLoading());
    	   // the page signals it is done by navigating to exit.jsp
    	   if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
    		   finish();
    	   }
       }
       
	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
	        	if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
	        		finish();
	        	}
	        	else if(url.startsWith("mailto:")) {
		    	  // Takes the decoded recipient part of the mailto link; any query part such as
		    	  // ?subject= is not included in the address.
		    	  String strEmail = MailTo.parse(url).getTo();

	          	   // Builds a send intent with the contact-us subject and the single recipient,
	          	   // and offers it through an email client chooser.
	          	   final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	          	   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.contactus));
	          	   String[] emails = {strEmail};
	          	   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
	          	   emailIntent.setType("text/html");
	          	   ChooserDialog.showEMailChooser(_self, emailIntent, "Please choose email client to send");
	        	} 
	        	else if (url.startsWith("tel:")) {
	        		// tel: links open the dialer with the number filled in rather than placing the
	        		// call.
	        		Uri uri = Uri.parse(url);
	        		Intent intent = new Intent(Intent.ACTION_DIAL);
		        	intent.setData(uri);
		        	startActivity(intent);
	        	}
	        	else {
	               	view.loadUrl(url);
	        	}
	        	
	        	// Returning true tells the WebView that the URL was handled here, which is why
	        	// every other link is loaded explicitly above.
	        	return true;
      }
   });
	   
		// JavaScript runs in the page but may not open windows on its own.
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	}	
	
	private void startLoading() {
		processBar.setVisibility(View.VISIBLE);
	}
	
	private void stopLoading() {
		processBar.setVisibility(View.GONE);
	}

	private class _StartLoading implements Runnable {
		@Override
		public void run() {
			startLoading();
		}
	}
	
	private class _StopLoading implements Runnable {
		@Override
		public void run() {
			stopLoading();
		}
	}	
	
}
