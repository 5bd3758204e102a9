/*
 * Runs the movie seat choice. onCreate takes the held v1 transaction and, if there is one,
 * initData requests both the venue names and the show list. Once the show is found, loadShowData
 * fills the header and loads the seat plan page into a WebView whose script calls
 * SeatViewController.addSeat on each tap. The chosen seats and their price zones live in a list
 * and a map guarded by the list's lock, and bnProcessing freezes them while a confirm or logout is
 * in progress. confirmSeats writes them into the transaction and opens the ticket type screen,
 * whose result either reopens a fresh plan or closes this one.
 */
package com.evnevo.citylineapps;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.TixMaxBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.Tools.Threading.MapIOThread;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The v1 (movie) seat selection: the show's seat plan page calls ViewController.addSeat for each
 * seat tapped; confirm hands the seats of the transaction ResourceTaker holds on to
 * SelectTicketTypeActivity, which holds and pays for them. Back and cancel log out.
 */
public class SelectSeatActivity extends _AbstractActivity {
	public final static String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public final static String EXTRA_SHOWID = "SHOWID";
	public final static String EXTRA_VENUEID = "VENUEID";
	public final static String EXTRA_DATE = "DATE";

	/**
	 * Request code for SelectTicketTypeActivity, checked in onActivityResult.
	 */
	public final static int RESULTLISTENER_TICKETTYPE = 300;

	String strShowGroupId, strShowId, strVenueId, strTargetDate;

	CLTransactionUtil util;
	ShowBean showBean;
	MiscellaneousBean miscBean;

	/** Seats chosen on the plan, in the order tapped, with their price zones. */
	final List<String> selectedSeatList = new ArrayList<String>();
	final Map<String, String> mpSeatPriceZone = new HashMap<String, String>();
	/**
	 * Set on confirm or logout; while true, addSeat refuses taps and confirmSeats does nothing.
	 * Cleared only when the ticket type screen asks to choose again.
	 */
	boolean bnProcessing = false;

