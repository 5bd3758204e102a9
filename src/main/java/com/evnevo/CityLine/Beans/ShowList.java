/*
 * Holds a list of shows plus a version string, and merges a full list with a delta by id, using
 * the statuses ADD, DELETE and anything else as an update. Unlike the show-group merge, updated
 * entries replace the full entry in place.
 */
package com.evnevo.CityLine.Beans;

import java.util.ArrayList;
import java.util.List;

public class ShowList extends ArrayList<ShowBean> {
    public String strVersionNo;
    
    public static ShowList merge(ShowList full, ShowList delta) {
        ShowList result = new ShowList();
        ShowList newItem = new ShowList();
        ShowList udtItem = new ShowList();
        List<String> newItemId = new ArrayList<String>();
        List<String> udtItemId = new ArrayList<String>();
        List<String> delItemId = new ArrayList<String>();
        // Status matching uses case-sensitive equals, so a status such as "add" is treated as an
        // update.
        for (ShowBean bean : delta) {
            if (bean.strStatus!=null && bean.strStatus.equals(_AbstractBaseBean.STATUS_DELETE)) {
                delItemId.add(bean.strId);
            } else
            if (bean.strStatus!=null && bean.strStatus.equals(_AbstractBaseBean.STATUS_ADD)) {
                newItem.add(bean);
                newItemId.add(bean.strId);
            } else {
                udtItem.add(bean);
                udtItemId.add(bean.strId);
            }            
        }
        for (ShowBean bean : full) {
            // An updated id takes the first delta entry with that id, at the full entry's
            // position. For example, full [A,B,C] with delta [B update, C DELETE, D ADD] gives [A,
            // B update, D].
            if (udtItemId.contains(bean.strId)) {
                result.add(udtItem.get(udtItemId.indexOf(bean.strId)));
            } else
            if (!udtItemId.contains(bean.strId) && !newItemId.contains(bean.strId) && !delItemId.contains(bean.strId)) {
                result.add(bean);
            }
        }
        result.addAll(newItem);
        return result;
    }
    
}
