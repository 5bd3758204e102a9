/*
 * Reads the shared name, description and remark fields, and stores the VENUE_OID tag as the venue
 * id.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class VenueFacilityBean extends _AbstractNDRBean {
	public String strVenueId;

	public VenueFacilityBean() {
		
	}
	
	public VenueFacilityBean(_AbstractSubData xmlSD) {
		super(xmlSD);
		
		strVenueId = xmlSD.getTagText("VENUE_OID");
	}
}
