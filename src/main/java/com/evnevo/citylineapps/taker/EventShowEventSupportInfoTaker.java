/*
 * Fetches the event support-info list and parses the JSON with Gson straight into a BeanArrayList,
 * with no merge step. The base class gets the URL, the parse step, the cache key prefix and a
 * 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoBean;

import java.util.Calendar;

public class EventShowEventSupportInfoTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowEventSupportInfoBean>>{

	public EventShowEventSupportInfoTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// The request carries no endpoint-specific parameters, only the common ones from rt.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showeventsupportinfolist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Event SupportInfo Url: "+strTargetUrl);
		
		return strTargetUrl;
	}
	
	@Override
	protected BeanArrayList<ShowEventSupportInfoBean> dataProcess(String strData)
			throws Exception {
		Gson gson = new Gson();
        BeanArrayList<ShowEventSupportInfoBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowEventSupportInfoBean>>(){}.getType());
		// The result may be null when Gson gets null or empty input, and it is returned unchanged,
		// so callers must allow for a null list.
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		// This prefix differs from the nature taker's only by the missing _NATURE suffix.
		return "CLAPI_SHOWEVENTSUPPORTINFO";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// Data created more than 30 minutes before this call counts as expired; Calendar.before is
		// strict, so a creation time exactly at the cutoff is still fresh.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
