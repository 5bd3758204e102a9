/*
 * Holds a list of show groups plus a version string, and merges a full list with a delta list by
 * id. Delta entries marked DELETE remove ids; every other delta entry counts as new. Surviving
 * full entries keep their order and are followed by the new entries.
 */
package com.evnevo.CityLine.Beans;

import java.util.ArrayList;
import java.util.List;

public class ShowGroupList extends ArrayList<ShowGroupBean> {
    public String strVersionNo;
    
    public static ShowGroupList merge(ShowGroupList full, ShowGroupList delta) {
        ShowGroupList result = new ShowGroupList();
        ShowGroupList newItem = new ShowGroupList();
        ShowGroupList udtItem = new ShowGroupList();
        List<String> newItemId = new ArrayList<String>();
        List<String> udtItemId = new ArrayList<String>();
        List<String> delItemId = new ArrayList<String>();
        List<String> extItemId = new ArrayList<String>();
        
        // A DELETE only records the id. An ADD is always appended, even when its id repeats. An
        // entry with any other status, or none, is taken only if its id is not already among the
        // new ids.
        for (ShowGroupBean bean : delta) {
            if (bean.strStatus!=null && bean.strStatus.equals(_AbstractBaseBean.STATUS_DELETE)) {
                delItemId.add(bean.strId);
            } else
            if (bean.strStatus!=null && bean.strStatus.equals(_AbstractBaseBean.STATUS_ADD)) {
                newItem.add(bean);
                newItemId.add(bean.strId);
            } else {
                if (!newItemId.contains(bean.strId)) {
                    newItem.add(bean);
                    newItemId.add(bean.strId);
                }
            }            
        }
        // Full entries are kept once per id, and only when the delta neither deletes nor replaces
        // them. For example, full [A,B,C] with delta [B, C DELETE] gives [A,B], where B is the
        // delta copy.
        for (ShowGroupBean bean : full) {
            if (!delItemId.contains(bean.strId) && !newItemId.contains(bean.strId) && !extItemId.contains(bean.strId)) {
                extItemId.add(bean.strId);
                result.add(bean);
            }
        }
        // Replaced entries therefore move to the end instead of keeping their original position.
        result.addAll(newItem);
        return result;
    }
    
}
