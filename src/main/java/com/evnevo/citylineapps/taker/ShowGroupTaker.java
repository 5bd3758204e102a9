/*
 * Loads show groups for the span from now to intShowDays ahead through clTool and keeps three
 * serialized files: the list, the call time, and a start date. The key prefix includes
 * intShowDays, so different spans keep separate caches. getCacheObject returns the stored list
 * only when its start date lies within the last intCacheDate days. loadingData always requests
 * fresh data, rewrites all three files, and records the call time in dtCalled. Data expires after
 * one hour.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ShowGroupTaker extends _AbstractTaker<List<ShowGroupBean>>{
	/**
	 * Both defaults are overwritten by the constructor arguments.
	 */
	protected int intShowDays = 6;
	protected int intCacheDate = 7;
	
	/**
	 * Holds the time of this instance's last completed load, and stays null until loadingData
	 * succeeds once.
	 */
	protected Date dtCalled = null;
	protected boolean bnOfflineMode = false;
	protected CLAPIUtil clTool;
	protected File fleSDPath, fleCachePath;
	protected SerializableObjectTools objTools;

	public ShowGroupTaker(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath, int intShowDays, int intCacheDate) {
		super(rt);
		this.clTool = clTool;
		this.intShowDays = intShowDays;
		this.intCacheDate = intCacheDate;
		fleSDPath = rt.getDataDir(strCachePath);
		// A slash is added only when strCachePath does not already start with one.
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
		
		if (ISDEBUG)
			Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
		
		if (!fleCachePath.exists())
			fleCachePath.mkdirs();
		
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}
	
	@Override
	protected String getDataKeyPrefix() {
		// Example: intShowDays 6 gives CLAPI_SHOW6, so the files are keyed CLAPI_SHOW6_DATA,
		// CLAPI_SHOW6_LASTMOD and CLAPI_SHOW6_ETAG.
		return "CLAPI_SHOW" + intShowDays;
	}
	
	public boolean setOfflineMode(boolean bnOfflineMode) {
		if (bnOfflineMode)
			try {
				// Besides the case with no data at all, a cached list whose start date is too old
				// counts as absent here, because getCacheObject returns null for it.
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
	
	public Date getCacheDate() throws ClassNotFoundException {
		// Returns the call time saved by setCacheObject under the _LASTMOD key, or whatever
		// getObjectQuiet yields when that file is absent.
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix() + "_LASTMOD");
	}
	
	public Date getCacheStartDate() throws ClassNotFoundException {
		// The _ETAG key holds the start date passed to setCacheObject, which loadingData sets to
		// the call time.
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix() + "_ETAG");
	}

	
	@SuppressWarnings("unchecked")
	public List<ShowGroupBean> getCacheObject() throws ClassNotFoundException {
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		// Example: intCacheDate 7 on 10 March gives a threshold of 3 March at the current time. A
		// start date of 2 March lies before it, so null is returned.
		dtTargetDate.add(GregorianCalendar.DAY_OF_MONTH, intCacheDate * -1);
		Date dtCacheStartDate = getCacheStartDate();
		// cached data older than intCacheDate days is ignored
		if (dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime()))
			return null;
		return (List<ShowGroupBean>) objTools.getObjectQuiet(getDataKeyPrefix() + "_DATA");
	}
	
	public void setCacheObject(List<ShowGroupBean> showGroupList, Date dtCallTime, Date dtCacheStartDate) throws ClassCastException, IOException {
		// The files are written in this order: _LASTMOD, _ETAG, _DATA. If a save throws, the
		// earlier files are already rewritten and the later ones keep their old content.
		objTools.saveObject(dtCallTime, getDataKeyPrefix() + "_LASTMOD");
		objTools.saveObject(dtCacheStartDate, getDataKeyPrefix() + "_ETAG");
		objTools.saveObject(showGroupList, getDataKeyPrefix() + "_DATA");
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(java.util.Calendar.HOUR, -1);
		// Example: created at 13:00 and checked at 14:10 gives a cutoff of 13:10, so the data is
		// expired.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected List<ShowGroupBean> loadingData() throws Exception {
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		// Example: intShowDays 6 on 1 June puts the end of the requested range at 7 June, at the
		// current time of day.
		dtTargetDate.add(GregorianCalendar.DAY_OF_MONTH, intShowDays);
		Date dtLastCallDate = dtCalled;
		List<ShowGroupBean> result = getCurrentData();
		if (result == null){
			result = getCacheObject();
			if (result != null){
				getCacheStartDate();
				dtLastCallDate = getCacheDate();
			}
		}
		Date dtNow = new Date();
		Date dtCallStartDate = dtNow;
		// getShowGroupList is called for the span from the current time to dtTargetDate, and its
		// return value is what gets saved and returned.
		result = clTool.getShowGroupList(null, null, null, null, new Date(), dtTargetDate.getTime());
		System.gc();
		// dtNow is stored as both the call time and the start date, so getCacheObject measures the
		// cache's age from this load.
		setCacheObject(result, dtNow, dtCallStartDate);
		// dtCalled is updated only after all three saves succeed. If setCacheObject throws, it
		// keeps its earlier value.
		dtCalled = dtNow;
		return result;
	}
}
