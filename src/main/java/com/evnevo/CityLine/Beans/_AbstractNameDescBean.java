package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * Adds ENG, TC and SC descriptions on top of the inherited id, status and names.
 */
public abstract class _AbstractNameDescBean extends _AbstractNameBean {
    public String strDesc_eng, strDesc_tc, strDesc_sc;
    
    public _AbstractNameDescBean(_AbstractSubData sd) {
        super(sd);
        this.strDesc_eng=sd.getTagText("DESC.ENG");
        this.strDesc_tc=sd.getTagText("DESC.TC");
        this.strDesc_sc=sd.getTagText("DESC.SC");
    }


}
