/*
 * Fetches the show-group support-info list and parses the JSON with Gson directly into a
 * BeanArrayList, without a merge step. The base class gets the URL, the parse step, a cache key
 * prefix and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;

import java.util.Calendar;

public class EventShowGroupSupportInfoTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowGroupSupportInfoBean>>{

	public EventShowGroupSupportInfoTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// Only the common parameters from rt make up the query.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showgroupsupportinfolist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Group SupportInfo Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowGroupSupportInfoBean> dataProcess(String strData)
			throws Exception {
		Gson gson = new Gson();
        BeanArrayList<ShowGroupSupportInfoBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowGroupSupportInfoBean>>(){}.getType());
		// Returned exactly as Gson parsed it, which is null for null or empty input.
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWGROUPSUPPORTINFO";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// Data counts as expired when it was created strictly before now minus 30 minutes;
		// Calendar.before makes a creation time exactly at the cutoff count as fresh.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
