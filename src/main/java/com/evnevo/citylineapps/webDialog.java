/*
 * Shows a web page inside a dialog with close, back, forward and refresh controls and a progress
 * indicator. onCreate inflates the layout and configures the WebView. It installs a client that
 * keeps every link inside the view and tracks redirects, then starts loading strTargetUrl and
 * wires up the buttons. The loadingFinished and redirect flags decide when a load has truly ended.
 * Only then are the button images reset, and back or forward is marked disabled when the history
 * allows no move.
 */
package com.evnevo.citylineapps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class webDialog extends Dialog {
	
	WebView wbView;
	TextView txtClose, txtPrev, txtNext, txtRefresh, txtLogo;
	private View processBar;
	boolean loadingFinished = true;
	boolean redirect = false;
	String strTargetUrl = "";
	public webDialog(Context context, String strTargetUrl) {
		this(context, 0, strTargetUrl);
	}
	/**
	 * A theme id of 0 selects the default dialog theme.
	 */
	public webDialog(Context context, int themeResId, String strTargetUrl) {
		super(context, themeResId);
		this.strTargetUrl = strTargetUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addialog);
		
		processBar = findViewById(R.id.ProcessBar);
		txtLogo = (TextView) findViewById(R.id.txtLogo);
		wbView = (WebView) findViewById(R.id.webView);
		wbView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wbView.getSettings().setSupportZoom(true);
		wbView.getSettings().setBuiltInZoomControls(true);
		wbView.getSettings().setUseWideViewPort(true);
		wbView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A new URL requested while a load is still running counts as a redirect. Loading
				// it here and returning true keeps navigation inside this view.
				if (!loadingFinished) {redirect = true;}
				loadingFinished = false;
				processBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
				processBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Trace: page A starts and redirects to B. Because of the redirect flag, A's
				// finish takes the else branch and clears the flag, so only B's finish resets the
				// controls.
				if (!redirect) {
					loadingFinished = true;
				}
				
				if (loadingFinished && !redirect) {
					txtLogo.setBackgroundResource(R.drawable.logo_mtel_inactive);
					processBar.setVisibility(View.INVISIBLE);
					txtRefresh.setBackgroundResource(R.drawable.btn_refresh_inactive);
					txtNext.setBackgroundResource(R.drawable.btn_next_inactive);
					txtPrev.setBackgroundResource(R.drawable.btn_prev_inactive);
					// The back and forward images reflect the history as it stands when the load
					// ends.
					if (!wbView.canGoBack()) {
						txtPrev.setBackgroundResource(R.drawable.btn_prev_disable);
					} else {
						txtPrev.setBackgroundResource(R.drawable.btn_prev_inactive);
					}
					if (!wbView.canGoForward()) {
						txtNext.setBackgroundResource(R.drawable.btn_next_disable);
					} else {
						txtNext.setBackgroundResource(R.drawable.btn_next_inactive);
					}
				} else {
					redirect = false;
				}
			}
		});
		// The finish handler reads the button fields assigned below, so they must be set before
		// that callback runs.
		wbView.loadUrl(strTargetUrl);
		
		// close button
		txtClose = (TextView)findViewById(R.id.txtClose);
		TextView txtClose = (TextView) findViewById(R.id.txtClose);
		txtClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// previous button
		txtPrev = (TextView)findViewById(R.id.txtPrev);
		// The click listeners use these locals, which refer to the same views as the fields.
		TextView txtPrev = (TextView)findViewById(R.id.txtPrev);
		txtPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(wbView.canGoBack()) {
					processBar.setVisibility(View.VISIBLE);
					txtPrev.setBackgroundResource(R.drawable.btn_prev_active);
					wbView.goBack();
				}
			}
		});
		
		// next button
		txtNext = (TextView)findViewById(R.id.txtNext);
		TextView txtNext = (TextView)findViewById(R.id.txtNext);
		txtNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(wbView.canGoForward()) {
					processBar.setVisibility(View.VISIBLE);
					txtNext.setBackgroundResource(R.drawable.btn_next_active);
					wbView.goForward();
				}
			}
		});
		
		// refresh button
		txtRefresh = (TextView)findViewById(R.id.txtRefresh);
		TextView txtRefresh = (TextView)findViewById(R.id.txtRefresh);
		txtRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The active image stays until a completed load resets it to inactive.
				txtRefresh.setBackgroundResource(R.drawable.btn_refresh_active);
				processBar.setVisibility(View.VISIBLE);
				wbView.reload();
			}
		});
	}
}
