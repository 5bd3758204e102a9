/*
 * Builds a presenter bean from one element. After the parent parses the common name fields, it
 * copies print names and addresses in three languages plus phone, fax and email as raw tag text.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class PresenterBean extends _AbstractNameBean {
	public String strPrintName_eng, strPrintName_tc, strPrintName_sc, strAddr_eng, strAddr_tc, strAddr_sc, strPhone1,
			strPhone2, strFax, strEmail;
	public String strCountryId;

	public PresenterBean(_AbstractSubData sd) {
		super(sd);

		strPrintName_eng = sd.getTagText("PRINT_NAME.ENG");
		strPrintName_tc = sd.getTagText("PRINT_NAME.TC");
		strPrintName_sc = sd.getTagText("PRINT_NAME.SC");
		strAddr_eng = sd.getTagText("ADDR.ENG");
		strAddr_tc = sd.getTagText("ADDR.TC");
		strAddr_sc = sd.getTagText("ADDR.SC");
		strPhone1 = sd.getTagText("PHONE1");
		strPhone2 = sd.getTagText("PHONE2");
		strFax = sd.getTagText("FAX");
		strEmail = sd.getTagText("EMAIL");

		// The country is kept only as an id, read from the OID attribute of the COUNTRY child
		// rather than from tag text.
		strCountryId = sd.getTagAttribute("COUNTRY", "OID");

	}
}
