/*
 * Holds the status record of one seat: the seat id from SEAT_OID and the block type id from
 * BLOCKTYPE_OID, plus four status code constants.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SeatStatusBean extends _AbstractBaseBean{
    
    /**
     * Same four codes as the SEATSTATUS_ constants in SeatBean.
     */
    public static final String STATUS_OPEN = "OPEN";
    public static final String STATUS_HOLD = "HOLD";
    public static final String STATUS_SOLD = "SOLD";
    public static final String STATUS_RESVD = "RESVD";

    public String strSeatId;
    public String strBlockTypeId; //BLOCKTYPE_OID
    
    public SeatStatusBean(_AbstractSubData sd){
        // seat status data
        strSeatId = sd.getTagText("SEAT_OID");
        strBlockTypeId = sd.getTagText("BLOCKTYPE_OID");
    }
}
