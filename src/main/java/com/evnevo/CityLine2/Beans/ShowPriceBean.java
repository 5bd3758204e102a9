/*
 * Holds one price entry: the show, location, group, price zone and ticket type ids, an effective
 * date window, a unit price and its currency.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.Date;

public class ShowPriceBean extends _AbstractBaseBean{
    
    /**
     * Starts as the moment the bean is created and is replaced only when EFFECTIVE_START_DATE is
     * present; the end date stays null without its tag. Present but unparseable dates throw
     * ParseException.
     */
    public Date dtSalesStartDateTime = new Date(); // ../EFFECTIVE_START_DATE
    public Date dtSalesEndDateTime; // ../EFFECTIVE_END_DATE

    public String strShowId;
    public String strShowLocationId;
    public String strShowGroupId;
    public String strPriceZoneId;
    public String strTicketTypeId;

    public float ftUnitPrice; // ../UNIT_PRICE
    public String strCurrency; // ../CURRENCY

    public ShowPriceBean(){
        super();
    }

    public ShowPriceBean(_AbstractSubData sd) throws ParseException{
        strShowId = sd.getTagText("SHOW_OID");
        strShowLocationId = sd.getTagText("SHOW_LOCATION_OID");
        strShowGroupId = sd.getTagText("SHOW_GROUP_OID");
        strPriceZoneId = sd.getTagText("PRICE_ZONE_OID");
        strTicketTypeId = sd.getTagText("TICKET_TYPE_OID");

        String strSalesStartDateTime = sd.getTagText("EFFECTIVE_START_DATE");
        if(strSalesStartDateTime != null)
            dtSalesStartDateTime = CLAPIUtil2.parameterSdf.parse(strSalesStartDateTime);
        
        String strSalesEndDateTime = sd.getTagText("EFFECTIVE_END_DATE");
        if(strSalesEndDateTime != null)
            dtSalesEndDateTime = CLAPIUtil2.parameterSdf.parse(strSalesEndDateTime);

        // UNIT_PRICE must be present and numeric: "12.50" gives 12.5f, a missing tag makes
        // Float.parseFloat throw NullPointerException, and other text makes it throw
        // NumberFormatException.
        ftUnitPrice = Float.parseFloat(sd.getTagText("UNIT_PRICE"));
        strCurrency = sd.getTagText("CURRENCY");

    }

}
