/*
 * Builds a country bean purely from the inherited name parsing, adding nothing.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class CountryBean extends _AbstractNameBean {
	public CountryBean(_AbstractSubData sd)
	{
		super(sd);
	}
}
