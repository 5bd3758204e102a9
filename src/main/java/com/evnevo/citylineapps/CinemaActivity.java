/*
 * Shows the schedule of one cinema venue, picked by the venue id in the launching intent, with an
 * optional yyyy-MM-dd date to start on. onCreate builds the views and starts four asynchronous
 * fetches: venue and facility data, show groups, the venue's shows and the ad source. Each of the
 * first three sets a flag in isCalled, and whichever arrives last runs completedDownload.
 * completedDownload derives the bookable dates for the date gallery. Then, on the UI handler,
 * processTargetDateData groups the chosen day's shows by show group and loadScheduleData draws a
 * collapsible header and rows of time buttons for each group. Picking another gallery date repeats
 * those two steps, and tapping a time may show remark or after-midnight dialogs before opening
 * ShowDetailActivity.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.citylineapps.taker.ShowGroupTaker2;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Uses rat, _Handler, _self, showLoading, dismissLoading, showError and hideTabOption, inherited
 * from _Abstract4TabActivity. View work triggered from the fetch callbacks is always routed
 * through _Handler.post.
 */
public class CinemaActivity extends _Abstract4TabActivity {
	public static final String EXTRA_VENUEID = "VENUEID";
	public static final String EXTRA_DATE = "DATE";
	/**
	 * Static, so every instance shares it. onCreate sets its zone to GMT+8, which makes the
	 * yyyy-MM-dd keys in dateList and strTargetDate GMT+8 calendar days. Keys in this form sort
	 * lexically in date order.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats the text of each timing button; onCreate switches it to GMT+8 as well.
	 */
	private static final SimpleDateFormat showSdf = new SimpleDateFormat("HH:mm");
	/**
	 * Gallery label format. onCreate replaces it with a locale-aware instance, or for zh_TW with
	 * one built by rat.
	 */
	private SimpleDateFormat datedaysdf = new SimpleDateFormat("dd/MM(E)");
	/**
	 * Used for both dates in the after-midnight warning.
	 */
	private SimpleDateFormat datedaysdf2 = new SimpleDateFormat("MMM dd (E)");

	/**
	 * Time in the after-midnight warning: 24-hour for zh_TW, 12-hour with the locale's AM/PM
	 * marker otherwise.
	 */
	private SimpleDateFormat showSdf2 = new SimpleDateFormat("hh:mm aaa");

	/**
	 * Fetch slots are indexed 0 venue/misc data, 1 show groups, 2 shows and 3 ad source. isCalling
	 * holds what each getData call returned and is cleared when its data arrives. isCalled is set
	 * on arrival, and completedDownload needs only slots 0 to 2.
	 */
	private boolean[] isCalling = new boolean[4];
	private boolean[] isCalled = new boolean[4];

	TextView txtBackBtn;
	RelativeLayout rldateListRelativeLayout;
	Gallery glyDateList;
	TextView txtCinemaName;
	LinearLayout lytShowGroupList;

	/**
	 * The selected schedule day. onCreate, the gallery listener and completedDownload keep it in
	 * step with strTargetDate.
	 */
	Calendar dtTargetDate = Calendar.getInstance();

	String strVenueId = "";
	/**
	 * Defaults to today. processTargetDateData matches shows against this string.
	 */
	String strTargetDate = CinemaActivity.sdf.format(dtTargetDate.getTime());
	MiscellaneousBean miscBean;

	VenueBean venueBean;

	ShowGroupBean showGroupBean;
	List<ShowBean> showList;
	/**
	 * dateList holds distinct yyyy-MM-dd keys that have a show on sale. displayDateList holds
	 * their gallery labels in the same order, so one gallery position indexes both lists.
	 */
	List<String> dateList;
	List<String> displayDateList;
	List<ShowGroupBean> showGroupList;
	List<VenueBean> venueList;

	Map<String, String> mpAD = new HashMap<String, String>();
	List<ADBean> adItems = new ArrayList<ADBean>();

	/**
	 * Rebuilt by processTargetDateData for strTargetDate: the show groups playing that day, plus
	 * their shows keyed by show group id, each list in time order.
	 */
	List<ShowGroupBean> currentDateShowGroupList;
	Map<String, List<ShowBean>> currentDateShowTimeList;

