/*
 * Root of the bean hierarchy. It reads the OID attribute and STATUS text from an XML node and
 * defines the ADD and DELETE status markers. Its generic merge combines a full list with a delta
 * list by id: deletes drop ids, other delta entries count as new, and surviving full entries are
 * followed by the new ones.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class _AbstractBaseBean implements Serializable {
    public static final String STATUS_ADD="ADD";
    public static final String STATUS_DELETE="DELETE";
    public String strId;
    public String strStatus;
    
    /**
     * No-argument constructor that leaves strId and strStatus null.
     */
    public _AbstractBaseBean() {
        
    }
    
    public _AbstractBaseBean(_AbstractSubData sd) {
        this.strId=sd.getAttribute("OID");
        this.strStatus=sd.getTagText("STATUS");
    }
    
    /**
     * Same delta rules as the show-group merge. A null full list yields only the delta's new
     * entries. A null delta throws at the for-each.
     */
    public static List<? extends _AbstractBaseBean> merge(List<? extends _AbstractBaseBean> full, List<? extends _AbstractBaseBean> delta) {
        List<_AbstractBaseBean> result = new ArrayList<_AbstractBaseBean>();
        List<_AbstractBaseBean> newItem = new ArrayList<_AbstractBaseBean>();
        List<_AbstractBaseBean> udtItem = new ArrayList<_AbstractBaseBean>();
        List<String> newItemId = new ArrayList<String>();
        List<String> udtItemId = new ArrayList<String>();
        List<String> delItemId = new ArrayList<String>();
        List<String> extItemId = new ArrayList<String>();
        for (_AbstractBaseBean bean : delta) {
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
        if (full!=null) {
            for (_AbstractBaseBean bean : full) {
                if (udtItemId.contains(bean.strId)) {
                    extItemId.add(bean.strId);
                    result.add(udtItem.get(udtItemId.indexOf(bean.strId)));
                } else
                if (!delItemId.contains(bean.strId) && !newItemId.contains(bean.strId) && !extItemId.contains(bean.strId) && !_AbstractBaseBean.STATUS_DELETE.equals(bean.strStatus)) {
                    extItemId.add(bean.strId);
                    result.add(bean);
                }
            }
        }
        // The result is a new list, and the input lists are not modified.
        result.addAll(newItem);
        return result;
    }
    
    
}
