package com.evnevo.citylineapps.beans;

import com.evnevo.AndroidApp._AbstractDataSet;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;

/***
 * This abstract bean implement Serializable to allow saving bean in files.
 * 
 */
abstract public class _AbstractBean extends _AbstractDataSet implements Serializable {
	/***
	 * Inherit for _AbstractDataSet, no any implementation here.
	 * 
	 * @param qr
	 */
	public _AbstractBean(_AbstractSubData qr) {
	}
	
}
