/*
 * Describes one house area: its name, its seating nature and an outline of points, with one
 * AreaBean built per POINT element under AREA, in document order.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * House area data. refer to PIP > DatedEventSeatInfo
 */
public class HouseBean extends _AbstractBaseBean {
	/** free seating */
	public static final String NATURE_FREE = "FREE";
	
	/** fixed seat sequence */
	public static final String NATURE_MARK = "MARK";
	
	public ArrayList<HouseBean.AreaBean> arAreaList = new ArrayList<HouseBean.AreaBean>();
	public String strName;
	/**
	 * Expected to hold NATURE_FREE or NATURE_MARK, but the tag text is stored as read, without
	 * checking.
	 */
	public String strNature; //FREE, MARK
	
	public HouseBean(){
		super();
	}
	
	public HouseBean(_AbstractSubData sd){
		super(sd);
		this.strName = sd.getTagText("NAME");
		this.strNature = sd.getTagText("NATURE");
		ArrayList<_AbstractSubData> areaTags = sd.getItems("AREA", "POINT");
		for (_AbstractSubData ssd : areaTags){
			arAreaList.add(new AreaBean(ssd));
		}
	}
	
	public static class AreaBean implements Serializable {
		public int intPointNum;
		public int intPointX;
		public int intPointY;
		
		public AreaBean(_AbstractSubData sd){
			// NUM is read as an attribute while X and Y are child tags; each passes -1 to
			// string2int as fallback.
			this.intPointNum = string2int(sd.getAttribute("NUM"), -1);
			this.intPointX = string2int(sd.getTagText("X"), -1);
			this.intPointY = string2int(sd.getTagText("Y"), -1);
		}
	}
}
