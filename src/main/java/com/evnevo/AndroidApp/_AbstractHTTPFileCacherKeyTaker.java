/*
 * Loads keyed data over HTTP and caches it on disk as serialized files in a per-taker directory:
 * each key's processed object, plus its ETag and Last-Modified values. The constructor builds that
 * directory under the resource taker's data dir. loadingData reads the cached entries and sends
 * the validators only when a cached object exists. It then either processes and stores a fresh
 * reply or returns the cached object on a not-modified reply. Subclasses supply the URL, the key
 * prefix and dataProcess.
 */
package com.evnevo.AndroidApp;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.io.Serializable;

public abstract class _AbstractHTTPFileCacherKeyTaker<D extends Serializable, I>
		extends _AbstractHTTPKeyTaker<D,I> {

	protected File fleSDPath;
	protected File fleCachePath;
	

	protected SerializableObjectTools objTools;
	
	public _AbstractHTTPFileCacherKeyTaker(
			_AbstractResourceTaker rt,
			String strCachePath){
		super(rt);
		this.fleSDPath = rt.getDataDir(strCachePath);
		// A leading slash is not doubled: with a data dir of /d, both "img" and "/img" give
		// /d/img.
		this.fleCachePath = new File(fleSDPath.getAbsolutePath()+
				(strCachePath.startsWith("/")?"":"/")+strCachePath);
		if(ISDEBUG){
			Log.d(this.getClass().getName(), "fleCachePath: "+fleCachePath.getAbsoluteFile());
		}
		if(!fleCachePath.exists()){
			fleCachePath.mkdirs();
		}
		// Entries live in this directory, keyed by the key prefix plus _DATA, _ETAG or _LASTMOD.
		this.objTools = new SerializableObjectTools(
				fleCachePath.getAbsolutePath()+"/", ".obj");
	}
	
	@Override
	protected D loadingData(I objKey) throws Exception{		
		String strDataKeyPrefix = this.getDataKeyPrefix(objKey);
		String strUrl = this.getHTTPUrl(objKey);
		String strETag = null;
		if(!this.HTTP_USEETAG){
			strETag = null;
		}else{
			strETag = (String)this.objTools.getObjectQuiet(strDataKeyPrefix+"_ETAG");
		}
		
		String strLastMod = null;
		if(!this.HTTP_USEETAG){
			strLastMod = null;
		}else{
			strLastMod = (String)this.objTools.getObjectQuiet(strDataKeyPrefix+"_LASTMOD");
		}
		D existData = null;
		// With HTTP_USEETAG off nothing is read, so existData stays null and the request is always
		// unconditional.
		if(!this.HTTP_USEETAG){
			existData = null;
		}else{
			existData = (D)this.objTools.getObjectQuiet(strDataKeyPrefix+"_DATA");
		}
//ETag and last modify shall only be used when cached data exists
		if(existData==null){
			strETag = null;
		}
		if(existData==null){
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
			throw e;
		}
		D newData;
		if(!resultData.isNotChanged()){
			String strData = resultData.getData();
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "loadingData api return: "+strData.length()
						+" bytes");
			}
			// Cleared so that only a setDataCreationTime call made inside dataProcess marks the
			// time as set; otherwise loadData stamps the current time.
			this.isSetDataCreationTime.put(objKey, false);
			newData = this.dataProcess(objKey, strData);
			// The processed object is stored, so a later not-modified reply skips dataProcess. The
			// validators follow it, so a reply that fails to process leaves the old pair in place.
			this.objTools.saveObject(newData, strDataKeyPrefix+"_DATA");
			if(this.HTTP_USEETAG && rt.httpCacheSet!=null){
				SharedPreferences.Editor setCacheEditor = rt.httpCacheSet.edit();
				this.objTools.saveObject(resultData.getETag(), 
							strDataKeyPrefix+"_ETAG");
				this.objTools.saveObject(resultData.getLastModified(), 
							strDataKeyPrefix+"_LASTMOD");
				setCacheEditor.commit();
			}
		}else{
			if(ISDEBUG){
				Log.d(this.getClass().getName(), "loadingData api not modified, existing cached object");
			}
			// The stored object is returned as is, without running dataProcess again.
			newData = existData;
		}
		return newData;
	}

}
