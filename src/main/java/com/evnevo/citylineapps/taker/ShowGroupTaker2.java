/*
 * Loads the show group list and keeps it in memory and in a disk cache, choosing between a full
 * fetch and a refresh of cached data. loadingData first takes in-memory data, then a disk cache
 * younger than 30 minutes, and drops the cached last-call time after 07:00 if it was set at or
 * before 07:00. A refresh happens only when a list, a last-call time and a start time are all
 * present; otherwise it fetches in full. Each load sorts by descending numeric id and writes three
 * keys, _LASTMOD, _ETAG and _DATA, under the prefix.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class ShowGroupTaker2 extends _AbstractTaker<ShowGroupList>{
	protected Boolean ISDEBUG = false;
	/**
	 * Time of the last load by this instance; loadingData reads it as the last-call time when
	 * in-memory data exists.
	 */
	protected Date dtCalled = null;
	protected CLAPIUtil clTool;
	protected boolean bnOfflineMode = false;
	protected SerializableObjectTools objTools;
	protected File fleSDPath, fleCachePath;
	protected static final int MAXCACHEDAYS = 2;
	
	public ShowGroupTaker2(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
		super(rt);
		this.clTool = clTool;
		
		fleSDPath = rt.getDataDir(strCachePath);
		// The cache path passed in is appended to the data directory, with a slash added only when
		// the path lacks a leading one; for example "cache" gives "<dataDir>/cache".
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
		if( ISDEBUG ) Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile() );
		if( !fleCachePath.exists() ) fleCachePath.mkdirs();
		
		// Every cache key below is read and written through this one store, which is given the
		// cache directory and the ".obj" suffix.
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}
	
	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWGROUP2";
	}
	
	/**
	 * Turning offline mode on succeeds only if in-memory data or a disk cache younger than 30
	 * minutes exists. Any exception returns false and leaves the mode unchanged. Turning it off
	 * always succeeds.
	 */
	public boolean setOfflineMode(boolean bnOfflineMode){
		try{
			if( bnOfflineMode ){
				if( getCurrentData() == null ){
					if( getCacheObject() == null ){
						return false;
					}
				}
			}
		}catch(Exception e){
			return false;
		}
		this.bnOfflineMode = bnOfflineMode;
		return true;
	}
	
	public boolean getOfflineMode(){
		return this.bnOfflineMode;
	}
	
	public Date getCacheDate() throws ClassNotFoundException {
		Date dtLastModified = (Date) objTools.getObjectQuiet(getDataKeyPrefix() + "_LASTMOD");
		return dtLastModified;
    }
	
	public Date getCacheStartDate() throws ClassNotFoundException {
		Date dtCacheStartDate = (Date) objTools.getObjectQuiet(getDataKeyPrefix() + "_ETAG");
		return dtCacheStartDate;
    }
    
    /**
     * The 30 minutes are counted from the _ETAG start time, not from _LASTMOD. A start at 10:00 is
     * served at 10:20 (limit 09:50) but gives null at 10:40 (limit 10:10).
     */
    public ShowGroupList getCacheObject() throws ClassNotFoundException {
    	GregorianCalendar dtTargetDate = new GregorianCalendar();
		dtTargetDate.add(Calendar.MINUTE, - 30); // Allow cache for half an hour
		
		Date dtCacheStartDate = getCacheStartDate();
		if(dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime())){
			return null;
		}else{
			ShowGroupList showGroupList = (ShowGroupList) objTools.getObjectQuiet(getDataKeyPrefix() + "_DATA");
			return showGroupList;
		}
    }
    
    public void setCacheObject(ShowGroupList showGroupList, Date dtCallTime, Date dtCacheStartDate) throws ClassCastException, IOException {
    	// Saved in the order last-call time, start time, list. loadingData saves the cached start
    	// time again on a refresh, so refreshes do not extend the 30-minute window.
    	objTools.saveObject( dtCallTime, getDataKeyPrefix() + "_LASTMOD");
    	objTools.saveObject( dtCacheStartDate, getDataKeyPrefix() + "_ETAG");
		objTools.saveObject( showGroupList, getDataKeyPrefix() + "_DATA");
    }
    
    @Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.MINUTE, -30); //Cache for half hour
        if( ISDEBUG ) Log.d(getClass().getName(), "gcDataCreationTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcDataCreationTime)
        			+ "/" + "gcLastModitifyLimited: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcLastModitifyLimited));
		// True when the data was created more than 30 minutes before now.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
    
	@Override
	protected ShowGroupList loadingData() throws Exception {
		ShowGroupList showGroupList;
		
		Date dtLastCallDate = dtCalled;
		Date dtCallStartDate = null;
		
		// When in-memory data exists, dtCallStartDate stays null, so the full-fetch branch below
		// is taken.
		showGroupList = getCurrentData();
		if( showGroupList == null ){
			showGroupList = getCacheObject();
			if( showGroupList != null ){
				dtCallStartDate = getCacheStartDate();
				dtLastCallDate = getCacheDate();
				if( ISDEBUG ) Log.d(getClass().getName(), "dtLastCallDate: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtLastCallDate));
				
				Calendar clNow = Calendar.getInstance();
				Calendar clCheckDailyExpired = Calendar.getInstance();
				clCheckDailyExpired.set(Calendar.HOUR_OF_DAY, 7);
				clCheckDailyExpired.set(Calendar.MINUTE, 0);
				clCheckDailyExpired.set(Calendar.SECOND, 0);
				clCheckDailyExpired.set(Calendar.MILLISECOND, 0);
				Date dtCheckDailyExpired = clCheckDailyExpired.getTime();
				
				// Force a full reload once the cache was last refreshed before 07:00 today
				if( clNow.getTime().after(dtCheckDailyExpired) ){
					// Example: cache last loaded at 06:30 and now 08:00, so the time is cleared
					// and a full fetch follows. If it was loaded at 07:10 instead, it is kept and
					// only a refresh runs.
					if( dtLastCallDate.before(dtCheckDailyExpired) || dtLastCallDate.equals(dtCheckDailyExpired) ){
						dtLastCallDate = null;
					}
				}
			}
		}
		Date dtNow = null;
		if(showGroupList != null && dtLastCallDate != null && dtCallStartDate != null){
			dtNow = new Date();
			// Refresh path: the existing list goes through the one-argument overload, and the
			// start time read from the cache is kept.
			showGroupList = clTool.getCachedShowGroupList(showGroupList);
		}else{
			// Full-fetch path: the start time is reset to now, so the disk cache's 30-minute
			// window starts again.
			dtNow = new Date(); dtCallStartDate = dtNow;
			
			showGroupList = clTool.getCachedShowGroupList();
			showGroupList = clTool.getCachedShowGroupList(showGroupList);
		}
		
		System.gc();
		// Sorted before saving so the cached copy and the returned list share one order.
		Collections.sort(showGroupList, new showGoroupComparator());
		setCacheObject(showGroupList, dtNow, dtCallStartDate);
		dtCalled = dtNow;
		return showGroupList;
	}
	
	
	/**
	 * Sorts by descending sort order, using the English field only for exactly "en_US" and the
	 * other field for any other value. Ties fall back to descending numeric id.
	 */
	public static class ShowGoroup2Comparator implements Comparator<ShowGroupBean> {
		String lang;
		
		public ShowGoroup2Comparator(String strLang) {
			this.lang = strLang;
		}
		
		@Override
		public int compare(ShowGroupBean sgb1, ShowGroupBean sgb2) {
			long order1 = 0, order2 = 0;
			if(lang.equals("en_US")){
				order1 = sgb1.lngSortOrder_eng;
				order2 = sgb2.lngSortOrder_eng;
				
			}else{
				order1 = sgb1.lngSortOrder_tc;
				order2 = sgb2.lngSortOrder_tc;
			}
			
			if(order1 > order2){
				return -1;
			}else if(order1 < order2) {
				return 1;
			}else{
				String strid1 = sgb1.strId, strid2 = sgb2.strId;
				// Integer.parseInt throws NumberFormatException for an id that is not a plain
				// integer.
				int intid1 =  Integer.parseInt(strid1);
				int intid2 = Integer.parseInt(strid2);
				return (intid1 > intid2 ? -1 : (intid1 < intid2 ? 1 : 0 ));
			}
			
		}
	}
	
    /**
     * Descending numeric id: ids "12" and "9" give -1, so "12" comes first, unlike string order.
     */
    public static class showGoroupComparator implements Comparator<ShowGroupBean> {
    	 
		@Override
		public int compare(ShowGroupBean sgb1, ShowGroupBean sgb2) {
			String strid1 = sgb1.strId, strid2 = sgb2.strId;
			int intid1 =  Integer.parseInt(strid1);
			int intid2 = Integer.parseInt(strid2);
			return (intid1 > intid2 ? -1 : (intid1 < intid2 ? 1 : 0 ));
		}
    }
}
