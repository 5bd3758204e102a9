/*
 * Venue facility record that adds the owning venue's OID and ENG, TC and SC remarks to the
 * inherited name, description and remark fields.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class VenueFacilityBean extends _AbstractNDRBean {
    public String strVenueId;
    public String strRemarks_eng, strRemarks_tc, strRemarks_sc;

    public VenueFacilityBean(_AbstractSubData sd) {
        super(sd);
        this.strVenueId=sd.getTagAttribute("VENUE", "OID");
        this.strRemarks_eng=sd.getTagText("REMARKS.ENG");
        this.strRemarks_tc=sd.getTagText("REMARKS.TC");
        this.strRemarks_sc=sd.getTagText("REMARKS.SC");
    }
    
}
