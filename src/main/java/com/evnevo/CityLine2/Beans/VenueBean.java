/*
 * Builds a venue record from one parsed XML element, adding country and region codes, addresses,
 * URLs and opening hours in three language variants, contact details, coordinates, a picture and a
 * sort sequence. These sit on top of the names, descriptions and remarks that the superclass
 * constructors read from the same element.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class VenueBean extends _AbstractNDRBean {
	public String strCountryCode;
	public String strRegionCode;
	public String strAddr_eng;
	public String strAddr_tc;
	public String strAddr_sc;	
	public String strURL_eng;
	public String strURL_tc;
	public String strURL_sc;	
	public String strOpenHr_eng;
	public String strOpenHr_tc;
	public String strOpenHr_sc;	
	public String strPhone1;
	public String strPhone2;
	public String strFax;
	public String strEmail;
	public String strLongitude;
	public String strLatitude;
	public String strPic;
	
	public int intSeq;
	
	public VenueBean() {
		
	}

	public VenueBean(_AbstractSubData sd) {
		super(sd);
		
		strCountryCode = sd.getTagText("COUNTRY_OID"); 
		// A missing REGION_OID becomes an empty string rather than null; the other tags here are
		// stored exactly as getTagText returns them.
		if (sd.getTagText("REGION_OID") != null) {
			strRegionCode = sd.getTagText("REGION_OID");
		}
		else {
			strRegionCode = "";
		}
		
		strAddr_eng = sd.getTagText("ENG_ADDRESS");
		strAddr_tc = sd.getTagText("TC_ADDRESS");
		strAddr_sc = sd.getTagText("SC_ADDRESS");
		
		strURL_eng = sd.getTagText("ENG_URL");
		strURL_tc = sd.getTagText("TC_URL");
		strURL_sc = sd.getTagText("SC_URL");

		strOpenHr_eng = sd.getTagText("ENG_OPEN_HR");
		strOpenHr_tc = sd.getTagText("TC_OPEN_HR");
		strOpenHr_sc = sd.getTagText("SC_OPEN_HR");
		
		strPhone1 = sd.getTagText("PHONE1");
		strPhone2 = sd.getTagText("PHONE2");
		strFax = sd.getTagText("FAX");
		
		strEmail = sd.getTagText("EMAIL");
		
		strLongitude = sd.getTagText("LONGITUDE");
		strLatitude = sd.getTagText("LATITUDE");
		
		strPic = sd.getTagText("PIC");

		// A missing or unparsable SEQ yields 0, so "12" gives 12 while "12a" or no tag at all
		// gives 0.
		String strSeq = sd.getTagText("SEQ");
		if (strSeq != null) {
			try {
				intSeq = Integer.parseInt(strSeq);
			} catch (Exception e) {
				intSeq = 0;
			}
		}
		else {
			intSeq = 0;
		}
	}

}
