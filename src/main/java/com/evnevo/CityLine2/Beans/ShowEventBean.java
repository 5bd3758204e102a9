/*
 * Holds a show event read from XML, adding series and presenter ids, a reference link, an external
 * reference code and availability text on top of the superclass constructor's handling of the same
 * record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;

public class ShowEventBean extends _AbstractNDRBean {

    public String strSeriesId; //SERIES_OID
    public String strPresenterId; //PRESENTER_OID
    public String strRefLink; // REF_LINK
    public String strExternalRefCode; // EXTERNAL_REF_CODE

    public String strAvaliable; // AVALIABLE

     public ShowEventBean() {
        super();
    }
    
    public ShowEventBean(_AbstractSubData sd)  throws ParseException {
        super(sd);

        strSeriesId = sd.getTagText("SERIES_OID");
        strPresenterId = sd.getTagText("PRESENTER_OID");
        strRefLink = sd.getTagText("REF_LINK");
        strExternalRefCode = sd.getTagText("EXTERNAL_REF_CODE");

        // Kept as raw text; no conversion to a boolean is made here.
        strAvaliable = sd.getTagText("AVALIABLE");

    }
}
