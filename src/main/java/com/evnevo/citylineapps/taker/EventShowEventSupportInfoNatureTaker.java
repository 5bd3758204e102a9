/*
 * Fetches the event support-info-nature list as JSON, parses it with Gson into a BeanArrayList and
 * passes it through _AbstractBaseBean.merge. It supplies its base class with the request URL, this
 * parse step, a cache key prefix and a 30-minute freshness rule. It keeps no state of its own
 * beyond what the constructor hands up.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoNatureBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowEventSupportInfoNatureTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowEventSupportInfoNatureBean>>{

	public EventShowEventSupportInfoNatureTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// The query string is only what rt.getCommonParameter returns, placed after the question
		// mark; this endpoint adds no parameters of its own.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showeventsupportinfonaturelist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Event SupportInfo Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowEventSupportInfoNatureBean> dataProcess(String strData)
				throws Exception {
		
		Gson gson = new Gson();
        BeanArrayList<ShowEventSupportInfoNatureBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowEventSupportInfoNatureBean>>(){}.getType());
        // Gson yields null for null or empty input, so in that case merge is skipped and null is
        // returned; otherwise the parsed list is replaced by what merge returns after combining it
        // into a new empty BeanArrayList, with an unchecked cast back to the list type.
        if(result != null)
        	result = (BeanArrayList<ShowEventSupportInfoNatureBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowEventSupportInfoNatureBean>(), result);
        	
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWEVENTSUPPORTINFONATURE";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// The cutoff is now minus 30 minutes: data created at 10:00 is expired when checked at
		// 10:31 (cutoff 10:01), but still fresh at 10:20 (cutoff 09:50).
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
