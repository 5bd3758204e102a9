/*
 * Holds a payment method: the parent bean supplies name and description, and the constructor adds
 * terms text from the ENG_TERMS, TC_TERMS and SC_TERMS tags.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Payment method data. refers to MIP xml
 */
public class PaymentMethodBean extends _AbstractNameDescBean{
	
	public String strTermsCond_eng;
	public String strTermsCond_tc;
	public String strTermsCond_sc;
	
	public PaymentMethodBean(){
		super();
	}
	
	public PaymentMethodBean(_AbstractSubData sd){
		super(sd);
		this.strTermsCond_eng = sd.getTagText("ENG_TERMS");
		this.strTermsCond_tc = sd.getTagText("TC_TERMS");
		this.strTermsCond_sc = sd.getTagText("SC_TERMS");
	}
}
