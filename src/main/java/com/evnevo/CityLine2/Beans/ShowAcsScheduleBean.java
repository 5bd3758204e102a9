/*
 * Holds a sales-and-viewing schedule for one show: its show id, sales window, viewing window and
 * availability text. Dates are parsed with CLAPIUtil2.parameterSdf, and a tag that is present but
 * unparseable makes the constructor throw ParseException.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.Date;

public class ShowAcsScheduleBean extends _AbstractBaseBean{

    public Date dtSalesStartDateTime;
    public Date dtSalesEndDateTime;

    public Date dtViewStartDateTime;
    public Date dtViewEndDateTime;

    public String strShowId;
    public String strSalesChannelId;
    public String strAvaliable;

    public ShowAcsScheduleBean(_AbstractSubData sd) throws ParseException{
        super(sd);

        // These defaults apply when a tag is absent: start times become the moment of construction
        // and end times stay null. For example, a record with only SALE_END_DATE yields a sales
        // window from now until that date and a view window from now with no end.
        dtSalesStartDateTime = new Date();
        dtSalesEndDateTime = null;
        dtViewStartDateTime = new Date();
        dtViewEndDateTime = null;

        strShowId = sd.getTagText("SHOW_OID");

        String strSalesStartDateTime = sd.getTagText("SALE_ST_DATE");
        if(strSalesStartDateTime != null){
            dtSalesStartDateTime = CLAPIUtil2.parameterSdf.parse(strSalesStartDateTime);
        }

        String strSalesEndDateTime = sd.getTagText("SALE_END_DATE");
        if(strSalesEndDateTime != null){
            dtSalesEndDateTime = CLAPIUtil2.parameterSdf.parse(strSalesEndDateTime);
        }

        String strViewStartDateTime = sd.getTagText("VIEW_ST_DATE");
        if(strViewStartDateTime != null){
            dtViewStartDateTime = CLAPIUtil2.parameterSdf.parse(strViewStartDateTime);
        }

        String strViewEndDateTime = sd.getTagText("VIEW_END_DATE");
        if(strViewEndDateTime != null){
            dtViewEndDateTime = CLAPIUtil2.parameterSdf.parse(strViewEndDateTime);
        }

        strAvaliable = sd.getTagText("AVALIABLE");

    }
}
