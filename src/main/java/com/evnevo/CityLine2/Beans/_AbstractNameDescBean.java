/*
 * Adds descriptions in three language variants, read from ENG_DESC, TC_DESC and SC_DESC, after the
 * superclass constructors have filled the id, status and name fields.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class _AbstractNameDescBean extends _AbstractNameBean {
	public String strDesc_eng;
	public String strDesc_tc;
	public String strDesc_sc;
	
	public _AbstractNameDescBean() {
	}

	public _AbstractNameDescBean(_AbstractSubData xmlSD) {
		super(xmlSD);
		strDesc_eng = xmlSD.getTagText("ENG_DESC");
		strDesc_tc = xmlSD.getTagText("TC_DESC");
		strDesc_sc = xmlSD.getTagText("SC_DESC");
	}
}
