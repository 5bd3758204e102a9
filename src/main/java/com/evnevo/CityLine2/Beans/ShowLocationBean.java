/*
 * Holds where a show group is staged: the group, venue and facility ids plus the seat nature text.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;

public class ShowLocationBean extends _AbstractBaseBean {
   
    public String strShowGroupId;
    public String strVenueId;
    public String strVenueFacilityId;
    public String strSeatNature;
    
    public ShowLocationBean(){
        super();
    }

    public ShowLocationBean(_AbstractSubData sd) throws ParseException{
        super(sd);

        // The group id comes from SHOW_GROUP_OID, with an underscore, whereas ShowBean reads
        // SHOWGROUP_OID.
        strShowGroupId = sd.getTagText("SHOW_GROUP_OID");
        strVenueId = sd.getTagText("VENUE_OID");
        strVenueFacilityId = sd.getTagText("VENUE_FACILITY_OID");
        strSeatNature = sd.getTagText("SEAT_NATURE");
        
    }

}
