/*
 * Collects app-wide Android state once per instance and offers shared helpers: the constructor
 * reads the Setting preferences, picks the app language (the stored preference, else the system
 * locale, which is then saved), applies it to Resources, reads the device id and screen size, and
 * builds a user agent that it hands to NetUtil. Subclasses supply the application name, version,
 * supported languages and default language. getRunningInstance returns the static _self and throws
 * while it is null. Image downloads run on a small thread pool and report through BasicCallBack.
 * getCommonParameter builds a query string that carries the last recorded error once and then
 * clears it.
 */
package com.evnevo.AndroidApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evnevo.Tools.Net.NetUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class _AbstractResourceTaker {
	
	public final static String CLIENTTYPE 						= "android";

	// Preferences Tag
	public final static String PREFS_SETTING_NAME 				= "Setting";
	public final static String PREFS_SETTING_LANG 				= "LANGUAGE";
	public final static String PREFS_LOGTOOL_NAME 				= "Logtool";
	

	public final static String PREFS_DATA_MIDFIX_LASTMOD 		= "_LASTMOD";
	public final static String PREFS_DATA_MIDFIX_ETAG 			= "_ETAG";
	public final static String PREFS_DATA_MIDFIX_DATA 			= "_DATA";
	public final static String PREFS_HTTPCACHE_NAME 			= "HttpData";

	// Language constant
	public final static String LANG_ZH_CN 						= "zh_CN";
	public final static String LANG_ZH_TW 						= "zh_TW";
	public final static String LANG_EN_US 						= "en_US";

	
	/**
	 * 1000 * 60 * 3 = 180000; ImageDownloader passes it as the timeout to
	 * NetUtil.getResultInputStream.
	 */
	public static int HTTP_TIMEOUT 								= 1000 * 60 * 3;
	public static boolean ISDEBUG 								= false;

	
	public static boolean HTTP_USEETAG 							= true;		// Feature Flag

	// Default Language
	public static String LANG_DEFAULT 							= LANG_ZH_TW;
	
	
	public static final int  HTTPDOWNLOADPOOL_POOLSIZE 			= 2;					// Core thread size
	public static final int  HTTPDOWNLOADPOOL_MAXPOOLSIZE 		= 4;
	public static final int  HTTPDOWNLOADPOOL_KEEPALIVETIME 	= 3;					// 3 Sec
	
	public static final int	 HTTPDOWNLOADPOOL_MAXQUEUEITEMS 	= 100;
	

	
	protected float ftXDpi, ftYDpi;
	
	private Resources rs = null;
	private AssetManager am = null;
	
	/**
	 * Runs at most 2 threads until the 100-slot queue fills, then grows to 4; threads above the
	 * core 2 stop after 3 idle seconds. With the queue full and 4 threads busy, execute throws
	 * RejectedExecutionException under the default policy.
	 */
	protected ThreadPoolExecutor dlTPE = new ThreadPoolExecutor(HTTPDOWNLOADPOOL_POOLSIZE, HTTPDOWNLOADPOOL_MAXPOOLSIZE, HTTPDOWNLOADPOOL_KEEPALIVETIME, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(HTTPDOWNLOADPOOL_MAXQUEUEITEMS));

	
	protected SharedPreferences setting;							// This for all Resource Taker, those not Tmp setting save here
	protected SharedPreferences logtoolsp;
	protected SharedPreferences httpCacheSet;						// This for Http Cache data
	
	
	protected String strUserAgent = null;
	protected String strLang = LANG_DEFAULT;
	protected String strSystemLang = LANG_DEFAULT;
	protected Locale locSystemLocale = null;
	protected String strDeviceId = "";
	
	protected String strAppName = "";
	protected String strVersion = "";
	
	private String strC2D_Token = null;
	
	protected int intScreenWidth, intScreenHeight;
	
	protected Throwable thrLastError = null;

	protected _AbstractResourceTaker(Context ctx){
		_ctx = ctx;
		
		setting = ctx.getSharedPreferences(PREFS_SETTING_NAME, 0);
		logtoolsp = ctx.getSharedPreferences(PREFS_LOGTOOL_NAME, 0);
		
		rs = ctx.getResources();
		strSystemLang = _AbstractResourceTaker.getOSLang(ctx);
		locSystemLocale = _AbstractResourceTaker.getOSLocale(ctx);
		
		
		// This local shadows the strLang field; the field only changes inside setCurrentLang.
		String strLang = setting.getString(_AbstractResourceTaker.PREFS_SETTING_LANG, null);
		if (strLang != null){
			if (ISDEBUG)
				Log.d(getClass().getName(), "Using preference language: " + strLang);
			// An unsupported stored value makes setCurrentLang return false, so the field keeps
			// LANG_DEFAULT.
			setCurrentLang(strLang);
		}else{
			// Locale.toString gives forms such as "zh_TW", matching the LANG_ constants; "en_GB"
			// is turned into en_US by setCurrentLang.
			strLang = locSystemLocale.toString();
			if (ISDEBUG)
				Log.d(getClass().getName(), "Using default language: " + strLang);
			
			setCurrentLang(strLang);
			// Saves the field, so an unsupported system language stores LANG_DEFAULT, and the next
			// start takes the preference branch.
			saveCurrentLanguageAsDefault();
		}
		
		
		rs = ctx.getResources();
		// Re-applies the chosen locale only if the resources still report a different one.
		fixCurrentLanguage(rs);
		
		
		
		String strDeviceId = _AbstractResourceTaker.getDeviceID(ctx);
		
		am = ctx.getAssets();
		httpCacheSet = ctx.getSharedPreferences(PREFS_HTTPCACHE_NAME, 0);


		// Get Screen width & height
		DisplayMetrics display = getResources().getDisplayMetrics();
		intScreenWidth = display.widthPixels;
		intScreenHeight = display.heightPixels;
		
		this.strDeviceId = strDeviceId;
		
		strAppName = getApplicationName();
		strVersion = getApplicationVersion();
		
		// Example result: "Mozilla/1.0 (Linux; Java; android; Android SDK 19; brand-model; Mobile
		// Safari;App 1.0) NetUtil/2.0 HTTPCore/1.0 SS/1080x1920".
		strUserAgent = "Mozilla/1.0 (Linux; Java; " + 
				CLIENTTYPE + "; Android SDK " + 
				Build.VERSION.SDK_INT + "; " + 
				Build.BRAND + "-" + Build.MODEL +
				"; Mobile Safari;" +
				strAppName + " " + strVersion +") " +
				"NetUtil/2.0 HTTPCore/1.0 SS/" + intScreenWidth + "x" + intScreenHeight;
		// Set here so that requests made through NetUtil carry this agent.
		NetUtil.setUseragent(strUserAgent);
		
	}

	
	public static _AbstractResourceTaker getRunningInstance() throws IllegalStateException{
		if (_self == null)
			throw new IllegalStateException("ResourceTaker do not init yet, you must getInstance once with Activity");
	
		return _self;
	}
	
	protected static _AbstractResourceTaker _self = null; 
	

	
	/**
	 * Returns only the language code, e.g. "zh", while getOSLocale keeps the region as well.
	 */
	private static String getOSLang(Context ctx){
		Locale defLoc = ctx.getResources().getConfiguration().locale;
		return defLoc.getLanguage();
	}
	
	private static Locale getOSLocale(Context ctx){
		Locale defLoc = ctx.getResources().getConfiguration().locale;
		return defLoc;
	}
    
	private static String getDeviceID(Context ctx) {
		
        TelephonyManager tManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getDeviceId();
    }
	
	
    
    
	
	public int getScreenWidth(){
		return intScreenWidth;
	}
	
	public int getScreenHeight(){
		return intScreenHeight;
	}
	
	public float getScreenAspectRatio(){
		// The cast makes this a float division: 720/1280 gives 0.5625 rather than 0.
		return (float)intScreenWidth/intScreenHeight;
	}
	
	public float getXDpi(){
		return ftXDpi;
	}
	
	public float getYDpi(){
		return ftYDpi;
	}
	
	public int xdp2pixels(int intDp){
		// Scales by dpi/160 and truncates: with ftXDpi 320, 10 dp gives 20 pixels.
		return (int)(intDp*(ftXDpi/160));
	}
	
	public int ydp2pixels(int intDp){
		return (int)(intDp*(ftYDpi/160));
	}
	
	public int pixels2xdp(int intPixels){
		// Inverse of xdp2pixels: 20 * 160 / 320 gives 10; the product intPixels*160 is computed in
		// int before the float division.
		return (int)(intPixels*160/ftXDpi);
	}
	
	public int pixels2ydp(int intPixels){
		return (int)(intPixels*160/ftYDpi);
	}
	
	
	public String getSystemLang(){
		return strSystemLang;
	}
	
	public Locale getSystemLocale(){
		return locSystemLocale;
	}
	
	public String getDeviceId(){
		return strDeviceId;
	}
	
	public abstract String getApplicationName();
	public abstract String getApplicationVersion();
	public abstract String[] getSupportedLanguage();
	public abstract String getDefaultLanguage();
	
	
	
	/**
	 * Html.fromHtml decodes entities such as "&amp;" to "&" and drops tags; if it throws, the
	 * input comes back unchanged.
	 */
	public static String fixNCRStr(String input){
		
		try{
			input = Html.fromHtml(input).toString();
		}catch (Exception e) {
			//Just for fixd back when fail on any condition;
		}
		
		return input; 
	}
	
	
	
	
	/**
	 * Returns null when the asset can't be opened; otherwise the caller owns the stream and must
	 * close it.
	 */
	public InputStream readAssetFile(String path){
		InputStream is = null;
		try {
			is = am.open(path, AssetManager.ACCESS_STREAMING);
		} catch (Resources.NotFoundException e) {
			if (ISDEBUG)
				Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": fail on "+path, e);
		} catch (IOException e) {
			if (ISDEBUG)
				Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": fail on "+path, e);
		}
		
		return is;
	}
	
	
	
	/**
	 * Reads the whole asset into memory in 4096-byte chunks; returns null if opening or reading
	 * fails.
	 */
	public String readAssetFileByString(String path){
		String strReturn = null;
		
		try {
			byte[] baBuffer = new byte[4096];
			int intReadSize = 0;
			ByteArrayOutputStream baosResult = new ByteArrayOutputStream();
			
			BufferedInputStream is = new BufferedInputStream(am.open(path, AssetManager.ACCESS_STREAMING));
			
			while ((intReadSize = is.read(baBuffer)) > -1) {
				baosResult.write(baBuffer, 0, intReadSize);
			}
			is.close();
			
			// Decode once so multi-byte characters split across reads stay intact
			strReturn = baosResult.toString("UTF-8");
		}catch (Resources.NotFoundException e) {
			if (ISDEBUG)
				Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": fail on "+path, e);
		} catch (IOException e) {
			if (ISDEBUG)
				Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": fail on "+path, e);
		}
		
		return strReturn;
	}
	
	public void setLastError(Throwable t){
		thrLastError = t;
	}
	
	/**
	 * Example: "dt=android&lang=zh_TW&UDID=<device id>", plus "&lasterror=..." when an error is
	 * pending.
	 */
	public String getCommonParameter(){
		String strParameter = "dt=" + CLIENTTYPE + "&lang=" + getCurrentLang() + "&UDID=" + getDeviceId();
		
		if (thrLastError != null){
			strParameter +=  "&lasterror=" + URLEncoder.encode(thrLastError.toString());
			// Clearing it here means each recorded error is sent with one request only.
			thrLastError = null;								// Reset Error Message if return;
		}
		
		return strParameter;
	}
	
	
	public String getVersionParameter(){
		
		return "version=" + strVersion;
	}
	
	
	public String getUserAgent(){
		return strUserAgent; 
	}
	
	
	/**
	 * Context.getDir already creates the directory; mkdirs covers the case where it still does not
	 * exist.
	 */
	public File getDataDir(String dir){
		
		File fle = _ctx.getDir(dir, Context.MODE_PRIVATE);
		if (!fle.exists())
			fle.mkdirs();
		
		return fle;
	}
	
	
	private Context _ctx;

	protected Resources getResources(){
		return rs;
	}
	
	/**
	 * Replaces the Resources that setLanguageInApp and the screen helpers read; it does not
	 * re-apply the language.
	 */
	public void updateResources(Resources rs){
		this.rs = rs;
	}
	
	public SharedPreferences getSetting() {
		return setting;
	}
	

	
	public String getCurrentLang(){
		return strLang;
	}
	
	
	/**
	 * "en_GB" becomes en_US first; the result must then equal a supported entry exactly
	 * (case-sensitive). On no match it returns false and changes nothing. A null argument throws
	 * NullPointerException.
	 */
	public boolean setCurrentLang(String strLang) {
		
		// Normalize any English variant to en_US
		if (strLang.startsWith("en"))
			strLang = LANG_EN_US;
		
		String[] strSuppLang = getSupportedLanguage();
		for (int i=0; i<strSuppLang.length; i++){
			if (strLang.equals(strSuppLang[i])){
				Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() +
						": Detected Default Language Change from " + this.strLang + " to " + strLang);
				this.strLang = strLang;
				setLanguageInApp(strLang);
				return true;
			}
		}
		
		return false;
		
	}

	
	/**
	 * commit writes synchronously and stores the field value, not a caller-given one.
	 */
	public void saveCurrentLanguageAsDefault() {
		SharedPreferences.Editor ed = setting.edit();
		ed.putString(_AbstractResourceTaker.PREFS_SETTING_LANG, strLang);
		ed.commit();
	}

	
	public Locale getCurrentLocale(){
		String strLangCode, strRegionCode;
		Locale locale = null;

		// "zh_TW" gives Locale("zh", "TW"); "en" or "_x" (underscore at index 0) take the
		// single-argument branch.
		if (strLang.indexOf("_") > 0){
			strLangCode = strLang.substring(0, strLang.indexOf("_"));
			strRegionCode = strLang.substring(strLang.indexOf("_") + 1);
			locale = new Locale(strLangCode, strRegionCode); 
		}else
			locale = new Locale(strLang);
		
		return locale;
	}
	
	/**
	 * Mutates the Configuration of getResources() in place and pushes it back with
	 * updateConfiguration.
	 */
	private void setLanguageInApp(String strLang){
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		String strLangCode, strRegionCode;
		
		if (strLang.indexOf("_") > 0){
			strLangCode = strLang.substring(0, strLang.indexOf("_"));
			strRegionCode = strLang.substring(strLang.indexOf("_") + 1);
			conf.locale = new Locale(strLangCode, strRegionCode); 
		}else
			conf.locale = new Locale(strLang);
	
		res.updateConfiguration(conf, dm);
	
		if (ISDEBUG)
			Log.d(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": Language change in Resource");
	}
	
	
	
	
	/**
	 * Returns true and reapplies the app locale only when it differs from the locale of rs;
	 * otherwise rs is left untouched.
	 */
	public boolean fixCurrentLanguage(Resources rs){
		
		// Locale.equals compares language, country and variant, so "zh" against "zh_TW" counts as
		// different.
		if (!getCurrentLocale().equals(rs.getConfiguration().locale)){
			if (ISDEBUG)
				Log.d(getClass().getName(), "AppLang: " + getCurrentLocale());
			if (ISDEBUG)
				Log.d(getClass().getName(), "CurLang: " + rs.getConfiguration().locale);
			if (ISDEBUG)
				Log.d(getClass().getName(), "RatLang: " + getResources().getConfiguration().locale);
			
			DisplayMetrics dm = rs.getDisplayMetrics();
			Configuration conf = rs.getConfiguration();
				
			conf.locale = getCurrentLocale();
			rs.updateConfiguration(conf, dm);
			
			return true;
		}else{
			return false;
		}
	}
	

	
	
	
	public boolean queueDownloadImage(String strUrl, final com.evnevo.AndroidApp.BasicCallBack<Drawable> callBack){
		
		// The callback runs later on a pool thread; true is returned once the task is queued.
		dlTPE.execute(new ImageDownloader(strUrl, callBack));
		
		return true;
	}
	
	/**
	 * Like the 2-argument form, but through the image file cache and decoded by imageUtil at its
	 * target size (so imageUtil decides the quality).
	 */
	public boolean queueDownloadImage(final String strUrl, final ImageUtil imageUtil, final BasicCallBack<Drawable> callBack){
		dlTPE.execute(new Runnable() {
			@Override
			public void run() {
				try{
					// The cache util is created lazily on first use, from this pool thread.
					callBack.recivedData(getImageCacheUtil().downloadImage(strUrl, imageUtil));
				}catch (Exception e) {
					callBack.onFail(e);
				}catch (OutOfMemoryError oome) {
					// The error is handed to handleOutOfMemoryError and then wrapped so callers
					// see it through onFail.
					handleOutOfMemoryError(oome);
					callBack.onFail(new Exception(oome));
				}
			}
		});
		return true;
	}
	
	private CacheUtil imageCacheUtil = null;
	
	/**
	 * Synchronized so pool threads that call it together share one CacheUtil.
	 */
	protected synchronized CacheUtil getImageCacheUtil(){
		if (imageCacheUtil == null)
			imageCacheUtil = new CacheUtil(this, "Android/data/" + _ctx.getPackageName() + "/cache/images");
		return imageCacheUtil;
	}
	
	/**
	 * Runs on a pool thread, so callbacks arrive off the UI thread. An OutOfMemoryError is
	 * reported through onFail.
	 */
	protected class ImageDownloader implements Runnable, Serializable{

		String strUrl;
		BasicCallBack<Drawable> callBack;

		protected ImageDownloader(String strUrl, BasicCallBack<Drawable> callBack) {
			this.strUrl = strUrl;
			this.callBack = callBack;
		}

		@Override
		public void run() {
			InputStream is = null;
			try{
				is = NetUtil.getResultInputStream(strUrl, HTTP_TIMEOUT, null, null);
				// Drawable.createFromStream returns null when the stream can't be decoded, so
				// recivedData may get null.
				callBack.recivedData(Drawable.createFromStream(is, "src"));
				
			}catch (Exception e) {
				callBack.onFail(e);
				
			}catch (OutOfMemoryError oome) {
				handleOutOfMemoryError(oome);
				callBack.onFail(new Exception(oome));
				
			}finally{
				try {
					// is is still null if getResultInputStream threw; the NullPointerException
					// from close is absorbed here.
					is.close();
				} catch (Exception e) {/* Just for safety */}
			}
			
		}
	}

	
	public void handleOutOfMemoryError(OutOfMemoryError oome){
		Log.d(strAppName, Thread.currentThread().getStackTrace()[3].getMethodName() + ": OutOfMemory Detected, try to GC.");
		
		// System.gc is only a request; it asks twice, 250 ms apart, to give the collector time
		// before the caller continues.
		System.gc();
		try{ Thread.sleep(250);} catch (InterruptedException e) {/* DO nothing OK */}
		System.gc();
	}
	
	
	public void setC2DRegisterToken(String token){
		 // Held in memory only; it is not written to preferences.
		 strC2D_Token = token;
	}
	
	public String getC2DRegisterToken(){
		return strC2D_Token;
	}
	
	
}
