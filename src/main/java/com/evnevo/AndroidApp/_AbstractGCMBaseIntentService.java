/*
 * Handles GCM callbacks. When a registration ID arrives, it builds an MD5 checksum from the device
 * ID, the configured token base and the ID, stores the ID, and reports it to the configured HTTP
 * endpoint on a background thread. onMessage does nothing, and the other callbacks only log.
 */
package com.evnevo.AndroidApp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.citylineapps.ResourceTaker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;

public class _AbstractGCMBaseIntentService extends GCMBaseIntentService {

	/**
	 * 開啟 DEBUG 機制，會記錄詳細 Log
	 */
	private Boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;

	String strHTTPAPI;
	/**
	 * Placed between the device ID and the token in the checksum input.
	 */
	String strPushTokenBase;
	String strRegPushAppId;
	String strCommonPara;
	String strDeviceId;
	String strAppVer;
	public _AbstractGCMBaseIntentService(String senderID, String HTTPAPI, String PushTokenBase, String RegPushAppId){
		super(senderID);
		strHTTPAPI = HTTPAPI;
		strPushTokenBase = PushTokenBase;
		strRegPushAppId = RegPushAppId;
	}
	@Override
	public void onRegistered(Context context, String registrationId) {
		_AbstractResourceTaker rt = ResourceTaker.getInstance(context);
		if(this.ISDEBUG) Log.d(this.getClass().getName(), "GCM Registration ID arrived: " + registrationId);
		
		// 將註冊 ID 連同檢查碼傳送至伺服器
        String strToken = registrationId;
        String strCS="";
        // A null device ID falls back to a fixed default, so the concatenation below never embeds
        // the text "null".
        String strDeviceId_IMEI =rt.getDeviceId();
        if(strDeviceId_IMEI==null){
        	strDeviceId_IMEI= "00000000";
        }
    	// The order device ID, token base, token defines the checksum, so changing it changes
    	// every digest.
    	String strCalcStr = strDeviceId_IMEI + strPushTokenBase + strToken;//DeviceId + PushTokenBase + Token
    	
    	MessageDigest md;
    	try {
			md = MessageDigest.getInstance("MD5");
			md.update(strCalcStr.getBytes());
	        StringBuilder sb = new StringBuilder();
	        // Each digest byte becomes two uppercase hex digits, and %02X keeps leading zeros
	        // (byte 0x0A gives "0A"). The 16-byte MD5 digest therefore yields 32 characters.
	        for (byte b : md.digest()) {
	            sb.append(String.format("%02X", b));
	        }
	        strCS = sb.toString();
			// Only the checksum is URL-encoded. If this URL is malformed, the token is not saved.
			// Otherwise it is saved before the request runs, so a failed request still leaves it
			// stored.
			URL url = new URL(this.strHTTPAPI + "?token=" + strToken + "&cs=" + URLEncoder.encode(strCS )+ "&appid=" + strRegPushAppId + "&" +  rt.getCommonParameter());
			// save the token
	        rt.setC2DRegisterToken(strToken);//For saving the registration id.
	    	
	        if(this.ISDEBUG) Log.d(this.getClass().getName(), "GCM RegToken: URL: " + url);
	        
			// The request runs on its own thread with a 30000 ms timeout, so the callback does not
			// wait. The response is closed unread.
			new Thread() {
				public void run() {
					try {
						InputStream is = NetUtil.getResultInputStream(url.toString(), 30000, null, null);
						if (is != null) is.close();
					} catch (IllegalStateException e) {
			        	// Here this is the anonymous Thread, so the log tag is its class name and
			        	// the debug flag is read through the outer instance.
			        	if(_AbstractGCMBaseIntentService.this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
					} catch (ClientProtocolException e) {
			        	if(_AbstractGCMBaseIntentService.this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
					} catch (IOException e) {
			        	if(_AbstractGCMBaseIntentService.this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
					}
				};
	
			}.start();
	        
		} catch (NoSuchAlgorithmException e) {
        	if(this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
		} catch (MalformedURLException e) {
        	if(this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
		} catch (Exception e) {
        	if(this.ISDEBUG) Log.e(this.getClass().getName(), "GCM Error Occur.", e);
		}
	}
	@Override
	protected void onMessage(Context arg0, Intent arg1) {
	    // has arrived a new message
	}
	/**
	 * Unlike registration failures, errors and unregistrations are logged even when debug is off.
	 */
	@Override
    protected void onError(Context arg0, String errorId) {
        // handle the error here
		Log.d(this.getClass().getName(), "GCM Error occured!!! Id: " + errorId);
	}
	@Override
	protected void onUnregistered(Context arg0, String errorId) {
		Log.d(this.getClass().getName(), "GCM unregistered occured!!! Id: " + errorId);
	}
}
