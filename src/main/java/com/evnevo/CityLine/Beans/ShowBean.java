/*
 * Builds one show from a parsed element. After the parent reads the common name fields, the
 * constructor takes group and series references and parses the show time and sales window. It then
 * copies duration and remark texts, venue codes and seat settings, and collects ticket price ids
 * and per-type ticket limits. A ParseException from any of the three dates aborts construction.
 * The no-argument constructor leaves every date at its creation time and every other field null.
 */
package com.evnevo.CityLine.Beans;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowBean extends _AbstractNameBean
{

	/**
	 * These creation-time defaults survive only in the no-argument constructor. With an element,
	 * the default also survives for dtSalesStartDateTime when SALES_START_DATETIME is absent.
	 */
	public Date dtShowDateTime=new Date();
	public Date dtSalesStartDateTime=new Date();
	public Date dtSalesEndDateTime=new Date();
	public String strShowGroupId;
	public String strShowSeriesId;
	public String strDuration_eng,strDuration_tc,strDuration_sc;
	public String strSpecialRemark_eng,strSpecialRemark_tc,strSpecialRemark_sc;
	public String strVenueId;
	public String strVenueFacilityId;
	public String strSeatNature;
	public String strSeatSelection;
	public List<String> strTicketPriceList;
	public List<TixMaxBean> TicketMaxList;
	public String strSeatPlan;
	public String strAvailable;

	public ShowBean() {
	}

	public ShowBean(_AbstractSubData sd)throws ParseException
	{
		super(sd);

		strShowGroupId=sd.getTagAttribute("SHOW_GROUP", "OID");
		// The series reference comes from the ID attribute, while the group uses OID.
		strShowSeriesId = sd.getTagAttribute("SHOW_SERIES", "ID");
		String strShowDateTime=sd.getTagText("SHOWDATETIME");

		// The show time is parsed with no null check and with showSdf, a different formatter from
		// the parameterSdf used for the sales dates.
		dtShowDateTime=CLAPIUtil.showSdf.parse(strShowDateTime);
		strDuration_eng=sd.getTagText("DURATION.ENG");
		strDuration_tc=sd.getTagText("DURATION.TC");
		strDuration_sc=sd.getTagText("DURATION.SC");

		String strSalesStartDateTime=sd.getTagText("SALES_START_DATETIME");
		if(_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), String.valueOf(strSalesStartDateTime));
		// Without a start tag, dtSalesStartDateTime keeps the moment this bean was created.
		if(strSalesStartDateTime!=null)
		dtSalesStartDateTime=CLAPIUtil.parameterSdf.parse(strSalesStartDateTime);

		String strSalesEndDateTime=sd.getTagText("SALES_END_DATETIME");
		// Without an end tag, sales end at show time. The same Date object is then shared, so
		// mutating one changes the other.
		if(strSalesEndDateTime!=null)
		dtSalesEndDateTime=CLAPIUtil.parameterSdf.parse(strSalesEndDateTime);
		else
		dtSalesEndDateTime=dtShowDateTime;
		

		strSpecialRemark_eng=sd.getTagText("SPECIAL_REMARK.ENG");
		strSpecialRemark_tc=sd.getTagText("SPECIAL_REMARK.TC");
		strSpecialRemark_sc=sd.getTagText("SPECIAL_REMARK.SC");

		// Venue and facility are referenced by their CODE attribute, unlike the OID references
		// used for group and prices.
		strVenueId=sd.getTagAttribute("VENUE", "CODE");
		strVenueFacilityId=sd.getTagAttribute("VENUE_FACILITY", "CODE");
		
		strSeatNature=sd.getTagText("SEAT_NATURE");
		strSeatSelection=sd.getTagText("SEAT_SELECTION");
		
		List<_AbstractSubData> ticketPriceTagList=sd.getItems("TIXPRICE_LIST","TIXPRICE");
		// Always created, so it is empty rather than null when TIXPRICE_LIST is absent, and the
		// same holds for TicketMaxList.
		strTicketPriceList=new ArrayList<String>();
		if(ticketPriceTagList!=null)
			for(_AbstractSubData ticketPriceTag:ticketPriceTagList)
			{
				String strTixPrice=ticketPriceTag.getAttribute("OID");
				strTicketPriceList.add(strTixPrice);
			}
		List<_AbstractSubData> ticketMaxTagList=sd.getItems("TIXMAX_LIST","TIXMAX");
		TicketMaxList=new ArrayList<TixMaxBean>();
		if(ticketMaxTagList!=null)
			for(_AbstractSubData sdc:ticketMaxTagList)
			{
				TixMaxBean tixmaxBean=new TixMaxBean();
				String strType=sdc.getTagText("TYPE");
				tixmaxBean.strType=strType;
				// 1 is passed as string2int's fallback for MAX, unlike the -1 used for the day
				// counts in DeliveryMethodBean.
				tixmaxBean.intMax=CLAPIUtil.string2int(sdc.getTagText("MAX"),1);
				TicketMaxList.add(tixmaxBean);
			}
		strSeatPlan=sd.getTagText("SEAT_PLAN");
	
		strAvailable=sd.getTagText("AVAILABLE");

		
	}
}
