/*
 * Downloads the show event list over HTTPS, parses it into a BeanArrayList of ShowEventBean, and
 * merges it into a new list, with a thirty-minute expiry. It also provides a comparator that
 * orders events by strOId read as an integer.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;
import java.util.Comparator;

public class EventTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowEventBean>> {

	public EventTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "https://ticketing.example/java/ticketapp/android/showeventlist.api?" + rt.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Show Event Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected BeanArrayList<ShowEventBean> dataProcess(String strData) throws Exception {
		// The anonymous TypeToken subclass keeps the generic element type so Gson builds
		// ShowEventBean entries.
		BeanArrayList<ShowEventBean> result = (BeanArrayList<ShowEventBean>) new Gson().fromJson(strData, new TypeToken<BeanArrayList<ShowEventBean>>() {}.getType());
		if (result != null){
			result = (BeanArrayList<ShowEventBean>) _AbstractBaseBean.merge(new BeanArrayList<ShowEventBean>(), result);
		}
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_EVENT";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created more than thirty minutes before this call is expired. Example: created at
		// 14:00 and checked at 14:45 gives a cutoff of 14:15, so it is expired.
		gcLastModitifyLimited.add(java.util.Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	/**
	 * Each strOId must hold a decimal integer, because Integer.parseInt throws
	 * NumberFormatException on anything else, including null. Example: lhs "12" and rhs "7" give
	 * -1, so 12 sorts ahead of 7.
	 */
	public static class EventBeanComparator implements Comparator<ShowEventBean> {

		@Override
		public int compare(ShowEventBean lhs, ShowEventBean rhs) {
			String strid1 = lhs.strOId;
			String strid2 = rhs.strOId;
	
	        int intid1 = Integer.parseInt(strid1);
	        int intid2 = Integer.parseInt(strid2);
	
	        // descending order by id
	        int intResult = ( intid1 > intid2 ? -1 : (intid1 < intid2 ? 1 : 0));
	        
	        return intResult;
		}
	}
}
