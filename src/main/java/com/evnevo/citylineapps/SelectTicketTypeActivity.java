/*
 * Lets the user choose, for seats already picked, how many tickets of each type to buy in each
 * price zone, holds the seats on the server with those types, and shows the charges the server
 * returns. onCreate loads the cinema and type names, then the show's prices, builds one spinner
 * row per ticket type and makes the first hold. Each later spinner change holds again with new
 * types, and choosing a special offer holds again with the same lists. Server calls run on
 * MapIOThread workers and post their view updates to _Handler, and bnProcessing blocks new calls
 * while one is running. Confirm either confirms at once or opens the payment page and confirms
 * when it returns RESULTLISTENER_NONMEMBERINFORM_CONFIRM; leaving goes through releaseAndFinish,
 * except a failure with nothing held, which returns RESULT_CHOOSEAGAIN.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.CityLine.CLServerErrorException;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.Beans.TicketTypeBean;
import com.evnevo.Tools.Threading.MapIOThread;

import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The v1 (movie) ticket types of the seats picked on SelectSeatActivity: the seats are held with the
 * types chosen per price zone, then the special offers, charges and bonus points are the server's.
 * A member's purchase is confirmed at once, a non-member pays on the payment page first
 * (SettingWebActivity). Back and cancel release the seats and log out.
 */
public class SelectTicketTypeActivity extends _AbstractActivity {
	/**
	 * Intent extra key for the venue id, used only to look up the cinema name.
	 */
	public final static String EXTRA_VENUEID = "VENUEID";
	/** HashMap of seat id to price zone */
	public final static String EXTRA_SEATPRICEZONE = "SEATPRICEZONE";

	/**
	 * The result code from SettingWebActivity that makes onActivityResult confirm the purchase;
	 * any other result releases the seats.
	 */
	public static int RESULTLISTENER_NONMEMBERINFORM_CONFIRM = 101;
	public static int RESULTLISTENER_NONMEMBERINFORM_CANCEL = 102;
	/**
	 * Request code of the payment page; onActivityResult ignores results for any other request.
	 */
	public final static int RESULTLISTENER_PAYMENT = 200;
	/** The result for SelectSeatActivity when nothing is held: the seats are chosen again. */
	public final static int RESULT_CHOOSEAGAIN = RESULT_FIRST_USER;

	String strVenueId;
	Map<String, String> mpSeatPriceZone;

	/**
	 * The shared transaction from rat; it holds the seat list, the hold state and the server's
	 * charges, and is null when no transaction exists.
	 */
	CLTransactionUtil util;
	ShowBean showBean;
	MiscellaneousBean miscBean;
	/**
	 * Every price row of the show across all zones; only rows whose zone has picked seats become
	 * spinner rows.
	 */
	List<TicketPriceBean> priceList;

	/** One spinner per ticket type row, with that row's price */
	final List<Spinner> spinnerList = new ArrayList<Spinner>();
	/**
	 * Parallel to spinnerList: index i of both lists describes the same row.
	 */
	final List<TicketPriceBean> rowPriceList = new ArrayList<TicketPriceBean>();
	/** The types and prices the seats are held with, in the transaction's seat order */
	List<String> heldTicketTypeList = new ArrayList<String>();
	/**
	 * Compared by holdSeats to skip a hold when nothing changed, and sent again by
	 * setSpecialOffer.
	 */
	List<Double> heldPriceAmountList = new ArrayList<Double>();
	/**
	 * The last offer the server accepted, or null; used to restore the radio check when the server
	 * refuses an offer.
	 */
	String strOfferId = null;
	/**
	 * True while a server call runs; spinner changes and confirm are ignored while it is set, and
	 * releaseAndFinish sets it for good.
	 */
	boolean bnProcessing = false;

