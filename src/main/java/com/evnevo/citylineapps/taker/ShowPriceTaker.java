/*
 * Loads the ticket price list for one show, keyed by show id, through the shared API helper.
 */
package com.evnevo.citylineapps.taker;

import com.evnevo.AndroidApp._AbstractKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.CLAPIUtil;

import java.util.Calendar;
import java.util.List;

public class ShowPriceTaker extends _AbstractKeyTaker<List<TicketPriceBean>, String> {
	protected CLAPIUtil clTool;
	
	public ShowPriceTaker(_AbstractResourceTaker rt, CLAPIUtil clTool) {
		super(rt);
		this.clTool = clTool;
	}

	@Override
	protected String getDataKeyPrefix(String strShowId) {
		// Each show id gets its own slot, for example "TicketPriceList_42".
		return "TicketPriceList_" + strShowId;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// Returns true for any non-null creation time and false only for null.
		return gcDataCreationTime != null;
	}

	@Override
	protected List<TicketPriceBean> loadingData(String showId) throws Exception {
		// The first argument is always null; only the show id varies.
		return clTool.getTicketPriceList(null, showId);
	}
}
