/*
 * Holds the id, status and last-update fields that every bean in the hierarchy reads from its XML
 * element. It also merges a full bean list with a delta list according to each delta item's
 * status.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class _AbstractBaseBean implements Serializable {
	
	public static final String STATUS_ADD = "ADD";
	public static final String STATUS_DELETE = "DELETE";
	public static final String STATUS_EDIT = "EDIT";
	
	public String strId;
	public String strStatus;
	public String strLastUpdateDate;
	
	public _AbstractBaseBean() {
	}

	public _AbstractBaseBean(_AbstractSubData sourceSD) {
		strId = sourceSD.getAttribute("OID");
		strStatus = sourceSD.getTagText("STATUS");
		strLastUpdateDate = sourceSD.getTagText("LAST_UPDATE_DATE");		
	}
	
	/**
	 * Returns a list built from delta by the BeanArrayList constructor. To it are added every full
	 * item whose id the delta neither deletes nor adds, each id once, and then the delta's
	 * non-deleted items, keeping the first occurrence per id. For example, full [A, B, C] and
	 * delta [B DELETE, C EDIT, D ADD] append A, then C and D from the delta.
	 */
	public static BeanArrayList<? extends _AbstractBaseBean> merge(BeanArrayList<? extends _AbstractBaseBean> full, BeanArrayList<? extends _AbstractBaseBean> delta) {
		BeanArrayList<_AbstractBaseBean> result = new BeanArrayList<_AbstractBaseBean>(delta);
		
		List<_AbstractBaseBean> newItem = new ArrayList<_AbstractBaseBean>();
		List<String> newItemId = new ArrayList<String>();
		List<String> delItemId = new ArrayList<String>();
		List<String> extItemId = new ArrayList<String>();

		Iterator<? extends _AbstractBaseBean> iterDelta = delta.iterator();
		while (iterDelta.hasNext()) {
			_AbstractBaseBean site = iterDelta.next();
			if (site.strStatus != null && site.strStatus.equals(STATUS_DELETE)) {
				delItemId.add(site.strId);
			}
			else if (site.strStatus != null && (site.strStatus.equals(STATUS_ADD) || site.strStatus.equals(STATUS_EDIT))) {
				if (newItemId.contains(site.strId) == false) {
					newItem.add(site);
					newItemId.add(site.strId);
				}
			}
			else {
				if (newItemId.contains(site.strId) == false) {
					newItem.add(site);
					newItemId.add(site.strId);
				}
			}
		}
		
		// keep items of the full list that the delta neither deletes nor replaces
		Iterator<? extends _AbstractBaseBean> iterFull = full.iterator();
		while (iterFull.hasNext()) {
			_AbstractBaseBean site = iterFull.next();
			if (delItemId.contains(site.strId)==false && newItemId.contains(site.strId) == false && extItemId.contains(site.strId) == false) {
				extItemId.add(site.strId);
				result.add(site);	
			}
		}
		
		result.addAll(newItem);
		return result;
	}
	
	/**
	 * Returns intDefault when strInput is null or not a valid int, because any parse exception is
	 * swallowed.
	 */
	public static int string2int(String strInput, int intDefault) {
		int intResult = intDefault;
		
		try {
			intResult = Integer.parseInt(strInput);
		} catch (Exception e) {
		}
		
		return intResult;
	}
}
