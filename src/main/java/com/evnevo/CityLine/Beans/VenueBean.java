/*
 * Venue record read from an XML node, adding country and region codes, address, URL, opening
 * hours, contact details, coordinates, a picture reference and a sequence number. Region and
 * sequence have fallbacks when absent; every other field is whatever the tag lookup returns.
 * Coordinates stay as strings and are not parsed.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class VenueBean extends _AbstractNDRBean {
    public String strCountryCode, strRegionCode;
    public String strAddr_eng, strAddr_tc, strAddr_sc;
    public String strURL_eng, strURL_tc, strURL_sc;
    public String strOpenHr_eng, strOpenHr_tc, strOpenHr_sc;    
    public String strPhone1, strPhone2, strFax;
    public String strEmail;
    public String strLongitude, strLatitude;
    public String strPic;
    /**
     * Package-private, unlike the other fields; the constructor sets it to 0 whenever SEQ is
     * missing or not an int.
     */
    int intSeq;
    
    public VenueBean(_AbstractSubData sd) {
        super(sd);
        this.strCountryCode=sd.getTagAttribute("COUNTRY", "OID");
        // A missing REGION OID becomes "", so strRegionCode is never null, although strCountryCode
        // can be.
        if (sd.getTagAttribute("REGION","OID")!=null) {
            this.strRegionCode=sd.getTagAttribute("REGION", "OID");
        } else {
            this.strRegionCode="";
        }
        this.strAddr_eng=sd.getTagText("ADDRESS.ENG");
        this.strAddr_tc=sd.getTagText("ADDRESS.TC");
        this.strAddr_sc=sd.getTagText("ADDRESS.SC");
        this.strURL_eng=sd.getTagText("URL.ENG");
        this.strURL_tc=sd.getTagText("URL.TC");
        this.strURL_sc=sd.getTagText("URL.SC");
        this.strOpenHr_eng=sd.getTagText("OPEN_HR.ENG");
        this.strOpenHr_tc=sd.getTagText("OPEN_HR.TC");
        this.strOpenHr_sc=sd.getTagText("OPEN_HR.SC");
        this.strPhone1=sd.getTagText("PHONE1");
        this.strPhone2=sd.getTagText("PHONE2");
        this.strFax=sd.getTagText("FAX");
        this.strEmail=sd.getTagText("EMAIL");
        this.strLongitude=sd.getTagText("LONGITUDE");
        this.strLatitude=sd.getTagText("LATITUDE");
        this.strPic=sd.getTagText("PIC");
        String strSeq=sd.getTagText("SEQ");
        if (strSeq!=null) {
            // For example, "7" gives 7, while "7a" or an out-of-range value throws inside parseInt
            // and falls back to 0.
            try {
                this.intSeq=Integer.parseInt(strSeq);
            } catch(Exception e) {
                this.intSeq=0;
            }
        } else {
            this.intSeq=0;
        }
    }
}
