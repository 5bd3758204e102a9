/*
 * Fetches seat support info for one show id over HTTPS and turns the JSON reply into a
 * ShowSeatSupportInfoBean with Gson. The overrides supply the cache key, request URL, expiry rule
 * and parser, each built from the same show id string.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.ShowSeatSupportInfoBean;

import java.util.Calendar;

public class EventShowSeatSupportInfoTaker extends _AbstractHTTPFileCacherKeyTaker<ShowSeatSupportInfoBean, String> {

	public EventShowSeatSupportInfoTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getDataKeyPrefix(String strShowId) {
		return "CLAPI_EVENTSHOWSEATSUPPORTINFO_" + strShowId;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// Returning true whatever the creation time means a cached copy is always treated as
		// stale.
		return true;
	}

	@Override
	protected String getHTTPUrl(String strShowId) {
		// The shared parameters from rt follow the show id after an ampersand, so the query always
		// has showid first.
		String strTargetUrl = "https://ticketing.example/java/ticketapp/android/showseatsupportinfo.api?showid=" + strShowId + "&" + rt.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Show Seat Support Info Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected ShowSeatSupportInfoBean dataProcess(String objKey, String strData) throws Exception {
		ShowSeatSupportInfoBean bean = new Gson().fromJson(strData, ShowSeatSupportInfoBean.class);
		return bean;
	}
}
