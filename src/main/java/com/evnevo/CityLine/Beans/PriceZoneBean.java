/*
 * Builds a price zone from the inherited name parsing plus its raw COLOUR text.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class PriceZoneBean extends _AbstractNameBean {
	public String strColour;
	
	public PriceZoneBean(_AbstractSubData sd)
	{
		super(sd);
		strColour=sd.getTagText("COLOUR");
	}
}
