/*
 * Shows a filterable list of events that are currently on sale. Nine data sets are fetched at once
 * through the taker objects. Each callback marks its slot in isCalled and calls checkCompleted, so
 * the last one to arrive starts processData. processData keeps only shows whose schedule windows
 * contain the current time and links them through group, location and venue to their events.
 * processTargetData then narrows that set by the price band and date range chosen in the UI, and
 * loadEventList shows the result in a grid or a list. While a ticketing transaction is open, a
 * countdown timer, a logout prompt on Back and an ad view run alongside.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupCategorySubCategoryBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.TicketTypeBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.Beans.VenueFacilityBean;
import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.citylineapps.taker.EventTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import jodd.util.Base64;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class EventListActivity extends _Abstract4TabActivity {

	/**
	 * The formatter is static, so every instance shares it, and each onCreate sets its time zone
	 * again. In the shown code it only formats dates for the debug logs in processData.
	 */
	private static final SimpleDateFormat sdfdatetime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * onCreate reads this extra key, but a value of "LOADING" leads to no action, so the extra has
	 * no effect on the screen here.
	 */
	public static final String EXTRA_FROM = "EXFRA_FROM";

	/**
	 * The two view modes accepted by loadEventList. intCurrentViewType keeps -1 until the user
	 * taps the view-type button, and processTargetData treats -1 as grid.
	 */
	public static final int VIEWTYPE_GRID = 1;
	public static final int VIEWTYPE_LIST = 2;

	/**
	 * Date filter keys, compared with equals in getTargetLimitDate and getTargetStartDate. A
	 * string that matches none of them leaves the end date at the current time.
	 */
	public static final String DATELIMITTYPE_ALL = "ALL";
	public static final String DATELIMITTYPE_TODAY = "TODAY";
	public static final String DATELIMITTYPE_TOMORROW = "TOMORROW";
	public static final String DATELIMITTYPE_WEEK = "WEEK";
	public static final String DATELIMITTYPE_MONTH = "MONTH";

	/**
	 * The order here must match the labels added to ltDayRange in buildLayout. The gallery
	 * listener uses the selected position to index this array, so position 3 means WEEK.
	 */
	public static final String[] DATELIMITTYELIST = new String[] { DATELIMITTYPE_ALL,
		DATELIMITTYPE_TODAY, DATELIMITTYPE_TOMORROW, DATELIMITTYPE_WEEK,
		DATELIMITTYPE_MONTH };

	/**
	 * Only these five keys pass setTargetPriceLimitType, and any other string falls back to ALL.
	 * PRICELIMITTYPE_O500 is compared by its constant, never by its text.
	 */
	public static final String PRICELIMITTYPE_ALL = "PRICELIMITTYPE_ALL";
	public static final String PRICELIMITTYPE_100 = "PRICELIMITTYPE_100";
	public static final String PRICELIMITTYPE_300 = "PRICELIMITTYPE_300";
	public static final String PRICELIMITTYPE_500 = "PRICELIMITTYPE_500";
	public static final String PRICELIMITTYPE_O500 = "PRICETLIMITYPE_O500";

	/**
	 * One slot per counted fetch in initData: 0 misc, 1 show group, 2 event, 3 show, 4 price, 5
	 * location, 6 schedule, 7 group support info, 8 event support info. isCalling takes each
	 * getData return value and is cleared on receipt. isCalled turns true on receipt. To add a
	 * fetch, grow both arrays and extend the check in checkCompleted, because totalApi is read
	 * from this length.
	 */
	private boolean[] isCalling = new boolean[9];
	private boolean[] isCalled = new boolean[9];

	/**
	 * Holds venueList, ticketTypeList and venueFacilityList. processData and processTargetData
	 * dereference it directly, so they depend on slot 0 having arrived.
	 */
	MiscellaneousBean miscBean;

	BeanArrayList<ShowGroupCategorySubCategoryBean> showGroupCategorySubCategoryList;

	BeanArrayList<ShowGroupBean> showGroupList;

	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;

	/**
	 * processData replaces this with the on-sale, deduplicated and sorted events. Every later
	 * filter pass narrows that reduced set and never the raw download.
	 */
	BeanArrayList<ShowEventBean> showEventList;

	BeanArrayList<ShowEventSupportInfoBean> showEventSupportInfoList;

	/**
	 * After processData this keeps only shows whose view and sales windows contain the time
	 * processing ran. processTargetData starts from this list on every filter change.
	 */
	BeanArrayList<ShowBean> showList;

	BeanArrayList<ShowLocationBean> showLocationList;

	BeanArrayList<ShowPriceBean> showPriceList;

	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;

	Map<String, View> mpViewType = new HashMap<String, View>();
	View vwCurrentViewType = null;
	/**
	 * -1 until the first toggle. The first tap on btnViewType then switches to LIST, because only
	 * an exact VIEWTYPE_LIST switches back to GRID.
	 */
	int intCurrentViewType = -1;
	Gallery glyDateList;
	TextView btnBacket, btnViewType, noDataTextView;

	GridView ltItemList = null;

	ListView ltItemList2 = null;

	TextView btnPriceAll, btnPrice100, btnPrice300, btnPrice500, btnPriceOver500;
	RelativeLayout noDataView;
	/**
	 * Labels for the date gallery, filled in buildLayout in the same order as DATELIMITTYELIST.
	 */
	List<String> ltDayRange = new ArrayList<String>();

	/**
	 * Current price band. processTargetData tests both bounds inclusively against each qualifying
	 * unit price. The defaults of 0 to 100000000 let every price through.
	 */
	String strTargetPriceType = PRICELIMITTYPE_ALL;
	float fltTargetPriceFrom = 0.0f;
	float fltTargetPriceTo = 100000000.0f;

	/**
	 * Date window for show times. Both bounds are inclusive in processTargetData. onCreate and the
	 * gallery listener reset the pair together, always from the same date type.
	 */
	Date dtTargetDateStart = new Date();
	Date dtTargetDateEnd = new Date();
	String strTargetDateEndType = DATELIMITTYPE_ALL;

	/**
	 * Keyed by each support row's strShowEventId but looked up with an event's strOId in the
	 * adapters. It holds only LAYOUT_GRAPHICS rows whose content starts with "http". A later row
	 * for the same key replaces an earlier one.
	 */
	Map<String, ShowEventSupportInfoBean> mpShowEventId2InfoLayoutGraphics = new HashMap<String, ShowEventSupportInfoBean>();
	/**
	 * Filled in processData with the venue found for each kept event. Only the first venue reached
	 * for an event is stored, because the put happens only when the event is first added.
	 * ListImageAdapter reads it by the event's strId.
	 */
	Map<String, VenueBean> mpShowEventId2Venue = new HashMap<String, VenueBean>();
	/**
	 * Set from the ad fetch, or null when it fails. initalAD reads the ad taker's current data
	 * rather than this map.
	 */
	Map<String,String> mpAD = new HashMap<String, String>();
	List<ADBean> adItems = new ArrayList<ADBean>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the shared formatter's zone to GMT+8, so the debug timestamps are printed in that
		// zone whatever the device zone is. The date filters use Calendar in the device's default
		// zone.
		sdfdatetime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		// The extras are optional: with no extras, or no EXTRA_FROM string, onCreate carries on
		// the same way.
		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			String strFrom = null;
			if (extras.getString(EXTRA_FROM) != null)
				strFrom = extras.getString(EXTRA_FROM);

			if (strFrom != null) {
				if (strFrom.equals("LOADING")) {
					// do nothing
				}
			}
		}

		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), rat.getUserAgent());

		}

		// setTargetLimitDate records ALL in strTargetDateEndType as well as returning the end
		// date. The next line reads that field, so these two steps must stay in this order.
		dtTargetDateEnd = setTargetLimitDate(DATELIMITTYPE_ALL);
		setTargetPriceLimitType(PRICELIMITTYPE_ALL);

		dtTargetDateStart = getTargetStartDate(strTargetDateEndType);

		// The layout must exist before initData. Its callbacks end in loadEventList, which touches
		// the views found here, and the loading dialog goes over this content.
		buildLayout();

		initData();

		rat.getLogTool().logItem("section","evtlist");
	}

	protected void buildLayout() {

		// Must come before every findViewById below, which would otherwise return null.
		setContentView(R.layout.eventlist);
		
		highlightTabEventOption();

		rat.resizeImageView(findViewById(R.id.topBannerLayout),
				R.drawable.topbanner);

		ltItemList = (GridView) findViewById(R.id.MainList);

		ltItemList2 = (ListView) findViewById(R.id.MainList2);

		noDataView = (RelativeLayout) findViewById(R.id.noDataView);

		noDataTextView = (TextView) findViewById(R.id.noDataMessage);

		// Five labels in the same order as DATELIMITTYELIST: all, today, tomorrow, one week, one
		// month.
		ltDayRange.add(getResources().getString(R.string.eventlist_all));
		ltDayRange.add(getResources().getString(R.string.eventlist_today));
		ltDayRange.add(getResources().getString(R.string.eventlist_tomorrow));
		ltDayRange.add(getResources().getString(R.string.eventlist_oneweek));
		ltDayRange.add(getResources().getString(R.string.eventlist_onemonth));

		glyDateList = (Gallery) findViewById(R.id.galleryDateList);
		
		// Filters again only when the selected type differs from the current one. At start the
		// current type is ALL, so a first report of position 0 triggers nothing. Choosing position
		// 2 sets TOMORROW, which gives a start at the next midnight and an end at the midnight
		// after it, and then re-runs processTargetData.
		glyDateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onNothingSelected(AdapterView<?> parent) {}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				if(!DATELIMITTYELIST[position].equals(strTargetDateEndType) ){
					rat.getLogTool().logItem("section", "dcevtlistdate");
					strTargetDateEndType = DATELIMITTYELIST[position];
					dtTargetDateEnd = getTargetLimitDate(strTargetDateEndType);
					dtTargetDateStart = getTargetStartDate(strTargetDateEndType);
					processTargetData();
				}
			}
		});
		
		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
				R.layout.moviedetaildateitem, R.id.textDate, ltDayRange);

		glyDateList.setAdapter(dateAdapter);

		btnBacket = (TextView) findViewById(R.id.btn_backet);
		// The basket opens only while a ticketing transaction exists. Otherwise an error dialog
		// with no cancel action asks the user to log in first.
		btnBacket.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (rat.getCurrentUTSVTransactionUtil() != null) {
					Intent intent = new Intent(_self, BasketActivity.class);
					startActivity(intent);
				} else {
					String strMessage = getResources().getString(
							R.string.login_first);
					showError("", strMessage, null);
				}
			}
		});

		btnViewType = (TextView) findViewById(R.id.btn_viewtype);
		// Flips between list and grid on the handler, changes the button icon to match and
		// re-filters, which rebuilds the adapter for the new mode. The current filters are kept.
		btnViewType.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "btnViewType clicked: "
							+ intCurrentViewType);
				if (intCurrentViewType == VIEWTYPE_LIST) {
					_Handler.post(new Runnable() {
						@Override public void run() {
							intCurrentViewType = VIEWTYPE_GRID;
							btnViewType.setBackgroundResource(R.drawable.btn_icon_view);
							processTargetData();
						}
					});
				} else {
					_Handler.post(new Runnable() {
						@Override public void run() {
							intCurrentViewType = VIEWTYPE_LIST;
							btnViewType.setBackgroundResource(R.drawable.btn_list_view);
							processTargetData();
						}
					});
				}
			}
		});

		// Each of the five price buttons follows the same pattern. It logs the tap, gives itself
		// the rounded border, clears the other four backgrounds, sets the band through
		// setTargetPriceLimitType and re-filters. Exactly one button stays highlighted.
		btnPriceAll = (TextView) findViewById(R.id.eventlist_price_all);
		btnPriceAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rat.getLogTool().logItem("section","dcevtlistprc");
				btnPriceAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
				btnPrice100.setBackgroundDrawable(null);
				btnPrice300.setBackgroundDrawable(null);
				btnPrice500.setBackgroundDrawable(null);
				btnPriceOver500.setBackgroundDrawable(null);
				setTargetPriceLimitType(PRICELIMITTYPE_ALL);
				processTargetData();
			}
		});
		btnPrice100 = (TextView) findViewById(R.id.eventlist_price_100);
		btnPrice100.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rat.getLogTool().logItem("section","dcevtlistprc");
				btnPriceAll.setBackgroundDrawable(null);
				btnPrice100.setBackgroundResource(R.drawable.rounded_rectangle_border);
				btnPrice300.setBackgroundDrawable(null);
				btnPrice500.setBackgroundDrawable(null);
				btnPriceOver500.setBackgroundDrawable(null);
				setTargetPriceLimitType(PRICELIMITTYPE_100);
				processTargetData();
			}
		});
		btnPrice300 = (TextView) findViewById(R.id.eventlist_price_300);
		btnPrice300.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rat.getLogTool().logItem("section","dcevtlistprc");
				btnPriceAll.setBackgroundDrawable(null);
				btnPrice100.setBackgroundDrawable(null);
				btnPrice300.setBackgroundResource(R.drawable.rounded_rectangle_border);
				btnPrice500.setBackgroundDrawable(null);
				btnPriceOver500.setBackgroundDrawable(null);
				setTargetPriceLimitType(PRICELIMITTYPE_300);
				processTargetData();
			}
		});
		// The 500 band covers unit prices from 301 to 500 inclusive.
		btnPrice500 = (TextView) findViewById(R.id.eventlist_price_500);
		btnPrice500.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rat.getLogTool().logItem("section","dcevtlistprc");
				btnPriceAll.setBackgroundDrawable(null);
				btnPrice100.setBackgroundDrawable(null);
				btnPrice300.setBackgroundDrawable(null);
				btnPrice500.setBackgroundResource(R.drawable.rounded_rectangle_border);
				btnPriceOver500.setBackgroundDrawable(null);
				setTargetPriceLimitType(PRICELIMITTYPE_500);
				processTargetData();
			}
		});
		// The over-500 band goes through the final else branch of setTargetPriceLimit, which gives
		// 501 to 100000000.
		btnPriceOver500 = (TextView) findViewById(R.id.eventlist_price_o500);
		btnPriceOver500.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rat.getLogTool().logItem("section","dcevtlistprc");
				btnPriceAll.setBackgroundDrawable(null);
				btnPrice100.setBackgroundDrawable(null);
				btnPrice300.setBackgroundDrawable(null);
				btnPrice500.setBackgroundDrawable(null);
				btnPriceOver500.setBackgroundResource(R.drawable.rounded_rectangle_border);
				setTargetPriceLimitType(PRICELIMITTYPE_O500);
				processTargetData();
			}
		});

		// The starting highlight matches the ALL band. The bounds are set again here so the button
		// look and the filter values agree.
		btnPriceAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
		btnPrice100.setBackgroundDrawable(null);
		btnPrice300.setBackgroundDrawable(null);
		btnPrice500.setBackgroundDrawable(null);
		btnPriceOver500.setBackgroundDrawable(null);
		setTargetPriceLimitType(PRICELIMITTYPE_ALL);

		// Fetched here because onStart, onResume and the timer code use these views. The ad
		// lifecycle calls check adView for null first.
		adView = (ADView) findViewById(R.id.adView);
		llTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
		txtTimer = (TextView) findViewById(R.id.textTimer);
		
	}

	/**
	 * Starts ten asynchronous fetches in one pass. Only the first nine are tracked by slot; the ad
	 * fetch stays outside the checks. The loading dialog shown first is closed by
	 * processTargetData on success or by the first failing onFail. The method always returns true.
	 */
	protected boolean initData() {
		final int totalApi = isCalling.length;
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);

		isCalling[0] = rat.getEventMiscTaker().getData(
				new BasicCallBack<MiscellaneousBean>() {

					@Override
					public void recivedData(MiscellaneousBean t) {
						// After storing the data, every receive handler clears its isCalling slot,
						// sets its isCalled slot and counts the finished fetches. That count is
						// used only for the log line, and checkCompleted tests the flags itself.
						miscBean = t;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "MiscItem got");

						isCalling[0] = false;
						isCalled[0] = true;
						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "MiscItem fail",
									arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							// In debug builds the API exception's own message replaces the
							// maintenance text.
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						// Cancelling this dialog finishes the activity. Because this slot never
						// becomes true, checkCompleted can no longer reach processData.
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 1 stores the show groups. The receive and failure handling below mirror slot 0,
		// with debug logs of each group's id and name.
		isCalling[1] = rat.getEventShowGroupTaker().getData(
				new BasicCallBack<BeanArrayList<ShowGroupBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowGroupBean> arg0) {

						showGroupList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowGroupItem got");

						isCalling[1] = false;
						isCalled[1] = true;

						Date dt = new Date();

						if (ResourceTaker.ISDEBUG) {
							if (showGroupList != null)
								for (Iterator<ShowGroupBean> i = showGroupList
										.iterator(); i.hasNext();) {
									ShowGroupBean sgb = i.next();
									Log.d(this.getClass().getName(),
											"ShowGroupBean id: "
											+ sgb.strId
											+ " name: "
											+ sgb.strName_tc);
								}
						}
						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowGroupItem fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 2 stores the events that processData later filters and sorts.
		isCalling[2] = rat.getEventTaker().getData(
				new BasicCallBack<BeanArrayList<ShowEventBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowEventBean> arg0) {

						showEventList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowEventItem got size: " + showEventList.size());

						isCalling[2] = false;
						isCalled[2] = true;

						Date dt = new Date();

						if (ResourceTaker.ISDEBUG) {
							if (showEventList != null)
								for (Iterator<ShowEventBean> i = showEventList
										.iterator(); i.hasNext();) {
									ShowEventBean sgb = i.next();
									Log.d(this.getClass().getName(),
											"ShowEventBean id: "
											+ sgb.strId
											+ " oid: "
											+ sgb.strOId
											+ " name: "
											+ sgb.strName_tc);
								}
						}
						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowEventItem fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 3 stores the shows that drive both filtering passes.
		isCalling[3] = rat.getEventShowTaker().getData(
				new BasicCallBack<BeanArrayList<ShowBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowBean> arg0) {

						showList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowBean list got");

						isCalling[3] = false;
						isCalled[3] = true;

						Date dt = new Date();

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowEventItem fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 4 stores the prices that processTargetData matches by strShowId.
		isCalling[4] = rat.getEventShowPriceTaker().getData(
				new BasicCallBack<BeanArrayList<ShowPriceBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowPriceBean> arg0) {

						showPriceList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowPriceBean got");

						isCalling[4] = false;
						isCalled[4] = true;

						Date dt = new Date();

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowPriceBean fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 5 stores show locations, which link a show group to a venue in processData.
		isCalling[5] = rat.getEventShowLocationTaker().getData(
				new BasicCallBack<BeanArrayList<ShowLocationBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowLocationBean> arg0) {

						showLocationList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowLocationBean got size: " + showLocationList.size());

						isCalling[5] = false;
						isCalled[5] = true;

						Date dt = new Date();
						if (ResourceTaker.ISDEBUG) {
							if (showLocationList != null)
								for (Iterator<ShowLocationBean> i = showLocationList
										.iterator(); i.hasNext();) {
									ShowLocationBean sgb = i.next();
									Log.d(this.getClass().getName(),
											"ShowLocationBean id: "
											+ sgb.strId
											+ " /ShowGroupId: "
											+ sgb.strShowGroupId
											+ " /SeatNature: "
											+ sgb.strSeatNature);
									// Stops after the first entry, so the debug log shows a single
									// sample location rather than the whole list.
									break;
								}
						}

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);

						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowLocationBean fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 6 stores the sale and view schedules checked against the current time in
		// processData.
		isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(
				new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowAcsScheduleBean> arg0) {

						showAcsScheduleList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowAcsScheduleBean got: " + showAcsScheduleList.size());

						isCalling[6] = false;
						isCalled[6] = true;

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);
						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowAcsScheduleBean fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 7 stores group support info. The shown processing never reads it, but its arrival
		// is still required before processData runs.
		isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(
				new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowGroupSupportInfoBean> arg0) {

						showGroupSupportInfoList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowGroupSupportInfoBean got: "
									+ showGroupSupportInfoList.size());

						isCalling[7] = false;
						isCalled[7] = true;

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);
						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowGroupSupportInfoBean fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// Slot 8 stores the event support info from which processData builds
		// mpShowEventId2InfoLayoutGraphics.
		isCalling[8] = rat.getEventShowEventSupportInfoTaker().getData(
				new BasicCallBack<BeanArrayList<ShowEventSupportInfoBean>>() {

					@Override
					public void recivedData(
							BeanArrayList<ShowEventSupportInfoBean> arg0) {

						showEventSupportInfoList = arg0;
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowEventSupportInfoBean got: "
									+ showEventSupportInfoList.size());

						isCalling[8] = false;
						isCalled[8] = true;

						int calledApi = 0;
						for (int i = 0; i < totalApi; i++) {
							if (isCalled[i])
								calledApi++;
						}

						if (_AbstractResourceTaker.ISDEBUG)
							Log.i(this.getClass().getName(), "calledApi: "
									+ calledApi + "/" + totalApi);
						checkCompleted();

					}

					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"ShowEventSupportInfoBean fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						dismissLoading();

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									public void onCancel(
											DialogInterface dialog) {
										finish();
									}
								});
					}
				});

		// The ad fetch uses no slot, so its result neither gates nor delays the event list.
		rat.getADSourceTaker().getData(
				new BasicCallBack<Map<String, String>>() {

					@Override
					public void recivedData(Map arg0) {

						// The raw Map from the callback is cast to string keys and values without
						// any check.
						mpAD = (Map<String, String>) arg0;
						initalAD();

					}

					// An ad failure shows no dialog. It clears mpAD and still calls initalAD,
					// which shows an ad only if the ad taker holds current data.
					@Override
					public void onFail(Exception arg0) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(),
									"AD fail", arg0);

						String strMessage = getResources().getString(
								R.string.error_unknown);

						if (arg0 instanceof SocketTimeoutException
								|| arg0 instanceof ConnectTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (arg0 instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (arg0 instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (arg0 instanceof CLAPIException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG)
								strMessage = arg0.getMessage();
						}

						mpAD = null;
						initalAD();
					}
				});

		return true;
	}

	/**
	 * Runs after each successful fetch, so processing starts only on the call where the ninth slot
	 * turns true. If any fetch fails, its slot stays false and processing never starts; the error
	 * dialog takes over.
	 */
	private void checkCompleted() {
		boolean readyToProcess = false;
		if (isCalled[0] == true && isCalled[1] == true && isCalled[2] == true
				&& isCalled[3] == true && isCalled[4] == true && isCalled[5] == true
				&& isCalled[6] == true && isCalled[7] == true && isCalled[8] == true)
			readyToProcess = true;

		if (readyToProcess) {

			processData();
		}

	}

	/**
	 * Posts the join to _Handler, so it runs there whatever thread delivered the last callback. It
	 * shows a processing message, indexes the layout graphics and builds the on-sale lists, then
	 * hands over to processTargetData.
	 */
	private void processData() {

		_Handler.post(new Runnable(){
			@Override
			public void run() {
				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "processing data...");

				showLoading(getResources().getString(R.string.loading_win_title),
						getResources().getString(R.string.loading_msg_processing), null);

				// The venue facilities are only logged in debug builds and do not affect the
				// lists.
				if (miscBean.venueFacilityList != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "venueFacilityList: " + miscBean.venueFacilityList.size());
					for (VenueFacilityBean b : miscBean.venueFacilityList) {
						if (ResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "venueFacility: "
								+ b.strName_tc);

					}

				}

				if (showEventSupportInfoList != null) {
					for (ShowEventSupportInfoBean bean : showEventSupportInfoList) {
						if (bean.strFileContent != null &&
								bean.strFileExtension != null &&
								bean.strShowEventSupportInfoNatureId != null)
								if (bean.strFileContent.startsWith("http")) {
								}
						// A row counts only if it has content, an extension and a nature id, its
						// content starts with "http", and its nature is exactly LAYOUT_GRAPHICS.
						// For example, a row whose content starts with "http" and whose nature is
						// LAYOUT_GRAPHICS is stored under its strShowEventId.
						if (bean.strFileContent != null &&
								bean.strFileExtension != null &&
								bean.strShowEventSupportInfoNatureId != null &&
								bean.strFileContent.startsWith("http") &&
								bean.strShowEventSupportInfoNatureId.equals("LAYOUT_GRAPHICS")) {
							mpShowEventId2InfoLayoutGraphics.put(bean.strShowEventId, bean);
						}
					}
				}

				// Taken once, so every schedule and show comparison in this pass uses the same
				// instant.
				Calendar clNow = Calendar.getInstance();
				Date dtNow = clNow.getTime();

				// If any of these four lists is null, the filter and the field replacement are
				// skipped. processTargetData still runs on the lists as they are.
				if (showList != null && showGroupList != null
						&& showEventList != null && showAcsScheduleList != null) {

					List<String> showIdList = new ArrayList<String>();
					List<String> showGroupIdList = new ArrayList<String>();
					List<String> showEventIdList = new ArrayList<String>();

					BeanArrayList<ShowBean> showResultList = new BeanArrayList<ShowBean>();
					BeanArrayList<ShowGroupBean> showGroupResultList = new BeanArrayList<ShowGroupBean>();
					BeanArrayList<ShowEventBean> showEventResultList = new BeanArrayList<ShowEventBean>();

					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "before check valid showlist size: " + showList.size());
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(),
								"before check valid showgrouplist size: "
								+ showGroupList.size());
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "before check valid eventlist size: " + showEventList.size());

					// Checks each show against the schedule rows with the same strShowId. A show
					// is kept at the first row whose view window and sales window both contain
					// now, inclusive, provided the show time is now or later. Once kept, further
					// rows for that show are skipped. Rows that fail do not stop later rows for
					// the same show from being tried.
					for (Iterator<ShowBean> showIterator = showList.iterator(); showIterator.hasNext();) {
						ShowBean showBean = showIterator.next();
						String showId = showBean.strId;
						for (Iterator<ShowAcsScheduleBean> i = showAcsScheduleList.iterator(); i.hasNext();) {
							ShowAcsScheduleBean scheduleBean = i.next();
							if (showId.equals(scheduleBean.strShowId) && !showIdList.contains(showId)) {
								if (ResourceTaker.ISDEBUG)
									Log.d(this.getClass().getName(),
											"checking schedule: ShowId("
											+ showId
											+ ") viewstart: "
											+ sdfdatetime
											.format(scheduleBean.dtViewStartDateTime)
											+ " viewend: "
											+ sdfdatetime
											.format(scheduleBean.dtViewEndDateTime)
											+ " now: "
											+ sdfdatetime.format(dtNow));
								if ((scheduleBean.dtViewStartDateTime.before(dtNow) ||
										 scheduleBean.dtViewStartDateTime.equals(dtNow)) &&
									(scheduleBean.dtViewEndDateTime.after(dtNow) ||
										 scheduleBean.dtViewEndDateTime.equals(dtNow)) &&
									(scheduleBean.dtSalesStartDateTime.before(dtNow) ||
										 scheduleBean.dtSalesStartDateTime.equals(dtNow)) &&
									(scheduleBean.dtSalesEndDateTime.after(dtNow) ||
										 scheduleBean.dtSalesEndDateTime.equals(dtNow)) &&
									(showBean.dtShowDateTime.after(dtNow) ||
										 showBean.dtShowDateTime.equals(dtNow))) {

									showIdList.add(showId);

									showResultList.add(showBean);
									// Walks show to group to location to venue to event. The group
									// is added only on the first show that reaches it. Its
									// strShowEventOId is matched against event strId, and an event
									// is kept only when at least one location of its group names a
									// venue in miscBean.venueList. A second show in an
									// already-added group adds the show but does not walk the
									// chain again.
									String showGroupId = showBean.strShowGroupId;
									for (Iterator<ShowGroupBean> showGroupIterator = showGroupList.iterator(); showGroupIterator
											.hasNext();) {
										ShowGroupBean showGroupBean = showGroupIterator
												.next();
										if (showGroupId
												.equals(showGroupBean.strId)
												&& !showGroupIdList
												.contains(showGroupId)) {
											showGroupIdList.add(showGroupId);
											showGroupResultList
											.add(showGroupBean);
											String eventId = showGroupBean.strShowEventOId;
											for (Iterator<ShowLocationBean> j = showLocationList
													.iterator(); j.hasNext();) {
												ShowLocationBean showLocationBean = j
														.next();

												if (showGroupId
														.equals(showLocationBean.strShowGroupId)) {
													String venueId = showLocationBean.strVenueId;
													for (Iterator<VenueBean> k = miscBean.venueList
															.iterator(); k
															.hasNext();) {
														VenueBean venueBean = k
																.next();
														if (venueId
																.equals(venueBean.strId)) {

															for (Iterator<ShowEventBean> l = showEventList
																	.iterator(); l
																	.hasNext();) {
																ShowEventBean eventBean = l
																		.next();
																if (eventId
																		.equals(eventBean.strId)
																		&& !showEventIdList
																		.contains(eventId)) {
																	showEventIdList
																	.add(eventId);
																	showEventResultList
																	.add(eventBean);
																	if (ResourceTaker.ISDEBUG)
																		Log.d(this
																				.getClass()
																				.getName(),
																				"add event: (eventid:"
																				+ eventBean.strId
																				+ ")/(showid:"
																				+ showBean.strId
																				+ ") "
																				+ eventBean.strName_tc);
																	mpShowEventId2Venue
																	.put(eventId,
																			venueBean);
																}
															}

														}
													}
												}
											}

										}
									}
								}
							}
						}
					}

					// Replaces the downloaded lists with the kept subsets. From here on every
					// filter change works on these.
					showList = showResultList;
					showGroupList = showGroupResultList;
					showEventList = showEventResultList;

					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(),
								"after check valid showlist size: "
								+ showIdList.size());
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(),
								"after check valid showgrouplist size: "
								+ showGroupList.size());

					// Orders the kept events with the event taker's comparator so the first
					// display is sorted.
					showEventList.sort(new EventTaker.EventBeanComparator());

					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "valid eventList size: " + showEventList.size());

				}

				// Runs even when the join above was skipped, so the list is always drawn and the
				// loading dialog is closed.
				processTargetData();

			}
		});

	}

	/**
	 * Rebuilds the visible events from the current filter fields on each call. It walks show, then
	 * its price rows, then the ticket type, then the group, then the event. Unlike processData, it
	 * does not check location or venue. dtNow is taken fresh, so shows that started since the last
	 * pass drop out.
	 */
	private void processTargetData() {

		_Handler.post(new Runnable() {
			@Override
			public void run() {
				BeanArrayList<ShowBean> showFilteredList = new BeanArrayList<ShowBean>();
				BeanArrayList<ShowGroupBean> showGroupFilteredList = new BeanArrayList<ShowGroupBean>();
				BeanArrayList<ShowEventBean> showEventFilteredList = new BeanArrayList<ShowEventBean>();

				List<String> showIdList = new ArrayList<String>();
				List<String> showGroupIdList = new ArrayList<String>();
				List<String> showEventIdList = new ArrayList<String>();

				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "before check display showlist size: " + showList.size());

				Date dtNow = new Date();

				for (Iterator<ShowBean> showIterator = showList.iterator(); showIterator
						.hasNext();) {
					ShowBean showBean = showIterator.next();
					String showId = showBean.strId;
					// A show can have several price rows. The first row with a matching ticket
					// type that passes every test adds the show, and showIdList blocks any later
					// additions.
					for (Iterator<ShowPriceBean> showPriceIterator = showPriceList
							.iterator(); showPriceIterator.hasNext();) {
						ShowPriceBean showPriceBean = showPriceIterator.next();
						if (showId.equals(showPriceBean.strShowId)) {
							for (Iterator<TicketTypeBean> ttIterator = miscBean.ticketTypeList.iterator(); ttIterator
									.hasNext();) {
								TicketTypeBean ttbean = ttIterator.next();
								// A show passes when at least one of its prices, with a ticket
								// type of nature "0", lies in the band and its show time lies in
								// the date range and is not in the past. Both price bounds count,
								// so the 300 band takes 101 up to and including 300. Both date
								// bounds count, so under TODAY a show at exactly next midnight is
								// still listed.
								if (ttbean.strId
										.equals(showPriceBean.strTicketTypeId)
										&& ttbean.strNature
										.equals("0")
										&& showPriceBean.ftUnitPrice >= fltTargetPriceFrom
										&& showPriceBean.ftUnitPrice <= fltTargetPriceTo
										&& (showBean.dtShowDateTime
										.before(dtTargetDateEnd) || showBean.dtShowDateTime
										.equals(dtTargetDateEnd))
										&& (showBean.dtShowDateTime
										.after(dtTargetDateStart) || showBean.dtShowDateTime
										.equals(dtTargetDateStart))
										&& (showBean.dtShowDateTime
										.after(dtNow) || showBean.dtShowDateTime
										.equals(dtNow))
										&& !showIdList.contains(showId)) {
									showIdList.add(showId);
									showFilteredList.add(showBean);
									String showGroupId = showBean.strShowGroupId;
									// Each group and each event is added at most once, tracked by
									// id lists, even when several shows point to the same one.
									for (Iterator<ShowGroupBean> showGroupIterator = showGroupList
											.iterator(); showGroupIterator
											.hasNext();) {
										ShowGroupBean showGroupBean = showGroupIterator
												.next();
										if (showGroupId
												.equals(showGroupBean.strId)
												&& !showGroupIdList
												.contains(showGroupId)) {
											showGroupIdList.add(showGroupId);
											showGroupFilteredList
											.add(showGroupBean);
											String eventId = showGroupBean.strShowEventOId;
											for (Iterator<ShowEventBean> eventIterator = showEventList
													.iterator(); eventIterator
													.hasNext();) {
												ShowEventBean eventBean = eventIterator
														.next();
												if (eventId
														.equals(eventBean.strId)
														&& !showEventIdList
														.contains(eventId)) {
													showEventIdList
													.add(eventId);
													showEventFilteredList
													.add(eventBean);
													if (ResourceTaker.ISDEBUG)
														Log.d(this.getClass().getName(),
																"showFilteredList added: "
																+ eventBean.strName_tc
																+ "("
																+ eventBean.strId
																+ ")");
												}
											}

										}
									}
								}
							}
						}
					}

				}

				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "after check display showlist size: " + showFilteredList.size());

				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "showEventFilteredList size: " + showEventFilteredList.size());

				// Sorts again, because the filtered events come out in show order, not in the
				// order of the list they were taken from.
				showEventFilteredList.sort(new EventTaker.EventBeanComparator());

				// Before the first view-type toggle the value is -1, so the grid is used.
				if (intCurrentViewType == -1) {
					loadEventList(showEventFilteredList, VIEWTYPE_GRID);
				} else
					loadEventList(showEventFilteredList, intCurrentViewType);

				// Closes the loading dialog opened by initData or processData.
				dismissLoading();
			}
		});

	}

	/**
	 * Posts the view work to _Handler. A non-empty list hides the no-data panel and fills either
	 * the grid or the list with a new adapter, which also handles clicks. An empty or null list
	 * hides both and shows the no-event message.
	 */
	protected void loadEventList(final BeanArrayList<ShowEventBean> showEventList,
			final int intViewType) {

		_Handler.post(new Runnable(){
			@Override
			public void run() {
				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "loadEventList(" + showEventList.size()
						+ ") : "
						+ (intViewType == VIEWTYPE_GRID ? "GRID" : "LIST"));

				if (showEventList != null && showEventList.size() > 0) {
					noDataView.setVisibility(View.GONE);
					if (intViewType == VIEWTYPE_GRID) {
						ltItemList2.setVisibility(View.GONE);
						ImageAdapter ia = new ImageAdapter(showEventList);
						// Clears the old grid adapter before attaching the new one. The list
						// branch assigns its adapter directly.
						ltItemList.setAdapter(null);
						ltItemList.setFastScrollEnabled(true);
						ltItemList.setAdapter(ia);
						ltItemList.setOnItemSelectedListener(ia);
						ltItemList.setOnItemClickListener(ia);
						ltItemList.setVisibility(View.VISIBLE);
					} else if (intViewType == VIEWTYPE_LIST) {
						ltItemList.setVisibility(View.GONE);
						ListImageAdapter ia = new ListImageAdapter(showEventList);
						ltItemList2.setFastScrollEnabled(true);
						ltItemList2.setAdapter(ia);
						ltItemList2.setOnItemSelectedListener(ia);
						ltItemList2.setOnItemClickListener(ia);
						ltItemList2.setVisibility(View.VISIBLE);
					}

				} else {
					noDataTextView.setText(R.string.no_event_avaliable);
					ltItemList.setVisibility(View.GONE);
					ltItemList2.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Grid adapter for event cards. Each cell shows a title in the current language and a
	 * thumbnail. The image comes from the per-event drawable cache or is downloaded from the
	 * event's layout-graphics URL. getItem returns the position itself, so the click handler reads
	 * the bean straight from showEventList.
	 */
	public class ImageAdapter extends BaseAdapter implements
	AdapterView.OnItemSelectedListener,
	AdapterView.OnItemClickListener
	{
		private Context mContext;
		BeanArrayList<ShowEventBean> showEventList;

		public ImageAdapter(BeanArrayList<ShowEventBean> showEventList) {
			this.showEventList = showEventList;
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Gallery ImageView Width: "
					+ rat.getScreenWidth() );

		}

		@Override public int getCount() {
			return showEventList.size();
		}

		@Override public Object getItem(int position) {
			return position;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The image is reset to the placeholder and the tag cleared
		 * before anything else, so a recycled cell never keeps the previous event's picture. The
		 * source order is the cached drawable first, then a download from the layout-graphics URL
		 * found by the event's strOId, and otherwise the placeholder stays.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService("layout_inflater");
				view = vi.inflate(R.layout.eventgriditem, null);
			}

			final ImageView imgCurrentImage;
			imgCurrentImage = (ImageView) view.findViewById(R.id.moiveImage);
			TextView txtTitleView = (TextView) view.findViewById(R.id.itemTitle);

			txtTitleView.setTextAppearance(_self, R.style.CodeFont_White_Bold);


			final ImageView view1 = (ImageView) view.findViewById(R.id.imageClassThree);


			final ShowEventBean sgBean = showEventList.get(position);

			// Only the "zh_TW" language gets the strName_tc title. Any other language gets
			// strName_eng at a 13sp text size.
			if (rat.getCurrentLang().equals("zh_TW")) {
				txtTitleView.setText(sgBean.strName_tc);
			}
			else {
				txtTitleView.setText(sgBean.strName_eng);
				txtTitleView.setTextSize(13.0F);
			}

			Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
			imgCurrentImage.setImageDrawable(dwDefault);
			imgCurrentImage.setTag(null);
			try {
				if (rat.getEventDrawable(sgBean) != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "event image found on resources map");
					imgCurrentImage.setImageDrawable(rat.getEventDrawable(sgBean));
				}
				else if (mpShowEventId2InfoLayoutGraphics.get(sgBean.strOId) != null) {
					ShowEventSupportInfoBean sesibean = mpShowEventId2InfoLayoutGraphics.get(sgBean.strOId);
					String strUrl = sesibean.strFileContent;

					// A download failure puts the placeholder back through the handler. Success
					// stores the drawable in the per-event cache before the tag check, so even a
					// cell that has moved on to another event leaves the image for the next bind.
					BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>() {
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "Fail to download image", ex);

							_Handler.post(new Runnable() {
								public void run() {
									Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
									imgCurrentImage.setImageDrawable(dwDefault);
								}
							});
						}

						public void recivedData(final Drawable dwImage) {
							rat.setEventDrawable(sgBean,dwImage);
							// only update the image if this callback is still the view's current request
							final BasicCallBack<Drawable> cb2 = this;
							final boolean sameTag = equals(imgCurrentImage.getTag());
							if (sameTag)
								_Handler.post(new Runnable() {
									public void run() {
										if (dwImage != null) {
											// Turns on anti-aliasing, with the received drawable
											// handled as a BitmapDrawable.
											BitmapDrawable bmd = (BitmapDrawable) dwImage;
											bmd.setAntiAlias(true);
										}
										// Checked again on the handler because the cell may have
										// been rebound between posting and running.
										if (!cb2.equals(imgCurrentImage.getTag())) return;
										imgCurrentImage.setImageDrawable(dwImage);
									}
								});
						}
					};
					// The tag is set before queuing, so a callback that completes quickly still
					// finds itself as the current tag.
					imgCurrentImage.setTag(cb);
					rat.queueDownloadImage(strUrl, rat
							.getLowQImageUtil(), cb);
				}
			} catch (Exception e) {
				imgCurrentImage.setImageDrawable(dwDefault);
			}

			return view;
		}

		@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(this.getClass().getName(), "Nothing Selected in Gallery view");
		}

		/**
		 * Opens the detail screen, passing the event's strId under the EVENTID extra.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowEventBean seb = showEventList.get(position);

			Intent target = new Intent(EventListActivity.this,
					EventDetailActivity.class);
			target.putExtra("EVENTID", seb.strId);
			startActivity(target);

		}
	}

	/**
	 * List-row adapter built like ImageAdapter but using the list-row layout. It also shows the
	 * venue name taken from mpShowEventId2Venue by the event's strId, in Traditional Chinese or
	 * English to match the title.
	 */
	public class ListImageAdapter extends BaseAdapter implements
	AdapterView.OnItemSelectedListener,
	AdapterView.OnItemClickListener
	{
		private Context mContext;
		BeanArrayList<ShowEventBean> eventList;

		public ListImageAdapter(BeanArrayList<ShowEventBean> eventList) {
			this.eventList = eventList;
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "ImageView Width: "
					+ rat.getScreenWidth() );

		}

		@Override 
		public int getCount() {
			return eventList.size();
		}

		@Override public Object getItem(int position) {
			return position;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The image handling matches the grid adapter: placeholder
		 * and cleared tag first, then cache, download or placeholder.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService("layout_inflater");
				view = vi.inflate(R.layout.eventlistitem, null);
			}

			final ImageView imgCurrentImage;
			imgCurrentImage = (ImageView) view.findViewById(R.id.moiveImage);
			TextView txtTitleView = (TextView) view.findViewById(R.id.itemTitle);
			TextView txtLocation = (TextView) view.findViewById(R.id.textEventLocation);
			
			final ShowEventBean sgBean = eventList.get(position);


			if (rat.getCurrentLang().equals("zh_TW")) {
				txtTitleView.setText(sgBean.strName_tc);
				// The venue map is keyed by strId here, while the image lookup below uses strOId.
				txtLocation.setText(mpShowEventId2Venue.get(sgBean.strId).strName_tc);
			}
			else
			{
				txtTitleView.setText(sgBean.strName_eng);
				txtTitleView.setTextSize(13.0F);
				txtLocation.setText(mpShowEventId2Venue.get(sgBean.strId).strName_eng);
			}

			Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
			imgCurrentImage.setImageDrawable(dwDefault);
			imgCurrentImage.setTag(null);
			try {
				if (rat.getEventDrawable(sgBean) != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "event image found on resources map");
					imgCurrentImage.setImageDrawable(rat.getEventDrawable(sgBean));
				}
				else if (mpShowEventId2InfoLayoutGraphics.get(sgBean.strOId) != null) {
					ShowEventSupportInfoBean sesibean = mpShowEventId2InfoLayoutGraphics.get(sgBean.strOId);
					String strUrl = sesibean.strFileContent;

					// Same callback logic as in the grid adapter: cache first, then a tag check
					// before posting and again on the handler before setting the image.
					BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>() {
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "Fail to download image", ex);

							_Handler.post(new Runnable() {
								public void run() {
									Drawable dwDefault = getResources().getDrawable(R.drawable.event_loading_thumbnail);
									imgCurrentImage.setImageDrawable(dwDefault);
								}
							});
						}

						public void recivedData(final Drawable dwImage) {
							rat.setEventDrawable(sgBean,dwImage);
							// only update the image if this callback is still the view's current request
							final BasicCallBack<Drawable> cb2 = this;
							final boolean sameTag = equals(imgCurrentImage.getTag());
							if (sameTag)
								_Handler.post(new Runnable() {
									public void run() {
										if (dwImage != null) {
											BitmapDrawable bmd = (BitmapDrawable) dwImage;
											bmd.setAntiAlias(true);
										}
										if (!cb2.equals(imgCurrentImage.getTag())) return;
										imgCurrentImage.setImageDrawable(dwImage);
									}
								});
						}
					};
					imgCurrentImage.setTag(cb);
					rat.queueDownloadImage(strUrl, rat
							.getLowQImageUtil(), cb);
				}
			} catch (Exception e) {
				imgCurrentImage.setImageDrawable(dwDefault);
			}

			return view;
		}

		@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(this.getClass().getName(), "Nothing Selected in Gallery view");
		}

		/**
		 * Opens the detail screen for the event in the tapped row, passing its strId under the
		 * EVENTID extra.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowEventBean seb = eventList.get(position);

			Intent target = new Intent(EventListActivity.this,
					EventDetailActivity.class);
			target.putExtra("EVENTID", seb.strId);
			startActivity(target);

		}
	}

	/**
	 * A first Back press (repeat count 0) during an open transaction asks whether to leave
	 * ticketing and returns false without calling super, so the key does not close the screen.
	 * Held-key repeats, and Back with no transaction, go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			if (rat.getCurrentUTSVTransactionUtil() != null) {
				_Handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_self);
						builder.setMessage(R.string.event_leaveeventticketing_warning);
						builder.setPositiveButton(
								R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// Choosing yes shows a logout loading message first, then
										// posts the logout work. Choosing no closes the dialog
										// with no other effect.
										showLoading(
												getResources().getString(R.string.loading_win_title),
												getResources().getString(R.string.loading_msg_logout),
												null);
										_Handler.post(new Runnable(){
											@Override public void run() {
												// Logout and navigation run inside this MapIOThread.
												// When getCurrentTab() returns MOVIE_TABID the activity
												// is not finished.
												MapIOThread t = new MapIOThread(new HashMap()) {

													@Override
													public Map kickOff(Map mpIO) throws Throwable
													{
														stopTimer();
														rat.logoutUTSVTransaction();
														Intent target = new Intent(_self,MainActivity.class);
														// CLEAR_TOP brings an existing MainActivity to the
														// front and closes the activities above it in the
														// task.
														target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(target);
														dismissLoading();
														if (getCurrentTab() != MOVIE_TABID) {
															finish();
														}
														return mpIO;
													}
												};
												t.start();
											}
										});
									}
								});
						builder.setNegativeButton(
								R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				});

				return false;

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts to the handler and reads the ad taker's current data, not mpAD. When that data exists,
	 * its ADSOURCE and ADPARAM values switch the ad view's source. When it is null, the ad view is
	 * left unchanged.
	 */
	public void initalAD()
	{
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "initalAD..");

		_Handler.post(new Runnable() {
			@Override
			public void run() {

				ADSourceTaker adsTaker = rat.getADSourceTaker();
				Map<String, String> mpADS = adsTaker.getCurrentData();

				if (mpADS != null) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "initalAD: "
								+ mpADS.get("ADSOURCE") + ": "
								+ mpADS.get("ADPARAM"));
					adView.switchADSource(_self, mpADS
							.get("ADSOURCE"), mpADS.get("ADPARAM"));
				}
			}
		});
	}

	/**
	 * Checks the key against the five known bands and stores it, with any other string becoming
	 * ALL. It then sets the numeric bounds from the stored key.
	 */
	private void setTargetPriceLimitType(String strType) {
		if (strType.equals(PRICELIMITTYPE_ALL)
				|| strType.equals(PRICELIMITTYPE_100)
				|| strType.equals(PRICELIMITTYPE_300)
				|| strType.equals(PRICELIMITTYPE_500)
				|| strType.equals(PRICELIMITTYPE_O500))
			strTargetPriceType = strType;
		else
			strTargetPriceType = PRICELIMITTYPE_ALL;

		setTargetPriceLimit(strTargetPriceType);
	}

	/**
	 * Inclusive bounds per band: ALL 0 to 100000000, 100 0 to 100, 300 101 to 300, 500 301 to 500,
	 * and any other key 501 to 100000000. A unit price of 100.5 passes only ALL, because it is
	 * above 100 and below 101.
	 */
	private void setTargetPriceLimit(String strType) {

		if (strType.equals(PRICELIMITTYPE_ALL)) {
			fltTargetPriceFrom = 0.0f;
			fltTargetPriceTo = 100000000.0f;
		} else if (strType.equals(PRICELIMITTYPE_100)) {
			fltTargetPriceFrom = 0.0f;
			fltTargetPriceTo = 100.0f;
		} else if (strType.equals(PRICELIMITTYPE_300)) {
			fltTargetPriceFrom = 101.0f;
			fltTargetPriceTo = 300.0f;
		} else if (strType.equals(PRICELIMITTYPE_500)) {
			fltTargetPriceFrom = 301.0f;
			fltTargetPriceTo = 500.0f;
		} else {
			fltTargetPriceFrom = 501.0f;
			fltTargetPriceTo = 100000000.0f;
		}

	}

	/**
	 * Records the type in strTargetDateEndType before computing the end date. onCreate relies on
	 * that, because it reads the field for the start date next.
	 */
	private Date setTargetLimitDate(String strType) {
		strTargetDateEndType = strType;

		return getTargetLimitDate(strTargetDateEndType);
	}

	/**
	 * Returns the midnight after the last included day in the device zone. From 15:30 on the 10th:
	 * TODAY gives the 11th at 00:00, TOMORROW the 12th, WEEK the 18th, and MONTH one month and one
	 * day on, so 10 March gives 11 April at 00:00. ALL gives midnight 100 years ahead. An unknown
	 * type returns the current instant.
	 */
	private Date getTargetLimitDate(String strType) {
		Calendar clTarget = Calendar.getInstance();
		if (strType.equals(DATELIMITTYPE_TODAY)) {
			clTarget.add(Calendar.DAY_OF_YEAR, 1);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		} else if (strType.equals(DATELIMITTYPE_TOMORROW)) {

			clTarget.add(Calendar.DAY_OF_YEAR, 2);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		} else if (strType.equals(DATELIMITTYPE_WEEK)) {

			clTarget.add(Calendar.DAY_OF_YEAR, 8);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		} else if (strType.equals(DATELIMITTYPE_MONTH)) {

			clTarget.add(Calendar.MONTH, 1);
			clTarget.add(Calendar.DAY_OF_YEAR, 1);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		} else if (strType.equals(DATELIMITTYPE_ALL)) {

			clTarget.add(Calendar.YEAR, 100);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		}

		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "day range for event: " + CLAPIUtil2.showSdf.format(clTarget.getTime()));

		return clTarget.getTime();
	}

	/**
	 * TOMORROW starts at the next midnight, and every other type starts at today's midnight. Shows
	 * earlier today are still dropped by processTargetData's check against the current time.
	 */
	private Date getTargetStartDate(String strType) {
		Calendar clTarget = Calendar.getInstance();
		if (strType.equals(DATELIMITTYPE_TOMORROW)) {

			clTarget.add(Calendar.DAY_OF_YEAR, 1);
			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		} else {

			clTarget.set(Calendar.HOUR_OF_DAY, 0);
			clTarget.set(Calendar.MINUTE, 0);
			clTarget.set(Calendar.SECOND, 0);
			clTarget.set(Calendar.MILLISECOND, 0);

		}

		return clTarget.getTime();
	}

	/**
	 * Decodes the Base64 text with jodd, then decodes the bytes with BitmapFactory. It returns
	 * null when decoding throws; BitmapFactory also returns null for bytes that are not an image.
	 */
	public Bitmap stringToBitMap(String encodedString) {

		Bitmap bitmap = null;
		try {

			byte[] encodeByte = Base64.decode(encodedString);
			bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		} catch (Exception e) {
			e.getMessage();

		}
		return bitmap;
	}


	/**
	 * Timer row and label used while a transaction is open, and the banner ad view. All three are
	 * assigned in buildLayout.
	 */
	TextView txtTimer;
	LinearLayout llTimer;
	private ADView adView;
	
	/**
	 * Releases the ad view before the base class tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Starts ads when the activity becomes visible. onResume starts them again, and onPause pauses
	 * them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (adView != null)
			adView.startAD();
	}
	/**
	 * With an open transaction, shows the countdown row and restarts the timer. Without one, hides
	 * the row. If the session-timeout flag is set, it is cleared before the message shows, so the
	 * warning appears only once.
	 */
	@Override
	protected void onResume() {
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			llTimer.setVisibility(View.VISIBLE);
			startTimer();
		} else {
			llTimer.setVisibility(View.GONE);
			if(rat.bnUTSVLoginForLogoutWarning){
				rat.bnUTSVLoginForLogoutWarning = false;
				String strMessage = getResources().getString(R.string.event_login_session_timeout);
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(	DialogInterface dialog) {}
				});
			}
		}
		if (adView != null)
			adView.startAD();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
			adView.pauseAD();
	}
	/**
	 * Stops the countdown and asks the ad taker to free memory whenever the activity leaves the
	 * screen. onResume starts a new countdown.
	 */
	@Override
	public void onStop(){
		stopTimer();
		rat.getADTaker().freeMemory();
		super.onStop();
	}

	/**
	 * Stops any running timer first so two countdowns never drive the label at once. It then
	 * passes a ten-minute span (10 × 60 × 1000 = 600000 ms) to a new task that ticks every 1000
	 * ms, starting with no delay.
	 */
	@Override
	public void startTimer() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "start Timer.");
		stopTimer();
		ticketingTimer = new Timer();
		long temp_timeout = 10 * 60 * 1000;
		eventticketingTimeTask = new EventTicketingTimerTask(rat, _Handler,temp_timeout , new _InterfaceEventTicketingTimer() {

			// Formats the remaining time as two-digit minutes and seconds. For 125000 ms that is 2
			// minutes and 5 seconds, shown as "02:05". Zero or a negative value shows "00:00".
			public void tick(long lngRemain) {
				long minute = 0;
				long secound = 0;
				if (lngRemain > 0){
					minute = lngRemain / 1000 / 60;
				}
				if (lngRemain > 0){
					secound = lngRemain / 1000 %60;
				}
				DecimalFormat df = new DecimalFormat("00");
				String remain = df.format(minute) + ":" + df.format(secound);
				txtTimer.setText(remain);
			}

			// When the countdown ends, the timer stops and a session-timeout message is shown.
			// Cancelling it logs the transaction out and hides the timer row on the handler.
			public void timerEnd() {
				if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "timerEnd");
				stopTimer();

				String strMessage = getResources().getString(R.string.event_login_session_timeout);
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(	DialogInterface dialog) {
						_Handler.post(new Runnable() {
							public void run() {
								rat.logoutUTSVTransaction();
								llTimer.setVisibility(View.GONE);
							}
						});
					}
				});
			}
		});
		ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
	}

	/**
	 * Cancels both the Timer and its task when they exist. Extra cancel calls have no further
	 * effect, so onStop, startTimer and the logout path can all call this.
	 */
	@Override
	public void stopTimer() {
		if (ticketingTimer != null) ticketingTimer.cancel();
		if (eventticketingTimeTask != null) eventticketingTimeTask.cancel();
	}
}
