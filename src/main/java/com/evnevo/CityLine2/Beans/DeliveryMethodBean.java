/*
 * Holds one delivery method: the parent bean reads name and description, and this class adds
 * per-language terms, an address flag and two day counts.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Delivery method data. refers to MIP xml
 */
public class DeliveryMethodBean extends _AbstractNameDescBean {
	
	public boolean bnAddressRequired = false;
	/**
	 * -1 marks no value; the data constructor also passes -1 to string2int as the fallback for
	 * both day counts.
	 */
	public int intEffectStartDays = -1;
	public int intEffectDaysBeforeShowday = -1;
	
	public String strTermsCond_eng;
	public String strTermsCond_tc;
	public String strTermsCond_sc;
	
	public DeliveryMethodBean(){
		super();
	}
	
	public DeliveryMethodBean(_AbstractSubData sd){
		super(sd);
		this.strTermsCond_eng = sd.getTagText("ENG_TERMS");
		this.strTermsCond_tc = sd.getTagText("TC_TERMS");
		this.strTermsCond_sc = sd.getTagText("SC_TERMS");
		String strWithTxnAddress = sd.getTagText("ADDRESS_REQ");
		// Only Y or y sets the flag; a missing tag or other text such as YES leaves it false.
		this.bnAddressRequired = (strWithTxnAddress != null)?strWithTxnAddress.toLowerCase().equals("y"):false;
		this.intEffectStartDays = string2int(sd.getTagText("EFFECTIVE_ST_DATE"), -1);
		this.intEffectDaysBeforeShowday = string2int(sd.getTagText("EFFECTIVE_ED_DATE"), -1);
		
	}
	
}
