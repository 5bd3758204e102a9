/*
 * Builds a block from one data element: after the base bean reads its part, names come from the
 * ENG, TC and SC attributes of NAME, plus ACCESSIBILITY text.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Block info. refers to input data
 */
public class BlockBean extends _AbstractBaseBean {
	public String strName_eng;
	public String strName_tc;
	public String strName_sc;
	public String strAccessibility;
	
	public BlockBean(_AbstractSubData sd){
		super(sd);
		strName_eng = sd.getTagAttribute("NAME", "ENG");
		strName_tc = sd.getTagAttribute("NAME", "TC");
		strName_sc = sd.getTagAttribute("NAME", "SC");
		strAccessibility = sd.getTagText("ACCESSIBILITY");
	}
}
