/*
 * Fetches the show location list as JSON, parses it with Gson into a BeanArrayList and passes the
 * result through _AbstractBaseBean.merge into a new list. The base class gets the URL, this parse
 * step, a cache key prefix and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowLocationTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowLocationBean>>{

	public EventShowLocationTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// No location or show filter is sent; the query is only the common parameters from rt.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showlocationlist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Event Location Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowLocationBean> dataProcess(String strData)
				throws Exception {

		Gson gson = new Gson();
        BeanArrayList<ShowLocationBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowLocationBean>>(){}.getType());
        // Null from Gson, which occurs on null or empty input, skips merge and is returned as
        // null. A parsed list is replaced by merge's result, which is cast back unchecked.
        if(result != null)
        	result = (BeanArrayList<ShowLocationBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowLocationBean>(), result);
        
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {

		return "CLAPI_EVENTSHOWLOCATION";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// Data created strictly before now minus 30 minutes is expired; at 12:30 anything created
		// before 12:00 is stale.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
