/*
 * Downloads the whole show list over HTTPS and turns the JSON array into a BeanArrayList of
 * ShowBean. The parsed list goes through _AbstractBaseBean.merge into a new list before it is
 * returned. The single cache key has no id suffix, and entries expire after thirty minutes.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowBean>> {

	public EventShowTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "https://ticketing.example/java/ticketapp/android/showlist.api?" + rt.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Show Event Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected BeanArrayList<ShowBean> dataProcess(String strData) throws Exception {
		// The TypeToken keeps the ShowBean element type, so Gson builds ShowBean objects instead
		// of generic maps.
		BeanArrayList<ShowBean> result = (BeanArrayList<ShowBean>) new Gson().fromJson(strData, new TypeToken<BeanArrayList<ShowBean>>() {}.getType());
		// When parsing gives null, merge is skipped and null is returned as is.
		if (result != null)
			result = (BeanArrayList<ShowBean>) _AbstractBaseBean.merge(new BeanArrayList<ShowBean>(), result);
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_EVENTSHOW";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Example: created at 09:00 and checked at 09:31 gives a cutoff of 09:01, so the data is
		// expired. Checked at 09:20, the cutoff is 08:50, so it is still fresh.
		gcLastModitifyLimited.add(java.util.Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
