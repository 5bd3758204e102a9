/*
 * Loads a URL from the URL extra in a WebView, after appending the device id and current language
 * as query parameters. A progress bar is shown while each page loads. Navigation is intercepted:
 * any URL containing exit.jsp closes the activity, mailto links open an email chooser, tel links
 * open the dialer, and other URLs load in the same view.
 */
package com.evnevo.citylineapps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnevo.AndroidApp.Intent.ChooserDialog;

public class CommonWebActivity extends _AbstractActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get the parameter from the Intent
        Bundle extras = getIntent().getExtras();
    	// Without extras, strUrl keeps its empty initial value.
    	if (extras != null) {
    		strUrl = extras.getString(EXTRA_URL);
    	}
    	//patch URL with fix value
    	//push the IMEI and lang to target server
    	if (strUrl.indexOf("?")<0)
    		strUrl+="?imei="+rat.getDeviceId()+"&lang="+rat.getCurrentLang();
    	else
    		strUrl+="&imei="+rat.getDeviceId()+"&lang="+rat.getCurrentLang();
    	
    	//show layout and load the url
    	buildLayout();
    	if(ResourceTaker.ISDEBUG)
    		Log.d(this.getClass().getName(),"loadUrl: "+strUrl);
    	wbView.loadUrl(strUrl);
    }

	public static final String EXTRA_URL="URL";
	WebView wbView;
	String strUrl="";
	private View processBar;

    public void buildLayout()
    {
    	setContentView(R.layout.webbrowser);
    	processBar=findViewById(R.id.ProcessBar);
    	processBar.setVisibility(View.GONE);
    	
    	wbView = (WebView) findViewById(R.id.webView);
    	// 0 is View.SCROLLBARS_INSIDE_OVERLAY.
    	wbView.setScrollBarStyle(0);
    	wbView.setWebViewClient(new WebViewClient(){
    		@Override
    		public void onPageFinished(WebView view, String url)
    		{
					_Handler.post(new _StopLoading());
    		}
    		
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon)
    		{
					_Handler.post(new _StartLoading());
					// Also checked here because shouldOverrideUrlLoading is not called for loads
					// started with loadUrl, such as the first page.
					if (url.toLowerCase().indexOf("exit.jsp")>=0)
						finish();
    		}
    		
    		@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.toLowerCase().indexOf("exit.jsp")>=0){
						finish();
					}else{
						if(url.startsWith("mailto:")){
				      // The email intent takes its address from the mailto URL and its subject
				      // from the contactus string.
				      String strEmail=MailTo.parse(url).getTo();
			
							Intent intent = new Intent(Intent.ACTION_SEND); 
				      intent.putExtra(Intent.EXTRA_SUBJECT,CommonWebActivity.this.getString(R.string.contactus)); 
				      String[] tos = {strEmail}; 
				      intent.putExtra(Intent.EXTRA_EMAIL, tos); 
				      intent.setType("text/html");
			
				      ChooserDialog.showEMailChooser(_self, intent, "Please choose email client to send");
						}else{
							if(url.startsWith("tel:")){
								Uri uri = Uri.parse(url);
				        Intent it = new Intent(Intent.ACTION_DIAL, uri);
				        startActivity(it);
							}else{
								view.loadUrl(url);
							}
						}
					}
	        return true;
		    }
    	});
    	
    	//set the javascript enable
    	wbView.getSettings().setJavaScriptEnabled(true);
    	wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    	
    }
    
    private void startLoading()
    {
  		processBar.setVisibility(View.VISIBLE);
    }

    private void stopLoading()
    {
    	processBar.setVisibility(View.GONE);
    }
    
    /**
     * These runnables let the WebViewClient callbacks change the progress bar through _Handler.
     */
    private class _StartLoading implements Runnable
    {
			public void run()
			{
				startLoading();
			}
    }
    
    private class _StopLoading implements Runnable
    {
			public void run()
			{
				stopLoading();
			}
    }
    
}