	WebView wvSeatPlan;
	SeatViewController viewController;
	TextView txtMovieName, txtCinemaName, txtShowDate, txtShowTime, txtSeat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras these stay null; a null show id matches no show, so initData ends in
			// the missing-show error.
			strShowGroupId = extras.getString(EXTRA_SHOWGROUPID);
			strShowId = extras.getString(EXTRA_SHOWID);
			strVenueId = extras.getString(EXTRA_VENUEID);
			strTargetDate = extras.getString(EXTRA_DATE);
		}
		// Null when no login has happened; then the screen only shows the expired-session error
		// and loads nothing.
		util = rat.getCurrentTransactionUtil();

		buildLayout();
		if (util == null) {
			showError("", getResources().getString(R.string.error_login_sessionexpired), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			initData();
		}
		rat.getLogTool().logItem("section", "selectseat");
	}

	protected void buildLayout() {
		setContentView(R.layout.selectseat);

		txtMovieName = (TextView) findViewById(R.id.textMovieName);
		txtCinemaName = (TextView) findViewById(R.id.textCinemaName);
		txtShowDate = (TextView) findViewById(R.id.textSchDate);
		txtShowTime = (TextView) findViewById(R.id.textSchTime);
		txtSeat = (TextView) findViewById(R.id.textSeat);

		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {
				releaseAndFinish();
			}
		};
		findViewById(R.id.btn_back).setOnClickListener(back);
		// Cancel and back share one listener, so both log the transaction out before closing.
		findViewById(R.id.cancel).setOnClickListener(back);
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmSeats();
			}
		});

		wvSeatPlan = (WebView) findViewById(R.id.webViewSeatTable);
		wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// A plain WebViewClient keeps page loads inside this WebView instead of handing them to a
		// browser.
		wvSeatPlan.setWebViewClient(new WebViewClient());
		wvSeatPlan.getSettings().setJavaScriptEnabled(true);
		wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wvSeatPlan.getSettings().setSupportZoom(true);
		wvSeatPlan.getSettings().setBuiltInZoomControls(true);
		wvSeatPlan.getSettings().setUseWideViewPort(true);
		viewController = new SeatViewController();
		// The name must match the object the plan page's script calls.
		wvSeatPlan.addJavascriptInterface(viewController, "ViewController");
	}

	/** The object the seat plan page calls as "ViewController". */
	public class SeatViewController extends _AbstractViewController {
		public SeatViewController() {
			super(SelectSeatActivity.this, wvSeatPlan);
		}

		/**
		 * Picks a seat, or drops it when it is already picked.
		 * @return true when the page should toggle the seat, false when it is refused
		 */
		@JavascriptInterface
		public boolean addSeat(String strSeatId, String strPriceZone, String strSortNo, String strTicketKey) {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "addSeat: " + strSeatId + " zone " + strPriceZone);
			// Script interface calls arrive on a WebView background thread, not the main thread,
			// hence this lock and the posted UI update below.
			synchronized (selectedSeatList) {
				// A refused tap returns false, so the page leaves the seat as it was.
				if (bnProcessing || showBean == null) return false;
				if (selectedSeatList.contains(strSeatId)) {
					selectedSeatList.remove(strSeatId);
					mpSeatPriceZone.remove(strSeatId);
				} else {
					int intMax = getMaxTicket();
					// Example: with a limit of 4 and four seats picked, a fifth new seat is
					// refused; dropping a picked seat is not checked against the limit.
					if (selectedSeatList.size() >= intMax) {
						showError("", getResources().getString(R.string.event_transaction_ticketingallownoofticket)
								.replace("%%TICKET%%", String.valueOf(intMax)));
						return false;
					}
					selectedSeatList.add(strSeatId);
					mpSeatPriceZone.put(strSeatId, strPriceZone);
				}
			}
			_Handler.post(new Runnable() {
				public void run() {
					showSelectedSeats();
				}
			});
			return true;
		}
	}

	/** The smallest TIXMAX of the show, or no limit. */
	int getMaxTicket() {
		// Example: limits 6, 0 and 4 give 4, as values of 0 or less are skipped; no entries leave
		// Integer.MAX_VALUE, meaning no cap.
		int intMax = Integer.MAX_VALUE;
		if (showBean != null && showBean.TicketMaxList != null) {
			for (TixMaxBean tmb : showBean.TicketMaxList) {
				if (tmb.intMax > 0 && tmb.intMax < intMax) intMax = tmb.intMax;
			}
		}
		return intMax;
	}

	void showSelectedSeats() {
		StringBuilder sb = new StringBuilder();
		// The text is built under the lock from a consistent list; setText runs after it, and
		// callers invoke this on the main thread.
		synchronized (selectedSeatList) {
			for (String strSeatId : selectedSeatList) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(strSeatId);
			}
		}
		txtSeat.setText(sb.toString());
	}

	protected void initData() {
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver), null);

		// Venue and hall names only; a failure leaves them empty.
		rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(MiscellaneousBean data) {
				miscBean = data;
				// Either request may finish first; showCinemaName fills the name only once both
				// beans are present, and loadShowData calls it again.
				_Handler.post(new Runnable() {
					public void run() {
						showCinemaName();
					}
				});
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem fail", ex);
			}
		});

		rat.getShowTaker().getDataByVenueDate(new BasicCallBack<List<ShowBean>>() {
			public void recivedData(List<ShowBean> data) {
				if (data != null) {
					for (ShowBean sb : data) {
						// If several shows share the id, the last one wins.
						if (sb.strId.equals(strShowId)) showBean = sb;
					}
				}
				// No match, including a null show id, ends in an error whose dismissal logs out.
				if (showBean == null) {
					dismissLoading();
					showError("", getResources().getString(R.string.error_loadingshow_missing), new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							releaseAndFinish();
						}
					});
					return;
				}
				dismissLoading();
				// loadShowData touches views and the WebView, so it runs on the main handler.
				_Handler.post(new Runnable() {
					public void run() {
						loadShowData();
					}
				});
			}

			public void onFail(Exception ex) {
				loadFail(ex);
			}
		}, strTargetDate, strVenueId, strShowGroupId);
	}

	void loadFail(Exception ex) {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Show fail", ex);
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
			if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
		}
		dismissLoading();
		showError("", strMessage, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Dismissing any load error logs the transaction out as well.
				releaseAndFinish();
			}
		});
	}

	void loadShowData() {
		// zh_TW takes the holder's Taiwan-locale formatter; any other language uses the current
		// locale.
		SimpleDateFormat showDateSdf = rat.getCurrentLang().equals("zh_TW")
				? rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E)")
				: new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm", rat.getCurrentLocale());
		// Date and time are shown in GMT+8 whatever the device zone is.
		showDateSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showTimeSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		// Any language other than en_US shows the Chinese name.
		txtMovieName.setText(rat.getCurrentLang().equals("en_US") ? showBean.strName_eng : showBean.strName_tc);
		txtShowDate.setText(showDateSdf.format(showBean.dtShowDateTime));
		txtShowTime.setText(showTimeSdf.format(showBean.dtShowDateTime));
		showCinemaName();
		loadSeatPlan();
	}

	void showCinemaName() {
		if (miscBean == null || showBean == null) return;
		txtCinemaName.setText(getCinemaName(rat, miscBean, strVenueId, showBean));
	}

	/** The cinema and hall of a show, "cinema - hall", in the current language. */
	static String getCinemaName(ResourceTaker rat, MiscellaneousBean miscBean, String strVenueId, ShowBean showBean) {
		boolean bnEng = rat.getCurrentLang().equals("en_US");
		String strVenue = "", strHall = "";
		// Both lists are read without null checks. An unmatched venue or hall leaves its part
		// empty, so a found venue with no hall gives "Name - "; the last match wins.
		for (VenueBean vb : miscBean.venueList) {
			if (vb.strId.equals(strVenueId)) strVenue = bnEng ? vb.strName_eng : vb.strName_tc;
		}
		for (VenueFacilityBean vfb : miscBean.venueFacilityList) {
			if (vfb.strId.equals(showBean.strVenueFacilityId)) strHall = bnEng ? vfb.strName_eng : vfb.strName_tc;
		}
		return strVenue + " - " + strHall;
	}

	/** Loads the plan page afresh; the page shows the seats held by others as taken. */
	void loadSeatPlan() {
		// The reload resets the page's own seat marks, so the app-side selection is cleared to
		// match.
		synchronized (selectedSeatList) {
			selectedSeatList.clear();
			mpSeatPriceZone.clear();
		}
		showSelectedSeats();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Loading seatplan: " + showBean.strSeatPlan);
		// Touches the WebView, so it must run on the main thread.
		wvSeatPlan.loadUrl(showBean.strSeatPlan);
	}

	void confirmSeats() {
		// bnProcessing stops a second tap from confirming twice.
		if (util == null || showBean == null || bnProcessing) return;
		synchronized (selectedSeatList) {
			if (selectedSeatList.isEmpty()) {
				showError("", getResources().getString(R.string.event_please_select_seat));
				return;
			}
			// Set inside the lock so a tap arriving while the seats are copied is refused.
			bnProcessing = true;
			util.selectShow(showBean);
			// clearSeats drops any seats left in the transaction from an earlier confirm before
			// the current list is added.
			util.clearSeats();
			util.addSeats(selectedSeatList);
		}
		Intent intent = new Intent(this, SelectTicketTypeActivity.class);
		intent.putExtra(SelectTicketTypeActivity.EXTRA_VENUEID, strVenueId);
		// The copy is typed HashMap, which putExtra accepts as Serializable, unlike the field's
		// Map type.
		intent.putExtra(SelectTicketTypeActivity.EXTRA_SEATPRICEZONE, new HashMap<String, String>(mpSeatPriceZone));
		startActivityForResult(intent, RESULTLISTENER_TICKETTYPE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RESULTLISTENER_TICKETTYPE) return;
		if (resultCode == SelectTicketTypeActivity.RESULT_CHOOSEAGAIN) {
			// Nothing is held: choose again on a fresh plan.
			bnProcessing = false;
			loadSeatPlan();
		} else {
			// Bought or left: the transaction has logged out.
			finish();
		}
	}

	/** Logs out and closes the screen. */
	void releaseAndFinish() {
		// Freezes the selection so taps during logout are refused.
		bnProcessing = true;
		logoutAndFinish(this, util);
	}

	/** Logs the transaction out, which gives back any held seats, and closes the screen. */
	static void logoutAndFinish(final _AbstractActivity activity, final CLTransactionUtil util) {
		// Static so other screens can share it; with no transaction the screen closes at once.
		if (util == null) {
			activity.finish();
			return;
		}
		activity.showLoading(activity.getResources().getString(R.string.loading_win_title),
				activity.getResources().getString(R.string.loading_msg_logout), null);
		// kickOff runs the logout; the finally block closes the dialog and posts finish to the
		// main handler even when logout throws, and that exception is left to MapIOThread.
		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					util.logout();
				} finally {
					activity.dismissLoading();
					activity._Handler.post(new Runnable() {
						public void run() {
							activity.finish();
						}
					});
				}
				return input;
			}
		};
		t.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts, so a held key's repeats fall through; returning true
		// stops the default back from finishing without the logout.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			releaseAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
