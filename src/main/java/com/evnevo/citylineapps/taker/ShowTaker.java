package com.evnevo.citylineapps.taker;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Sql.NotFoundException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads shows within a day window ahead, grouped by show group or venue, and derives date lists
 * and filtered views from the loaded list. Static maps hold one instance per show group id and per
 * venue id. setBaseObject must be called before those instances are made, or they are built with
 * null helpers and a 0-day window. Each query method calls getData and filters the list in its
 * callback.
 */
public class ShowTaker extends _AbstractTaker<List<ShowBean>> implements _InterfaceShowTaker {
	protected static _AbstractResourceTaker _Rt;
	protected static CLAPIUtil _ClTool;
	/**
	 * Day window handed to every instance made by the static factories.
	 */
	protected static int _ShowDays;
	protected static Map<String, ShowTaker> takerListByVenue = new HashMap<String, ShowTaker>();
	protected static Map<String, ShowTaker> takerListByShowGroup = new HashMap<String, ShowTaker>();
	protected CLAPIUtil clTool;
	protected int intShowDays = 6;
	protected String strShowGroupId, strVenueId;

	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	private ShowTaker(_AbstractResourceTaker rt, CLAPIUtil clTool, String strShowGroupId, String strVenueId, int intShowDays) {
		super(rt);
		this.clTool = clTool;
		this.strShowGroupId = strShowGroupId;
		this.strVenueId = strVenueId;
		this.intShowDays = intShowDays;
	}
	
	/**
	 * Stores the shared helpers and day window that the factories use; instances already made keep
	 * their own values.
	 */
	public static void setBaseObject(_AbstractResourceTaker rt, CLAPIUtil clTool, int intShowDays){
		_Rt = rt;
		_ClTool = clTool;
		_ShowDays = intShowDays;
	}

	/**
	 * Returns the same instance for the same show group id, so its loaded data is shared.
	 */
	public static ShowTaker getInstanceByShowGroup(String strShowGroupId){
		ShowTaker st = takerListByShowGroup.get(strShowGroupId);
		if(st==null){
			st = new ShowTaker(_Rt, _ClTool, strShowGroupId, null, _ShowDays);
			takerListByShowGroup.put(strShowGroupId, st);
		}
		return st;
	}
	
	public static ShowTaker getInstanceByVenue(String strVenueId){
		ShowTaker st = takerListByVenue.get(strVenueId);
		if(st==null){
			st = new ShowTaker(_Rt, _ClTool, null, strVenueId,  _ShowDays);
			takerListByVenue.put(strVenueId, st);
		}
		return st;
	}

	@Override
	protected String getDataKeyPrefix() {
		// A null id becomes the text "null", for example "ShowTaker_12_null" for show group 12.
		return "ShowTaker_"+ strShowGroupId + "_"+ strVenueId;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime){
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data older than six hours counts as expired.
		gcLastModitifyLimited.add(Calendar.HOUR, -6);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	public boolean getDateList(final BasicCallBack<List<String>> cb){
		return getData(new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<String> dateList = new ArrayList<String>();
				if(showList != null && showList.size()>0){
					// Find out date list
					for(ShowBean sb: showList){
						// Formats as yyyy-MM-dd, so the later sort orders the strings by date, for
						// example "2023-01-09" before "2023-01-10".
						String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
						if(!dateList.contains(strDateStr)){
							dateList.add(strDateStr);
						}
					}
					Collections.sort(dateList);
				}
				// An empty or null list gives an empty date list, not a failure.
				cb.recivedData(dateList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}

		});
	}

	@Override
	public boolean getDataByVenueDate(final BasicCallBack<List<ShowBean>> cb, final String strTargetDate, final String strVenueId, final String strShowGroupId){
		return getData(new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if(showList != null && showList.size()>0){
					for(ShowBean sb: showList){
						// Each null filter matches all shows; the date is compared as a yyyy-MM-dd
						// string.
						if(strVenueId!=null && !strVenueId.equals(sb.strVenueId))continue;
						if(strShowGroupId!=null && !strShowGroupId.equals(sb.strShowGroupId))continue;
						String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
						if(strTargetDate!=null && !strTargetDate.equals(strDateStr))continue;
						timingList.add(sb);
					}
				}
				cb.recivedData(timingList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}

		});
	}

	public boolean getDataByShowId(final BasicCallBack<ShowBean> cb, final String strShowId){
		return getData(new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if(showList != null && showList.size()>0){
					for(ShowBean sb: showList){
						// Delivers only the first match; a null id delivers the first show in the
						// list.
						if(strShowId!=null && !strShowId.equals(sb.strId))continue;
						cb.recivedData(sb);
						return;
					}
				}
				// Reached when nothing matches or the list is empty, so the callback gets a
				// NotFoundException.
				cb.onFail(new NotFoundException("Not found"));
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}

		});
	}
	
	
	@Override
	public boolean getData(final BasicCallBack<List<ShowBean>> cb, String strShowGroupId,
			String strVenueId) {
		// With exactly one id, the call goes to the shared instance for that id. With both ids or
		// neither, a new instance is built from this one's helpers and window and is not kept. The
		// method returns false in every case.
		if(strShowGroupId != null && strVenueId == null){
			getInstanceByShowGroup(strShowGroupId).getData(cb);
		}else if(strShowGroupId == null && strVenueId != null){
			getInstanceByVenue(strVenueId).getData(cb);
		}else{
			new ShowTaker(rt,clTool, strShowGroupId, strVenueId, intShowDays).getData(cb);
		}
		return false;
	}

	@Override
	protected List<ShowBean> loadingData() throws Exception{
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		// The window runs from now to now plus intShowDays days, both passed to the API as dates.
		dtTargetDate.add(Calendar.DATE, intShowDays);
		List<ShowBean> showList = clTool.getShowList(strShowGroupId, null, null, null, strVenueId, new Date(), dtTargetDate.getTime());
		return showList;
	}

	@Override
	public boolean getDateList(
			BasicCallBack<List<ShowBean>> basicCallBack, String strShowGroupId,
			String strVenueId, Date dtStartDate, Date dtEndDate) {
		return false;
	}

}
