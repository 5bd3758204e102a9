/*
 * Adds a code and names in three language variants to the base bean. The OID attribute is stored
 * both in strOId and in the inherited strId.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class _AbstractNameBean extends _AbstractBaseBean {
	public String strCode;
	public String strOId;
	public String strName_eng;
	public String strName_tc;
	public String strName_sc;
	
	public _AbstractNameBean() {
	}

	public _AbstractNameBean(_AbstractSubData xmlSD) {
		super(xmlSD);
		strCode = xmlSD.getAttribute("CODE");
		strOId = xmlSD.getAttribute("OID");
		strName_eng = xmlSD.getTagText("ENG_NAME");
		strName_tc = xmlSD.getTagText("TC_NAME");
		strName_sc = xmlSD.getTagText("SC_NAME");
	}
}
