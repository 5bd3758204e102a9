/*
 * Fetches the seat template for one show id over HTTPS and parses the JSON into a
 * ShowSeatTemplateBean with Gson. The cached copy is keyed by show id and counts as stale three
 * minutes after it was created.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.ShowSeatTemplateBean;

import java.util.Calendar;

public class EventShowSeatTemplateTaker extends _AbstractHTTPFileCacherKeyTaker<ShowSeatTemplateBean, String> {

	public EventShowSeatTemplateTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getDataKeyPrefix(String strShowId) {
		return "CLAPI_SHOWSEATTEMPLATE_" + strShowId;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// The cutoff is now minus three minutes, and data created before it is expired. Example:
		// created at 10:00 and checked at 10:04 gives a cutoff of 10:01, so the data is expired.
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(java.util.Calendar.MINUTE, -3);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected String getHTTPUrl(String strShowId) {
		String strTargetUrl = "https://ticketing.example/java/ticketapp/android/showseattemplate.api?showid=" + strShowId + "&" + rt.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Show SeatTemplate Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected ShowSeatTemplateBean dataProcess(String objKey, String strData) throws Exception {
		// Gson gives null for null or empty input, so this can return a null bean.
		ShowSeatTemplateBean bean = new Gson().fromJson(strData, ShowSeatTemplateBean.class);
		return bean;
	}
}
