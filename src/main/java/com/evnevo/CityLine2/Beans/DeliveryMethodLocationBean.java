/*
 * Links a delivery method to a country and a delivery region, reading the three ids from one data
 * element.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Delivery method location data object. refers to MIP xml
 */
public class DeliveryMethodLocationBean extends _AbstractBaseBean{
	String strDeliveryMethodOId;
	String strCountryOId;
	String strDeliveryRegionOId;
	
	public DeliveryMethodLocationBean(){
		super();
	}
	public DeliveryMethodLocationBean(_AbstractSubData sd){
		super(sd);
		this.strDeliveryMethodOId = sd.getTagText("DELIVERY_METHOD_OID");
		this.strCountryOId = sd.getTagText("COUNTRY_OID");
		this.strDeliveryRegionOId = sd.getTagText("DELIVERY_REGION_OID");
		// The id joins the three ids with underscores, e.g. M1, HK and R2 give M1_HK_R2; a missing
		// tag appears as the text null.
		this.strId = strDeliveryMethodOId+"_"+strCountryOId+"_"+strDeliveryRegionOId;
		
	}
}
