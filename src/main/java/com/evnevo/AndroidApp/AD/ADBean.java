package com.evnevo.AndroidApp.AD;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractDataSet;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.XML._AbstractSubData;

/**
 * One banner of the ad list, read from an &lt;item&gt;. Each field is the child tag of that name,
 * or else the item's attribute of that name:
 * id, image (banner URL), url (click target), urlmode ("BROWSER" opens the external
 * browser, anything else ADActivity), timing (display time in ms) and log (impression URL,
 * optional). "href" stands in for a missing url.
 */
public class ADBean extends _AbstractDataSet {
	
	public static final String URLMODE_INAPP 		= "INAPP";
	public static final int DEFAULT_TIMING 			= 5000;
	
	public String strId;
	public String strImageUrl;
	public String strUrl;
	public String strUrlMode;
	public int intTiming;
	public String strLogUrl;
	
	protected Drawable dwBanner = null;
	
	public ADBean(_AbstractSubData sd) {
		strId = read(sd, "id");
		strImageUrl = read(sd, "image");
		strUrl = read(sd, "url");
		if (strUrl == null)
			strUrl = read(sd, "href");
		strUrlMode = read(sd, "urlmode");
		if (strUrlMode == null)
			strUrlMode = URLMODE_INAPP;
		intTiming = parseInt(read(sd, "timing"), DEFAULT_TIMING);
		strLogUrl = read(sd, "log");
	}
	
	private static String read(_AbstractSubData sd, String strName){
		String strValue = sd.getTagText(strName);
		if (strValue == null || strValue.length() == 0)
			strValue = sd.getAttribute(strName);
		return (strValue == null || strValue.length() == 0) ? null : strValue;
	}
	
	/**
	 * Downloads the banner image on the resource taker's pool; cb is called on that thread.
	 */
	public void downloadBanner(_AbstractResourceTaker rt, final BasicCallBack<Drawable> cb){
		if (strImageUrl == null){
			cb.onFail(new IllegalStateException("AD " + strId + " has no image"));
			return;
		}
		rt.queueDownloadImage(strImageUrl, new BasicCallBack<Drawable>() {
			@Override
			public void recivedData(Drawable data) {
				dwBanner = data;
				cb.recivedData(data);
			}
			
			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});
	}
	
	/**
	 * Reports one impression: a GET of the log URL on its own thread, reply ignored.
	 */
	public void logFig(){
		final String strLog = strLogUrl;
		if (strLog == null)
			return;
		new Thread(){
			public void run(){
				try{
					NetUtil.getResult(strLog, 30000);
				}catch (Exception e) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(ADBean.class.getName(), "logFig fail: " + strLog, e);
				}
			}
		}.start();
	}
	
	/**
	 * Drops the last downloaded banner. Not recycled: the beans are shared by every ADView and map
	 * banner, so another screen may still show it.
	 */
	@Override
	public void freeMemory() {
		dwBanner = null;
	}
	
}
