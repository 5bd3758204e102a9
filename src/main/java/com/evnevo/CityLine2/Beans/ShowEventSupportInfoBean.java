/*
 * Holds one piece of supporting information for a show event: the event id, the id of its nature,
 * info text in three variants, and an attached file's content and extension, each copied from its
 * own tag.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class ShowEventSupportInfoBean extends _AbstractBaseBean{
    
    public String strShowEventId;
    public String strShowEventSupportInfoNatureId;



    public String strInfo_eng;
    public String strInfo_tc;
    public String strInfo_sc;

    public String strFileContent;
    public String strFileExtension;

    public ShowEventSupportInfoBean(){
        super();
    }

    public ShowEventSupportInfoBean(_AbstractSubData sd){
        super(sd);
        
        strShowEventSupportInfoNatureId = sd.getTagText("SHOW_EVENT_SUPPORT_INFO_NATURE_OID");
        strShowEventId = sd.getTagText("SHOWEVENT_OID");
        strInfo_eng = sd.getTagText("ENG_INFO");
        strInfo_tc = sd.getTagText("TC_INFO");
        strInfo_sc = sd.getTagText("SC_INFO");
        // File content and extension are stored exactly as the tag text; nothing here decodes
        // them.
        strFileContent = sd.getTagText("FILE_CONTENT");
        strFileExtension = sd.getTagText("FILE_EXTENSION");
    }
}
