/*
 * Adds the parent category id, read from CATEGORY_OID, to what the superclass constructor takes
 * from the same record.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class SubCategoryBean extends _AbstractNameDescBean{

    String strCategoryOId;

    public SubCategoryBean(){
        super();
    }

    public SubCategoryBean(_AbstractSubData sd){
        super(sd);

        strCategoryOId = sd.getTagText("CATEGORY_OID");

    }
    
}
