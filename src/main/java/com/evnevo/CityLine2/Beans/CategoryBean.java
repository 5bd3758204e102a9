package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Category data. refers to MIP xml
 */
public class CategoryBean extends _AbstractNameDescBean{
	/**
	 * Construct from blank
	 */
	public CategoryBean (){
		// Blank instance; nothing is read from XML.
		super();
	}
	/**
	 * Construct from _AbstractSubData
	 * @param sd _AbstractSubData converted from data file CATEGORY->rows
	 */
	public CategoryBean(_AbstractSubData sd){
		// All fields are read by _AbstractNameDescBean.
		super(sd);
	}
}
