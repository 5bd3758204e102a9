/*
 * Loads a single value over HTTP and caches the raw response text, with its ETag and Last-Modified
 * values, in the resource taker's shared preferences under the taker's prefix. loadingData sends
 * the validators only when cached text exists and saves a fresh reply. It then hands the fresh or
 * the cached text to dataProcess, so parsing runs on every load. Subclasses supply the URL and
 * dataProcess.
 */
package com.evnevo.AndroidApp;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnevo.Tools.Net.NetUtil;

import java.util.Calendar;

public abstract class _AbstractHTTPTaker<K> extends _AbstractTaker<K>{

	/**
	 * Copied from the shared default when the object is built; a subclass can change it for its
	 * own instances.
	 */
	protected boolean HTTP_USEETAG = _AbstractResourceTaker.HTTP_USEETAG;
	
	
	protected _AbstractHTTPTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	
	@Override
	protected void setDataCreationTime(Calendar gcDataCreationTime){
				super.setDataCreationTime(gcDataCreationTime);
	}

	protected String startParameter(String urlBase){
		return urlBase.indexOf("?") > 0?"&":"?";
	}

	/** 
	 * Loads the data from the Web API, sending the cached ETag and last modified values when available.
	 * @return the processed data
	 */

	@Override
	protected K loadingData() throws Exception{		
		String strDataKeyPrefix = this.getDataKeyPrefix();
		String strUrl = this.getHTTPUrl();
		String strETag = null;
		if(!HTTP_USEETAG || rt.httpCacheSet==null){
			strETag = null;
		}else{
			strETag = rt.httpCacheSet.getString(strDataKeyPrefix+"_ETAG", null);
		}
		
		String strLastMod = null;
		if(!HTTP_USEETAG || rt.httpCacheSet==null){
			strLastMod = null;
		}else{
			strLastMod = rt.httpCacheSet.getString(strDataKeyPrefix+"_LASTMOD", null);
		}
		String strData = null;
		if(!HTTP_USEETAG || rt.httpCacheSet==null){
			strData = null;
		}else{
			strData = rt.httpCacheSet.getString(strDataKeyPrefix+"_DATA", null);
		}
		
//ETag and last modify shall only be used when cached data exists
		if(strData==null){
			strETag = null;
		}
		if(strData==null){
			strLastMod = null;
		}
		
		if(ISDEBUG){
			Log.d(this.getClass().getName(), "loadingData api calling"
				+", ETag: "+strETag
				+" LastMod: "+strLastMod
				+" Timeout: "+_AbstractResourceTaker.HTTP_TIMEOUT);
		}
		NetUtil.StringHTTPResult resultData;
		try{
			resultData = NetUtil.getResultExtend(strUrl, strETag, strLastMod, 
						_AbstractResourceTaker.HTTP_TIMEOUT, null, null,"UTF-8",
						rt.getUserAgent());
		}catch(Exception e){
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "Calling fail: "+e.toString());
			}
			// Rethrown after logging, so the caller of loadingData sees the failure.
			throw e;
		}
		if(!resultData.isNotChanged()){
			strData = resultData.getData();
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "loadingData api return: "+strData.length()
						+" bytes");
			}
			if(HTTP_USEETAG && rt.httpCacheSet!=null){
				SharedPreferences.Editor setCacheEditor = rt.httpCacheSet.edit();
				setCacheEditor.putString(strDataKeyPrefix+"_ETAG", 
						resultData.getETag());
				setCacheEditor.putString(strDataKeyPrefix+"_LASTMOD", 
						resultData.getLastModified());
				// All three values go in one edit, so the text and its validators are committed
				// together.
				setCacheEditor.putString(strDataKeyPrefix+"_DATA", strData);
				setCacheEditor.commit();
			}
		}else{
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "loadingData api not modified, use cache: "+strData.length()+" bytes");
			}
		}
		// Cleared so that only a setDataCreationTime call made inside dataProcess marks the time
		// as set.
		this.isSetDataCreationTime = false;		

		K newData = this.dataProcess(strData);
		return newData;
	}

	protected abstract String getHTTPUrl();

	protected abstract K dataProcess(String strData) throws Exception;
	
	
}
