/*
 * Sub-category record that adds the owning category's CODE attribute to the inherited id, status,
 * names and descriptions.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SubCategoryBean extends _AbstractNameDescBean {
    public String strCategoryId;
    
    public SubCategoryBean(_AbstractSubData sd) {
        super(sd);
        this.strCategoryId=sd.getTagAttribute("CATEGORY", "CODE");
    }


}