	private ADView adView;
	/**
	 * Ids of show groups whose timing block should be expanded. loadScheduleData reads it for each
	 * block's initial visibility, and the header click adds or removes the id. Ids are appended on
	 * every rebuild and are not cleared on a date change, so an id can appear more than once.
	 */
	private List<String> openedShowGroupIdList = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebuilt with the app's current locale so day names follow the app language rather than
		// the device default.
		datedaysdf = new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		// These formatters are static, so this changes them for every instance: all later parsing
		// and formatting through them uses GMT+8.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.strVenueId = extras.getString(EXTRA_VENUEID);
			rat.getLogTool().logItem("cinema", this.strVenueId);

			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "get venue id: " + this.strVenueId);

			// An unparseable date is only logged, in debug builds, and the target stays today.
			if (extras.getString(EXTRA_DATE) != null) {
				try {
					this.dtTargetDate.setTime(sdf.parse(extras.getString(EXTRA_DATE)));
					this.strTargetDate = sdf.format(this.dtTargetDate.getTime());
				} catch (ParseException e) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
				}
			}
		}

		// zh_TW gets date formats with custom symbols from rat and a 24-hour clock. Every other
		// language gets a 12-hour clock with the current locale's marker.
		if (rat.getCurrentLang().equals("zh_TW")) {
			datedaysdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E)");
			datedaysdf2 = rat.getSimpleDateFormatLocale2(rat.getCurrentLang(), "MM月dd日 (E)");
			showSdf2 = new SimpleDateFormat("HH:mm");
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Use Custom DateFormatSymbol...");
		} else {
			showSdf2 = new SimpleDateFormat("hh:mm aaa", rat.getCurrentLocale());
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Use Default DateFormatSymbol...");
		}

		// Must come after the language branch, because that branch may replace these instances.
		datedaysdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		datedaysdf2.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showSdf2.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		// The views must exist before initData, because the work its callbacks post writes to
		// them.
		this.buildLayout();
		this.initData();

		rat.getLogTool().logItem("section", "cinemalist");
	}

	protected void buildLayout() {
		this.setContentView(R.layout.cinema);
		this.hideTabOption();

		rat.resizeImageView(this.findViewById(R.id.topBannerLayout), R.drawable.topbanner);

		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		rldateListRelativeLayout = (RelativeLayout) findViewById(R.id.dateListRelativeLayout);
		txtCinemaName = (TextView) findViewById(R.id.textCinemaName);
		lytShowGroupList = (LinearLayout) findViewById(R.id.showgrouplist);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CinemaActivity.this.finish();
			}
		});

		// Opens the map screen for the same venue id.
		findViewById(R.id.butLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent target = new Intent(CinemaActivity.this, CinemaMapActivity.class);
				target.putExtra(EXTRA_VENUEID, strVenueId);
				CinemaActivity.this.startActivity(target);
			}
		});

		adView = (ADView) findViewById(R.id.adView);

		glyDateList = (Gallery) findViewById(R.id.galleryDateList);
		// Gallery positions index dateList. The size check skips the lone placeholder label that
		// completedDownload adds when no date is bookable, because dateList is then empty. A valid
		// pick updates both target fields and redraws the schedule on the handler.
		glyDateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					if (dateList.size() > i) {
						strTargetDate = dateList.get(i);

						dtTargetDate.setTime(sdf.parse(strTargetDate));

						_Handler.post(new Runnable() {

							@Override
							public void run() {
								
								rat.getLogTool().logItem("section", "dccindetaildate");
								processTargetDateData();
								loadScheduleData();

								dismissLoading();
							}
						});
					}

				} catch (ParseException e) {
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Opens a loading dialog, whose cancel finishes the activity, and starts the four fetches. It
	 * returns before any data arrives; the rest of the screen is driven from the callbacks.
	 */
	protected boolean initData() {
		this.showLoading(this.getResources().getString(R.string.loading_win_title), this.getResources().getString(R.string.loading_msg_downloadserver), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				CinemaActivity.this.finish();
			}

		});

		// Venue and facility data. loadCinemaData is posted before the completion check below, so
		// its handler task is queued ahead of the one completedDownload posts. That sets venueBean
		// before loadScheduleData first runs.
		this.isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(MiscellaneousBean result) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "MiscItem got");
				CinemaActivity.this.isCalling[0] = false;
				CinemaActivity.this.isCalled[0] = true;

				CinemaActivity.this.miscBean = result;
				_Handler.post(new Runnable() {

					@Override
					public void run() {
						loadCinemaData();
					}
				});

				// Each of the first three callbacks repeats this check after setting its own flag,
				// so the last one to arrive triggers completedDownload.
				if (CinemaActivity.this.isCalled[0] && CinemaActivity.this.isCalled[1] && CinemaActivity.this.isCalled[2])
					CinemaActivity.this.completedDownload();

			}

			public void onFail(Exception e) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "MiscItem fail", e);

				// Maps the failure type to a message: a timeout or another socket error reads as
				// network timeout, an unresolved host as no network, a refused host connection as
				// server maintenance, and anything else as unknown. HttpHostConnectException is a
				// SocketException subclass, so it must be tested before the general
				// SocketException branch. Dismissing the error finishes the activity.
				String strMessage = CinemaActivity.this.getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);

				CinemaActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						CinemaActivity.this.finish();
					}
				});
			}
		});

		// Show groups for all venues. They are filtered here and matched to this venue's shows
		// later.
		this.isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {
			public void recivedData(ShowGroupList result) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem got");
				CinemaActivity.this.isCalling[1] = false;
				CinemaActivity.this.isCalled[1] = true;

				Date dtNow = new Date();

				List<ShowGroupBean> newList = new ArrayList<ShowGroupBean>();

				for (ShowGroupBean sgb : result) {
					// Keeps a group only while now lies inside its viewing window, with both ends
					// inclusive, and while it is not flagged unavailable. A null strAvailable
					// counts as available, so only the exact value N hides a group.
					if ((sgb.dtViewEndDateTime.after(dtNow) || sgb.dtViewEndDateTime.equals(dtNow)) && (sgb.dtViewStartDateTime.before(dtNow) || sgb.dtViewStartDateTime.equals(dtNow)) && (sgb.strAvailable == null || !sgb.strAvailable.equals("N")))
						newList.add(sgb);
				}

				CinemaActivity.this.showGroupList = newList;
				// The comparator takes the current language, so group order can differ between
				// zh_TW and English.
				Collections.sort(CinemaActivity.this.showGroupList, new ShowGroupTaker2.ShowGoroup2Comparator(rat.getCurrentLang()));

				if (CinemaActivity.this.isCalled[0] && CinemaActivity.this.isCalled[1] && CinemaActivity.this.isCalled[2])
					CinemaActivity.this.completedDownload();
			}

			public void onFail(Exception e) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem fail", e);

				String strMessage = CinemaActivity.this.getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);

				CinemaActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						CinemaActivity.this.finish();
					}
				});
			}
		});

		// Shows for this venue only: strVenueId is passed to the taker along with a null argument.
		this.isCalling[2] = rat.getShowTaker().getData(new BasicCallBack<List<ShowBean>>() {
			public void recivedData(List<ShowBean> result) {
				try {
					CinemaActivity.this.showList = result;

					// The lists are created before isCalled[2] is set. completedDownload only runs
					// after that flag, so it always finds them non-null.
					CinemaActivity.this.dateList = new ArrayList<String>();
					CinemaActivity.this.displayDateList = new ArrayList<String>();

					// Swaps the download message for a processing one while dates are derived. The
					// task posted by completedDownload dismisses it.
					CinemaActivity.this.showLoading(CinemaActivity.this.getResources().getString(R.string.loading_win_title), CinemaActivity.this.getResources().getString(R.string.loading_msg_processing), new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							CinemaActivity.this.finish();
						}

					});

					CinemaActivity.this.isCalling[2] = false;
					CinemaActivity.this.isCalled[2] = true;

					if (CinemaActivity.this.isCalled[0] && CinemaActivity.this.isCalled[1] && CinemaActivity.this.isCalled[2])
						CinemaActivity.this.completedDownload();

				} catch (Exception e) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "ShowGroupItem fail", e);

					// Unlike the onFail handlers, this mapping also treats CLAPIException as
					// server maintenance, and in debug builds shows the exception's own message
					// instead.
					String strMessage = CinemaActivity.this.getResources().getString(R.string.error_unknown);
					if (e instanceof SocketTimeoutException)
						strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
					else if (e instanceof UnknownHostException)
						strMessage = CinemaActivity.this.getResources().getString(R.string.error_no_network);
					else if (e instanceof HttpHostConnectException)
						strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
					else if (e instanceof SocketException)
						strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
					else if (e instanceof CLAPIException) {
						strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG)
							strMessage = e.getMessage();
					}

					CinemaActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							CinemaActivity.this.finish();
						}
					});
				}
			}

			public void onFail(Exception e) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem fail", e);

				String strMessage = CinemaActivity.this.getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);

				CinemaActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						CinemaActivity.this.finish();
					}
				});
			}
		}, null, this.strVenueId);

		// Independent of the schedule: neither outcome touches slots 0 to 2. Both success and
		// failure end in initalAD, so a failed ad lookup only sets mpAD to null and never shows an
		// error dialog.
		isCalling[3] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			public void recivedData(Map<String, String> result) {

				isCalling[3] = false;
				isCalled[3] = true;

				mpAD = result;

				if (isCalled[3])
					initalAD();
			}

			public void onFail(Exception e) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ADSource fail", e);

				String strMessage = CinemaActivity.this.getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException) {
					strMessage = CinemaActivity.this.getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG)
						strMessage = e.getMessage();
				}
				mpAD = null;
				initalAD();
			}
		});

		if (!isCalling[0] && !isCalling[1] && !isCalling[2]) {
			boolean allDone = isCalling[3];
		}
		return true;
	}

	/**
	 * Runs inside the last of the three fetch callbacks to arrive. It first builds dateList,
	 * displayDateList and the target date from the downloaded lists, then posts the view updates
	 * to _Handler.
	 */
	private void completedDownload() {
		if (CinemaActivity.this.showGroupList != null && CinemaActivity.this.showGroupList.size() > 0) {
			for (ShowGroupBean sgb : CinemaActivity.this.showGroupList) {
				String strSBBID = sgb.strId;

				if (CinemaActivity.this.showList != null && CinemaActivity.this.showList.size() > 0) {
					for (ShowBean sb : CinemaActivity.this.showList) {
						String showGroupId = sb.strShowGroupId;

						// Only shows whose group passed the viewing-window filter are counted. A
						// show adds its GMT+8 day only while its sale window strictly contains
						// now, so a show not yet on sale or past its sale end adds nothing, even
						// on a day it plays.
						if (strSBBID.equals(showGroupId)) {
							String strDateStr = CinemaActivity.sdf.format(sb.dtShowDateTime);
							datedaysdf.format(sb.dtShowDateTime);
							Date dtShowStartDate = sb.dtSalesStartDateTime;
							Date dtShowEndDate = sb.dtSalesEndDateTime;
							Date dtnow = new Date();


							if (dtShowStartDate.before(dtnow) && dtShowEndDate.after(dtnow)) {
								if (!CinemaActivity.this.dateList.contains(strDateStr)) {
									CinemaActivity.this.dateList.add(strDateStr);
								}
							}
						}
					}
				}
			}

			// yyyy-MM-dd strings sort in date order, so dateList becomes chronological and gallery
			// position 0 is the earliest bookable day.
			Collections.sort(CinemaActivity.this.dateList);

			// convert date format for display
			for (String strDateList : CinemaActivity.this.dateList) {
				try {
					Date dtDisplayDate = CinemaActivity.sdf.parse(strDateList);
					String strDisplayDate = CinemaActivity.this.datedaysdf.format(dtDisplayDate);
					// The contains check keeps each label once, in the same order as dateList.
					if (!CinemaActivity.this.displayDateList.contains(strDisplayDate)) {
						CinemaActivity.this.displayDateList.add(strDisplayDate);
					}
				} catch (ParseException e) {
				}

			}

			// If the requested or default day has nothing on sale, the earliest bookable day
			// becomes the target. For example, with dateList holding two later days and today
			// absent, the first of those two is chosen. With an empty dateList the target is left
			// unchanged.
			if (!CinemaActivity.this.dateList.contains(CinemaActivity.this.strTargetDate) && CinemaActivity.this.dateList.size() > 0) {
				CinemaActivity.this.strTargetDate = CinemaActivity.this.dateList.get(0);

				try {
					CinemaActivity.this.dtTargetDate.setTime(CinemaActivity.sdf.parse(CinemaActivity.this.strTargetDate));
				} catch (ParseException e) {
				}
			}

			System.gc();
		}

		_Handler.post(new Runnable() {

			@Override
			public void run() {

				// With no bookable day, the gallery still gets one label, today's date. dateList
				// stays empty in that case, and the gallery listener's size check allows for it.
				if (displayDateList.size() < 1) {
					String strDisplayDate = datedaysdf.format(new Date());
					displayDateList.add(strDisplayDate);
				}

				ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(CinemaActivity.this, R.layout.moviedetaildateitem, R.id.textDate, CinemaActivity.this.displayDateList);
				CinemaActivity.this.glyDateList.setAdapter(dateAdapter);

				// processTargetDateData must run before loadScheduleData, which draws the lists it
				// builds.
				processTargetDateData();

				loadScheduleData();

				// The date bar appears only now, once the gallery has an adapter.
				rldateListRelativeLayout.setVisibility(View.VISIBLE);

				dismissLoading();
			}
		});
	}

	/**
	 * Returns without touching the current-date lists when either source list is null or empty.
	 * They then keep their previous value, which is null before the first successful build, and
	 * loadScheduleData falls back to its "no movie" header.
	 */
	private void processTargetDateData() {

		if (showList == null || showList.size() <= 0 || showGroupList == null || showGroupList.size() <= 0)
			return;

		List<String> showGroupIdList = new ArrayList<String>();
		currentDateShowGroupList = new ArrayList<ShowGroupBean>();
		currentDateShowTimeList = new HashMap<String, List<ShowBean>>();

		for (ShowBean sb : showList) {
			// Each show's GMT+8 calendar day is compared with strTargetDate, and shows on other
			// days are skipped.
			String strDateStr = sdf.format(sb.dtShowDateTime);

			if (!strTargetDate.equals(strDateStr))
				continue;

			// Groups the day's shows by show group id, creating a list the first time a group id
			// is seen.
			List<ShowBean> timingList = currentDateShowTimeList.get(sb.strShowGroupId);
			if (timingList == null) {
				timingList = new ArrayList<ShowBean>();
			}

			timingList.add(sb);
			currentDateShowTimeList.put(sb.strShowGroupId, timingList);

			// ensure the ShowGroup is unique in the current date
			if (!showGroupIdList.contains(sb.strShowGroupId)) {
				// Only the first show of a group that day looks up its ShowGroupBean. A show whose
				// group was filtered out of showGroupList still lands in the timing map, but it
				// gets no header, so loadScheduleData never draws it.
				for (ShowGroupBean sgb : showGroupList) {
					if (sgb.strId.equals(sb.strShowGroupId)) {
						currentDateShowGroupList.add(sgb);
						showGroupIdList.add(sgb.strId);

						// by default open every show group
						openedShowGroupIdList.add(sgb.strId);
						break;
					}
				}
			}

		}

		// The day's groups are ordered with a different comparator from the one applied to
		// showGroupList after download.
		Collections.sort(currentDateShowGroupList, new ShowGroupTaker2.showGoroupComparator());

		// Orders each group's times from earliest to latest with CompareShowTime.
		for (List<ShowBean> timingList : currentDateShowTimeList.values()) {
			Collections.sort(timingList, new CompareShowTime());
		}

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "currentDateShowTimeList size:" + currentDateShowTimeList.size());
	}

	/**
	 * Finds this venue in the misc data. The loop has no break, so with duplicate ids the last
	 * match wins; with no match, venueBean stays null and loadScheduleData draws nothing. A long
	 * name lowers the text size by 3 pixels: over 17 characters in zh_TW, or over 25 in en_US.
	 */
	private void loadCinemaData() {
		List<VenueBean> venueList = miscBean.venueList;

		for (VenueBean vb : venueList) {
			if (vb.strId.equals(strVenueId))
				venueBean = vb;
		}

		if (venueBean != null) {
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), venueBean.strName_eng);
			this.txtCinemaName.setText((rat.getCurrentLang().equals("zh_TW")) ? venueBean.strName_tc : venueBean.strName_eng);

			if (venueBean.strName_tc.length() > 17 && rat.getCurrentLang().equals("zh_TW"))
				txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() - 3.0f);
			if (venueBean.strName_eng.length() > 25 && rat.getCurrentLang().equals("en_US"))
				txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() - 3.0f);
		}
	}

	/**
	 * Rebuilds the schedule container from the current-date lists. Each group gets a header and a
	 * vertical block of timing rows. If there is nothing to show for the day, a single "no movie"
	 * header is drawn instead.
	 */
	private void loadScheduleData() {
		if (venueBean != null) {
			if (showList != null && showList.size() > 0 && currentDateShowGroupList != null && currentDateShowGroupList.size() > 0) {

				lytShowGroupList.removeAllViews();

				for (ShowGroupBean sgb : currentDateShowGroupList) {

					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View showGroupHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);

					final String strShowGroupId = sgb.strId;
					// Because the id is added here, the later visibility check always finds it, so
					// each block starts expanded whenever the schedule is redrawn.
					this.openedShowGroupIdList.add(strShowGroupId);

					final ImageView venueBtn = (ImageView) showGroupHeader.findViewById(R.id.opencinemasch);

					final LinearLayout venueTiming = new LinearLayout(this);
					ImageView imgClassThree = (ImageView) showGroupHeader.findViewById(R.id.imageClassThree);

					venueTiming.setOrientation(LinearLayout.VERTICAL);

					String strRate = sgb.strFilmCategory_eng;

					// Compared as "III".equals(...), so a null category simply hides the icon.
					imgClassThree.setVisibility("III".equals(strRate) ? View.VISIBLE : View.GONE);

					final TextView txtshowGroupName = (TextView) showGroupHeader.findViewById(R.id.cinamaname);
					txtshowGroupName.setText((rat.getCurrentLang().equals("zh_TW")) ? sgb.strName_tc : sgb.strName_eng);

					// A long group name lowers the text size by 3 pixels: over 10 characters in
					// zh_TW, or over 34 in en_US.
					if (sgb.strName_tc.length() > 10 && rat.getCurrentLang().equals("zh_TW"))
						txtshowGroupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtshowGroupName.getTextSize() - 3.0f);
					else if (sgb.strName_eng.length() > 34 && rat.getCurrentLang().equals("en_US"))
						txtshowGroupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtshowGroupName.getTextSize() - 3.0f);
					// Tapping the header toggles its timing block and swaps the expand/close icon,
					// keeping openedShowGroupIdList in step.
					showGroupHeader.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (venueTiming.getVisibility() == View.VISIBLE) {
								openedShowGroupIdList.remove(strShowGroupId);
								venueTiming.setVisibility(View.GONE);
								venueBtn.setImageResource(R.drawable.btn_expand);
							} else {
								openedShowGroupIdList.add(strShowGroupId);
								venueTiming.setVisibility(View.VISIBLE);
								venueBtn.setImageResource(R.drawable.btn_close);
							}
						}
					});
					lytShowGroupList.addView(showGroupHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					int intShowIndex = 0;

					View view = layoutInflater.inflate(R.layout.moviedetailvenueline, null);

					int intViewSize = 0;

					// The row layout decides how many slots a row has: the highest textTiming id
					// found, checked from 7 down to 4, sets the row width. A layout with fewer
					// than four slots is rejected with an exception.
					if (view.findViewById(R.id.textTiming7) != null) {
						intViewSize = 7;
					} else if (view.findViewById(R.id.textTiming6) != null) {
						intViewSize = 6;
					} else if (view.findViewById(R.id.textTiming5) != null) {
						intViewSize = 5;
					} else if (view.findViewById(R.id.textTiming4) != null) {
						intViewSize = 4;
					} else {
						throw new RuntimeException("moviedetailvenueline is invalid");
					}

					TextView[] viewList = getTextViewList(view, intViewSize);

					List<ShowBean> showBeanList = currentDateShowTimeList.get(sgb.strId);
					if (showBeanList != null) {
						for (final ShowBean sb : showBeanList) {
							// The show index modulo the row width picks the slot. Example with a
							// 4-slot row and 9 shows: indexes 0–3 fill row one, 4–7 fill row two,
							// and 8 takes the first slot of row three.
							final TextView curTextView = viewList[intShowIndex % intViewSize];

							curTextView.setBackgroundResource(R.drawable.ticket_green);
							// Button text is the start time in GMT+8, 24-hour HH:mm, whatever the
							// language.
							curTextView.setText(showSdf.format(sb.dtShowDateTime));

							curTextView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									GregorianCalendar gcCal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8:00"));
									java.util.Date dtShowTime = sb.dtShowDateTime;
									gcCal.setTime(dtShowTime);

									boolean bnHvRemark = false;
									String strRemarkMessage = "";

									// Looks up the show's venue facility and stops at the first
									// match. Its remark in the current language counts only if it
									// is non-empty, so languages other than zh_TW and en_US never
									// get a remark.
									for (VenueFacilityBean vfBean : miscBean.venueFacilityList) {
										if (sb.strVenueFacilityId.equals(vfBean.strId)) {
											if (rat.getCurrentLang().equals("zh_TW")) {
												if (vfBean.strRemarks_tc != null && !vfBean.strRemarks_tc.equals("")) {
													bnHvRemark = true;
													strRemarkMessage = vfBean.strRemarks_tc;
												}
											} else if (rat.getCurrentLang().equals("en_US")) {
												if (vfBean.strRemarks_eng != null && !vfBean.strRemarks_eng.equals("")) {
													bnHvRemark = true;
													strRemarkMessage = vfBean.strRemarks_eng;
												}
											}
											break;
										}
									}

									// The hour is read in GMT+8, the zone the show times are
									// displayed in.
									int intHour = gcCal.get(Calendar.HOUR_OF_DAY);

									boolean bnHvMidnightAlert = false;

									// Shows starting from midnight up to 05:59 get the
									// after-midnight warning. For example, a 01:30 start gives
									// hour 1, which is below 6.
									if (intHour < 6) {
										bnHvMidnightAlert = true;
									}

									if (ResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(), "bnHvRemark: " + bnHvRemark);
									}

									// Four outcomes. With both a remark and a midnight warning,
									// the midnight dialog leads to the remark dialog and then to
									// the detail screen. With only one of them, that single dialog
									// comes before the detail screen. With neither, the detail
									// screen opens at once. Cancel in any dialog stops the chain,
									// and the dialogs cannot be dismissed any other way.
									if (bnHvRemark && bnHvMidnightAlert) {
										String strShowDate = datedaysdf2.format(dtShowTime);

										// DISPLAYTIME gets the calendar day before the show, while
										// SHOWDATE gets the show's own day. For a 01:30 show the
										// warning therefore names both the previous day and the
										// show's day.
										GregorianCalendar gcYesterday = new GregorianCalendar();
										gcYesterday.setTime(dtShowTime);
										gcYesterday.add(Calendar.DATE, -1);
										String strShowTime = showSdf2.format(dtShowTime);
										String strWarningMsg = getString(R.string.midnight_msg);
										String strDisplayDate = datedaysdf2.format(gcYesterday.getTime());

										strWarningMsg = strWarningMsg.replaceAll("%%%SHOWDATE%%%", strShowDate).replaceAll("%%%SHOWTIME%%%", strShowTime).replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);

										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
										alertBldr.setMessage(strWarningMsg);
										alertBldr.setCancelable(false);

										final String strR = strRemarkMessage;
										alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
												alertBldr.setMessage(strR);
												alertBldr.setCancelable(false);

												alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														// The detail screen receives the group, show and
														// venue ids, the currently selected day and a FROM
														// marker naming this screen.
														Intent target = new Intent(CinemaActivity.this, ShowDetailActivity.class);
														target.putExtra("SHOWGROUPID", strShowGroupId);
														target.putExtra("SHOWID", sb.strId);
														target.putExtra("VENUEID", sb.strVenueId);
														target.putExtra("DATE", strTargetDate);
														target.putExtra("FROM", "CINEMA");

														CinemaActivity.this.startActivity(target);
													}
												});

												alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});

												AlertDialog alert = alertBldr.create();
												alert.show();
											}
										});

										alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});

										AlertDialog alert = alertBldr.create();
										alert.show();
									} else if (bnHvRemark) {
										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
										alertBldr.setMessage(strRemarkMessage);
										alertBldr.setCancelable(false);

										alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent target = new Intent(CinemaActivity.this, ShowDetailActivity.class);
												target.putExtra("SHOWGROUPID", strShowGroupId);
												target.putExtra("SHOWID", sb.strId);
												target.putExtra("VENUEID", sb.strVenueId);
												target.putExtra("DATE", strTargetDate);
												target.putExtra("FROM", "CINEMA");

												CinemaActivity.this.startActivity(target);
											}
										});

										alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});

										AlertDialog alert = alertBldr.create();
										alert.show();
									} else if (bnHvMidnightAlert) {
										String strShowDate = datedaysdf2.format(dtShowTime);

										GregorianCalendar gcYesterday = new GregorianCalendar();
										gcYesterday.setTime(dtShowTime);
										gcYesterday.add(Calendar.DATE, -1);
										String strShowTime = showSdf2.format(dtShowTime);
										String strWarningMsg = getString(R.string.midnight_msg);
										String strDisplayDate = datedaysdf2.format(gcYesterday.getTime());

										strWarningMsg = strWarningMsg.replaceAll("%%%SHOWDATE%%%", strShowDate).replaceAll("%%%SHOWTIME%%%", strShowTime).replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);

										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
										alertBldr.setMessage(strWarningMsg);
										alertBldr.setCancelable(false);

										alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent target = new Intent(CinemaActivity.this, ShowDetailActivity.class);
												target.putExtra("SHOWGROUPID", strShowGroupId);
												target.putExtra("SHOWID", sb.strId);
												target.putExtra("VENUEID", sb.strVenueId);
												target.putExtra("DATE", strTargetDate);
												target.putExtra("FROM", "CINEMA");

												CinemaActivity.this.startActivity(target);
											}
										});

										alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});

										AlertDialog alert = alertBldr.create();
										alert.show();
									} else {
										Intent target = new Intent(CinemaActivity.this, ShowDetailActivity.class);
										target.putExtra("SHOWGROUPID", strShowGroupId);
										target.putExtra("SHOWID", sb.strId);
										target.putExtra("VENUEID", sb.strVenueId);
										target.putExtra("DATE", strTargetDate);
										target.putExtra("FROM", "CINEMA");

										CinemaActivity.this.startActivity(target);
									}
								}
							});

							// A row is attached when its last slot is filled or the last show has
							// been placed, and a fresh row is inflated for the next times. Unused
							// slots in a final partial row keep the layout's defaults.
							intShowIndex++;
							if (intShowIndex % intViewSize == 0 || showBeanList.size() == intShowIndex) {
								venueTiming.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								view = layoutInflater.inflate(R.layout.moviedetailvenueline, null);
								viewList = getTextViewList(view, intViewSize);
							}
						}
					}

					lytShowGroupList.addView(venueTiming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					// Restores the expanded or collapsed state from openedShowGroupIdList, with
					// the matching icon.
					if (!this.openedShowGroupIdList.contains(strShowGroupId)) {
						venueTiming.setVisibility(View.GONE);
						venueBtn.setImageResource(R.drawable.btn_expand);
					} else {
						venueTiming.setVisibility(View.VISIBLE);
						venueBtn.setImageResource(R.drawable.btn_close);
					}
				}
			} else {
				// Fallback for a day with no shows: one header carrying the "no movie" text, with
				// its expand button hidden.
				lytShowGroupList.removeAllViews();

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View showGroupHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
				final TextView txtshowGroupName = (TextView) showGroupHeader.findViewById(R.id.cinamaname);
				final ImageView venueBtn = (ImageView) showGroupHeader.findViewById(R.id.opencinemasch);

				txtshowGroupName.setText(R.string.no_movie_avaliable);
				venueBtn.setVisibility(View.GONE);
				lytShowGroupList.addView(showGroupHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

	}

	/**
	 * Collects one row's timing slots in order. The first three are always read, so intViewSize
	 * must be at least 3; the only caller passes 4 to 7. A slot id missing from the layout comes
	 * back as null.
	 */
	private TextView[] getTextViewList(View parent, int intViewSize) {
		TextView[] result = new TextView[intViewSize];
		result[0] = (TextView) parent.findViewById(R.id.textTiming1);
		result[1] = (TextView) parent.findViewById(R.id.textTiming2);
		result[2] = (TextView) parent.findViewById(R.id.textTiming3);

		if (intViewSize >= 4)
			result[3] = (TextView) parent.findViewById(R.id.textTiming4);

		if (intViewSize >= 5)
			result[4] = (TextView) parent.findViewById(R.id.textTiming5);

		if (intViewSize >= 6)
			result[5] = (TextView) parent.findViewById(R.id.textTiming6);

		if (intViewSize >= 7)
			result[6] = (TextView) parent.findViewById(R.id.textTiming7);

		return result;
	}

	/**
	 * Sorts shows by start time, earliest first.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {
		@Override
		public int compare(ShowBean arg0, ShowBean arg1) {
			return arg0.dtShowDateTime.compareTo(arg1.dtShowDateTime);
		}
	}

	/**
	 * Reads the ad source from the taker's current data rather than from mpAD, and does nothing
	 * when that is null. The switch is posted to _Handler because it changes the ad view.
	 */
	public void initalAD() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "initalAD..");

		_Handler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				ADSourceTaker adsTaker = rat.getADSourceTaker();
				Map<String, String> mpADS = adsTaker.getCurrentData();
				if (mpADS != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "initalAD: " + mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"));

					adView.switchADSource(_self, mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"));
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases the ad view before the superclass tears the activity down.
		if (this.adView != null)
			this.adView.destroy();

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// startAD is called from both onStart and onResume, and is paused again in onPause.
		if (this.adView != null)
			this.adView.startAD();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.adView != null)
			this.adView.startAD();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.adView != null)
			this.adView.pauseAD();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Frees the ad taker's memory each time the screen stops; the ad view itself is only
		// destroyed in onDestroy.
		rat.getADTaker().freeMemory();
	}
}
