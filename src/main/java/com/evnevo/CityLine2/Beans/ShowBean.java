/*
 * Holds one show performance read from XML: its group, location, venue and facility ids, seat plan
 * text, performance time, seat-selection flag and a maximum count from MAX. The no-argument
 * constructor fills in defaults for the three non-string fields.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.Date;

public class ShowBean extends _AbstractBaseBean {

    public Date dtShowDateTime; // ../SHOW_DATE
    public boolean bnSeatSelection; // ../SEAT_SELECTION
    public int intMaxTransaction; // ../MAX
    
    public String strShowGroupId;
    public String strShowLocationId;
    public String strVenueId;
    public String strVenueFacilityId;
    public String strSeatPlan; // ../SEAT_PLAN

    public ShowBean(){
        super();
        // Defaults are now, no seat selection, and -1 for the maximum.
        dtShowDateTime = new Date();
        bnSeatSelection = false;
        intMaxTransaction = -1;

    }
    
    public ShowBean(_AbstractSubData sd)  throws ParseException {
        super(sd);

        strShowGroupId = sd.getTagText("SHOWGROUP_OID");
        strShowLocationId = sd.getTagText("SHOWLOCATION_OID");
        strVenueId = sd.getTagText("VENUE_OID");
        strVenueFacilityId = sd.getTagText("VENUE_FACILITY_OID");
        strSeatPlan = sd.getTagText("SEAT_PLAN");

        String strShowDateTime = sd.getTagText("SHOW_DATE");
        // Parsed with showSdf rather than the parameterSdf used for other dates, and without a
        // null check; an unparseable date throws ParseException out of the constructor.
        dtShowDateTime = CLAPIUtil2.showSdf.parse(strShowDateTime);
        
        String strSeatSelection = sd.getTagText("SEAT_SELECTION");
        // True only when the text lower-cases to y; a missing tag gives false.
        bnSeatSelection = strSeatSelection!=null?strSeatSelection.toLowerCase().equals("y"):false;
        
        intMaxTransaction = string2int(sd.getTagText("MAX"), -1);

    }
}
