/*
 * Holds a delivery region with its country id and a sort position read from one data element.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Delivery region data object. refers to MIP xml
 */
public class DeliveryRegionBean extends _AbstractNameBean {
	public String strCountryId;
	int intSeq;
	
	public DeliveryRegionBean (){
		super();
	}
	
	public DeliveryRegionBean (_AbstractSubData sd){
		super(sd);
		this.strCountryId = sd.getTagText("COUNTRY_OID");
		
		// A missing or non-numeric SORTING_SEQ, such as " 3" with a space, gives 0.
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
