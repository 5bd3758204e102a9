/*
 * Shows one movie's details and its showtimes, grouped by cinema, for a chosen date and district.
 * onCreate reads the show-group id, an optional target date and a sales window from the Intent,
 * and sets the date formats to GMT+8. buildLayout wires the views, and initData starts four
 * asynchronous fetches: venue and facility data, show groups, shows in the window, and the ad
 * source. Once the first three have all arrived, completedDownload fills the date gallery and
 * renders through processTargetDateData then loadScheduleData. Date or district changes rerun that
 * same pair on _Handler. Tapping a showtime may raise remark or after-midnight dialogs before
 * ShowDetailActivity opens.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
 * Activity state lives in fields shared by the network callbacks and by the Runnables posted to
 * _Handler, so the order in which those callbacks fill them decides what can be rendered.
 */
public class MovieDetailActivity extends _AbstractTabActivity {
	
	/**
	 * Static, so onCreate's setTimeZone call changes it for every instance. It produces the
	 * zero-padded yyyy-MM-dd keys used for dateList and strTargetDate, which sort lexically in
	 * calendar order.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats the HH:mm label on each showtime button (for example 14:05), in GMT+8 once onCreate
	 * has run.
	 */
	private static final SimpleDateFormat showSdf = new SimpleDateFormat("HH:mm");
	/**
	 * Parses the EXTRA_SHOWSTARTDATE and EXTRA_SHOWENDDATE extras, which must match yyyy-MM-dd
	 * HH:mm:ss exactly or they are ignored.
	 */
	private static final SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date gallery label format; onCreate replaces it with a locale-aware instance before any
	 * label is built.
	 */
	private SimpleDateFormat datedaysdf = new SimpleDateFormat("dd/MM(E)");
	/**
	 * Date format for the after-midnight warning; replaced in onCreate, with a custom month-day
	 * pattern when the language is zh_TW.
	 */
	private SimpleDateFormat datedaysdf2 = new SimpleDateFormat("MMM dd (E)");
	/**
	 * Time format for the after-midnight warning; onCreate picks 24-hour for zh_TW and 12-hour
	 * with an AM/PM marker otherwise (01:30 becomes "01:30 AM").
	 */
	private SimpleDateFormat showSdf2 = new SimpleDateFormat("hh:mm aaa");
	public static final String EXTRA_DATE = "DATE";
	public static final String EXTRA_SHOWSTARTDATE = "SHOWSTARTDATE";
	public static final String EXTRA_SHOWENDDATE = "SHOWENDDATE";
	/**
	 * The same object as sdf, so callers building EXTRA_DATE use the pattern and time zone this
	 * activity parses with.
	 */
	public static final SimpleDateFormat EXTRASDF_DATE = sdf;
	public static final String EXTRA_SHOWID = "SHOWID";
	
	/**
	 * Index 0 is venue and facility data, 1 is show groups, 2 is the show and date list, 3 is the
	 * ad source. Slots 0 to 2 of isCalled together gate completedDownload; slot 3 only leads to
	 * initalAD. isCalling holds the boolean each taker call returned, cleared when data arrives.
	 */
	private boolean[] isCalling = new boolean[4];
	private boolean[] isCalled = new boolean[4];
	
	/**
	 * Supplies venueList for the region filter and venueFacilityList for showtime remarks, so
	 * rendering cannot start before it is set.
	 */
	MiscellaneousBean miscBean;
	/**
	 * All show groups; loadMovieData scans it for strShowGroupId.
	 */
	List<ShowGroupBean> showGroupList;
	/**
	 * Every show returned for this movie and sales window; it is kept whole and refiltered by date
	 * and region on each change.
	 */
	List<ShowBean> showList;
	/**
	 * Distinct yyyy-MM-dd keys of shows whose sales window contains the moment of download, sorted
	 * ascending. A gallery position is an index into this list.
	 */
	List<String> dateList;
	/**
	 * Gallery labels kept in the same order as dateList, so position n labels dateList entry n.
	 * When dateList is empty it holds one label for today instead.
	 */
	List<String> displayDateList;
	/**
	 * Venues that show the movie on strTargetDate and pass the district filter, rebuilt by
	 * processTargetDateData.
	 */
	List<VenueBean> currentDateVenueList;
	
	ScrollView scrMain;
	LinearLayout llMain;
	LinearLayout lldistrictListLinearLayout;
	RelativeLayout rldateListRelativeLayout;
	TextView txtBackBtn;
	// movie views
	TextView txtMovieName;
	TextView txtMovieDirector;
	TextView txtMovieCast;
	TextView txtMovieLanguage;
	TextView txtMovieLength;
	TextView txtMovieRate;
	TextView txtMovieDescription;
	ImageView imgMovieThumb;
	ImageView imgClassThree;
	// cinema list view
	LinearLayout lytCinemaList;
	
	// ad view 
    private ADView adView;
	
	/**
	 * Set once the scroll view has been seen at its very bottom. The shown code only ever sets it
	 * to true, so later renders and expansions keep scrolling to the end.
	 */
	public boolean bnIsLast = false;
	Map<String, String> mpAD = new HashMap<String, String>();
	List<ADBean> adItems = new ArrayList<ADBean>();
	/**
	 * Stays empty when the Intent carries no extras, and that empty id is passed on to the show
	 * query and the show-group lookup.
	 */
	String strShowGroupId = "";
	ShowGroupBean showGroupBean;
	
