/*
 * Fetches a schedule list as JSON and parses it with Gson into a BeanArrayList of
 * ShowAcsScheduleBean. It gives the file-caching base taker the request URL, the parser, a fixed
 * data key and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventShowAcsScheduleListTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowAcsScheduleBean >> {

	public EventShowAcsScheduleListTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "http://citylineapp.example/java/citylineapp/android/showacsschedulelist.api?" + rt.getCommonParameter();
		
		if (ISDEBUG) {Log.d(getClass().getName(), "Show AcsSchedule Url: " + strTargetUrl);}	
		return strTargetUrl;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected BeanArrayList<ShowAcsScheduleBean> dataProcess(String strData) throws Exception {
		// A TypeToken carries the generic element type, which a plain class literal cannot
		// express, so Gson can build ShowAcsScheduleBean elements.
		BeanArrayList<ShowAcsScheduleBean> 	result = (BeanArrayList<ShowAcsScheduleBean>) new Gson().fromJson(strData, new TypeToken<BeanArrayList<ShowAcsScheduleBean>>(){}.getType());
		// A null parse result, which Gson returns for empty input, skips the merge and is returned
		// as is. Otherwise the list is replaced by the result of merging it into a new empty list.
		if (result != null)	result = (BeanArrayList<ShowAcsScheduleBean> ) _AbstractBaseBean.merge(new BeanArrayList<ShowAcsScheduleBean>(), result);
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWACSSCHEDULE";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		
		if (ISDEBUG) {Log.d(getClass().getName(), "gcDataCreationTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcDataCreationTime.getTime()) + "/gcLastModitifyLimited: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcLastModitifyLimited.getTime()) );}
		// Example: data created 45 minutes ago is before the limit and is stale; data from 10
		// minutes ago is fresh.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
