package com.evnevo.citylineapps;

import android.app.AlertDialog;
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
import com.evnevo.CityLine.CLServerErrorException;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.Beans.TixMaxBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.Tools.Threading.MapIOThread;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The v1 (movie) seat selection: the show's seat plan page calls ViewController.addSeat for each
 * seat tapped; confirm holds the seats with the transaction ResourceTaker holds. A member's
 * purchase is confirmed at once, a non-member pays on the payment page first (SettingWebActivity).
 * Back and cancel release the seats and log out.
 */
public class SelectSeatActivity extends _AbstractActivity {
	public final static String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public final static String EXTRA_SHOWID = "SHOWID";
	public final static String EXTRA_VENUEID = "VENUEID";
	public final static String EXTRA_DATE = "DATE";
	public final static String EXTRA_FROM = "FROM";
	public final static String EXTRA_USERNAME = "USERNAME";

	public final static int RESULTLISTENER_PAYMENT = 200;

	String strShowGroupId, strShowId, strVenueId, strTargetDate, strDataFrom, strUsername;

	CLTransactionUtil util;
	ShowBean showBean;
	List<TicketPriceBean> priceList;
	MiscellaneousBean miscBean;

	/** Seats chosen on the plan, in the order tapped, with their price zones. */
	final List<String> selectedSeatList = new ArrayList<String>();
	final Map<String, String> mpSeatPriceZone = new HashMap<String, String>();
	String strConfirmationNo = null;
	boolean bnProcessing = false;

