package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Price zone data. refers to MIP xml
 */
public class PriceZoneBean extends _AbstractNameBean {
	public String strColour;
	
	public PriceZoneBean(){
		super();
	}
	
	public PriceZoneBean(_AbstractSubData sd){
		super(sd);
		// COLOUR is stored as raw text with no format check.
		this.strColour = sd.getTagText("COLOUR");
	}
}
