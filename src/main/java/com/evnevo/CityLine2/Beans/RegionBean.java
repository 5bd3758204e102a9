/*
 * Holds a region with its country id and a sort position read from one data element.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Region object. refers to MIP xml
 */
public class RegionBean extends _AbstractNameBean {
	public String strCountryId;
	int intSeq;
	
	public RegionBean(){
		super();
	}
	
	public RegionBean(_AbstractSubData sd){
		super(sd);
		this.strCountryId = sd.getTagText("COUNTRY_OID");
		
		// A SORTING_SEQ that is missing or not a plain integer, such as 2a, becomes 0.
		String strSeq = sd.getTagText("SORTING_SEQ");
		if(strSeq != null){
			try{
				intSeq = Integer.parseInt(strSeq);
			}catch(Exception e){
				intSeq = 0;
			}
		}else{
			intSeq = 0;
		}
	}
}
