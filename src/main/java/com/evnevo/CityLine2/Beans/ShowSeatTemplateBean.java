/*
 * Holds the seat template of one show: the template id, code, description, file content and
 * extension, and one HouseBean per HOUSE under HOUSE_LIST. Apart from the show id, every field
 * comes from the first SEAT_TEMPLATE item, not from the outer record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;

public class ShowSeatTemplateBean extends _AbstractBaseBean{
    
    public String strShowId;
    public String strSeatTemplateId;
    public String strCode;
    public String strDesc;
    public String strFileExtension;
    public String strFileContent;
    
    public BeanArrayList<HouseBean> houseList = new BeanArrayList<HouseBean>(); // SEAT_TEMPLATE/HOUSE_LIST/HOUSE
    
    public ShowSeatTemplateBean(){
        super();
    }
    
    public ShowSeatTemplateBean(_AbstractSubData sd){
        super(sd);

        strShowId = sd.getTagText("SHOW_OID");

        // getItems is passed the parent name with an empty child name here, the reverse of the
        // ShowSeatDetailsBean call; the first result is assumed to exist.
        _AbstractSubData stdata = sd.getItems("SEAT_TEMPLATE", "").get(0);

        strSeatTemplateId = stdata.getTagText("SEAT_TEMPLATE_OID");
        strCode = stdata.getTagText("CODE");
        strDesc = stdata.getTagText("DESC");
        strFileExtension = stdata.getTagText("FILE_EXTENSION");
        strFileContent = stdata.getTagText("FILE_CONTENT");
        
        ArrayList<_AbstractSubData> houseDataList = stdata.getItems("HOUSE_LIST", "HOUSE");
        if(houseDataList!=null && houseDataList.size()>0){
            for(_AbstractSubData hd:houseDataList){
                houseList.add(new HouseBean(hd));
            }
        }else{
            return;
        }
        
    }
}
