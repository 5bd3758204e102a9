/*
 * Downloads a miscellaneous-info JSON document, parses it with Gson into a MiscellaneousBean, and
 * can keep a serialized copy in a cache folder on disk. The constructor prepares that folder and
 * the object store. getCacheObject and setCacheObject read and write one fixed entry in the store,
 * and setOfflineMode checks that entry before it lets offline mode be turned on. Fetched data
 * counts as stale after 12 hours.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class EventMiscTaker extends _AbstractHTTPFileCacherTaker<MiscellaneousBean> {
	/***
	 * Cache Folder / Object Tools.
	 */
	protected File fleSDPath = null;
	protected File fleCachePath = null;
	protected SerializableObjectTools objTools = null;
	
	protected boolean bnOfflineMode = false;
	protected CLAPIUtil2 clTool = null;

	public EventMiscTaker(_AbstractResourceTaker rt, CLAPIUtil2 clTool, String strCachePath) {
		super(rt, strCachePath);
		this.clTool = clTool;
		
		fleSDPath = rt.getDataDir(strCachePath);
		// Joins the data directory and the cache path and adds a slash only when the path lacks
		// one: data dir /d with path misc gives /d/misc, and path /misc gives the same.
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/")?"":"/")  + strCachePath);
		if (ISDEBUG) {Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());}
		// The folder is created when missing, so the object store has somewhere to write.
		if (!fleCachePath.exists()) {
			fleCachePath.mkdirs();
		}
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}
	
	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_EVENTMISC";
	}

	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "http://citylineapp.example/java/citylineapp/android/masterinfo.api?" + rt.getCommonParameter();
		
		if (ISDEBUG) {Log.d(getClass().getName(), "Event Misc Url: " + strTargetUrl);}	
		return strTargetUrl;
	}

	/***
	 * Set the current connection is in offline mode (Using cache)
	 * 
	 * @param bnOfflineMode current if use offline mode
	 * @return set offline, if no cache data, cannot set offline to true
	 */
	public boolean setOfflineMode(boolean bnOfflineMode) {
		try {
			// Turning offline mode on requires data in memory or in the disk cache; without
			// either, the mode stays unchanged and false is returned. Turning it off always takes
			// effect.
			if (bnOfflineMode && (getCurrentData() == null)) {
				if (getCacheObject() == null) {
					return false;
				}
			}
			this.bnOfflineMode = bnOfflineMode;
			return true;
		} catch (Exception ex) {
		}
		// An exception while reading the cache also leaves the mode unchanged and reports false.
		return false;
	}
	
	/***
	 * Get the current connection is in offline mode (Using cache), 
	 * 
	 * @return get offline mode, default is false
	 */
	public boolean getOfflineMode() {
		return bnOfflineMode;
	}
	
	public MiscellaneousBean getCacheObject() throws ClassNotFoundException {
		// The entry key is the data-key prefix plus _DATA, the same key setCacheObject writes.
		return (MiscellaneousBean) objTools.getObjectQuiet(getDataKeyPrefix() + "_DATA");
	}
	
	public void setCacheObject(MiscellaneousBean miscBean) throws ClassCastException, IOException {
		objTools.saveObject(miscBean, getDataKeyPrefix() + "_DATA");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Example: data created 13 hours ago falls before this limit and is stale; data from 11
		// hours ago is still fresh.
		gcLastModitifyLimited.add(Calendar.HOUR, -(12));
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected MiscellaneousBean dataProcess(String strData) throws Exception {
		MiscellaneousBean result = new Gson().fromJson(strData, MiscellaneousBean.class);
		return result;
	}
}
