/*
 * Loads the show group list and caches it in memory and on disk under the prefix CLAPI_SHOWGROUP2,
 * with a 30-minute window. loadingData prefers in-memory data and then a fresh disk cache. After
 * 07:00 it discards a cached last-call time from 07:00 or earlier. With a list, a last-call time
 * and a start time it refreshes the existing list; otherwise it fetches in full. The result is
 * sorted by descending numeric id and saved as last-call time, start time and list.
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

public class ShowGroupTaker2bak extends _AbstractTaker<ShowGroupList>{
	protected Boolean ISDEBUG = false;
	protected Date dtCalled = null;
	protected CLAPIUtil clTool;
	protected boolean bnOfflineMode = false;
	protected SerializableObjectTools objTools;
	protected File fleSDPath, fleCachePath;
	protected static final int MAXCACHEDAYS = 2;
	
	public ShowGroupTaker2bak(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
		super(rt);
		this.clTool = clTool;
		
		fleSDPath = rt.getDataDir(strCachePath);
		// The cache path is appended to the data directory, with a slash inserted only if the path
		// does not start with one.
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
		if( ISDEBUG ) Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile() );
		if( !fleCachePath.exists() ) fleCachePath.mkdirs();
		
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}
	
	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWGROUP2";
	}
	
	
	/**
	 * Enabling requires in-memory data or a disk cache younger than 30 minutes, and any exception
	 * returns false. Disabling always succeeds.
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
     * Freshness is judged on the _ETAG start time. A start 20 minutes ago is returned; one 40
     * minutes ago gives null.
     */
    public ShowGroupList getCacheObject() throws ClassNotFoundException {
    	GregorianCalendar dtTargetDate = new GregorianCalendar();
		dtTargetDate.add(Calendar.MINUTE, - 30); // Allow cache for half an hour
		
		Date dtCacheStartDate = getCacheStartDate();
		if(dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime())){
			return null;
		}else{
			ShowGroupList miscBean = (ShowGroupList) objTools.getObjectQuiet(getDataKeyPrefix() + "_DATA");
			return miscBean;
		}
    }
    
    /**
     * Keys are written last-call time first and list last. On a refresh loadingData passes the old
     * start time, so the 30-minute window keeps counting from the last full fetch.
     */
    public void setCacheObject(ShowGroupList miscBean, Date dtCallTime, Date dtCacheStartDate) throws ClassCastException, IOException {
    	objTools.saveObject( dtCallTime, getDataKeyPrefix() + "_LASTMOD");
    	objTools.saveObject( dtCacheStartDate, getDataKeyPrefix() + "_ETAG");
		objTools.saveObject( miscBean, getDataKeyPrefix() + "_DATA");
    }
    
    @Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.MINUTE, -30); //Cache for half hour
        if( ISDEBUG ) Log.d(getClass().getName(), "gcDataCreationTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcDataCreationTime)
        			+ "/" + "gcLastModitifyLimited: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcLastModitifyLimited));
		// Expired once the creation time is more than 30 minutes in the past.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
    
	@Override
	protected ShowGroupList loadingData() throws Exception {
		ShowGroupList miscBean;
		
		Date dtLastCallDate = dtCalled;
		Date dtCallStartDate = null;
		
		// With in-memory data present, dtCallStartDate stays null and the code below takes the
		// full-fetch branch.
		miscBean = getCurrentData();
		if( miscBean == null ){
			miscBean = getCacheObject();
			if( miscBean != null ){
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
					// For example, a last call at exactly 07:00 with now 09:00 counts as stale and
					// forces a full fetch.
					if( dtLastCallDate.before(dtCheckDailyExpired) || dtLastCallDate.equals(dtCheckDailyExpired) ){
						dtLastCallDate = null;
					}
				}
			}
		}
		Date dtNow = null;
		if(miscBean != null && dtLastCallDate != null && dtCallStartDate != null){
			dtNow = new Date();
			miscBean = clTool.getCachedShowGroupList(miscBean);
		}else{
			// A full fetch resets the start time to now; the fetched list then also goes through
			// the one-argument overload.
			dtNow = new Date(); dtCallStartDate = dtNow;
			
			miscBean = clTool.getCachedShowGroupList();
			miscBean = clTool.getCachedShowGroupList(miscBean);
		}
		
		System.gc();
		// Sorting happens before saving so the disk copy matches what is returned.
		Collections.sort(miscBean, new showGoroupComparator());
		setCacheObject(miscBean, dtNow, dtCallStartDate);
		dtCalled = dtNow;
		return miscBean;
	}
    
    public static class showGoroupComparator implements Comparator<ShowGroupBean> {
   	 
		@Override
		public int compare(ShowGroupBean sgb1, ShowGroupBean sgb2) {
			String strid1 = sgb1.strId, strid2 = sgb2.strId;
			// Ids must parse as integers or NumberFormatException is thrown; for "12" and "9" the
			// result is -1, a descending order.
			int intid1 =  Integer.parseInt(strid1);
			int intid2 = Integer.parseInt(strid2);
			return (intid1 > intid2 ? -1 : (intid1 < intid2 ? 1 : 0 ));
		}
    }
}
