/*
 * Price record for one price zone and ticket type, read from an XML node, with an amount parsed by
 * CLAPIUtil.priceNf and an optional effective period parsed by CLAPIUtil.parameterSdf.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.Date;

public class TicketPriceBean extends _AbstractBaseBean {
    public String strPriceZone, strTicketType;
    public Date dtEffectiveStartDateTime=new Date(), dtEffectiveEndDateTime=new Date();
    public double ftPriceAmount;
    
    public TicketPriceBean(_AbstractSubData sd) throws ParseException {
        super(sd);
        this.strPriceZone=sd.getTagAttribute("PRCZONE", "OID");
        this.strTicketType=sd.getTagAttribute("TIXTYPE", "OID");
        // The NumberFormat parse result is narrowed to double. A ParseException from the amount or
        // either date ends construction.
        this.ftPriceAmount=CLAPIUtil.priceNf.parse(sd.getTagText("PRCAMOUNT")).doubleValue();
        String strEffectiveStartDateTime=sd.getTagText("EFFECTIVE_START_DATETIME");
        // A missing start sets the start to null, and the end tag is then not read at all.
        if (strEffectiveStartDateTime==null) {
            this.dtEffectiveStartDateTime=null;
        } else {
            this.dtEffectiveStartDateTime=CLAPIUtil.parameterSdf.parse(strEffectiveStartDateTime);
            String strEffectiveEndDateTime=sd.getTagText("EFFECTIVE_END_DATETIME");
            // The end date is read only when a start date exists, and it becomes null when its own
            // tag is missing.
            this.dtEffectiveEndDateTime=strEffectiveEndDateTime==null ? null : CLAPIUtil.parameterSdf.parse(strEffectiveEndDateTime);        
        }
    }    
}
