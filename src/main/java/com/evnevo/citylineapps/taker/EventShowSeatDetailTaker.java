/*
 * Fetches the seat details for one show, house and price zone, using an
 * EventShowSeatDetailTakerKeyBean built from the three ids. That key bean feeds both the cache key
 * prefix and the query string, and the JSON reply is parsed with Gson into a single
 * ShowSeatDetailsBean. Because isExpired returns true for every creation time, a cached copy never
 * counts as fresh.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.EventShowSeatDetailTakerKeyBean;
import com.evnevo.CityLine2.Beans.ShowSeatDetailsBean;

import java.util.Calendar;

public class EventShowSeatDetailTaker extends _AbstractHTTPFileCacherKeyTaker<ShowSeatDetailsBean, EventShowSeatDetailTakerKeyBean>{

	public EventShowSeatDetailTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
	}

	@Override
	protected String getDataKeyPrefix(EventShowSeatDetailTakerKeyBean keyBean) {
		// Example: show "101", house "2" and zone "5" give CLAPI_SHOWSEATDETAIL_101_2_5; a null id
		// turns into the text null inside the key.
		return "CLAPI_SHOWSEATDETAIL_"+keyBean.strShowId+"_"+keyBean.strHouseId+"_"+keyBean.strPriceZoneId;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// The creation time is ignored.
		return true;
	}
	
	public boolean getData(String strShowId, String strHouseId, String strPriceZoneId, BasicCallBack<ShowSeatDetailsBean> cb)
	{
		EventShowSeatDetailTakerKeyBean keyBean = new EventShowSeatDetailTakerKeyBean(strShowId, strHouseId, strPriceZoneId);
		
		// Delegates to the inherited key-based getData and returns its boolean unchanged.
		return getData(keyBean, cb);
	}

	@Override
	protected String getHTTPUrl(EventShowSeatDetailTakerKeyBean keyBean) {
        // The three ids are placed into the query as given, without URL encoding, and the common
        // parameters follow after an ampersand.
        String strTargetUrl =
                "http://app-api.example/java/ticketapp/android/showseatdetail.api?"
                        + "showid=" + keyBean.strShowId + "&houseid=" + keyBean.strHouseId + "&pricezoneid=" + keyBean.strPriceZoneId + "&" + rt.getCommonParameter();
        if (ISDEBUG)
            Log.d(this.getClass().getName(), "Show Seat Details Url: " + strTargetUrl);
        return strTargetUrl;
	}

	@Override
	protected ShowSeatDetailsBean dataProcess(EventShowSeatDetailTakerKeyBean objKey,
			String strData) throws Exception {
		// Parses a single object, not a list; null or empty input gives a null bean, and no merge
		// step is run.
		ShowSeatDetailsBean bean = new Gson().fromJson(strData, ShowSeatDetailsBean.class);
		return bean;
	}

}
