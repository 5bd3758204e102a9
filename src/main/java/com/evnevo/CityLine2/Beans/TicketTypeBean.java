/*
 * Holds a ticket type: terms text in three variants, a ticket code and a nature text, on top of
 * the superclass constructor's handling of the record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class TicketTypeBean extends _AbstractNameDescBean{

    
    public String strTermsCond_eng;
    public String strTermsCond_tc;
    public String strTermsCond_sc;

    public String strTicketCode;
    public String strNature;

    public TicketTypeBean(){
        super();
    }

    public TicketTypeBean(_AbstractSubData sd){
        super(sd);

        // ticket type attribute
        strTermsCond_eng = sd.getTagText("ENG_TERMS");
        strTermsCond_tc = sd.getTagText("TC_TERMS");
        strTermsCond_sc = sd.getTagText("SC_TERMS");

        // ticket type data
        strTicketCode = strCode;
        // strTicketCode, just above, copies the inherited strCode as it stood once super(sd)
        // returned.
        strNature = sd.getTagText("NATURE");
    }
}
