/*
 * Fetches the seat status for one show and house, using an EventShowSeatDetailTakerKeyBean built
 * from only those two ids. The key bean supplies both the cache key prefix and the query
 * parameters, and Gson parses the reply into one ShowSeatStatusBean. isExpired always returns
 * true, so no cached copy counts as fresh.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.EventShowSeatDetailTakerKeyBean;
import com.evnevo.CityLine2.Beans.ShowSeatStatusBean;

import java.util.Calendar;

public class EventShowSeatStatusTaker extends _AbstractHTTPFileCacherKeyTaker<ShowSeatStatusBean, EventShowSeatDetailTakerKeyBean> {

	public EventShowSeatStatusTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}
	
	@Override
	protected String getDataKeyPrefix(EventShowSeatDetailTakerKeyBean keyBean)
	{
		// The price zone is not part of this key, so the key is the same whatever zone the key
		// bean holds; show "101" and house "2" give CLAPI_EVENTSHOWSEATSTATUS_101_2.
		return "CLAPI_EVENTSHOWSEATSTATUS_"+keyBean.strShowId+"_"+keyBean.strHouseId;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		// Returns true for every creation time.
		return true;
	}
	
	
	public boolean getData(String strShowId, String strHouseId, BasicCallBack<ShowSeatStatusBean> cb)
	{
		// Uses the two-argument key bean constructor; the value left in the price-zone field
		// depends on that bean's code.
		EventShowSeatDetailTakerKeyBean keybean = new EventShowSeatDetailTakerKeyBean(strShowId, strHouseId);
		return getData(keybean, cb);
	}

	@Override
	protected String getHTTPUrl(EventShowSeatDetailTakerKeyBean keyBean) {
		// The show and house ids go in unencoded, followed by an ampersand and the common
		// parameters; the price zone is never sent.
		String strTargetUrl = "http://app-api.example/java/ticketapp/android/showseatstatus.api?showid="+keyBean.strShowId+"&houseid="+keyBean.strHouseId+"&"+rt.getCommonParameter();
		if(ISDEBUG)
			Log.d(this.getClass().getName(),"Show Seat Status Url: "+strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected ShowSeatStatusBean dataProcess(EventShowSeatDetailTakerKeyBean objKey,
			String strData) throws Exception {
		// Parses one object; Gson returns null for null or empty input, and that null is passed
		// back as is.
		ShowSeatStatusBean bean = new Gson().fromJson(strData, ShowSeatStatusBean.class);
		return bean;
	}

}
