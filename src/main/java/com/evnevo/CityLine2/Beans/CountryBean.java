package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Country data object. refers to MIP xml
 */
public class CountryBean extends _AbstractNameBean {
	public CountryBean(){
		super();
	}
	/**
	 * Adds no fields; everything is read by _AbstractNameBean.
	 */
	public CountryBean (_AbstractSubData sd){
		super(sd);
	}
}
