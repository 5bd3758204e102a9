/*
 * Builds a region bean purely from the inherited name parsing, adding nothing.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class RegionBean extends _AbstractNameBean{
	public RegionBean(_AbstractSubData sd)
	{
		super(sd);
	}
	
}
