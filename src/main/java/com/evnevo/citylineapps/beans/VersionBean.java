package com.evnevo.citylineapps.beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.text.DecimalFormat;

/**
 * Version record read from the name, code and url tags.
 */
public class VersionBean extends _AbstractBean {

	/**
	 * Shared two-decimal formatter, e.g. 1.5 gives "1.50".
	 */
	public static DecimalFormat df = new DecimalFormat("0.00");
	public String strVersionName;
	public String strVersionCode;
	public int intVersionCode;
	public String strUrl;
	
	/***
	 * Reads version name, code and url; the code is also parsed to int (-1 if invalid).
	 * 
	 * @param qr QuickReader in _AbstractSubData.
	 */
	public VersionBean(_AbstractSubData qr) {
		super(qr);
		strVersionName = qr.getTagText("name");
		strVersionCode = qr.getTagText("code");
		intVersionCode = parseInt(strVersionCode, -1);
		strUrl = qr.getTagText("url");
	}

}
