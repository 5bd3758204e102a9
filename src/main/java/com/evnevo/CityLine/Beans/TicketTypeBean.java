/*
 * Ticket type record that adds a ticket code and terms and conditions in ENG, TC and SC to the
 * inherited name and description fields.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class TicketTypeBean extends _AbstractNameDescBean {
    public String strTicketCode, strTermsCond_eng, strTermsCond_tc, strTermsCond_sc;
  
    public TicketTypeBean(_AbstractSubData sd) {
        super(sd);
        this.strTicketCode=sd.getTagText("CODE");
        this.strTermsCond_eng=sd.getTagText("TERMS_CONDITIONS.ENG");
        this.strTermsCond_tc=sd.getTagText("TERMS_CONDITIONS.TC");
        this.strTermsCond_sc=sd.getTagText("TERMS_CONDITIONS.SC");
    }

}
