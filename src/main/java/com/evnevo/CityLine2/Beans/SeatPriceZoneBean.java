/*
 * Holds a seat price zone read from XML: its name in three variants, taken from the ENG, TC and SC
 * attributes of the NAME tag, and its COLOR text.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SeatPriceZoneBean extends _AbstractBaseBean{

    public String strName_eng;
    public String strName_tc;
    public String strName_sc;

    public String strColor;

    public SeatPriceZoneBean(){
        super();
    }

    public SeatPriceZoneBean(_AbstractSubData sd){
        super(sd);

        // price zone data
        strName_eng = sd.getTagAttribute("NAME", "ENG");
        strName_tc = sd.getTagAttribute("NAME", "TC");
        strName_sc = sd.getTagAttribute("NAME", "SC");
        strColor = sd.getTagText("COLOR");
    }
}