	/**
	 * Starts as today, and is moved to EXTRA_DATE, a gallery pick or the first available date.
	 */
	Calendar dtTargetDate = Calendar.getInstance();
	/**
	 * Formatted when the activity object is built, before onCreate sets GMT+8 on sdf. On the first
	 * instance it therefore uses the device zone, and it is overwritten once a date list is
	 * loaded.
	 */
	String strTargetDate = sdf.format(dtTargetDate.getTime());
	/**
	 * Region codes are "ALL" and "1" to "4", compared with VenueBean.strRegionCode in
	 * processTargetDateData.
	 */
	String strTargetRegion = "ALL"; // Default show All district
	/**
	 * Both window ends default to now and are sent as the sales window bounds in the getDateList
	 * request.
	 */
	Calendar gcShowStartDate = Calendar.getInstance();
	Calendar gcShowEndDate = Calendar.getInstance();
	Gallery glyDateList;
	
	TextView txtDistrictAll;
	TextView txtDistrictHKI;
	TextView txtDistrictKLN;
	TextView txtDistrictNT;
	TextView txtDistrictMacau;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale comes from rat, so day and month names follow the app's chosen language
		// rather than the device's.
		datedaysdf = new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		datedaysdf2 = new SimpleDateFormat("MMM dd (E)", rat.getCurrentLocale());
		// These three formats are static, so this call affects every instance. It must come before
		// the extras below are parsed so they are read as GMT+8.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		sdfdatetime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strShowGroupId = extras.getString(EXTRA_SHOWID);
			rat.getLogTool().logItem("movie", strShowGroupId);
			if (extras.getString(EXTRA_DATE) != null) {
				try {
					// On a ParseException dtTargetDate and strTargetDate keep their earlier
					// values, so an unreadable EXTRA_DATE behaves as if it were absent.
					dtTargetDate.setTime(sdf.parse(extras.getString(EXTRA_DATE)));
					strTargetDate = sdf.format(dtTargetDate.getTime());
				} catch (ParseException e) {
					if (ResourceTaker.ISDEBUG) {
						Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
					}
				}
			}
		}
		if (extras != null && extras.getString(EXTRA_SHOWSTARTDATE) != null) {
			try {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "EXTRA_SHOWSTARTDATE parameter: " + extras.getString(EXTRA_SHOWSTARTDATE));
				}
				// Only the window start is changed here; on a parse failure it stays at now.
				gcShowStartDate.setTime(sdfdatetime.parse(extras.getString(EXTRA_SHOWSTARTDATE)));
			} catch (ParseException e) {
				if (ResourceTaker.ISDEBUG) {
					Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_SHOWSTARTDATE));
				}
			}
		}
		if (extras != null && extras.getString(EXTRA_SHOWENDDATE) != null) {
			try {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "EXTRA_SHOWENDDATE parameter: " + extras.getString(EXTRA_SHOWENDDATE));
				}
				gcShowEndDate.setTime(sdfdatetime.parse(extras.getString(EXTRA_SHOWENDDATE)));
			} catch (ParseException e) {
				if (ResourceTaker.ISDEBUG) {
					Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_SHOWENDDATE));
				}
			}
		}
		// zh_TW gets formats built through rat and a 24-hour clock; any other language gets a
		// 12-hour clock in the current locale.
		if (rat.getCurrentLang().equals("zh_TW")) {
           datedaysdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E)");
           datedaysdf2 = rat.getSimpleDateFormatLocale2(rat.getCurrentLang(), "MM月dd日 (E)");
           showSdf2 = new SimpleDateFormat("HH:mm");
           if (ResourceTaker.ISDEBUG) {
               Log.d(getClass().getName(), "Use Custom DateFormatSymbol...");
           }
		} else {
	       showSdf2 = new SimpleDateFormat("hh:mm aaa", rat.getCurrentLocale());
	       if (ResourceTaker.ISDEBUG) {
               Log.d(getClass().getName(), "Use Default DateFormatSymbol...");
           }
		}
        // Set after the branch because the branch may have replaced these three objects, and a
        // fresh SimpleDateFormat uses the device zone.
        datedaysdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        datedaysdf2.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        showSdf2.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		// Views must exist before initData, because its callbacks and the Runnables they post
		// write into them.
		buildLayout();
		
		// Load Data Start
		initData();
		
        rat.getLogTool().logItem("section", "moviedetail");
	}
	
	protected void buildLayout() {
		// Inflates the movie detail layout; every findViewById below depends on these ids being in
		// it.
		super.setContentView(R.layout.moviedetail);
        hideTabOption();
		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		
		scrMain = (ScrollView) findViewById(R.id.scrollView1);
		llMain = (LinearLayout) findViewById(R.id.llscrollmain);
		//movie info
		txtMovieName = (TextView) findViewById(R.id.textMovieName);
		txtMovieDirector = (TextView) findViewById(R.id.textMovieDirector);
		txtMovieCast = (TextView) findViewById(R.id.textMovieCast);
		txtMovieLanguage = (TextView) findViewById(R.id.textMovieLang);
		txtMovieLength = (TextView) findViewById(R.id.textMovieLength);
		txtMovieRate = (TextView) findViewById(R.id.textMovieRate);
		txtMovieDescription = (TextView) findViewById(R.id.textMovieDescription);
		
		imgClassThree = (ImageView) findViewById(R.id.imageClassThree);
		
		rldateListRelativeLayout = (RelativeLayout) findViewById(R.id.dateListRelativeLayout);
		lldistrictListLinearLayout = (LinearLayout) findViewById(R.id.districtListLinearLayout);
		
		//ad
		adView = (ADView) findViewById(R.id.adView);
		//District Dropdown
		txtDistrictAll = (TextView) findViewById(R.id.district_all);
		// Each district tab does nothing when it is already selected. Otherwise it records the
		// region, moves the border highlight to itself, and posts a rebuild of the venue list and
		// schedule.
		txtDistrictAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentRegion = "ALL";
				
				if(!currentRegion.equals(strTargetRegion)) {
					rat.getLogTool().logItem("section", "dcmovdetaildist");
					strTargetRegion = "ALL";
					txtDistrictAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
					txtDistrictHKI.setBackgroundDrawable(null);
					txtDistrictKLN.setBackgroundDrawable(null);
					txtDistrictNT.setBackgroundDrawable(null);
					txtDistrictMacau.setBackgroundDrawable(null);
					
					// Posted to _Handler so the filtering and view rebuild run there, after the
					// click handler returns.
					_Handler.post(new Runnable() {
						public void run() {
							processTargetDateData();
							loadScheduleData();

							dismissLoading();
						}
					});					
				}				
			}
		});
		
		txtDistrictHKI = (TextView) findViewById(R.id.district_hki);
		// Same flow as the All tab, for region code "1".
		txtDistrictHKI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentRegion = "1";
				
				if(!currentRegion.equals(strTargetRegion)) {
					rat.getLogTool().logItem("section", "dcmovdetaildist");
					strTargetRegion = "1";
					txtDistrictHKI.setBackgroundResource(R.drawable.rounded_rectangle_border);
					txtDistrictAll.setBackgroundDrawable(null);
					txtDistrictKLN.setBackgroundDrawable(null);
					txtDistrictNT.setBackgroundDrawable(null);
					txtDistrictMacau.setBackgroundDrawable(null);
					_Handler.post(new Runnable() {
						public void run() {
							processTargetDateData();
							loadScheduleData();

							dismissLoading();
						}
					});					
				}				
			}
		});
		
		txtDistrictKLN = (TextView) findViewById(R.id.district_kln);
		// Same flow as the All tab, for region code "2".
		txtDistrictKLN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentRegion = "2";
				
				if(!currentRegion.equals(strTargetRegion)) {
					rat.getLogTool().logItem("section", "dcmovdetaildist");
					strTargetRegion = "2";
					txtDistrictKLN.setBackgroundResource(R.drawable.rounded_rectangle_border);
					txtDistrictHKI.setBackgroundDrawable(null);
					txtDistrictAll.setBackgroundDrawable(null);
					txtDistrictNT.setBackgroundDrawable(null);
					txtDistrictMacau.setBackgroundDrawable(null);
					_Handler.post(new Runnable() {
						public void run() {
							processTargetDateData();
							loadScheduleData();

							dismissLoading();
						}
					});					
				}				
			}
		});
		
		txtDistrictNT = (TextView) findViewById(R.id.district_nt);
		// Same flow as the All tab, for region code "3".
		txtDistrictNT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentRegion = "3";
				
				if(!currentRegion.equals(strTargetRegion)) {
					rat.getLogTool().logItem("section", "dcmovdetaildist");
					strTargetRegion = "3";
					txtDistrictNT.setBackgroundResource(R.drawable.rounded_rectangle_border);
					txtDistrictHKI.setBackgroundDrawable(null);
					txtDistrictKLN.setBackgroundDrawable(null);
					txtDistrictAll.setBackgroundDrawable(null);
					txtDistrictMacau.setBackgroundDrawable(null);
					_Handler.post(new Runnable() {
						public void run() {
							processTargetDateData();
							loadScheduleData();

							dismissLoading();
						}
					});					
				}				
			}
		});
		
		txtDistrictMacau = (TextView) findViewById(R.id.district_macau);
		// Same flow as the All tab, for region code "4".
		txtDistrictMacau.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentRegion = "4";
				
				if(!currentRegion.equals(strTargetRegion)) {
					rat.getLogTool().logItem("section", "dcmovdetaildist");
					strTargetRegion = "4";
					txtDistrictMacau.setBackgroundResource(R.drawable.rounded_rectangle_border);
					txtDistrictHKI.setBackgroundDrawable(null);
					txtDistrictKLN.setBackgroundDrawable(null);
					txtDistrictAll.setBackgroundDrawable(null);
					txtDistrictNT.setBackgroundDrawable(null);
					_Handler.post(new Runnable() {
						public void run() {
							processTargetDateData();
							loadScheduleData();

							dismissLoading();
						}
					});					
				}				
			}
		});
		
		// strTargetRegion starts as "ALL", so on creation this marks the All tab as selected.
		if (strTargetRegion.equals("ALL")) {
			txtDistrictAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
			txtDistrictHKI.setBackgroundDrawable(null);
			txtDistrictKLN.setBackgroundDrawable(null);
			txtDistrictNT.setBackgroundDrawable(null);
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The description starts collapsed; the header below toggles both the box and its expand
		// or close icon.
		findViewById(R.id.descriptionbox).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.opendescription)).setImageResource(R.drawable.btn_expand);
		findViewById(R.id.descriptiontabheader).setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				View view = findViewById(R.id.descriptionbox);
				ImageView viewBtn = (ImageView) findViewById(R.id.opendescription);
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
					viewBtn.setImageResource(R.drawable.btn_expand);
				} else {
					view.setVisibility(View.VISIBLE);
					viewBtn.setImageResource(R.drawable.btn_close);
				}
			}
		});
		
		Log.d(getClass().getName(), findViewById(R.id.galleryDateList).getClass().getName());
		glyDateList = (Gallery) findViewById(R.id.galleryDateList);
		// A selected gallery position is used as an index into dateList. The size check skips the
		// lone placeholder label for today that completedDownload adds when dateList is empty.
		glyDateList.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				try {
					if (dateList.size() > position) {
						strTargetDate = dateList.get(position);
						// Entries in dateList were produced by sdf, so parsing them back succeeds
						// in practice; a ParseException leaves the old date in place.
						dtTargetDate.setTime(sdf.parse(strTargetDate));
						
						_Handler.post(new Runnable() {
							public void run() {
								rat.getLogTool().logItem("section", "dcmovdetaildate");
								processTargetDateData();
								loadScheduleData();

								dismissLoading();
							}
						});
						
					}
				} catch (ParseException e) {
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		imgMovieThumb = (ImageView) findViewById(R.id.moiveImage);
		lytCinemaList = (LinearLayout) findViewById(R.id.cinemalist);
	}

	protected boolean initData() {
		// The loading dialog stays up until completedDownload, or a filter change, calls
		// dismissLoading.
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		
		// The four requests are started together and finish in any order. Each callback marks its
		// own slot, and whichever of the first three finishes last triggers completedDownload.
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(MiscellaneousBean data) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem got");
				}
				
				isCalling[0] = false;
				isCalled[0] = true;
				miscBean = data;
	            if (isCalled[0] && isCalled[1] && isCalled[2]) {
	            	completedDownload();
	            }
			}
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem fail", ex);
				}
				
				String strMessage = getResources().getString(R.string.error_unknown);
				// HttpHostConnectException is a ConnectException and so a SocketException, which
				// is why it is tested before the general SocketException branch. CLAPIException
				// maps to the maintenance message, or to its own text in debug builds.
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				
				
				// Cancelling the error dialog closes the activity, so any failure of this required
				// data ends the screen.
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {
			public void recivedData(ShowGroupList data) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem got");
				}
				
				isCalling[1] = false;
				isCalled[1] = true;
				// The movie header is filled as soon as show groups arrive, independently of the
				// other two requests.
				showGroupList = data;
				// loadMovieData is queued before the completion check in this callback. When this
				// is the last of the three to arrive, showGroupBean is therefore set before
				// completedDownload's rendering runs.
				_Handler.post(new Runnable() {
					public void run() {
						loadMovieData();
					}
				});
				
	            if (isCalled[0] && isCalled[1] && isCalled[2]) {
	            	completedDownload();
	            }
			}
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				}
				
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});		
			}
		});
		// Asks for the shows of strShowGroupId within the parsed sales window. The processing
		// below runs in a try block, so a parse error or a null sale date on a show is reported
		// like a network failure.
		isCalling[2] = rat.getShowTaker().getDateList(new BasicCallBack<List<ShowBean>>() {
			public void recivedData(List<ShowBean> data) {
				try{
					showList = data;
					dateList = new ArrayList<String>();
					displayDateList = new ArrayList<String>();
					showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
					if((showList != null) && (showList.size() > 0)) {
						for(ShowBean sb : showList) {
							Date dtShowStartDate = sb.dtSalesStartDateTime;
							Date dtShowEndDate = sb.dtSalesEndDateTime;	
							Date dtnow = new Date();
							// Only shows on sale at this moment add a date. The comparisons are
							// strict, so a show whose sale starts or ends exactly now is left out.
							if (dtShowStartDate.before(dtnow)
									&& dtShowEndDate.after(dtnow)) {

								String strDateStr = sdf.format(sb.dtShowDateTime);
								datedaysdf.format(sb.dtShowDateTime);
								if(!dateList.contains(strDateStr)) {
									dateList.add(strDateStr);
								}
							}
						}
						// Dates are sorted before labels are built, so displayDateList follows the
						// same ascending order and gallery positions map straight onto dateList.
						Collections.sort(dateList);
						for (String strDateList : dateList) {
							Date dtDisplayDate = sdf.parse(strDateList);
							String strDisplayDate = datedaysdf.format(dtDisplayDate);
							displayDateList.add(strDisplayDate);
						}

						// Select the first date by default
						if (!dateList.contains(strTargetDate) && dateList.size() > 0) {
							strTargetDate = dateList.get(0);
							dtTargetDate.setTime(sdf.parse(strTargetDate));
						}
						
					}
					System.gc();
					
					// The flags are set only after processing succeeds, so a failure here never
					// reaches completedDownload.
					isCalling[2] = false;
					isCalled[2] = true;
					
					if (isCalled[0] && isCalled[1] && isCalled[2]) {
		            	completedDownload();
		            }	
				} catch (Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "ShowGroupItem fail", ex);
					}
					
					String strMessage = getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					} else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
					} else if (ex instanceof SocketException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof CLAPIException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG) {
							strMessage = ex.getMessage();
						}
					}
					
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
				}
			}
			// Request failure for the show list, reported in the same way as the other required
			// requests.
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				}
				
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});		
			}
			
		}, strShowGroupId, null, gcShowStartDate.getTime(), gcShowEndDate.getTime());
		{
			// Ads are separate from the movie data: success or failure both call initalAD, and
			// neither one counts toward completedDownload.
			isCalling[3] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
				public void recivedData(Map data) {
					isCalling[3] = false;
					isCalled[3] = true;
					mpAD = data;
					if (isCalled[3]) {
						initalAD();
					}
				}
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "AD fail", ex);
					}
					
					String strMessage = getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					} else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
					} else if (ex instanceof SocketException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof CLAPIException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG) {
							strMessage = ex.getMessage();
						}
					}

					// On failure no error is shown. initalAD still runs and reads the ad source's
					// current data rather than mpAD.
					mpAD = null;
					initalAD();
				}
			});
		}
		if (!isCalling[0] && !isCalling[1] && !isCalling[2] && !isCalling[3]) {
		}
		
		return true;
	}
	
	/**
	 * Runs once all three required requests have delivered, and does its work on _Handler because
	 * it touches views.
	 */
	private void completedDownload() {
		_Handler.post(new Runnable() {
			public void run() {
				// With no dates on sale, one label for today keeps the gallery from being empty.
				// It has no dateList entry behind it, so selecting it changes nothing.
				if (displayDateList.size() < 1) {
					String strDisplayDate = datedaysdf.format(new Date());
					displayDateList.add(strDisplayDate);
				}
				ArrayAdapter<String> dateAdapter = 
						new ArrayAdapter<String>(MovieDetailActivity.this, 
								R.layout.moviedetaildateitem, R.id.textDate, displayDateList);
				glyDateList.setAdapter(dateAdapter);
				// Filtering must run before rendering, because loadScheduleData reads the lists
				// processTargetDateData builds.
				processTargetDateData();
				loadScheduleData();
				
				// The date and district bars are shown only now, so they cannot be used before the
				// data exists.
				rldateListRelativeLayout.setVisibility(View.VISIBLE); 
				lldistrictListLinearLayout.setVisibility(View.VISIBLE);
				dismissLoading();
			}
		});
	}
	
	/**
	 * Maps a venue id to its shows on strTargetDate, sorted by show time. Every venue with a show
	 * that day is included, whatever the district.
	 */
	Map<String, List<ShowBean>> currentDateShowTimeList;
	/**
	 * Rebuilds the venue list and the per-venue showtimes for strTargetDate and strTargetRegion.
	 * It depends on miscBean being loaded. Example with region "2": venue A (region "2") has 18:00
	 * and 14:00 and venue B (region "1") has 20:00; the result is the venue list [A] and the map
	 * {A: [14:00, 18:00], B: [20:00]}. Unlike the date list, this step does not check the sales
	 * window.
	 */
	private void processTargetDateData() {
		// When showList is null or empty nothing is rebuilt, and the earlier lists stay as they
		// were.
		if((showList != null) && (showList.size() > 0)) {
			List<String> venueIdList = new ArrayList<String>();
			currentDateVenueList = new ArrayList<VenueBean>();
			currentDateShowTimeList = new HashMap<String, List<ShowBean>>();
			
			for (ShowBean sb : showList) {
				String strDateStr = sdf.format(sb.dtShowDateTime);
				if (strTargetDate.equals(strDateStr)) {
					List<ShowBean> timingList = currentDateShowTimeList.get(sb.strVenueId);
					if (timingList == null) {
						timingList = new ArrayList<ShowBean>();
					}
					timingList.add(sb);
					currentDateShowTimeList.put(sb.strVenueId, timingList);
					// venueIdList records only venues that passed the filter. A venue rejected by
					// region is therefore looked up in venueList again for each of its shows.
					if (!venueIdList.contains(sb.strVenueId)) {
						// Populate Venue
						for (VenueBean vb : miscBean.venueList) {
							// The first venue with a matching id is used. A venue with an empty
							// region code appears under every district.
							if (vb.strId.equals(sb.strVenueId)
									&& (vb.strRegionCode.equals(strTargetRegion) || strTargetRegion.equals("ALL") || vb.strRegionCode.equals(""))) {
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.d(this.getClass().getName(), "vb.strId: " + vb.strId + "/vb.strRegionCode:" + vb.strRegionCode + "/strTargetRegion:" + strTargetRegion);
								}
								currentDateVenueList.add(vb);
								venueIdList.add(vb.strId);
								break;
							}
						}
					}
				}
			}
			// Sort each venue's show times
			for (List<ShowBean> timingList : currentDateShowTimeList.values()) {
				Collections.sort(timingList, 
						new CompareShowTime()
				);
			}
		}
	}

	
	/**
	 * Orders shows from earliest to latest show time; a null show time would throw.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {
		public int compare(ShowBean o1, ShowBean o2) {
			return o1.dtShowDateTime.compareTo(o2.dtShowDateTime);
		}
	}
	
	/**
	 * Ids of venues whose timing panel is expanded. loadScheduleData adds each venue it renders
	 * before checking this list, so every venue renders expanded.
	 */
	private List<String> openedVenueIdList = new ArrayList<String>();
	/**
	 * Fills the movie header from the show group whose id equals strShowGroupId. There is no
	 * break, so the last match wins, and with no match nothing is changed.
	 */
	private void loadMovieData() {
		for (ShowGroupBean sgb : showGroupList) {
			if (sgb.strId.equals(strShowGroupId)) {
				showGroupBean = sgb;
			}
		}
		if (showGroupBean != null) {
	   		// Each field uses the traditional Chinese text when the language is zh_TW and the
	   		// English text otherwise.
	   		txtMovieName.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strName_tc : showGroupBean.strName_eng);
	   		txtMovieDirector.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strDirector_tc : showGroupBean.strDirector_eng);
	   		txtMovieCast.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strCast_tc : showGroupBean.strCast_eng);
	   		txtMovieLanguage.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strSubtitle_tc : showGroupBean.strSubtitle_eng);
	   		txtMovieLength.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strDuration_tc : showGroupBean.strDuration_eng);
	   		txtMovieRate.setText(rat.getCurrentLang().equals("zh_TW") ? showGroupBean.strFilmCategory_tc : showGroupBean.strFilmCategory_eng);
	   		
	   		// Movie rating
	   		imgClassThree.setVisibility("III".equals(showGroupBean.strFilmCategory_eng) ? View.VISIBLE : View.GONE);
	   		
	   		String strSourceHTML;
	   		if (rat.getCurrentLang().equals("zh_TW")) {
	   			strSourceHTML = showGroupBean.strDesc_tc;
	   		} else {
	   			strSourceHTML = showGroupBean.strDesc_eng;
	   		}
	   			
	   		// The description is HTML and is rendered through Html.fromHtml; a null description
	   		// leaves the previous text.
	   		if (strSourceHTML != null) {
	   			txtMovieDescription.setText(Html.fromHtml(strSourceHTML));
	   		}
	   		
			Drawable dwDefault = getResources().getDrawable(R.drawable.defaultimage);
			String strThumbnail;
			if (rat.getCurrentLang().equals("zh_TW")) {
				strThumbnail = showGroupBean.strKeyart_tc;
			} else {
				strThumbnail = showGroupBean.strKeyart_eng;
			}
			// Image choice falls back from key art to the large image to the thumbnail, each in
			// the current language, and stops at the first one that is not null.
			if(strThumbnail == null) {
				if (rat.getCurrentLang().equals("zh_TW")) {
					strThumbnail = showGroupBean.strLargeImage_tc;
				} else {
					strThumbnail = showGroupBean.strLargeImage_eng;
				}
			}
			if(strThumbnail == null) {
				if (rat.getCurrentLang().equals("zh_TW")) {
					strThumbnail = showGroupBean.strThumbnail_tc;
				} else {
					strThumbnail = showGroupBean.strThumbnail_eng;
				}
			}

			if(strThumbnail != null) {
				if ((strThumbnail.startsWith("http://") == false) && strThumbnail.indexOf("http:/") == 0) {
					strThumbnail = strThumbnail.replaceAll("http:/", "http://");
				}
				
				// A drawable cached per show group is reused before any download. A finished
				// download stores its image in that same cache.
				if(rat.getShowGroupDrawable(showGroupBean) != null) {
					imgMovieThumb.setImageDrawable(rat.getShowGroupDrawable(showGroupBean));
				} else {
					// The download is queued through rat's low-quality image utility, and its
					// result is applied to the view on _Handler.
					rat.queueDownloadImage(strThumbnail, rat.getLowQImageUtil(), new BasicCallBack<Drawable>() {
						public void recivedData(final Drawable image) {
							rat.setShowGroupDrawable(showGroupBean, image);
							final Drawable dwImage = image;
							_Handler.post(new Runnable() {
								public void run() {
									if (dwImage != null) {
										// The downloaded drawable is treated as a BitmapDrawable
										// so anti-aliasing can be turned on.
										BitmapDrawable bd = (BitmapDrawable) dwImage;
										bd.setAntiAlias(true);
									}
									imgMovieThumb.setImageDrawable(dwImage);
								}
							});
						}
						public void onFail(Exception ex) {
							Log.d(getClass().getName(), "Fail to download image", ex);
							_Handler.post(new Runnable() {
								public void run() {
									// A failed download shows the loading thumbnail, while a
									// missing URL shows the default image below.
									Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
									imgMovieThumb.setImageDrawable(dwDefault);
								}
							});
						}
					});
				}
			} else {
				imgMovieThumb.setImageDrawable(dwDefault);
			}
		}
	}
	
	/**
	 * Rebuilds the cinema list from currentDateVenueList and currentDateShowTimeList. With no show
	 * group an error dialog appears that finishes the activity on cancel. With no shows or no
	 * matching venue a single "no cinema" header is shown.
	 */
	private void loadScheduleData() {
		if (showGroupBean != null) {
			
			// Bottom detection: a scroll offset plus viewport height equal to the content height
			// means the list sits at its end, and then new content is followed down.
			if (scrMain.getScrollY() > 0) {
				if ((scrMain.getScrollY() + scrMain.getHeight() == llMain.getHeight())) {
					bnIsLast = true;
				}
			}
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), "Scoll Last: " + bnIsLast);
			}
			// The whole list is rebuilt each time, so the views, listeners and rows from the
			// previous date or district are dropped.
			lytCinemaList.removeAllViews();
			if((showList != null) && (showList.size() > 0)) {
				if((currentDateVenueList != null) && (currentDateVenueList.size() > 0)) {
					
					// Venues are shown in the order given by MiscellaneousBean.venueComparator
					// rather than in the order their shows were found.
					Collections.sort(currentDateVenueList, new MiscellaneousBean.venueComparator());
					
					for (VenueBean vb : currentDateVenueList) {
						LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
						View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
						final String strVenueId = vb.strId;
						openedVenueIdList.add(strVenueId);
						final ImageView venueBtn = (ImageView) venueHeader.findViewById(R.id.opencinemasch);
						final LinearLayout venueTiming = new LinearLayout(this);
						venueTiming.setOrientation(LinearLayout.VERTICAL);
						
						((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(rat.getCurrentLang().equals("zh_TW") ? vb.strName_tc : vb.strName_eng);
						
						// The header toggles its timing panel. Expanding also records the venue
						// and scrolls to the end when the view was already at the bottom.
						venueHeader.setOnClickListener(new View.OnClickListener() {
							public void onClick (View v) {
								
								if (venueTiming.getVisibility() == View.VISIBLE) {
									openedVenueIdList.remove(strVenueId);
									venueTiming.setVisibility(View.GONE);
									venueBtn.setImageResource(R.drawable.btn_expand);
								} else {
									openedVenueIdList.add(strVenueId);
									venueTiming.setVisibility(View.VISIBLE);
									venueBtn.setImageResource(R.drawable.btn_close);
									
									if (scrMain.getScrollY() > 0) {
										if ((scrMain.getScrollY() + scrMain.getHeight() == llMain.getHeight())) {
											bnIsLast = true;
										}
									}								
									if (bnIsLast) {
										_Handler.post(new Runnable() {
											public void run() {
												scrMain.smoothScrollTo(0, llMain.getHeight());
											}
										});
									}
									
								}
							}
						});
						
						lytCinemaList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						int intShowIndex = 0;
						View view = layoutInflater.inflate(R.layout.moviedetailvenueline, null);
						int intViewSize = 0;
						// Slots per row come from the moviedetailvenueline layout itself: the
						// highest textTiming id present, from 7 down to 4, sets the row width. A
						// layout with fewer than four slots is rejected.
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
						List<ShowBean> showBeanList = currentDateShowTimeList.get(vb.strId);
						
						if (ResourceTaker.ISDEBUG) {
							Log.d(this.getClass().getName(), "Cinema: " + vb.strId + " have " + showBeanList.size() + " shows");
						}
						if (showBeanList != null) {
						for(final ShowBean sb : showBeanList) {
							// The running index modulo the row width picks the slot. With four
							// slots, the fifth show goes into slot 0 of a new row.
							TextView curTextView = viewList[intShowIndex % intViewSize];
							if (ResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "Cinema: intShowIndex % intViewSize: " + intShowIndex % intViewSize);
							}
							curTextView.setBackgroundResource(R.drawable.ticket_green);
							curTextView.setText(showSdf.format(sb.dtShowDateTime));
							
							// On tap, a show starting before 06:00 GMT+8 gets an after-midnight
							// warning, and a facility with a remark in the current language gets a
							// remark dialog. With both, the warning comes first and the remark
							// follows; with neither, the detail screen opens at once.
							curTextView.setOnClickListener(new View.OnClickListener() {
								public void onClick (View v) {
									
									GregorianCalendar gcCal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8:00"));
									Date dtShowTime = sb.dtShowDateTime;
									gcCal.setTime(dtShowTime);
									// The hour is taken in GMT+8 so the before-06:00 test matches
									// the times printed on the buttons; for example 01:30 gives
									// hour 1, which triggers the warning.
									int intHour = gcCal.get(GregorianCalendar.HOUR_OF_DAY);
									
									boolean bnHvMidnightAlert = intHour < 6;
									boolean bnHvRemark = false;
									String strRemarkMessage = "";
									// Remarks come from the first facility whose id matches the
									// show's facility. Only zh_TW and en_US have remark text;
									// other languages never show one.
									for (VenueFacilityBean vfBean : miscBean.venueFacilityList) {
										if (sb.strVenueFacilityId.equals(vfBean.strId)) {
											if (rat.getCurrentLang().equals("zh_TW")) {
												if (vfBean.strRemarks_tc != null 
														&& !vfBean.strRemarks_tc.equals("")) {
													bnHvRemark = true;
													strRemarkMessage = vfBean.strRemarks_tc;
												}
											} else if (rat.getCurrentLang().equals("en_US")) {
												if (vfBean.strRemarks_eng != null 
														&& !vfBean.strRemarks_eng.equals("")) {
													bnHvRemark = true;
													strRemarkMessage = vfBean.strRemarks_eng;
												}
											}
											break;
										}
									}
									if (ResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(), "bnHvRemark: " + bnHvRemark);
									}
									
									// The warning template's placeholders are replaced with the
									// show date, the show time and the calendar date one day
									// earlier. For a 01:30 show, DISPLAYTIME is the previous day's
									// date.
									if (bnHvRemark && bnHvMidnightAlert) {
										String strShowDate = datedaysdf2.format(dtShowTime);
										GregorianCalendar gcYesterday = new GregorianCalendar();
										gcYesterday.setTime(dtShowTime);
										gcYesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);
										
										String strShowTime = showSdf2.format(dtShowTime);
										String strWarningMsg = getString(R.string.midnight_msg);
										String strDisplayDate= datedaysdf2.format(gcYesterday.getTime());
										strWarningMsg = strWarningMsg	.replaceAll("%%%SHOWDATE%%%", strShowDate)
																		.replaceAll("%%%SHOWTIME%%%", strShowTime)
																		.replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);
										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
							            alertBldr.setMessage(strWarningMsg);  
							            // The dialogs cannot be cancelled with Back, so only
							            // Confirm or Cancel closes them; Confirm on the last
							            // dialog opens the show detail.
							            alertBldr.setCancelable(false);
							            final String strR = strRemarkMessage;
							            alertBldr.setPositiveButton(getString(R.string.confirm), 
							            		new DialogInterface.OnClickListener() {  
							            	public void onClick(DialogInterface dialog, int id) {  
							            		AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
										        alertBldr.setMessage(strR);  
										        alertBldr.setCancelable(false);
										        alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {  
										        	public void onClick(DialogInterface dialog, int id) {  
										        		// strTargetDate is read at tap time, which matches
										        		// the date the buttons were built for, because every
										        		// date change rebuilds the list.
										        		Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
														target.putExtra("SHOWGROUPID", strShowGroupId);
														target.putExtra("SHOWID", sb.strId);
														target.putExtra("VENUEID", sb.strVenueId);
														target.putExtra("DATE", strTargetDate);
														target.putExtra("FROM", "MOVIEDETAIL");
														startActivity(target);
										        	}  
										        });
										        alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										        	public void onClick(DialogInterface dialog, int id) {  
										                dialog.cancel();  
										            }
										        });
										        alertBldr.show();
							            	}  
							            });
							            alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							            	public void onClick(DialogInterface dialog, int id) {  
							                    dialog.cancel();  
							                }
							            });
							            alertBldr.show();
									} else if (bnHvRemark) {
										// Remark only: one dialog, and Confirm opens the show
										// detail.
										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
								        alertBldr.setMessage(strRemarkMessage);  
								        alertBldr.setCancelable(false);
								        alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {  
								        	public void onClick(DialogInterface dialog, int id) {  
								        		Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
												target.putExtra("SHOWGROUPID", strShowGroupId);
												target.putExtra("SHOWID", sb.strId);
												target.putExtra("VENUEID", sb.strVenueId);
												target.putExtra("DATE", strTargetDate);
												target.putExtra("FROM", "MOVIEDETAIL");
												startActivity(target);
								        	}  
								        });  
								        alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int id) {  
								                dialog.cancel();  
								            }
								        });
								        alertBldr.show();
									} else if (bnHvMidnightAlert) {
										// Midnight warning only: the same message building as
										// above, with a single dialog.
										String strShowDate = datedaysdf2.format(dtShowTime);
										GregorianCalendar gcYesterday = new GregorianCalendar();
										gcYesterday.setTime(dtShowTime);
										gcYesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);
										
										String strShowTime = showSdf2.format(dtShowTime);
										String strWarningMsg = getString(R.string.midnight_msg);
										String strDisplayDate= datedaysdf2.format(gcYesterday.getTime());
										strWarningMsg = strWarningMsg	.replaceAll("%%%SHOWDATE%%%", strShowDate)
																		.replaceAll("%%%SHOWTIME%%%", strShowTime)
																		.replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);
										AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
							            alertBldr.setMessage(strWarningMsg);  
							            alertBldr.setCancelable(false);
							            alertBldr.setPositiveButton(getString(R.string.confirm), 
							            		new DialogInterface.OnClickListener() {  
							            	public void onClick(DialogInterface dialog, int id) {  
							            		Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
												target.putExtra("SHOWGROUPID", strShowGroupId);
												target.putExtra("SHOWID", sb.strId);
												target.putExtra("VENUEID", sb.strVenueId);
												target.putExtra("DATE", strTargetDate);
												target.putExtra("FROM", "MOVIEDETAIL");
												startActivity(target);
							            	}  
							            });
							            alertBldr.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							            	public void onClick(DialogInterface dialog, int id) {  
							                    dialog.cancel();  
							                }
							            });
							            alertBldr.show();
									} else {
										// No remark and no early-hour start: the show detail opens
										// directly with the same extras.
										Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
										target.putExtra("SHOWGROUPID", strShowGroupId);
										target.putExtra("SHOWID", sb.strId);
										target.putExtra("VENUEID", sb.strVenueId);
										target.putExtra("DATE", strTargetDate);
										target.putExtra("FROM", "MOVIEDETAIL");
										startActivity(target);
									}
								}
							});
							
							// Start a new row once the current one is full or the last show is placed
							intShowIndex++;
							// A row is committed when it fills or when the last show has been
							// placed. With width 4 and 6 shows, the first row is added after show
							// 4 and the second after show 6, with two slots left unset. A fresh
							// row is always inflated after a commit, and the final one is never
							// added.
							if ((intShowIndex % intViewSize == 0) || (showBeanList.size() == intShowIndex)) {
								if (ResourceTaker.ISDEBUG) {
									Log.d(this.getClass().getName(), "Add View: " + view.hashCode());
								}
								venueTiming.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								view = layoutInflater.inflate(R.layout.moviedetailvenueline, null);
								viewList = getTextViewList(view, intViewSize);
								
							} 
						}
						}
					
						lytCinemaList.addView(venueTiming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// The panel's visibility and icon follow openedVenueIdList, which at this
						// point always contains the venue just added.
						if (!openedVenueIdList.contains(strVenueId)) {
							venueTiming.setVisibility(View.GONE);
							venueBtn.setImageResource(R.drawable.btn_expand);
						} else {
							venueTiming.setVisibility(View.VISIBLE);
							venueBtn.setImageResource(R.drawable.btn_close);
						}
					}
					// Posted so the scroll to the bottom runs after this rebuild, once the new
					// content has been added.
					if (bnIsLast) {
						_Handler.post(new Runnable() {
							public void run() {
								scrMain.smoothScrollTo(0, llMain.getHeight());
							}
						});
					}
				} else {
					// Shows exist but none for this date and district, so a header-only row
					// carries the "no cinema" text with its expand icon hidden.
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
					View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
					((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(R.string.no_cinema_avaliable);
					((ImageView) venueHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);
					lytCinemaList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
				}
			} else {
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
				((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(R.string.no_cinema_avaliable);
				((ImageView) venueHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);
				lytCinemaList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
			}
		} else {
			// Reached when no show group matched strShowGroupId; cancelling the error closes the
			// activity, and the placeholder fills the list meanwhile.
			showError("", getResources().getString(R.string.error_loadingshowgroup_missing), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
				((TextView) venueHeader.findViewById(R.id.cinamaname)).setText(R.string.no_cinema_avaliable);
				((ImageView) venueHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);
				lytCinemaList.addView(venueHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	
	/**
	 * Returns the first intViewSize timing views of one row. The array length equals the row
	 * width, so an index taken modulo that width always stays in range.
	 */
	private TextView[] getTextViewList(View parent, int intViewSize) {
		TextView[] result = new TextView[intViewSize];
		result[0] = (TextView) parent.findViewById(R.id.textTiming1);
		result[1] = (TextView) parent.findViewById(R.id.textTiming2);
		result[2] = (TextView) parent.findViewById(R.id.textTiming3);
		if (intViewSize >= 4) {
			result[3] = (TextView) parent.findViewById(R.id.textTiming4);
		}
		if (intViewSize >= 5) {
			result[4] = (TextView) parent.findViewById(R.id.textTiming5);
		}
		if (intViewSize >= 6) {
			result[5] = (TextView) parent.findViewById(R.id.textTiming6);
		}
		if (intViewSize >= 7) {
			result[6] = (TextView) parent.findViewById(R.id.textTiming7);
		}
		return result;
	}

	/* Ad */
	public void initalAD() {
		// The ad source's current data is read inside the posted Runnable, and nothing changes
		// when it is null.
		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "initalAD..");
		}
		_Handler.post(new Runnable() {
			public void run() {
				ADSourceTaker adsTaker = rat.getADSourceTaker();
				Map<String, String> mpADS = adsTaker.getCurrentData();
				if (mpADS != null) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "initalAD: " + mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"));
					}
					// The ADSOURCE and ADPARAM values from that data select and configure what the
					// ad view shows.
					adView.switchADSource(_self, mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"));
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// The ad view is released before the activity itself is torn down.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (adView != null) {
			// startAD runs from both onStart and onResume, so a normal start calls it twice in a
			// row, and a return from pause calls it once.
			adView.startAD();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.startAD();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			// Ads are paused whenever the activity loses the foreground and restarted in onResume.
			adView.pauseAD();
		}
	}	
	
	@Override
	public void onStop () {
		super.onStop();
		// Memory is freed on the ad taker, a different object from the ad source taker used by
		// initalAD.
		rat.getADTaker().freeMemory();
	}
}
