/*
 * Fetches the show-group list, parses it with Gson, sorts it by numeric id from highest to lowest,
 * then merges it into a fresh BeanArrayList before returning it. The base class also gets the URL,
 * a cache key prefix and a 30-minute freshness rule. Unlike the other list takers, the constructor
 * takes a CLAPIUtil2 as well and keeps it in clTool.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class EventShowGroupTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowGroupBean>>{

    protected File fleSDPath, fleCachePath;
    protected SerializableObjectTools objTools;
    protected Date dtCalled = null;
    protected boolean bnOfflineMode = false;
    protected int MAXCACHEDAYS = 1;
	/**
	 * Holds the constructor argument as given; no null check is made.
	 */
	protected CLAPIUtil2 clTool;
	
	@Override
	protected String getDataKeyPrefix()
	{
		return "CLAPI_EVENTSHOWGROUP";
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// The cutoff is now minus 30 minutes; data from 08:00 checked at 08:31 is expired.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
	
	// Orders show groups by numeric id, highest first
	public static class ShowGroupBeanComparator implements Comparator<ShowGroupBean> {

		@Override
		public int compare(ShowGroupBean sgb1, ShowGroupBean sgb2) {
			String strid1 = sgb1.strId; 
			String strid2 = sgb2.strId;
			
			// parseInt throws NumberFormatException for a null, empty or non-numeric id, which
			// aborts the sort and therefore the whole dataProcess call.
			int intid1 = Integer.parseInt(strid1);
			int intid2 = Integer.parseInt(strid2);
			
			// For ids "7" and "12" this returns 1, so 12 sorts ahead of 7, and equal ids give 0.
			// Comparing instead of subtracting stops ids of opposite sign from overflowing.
			return intid1 > intid2 ? -1 : (intid1 < intid2 ? 1 : 0);
		}
		
	}

	public EventShowGroupTaker(_AbstractResourceTaker rt, CLAPIUtil2 clTool, String strCachePath) {
		super(rt, strCachePath);
		// The constructor stores only clTool itself; the cache path and rt go to the base class.
		this.clTool = clTool;
	}
	
	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showgrouplist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Event Show Group Url: "+strTargetUrl);
		
		return strTargetUrl;
	}
	

	@Override
	protected BeanArrayList<ShowGroupBean> dataProcess(String strData)
			throws Exception {
		Gson gson = new Gson();
        BeanArrayList<ShowGroupBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowGroupBean>>(){}.getType());

        if(result != null) {
        	// The list is sorted before merge, so merge receives it already in descending id
        	// order.
        	result.sort(new ShowGroupBeanComparator());
        	result = (BeanArrayList<ShowGroupBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowGroupBean>(), result);
        }
        
		return result;
	}

}
