/*
 * Holds one piece of supporting information for a show group: group id, nature id, a support info
 * id, info text in three variants, and an attached file's content and extension, each copied from
 * its tag.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class ShowGroupSupportInfoBean extends _AbstractBaseBean{
    
    public String strShowGroupId;
    public String strShowGroupSupportInfoNatureId;
    public String strSupportInfoId;



    public String strInfo_eng;
    public String strInfo_tc;
    public String strInfo_sc;

    public String strFileContent;
    public String strFileExtension;

    public ShowGroupSupportInfoBean(){
        super();
    }

    public ShowGroupSupportInfoBean(_AbstractSubData sd){
        super(sd);

        // The nature id is read from SHOW_GROUP_SUPT_INFO_NATURE_OID, a shorter tag than the
        // SHOW_EVENT_SUPPORT_INFO_NATURE_OID used by the event bean.
        strShowGroupSupportInfoNatureId = sd.getTagText("SHOW_GROUP_SUPT_INFO_NATURE_OID");
        strShowGroupId = sd.getTagText("SHOWGROUP_OID");
        strSupportInfoId = sd.getTagText("SUPPORT_INFO_ID");

        strInfo_eng = sd.getTagText("ENG_INFO");
        strInfo_tc = sd.getTagText("TC_INFO");
        strInfo_sc = sd.getTagText("SC_INFO");
        strFileContent = sd.getTagText("FILE_CONTENT");
        strFileExtension = sd.getTagText("FILE_EXTENSION");
    }
}
