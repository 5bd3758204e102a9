/*
 * Adds the three language variants of a remark, read from ENG_REMARK, TC_REMARK and SC_REMARK, on
 * top of the name and description fields.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class _AbstractNDRBean extends _AbstractNameDescBean {
	public String strRemark_eng;
	public String strRemark_tc;
	public String strRemark_sc;
	
	public _AbstractNDRBean() {
	}

	public _AbstractNDRBean(_AbstractSubData xmlSD) {
		super(xmlSD);
		strRemark_eng = xmlSD.getTagText("ENG_REMARK");
		strRemark_tc = xmlSD.getTagText("TC_REMARK");
		strRemark_sc = xmlSD.getTagText("SC_REMARK");		
	}
}
