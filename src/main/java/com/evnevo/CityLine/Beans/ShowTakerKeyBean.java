/*
 * Key that identifies a show-taker entry by show group id and venue id. The optional start and end
 * dates are carried as data but play no part in equality or hashing, so keys that differ only in
 * dates match the same map entry.
 */
package com.evnevo.CityLine.Beans;

import java.util.Date;

public class ShowTakerKeyBean {
    public String strShowGroupId, strVenueId;
    public Date dtStartDate,dtEndDate;
    
    /**
     * Without dates both fields stay null.
     */
    public ShowTakerKeyBean(String strShowGroupId, String strVenueId) {
        this.strShowGroupId=strShowGroupId;
        this.strVenueId=strVenueId;
        this.dtStartDate=null;
        this.dtEndDate=null;
    }
    
    public ShowTakerKeyBean(String strShowGroupId, String strVenueId, Date dtStartDate, Date dtEndDate) {
        this.strShowGroupId=strShowGroupId;
        this.strVenueId=strVenueId;
        this.dtStartDate=dtStartDate;
        this.dtEndDate=dtEndDate;
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null group id into "null", and append does the same for a null
        // venue id, so hashing never throws. For example, ("A","B") hashes "AB". Equal keys always
        // build the same string, which keeps this consistent with equals.
        return ((new StringBuilder(String.valueOf(strShowGroupId))).append(strVenueId)).toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result=false;
        if (obj instanceof ShowTakerKeyBean) {
            ShowTakerKeyBean other=(ShowTakerKeyBean)obj;
            // Each id matches when both are the same reference, including both null, or when they
            // are equal by String.equals.
            if ((strShowGroupId==other.strShowGroupId || (strShowGroupId!=null && strShowGroupId.equals(other.strShowGroupId))) &&
                (strVenueId==other.strVenueId || (strVenueId!=null && strVenueId.equals(other.strVenueId)))) {
                result=true;
            }            
        }
        return result;
    }
}
