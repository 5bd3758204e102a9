/*
 * Declares the three show queries that ShowTaker3 implements; each hands the filtered list to the
 * given callback and returns a boolean.
 */
package com.evnevo.citylineapps.taker;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.CityLine.Beans.ShowBean;

import java.util.Date;
import java.util.List;

public interface _InterfaceShowTaker {
	/**
	 * Narrows the load by an optional start and end date as well as group and venue.
	 */
	public boolean getDateList(
			final BasicCallBack<List<ShowBean>> cb,
			final String strShowGroupId, final String strVenueId,
			Date dtStartDate, Date dtEndDate);

	/**
	 * show group id & venue id is optional
	 */
	public boolean getData(final BasicCallBack<List<ShowBean>> cb,
			final String strShowGroupId, final String strVenueId);

	/**
	 * strTargetDate is expected in yyyy-MM-dd form, the pattern ShowTaker3 parses it with.
	 */
	public boolean getDataByVenueDate(
			final BasicCallBack<List<ShowBean>> cb, final String strTargetDate,
			final String strVenueId, final String strShowGroupId);
}
