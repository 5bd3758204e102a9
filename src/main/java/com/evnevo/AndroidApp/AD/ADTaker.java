/*
 * Fetches an ad list over HTTP from a configured API and parses the XML reply into ADBean objects.
 * It overrides its base class's hooks for the local storage key, the request URL, the expiry test
 * and the parsing step.
 */
package com.evnevo.AndroidApp.AD;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractHTTPTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ADTaker extends _AbstractHTTPTaker<List<ADBean>> {
	/**************************************************
	 * Utilities 
	 **************************************************/
	final static protected boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;		//是否啟用除錯輸出

	protected String strAPI = null;	//放置自訂API URL的暫存
	protected String strAppId = null;
	/**
	 * Holds the language seen at construction, which isExpired compares against the current one.
	 */
	protected String strCurLang = "";
	
	_AbstractResourceTaker rt;
	
	/**************************************************
	 * Main
	 **************************************************/
	  //********************************************************
	 // HTTP
	//********************************************************
	public ADTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
		super(rt);
		this.strAPI = strAPI;
		this.strAppId = strAppId;
		this.rt = rt;
		strCurLang = rt.getCurrentLang();
	}
	

	/**
	 * 實作RT的獲取本地存放KEY的方法，要注意，這組KEY的值可能來自URL所描述的資源
	 * 且這個KEY值不得和其他Taker的KEY一致，否則容易釀成災難。
	 */
	@Override protected String getDataKeyPrefix() {
		if(ISDEBUG) Log.d(getClass().getName(), "ADKey got: " + ("ADLIST-"+strAppId)+"-"+rt.getCurrentLang());
		// The key includes the app id and the current language, so each language gets its own
		// stored entry. For example, app id "7" and language "en" give "ADLIST-7-en".
		return ("ADLIST-"+strAppId)+"-"+rt.getCurrentLang();
	}

	@Override protected String getHTTPUrl() {
		// Appends the app id, the shared parameters and a fixed lm=static flag to the base API
		// URL.
		String strUrl =  strAPI + "?appid="+strAppId+"&"+rt.getCommonParameter()+"&lm=static";
		if(ISDEBUG) Log.d(getClass().getName(), "AD URL: " + strUrl);
		return  strUrl;
	}

	@Override protected boolean isExpired(Calendar gcDataCreationTime) {
		//到 API 撈資料的時間別比3小時前還久
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// The cutoff is three hours before now, so data created earlier than that counts as stale.
		gcLastModitifyLimited.add(Calendar.HOUR, -(3));
		if(ISDEBUG) Log.d(getClass().getName(), "AD isExpired: "+strCurLang+":"+ rt.getCurrentLang());
		
		//如果語系有變動也更新
		Boolean bnLangExpired = false;
		if(!strCurLang.equals(rt.getCurrentLang()) ) {
			bnLangExpired = true;
			// Storing the new language means a single switch forces only one refresh. Later calls
			// fall back to the age check alone.
			strCurLang =  rt.getCurrentLang();
		}
		
		return (gcDataCreationTime.before(gcLastModitifyLimited) || bnLangExpired)? true: false;
	}

	/**
	 * 原始XML結構:
	 * 	    
	 	  <items>
	   			<item title="..."  href="https://ads.example/" />
	   			...
	   		</items>
	 */
	@Override protected List<ADBean> dataProcess(String strData) throws Exception {
			QuickReaderJDOM dp = new QuickReaderJDOM(strData);
			List<_AbstractSubData> itemList = dp.getItems("items", "item");
			List<ADBean> dataList = new ArrayList<ADBean>();
			
			// Each item becomes one ADBean, in the order the reader returns them.
			for(_AbstractSubData sd : itemList)
				dataList.add(new ADBean(sd));
			
			if(ISDEBUG) Log.d(getClass().getName(), "AD got "+dataList.size()+" items");
			return dataList;
	}

}
