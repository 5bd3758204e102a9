/*
 * Shows one screening's details and lets the user move on to seat selection after logging in as a
 * member or as a non-member. onCreate reads venue, show group, show id, date and origin from the
 * intent extras, builds the views and starts three data requests in initData. Their callbacks fill
 * miscBean, showGroupList and showList; when all three have arrived, completedDownload sorts the
 * shows by time, fills the time gallery and calls loadScheduleData. loadScheduleData shows the
 * selected show, its price and a seat-plan page, and picking another time in the gallery runs it
 * again. The login dialogs open a transaction on a background thread and, on success, start
 * SelectSeatActivity with the same ids.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLServerErrorException;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jodd.io.FileUtil;

import org.apache.http.conn.HttpHostConnectException;

public class ShowDetailActivity extends _AbstractActivity {
	/**
	 * Intent extra keys read in onCreate; the login dialogs forward the same values to
	 * SelectSeatActivity under literal keys equal to these strings.
	 */
	public final static String EXTRA_VENUEID = "VENUEID";
	public final static String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public final static String EXTRA_SHOWID = "SHOWID";
	public final static String EXTRA_DATE = "DATE";
	public final static String EXTRA_FROM = "FROM";
	
	/**
	 * Possible values of EXTRA_FROM; strDataFrom starts with the movie-detail value and is passed
	 * on unchanged when a login succeeds.
	 */
	public final static String EXTRAVALUE_FROM_CINEMA = "CINEMA";
	public final static String EXTRAVALUE_FROM_MOVIEDETAIL = "MOVIEDETAIL";

	public final static boolean SHOWOVERVIEWONDEFAULT=false; 

	// Date formatter
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Like sdf, this formatter is static and so shared by every instance; onCreate sets both to
	 * GMT+8:00.
	 */
	private final static SimpleDateFormat sdfdatetime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * This is the same object as sdf, not a copy, so callers building EXTRA_DATE values get the
	 * yyyy-MM-dd pattern and whatever zone onCreate last set on sdf.
	 */
	public final static SimpleDateFormat EXTRASDF_DATE = sdf;

	/**
	 * Starting values only; onCreate replaces both with formatters for the current locale (and a
	 * custom one for zh_TW) before any show time is formatted.
	 */
	private SimpleDateFormat showDateSdf = new SimpleDateFormat("dd/MM(E)");
	private SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm");

	// Basic Views
	TextView txtBackBtn;
	ImageView imgClassThree;

	/*
	 * GUI Component
	 */
	WebView wvSeatPlan;
	Gallery glyTimeList;
	TextView txtShowDate;
	TextView txtShowTime;
	TextView txtShowPrice;
	TextView txtShowVenue;
	TextView txtMovieName;

	// Input
	String strSeatPlanHTML;
	/**
	 * Written by the download callbacks in initData; loadScheduleData reads miscBean and showList,
	 * so it must not run before completedDownload.
	 */
	MiscellaneousBean miscBean;
	List<ShowGroupBean> showGroupList;
	List<ShowBean> showList;
	List<String> selectedSeatList;

	// Var
	String strVenueId = "";
	String strShowGroupId = "";
	Calendar dtTargetDate = Calendar.getInstance();
	/**
	 * Formatted when the instance is built, before onCreate sets the zone on the shared static
	 * sdf; it is replaced by the raw EXTRA_DATE string only when that extra parses.
	 */
	String strTargetDate = sdf.format(dtTargetDate.getTime());
	Calendar gcShowStartDate = Calendar.getInstance();
	Calendar gcShowEndDate = Calendar.getInstance();
	/**
	 * Only loadScheduleData assigns this, and it is never cleared, so a later lookup that finds no
	 * match keeps the earlier show.
	 */
	ShowBean showBean;
	ShowGroupBean showGroupBean;
	String strShowId = "";
	/**
	 * onCreate overwrites this with EXTRA_FROM whenever extras exist, with null if that key is
	 * absent.
	 */
	String strDataFrom = EXTRAVALUE_FROM_MOVIEDETAIL;

	//MSG boolean
	Boolean bnShowWarning = false;
	/**
	 * Set when the show group is category III, or when its screen type (or its English name)
	 * contains "3d"; loadMovieData turns each flag into a dialog.
	 */
	Boolean bnShow3DWarning = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebuilt with the locale rat reports, so day names in "dd/MM(E)" follow the app language
		// rather than the device default.
		showDateSdf = new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		showTimeSdf = new SimpleDateFormat("HH:mm", rat.getCurrentLocale());
		// The shared formatters use a fixed GMT+8:00 zone, so parsing EXTRA_DATE and formatting
		// show times give the same result on any device zone setting.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		sdfdatetime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		EXTRASDF_DATE.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		Bundle extras = getIntent().getExtras();
		// With no extras the ids keep their empty defaults; with extras, a key that is missing
		// reads as null and replaces the default.
		if (extras != null) {
			// Get extra

			strVenueId = extras.getString(EXTRA_VENUEID);
			strShowGroupId = extras.getString(EXTRA_SHOWGROUPID);
			strShowId = extras.getString(EXTRA_SHOWID);
			try {
				// A parse failure leaves dtTargetDate at the current time and strTargetDate at its
				// default; only a valid yyyy-MM-dd value replaces both.
				if (extras.getString(EXTRA_DATE) != null) {
					dtTargetDate.setTime(EXTRASDF_DATE.parse(extras
							.getString(EXTRA_DATE)));
					strTargetDate = extras.getString(EXTRA_DATE);
				}
			} catch (ParseException e) {
				if (ResourceTaker.ISDEBUG)
					Log.w(getClass().getName(), "Invalid Date parameter: "
							+ extras.getString(EXTRA_DATE));
			}

			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "strVenueId:" + strVenueId
						+ " strShowGroupId:" + strShowGroupId + " strShowId:"
						+ strShowId + " strTargetDate:" + strTargetDate);

			// Store where comming from
			strDataFrom = extras.getString(EXTRA_FROM);
		}

		// zh_TW gets a formatter built by rat with its own date symbols; other languages keep the
		// locale formatter made above.
		if (rat.getCurrentLang().equals("zh_TW")) {
			showDateSdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(),
					"dd/MM(E)");
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "Use Custom DateFormatSymbol...");
		} else {
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "Use Default DateFormatSymbol...");
		}

		// The zone is set after the formatter is chosen, so the custom zh_TW one also formats in
		// GMT+8:00.
		showDateSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showTimeSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		// Modify layout
		buildLayout();
		initData();

		rat.getLogTool().logItem("section", "showdetail");
	}

	/**
	 * Build layout
	 */
	protected void buildLayout() {
		setContentView(R.layout.movieschedule);

		// let back button work
		txtBackBtn = (TextView) findViewById(R.id.btn_back);

		// let logo button work for class three
		imgClassThree = (ImageView) findViewById(R.id.imageClassThree);

		txtShowDate = (TextView) findViewById(R.id.textSchDate);
		txtShowTime = (TextView) findViewById(R.id.textSchTime);
		txtShowPrice = (TextView) findViewById(R.id.textSchPrice);
		txtShowVenue = (TextView) findViewById(R.id.textCinemaName);
		txtMovieName = (TextView) findViewById(R.id.textMovieName);

		// The back control only closes this screen; the previous activity stays on the stack
		// beneath it.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Member login dialog without a title bar; its confirm button does the actual
				// login on a background thread.
				Dialog loginDialog = new LoginDialog(_self);
				loginDialog.getWindow();
				loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				loginDialog.show();
			}
		});

		findViewById(R.id.nonmemberlogin).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Reads showBean, which is assigned only in loadScheduleData; the dialog
						// opens only when now lies strictly between the sales start and end, e.g.
						// a start one hour ago and an end tomorrow, and otherwise the generic
						// error is shown.
						Date dtShowStartDate = (showBean.dtSalesStartDateTime);
						Date dtShowEndDate = (showBean.dtSalesEndDateTime);
						Date dtnow = new Date();
						if (dtShowStartDate.before(dtnow)
								&& dtShowEndDate.after(dtnow)) {
							Dialog nonMemberloginDialog = new NonMemberLoginDialog(
									_self);
							nonMemberloginDialog.getWindow();
							nonMemberloginDialog
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							nonMemberloginDialog.show();
						} else {
							String strMessage = getResources().getString(
									R.string.error_unknown);
							showError("", strMessage,
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											dismissLoading();
										}
									});
						}

					}
				});

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The loading dialog is dismissed in finally as soon as startActivity returns,
					// and again if the error dialog is cancelled.
					showLoading(
							getResources().getString(R.string.loading_win_title),
							getResources().getString(R.string.loading_msg_login),
							null);

					// Open the registration page
					Intent i = new Intent(ShowDetailActivity.this,
									CommonWebActivity.class);
					i.putExtra("URL",
							"https://m.ticketsite.example/mobile/android/getIMEI.jsp");
					startActivity(i);

					rat.getLogTool().logItem("section", "register");
				} catch (Exception e) {
					if (ResourceTaker.ISDEBUG)
						Log.e(getClass().getName(),
								"register onclick: " + e.toString());

					String strMessage = getResources().getString(
							R.string.error_unknown);
					showError("", strMessage,
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dismissLoading();
								}
							});
				} finally {
					dismissLoading();
				}
			}
		});

		/*
		 * Show time gallery
		 */
		glyTimeList = (Gallery) findViewById(R.id.galleryDateList);
		// Gallery positions match showList indexes because completedDownload builds the adapter
		// from the sorted list in the same order.
		glyTimeList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Reloads only when the chosen show differs, so the setSelection call
						// inside loadScheduleData, which selects the current show, does not start
						// a second load of the same show.
						if (!strShowId
								.equals(showList.get(arg2).strId))
						{
							strShowId =showList.get(arg2).strId;

							_Handler.post(new Runnable() {
								public void run() {
									loadScheduleData();
								}
							});
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		wvSeatPlan = (WebView) findViewById(R.id.webViewSeatTable);
		wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Page alerts are logged and shown as a dialog only in debug builds; returning true after
		// confirming stops the WebView from showing its own alert.
		wvSeatPlan.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {

				android.util.Log.d(getClass().getName(), "Data from webview"
						+ message);
				if (ResourceTaker.ISDEBUG) {
					AlertDialog.Builder alertBldr = new android.app.AlertDialog.Builder(
							_self);

					alertBldr.setMessage(message);
					alertBldr.setTitle("Alert");
					alertBldr.show();
				}
				result.confirm();
				return true;
			}
		});

		// Scripts must run because the seat plan calls init() on load and talks to the
		// ViewController bridge added below.
		wvSeatPlan.getSettings().setJavaScriptEnabled(true);
		wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wvSeatPlan.getSettings().setSupportZoom(true);
		wvSeatPlan.getSettings().setBuiltInZoomControls(true);
		wvSeatPlan.getSettings().setUseWideViewPort(true);
		// Exposed to page scripts as window.ViewController; methods need the JavascriptInterface
		// annotation to be callable from JavaScript.
		wvSeatPlan.addJavascriptInterface(new _AbstractViewController(this,wvSeatPlan) {
			boolean bnReloaded=false;
			/** 
			 * Set the seat width for each seat
			 * @param intWidth Suggested width
			 */
			@android.webkit.JavascriptInterface
			public void setWidth(int intWidth)
			{				
			}
			// Seat taps from the seat-plan page land here; they are always refused with false and
			// the user is asked to log in or register first, since seats are picked in
			// SelectSeatActivity after login.
			@android.webkit.JavascriptInterface
			public boolean addSeat(String strSeatId,
					String strSegmentId, String strSortOrder,String strTicketKey) {

				// Not login yet
				String strMessage = getResources()
						.getString(R.string.login_first)
						+ "\n"
						+ getResources().getString(R.string.register_first);
				showError("", strMessage, null);
				return false;
			}
		}, "ViewController");

	}

	/**
	 * Starts the three requests that every later step needs and keeps the loading dialog up until
	 * the seat-plan loader in loadScheduleData dismisses it.
	 */
	protected boolean initData() {
		/*
		 * Download Data
		 */

		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);

		// isCalling[i] keeps whatever getData returns; each success callback then clears it and
		// marks isCalled[i].
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {

			public void recivedData(MiscellaneousBean data) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "MiscItem got");
				isCalling[0] = false;
				isCalled[0] = true;
				miscBean = data;
				// Each success callback tests all three isCalled flags, so whichever request
				// finishes last is the one that calls completedDownload.
				if (isCalled[0] && isCalled[1] && isCalled[2]) {
					completedDownload();
				}
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "MiscItem fail", ex);
				String strMessage = getResources().getString(
						R.string.error_unknown);
				// HttpHostConnectException is a ConnectException and so a SocketException; testing
				// it before SocketException gives it the maintenance text rather than the timeout
				// text.
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(
							R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
					// Debug builds show the raw API message instead of the localized text.
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				// Without this data the screen can't be shown, so cancelling the error dialog
				// closes the activity.
				showError("", strMessage,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			}
		});

		isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {

			public void recivedData(ShowGroupList data) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "ShowGroupItem got");
				isCalling[1] = false;
				isCalled[1] = true;
				showGroupList = data;
				// The movie title and warnings are filled as soon as show groups arrive, without
				// waiting for the other two requests.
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
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				String strMessage = getResources().getString(
						R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(
							R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				showError("", strMessage,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			}
		});

		// Asks for the shows of one venue, show group and date, using the yyyy-MM-dd text in
		// strTargetDate.
		isCalling[2] = rat.getShowTaker().getDataByVenueDate(

		new BasicCallBack<List<ShowBean>>() {

			public void recivedData(List<ShowBean> data) {
				// completedDownload runs on this thread inside the try, so an exception while
				// sorting the list also ends in the error dialog.
				try {
					showList = data;
					isCalling[2] = false;
					isCalled[2] = true;
					if (isCalled[0] && isCalled[1] && isCalled[2]) {
						completedDownload();
					}
				} catch (Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "ShowItem fail", ex);
					String strMessage = getResources().getString(
							R.string.error_unknown);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(
								R.string.error_network_timeout);
					} else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(
								R.string.error_no_network);
					} else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(
								R.string.error_server_maintain);
					} else if (ex instanceof SocketException) {
						strMessage = getResources().getString(
								R.string.error_network_timeout);
					} else if (ex instanceof CLAPIException) {
						strMessage = getResources().getString(
								R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG)
							strMessage = ex.getMessage();
					}
					showError("", strMessage,
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
				}

			}

			// Failure handling for the show list is the same as for the other two requests;
			// cancelling the dialog closes the activity.
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				String strMessage = getResources().getString(
						R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(
							R.string.error_no_network);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				showError("", strMessage,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			}
		}, strTargetDate, strVenueId, strShowGroupId);

		if (!isCalling[0] && !isCalling[1] && !isCalling[2]) {

		}
		return true;
	}

	// Variables
	private boolean[] isCalling = new boolean[3];
	private boolean[] isCalled = new boolean[3];

	/**
	 * Runs once all three requests have succeeded; it changes showList in place, and that order
	 * then holds for the gallery and for loadScheduleData.
	 */
	private void completedDownload() {

		// Sorted before posting, so the adapter built on the UI thread sees the final order; e.g.
		// shows at 21:30, 14:00 and 19:15 become 14:00, 19:15, 21:30, and gallery item 1 is 19:15.
		Collections.sort(showList, new CompareShowTime());

		_Handler.post(new Runnable() {
			public void run() {
				// Each gallery label is only the HH:mm time in GMT+8:00, so two shows at the same
				// time get the same label.
				List<String> timeList = new ArrayList<String>();
				for (ShowBean sb : showList) {
					timeList.add(showTimeSdf.format(sb.dtShowDateTime));
				}

				ArrayAdapter<String> dateAdapter;
				dateAdapter = new ArrayAdapter<String>(ShowDetailActivity.this,
						R.layout.moviedetaildateitem, R.id.textDate, timeList);

				glyTimeList.setAdapter(dateAdapter);
				// Called after the adapter is set so that setSelection inside it has items to
				// scroll to.
				loadScheduleData();
			}
		});

	}

	/**
	 * A linear search for the group whose id equals strShowGroupId; if several match, the last one
	 * wins, and with none showGroupBean stays null and nothing changes.
	 */
	private void loadMovieData() {
		for (ShowGroupBean sgb : showGroupList) {
			if (sgb.strId.equals(strShowGroupId)) {
				showGroupBean = sgb;
			}
		}

		if (showGroupBean != null) {
			// The category check is an exact, case-sensitive match on the English category text
			// "III".
			if (showGroupBean.strFilmCategory_eng.equals("III"))
			{
				bnShowWarning = true;
			}

			// Only en_US uses the English title; every other language shows the Chinese title.
			if (rat.getCurrentLang().equals("en_US")) {
				txtMovieName.setText(showGroupBean.strName_eng);
			} else {
				txtMovieName.setText(showGroupBean.strName_tc);
			}

			// When no screen type is given, the English name is searched instead; e.g. "IMAX 3D"
			// lowercases to "imax 3d" and sets the 3D flag.
			String strScreenType = showGroupBean.strScreenType_eng;
			if (strScreenType == null) {
				strScreenType = showGroupBean.strName_eng;
			}
			if (strScreenType.toLowerCase().indexOf("3d") >= 0)
			{
				bnShow3DWarning = true;
			}

			// The two dialogs are built one after the other, so when both flags are set both
			// warnings are shown.
			if(bnShowWarning)showWarning();
			if(bnShow3DWarning)show3DWarning();
		}
	}

	/**
	 * Finds the show whose id equals strShowId, shows its details and price, and loads its seat
	 * plan in the WebView; the loading dialog it opens is closed by the seat-plan thread.
	 */
	private void loadScheduleData() {
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_processing), null);

		int intSelectedIndex = 0;

		// find the correct show details and pre scoll the gallery
		int intIndex = 0;
		// The index defaults to 0, so if no show matches, the gallery goes back to its first item.
		for (ShowBean sb : showList) {
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), sb.strId + ":"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(sb.dtShowDateTime));
			if (sb.strId.equals(strShowId)) {
				showBean = sb;
				intSelectedIndex = intIndex;
			}
			intIndex++;
		}
		// Keeps the gallery highlight on the show being shown, e.g. after a reload started by a
		// gallery tap.
		glyTimeList.setSelection(intSelectedIndex);


		
		if (showBean != null) {
			// Both buttons are shown first for the selected show. Each of the three checks below
			// can only hide them.
			findViewById(R.id.login).setVisibility(View.VISIBLE);
			findViewById(R.id.register).setVisibility(View.VISIBLE);
			if (showBean.dtSalesStartDateTime.after(new Date())) {
				findViewById(R.id.login).setVisibility(View.GONE);
				findViewById(R.id.register).setVisibility(View.GONE);
			}

			if (showBean.dtSalesEndDateTime.before(new Date())) {
				findViewById(R.id.login).setVisibility(View.GONE);
				findViewById(R.id.register).setVisibility(View.GONE);
			}

			if (showBean.strAvailable != null
					&& showBean.strAvailable.equals("N")) {
				findViewById(R.id.login).setVisibility(View.GONE);
				findViewById(R.id.register).setVisibility(View.GONE);
			}

			// Date and time come from the same timestamp through two formatters, e.g. "05/03(Tue)"
			// style for the date and "19:15" for the time.
			txtShowDate.setText(showDateSdf.format(showBean.dtShowDateTime));
			txtShowTime.setText(showTimeSdf.format(showBean.dtShowDateTime));

			// Sets the title again from showGroupBean and updates the warning flags, but this path
			// shows no warning dialog.
			if (showGroupBean != null) {
				if (showGroupBean.strFilmCategory_eng.equals("III"))
				{
					bnShowWarning = true;
				}

				if (rat.getCurrentLang().equals("en_US")) {
					txtMovieName.setText(showGroupBean.strName_eng);
				} else {
					txtMovieName.setText(showGroupBean.strName_tc);
				}

				String strScreenType = showGroupBean.strScreenType_eng;
				if (strScreenType == null) {
					strScreenType = showGroupBean.strName_eng;
				}
				if (strScreenType.toLowerCase().indexOf("3d")>=0)
				{
					bnShow3DWarning = true;
				}

			}
			
			// Hall and venue names are found by id in the miscellaneous lists; an id with no match
			// leaves that part empty, e.g. venue "A" with no hall gives "A - ".
			String strShowHall = "";
			String strShowVenue = "";
			for (VenueFacilityBean vfb : miscBean.venueFacilityList) {
				if (vfb.strId.equals(showBean.strVenueFacilityId)) {
					if (rat.getCurrentLang().equals("en_US")) {
						strShowHall = vfb.strName_eng;
					} else {
						strShowHall = vfb.strName_tc;
					}
				}
			}
			for (VenueBean vb : miscBean.venueList) {
				if (vb.strId.equals(strVenueId)) {
					if (rat.getCurrentLang().equals("en_US")) {
						strShowVenue = vb.strName_eng;
					} else {
						strShowVenue = vb.strName_tc;
					}
				}
			}

			txtShowVenue.setText(strShowVenue + " - " + strShowHall);
			// Cleared first so a price from the previous show is not left showing while the new
			// one loads; on failure it stays empty.
			txtShowPrice.setText("");

			// The price request is asynchronous; its result is posted to the UI thread before it
			// touches the label.
			rat.getTicketPriceTaker().getData(strShowId,
					new BasicCallBack<List<TicketPriceBean>>() {

						@Override
						public void recivedData(final List<TicketPriceBean> data) {
							_Handler.post(new Runnable() {
								public void run() {
									if (data != null && data.size() > 0) {
										// Only the first price entry is shown, whatever the list's
										// order.
										TicketPriceBean tpb = data.get(0);
										double ftMaxPrice = tpb.ftPriceAmount;
										// For venue id "11" the constant CTL_DIRECTORCLUB_FIXFEE
										// is added to the shown amount.
										if(strVenueId.equals("11"))
										{
											ftMaxPrice+=ResourceTaker.CTL_DIRECTORCLUB_FIXFEE;
										}
										// "##0.#" keeps at most one decimal place and drops a
										// trailing zero, e.g. 85.0 shows as "$85" and 92.5 as
										// "$92.5".
										String strText = "$" + new DecimalFormat("##0.#").format(ftMaxPrice);
										txtShowPrice.setText(strText);
									}
								}
							});

						}

						@Override
						public void onFail(Exception ex) {
						}
					});

			/*
			 * Load the seat plan
			 */
			MapIOThread seatplanloader = new MapIOThread(
					new HashMap()) {
				@Override
				public Map kickOff(Map input) throws Throwable {
					// Runs on the MapIOThread, so the network fetch and string rewriting stay off
					// the UI thread; every view change is posted through _Handler.
					try {
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "Loading seatplan: "
									+ showBean.strSeatPlan);
						String strHtml = NetUtil.getResult(
								showBean.strSeatPlan,
								ResourceTaker.HTTP_TIMEOUT);

						// Each backslash becomes "%27" and each "?" becomes "%3f" before any
						// scripts are inserted, so the inserted asset text is not rewritten by
						// this step.
						strHtml = strHtml.replaceAll("\\\\", "%27").replaceAll(
								"\\?", "%3f");
						// The check is case-sensitive: only a literal "</HEAD>" or "</HEADER>"
						// receives the scripts, and a page with neither gets none.
						if (strHtml.indexOf("</HEAD>") > -1) {							
							// replaceAll reads "$" and "\" in its replacement text as group
							// references and escapes, so any text inserted this way must have them
							// escaped first.
							strHtml = strHtml
									.replaceAll(											
											"</HEAD>",
											"<script language=\"JavaScript\" type=\"text/javascript\">"
													+ ResourceTaker.pathRE(rat
															.readAssetFileByString("js/jquery-1.6.1.min.js"))
													+ "</script></HEAD>");
							// This replace matches the same closing tag, which now follows the
							// first script, so function.js is placed after jQuery and can use it.
							strHtml = strHtml
									.replaceAll(
											"</HEAD>",
											"<script language=\"JavaScript\" type=\"text/javascript\">"
													+ rat.readAssetFileByString("js/function.js")
													+ "</script></HEAD>");
						} else if (strHtml.indexOf("</HEADER>") > -1) {
							strHtml = strHtml
									.replaceAll(
											"</HEADER>",
											"<script language=\"JavaScript\" type=\"text/javascript\">"
													+ ResourceTaker.pathRE(rat
															.readAssetFileByString("js/jquery-1.6.1.min.js"))
													+ "</script></HEADER>");
							strHtml = strHtml
									.replaceAll(
											"</HEADER>",
											"<script language=\"JavaScript\" type=\"text/javascript\">"
													+ rat.readAssetFileByString("js/function.js")
													+ "</script></HEADER>");

						}

						// Adds onload="init()" and a black background to every "<BODY" tag; a
						// lower-case body tag is left as it is.
						strHtml = strHtml
								.replaceAll("<BODY",
										"<BODY onload=\"init()\" bgcolor=\"black\"");

						if (ResourceTaker.ISDEBUG)
							android.util.Log.d(getClass().getName(),
									"loadDataWithBaseURL seatplan: " + strHtml);

						// In debug builds the rewritten page is also written to a temp file; any
						// failure there is ignored so the seat plan still loads.
						if (ResourceTaker.ISDEBUG) {
						    try {
							    // debug mode only
							    File temp = File.createTempFile("CTL_SP_" + showBean.strId+"_",
							    		".html");
								FileUtil.writeString(temp, strHtml);
						    }catch(Exception ex)
						    {
						    	
						    }

						}
						// The seat-plan URL serves as base URL so relative images and links in the
						// page resolve against the server.
						final String strBaseUrl = showBean.strSeatPlan;
						final String strPage = strHtml;
						_Handler.post(new Runnable() {
							public void run() {
								wvSeatPlan.loadDataWithBaseURL(
										strBaseUrl, strPage, "text/html",
										"ISO8859-1", null);
							}
						});
						
						// Keeps the rewritten page; this method does not read it again.
						strSeatPlanHTML = strHtml;
						
					} catch (Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ShowGroupItem fail", ex);
						// Any fetch or rewrite failure is mapped to a message by exception type,
						// as in initData, and shown inside the WebView instead of in a dialog.
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = ex.getMessage();
						}
						final String strErrorMessage = strMessage;
						_Handler.post(new Runnable() {
							public void run() {
								wvSeatPlan
										.loadData(
												"<html><body bgcolor=\"black\" style=\"color: white\" align=\"center\" width=\"320px\">"
														+ strErrorMessage
														+ "</body></html>",
												"text/html", "UTF-8");
							}
						});
					} finally {
						// Closes the loading dialog that loadScheduleData opened, on success and
						// on failure.
						dismissLoading();
					}
					return input;
				}
			};
			seatplanloader.start();

		} else {
			// No show in the list has the requested id, so cancelling this error closes the
			// activity.
			showError("", getResources().getString(R.string.error_loadingshow_missing),
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		}

	}

	/**
	 * Orders shows by start time, earliest first; Collections.sort is stable, so shows with equal
	 * times keep the order the server gave.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {

		public int compare(ShowBean o1, ShowBean o2) {
			return o1.dtShowDateTime.compareTo(o2.dtShowDateTime);
		}

	}

	/**
	 * Member login dialog: the typed username plus the device id serve as credentials, and a
	 * successful login opens seat selection.
	 */
	public class LoginDialog extends Dialog {

		private EditText txtUsername;
		private EditText txtPassword;
		private Button btnLogin;

		public LoginDialog(Context context) {
			super(context);
			// ColorDrawable(0) is fully transparent, so only the layout's own background shows
			// around the dialog.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login);

			txtUsername = (EditText) findViewById(R.id.membername);
			txtPassword = (EditText) findViewById(R.id.memberpassword);
			btnLogin = (Button) findViewById(R.id.confirm);
			// The password field is hidden and filled with the device id, so the transaction is
			// created from the username and that id.
			txtPassword.setVisibility(View.GONE);
			txtPassword.setText(rat.getDeviceId());
			rat.getSetting().getString("USERNAME", null);
			
			TextView txtRegister = (TextView) findViewById(R.id.register); 
			// Opens the same registration page as the activity's register control, with the same
			// loading and error handling.
			txtRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						showLoading(
								getResources().getString(R.string.loading_win_title),
								getResources().getString(R.string.loading_msg_login),
								null);

						// Open the registration page
						Intent i = new Intent(ShowDetailActivity.this,CommonWebActivity.class);
						i.putExtra("URL",
								"https://m.ticketsite.example/mobile/android/getIMEI.jsp");
						startActivity(i);

						rat.getLogTool().logItem("section", "register");
					} catch (Exception e) {
						if (ResourceTaker.ISDEBUG)
							Log.e(getClass().getName(),
									"register onclick: " + e.toString());

						String strMessage = getResources().getString(
								R.string.error_unknown);
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dismissLoading();
									}
								});
					} finally {
						dismissLoading();
					}					
				}
			});

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty username does nothing: no message is shown and the dialog stays
					// open.
					if (txtUsername.getText().length() != 0) {
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"Username: " + txtUsername.getText());
						showLoading(getResources().getString(
								R.string.loading_win_title), getResources()
								.getString(R.string.loading_msg_login), null);
						// The login call runs on a MapIOThread so the network request stays off
						// the UI thread.
						MapIOThread thread = new MapIOThread(
								new HashMap()) {

							@Override
							public Map kickOff(Map input) throws Throwable {
								try {
									CLTransactionUtil currentTran = rat
											.createUserTransaction(
													txtUsername.getText()
															.toString(),
													txtPassword.getText()
															.toString());

									// A null transaction skips navigation, but the finally block
									// still closes the dialog and the loading indicator.
									if (currentTran != null) {
										SharedPreferences.Editor editor = rat.getSetting().edit();
										editor.putString("USERNAME",
												txtUsername.getText()
														.toString());
										// commit() writes the preference synchronously before seat
										// selection opens.
										editor.commit();

										// Go to the seat selection page
										Intent target = new Intent(
												ShowDetailActivity.this,
												SelectSeatActivity.class);
										// The same ids, date and origin this screen received are
										// forwarded, plus the username used to log in.
										target.putExtra(
												"SHOWGROUPID",
												strShowGroupId);
										target.putExtra(
												"SHOWID",
												strShowId);
										target
												.putExtra(
														"VENUEID",
														strVenueId);
										target.putExtra(
												"DATE",
												strTargetDate);
										target
												.putExtra(
														"FROM",
														strDataFrom);
										target
												.putExtra(
														"USERNAME",
														txtUsername.getText().toString());
										startActivity(target);
									}
								} catch (ExcryptException efex) {
									String strMessage = getResources()
											.getString(R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dismissLoading();
												}
											});
								} catch (CLServerErrorException se) {
									// Starts with the timeout text and switches it by the type of
									// the wrapped cause; a null cause or another cause keeps the
									// timeout text.
									String strMessage = getResources()
											.getString(
													R.string.error_network_timeout);
									Throwable ex = se.getCause();
									if (ex != null) {
										if (ex instanceof SocketTimeoutException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										} else if (ex instanceof UnknownHostException) {
											strMessage = getResources()
													.getString(
															R.string.error_no_network);
										} else if (ex instanceof HttpHostConnectException) {
											strMessage = getResources()
													.getString(
															R.string.error_server_maintain);
										} else if (ex instanceof SocketException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										}
									}
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dismissLoading();
												}
											});
								} catch (CLAPIException caex) {
									// Login error
									String strMessage = getResources()
											.getString(R.string.error_unknown);
									// Known API error codes select specific login messages; any
									// other code keeps the generic unknown-error text.
									if (caex.intCode == 11004) {
										strMessage = getResources()
												.getString(
														R.string.login_invlidpassword);
									} else if (caex.intCode == 11003) {
										strMessage = getResources()
												.getString(
														R.string.login_accountlocaked);
									} else if (caex.intCode == 11002) {
										strMessage = getResources()
												.getString(
														R.string.login_usernotfound);
									} else if (caex.intCode == 11005) {
										strMessage = getResources()
												.getString(
														R.string.login_creditcardexpired);
									} else if (caex.intCode == 11006) {
										strMessage = getResources()
												.getString(
														R.string.error_login_missingcreditcard);
									} else if (caex.intCode == 99991) {
										strMessage = getResources()
												.getString(
														R.string.error_login_systemproblem);
									}
									// Debug builds append the raw API message in brackets to the
									// localized text.
									if (ResourceTaker.ISDEBUG)
										strMessage += "("+caex.getMessage() +")";
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dismissLoading();
												}
											});
								} finally {
									// The dialog and the loading indicator close whatever the
									// outcome, including after startActivity.
									dismiss();
									dismissLoading();
								}
								return input;
							}

						};
						thread.start();
					}
				}
			});

			Button cancel = (Button) findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			rat.getLogTool().logItem("section", "login");
		}

	}

	/**
	 * Non-member login: six digits of a credit card number stand in for a username to open an
	 * anonymous transaction.
	 */
	public class NonMemberLoginDialog extends Dialog {
		private EditText txtCreditCardNum;
		private TextView txtBeaRemainder;
		private Button btnLogin;

		public NonMemberLoginDialog(Context context) {
			super(context);
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.nonmemberlogin);

			txtCreditCardNum = (EditText) findViewById(R.id.creditcard6digit);
			txtBeaRemainder = (TextView) findViewById(R.id.bea_reminder);

			// Link the reminder words to the credit card page
			Pattern wordMatcher = Pattern.compile(getResources().getString(
					R.string.nonmemberlogin_reminder_bea2));
			// The resource text is compiled as a regular expression; matching words become links
			// whose scheme is a fixed prefix followed by the current language code.
			Linkify.addLinks(txtBeaRemainder, wordMatcher, "citylinebeacreditcard"+ "tc://"
					+rat.getCurrentLang());

			Button cancel = (Button) findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			Button btnLogin = (Button) findViewById(R.id.confirm);

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Exactly six characters are needed; e.g. five digits fall through to the
					// reminder alert and no request is sent.
					if (txtCreditCardNum.getText().length() == 6) {
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"CreditCardNum length: "
											+ txtCreditCardNum.getText().length());
						showLoading(getResources().getString(
								R.string.loading_win_title), getResources()
								.getString(R.string.loading_msg_login), null);

						MapIOThread thread = new MapIOThread(
								new HashMap()) {
							@Override
							public Map kickOff(Map input) throws Throwable {
								try {
									// Runs on the MapIOThread; only ExcryptException and
									// CLAPIException are handled here, and any other exception
									// leaves kickOff after finally has closed both dialogs.
									CLTransactionUtil currentTran = rat
											.createAnonymousTransaction(txtCreditCardNum
													.getText().toString());

									if (currentTran != null) {
										// Go to the seat selection page
										Intent target = new Intent(
												ShowDetailActivity.this,
												SelectSeatActivity.class);
										target.putExtra(
												"SHOWGROUPID",
												strShowGroupId);
										target.putExtra(
												"SHOWID",
												strShowId);
										target
												.putExtra(
														"VENUEID",
														strVenueId);
										target.putExtra(
												"DATE",
												strTargetDate);
										target
												.putExtra(
														"FROM",
														strDataFrom);
										// The six digits are forwarded under the USERNAME key, in
										// the place the member flow puts the username.
										target
												.putExtra(
														"USERNAME",
														txtCreditCardNum.getText().toString());
										startActivity(target);
									}
								} catch (ExcryptException efex) {
									String strMessage = getResources()
											.getString(R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dismissLoading();
												}
											});
								} catch (final CLAPIException caex) {

									// The same error-code mapping as the member login; codes not
									// listed keep the generic text.
									String strMessage = getResources()
											.getString(R.string.error_unknown);
									// Login error
									if (caex.intCode == 11004) {
										strMessage = getResources()
												.getString(
														R.string.login_invlidpassword);
									} else if (caex.intCode == 11003) {
										strMessage = getResources()
												.getString(
														R.string.login_accountlocaked);
									} else if (caex.intCode == 11002) {
										strMessage = getResources()
												.getString(
														R.string.login_usernotfound);
									} else if (caex.intCode == 11005) {
										strMessage = getResources()
												.getString(
														R.string.login_creditcardexpired);
									} else if (caex.intCode == 11006) {
										strMessage = getResources()
												.getString(
														R.string.error_login_missingcreditcard);
									} else if (caex.intCode == 99991) {
										strMessage = getResources()
												.getString(
														R.string.error_login_systemproblem);
									}
									if (ResourceTaker.ISDEBUG)
										strMessage += "("+caex.getMessage() +")";
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dismissLoading();
												}
											});
								} finally {
									// The dialog and the loading indicator close on success and on
									// failure alike.
									dismiss();
									dismissLoading();
								}
								return input;
							}

						};
						thread.start();
					} else {
						// Shown when the input is not exactly six characters; the dialog stays
						// open for another try.
						String strMessage = getResources().getString(
								R.string.nonmemberlogin_reminder_alert);
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dismissLoading();
									}
								});
					}
				}
			});

			rat.getLogTool().logItem("section", "login");
		}
	}
	
	
    /**
     * Shows the 3D notice only when bnShow3DWarning is set; the confirm button just closes it.
     */
    void show3DWarning() {
        if ( bnShow3DWarning ) {
            AlertDialog.Builder alertBldr = new android.app.AlertDialog.Builder(
                    _self);

            alertBldr.setMessage(getString(R.string.warning3d_msg));
            alertBldr.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
            alertBldr.show();
        }
    }
	
    /**
     * Shows the category warning only when bnShowWarning is set; the confirm button only closes
     * the dialog and does not block the screen.
     */
    void showWarning() {
        if ( ResourceTaker.ISDEBUG )Log.d(getClass().getName(), "showWarning: "+bnShowWarning);
        if ( bnShowWarning ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning_title);
            builder.setMessage(R.string.warning_msg);
            builder.setPositiveButton(R.string.warning_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
                        }
                    });
            builder.show();
        }
    }
    
	
}
