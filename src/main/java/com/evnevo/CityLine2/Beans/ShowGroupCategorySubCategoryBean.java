/*
 * Links a show group to a category and a subcategory by holding the three ids read from
 * SHOWGROUP_OID, CATEGORY_OID and SUBCATEGORY_OID.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class ShowGroupCategorySubCategoryBean extends _AbstractBaseBean{

    public String strShowGroupId;
    public String strCategoryId;
    public String strSubCategoryId;
    
    public ShowGroupCategorySubCategoryBean(){
        super();
    }

    public ShowGroupCategorySubCategoryBean(_AbstractSubData sd){
        super(sd);

        strShowGroupId = sd.getTagText("SHOWGROUP_OID");
        strCategoryId = sd.getTagText("CATEGORY_OID");
        strSubCategoryId = sd.getTagText("SUBCATEGORY_OID");
    }
    
}
