/*
 * Holds a show-group support-info nature: a description and a sequence number parsed from SEQ.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class ShowGroupSupportInfoNatureBean extends _AbstractBaseBean{

    public String strDesc;
    public int intSeq;

    public ShowGroupSupportInfoNatureBean(){
        super();
    }

    public ShowGroupSupportInfoNatureBean(_AbstractSubData sd){
        super(sd);
        String strSeq;
        strDesc = sd.getTagText("DESC");
        strSeq = sd.getTagText("SEQ");

        // A missing tag or any failure to parse SEQ leaves intSeq at 0; for example "5" gives 5
        // and "five" gives 0.
        if(strSeq != null){
            try{
                intSeq = Integer.parseInt(strSeq);
            }catch(Exception e){
                intSeq = 0;
            }
        }else{
            intSeq = 0;
        }
    }
}
