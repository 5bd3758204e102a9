/*
 * Fetches the show group, category and sub-category list as JSON, parses it with Gson into a
 * BeanArrayList and runs it through _AbstractBaseBean.merge before returning it. The base class is
 * given the URL, this parse step, a cache key prefix and a 30-minute freshness rule.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.ShowGroupCategorySubCategoryBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;

public class EventShowGroupCatSubCatTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<ShowGroupCategorySubCategoryBean>>{

	public EventShowGroupCatSubCatTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		// Only the common parameters from rt follow the question mark.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showgroupcatsubcatlist.api?"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show GroupCatSubCat Url: "+strTargetUrl);
		return strTargetUrl;
	}	
	
	@Override
	protected BeanArrayList<ShowGroupCategorySubCategoryBean> dataProcess(String strData)
				throws Exception {
		
		Gson gson = new Gson();
        BeanArrayList<ShowGroupCategorySubCategoryBean> result = gson.fromJson(strData, 
        			new TypeToken<BeanArrayList<ShowGroupCategorySubCategoryBean>>(){}.getType());
        // Gson returns null for null or empty input; the null check skips merge in that case, so
        // null is returned. Otherwise the list becomes whatever merge returns after it is merged
        // into a fresh empty BeanArrayList.
        if(result != null)
        	result = (BeanArrayList<ShowGroupCategorySubCategoryBean>)_AbstractBaseBean.merge(new BeanArrayList<ShowGroupCategorySubCategoryBean>(), result);
        	
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_SHOWGROUPCATSUBCAT";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		final Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// Expired once the creation time is strictly before now minus 30 minutes; for example,
		// data from 09:00 is stale at 09:45 but fresh at 09:25.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