	TextView txtMovieName, txtCinemaName, txtSchedule, txtSeat, txtTicketCharge, txtDeliveryCharge, txtOfferCharge,
			txtTotal, txtBonusPoint;
	ViewGroup lytTicketType;
	RadioGroup rgSpecialOffer;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strVenueId = extras.getString(EXTRA_VENUEID);
			mpSeatPriceZone = (Map<String, String>) extras.getSerializable(EXTRA_SEATPRICEZONE);
		}
		// util can be null, so showBean is null too, and the session-expired dialog below is
		// shown.
		util = rat.getCurrentTransactionUtil();
		showBean = util != null ? util.getShowBean() : null;

		// Built even on the error path, so the back and cancel buttons still release and finish.
		buildLayout();
		// Missing extras or a missing transaction end the screen; dismissing the dialog releases
		// and logs out.
		if (showBean == null || mpSeatPriceZone == null) {
			showError("", getResources().getString(R.string.error_login_sessionexpired), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					releaseAndFinish();
				}
			});
		} else {
			initData();
		}
		rat.getLogTool().logItem("section", "selecttickettype");
	}

	protected void buildLayout() {
		setContentView(R.layout.transaction);

		txtMovieName = (TextView) findViewById(R.id.transactionConfirmMovieName);
		txtCinemaName = (TextView) findViewById(R.id.transactionConfirmCinemaName);
		txtSchedule = (TextView) findViewById(R.id.transactionConfirmSchedule);
		txtSeat = (TextView) findViewById(R.id.transactionConfirmSeat);
		txtTicketCharge = (TextView) findViewById(R.id.transactionTicketPriceAmount);
		txtDeliveryCharge = (TextView) findViewById(R.id.transactionDeliveryPriceAmount);
		txtOfferCharge = (TextView) findViewById(R.id.contentTextView1);
		txtTotal = (TextView) findViewById(R.id.transactionConfirmPriceAmount);
		txtBonusPoint = (TextView) findViewById(R.id.transactionBonusPoint);
		lytTicketType = (ViewGroup) findViewById(R.id.linearLayout1);
		rgSpecialOffer = (RadioGroup) findViewById(R.id.linearLayout2);

		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {
				releaseAndFinish();
			}
		};
		findViewById(R.id.btn_back).setOnClickListener(back);
		findViewById(R.id.btnTransactionCancel).setOnClickListener(back);
		findViewById(R.id.btnTransactionConfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmTransaction();
			}
		});
	}

	/**
	 * The names are loaded before the prices; a failure here still goes on to the prices, and the
	 * ids are then shown instead of names.
	 */
	protected void initData() {
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver), null);
		// The names of the cinema, hall and ticket types; without them the ids are shown.
		rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(MiscellaneousBean data) {
				miscBean = data;
				loadPrices();
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem fail", ex);
				loadPrices();
			}
		});
	}

	void loadPrices() {
		// A price failure goes to transactionFail while nothing is held, so unless the session has
		// expired the user is sent back to choose seats again.
		rat.getTicketPriceTaker().getData(showBean.strId, new BasicCallBack<List<TicketPriceBean>>() {
			public void recivedData(List<TicketPriceBean> data) {
				priceList = data;
				// The rows and the first hold are started on the UI thread, because the callback
				// thread is not assumed to be the UI thread.
				_Handler.post(new Runnable() {
					public void run() {
						loadShowData();
						holdSeats();
					}
				});
			}

			public void onFail(Exception ex) {
				transactionFail(ex);
			}
		});
	}

	void loadShowData() {
		// Only "en_US" takes the English names; every other language takes the _tc names.
		boolean bnEng = rat.getCurrentLang().equals("en_US");
		SimpleDateFormat scheduleSdf = rat.getCurrentLang().equals("zh_TW")
				? rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E) HH:mm")
				: new SimpleDateFormat("dd/MM(E) HH:mm", rat.getCurrentLocale());
		// Show times are printed in GMT+8 whatever the device's time zone is.
		scheduleSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		txtMovieName.setText(bnEng ? showBean.strName_eng : showBean.strName_tc);
		txtSchedule.setText(scheduleSdf.format(showBean.dtShowDateTime));
		if (miscBean != null) txtCinemaName.setText(SelectSeatActivity.getCinemaName(rat, miscBean, strVenueId, showBean));
		// Nothing is held yet, so the seat ids are shown in place of their names.
		showSeats();

		// A row for each ticket type of each price zone picked; the zone's first type takes all its seats.
		Map<String, Integer> mpZoneSeatCount = getZoneSeatCount();
		DecimalFormat df = new DecimalFormat("0.00");
		for (String strPriceZone : mpZoneSeatCount.keySet()) {
			int intSeatCount = mpZoneSeatCount.get(strPriceZone);
			List<String> amountList = new ArrayList<String>();
			// Choices run from 0 to the zone's seat count, so a spinner's position equals its
			// ticket count; for 3 seats the choices are "0","1","2","3".
			for (int i = 0; i <= intSeatCount; i++) amountList.add(String.valueOf(i));
			boolean bnFirst = true;
			for (TicketPriceBean tpb : priceList) {
				if (!strPriceZone.equals(tpb.strPriceZone)) continue;
				View row = getLayoutInflater().inflate(R.layout.spinnertickettype, null);
				((TextView) row.findViewById(R.id.transactionTicketType)).setText(getTicketTypeName(tpb.strTicketType)
						+ " $" + df.format(tpb.ftPriceAmount));
				Spinner spinner = (Spinner) row.findViewById(R.id.spinner1);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tickettypeamount, R.id.textTicketTypeName, amountList);
				adapter.setDropDownViewResource(R.layout.tickettypeamount_dropdown);
				spinner.setAdapter(adapter);
				// The first type of a zone starts with all of the zone's seats and every other
				// type starts at 0, so the numbers add up and the first hold can go at once.
				spinner.setSelection(bnFirst ? intSeatCount : 0);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Selections made before the first hold, or while a call is running, start
						// no hold, so holds never overlap.
						if (util.isHoldSeat() && !bnProcessing) holdSeats();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				bnFirst = false;
				spinnerList.add(spinner);
				rowPriceList.add(tpb);
				lytTicketType.addView(row);
			}
		}
	}

	/** The number of seats picked in each price zone, in the order the zones were first picked. */
	Map<String, Integer> getZoneSeatCount() {
		// LinkedHashMap keeps zones in first-picked order; seats A(z1), B(z2), C(z1) give {z1=2,
		// z2=1}.
		Map<String, Integer> mpZoneSeatCount = new LinkedHashMap<String, Integer>();
		for (String strSeatId : util.getSeatList()) {
			String strPriceZone = mpSeatPriceZone.get(strSeatId);
			// A seat missing from mpSeatPriceZone is counted under a null zone.
			Integer intCount = mpZoneSeatCount.get(strPriceZone);
			mpZoneSeatCount.put(strPriceZone, intCount == null ? 1 : intCount + 1);
		}
		return mpZoneSeatCount;
	}

	String getTicketTypeName(String strTicketTypeId) {
		if (miscBean != null) {
			for (TicketTypeBean ttb : miscBean.ticketTypeList) {
				if (ttb.strId.equals(strTicketTypeId))
					return rat.getCurrentLang().equals("en_US") ? ttb.strName_eng : ttb.strName_tc;
			}
		}
		return strTicketTypeId;
	}

	/**
	 * The tickets chosen in each price zone, one entry a ticket, or null where a zone's numbers don't
	 * add up to the seats picked in it.
	 */
	Map<String, List<TicketPriceBean>> getZoneTicketList() {
		// Each row adds its ticket as many times as its spinner position, in row order; Adult at 2
		// then Child at 1 give [Adult, Adult, Child].
		Map<String, List<TicketPriceBean>> mpZoneTicket = new HashMap<String, List<TicketPriceBean>>();
		for (int i = 0; i < spinnerList.size(); i++) {
			TicketPriceBean tpb = rowPriceList.get(i);
			if (!mpZoneTicket.containsKey(tpb.strPriceZone)) mpZoneTicket.put(tpb.strPriceZone, new ArrayList<TicketPriceBean>());
			for (int j = 0; j < spinnerList.get(i).getSelectedItemPosition(); j++) mpZoneTicket.get(tpb.strPriceZone).add(tpb);
		}
		Map<String, Integer> mpZoneSeatCount = getZoneSeatCount();
		// Only zones with picked seats are checked; a zone with no rows at all leaves ticketList
		// null and returns null.
		for (String strPriceZone : mpZoneSeatCount.keySet()) {
			List<TicketPriceBean> ticketList = mpZoneTicket.get(strPriceZone);
			if (ticketList == null || ticketList.size() != mpZoneSeatCount.get(strPriceZone)) return null;
		}
		return mpZoneTicket;
	}

	/** Gives each seat, in the transaction's seat order, a ticket of its zone. */
	void fillTicketTypeList(Map<String, List<TicketPriceBean>> mpZoneTicket, List<String> ticketTypeList, List<Double> priceAmountList) {
		// A per-zone cursor gives the nth seat of a zone the nth ticket of that zone's list; seats
		// A(z1), B(z2), C(z1) with z1=[Adult, Child] give A Adult, B z2's first ticket, C Child.
		// The lists must come from a non-null getZoneTicketList.
		Map<String, Integer> mpZoneIndex = new HashMap<String, Integer>();
		for (String strSeatId : util.getSeatList()) {
			String strPriceZone = mpSeatPriceZone.get(strSeatId);
			int intIndex = mpZoneIndex.containsKey(strPriceZone) ? mpZoneIndex.get(strPriceZone) : 0;
			mpZoneIndex.put(strPriceZone, intIndex + 1);
			TicketPriceBean tpb = mpZoneTicket.get(strPriceZone).get(intIndex);
			ticketTypeList.add(tpb.strTicketType);
			priceAmountList.add(getPriceAmount(tpb));
		}
	}

	/** The price the discount offer gives the ticket type, else the show's price list. */
	double getPriceAmount(TicketPriceBean tpb) {
		// Matched by ticket type only, not by zone; the first matching discount entry wins.
		for (CLAPIUtil.TicketTypeId tti : util.getTickTypeIdFromDiscount()) {
			if (tpb.strTicketType.equals(tti.strTicketTypeId)) return tti.ftPriceAmount;
		}
		return tpb.ftPriceAmount;
	}

	/** Holds the seats with the ticket types chosen, or changes their types; then shows the charges. */
	void holdSeats() {
		final Map<String, List<TicketPriceBean>> mpZoneTicket = getZoneTicketList();
		// Numbers that don't add up are told on confirm.
		if (mpZoneTicket == null) return;
		final List<String> ticketTypeList = new ArrayList<String>();
		final List<Double> priceAmountList = new ArrayList<Double>();
		fillTicketTypeList(mpZoneTicket, ticketTypeList, priceAmountList);
		// List.equals compares element by element in order, so the same counts given to different
		// seats still count as a change and hold again.
		if (util.isHoldSeat() && ticketTypeList.equals(heldTicketTypeList) && priceAmountList.equals(heldPriceAmountList)) return;
		bnProcessing = true;
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_transaction), null);
		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					// Read before the hold, because a successful hold changes isHoldSeat.
					boolean bnFirstHold = !util.isHoldSeat();
					util.holdSeat(null, ticketTypeList, priceAmountList);
					// Recorded as soon as the hold succeeds, so the next comparison and the offer
					// re-hold use what the server has.
					heldTicketTypeList = ticketTypeList;
					heldPriceAmountList = priceAmountList;
					if (bnFirstHold) {
						// The hold puts the seats in row order: each seat is given its zone's ticket again.
						List<String> heldTypeList = new ArrayList<String>();
						List<Double> heldPriceList = new ArrayList<Double>();
						// util.getSeatList is read again in its new order; a second hold is sent
						// only when the reordered lists differ.
						fillTicketTypeList(mpZoneTicket, heldTypeList, heldPriceList);
						if (!heldTypeList.equals(ticketTypeList) || !heldPriceList.equals(priceAmountList))
							util.holdSeat(null, heldTypeList, heldPriceList);
						heldTicketTypeList = heldTypeList;
						heldPriceAmountList = heldPriceList;
						// Offers are read only after the first hold, so their radio buttons are
						// added once.
						final List<CLAPIUtil.SpecialOfferBean> offerList = util.getSpecialOfferBeanList();
						_Handler.post(new Runnable() {
							public void run() {
								showSpecialOffers(offerList);
							}
						});
					}
					// Called on the worker thread; showCharges reads the charges there and posts
					// the view updates itself.
					showCharges();
				} catch (Exception ex) {
					transactionFail(ex);
				}
				return input;
			}
		};
		t.start();
	}

	void showSpecialOffers(List<CLAPIUtil.SpecialOfferBean> offerList) {
		boolean bnEng = rat.getCurrentLang().equals("en_US");
		for (final CLAPIUtil.SpecialOfferBean sob : offerList) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.specialoffer, rgSpecialOffer, false);
			// A unique id lets RadioGroup.check select the button, and the tag lets
			// findViewWithTag find it by offer id.
			rb.setId(View.generateViewId());
			rb.setTag(sob.strOfferId);
			rb.setText(bnEng ? sob.strName_eng : sob.strName_tc);
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the offer already accepted sends nothing, and there is no way to
					// clear a chosen offer.
					if (!sob.strOfferId.equals(strOfferId)) setSpecialOffer(sob.strOfferId);
				}
			});
			rgSpecialOffer.addView(rb);
		}
		// The offer section is hidden when the server gives no offers.
		findViewById(R.id.bea_specialoffer2).setVisibility(offerList.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** Chooses a special offer; the server computes the charges again. */
	void setSpecialOffer(final String strSpecialOfferId) {
		bnProcessing = true;
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_transaction), null);
		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					util.setSpecialOffer(strSpecialOfferId);
					// Stored only after the server accepts the offer.
					strOfferId = strSpecialOfferId;
					try {
						// The seats are held again with the same lists so the server computes
						// charges with the offer; a failure here ends the transaction instead of
						// being read as a refused offer.
						util.holdSeat(null, heldTicketTypeList, heldPriceAmountList);
					} catch (Exception holdEx) {
						transactionFail(holdEx);
						return input;
					}
					showCharges();
				} catch (CLAPIException ex) {
					// Server errors and session codes end the transaction; any other API error
					// from setSpecialOffer is taken as the offer being refused.
					if (ex instanceof CLServerErrorException || isSessionExpired(ex.getErrorCode())) {
						transactionFail(ex);
						return input;
					}
					// The offer is not for this card.
					dismissLoading();
					_Handler.post(new Runnable() {
						public void run() {
							bnProcessing = false;
							// The group has already checked the tapped button, so the check goes
							// back to the last accepted offer, or to none.
							View rbChosen = strOfferId != null ? rgSpecialOffer.findViewWithTag(strOfferId) : null;
							if (rbChosen != null) rgSpecialOffer.check(rbChosen.getId());
							else rgSpecialOffer.clearCheck();
							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setView(getLayoutInflater().inflate(R.layout.dialog_beaonlyerror, null));
							builder.setPositiveButton(R.string.confirm, null);
							builder.show();
						}
					});
				} catch (Exception ex) {
					transactionFail(ex);
				}
				return input;
			}
		};
		t.start();
	}

	/** The server's charges, after the hold, a change of ticket type or a special offer. */
	void showCharges() {
		double ftTicketAmount = 0;
		// The sum of the per-ticket prices held, discounts included.
		for (Double ftPriceAmount : heldPriceAmountList) ftTicketAmount += ftPriceAmount;
		final DecimalFormat df = new DecimalFormat("0.00");
		// Whatever the total holds beyond tickets, ticket charge and delivery; total 230, tickets
		// 200, ticket charge 20 and delivery 0 give 10, and a value of -15 prints as "-$15.00".
		final double ftOfferCharge = util.getTotalCharge() - ftTicketAmount - util.getTicketCharge() - util.getDeliveryCharge();
		dismissLoading();
		_Handler.post(new Runnable() {
			public void run() {
				showSeats();
				txtTicketCharge.setText("$" + df.format(util.getTicketCharge()));
				txtDeliveryCharge.setText("$" + df.format(util.getDeliveryCharge()));
				txtOfferCharge.setText((ftOfferCharge < 0 ? "-$" : "$") + df.format(Math.abs(ftOfferCharge)));
				txtTotal.setText("$" + df.format(util.getTotalCharge()));
				txtBonusPoint.setText(util.getBonusPoint());
				// The bonus row is shown only when the server gives bonus points.
				findViewById(R.id.transactionBonusTableRow).setVisibility(util.getBonusPoint() != null ? View.VISIBLE : View.GONE);
				// Cleared only after the views are updated, reopening the spinners and confirm.
				bnProcessing = false;
			}
		});
	}

	void showSeats() {
		StringBuilder sbSeat = new StringBuilder();
		for (String strSeatId : util.getSeatList()) {
			if (sbSeat.length() > 0) sbSeat.append(", ");
			// Seat names are asked for only once a hold exists.
			String strName = util.isHoldSeat() ? util.getSeatName(strSeatId) : null;
			sbSeat.append(strName != null ? strName : strSeatId);
		}
		txtSeat.setText(sbSeat.toString());
	}

	void confirmTransaction() {
		// Does nothing while a call runs or before the first hold succeeds.
		if (bnProcessing || !util.isHoldSeat()) return;
		if (getZoneTicketList() == null) {
			showError("", getResources().getString(R.string.error_noofseat_notmatchwith_noofticket));
			return;
		}
		bnProcessing = true;
		// A non-member login goes through the payment page, and anyone else confirms at once.
		pay(util.isNonMemberLogin());
	}

	/** Confirms the purchase; a non-member goes to the payment page first. */
	void pay(final boolean bnPaymentPage) {
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_transaction), null);
		MapIOThread t = new MapIOThread(new HashMap()) {
			public Map kickOff(Map input) throws Throwable {
				try {
					if (bnPaymentPage) {
						// The URL is fetched on the worker thread; the purchase is confirmed only
						// when onActivityResult gets the confirm result.
						final String strUrl = util.getPaymentUrl();
						dismissLoading();
						_Handler.post(new Runnable() {
							public void run() {
								Intent intent = new Intent(SelectTicketTypeActivity.this, SettingWebActivity.class);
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
		// bnProcessing is still true from confirmTransaction, so pay(false) runs without new input
		// getting in.
		if (resultCode == RESULTLISTENER_NONMEMBERINFORM_CONFIRM) {
			pay(false);
		} else {
			// Payment left: the seats are given back.
			releaseAndFinish();
		}
	}

	/** Shows the confirmation number and charges; OK logs out and closes the screen. */
	void showConfirmation() {
		StringBuilder sbSeat = new StringBuilder();
		for (String strSeatId : util.getSeatList()) {
			if (sbSeat.length() > 0) sbSeat.append(", ");
			// The hold exists here, so names are read for every seat, with the id as fallback.
			String strName = util.getSeatName(strSeatId);
			sbSeat.append(strName != null ? strName : strSeatId);
		}
		final String strMessage = getResources().getString(R.string.transaction_confirmationno) + ": " + util.getComfirmationId()
				+ "\n" + getResources().getString(R.string.transaction_seat) + ": " + sbSeat
				+ "\n" + getResources().getString(R.string.transaction_priceamount) + ": $" + new DecimalFormat("0.00").format(util.getTotalCharge())
				+ (util.getMaskedCreditCard() != null
						? "\n" + getResources().getString(R.string.transaction_creditcard) + ": " + util.getMaskedCreditCard() : "");
		dismissLoading();
		_Handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(R.string.transaction_success);
				builder.setMessage(strMessage);
				// Not cancelable, so leaving happens only through OK, which releases and logs out.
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

	/**
	 * The error codes treated as an ended session; setSpecialOffer and transactionFail both use
	 * this list.
	 */
	static boolean isSessionExpired(int intCode) {
		return intCode == 12091 || intCode == 12591 || intCode == 13091 || intCode == 14091
				|| intCode == 15091 || intCode == 16091 || intCode == 17091 || intCode == 10091;
	}

	/** Maps a failure to a message, as the other ticketing screens do. */
	void transactionFail(Exception ex) {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Transaction fail", ex);
		dismissLoading();
		// By default a failure with seats held releases and leaves, and one with nothing held
		// sends the user back to pick seats.
		boolean bnLeave = util.isHoldSeat();
		String strMessage = getResources().getString(R.string.error_unknown);
		if (ex instanceof CLServerErrorException) {
			strMessage = getResources().getString(R.string.error_network_timeout);
			// For server errors the cause picks the message: UnknownHostException and
			// HttpHostConnectException each have their own, and anything else gets the timeout
			// message.
			Throwable cause = ex.getCause();
			if (cause instanceof UnknownHostException) {
				strMessage = getResources().getString(R.string.error_no_network);
			} else if (cause instanceof HttpHostConnectException) {
				strMessage = getResources().getString(R.string.error_server_maintain);
			}
		} else if (ex instanceof CLAPIException) {
			int intCode = ((CLAPIException) ex).getErrorCode();
			if (isSessionExpired(intCode)) {
				// Session expired or logged in elsewhere
				strMessage = getResources().getString(R.string.error_login_sessionexpired);
				// An ended session always releases and leaves, even when nothing is held.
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
			} else if (util.isHoldSeat()) {
				strMessage = getResources().getString(R.string.error_transationfail);
			} else {
				strMessage = getResources().getString(R.string.event_unablehold);
			}
			if (ResourceTaker.ISDEBUG) strMessage += "\n" + ex.getMessage();
		}
		final boolean bnFinish = bnLeave;
		// The leaving happens when this dialog is cancelled or dismissed.
		showError("", strMessage, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (bnFinish) {
					releaseAndFinish();
				} else {
					// Nothing is held: the seats are chosen again on a fresh plan.
					setResult(RESULT_CHOOSEAGAIN);
					finish();
				}
			}
		});
	}

	/** Releases the held seats, logs out and closes the screen and the seat plan. */
	void releaseAndFinish() {
		// Set first, so no spinner event or confirm starts a call while logging out.
		bnProcessing = true;
		setResult(RESULT_OK);
		SelectSeatActivity.logoutAndFinish(this, util);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts, and it is consumed so the default back action cannot close
		// the screen without releasing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			releaseAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
