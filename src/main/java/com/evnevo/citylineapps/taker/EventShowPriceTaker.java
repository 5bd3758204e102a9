/*
 * Fetches the show price list, parses the JSON with Gson into a BeanArrayList and merges it into a
 * fresh list before returning it. The base class is given the URL, this parse step, a cache key
 * prefix and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowPriceTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowPriceBean>>{

	public EventShowPriceTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// The query string is made up only of rt's common parameters.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showpricelist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Event Price Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowPriceBean> dataProcess(String strData)
				throws Exception {
		Gson gson = new Gson();
        BeanArrayList<ShowPriceBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowPriceBean>>(){}.getType());
        // Merge is applied only when Gson produced a list; for null or empty input the null result
        // is returned as is.
        if(result != null)
        	result = (BeanArrayList<ShowPriceBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowPriceBean>(), result);
        
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_EVENTSHOWPRICE";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// The 30-minute window works as in the other takers: data from 16:00 counts as fresh up to
		// 16:30 and as expired after that.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
