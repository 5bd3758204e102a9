/*
 * Fetches the show-group support-info-nature list, parses the JSON with Gson into a BeanArrayList
 * and merges it into a new empty list before returning it. The base class gets the URL, this parse
 * step, the cache key prefix and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoNatureBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowGroupSupportInfoNatureTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowGroupSupportInfoNatureBean>>{

	public EventShowGroupSupportInfoNatureTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// The query is built only from rt.getCommonParameter; no group or show id is sent.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showgroupsupportinfonaturelist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Group SupportInfoNature Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowGroupSupportInfoNatureBean> dataProcess(String strData)
				throws Exception {
		
		Gson gson = new Gson();
        BeanArrayList<ShowGroupSupportInfoNatureBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowGroupSupportInfoNatureBean>>(){}.getType());
        // The merge runs only on a parsed list; null or empty input makes Gson return null, which
        // is passed back as is. The unchecked cast assumes merge returns the same list type it was
        // given.
        if(result != null)
        	result = (BeanArrayList<ShowGroupSupportInfoNatureBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowGroupSupportInfoNatureBean>(), result);
        	
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		// This prefix differs from the event-level nature taker's only by GROUP in place of EVENT.
		return "CLAPI_SHOWGROUPSUPPORTINFONATURE";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// The window is 30 minutes before the current time: a creation time of 14:00 checked at
		// 14:40 gives a cutoff of 14:10, so the data is expired.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
