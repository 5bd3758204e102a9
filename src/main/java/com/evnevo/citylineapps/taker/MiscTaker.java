/*
 * Keeps one MiscellaneousBean as a serialized object file in a cache folder. On the first run it
 * seeds that file from a bundled asset copy. loadingData starts from the in-memory current data
 * or, failing that, the cached object, passes it to clTool.getMiscellaneous, and saves the
 * returned bean back, so each load rewrites the cache file. Offline mode can be switched on only
 * when some data is available, and data expires after twelve hours.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import jodd.io.StreamUtil;

public class MiscTaker extends _AbstractTaker<MiscellaneousBean>{
	
	/**
	 * Changed only through setOfflineMode, which refuses true when no bean is available.
	 */
	protected boolean bnOfflineMode = false;
	protected CLAPIUtil clTool;
	protected File fleSDPath, fleCachePath;
	protected SerializableObjectTools objTools;

	public MiscTaker(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
		super(rt);
		this.clTool = clTool;
		fleSDPath = rt.getDataDir(strCachePath);
		// A slash is inserted only when strCachePath lacks a leading one, so "cache" and "/cache"
		// both resolve to the data dir plus /cache.
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
		
		if (ISDEBUG)
			Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
		
		// The folder must exist before objTools and the seeding step below write into it.
		if (!fleCachePath.exists())
			fleCachePath.mkdirs();

		// getAbsolutePath returns the folder without a trailing slash, so one is appended before
		// objTools joins file names onto it.
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
		
		// seed the cache from the bundled asset copy when no cached data exists yet
		String strAssumeFileName = getDataKeyPrefix() + "_DATA" + objTools.getExt();
		// Seeding happens only when this file is absent, so an existing cache is never overwritten
		// by the asset.
		File fleCurrentData = new File(fleCachePath.getAbsolutePath() + "/" + strAssumeFileName);
		if (!fleCurrentData.exists()){
			try{
				// Any exception while opening or copying the asset is caught by the outer catch
				// and only logged when ISDEBUG. The constructor then finishes without a seeded
				// file.
				InputStream is = rt.readAssetFile("basecache/" + strAssumeFileName);
				OutputStream os = null;
				try {
					os = new FileOutputStream(fleCurrentData);
					StreamUtil.copy(is, os, 8192);
				} catch (Exception ioe) {
					// The exception is rethrown so the finally block still closes the streams
					// before the outer catch logs it.
					throw ioe;
				}finally{
					is.close();
					if (os != null)
						os.close();
				}
				if (ISDEBUG)
					Log.d(getClass().getName(), "Loading preloaded cache success");
			} catch (Exception ioe) {
				if (ISDEBUG)
					Log.d(getClass().getName(), "Preloaded cache init fail", ioe);
			} 
		}
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_MISC";
	}

	public boolean setOfflineMode(boolean bnOfflineMode) {
		if (bnOfflineMode)
			try {
				// Offline mode is refused when neither the in-memory data nor the cache file
				// yields a bean, or when reading the cache throws. Turning it off always succeeds.
				if (getCurrentData() == null && getCacheObject() == null)
					return false;
			} catch (Exception e) {
				return false;
			}
		this.bnOfflineMode = bnOfflineMode;
		return true;
	}

	public boolean getOfflineMode() {
		return this.bnOfflineMode;
	}

	public MiscellaneousBean getCacheObject() throws ClassNotFoundException {
		// The same key string is used by setCacheObject, so this reads back whatever the last load
		// or the seeded asset stored.
		return (MiscellaneousBean) objTools.getObjectQuiet(getDataKeyPrefix() + "_DATA");
	}
	
	public void setCacheObject(MiscellaneousBean miscBean) throws ClassCastException, IOException {
		objTools.saveObject(miscBean, getDataKeyPrefix() + "_DATA");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Example: created at 20:00 yesterday and checked at 09:00 today gives a cutoff of 21:00
		// yesterday, so the data is expired.
		gcLastModitifyLimited.add(java.util.Calendar.HOUR, -12);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected MiscellaneousBean loadingData() throws Exception {
		MiscellaneousBean result = getCurrentData();
		if (result == null)
			result = getCacheObject();
		// The prior bean, which may still be null, is handed to getMiscellaneous, and its return
		// value becomes the result.
		result = clTool.getMiscellaneous(result);
		System.gc();
		// The save runs on every load. If it throws, the exception leaves loadingData and the
		// fetched bean is not returned.
		setCacheObject(result);
		return result;
	}
}
