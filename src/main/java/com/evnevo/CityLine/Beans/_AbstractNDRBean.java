/*
 * Adds ENG, TC and SC remark text to the name-and-description base, for use by subclasses such as
 * venues and facilities.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public abstract class _AbstractNDRBean extends _AbstractNameDescBean {
    public String strRemark_eng, strRemark_tc, strRemark_sc;
    
    public _AbstractNDRBean(_AbstractSubData sd) {
        super(sd);
        this.strRemark_eng=sd.getTagText("REMARK.ENG");
        this.strRemark_tc=sd.getTagText("REMARK.TC");
        this.strRemark_sc=sd.getTagText("REMARK.SC");
    }
}
