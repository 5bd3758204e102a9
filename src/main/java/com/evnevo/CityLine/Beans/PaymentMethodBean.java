/*
 * Builds a payment-method bean. The parent parses the common name and description, then the
 * constructor copies the English, TC and SC terms-and-conditions texts.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class PaymentMethodBean extends _AbstractNameDescBean {
	public String strTermsCond_eng;
	public String strTermsCond_tc;
	public String strTermsCond_sc;

	public PaymentMethodBean(_AbstractSubData sd)
	{
		super(sd);

		strTermsCond_eng=sd.getTagText("TERMS_CONDITIONS.ENG");
		strTermsCond_tc=sd.getTagText("TERMS_CONDITIONS.TC");
		strTermsCond_sc=sd.getTagText("TERMS_CONDITIONS.SC");
	}
	
}
