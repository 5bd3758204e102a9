/*
 * Adds ENG, TC and SC names on top of the id and status read by the base bean.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public abstract class _AbstractNameBean extends _AbstractBaseBean {
    /**
     * This field hides the base class's strId; both are set from the same OID attribute by the
     * constructor below.
     */
    public String strId;
    public String strName_eng, strName_tc, strName_sc;
    
    /**
     * The no-argument path leaves all names and both id fields null.
     */
    public _AbstractNameBean() {
        
    }
    
    public _AbstractNameBean(_AbstractSubData sd) {
        super(sd);
        this.strId=sd.getAttribute("OID");
        this.strName_eng=sd.getTagText("NAME.ENG");
        this.strName_tc=sd.getTagText("NAME.TC");
        this.strName_sc=sd.getTagText("NAME.SC");
    }
}
