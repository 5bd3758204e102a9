/*
 * Holds a presenter's contact record: the parent bean supplies the names, and the constructor adds
 * per-language print names and addresses, two phone numbers, fax and e-mail, each copied from its
 * tag's text.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Base around CityLine 2.0
 * Presenter data. refers to MIP xml
 */
public class PresenterBean extends _AbstractNameBean {
	public String strPrintName_eng;
	public String strPrintName_tc;
	public String strPrintName_sc;
	public String strAddr_eng;
	public String strAddr_tc;
	public String strAddr_sc;
	/**
	 * Phone, fax and e-mail are kept as raw tag text; no format is checked.
	 */
	public String strPhone1;
	public String strPhone2;
	public String strFax;
	public String strEMail;
	
	public PresenterBean(){
		super();
	}
	
	public PresenterBean(_AbstractSubData sd){
		super(sd);
		this.strPrintName_eng = sd.getTagText("ENG_PRINTNAME");
		this.strPrintName_tc = sd.getTagText("TC_PRINTNAME");
		this.strPrintName_sc = sd.getTagText("SC_PRINTNAME");
		this.strAddr_eng = sd.getTagText("ENG_ADDRESS");
		this.strAddr_tc = sd.getTagText("TC_ADDRESS");
		this.strAddr_sc = sd.getTagText("SC_ADDRESS");
		this.strPhone1 = sd.getTagText("PHONE1");
		this.strPhone2 = sd.getTagText("PHONE2");
		this.strFax = sd.getTagText("FAX");
		this.strEMail = sd.getTagText("EMAIL");
	}
}