	WebView wvSeatPlan;
	SeatViewController viewController;
	TextView txtMovieName, txtCinemaName, txtShowDate, txtShowTime, txtSeat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strShowGroupId = extras.getString(EXTRA_SHOWGROUPID);
			strShowId = extras.getString(EXTRA_SHOWID);
			strVenueId = extras.getString(EXTRA_VENUEID);
			strTargetDate = extras.getString(EXTRA_DATE);
			strDataFrom = extras.getString(EXTRA_FROM);
			strUsername = extras.getString(EXTRA_USERNAME);
		}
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
		findViewById(R.id.cancel).setOnClickListener(back);
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmSeats();
			}
		});

		wvSeatPlan = (WebView) findViewById(R.id.webViewSeatTable);
		wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wvSeatPlan.setWebViewClient(new WebViewClient());
		wvSeatPlan.getSettings().setJavaScriptEnabled(true);
		wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wvSeatPlan.getSettings().setSupportZoom(true);
		wvSeatPlan.getSettings().setBuiltInZoomControls(true);
		wvSeatPlan.getSettings().setUseWideViewPort(true);
		viewController = new SeatViewController();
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
			synchronized (selectedSeatList) {
				if (bnProcessing || showBean == null) return false;
				if (selectedSeatList.contains(strSeatId)) {
					selectedSeatList.remove(strSeatId);
					mpSeatPriceZone.remove(strSeatId);
				} else {
					int intMax = getMaxTicket();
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
						if (sb.strId.equals(strShowId)) showBean = sb;
					}
				}
				if (showBean == null) {
					dismissLoading();
					showError("", getResources().getString(R.string.error_loadingshow_missing), new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							releaseAndFinish();
						}
					});
					return;
				}
				rat.getTicketPriceTaker().getData(strShowId, new BasicCallBack<List<TicketPriceBean>>() {
					public void recivedData(List<TicketPriceBean> data) {
						priceList = data;
						dismissLoading();
						_Handler.post(new Runnable() {
							public void run() {
								loadShowData();
							}
						});
					}

					public void onFail(Exception ex) {
						loadFail(ex);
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
		} else if (ex instanceof SocketException) {
			strMessage = getResources().getString(R.string.error_network_timeout);
		} else if (ex instanceof HttpHostConnectException) {
			strMessage = getResources().getString(R.string.error_server_maintain);
		} else if (ex instanceof CLAPIException) {
			strMessage = getResources().getString(R.string.error_server_maintain);
			if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
		}
		dismissLoading();
		showError("", strMessage, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				releaseAndFinish();
			}
		});
	}

	void loadShowData() {
		SimpleDateFormat showDateSdf = rat.getCurrentLang().equals("zh_TW")
				? rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E)")
				: new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm", rat.getCurrentLocale());
		showDateSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showTimeSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		txtMovieName.setText(rat.getCurrentLang().equals("en_US") ? showBean.strName_eng : showBean.strName_tc);
		txtShowDate.setText(showDateSdf.format(showBean.dtShowDateTime));
		txtShowTime.setText(showTimeSdf.format(showBean.dtShowDateTime));
		showCinemaName();
		loadSeatPlan();
	}

	void showCinemaName() {
		if (miscBean == null || showBean == null) return;
		boolean bnEng = rat.getCurrentLang().equals("en_US");
		String strVenue = "", strHall = "";
		for (VenueBean vb : miscBean.venueList) {
			if (vb.strId.equals(strVenueId)) strVenue = bnEng ? vb.strName_eng : vb.strName_tc;
		}
		for (VenueFacilityBean vfb : miscBean.venueFacilityList) {
			if (vfb.strId.equals(showBean.strVenueFacilityId)) strHall = bnEng ? vfb.strName_eng : vfb.strName_tc;
		}
		txtCinemaName.setText(strVenue + " - " + strHall);
	}

	/** Loads the plan page afresh; the page shows the seats held by others as taken. */
	void loadSeatPlan() {
		synchronized (selectedSeatList) {
			selectedSeatList.clear();
			mpSeatPriceZone.clear();
		}
		showSelectedSeats();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Loading seatplan: " + showBean.strSeatPlan);
		wvSeatPlan.loadUrl(showBean.strSeatPlan);
	}

	/** The show's price for a seat's price zone, else the first. */
	TicketPriceBean getPrice(String strPriceZone) {
		for (TicketPriceBean tpb : priceList) {
			if (tpb.strPriceZone != null && tpb.strPriceZone.equals(strPriceZone)) return tpb;
		}
		return priceList.get(0);
	}

	void confirmSeats() {
		if (util == null || showBean == null || bnProcessing) return;
		final List<String> seatList;
		synchronized (selectedSeatList) {
			if (selectedSeatList.isEmpty()) {
				showError("", getResources().getString(R.string.event_please_select_seat));
				return;
			}
			bnProcessing = true;
			seatList = new ArrayList<String>(selectedSeatList);
		}
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_transaction), null);

		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					if (priceList == null || priceList.isEmpty()) throw new IllegalStateException("No ticket price");
					util.selectShow(showBean);
					util.clearSeats();
					List<String> ticketTypeList = new ArrayList<String>();
					List<Double> priceAmountList = new ArrayList<Double>();
					for (String strSeatId : seatList) {
						util.addSeat(strSeatId);
						TicketPriceBean tpb = getPrice(mpSeatPriceZone.get(strSeatId));
						ticketTypeList.add(tpb.strTicketType);
						priceAmountList.add(tpb.ftPriceAmount);
					}
					// Holds, sets the ticket types, prepares the discount offer and computes the charges.
					util.holdSeat(null, ticketTypeList, priceAmountList);

					if (util.isNonMemberLogin()) {
						final String strUrl = util.getPaymentUrl();
						dismissLoading();
						_Handler.post(new Runnable() {
							public void run() {
								Intent intent = new Intent(SelectSeatActivity.this, SettingWebActivity.class);
								intent.putExtra(SettingWebActivity.EXTRA_URL, strUrl);
								intent.putExtra(SettingWebActivity.EXTRA_NOIMEIPARAMETER, "true");
								startActivityForResult(intent, RESULTLISTENER_PAYMENT);
							}
						});
					} else {
						util.confirmTransaction();
						showConfirmation();
					}
				} catch (Exception ex) {
					transactionFail(ex);
				}
				return input;
			}
		};
		t.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RESULTLISTENER_PAYMENT) return;
		if (resultCode == BasketActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM) {
			showLoading(getResources().getString(R.string.loading_win_title),
					getResources().getString(R.string.loading_msg_transaction), null);
			MapIOThread t = new MapIOThread(new HashMap()) {
				public Map kickOff(Map input) throws Throwable {
					try {
						util.confirmTransaction();
						showConfirmation();
					} catch (Exception ex) {
						transactionFail(ex);
					}
					return input;
				}
			};
			t.start();
		} else {
			// Payment left: the seats are given back.
			releaseAndFinish();
		}
	}

	/** Shows the confirmation number and charges; OK logs out and closes the screen. */
	void showConfirmation() {
		strConfirmationNo = util.getComfirmationId();
		StringBuilder sbSeat = new StringBuilder();
		for (String strSeatId : util.getSeatList()) {
			if (sbSeat.length() > 0) sbSeat.append(", ");
			String strName = util.getSeatName(strSeatId);
			sbSeat.append(strName != null ? strName : strSeatId);
		}
		final String strSeats = sbSeat.toString();
		final String strMessage = getResources().getString(R.string.transaction_confirmationno) + ": " + strConfirmationNo
				+ "\n" + getResources().getString(R.string.transaction_seat) + ": " + sbSeat
				+ "\n" + getResources().getString(R.string.transaction_priceamount) + ": $" + new DecimalFormat("0.00").format(util.getTotalCharge())
				+ (util.getMaskedCreditCard() != null
						? "\n" + getResources().getString(R.string.transaction_creditcard) + ": " + util.getMaskedCreditCard() : "");
		dismissLoading();
		_Handler.post(new Runnable() {
			public void run() {
				txtSeat.setText(strSeats);
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(R.string.transaction_success);
				builder.setMessage(strMessage);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						releaseAndFinish();
					}
				});
				builder.show();
			}
		});
	}

	/** Maps a failure to a message, as the other ticketing screens do. */
	void transactionFail(Exception ex) {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Transaction fail", ex);
		dismissLoading();
		final boolean bnHeld = util.isHoldSeat();
		boolean bnLeave = bnHeld;
		String strMessage = getResources().getString(R.string.error_unknown);
		if (ex instanceof CLServerErrorException) {
			strMessage = getResources().getString(R.string.error_network_timeout);
			Throwable cause = ex.getCause();
			if (cause instanceof UnknownHostException) {
				strMessage = getResources().getString(R.string.error_no_network);
			} else if (cause instanceof HttpHostConnectException) {
				strMessage = getResources().getString(R.string.error_server_maintain);
			}
		} else if (ex instanceof CLAPIException) {
			int intCode = ((CLAPIException) ex).getErrorCode();
			if (intCode == 12091 || intCode == 12591 || intCode == 13091 || intCode == 14091
					|| intCode == 15091 || intCode == 16091 || intCode == 17091 || intCode == 10091) {
				// Session expired or logged in elsewhere
				strMessage = getResources().getString(R.string.error_login_sessionexpired);
				bnLeave = true;
			} else if (intCode == 12009) {
				strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
			} else if (intCode == 12007) {
				strMessage = getResources().getString(R.string.error_insufficientquota);
			} else if (intCode == 12005) {
				strMessage = getResources().getString(R.string.error_maxtixexceed);
			} else if (intCode == 12008) {
				strMessage = getResources().getString(R.string.error_personaltixexceed);
			} else if (intCode == 89999) {
				strMessage = getResources().getString(R.string.error_transationfail_wrongcridetcard);
			} else if (bnHeld) {
				strMessage = getResources().getString(R.string.error_transationfail);
			} else {
				strMessage = getResources().getString(R.string.event_unablehold);
			}
			if (ResourceTaker.ISDEBUG) strMessage += "\n" + ex.getMessage();
		}
		final boolean bnFinish = bnLeave;
		showError("", strMessage, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (bnFinish) {
					releaseAndFinish();
				} else {
					// Nothing is held: choose again on a fresh plan.
					bnProcessing = false;
					loadSeatPlan();
				}
			}
		});
	}

	/** Releases any held seats, logs out and closes the screen. */
	void releaseAndFinish() {
		bnProcessing = true;
		if (util == null) {
			finish();
			return;
		}
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_logout), null);
		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					util.logout();
				} finally {
					dismissLoading();
					_Handler.post(new Runnable() {
						public void run() {
							finish();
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
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			releaseAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
