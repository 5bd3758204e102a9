/*
 * Holds a show group read from XML: its show event id, reference link and availability text, on
 * top of the superclass constructor's handling of the same record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;

public class ShowGroupBean extends _AbstractNDRBean{

    public String strShowEventOId; //SHOWEVENT_OID
    public String strRefLink; // REF_LINK

    public String strAvaliable; // AVALIABLE

    public ShowGroupBean(){
        super();
    }
    
    public ShowGroupBean(_AbstractSubData sd)  throws ParseException {
        super(sd);

        strShowEventOId = sd.getTagText("SHOWEVENT_OID");
        strRefLink = sd.getTagText("REF_LINK");
        strAvaliable = sd.getTagText("AVALIABLE");

    }

}
