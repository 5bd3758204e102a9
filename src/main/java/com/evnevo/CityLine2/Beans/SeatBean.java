/*
 * Holds one seat parsed from an XML sub-record: its X/Y position, row and column labels, the ids
 * of its seat type, price zone, block type and remark, and its status text. The parsing
 * constructor runs the base-class constructor on the record first, then reads each field by tag
 * name.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SeatBean extends _AbstractBaseBean{
    
    /**
     * These are the codes STATUS text is compared against; strSeatStatus itself is stored as read,
     * so any other text passes through unchanged.
     */
    public static final String SEATSTATUS_OPEN = "OPEN";
    public static final String SEATSTATUS_HOLD = "HOLD";
    public static final String SEATSTATUS_SOLD = "SOLD";
    public static final String SEATSTATUS_RESERVED = "RESVD";

    public int intPointX; // X
    public int intPointY; // Y
    public String strRow; // ROW
    public String strCol; // COL
    public String strSeatTypeId; // SEATTYPE_OID
    public String strPriceZoneId; //PRCZONE_OID
    public String strBlockTypeId; //BLOCKTYPE_OLD
    public String strSeatRemarkId; //SEATRMK_OID
    public String strSeatStatus; // STATUS

    public SeatBean(){
        super();
    }
    
    public SeatBean(_AbstractSubData sd){
        super(sd);

        // get seat data
        // seat attribute
        intPointX = string2int(sd.getTagText("X"), -1);
        // Both coordinates pass -1 as string2int's second argument.
        intPointY = string2int(sd.getTagText("Y"), -1);
        strRow = sd.getTagText("ROW");
        strCol = sd.getTagText("COL");
        strSeatTypeId = sd.getTagText("SEATTYPE_OID");
        strPriceZoneId = sd.getTagText("PRCZONE_OID");
        strBlockTypeId = sd.getTagText("BLOCKTYPE_OLD");
        strSeatRemarkId = sd.getTagText("SEATRMK_OID");
        strSeatStatus = sd.getTagText("STATUS");
    }
}
