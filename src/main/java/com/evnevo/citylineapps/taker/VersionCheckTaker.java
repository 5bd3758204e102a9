/*
 * Requests the app's version-check response over HTTP and parses the XML body into a VersionBean.
 * ETag use is switched off and isExpired returns true, so stored data is never treated as current.
 * The request URL carries the resource taker's common parameters.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractHTTPTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.citylineapps.ResourceTaker;
import com.evnevo.citylineapps.beans.VersionBean;

import java.util.Calendar;

public class VersionCheckTaker extends _AbstractHTTPTaker<VersionBean> {
	ResourceTaker rat;

	public VersionCheckTaker(ResourceTaker rt) {
		super(rt);
		HTTP_USEETAG = false;
		rat = rt;
	}

	@Override
	protected String getHTTPUrl() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),
					"VersionCheckTaker api: "
							+ "http://citylineapp.example/java/citylineapp/android/vcheckandroid.pgo?"
							+ rt.getCommonParameter() + "&ver="
							+ rt.getApplicationVersion());
		return "http://citylineapp.example/java/citylineapp/android/vcheckandroid.pgo"
				+ "?" + rt.getCommonParameter();
	}

	@Override
	protected VersionBean dataProcess(String strData) throws Exception {
		// Parses the body as XML and lets VersionBean read its fields from the reader.
		QuickReaderJDOM qr = new QuickReaderJDOM(strData);
		VersionBean vb = new VersionBean(qr);
		return vb;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "VERSIONCHECK";
	}

	/**
	 * version check always runs again, so the data is always expired.
	 */
	@Override
	protected boolean isExpired(Calendar gcDataEtagDate) {
		return true;
	}

}
