package com.evnevo.citylineapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

/**
 * Base for controllers whose public methods are called from page script in the given WebView.
 * Every action runs against the given Activity.
 */
public abstract class _AbstractViewController {
	protected _AbstractViewController _self = null; // Easy access for extends
	protected Activity _selfActiviy = null;
	protected WebView _selfWebView = null;

	protected ProgressDialog loadingPd = null;
	
	public  _AbstractViewController(Activity ctx, WebView webView) {
		_self = this;
		_selfActiviy = ctx;
		_selfWebView = webView;
	}
	
	/***
	 * The useful function for calling in js
	 * 
	 * @return fixed language code "zh"
	 */
	public String getLang() {
		return  "zh";
	}
	
	/**
	 * The useful function for calling in js.
	 * 
	 * @return a fixed value, no real device id is read
	 */
	public String getDeviceId() {
		return  "zh";
	}
	
	/***
	 * The useful function for calling in js
	 * @param strUrl
	 */
	public void openURL(String strUrl) {
		Uri uri = Uri.parse(strUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		_selfActiviy.startActivity(it);
	}
	
	/***
	 * The useful function for calling in js
	 * @param strNumber
	 */
	public void callPhone(String strNumber) {
		// Both "%20" and literal spaces are stripped before building the tel: URI, so "123 456"
		// becomes "tel:123456". ACTION_DIAL only opens the dialer with the number filled in; it
		// does not place the call.
		String url = "tel:" + strNumber.replaceAll("%20", "").replaceAll(" ", "");
		Log.d(getClass().getName(), "callPhone: " + url);
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse(url));
		_selfActiviy.startActivity(intent);
	}
	
	/***
	 * The useful function for calling in js
	 * @param strEMail
	 * @param strTitle
	 * @param strContent
	 */
	public void sendEMail(String strEMail, String strTitle, String strContent) {
		Log.d(getClass().getName(), "sendEMailer: " + strEMail);

		Intent it = new Intent(Intent.ACTION_SEND); 
		String[] tos = { strEMail }; 
		it.putExtra(Intent.EXTRA_EMAIL, tos); 
		it.putExtra(Intent.EXTRA_TEXT, strContent); 
		it.putExtra(Intent.EXTRA_SUBJECT, strTitle); 
		it.setType("message/rfc822");
		// The chooser asks the user each time which app that handles message/rfc822 should send
		// the mail.
		_selfActiviy.startActivity(Intent.createChooser(it, "Choose Email Client")); 
	}
	
	/***
	 * The useful function for calling in js
	 * @param strMsisdn
	 * @param strContent
	 */
	public void sendSMS(String strMsisdn, String strContent) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"+strMsisdn));
		sendIntent.putExtra("sms_body", strContent); 
		// Pinned to this messaging component when it is present; otherwise any SMS app may handle it.
		sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		if (sendIntent.resolveActivity(_selfActiviy.getPackageManager()) == null) {
			sendIntent.setComponent(null);
		}
		_selfActiviy.startActivity(sendIntent);  
	}
	
	/***
	 * The useful function for calling in js
	 * @param strTitle
	 * @param strMessage
	 */
	public void alert(String strTitle, String strMessage) {
		AlertDialog.Builder alertBldr = new AlertDialog.Builder(_selfActiviy);
		alertBldr.setMessage(strMessage);
		alertBldr.setTitle(strTitle);
		alertBldr.show();
	}

	/***
	 * Simply call showProgressDialog() with the default loading messages.
	 */
	public void  showLoadingPd() {
		Resources rs = _selfActiviy.getResources();
		
		showProgressDialog(rs.getString(R.string.loading_win_title), rs.getString(R.string.loading_msg_downloadserver));
	}
	
	/***
	 * Simply call dismissProgressDialog().
	 */
	public void  dismissLoadingPd() {
		dismissProgressDialog();
	}

	/***
	 *  Used for show the loading Window, if none is showing
	 * 
	 * @param strTitle title of Loading
	 * @param strMessage Message of Loading
	 */
	public void  showProgressDialog(String strTitle, String strMessage) {
		// Only one dialog at a time. While one is held, later calls are ignored, including any new
		// title and message.
		if (loadingPd == null) {
			loadingPd = new ProgressDialog(_selfActiviy);
			loadingPd.setTitle(strTitle);
			loadingPd.setMessage(strMessage);
			loadingPd.setIndeterminate(true);
			// The user can cancel with back, but loadingPd stays set until dismissProgressDialog
			// runs, so no new dialog appears before then.
			loadingPd.setCancelable(true);
			loadingPd.show();
		}
	}
	
	/***
	 * Used for close the progress dialog, should be called in controller
	 */
	protected void dismissProgressDialog() {
		if (loadingPd != null) {
			loadingPd.dismiss();
			// Clearing the field lets the next showProgressDialog create a fresh dialog.
			loadingPd = null;
		}
	}
	
	/***
	 * The useful function for calling in JS
	 */
	public void closeMe() {
		// Finishing the Activity closes the screen that hosts the WebView.
		_selfActiviy.finish();
	}
}
