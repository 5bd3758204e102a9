/*
 * Holds a seat remark read from XML, its DESC and COLOR text, after the base-class constructor has
 * processed the same record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SeatRemarkBean extends _AbstractBaseBean{

    public String strDesc;
    public String strColor;

    public SeatRemarkBean(_AbstractSubData sd){
        super(sd);

        // seat remark data
        strDesc = sd.getTagText("DESC");
        strColor = sd.getTagText("COLOR");
    }
}
