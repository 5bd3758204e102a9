/*
 * Shows a web page in a WebView. It takes the address from the URL extra and, unless
 * NOIMEIPARAMETER is "true", appends the device id and current language as query parameters.
 * buildLayout must run before loadUrl because it creates and configures the WebView. The
 * WebViewClient shows and hides a progress view through handler-posted runnables, and it closes
 * the activity on exit or in-progress pages. It also sends mailto links to a mail chooser and tel
 * links to the dialer.
 */
package com.evnevo.citylineapps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnevo.AndroidApp.Intent.ChooserDialog;
import com.evnevo.AndroidApp._AbstractResourceTaker;

public class SettingWebActivity extends _AbstractActivity {
	public static final String EXTRA_URL = "URL";
	public static final String EXTRA_NOIMEIPARAMETER = "NOIMEIPARAMETER";
	WebView wbView;
	TextView txtBackBtn;
	private View processBar;

	String strUrl = "";
	Boolean bnWithIMEIParameter = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, ignoring key repeats, reports a cancel result to the caller and
		// closes the page.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CANCEL);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strUrl = extras.getString(EXTRA_URL);
			// Only the exact string "true" turns the parameters off; any other value keeps them
			// on.
			if (extras.getString(EXTRA_NOIMEIPARAMETER) != null) {
				if (extras.getString(EXTRA_NOIMEIPARAMETER).equals("true")) {
					bnWithIMEIParameter = false;
				} else {
					bnWithIMEIParameter = true;
				}
			}
		}
		if (bnWithIMEIParameter) {
			// The separator depends on whether a query already exists: "a.jsp" becomes
			// "a.jsp?imei=…&lang=…", while "a.jsp?type=tnc" becomes
			// "a.jsp?type=tnc&imei=…&lang=…".
			if (strUrl.indexOf("?") < 0)
				strUrl += "?imei=" + rat.getDeviceId() + "&lang=" + rat.getCurrentLang();
			else
				strUrl += "&imei=" + rat.getDeviceId() + "&lang=" + rat.getCurrentLang();
		}
		// HTML-escaped ampersands in the passed address become literal ones before loading.
		strUrl = strUrl.replaceAll("&amp;", "&");
		buildLayout();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "loadurl: " + strUrl);
		}
		wbView.loadUrl(strUrl);

	}

	public void buildLayout() {
		this.setContentView(R.layout.settingwebview);
		processBar = findViewById(R.id.ProcessBar);
		processBar.setVisibility(View.GONE);
		wbView = (WebView) findViewById(R.id.webView);
		wbView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebViewClient wc = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				_Handler.post(new _StopLoading());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_Handler.post(new _StartLoading());
				// A page whose address contains "exit.jsp", in any letter case, closes the
				// activity as soon as it starts loading.
				if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
					finish();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL certificate error cancels the load instead of continuing.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "shouldOverrideUrlLoading: " + url);
				}
				// Returning true means the WebView never loads a link by itself. "inprogress"
				// reports confirmation to the caller, mail and phone links go to other apps, and
				// any other address is loaded explicitly.
				if (url.toLowerCase().indexOf("inprogress") >= 0) {
					setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM);
					finish();
				} else if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
					finish();
				} else if (url.startsWith("mailto:")) {
					// MailTo extracts the recipient from the link, which becomes the only address
					// in the send intent.
					String strEmail = MailTo.parse(url).getTo();
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contactus));
					String[] emailS = { strEmail };
					i.putExtra(Intent.EXTRA_EMAIL, emailS);
					i.setType("text/html");
					ChooserDialog.showEMailChooser(_self, i,
					        "Please choose email client to send");
				} else if (url.startsWith("tel:")) {
					Uri callURI = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(callURI);
					startActivity(i);
				} else
					view.loadUrl(url);
				return true;
			}
		};
		wbView.setWebViewClient(wc);
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);// scripts may not open windows

	}

	private void startLoading() {
		processBar.setVisibility(View.VISIBLE);
	}

	private void stopLoading() {
		processBar.setVisibility(View.GONE);
	}

	private class _StartLoading implements Runnable {
		public void run() {
			startLoading();
		}
	}

	private class _StopLoading implements Runnable {
		public void run() {
			stopLoading();
		}
	}

}
