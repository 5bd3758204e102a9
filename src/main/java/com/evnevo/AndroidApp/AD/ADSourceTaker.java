/*
 * Fetches an ad-source setting for one app id over HTTP and turns the XML reply into a map with up
 * to two entries. The overrides supply the base taker with what it needs: getDataKeyPrefix names
 * the data per app id and language, getHTTPUrl builds the request, isExpired judges staleness and
 * dataProcess parses the reply. strCurLang is set by the constructor and updated by isExpired, so
 * a language switch makes stored data count as expired once.
 */
package com.evnevo.AndroidApp.AD;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractHTTPTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ADSourceTaker extends _AbstractHTTPTaker<Map<String,String>> {
	public static final String MTEL_ADMODSOURCE = "ADMOB";
	public static final String MTEL_MTELADSOURCE = "MTELAD";
	public static final String MTEL_PIXELADSOURCE = "PIXELAD";
	public static final String MTEL_AMAZESOURCE = "AMAZE";
	public static final String MTEL_NOADSOURCE = "NOAD";

	public static final String MTEL_AD_SOURCE = "ADSOURCE";
	public static final String MTEL_AD_PARAM = "ADPARAM";
	public static final String MTEL_DEFAULTADSOURCE = MTEL_MTELADSOURCE;
	
	protected String strAPI = null;
	protected String strAppId = null;
	protected String strCurLang = "";
	/**
	 * Holds the last adkey that dataProcess read; it stays empty until a reply carrying that tag
	 * is parsed.
	 */
	protected String strCurSource = "";
	
	_AbstractResourceTaker rt;
	
	public ADSourceTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
		super(rt);
		this.strAPI = strAPI;
		this.strAppId = strAppId;
		this.rt = rt;
		this.strCurLang = rt.getCurrentLang();
	}

	@Override
	protected String getDataKeyPrefix() {
		return "ADSOURCEAPI-" + strAppId + "-" + rt.getCurrentLang();
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		Boolean bnLangExpired = false;
		
		gcLastModitifyLimited.add(Calendar.HOUR, -2);
		// A language change since the last check counts as expired, and strCurLang is updated at
		// once, so the next call in the same language judges by age alone.
		if (!strCurLang.equals(rt.getCurrentLang())) {
			bnLangExpired = true;
			strCurLang = rt.getCurrentLang();
		}
		// Example: data created 3 hours ago falls before the 2-hour limit and is stale, while data
		// from 1 hour ago stays fresh unless the language changed.
		return gcDataCreationTime.before(gcLastModitifyLimited) || bnLangExpired;
	}

	@Override
	protected String getHTTPUrl() {
		String strUrl = strAPI + "?appid=" + strAppId + "&" + rt.getCommonParameter();
		if (ISDEBUG) {
			Log.d(getClass().getName(), "ADSource URL: " + strUrl);
		}
		return  strUrl;
	}

	@Override
	protected Map<String,String> dataProcess(String strData) throws Exception {
		Map<String,String> mpReturn = new HashMap<String,String>();
		try {
			QuickReaderJDOM qr = new QuickReaderJDOM(strData);
			if (qr != null) {
				// Each entry is added only when its tag exists, so a well-formed reply without
				// these tags yields an empty map and gets no fallback values.
				if (qr.getTagText("itemsInfo.adkey") != null) {
					mpReturn.put(MTEL_AD_SOURCE, qr.getTagText("itemsInfo.adkey"));
					strCurSource = qr.getTagText("itemsInfo.adkey");
				}
				if (qr.getTagText("itemsInfo.adparam") != null) {
					mpReturn.put(MTEL_AD_PARAM, qr.getTagText("itemsInfo.adparam"));		
				}
			}			
		} catch (Exception ex) {
			if (ISDEBUG) {
				Log.d(getClass().getName(), "ADSource Fail: " + ex.toString());
			}
			// Any exception while reading the reply falls back to the default source, with the app
			// id as the parameter.
			mpReturn.put(MTEL_AD_SOURCE, MTEL_DEFAULTADSOURCE);
			mpReturn.put(MTEL_AD_PARAM, strAppId);
		}
		
		if (ISDEBUG) {
			Log.d(getClass().getName(), "ADSource got Key: " + mpReturn.get(MTEL_AD_SOURCE));
		}
		if (ISDEBUG) {
			Log.d(getClass().getName(), "ADSource got Param: " + mpReturn.get(MTEL_AD_PARAM));
		}
		
		return mpReturn;
	}

}
