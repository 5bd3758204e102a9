/*
 * Loads lists of shows for a show group and/or venue, keeps them in an on-disk cache, and filters
 * them for callers. Each public query builds a ShowTakerKeyBean and calls the inherited getData.
 * It wraps the caller's callback so that unavailable, mismatched and past shows are dropped before
 * the list is passed on. loadingData supplies the list for a key: first from getCurrentData, then
 * from the disk cache, and otherwise from clTool.getShowList. Each result is written back under
 * three keys sharing the stem from getDataKeyPrefix. The constructor prunes old cache files before
 * creating the serializer.
 */
package com.evnevo.citylineapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowTakerKeyBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowTaker3 extends
		_AbstractKeyTaker<List<ShowBean>, ShowTakerKeyBean> implements
		_InterfaceShowTaker {

	static protected Map<String, ShowTaker> takerListByVenue = new HashMap<String, ShowTaker>();
	static protected Map<String, ShowTaker> takerListByShowGroup = new HashMap<String, ShowTaker>();

	static protected CLAPIUtil _ClTool;
	static protected _AbstractResourceTaker _Rt;
	static protected int _ShowDays = 0;

	/**
	 * Shared day-only format; getDateList and getDataByVenueDate compare show dates as yyyy-MM-dd
	 * text made by it, so changing the pattern changes which shows match a target date.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Age limit in hours: getCacheObject and isExpired both treat anything older than now minus 6
	 * hours as stale.
	 */
	protected static final int MAXCACHEHOUR = 6;

	protected Map mpKey;
	protected CLAPIUtil clTool;
	protected File fleSDPath;
	protected File fleCachePath;
	protected SerializableObjectTools objTools;

	/**
	 * Number of days added to the end-of-day time computed in loadingData; it starts at the value
	 * of MAXCACHEHOUR, 6.
	 */
	protected int intShowDays = MAXCACHEHOUR;
	/**
	 * Time of the last load by this instance; loadingData takes it as the last-call date when data
	 * comes from getCurrentData and sets it after every save.
	 */
	protected Date dtCalled = null;
	/**
	 * When true, getData and getDataByVenueDate drop shows whose sales start time is not yet in
	 * the past.
	 */
	protected boolean bnNotAllowBeforeSaleDate = true;

	/**
	 * fleCachePath must be set before clearOutdatedContent runs, since that method lists this
	 * directory; the serializer then reads and writes .obj entries in the same directory.
	 */
	public ShowTaker3(_AbstractResourceTaker rt, CLAPIUtil clTool,
			String strCachePath) {
		super(rt);

		this.clTool = clTool;

		fleSDPath = rt.getDataDir(strCachePath);
		// Joins the two paths with exactly one slash: data dir /d with either shows or /shows
		// gives /d/shows.
		fleCachePath = new File(fleSDPath.getAbsolutePath()
				+ (strCachePath.startsWith("/") ? "" : "/") + strCachePath);

		if (_Rt.ISDEBUG)
			Log.d(this.getClass().getName(),
					"fleCachePath: " + fleCachePath.getAbsoluteFile());
		if (!fleCachePath.exists())
			fleCachePath.mkdirs();
		clearOutdatedContent();
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath()
				+ "/", ".obj");
	}

	/**
	 * Builds the key stem from the optional ids only. For example, group 12 and venue 7 give
	 * ShowTaker__sg_12_vi_7, and with both ids null the stem is just ShowTaker_. The key's dates
	 * play no part.
	 */
	protected String getDataKeyPrefix(ShowTakerKeyBean objKey) {
		String strKey = "ShowTaker_";
		if (objKey.strShowGroupId != null)
			strKey += "_sg_" + objKey.strShowGroupId;
		if (objKey.strVenueId != null)
			strKey += "_vi_" + objKey.strVenueId;
		return strKey;
	}

	/**
	 * Reads the time of the load that last wrote this key, stored under the _LASTMOD suffix.
	 */
	public Date getCacheDate(ShowTakerKeyBean objKey)
			throws ClassNotFoundException {
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix(objKey)
				+ "_LASTMOD");
	}

	/**
	 * Reads the time the list was first fetched from the API, stored under _ETAG; loadingData
	 * carries it forward unchanged on cache hits.
	 */
	public Date getCacheStartDate(ShowTakerKeyBean objKey)
			throws ClassNotFoundException {
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix(objKey)
				+ "_ETAG");
	}

	/**
	 * Returns the cached list only if its fetch time is within the last MAXCACHEHOUR hours. For
	 * example, at 14:00 a list fetched at 07:30 falls before the 08:00 cutoff and gives null, as
	 * does a missing fetch time.
	 */
	public List<ShowBean> getCacheObject(ShowTakerKeyBean objKey)
			throws ClassNotFoundException {
		List<ShowBean> list = null;
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		dtTargetDate.add(GregorianCalendar.HOUR, -MAXCACHEHOUR);

		Date dtCacheStartDate = getCacheStartDate(objKey);
		if (dtCacheStartDate != null) {
			if (dtCacheStartDate.before(dtTargetDate.getTime())) {
				if (_Rt.ISDEBUG)
					Log.d(this.getClass().getName(),
							"dtCacheStartDate before dtTargetDate.");
			} else
				list = (List<ShowBean>) objTools
						.getObjectQuiet(getDataKeyPrefix(objKey) + "_DATA");
		}
		return list;
	}

	/**
	 * Writes the list and both timestamps under one stem. If memory runs out, all three entries
	 * are overwritten with null, so a later getCacheObject finds no fetch time and returns null.
	 * The error is then handed to the resource taker.
	 */
	public void setCacheObject(List<ShowBean> showList, Date dtCallTime,
			Date dtCacheStartDate, ShowTakerKeyBean objKey)
			throws ClassCastException, IOException {
		try {
			if (_Rt.ISDEBUG)
				Log.d(this.getClass().getName(), "Writing cache object.");
			objTools.saveObject(showList, getDataKeyPrefix(objKey) + "_DATA");
			objTools.saveObject(dtCallTime, getDataKeyPrefix(objKey)
					+ "_LASTMOD");
			objTools.saveObject(dtCacheStartDate, getDataKeyPrefix(objKey)
					+ "_ETAG");
		}
		catch (OutOfMemoryError oome) {
			if (_Rt.ISDEBUG)
				Log.d(this.getClass().getName(),
						"Writing cache object fail, cache drop", oome);
			objTools.saveObject(null, getDataKeyPrefix(objKey) + "_DATA");
			objTools.saveObject(null, getDataKeyPrefix(objKey) + "_LASTMOD");
			objTools.saveObject(null, getDataKeyPrefix(objKey) + "_ETAG");
			rt.handleOutOfMemoryError(oome);
		}
	}

	/**
	 * True when the creation time lies more than MAXCACHEHOUR hours before now; the comparison is
	 * made once for the log and again for the return value.
	 */
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(GregorianCalendar.HOUR, -MAXCACHEHOUR);
		if (gcDataCreationTime.before(gcLastModitifyLimited)) {
			if (_Rt.ISDEBUG)
				Log.d(this.getClass().getName(), "isExpired: true");
		} else {
			if (_Rt.ISDEBUG)
				Log.d(this.getClass().getName(), "isExpired: false");
		}
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	/**
	 * Loads by group, venue and date range, then keeps shows that match the venue and group, are
	 * not marked N and start after now; sales start time is not checked here.
	 */
	@Override
	public boolean getDateList(final BasicCallBack<List<ShowBean>> cb,
			final String strShowGroupId, final String strVenueId,
			Date dtStartDate, Date dtEndDate) {
		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId,
				dtStartDate, dtEndDate);
		return getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<String> dateList = new ArrayList<String>();
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if (showList != null && showList.size() > 0) {
					for (ShowBean sb : showList) {
						String strDateStr = ShowTaker3.DATEFORMAT
								.format(sb.dtShowDateTime);
						Date dtShowDateTime = sb.dtShowDateTime;
						if (strVenueId != null
								&& !strVenueId.equals(sb.strVenueId))
							continue;
						if (sb.strAvailable != null
								&& sb.strAvailable.equals("N"))
							continue;
						if (strShowGroupId != null
								&& !strShowGroupId.equals(sb.strShowGroupId))
							continue;
						// only shows still to come
						if (!sb.dtShowDateTime.after(new Date())) {
							continue;
						}
						if (!dateList.contains(strDateStr))
							dateList.add(strDateStr);
						timingList.add(sb);
					}
				}
				// An empty list, not null, is passed on when nothing matches or the load gave
				// null.
				cb.recivedData(timingList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});
	}

	/**
	 * Loads by group and venue with no date range. It filters like getDateList but also drops
	 * shows whose sales have not started while bnNotAllowBeforeSaleDate is set.
	 */
	@Override
	public boolean getData(final BasicCallBack<List<ShowBean>> cb,
			final String strShowGroupId, final String strVenueId) {
		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId);
		return getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if (showList != null && showList.size() > 0) {
					for (ShowBean sb : showList) {
						if (sb.strAvailable != null
								&& sb.strAvailable.equals("N"))
							continue;
						if (strShowGroupId != null
								&& !strShowGroupId.equals(sb.strShowGroupId))
							continue;
						if (strVenueId != null
								&& !strVenueId.equals(sb.strVenueId))
							continue;
						// only shows still to come
						if (!sb.dtShowDateTime.after(new Date())) {
							continue;
						}

						// have sales started?
						if (bnNotAllowBeforeSaleDate) {
							// A sales start equal to the current instant also counts as not
							// started, since before() is strict.
							if (!sb.dtSalesStartDateTime.before(new Date()))
								continue;
						}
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

	/**
	 * Turns a yyyy-MM-dd target date into a window from 00:00 to 23:59 for the key. Only shows
	 * whose formatted date equals the target are kept.
	 */
	@Override
	public boolean getDataByVenueDate(final BasicCallBack<List<ShowBean>> cb,
			final String strTargetDate, final String strVenueId,
			final String strShowGroupId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dtNow = new Date();
		GregorianCalendar gcStartDateTime = new GregorianCalendar();
		GregorianCalendar gcEndDateTime = new GregorianCalendar();
		// If parsing fails, including for a null string, the exception is swallowed and both
		// calendars keep the current time, so the window runs from now to 23:59 today.
		try {
			Date dtTargetDate = sdf.parse(strTargetDate);
			// always grab from beginning of date, if the show data alraedy
			// passed starTime, it will be filtered later.
			gcStartDateTime.setTime(dtTargetDate);
			gcStartDateTime.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gcStartDateTime.set(GregorianCalendar.MINUTE, 0);
			gcStartDateTime.set(GregorianCalendar.SECOND, 0);
			gcStartDateTime.set(GregorianCalendar.MILLISECOND, 0);

			gcEndDateTime.setTime(dtTargetDate);
		} catch (Exception ex) {
		}
		// Set outside the try so a failed parse still gets an end of day.
		gcEndDateTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
		gcEndDateTime.set(GregorianCalendar.MINUTE, 59);
		gcEndDateTime.set(GregorianCalendar.SECOND, 0);
		gcEndDateTime.set(GregorianCalendar.MILLISECOND, 0);

		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId,
				gcStartDateTime.getTime(), gcEndDateTime.getTime());
		return getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if (showList != null && showList.size() > 0) {
					for (ShowBean sb : showList) {
						if (sb.strAvailable != null
								&& sb.strAvailable.equals("N"))
							continue;
						if (strVenueId != null
								&& !strVenueId.equals(sb.strVenueId))
							continue;
						if (strShowGroupId != null
								&& !strShowGroupId.equals(sb.strShowGroupId))
							continue;

						// A null strTargetDate accepts every date in the check below.
						String strDateStr = ShowTaker3.DATEFORMAT
								.format(sb.dtShowDateTime);

						if (!sb.dtShowDateTime.after(new Date())) {
							continue;
						}

						// have sales started?
						if (bnNotAllowBeforeSaleDate) {
							if (!sb.dtSalesStartDateTime.before(new Date()))
								continue;
						}

						// date matched?
						if (strTargetDate == null
								|| strTargetDate.equals(strDateStr))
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

	/**
	 * If the list came from getCurrentData, no fetch time is known here, so the API is called
	 * again. Reaching the API also happens when neither in-memory nor disk data exists, or when
	 * either stored timestamp is missing.
	 */
	@Override
	protected List<ShowBean> loadingData(ShowTakerKeyBean stkb) throws Exception {
		Date dtLastCallDate = dtCalled;
		Date dtCallStartDate = null;

		List<ShowBean> result = getCurrentData(stkb);
		if (result == null) {
			result = getCacheObject(stkb);
			if (result != null) {
				dtCallStartDate = getCacheStartDate(stkb);
				dtLastCallDate = getCacheDate(stkb);
			}
		}
		Date dtNow = null;
		if (result == null || dtLastCallDate == null || dtCallStartDate == null) {
			dtNow = new Date();
			dtCallStartDate = dtNow;
			GregorianCalendar dtTargetDate = new GregorianCalendar();
			GregorianCalendar dtStartDate = new GregorianCalendar();
			GregorianCalendar dtEndDate = new GregorianCalendar();

			// start date filter
			if (stkb.dtStartDate != null) {
				dtTargetDate.setTime(stkb.dtStartDate);
				if (dtTargetDate.getTime().after(dtStartDate.getTime())) {
					dtStartDate = (GregorianCalendar) dtTargetDate.clone();
				}
			}
			// setup the end date
			dtEndDate.setTime(dtStartDate.getTime());
			dtEndDate.set(GregorianCalendar.HOUR_OF_DAY, 23);
			dtEndDate.set(GregorianCalendar.MINUTE, 59);
			dtEndDate.set(GregorianCalendar.SECOND, 0);
			dtEndDate.set(GregorianCalendar.MILLISECOND, 0);

			// end date filter
			dtEndDate.add(GregorianCalendar.DATE, intShowDays);
			if (stkb.dtEndDate != null) {
				dtTargetDate.setTime(stkb.dtEndDate);
				if (dtTargetDate.getTime().before(dtEndDate.getTime())) {

				}
			}
			// The API request is narrowed only by show group and venue; every other argument is
			// null.
			result = clTool.getShowList(stkb.strShowGroupId, null, null, null,
					stkb.strVenueId, null, null);
		} else {
			dtNow = new Date();
			GregorianCalendar dtTargetDate = new GregorianCalendar();
			dtTargetDate.add(GregorianCalendar.DATE, intShowDays);
		}

		System.gc();
		// Every path rewrites the cache. A fresh fetch stores now as both times, while a cache hit
		// keeps its original fetch time, so the entry still expires MAXCACHEHOUR hours after the
		// fetch.
		setCacheObject(result, dtNow, dtCallStartDate, stkb);
		dtCalled = dtNow;
		return result;
	}

	/**
	 * Deletes ShowTaker_ files last modified before the cutoff and sums the sizes of the remaining
	 * files against a limit of 1024*2000 = 2,048,000 bytes. The total starts at the limit, so the
	 * first pass runs whenever the directory has files. Each further pass moves the cutoff back by
	 * intDayLeft more days, while the total stays at or above the limit and intDayLeft is above
	 * zero.
	 */
	public void clearOutdatedContent() {
		final int intMaxFileSize = 1024 * 2000;
		Calendar dtOutdate = Calendar.getInstance();

		int intDayLeft = 1;
		long intTotalFileSize = 0;
		File[] fleTmpFiles = fleCachePath.listFiles();
		if (fleTmpFiles != null && fleTmpFiles.length > 0) {
			intTotalFileSize = intMaxFileSize;
			// remove older cache files while over the max file size
			for (; intTotalFileSize >= intMaxFileSize && intDayLeft > 0; intDayLeft--) {
				intTotalFileSize = 0;
				dtOutdate.add(GregorianCalendar.DAY_OF_MONTH, intDayLeft * -1);
				fleTmpFiles = fleCachePath.listFiles();
				for (int i = 0; i < fleTmpFiles.length; i++) {
					File fleTmpFile = fleTmpFiles[i];
					if (fleTmpFile.lastModified() < dtOutdate.getTime()
							.getTime()
							&& fleTmpFile.getName().startsWith("ShowTaker_")) {

						try {
							if (_Rt.ISDEBUG)
								Log.d(this.getClass().getName(),
										"Removing file: "
												+ fleTmpFile.getName());
							fleTmpFile.delete();
						} catch (Exception ex) {
						}
						continue;
					}
					// Only files kept this pass count; files without the ShowTaker_ prefix are
					// counted but never deleted.
					intTotalFileSize += fleTmpFile.length();
				}

				if (intTotalFileSize >= intMaxFileSize) {
					if (_Rt.ISDEBUG)
						Log.d(this.getClass().getName(),
								"Still over file size ("
										+ intTotalFileSize
										+ ") limit, try to remove more");
				}
			}
		}
		// Integer division prints whole megabytes, so anything under 1 MB shows as 0.
		if (_Rt.ISDEBUG)
			Log.d(this.getClass().getName(), "File size using: "
					+ (intTotalFileSize / 1024 / 1024) + "MB for "
					+ (fleCachePath.listFiles() != null ? fleCachePath
							.listFiles().length : 0) + " files");
	}
}
