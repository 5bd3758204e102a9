/*
 * Downloads the filtered venue list over HTTPS, parses it into a BeanArrayList of VenueBean, and
 * merges it into a new list, with a thirty-minute expiry. It also provides a comparator that
 * orders venues first by intSeq and then by strOId read as an integer.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.Beans._AbstractBaseBean;

import java.util.Calendar;
import java.util.Comparator;

public class EventVenueListTaker extends _AbstractHTTPFileCacherTaker<BeanArrayList<VenueBean>> {

	public EventVenueListTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl() {
		String strTargetUrl = "https://ticketing.example/java/ticketapp/android/filteredvenuelist.api?" + rt.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Show Event VenueList Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected BeanArrayList<VenueBean> dataProcess(String strData) throws Exception {
		BeanArrayList<VenueBean> result = new BeanArrayList<VenueBean>();
		
		// The TypeToken keeps VenueBean as the element type. A null result from Gson skips the
		// merge below and is returned as null.
		result = (BeanArrayList<VenueBean>) new Gson().fromJson(strData, new TypeToken<BeanArrayList<VenueBean>>() {}.getType());
		if (result != null){
			result = (BeanArrayList<VenueBean>) _AbstractBaseBean.merge(new BeanArrayList<VenueBean>(), result);
		}
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "CLAPI_EVENTVENUELIST";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// The cutoff is thirty minutes before now. Example: created at 08:10 and checked at 08:50
		// gives a cutoff of 08:20, so the data is expired.
		gcLastModitifyLimited.add(java.util.Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	public static class EventVenueComparator implements Comparator<VenueBean> {

		@Override
		public int compare(VenueBean lhs, VenueBean rhs) {
			// The local names are filled from rhs first, so intid1 and intseq1 belong to rhs and
			// the -1 branches favour the smaller lhs value.
			String strid1 = rhs.strOId;  //exchange for descendant order
			String strid2 = lhs.strOId;
	
	        // Both ids are parsed before intSeq is compared, so a non-numeric or null strOId
	        // throws even when the intSeq values differ.
	        int intid1 = Integer.parseInt(strid1);
	        int intid2 = Integer.parseInt(strid2);
	
	        int intseq1 = rhs.intSeq;
	        int intseq2 = lhs.intSeq;

	        int intResult = 0;
	        // Example: lhs intSeq 2 and rhs intSeq 5 give intseq1=5 > intseq2=2, which returns -1,
	        // so the venue with intSeq 2 sorts first.
	        if (intseq1 > intseq2){
	        	intResult = -1;   //first compare intSeq
	        }else if (intseq1 < intseq2){
	        	intResult = 1;
	        }else if (intid1 > intid2) {  //same intSeq, then compare id
	        	intResult = -1;    
	        }else if (intid1 < intid2){
	        	intResult = 1;
	        }else{
	        	intResult = 0;
	        }

	        return intResult;
		}
	}
}
