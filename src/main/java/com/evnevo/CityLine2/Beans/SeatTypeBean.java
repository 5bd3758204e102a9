/*
 * Holds a seat type read from XML: names in three variants, four image values for available,
 * on-hold, sold and reserved seats, two numeric limits and a flag. The constructor reads each tag
 * in turn after the base-class constructor has processed the record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SeatTypeBean extends _AbstractBaseBean{

    public String strName_eng;
    public String strName_tc;
    public String strName_sc;

    public String strSeatImageAvaliable;
    public String strSeatImageOnHold;
    public String strSeatImageSold;
    public String strSeatImageReserved;

    public int intMinPerClick;
    public int intAvaliableSeatBetween;

    public boolean bnWholseHouse;

    public SeatTypeBean(_AbstractSubData sd){
        super(sd);

        strName_eng = sd.getTagAttribute("NAME", "ENG");
        strName_tc = sd.getTagAttribute("NAME", "TC");
        strName_sc = sd.getTagAttribute("NAME", "SC");

        strSeatImageAvaliable = sd.getTagText("AVA_IMG");
        strSeatImageOnHold = sd.getTagText("ON_HOLD_IMG");
        strSeatImageSold = sd.getTagText("SOLD_IMG");
        strSeatImageReserved = sd.getTagText("RESD_IMG");

        // MIN_PER_CLICK passes 1 to string2int as its second argument, AVA_SEAT_BTW passes 0.
        intMinPerClick = string2int(sd.getTagText("MIN_PER_CLICK"), 1);
        intAvaliableSeatBetween = string2int(sd.getTagText("AVA_SEAT_BTW"), 0);

        // The flag comes from the ADDRESS_REQ tag and is true only when its lower-cased text
        // equals y, so Y and y give true while yes, N or a missing tag give false.
        String strWholseHouse = sd.getTagText("ADDRESS_REQ");
        bnWholseHouse = strWholseHouse!=null?strWholseHouse.toLowerCase().equals("y"):false;

    }
}
