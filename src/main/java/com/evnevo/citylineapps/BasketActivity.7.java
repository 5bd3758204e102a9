package com.evnevo.citylineapps;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.TicketTypeBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.Beans.VenueFacilityBean;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.CityLine2.UTSVTransactionUtil.TransactionSeatBean;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class BasketActivity
	extends
_Abstract4TabActivity
{
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Two decimals with grouping, so 1234.5 -> "1,234.50" and 0 -> "0.00".
	 */
	public final DecimalFormat df = new DecimalFormat("###,###,##0.00");
	
	UTSVTransactionUtil currentTranUtil;
	
	MiscellaneousBean miscBean;
	BeanArrayList<ShowPriceBean> showPriceList;
	
	List<String> showIdListInBasket = new ArrayList<String>();
	/**
	 * Keyed by ticket type id and filled lazily from miscBean.ticketTypeList.
	 */
	Map<String, TicketTypeBean> mpTicketTypeBean = new HashMap<String, TicketTypeBean>();
	/**
	 * Keyed by showId + "_" + priceZoneId + "_" + ticketTypeId, for example "S1_PZ2_T3". The
	 * preview dialog fills it lazily from showPriceList the first time a key is looked up.
	 */
	Map<String, ShowPriceBean> mpShowPriceBean = new HashMap<String, ShowPriceBean>();
	Map<String, ShowBean> mpShowBeanByShowId = new HashMap<String, ShowBean>();
	Map<String, ShowGroupBean> mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
	Map<String, ShowEventBean> mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
	Map<String, ShowLocationBean> mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
	Map<String, VenueBean> mpVenueBeanByShowId = new HashMap<String, VenueBean>();
	Map<String, VenueFacilityBean> mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
	Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpTransactionSeatList = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();
	
	/**
	 * Request code for the payment web page started from the preview dialog. The result handler
	 * has to compare against this same value.
	 */
	public static int RESULTLISTENER_CONFIRMDIALOG	= 100;
	
	/**
	 * Lists every show in the basket with its seats, ticket types and charges before confirmation.
	 * For a non-member login, Confirm opens the payment URL; otherwise it confirms the transaction
	 * directly.
	 */
	public class PreviewTransactionDialog extends Dialog {
		ScrollView svMain;
		
		LinearLayout llMain;
		LinearLayout btnConfirm, btnCancel;
		ProgressBar loadingView;
		ProgressBar progressBar;
		
		public PreviewTransactionDialog(Context context) {
			super(context);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String strMessage;
			
			setContentView(R.layout.eventtransaction_preview);

			try {
				// Without a current transaction, nothing is built and the dialog reports an
				// expired session instead.
				if (currentTranUtil != null) {
					svMain = (ScrollView) findViewById(R.id.svMain);
					llMain = (LinearLayout) findViewById(R.id.llMain);
					btnConfirm = (LinearLayout) findViewById(R.id.confirm);
					
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_transaction), null);
							
							// Both timers are stopped before the request is sent. No failure path
							// restarts them, because every error dialog ends the activity when
							// cancelled.
							stopTimer();
							rat.stopUTSVTimer();
							
							if (currentTranUtil != null) {
								if (currentTranUtil.isNonMemberLogin()) {
									// The request runs in kickOff after t.start(). The success
									// path posts its view and dialog work through _Handler.
									MapIOThread t = new MapIOThread(new HashMap()) {
										@Override
										public Map kickOff(Map input)
												throws Throwable {
											try {
												// For a non-member login only a payment URL is
												// fetched, and payment itself happens in
												// SettingWebActivity.
												final String strPaymentURL = currentTranUtil.getPaymentUrl();
												
												_Handler.post(new Runnable() {
													public void run() {
														if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "getPaymentUrl: " + strPaymentURL);
														
														Intent intent = new Intent(_self, SettingWebActivity.class);
														intent.putExtra("URL", strPaymentURL);
														intent.putExtra("NOIMEIPARAMETER", "true");
														dismissLoading();
														
														// The preview is closed before the payment page
														// starts. Its result comes back with
														// RESULTLISTENER_CONFIRMDIALOG.
														PreviewTransactionDialog.this.dismiss();
														// Start activity to allow payment
														BasketActivity.this.startActivityForResult(intent, RESULTLISTENER_CONFIRMDIALOG);
													}
												});
											} catch (ExcryptException e) {
												// Every failure path shows an error and, once it is
												// cancelled, logs out of the transaction and
												// finishes the activity.
												rat.getLogTool().logItem("section", "evttranfail");
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												String strMessage = getResources().getString(R.string.error_unknown);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (CLAPI2Exception e) {
												rat.getLogTool().logItem("section", "evttranfail");
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												String strMessage = e.getMessage();
												
												// These session error codes all map to the
												// session-expired message, 89999 maps to the
												// wrong-card message, and any other code to the
												// generic failure message.
												if (e.getErrorCode() == 12091
														|| e.getErrorCode() == 13091
														|| e.getErrorCode() == 14091
														|| e.getErrorCode() == 15091
														|| e.getErrorCode() == 16091
														|| e.getErrorCode() == 17091
														|| e.getErrorCode() == 10091
														) { // Session
													strMessage = getResources().getString(R.string.error_login_sessionexpired);
												}
												else if (e.getErrorCode() == 89999) {
													strMessage = getResources().getString(R.string.error_transationfail_wrongcridetcard);
												}
												else {
													strMessage = getResources().getString(R.string.error_transationfail);
												}
												
												// Debug builds append the raw server message after
												// the localized one.
												if (_AbstractResourceTaker.ISDEBUG) strMessage += "/nDEBUG:" + e.getMessage();

												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (IllegalStateException e) {
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												// This failure is logged under "tranfail", while the
												// other failures use "evttranfail".
												rat.getLogTool().logItem("section", "tranfail");
												String strMessage = getResources().getString(R.string.error_unknown);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (Exception ex) {
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", ex);
												rat.getLogTool().logItem("section", "evttranfail");
												String strMessage = getResources().getString(R.string.error_unknown);
												if (ex instanceof SocketTimeoutException)
													strMessage = getResources().getString(R.string.error_network_timeout);
												else
													if (ex instanceof UnknownHostException) {
														strMessage = getResources().getString(R.string.error_no_network);
													}
													else
														if (ex instanceof SocketException) {
															strMessage = getResources().getString(R.string.error_network_timeout);
														}
														else
															if (ex instanceof HttpHostConnectException) {
																strMessage = getResources().getString(R.string.error_server_maintain);
															}
												strMessage = getResources().getString(R.string.error_transationfail);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											}
											return input;
										}
									};
									t.start();
								} else {
									MapIOThread t = new MapIOThread(new HashMap()) {
										@Override
										public Map kickOff(Map input)
												throws Throwable {
											try {
												// Members confirm here directly, with no payment
												// page.
												currentTranUtil.confirmTransaction();
												_Handler.post(new Runnable() {
													public void run() {
														FinishTransactionDialog finishTransactionDialog = new FinishTransactionDialog(_self);
														finishTransactionDialog.getWindow();
														// A window feature must be requested before the
														// dialog's content is created, so this has to come
														// before show().
														finishTransactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
														dismissLoading();
														finishTransactionDialog.show();
														// The finish dialog is shown first and only then is
														// the preview dismissed.
														PreviewTransactionDialog.this.dismiss();
													}
												});
											} catch (ExcryptException e) {
												rat.getLogTool().logItem("section", "evttranfail");
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												String strMessage = getResources().getString(R.string.error_unknown);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (CLAPI2Exception e) {
												rat.getLogTool().logItem("section", "evttranfail");
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												String strMessage = e.getMessage();
												
												if (e.getErrorCode() == 12091
														|| e.getErrorCode() == 13091
														|| e.getErrorCode() == 14091
														|| e.getErrorCode() == 15091
														|| e.getErrorCode() == 16091
														|| e.getErrorCode() == 17091
														|| e.getErrorCode() == 10091
														) { // Session
													strMessage = getResources().getString(R.string.error_login_sessionexpired);
												}
												else if (e.getErrorCode() == 89999) {
													strMessage = getResources().getString(R.string.error_transationfail_wrongcridetcard);
												}
												else {
													strMessage = getResources().getString(R.string.error_transationfail);
												}
												
												if (_AbstractResourceTaker.ISDEBUG) strMessage += "/nDEBUG:" + e.getMessage();

												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (IllegalStateException e) {
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
												rat.getLogTool().logItem("section", "tranfail");
												String strMessage = getResources().getString(R.string.error_unknown);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											} catch (Exception ex) {
												if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", ex);
												rat.getLogTool().logItem("section", "evttranfail");
												String strMessage = getResources().getString(R.string.error_unknown);
												if (ex instanceof SocketTimeoutException)
													strMessage = getResources().getString(R.string.error_network_timeout);
												else
													if (ex instanceof UnknownHostException) {
														strMessage = getResources().getString(R.string.error_no_network);
													}
													else
														if (ex instanceof SocketException) {
															strMessage = getResources().getString(R.string.error_network_timeout);
														}
														else
															if (ex instanceof HttpHostConnectException) {
																strMessage = getResources().getString(R.string.error_server_maintain);
															}
												strMessage = getResources().getString(R.string.error_transationfail);
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														dismissLoading();
														rat.logoutUTSVTransaction();
														finish();
													}
												});
											}
											return input;
										}
									};
									t.start();
								}
							}
					}});
					
					btnCancel = (LinearLayout) findViewById(R.id.cancel);
					
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// Cancel only closes the preview, leaving the transaction and timers
							// as they are.
							PreviewTransactionDialog.this.dismiss();
						}
					});
					
					progressBar = (ProgressBar) findViewById(R.id.loadingView);
					
					// Loop through each show and add to view for showing the details of concert
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							
					// Adds one show item per id, in basket order. Each id must have entries in the
					// show, event, venue and facility maps. A missing one throws, and the outer
					// catch then logs out and finishes.
					for (String showId : showIdListInBasket) {
						ShowBean showBean = mpShowBeanByShowId.get(showId);
						ShowGroupBean showGroupBean = mpShowGroupBeanByShowId.get(showId);
						ShowLocationBean showLocationBean = mpShowLocationBeanByShowId.get(showId);
						ShowEventBean showEventBean = mpShowEventBeanByShowId.get(showId);
						final VenueBean venueBean = mpVenueBeanByShowId.get(showId);
						VenueFacilityBean venueFacilityBean = mpVenueFacilityBeanByShowId.get(showId);
						List<TransactionSeatBean> showTransactionSeatBeanList = mpTransactionSeatList.get(showId);
						// Null-safe test: a missing location or seat nature counts as not free.
						final boolean bnSeatNatureFree = showLocationBean != null && showLocationBean.strSeatNature != null && showLocationBean.strSeatNature.equals("FREE");
						
						View layoutView = layoutInflater.inflate(R.layout.eventtransaction_showitem, null);
						
						TextView txtEventName 			= (TextView)layoutView.findViewById(R.id.paymentPreviewEventName);
						TextView txtEventLocation 		= (TextView)layoutView.findViewById(R.id.paymentPreviewLocationName);
						TextView txtEventHall 			= (TextView)layoutView.findViewById(R.id.paymentPreviewHallName);
						TextView txtEventShowDate 		= (TextView)layoutView.findViewById(R.id.paymentPreviewDate);
						LinearLayout llShowSeatDetail 	= (LinearLayout)layoutView.findViewById(R.id.llSeatDetail);
						LinearLayout llShowSeatDesc 	= (LinearLayout)layoutView.findViewById(R.id.llSeatDesc);
						TextView txtShowSeatDesc 		= (TextView)layoutView.findViewById(R.id.textSeatDesc);

						TextView txtTicketsTypeAndAmount 		= (TextView)layoutView.findViewById(R.id.paymentPreviewTicketTypeAndAmount);
						TextView txtPriceAmount 		= (TextView)layoutView.findViewById(R.id.paymentPreviewPrice);
						
						txtEventName.setText(rat.getCurrentLang().equals("zh_TW") ? showEventBean.strName_tc
								: showEventBean.strName_eng);
						
						txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
						txtEventLocation.setText(rat.getCurrentLang().equals("zh_TW") ? venueBean.strName_tc
								: venueBean.strName_eng);
						txtEventHall.setText(rat.getCurrentLang().equals("zh_TW") ? venueFacilityBean.strName_tc
								: venueFacilityBean.strName_eng);

						List<String> seatDesList = new ArrayList<String>();
						List<String> ticketNameList = new ArrayList<String>();
						float ftTicketPrice = 0;
						
						List<String> ticketTypeList = new ArrayList<String>();
						// Built per show, so counts and ticket types never mix between shows.
						final Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpSeatListByTicketType = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>(); 
						final Map<String, List<String>> mpTicketTypeListByPriceZone = new HashMap<String, List<String>>(); 
						// Counts seats per price zone and ticket type, keyed by priceZoneId + "_"
						// + ticketType. For example, "PZ1_T2" -> 3 means three seats of type T2 in
						// zone PZ1.
						final Map<String, Integer> mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>(); 
						
						// Price zones and seats are read from rat's current transaction util, not
						// from currentTranUtil.
						List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
						for (String priceZoneId : priceZoneList) {
							List<String> seatSubIdList = rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(showId, priceZoneId);
							
							// A zone with no seat list is skipped and gets no entry in
							// mpTicketTypeListByPriceZone.
							if (seatSubIdList != null) {
								if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId(" + showId + ") seat:" + seatSubIdList.size());
								
								for (String seatSubId : seatSubIdList) {
									TransactionSeatBean tsb = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBean(showId, priceZoneId, seatSubId);
									
									if (tsb != null) {
										List<UTSVTransactionUtil.TransactionSeatBean> stbList;
										// Get-or-create: putting the list back is a no-op when it
										// already existed.
										if (mpSeatListByTicketType.get(tsb.strSeatTicketType) != null) {
											stbList = mpSeatListByTicketType.get(tsb.strSeatTicketType);
										}
										else {
											stbList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
										}
										stbList.add(tsb);
										
										mpSeatListByTicketType.put(tsb.strSeatTicketType, stbList);
										
										// Keeps ticket types in first-seen order, and that order
										// sets the order of the seat sections below.
										if (!ticketTypeList.contains(tsb.strSeatTicketType)) {
											ticketTypeList.add(tsb.strSeatTicketType);
										}
										
										// Distinct ticket types per zone drive the "name ($price)
										// xN" lines in the second pass.
										List<String> ticketTypeListOfPZ;
										if (mpTicketTypeListByPriceZone.get(priceZoneId) != null) {
											ticketTypeListOfPZ = mpTicketTypeListByPriceZone.get(priceZoneId);
										}
										else {
											ticketTypeListOfPZ = new ArrayList<String>();
										}
										
										if (!ticketTypeListOfPZ.contains(tsb.strSeatTicketType)) {
											ticketTypeListOfPZ.add(tsb.strSeatTicketType);
										}
										mpTicketTypeListByPriceZone.put(priceZoneId, ticketTypeListOfPZ);

										Integer iValue;
										if (mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_" + tsb.strSeatTicketType) != null) {
											iValue = mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_" + tsb.strSeatTicketType);
										}
										else {
											iValue= new Integer(0); 
										}
										
										iValue = iValue + 1;
										mpNumOfTicketByPriceZoneTicketType.put(priceZoneId + "_" + tsb.strSeatTicketType, iValue);

										// Seat descriptions are deduplicated in the current
										// language only.
										if (rat.getCurrentLang().equals("zh_TW")) {
											if (!seatDesList.contains(tsb.strDetail_Desc_TC)) {
												seatDesList.add(tsb.strDetail_Desc_TC);
											}
										}
										else if (!seatDesList.contains(tsb.strDetail_Desc_ENG)) {
											seatDesList.add(tsb.strDetail_Desc_ENG);
										}

										
										// Ticket types are resolved from the cache first. On a
										// miss, miscBean.ticketTypeList is scanned and the first
										// matching id is cached.
										if (mpTicketTypeBean.get(tsb.strSeatTicketType) != null) { // Get Ticket Type Name
											TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(tsb.strSeatTicketType);
											
											if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType) != null) { // Get Ticket Type Price
												ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType);
												
												String strTemp = "";
									
												strTemp += rat.getCurrentLang().equals("zh_TW") ? ticketTypeBean.strName_tc
														: ticketTypeBean.strName_eng;
													
												strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

												// Each seat adds its own unit price, so the subtotal
												// is a per-seat sum: two seats at 150.00 and one at
												// 80.00 give 380.00. A seat whose ticket type or
												// price is not found adds nothing.
												ftTicketPrice += spb.ftUnitPrice;
											}
											else {
												// Fallback scan: the first price with matching
												// ticket type, show and zone is cached under the
												// composite key.
												for(ShowPriceBean spb : showPriceList){
													if (tsb.strSeatTicketType.equals(spb.strTicketTypeId) && spb.strShowId.equals(showId)   && spb.strPriceZoneId.equals(priceZoneId)){
														
														mpShowPriceBean.put(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType, spb);
												
														String strTemp = "";
														
														strTemp += rat.getCurrentLang().equals("zh_TW") ? ticketTypeBean.strName_tc
																: ticketTypeBean.strName_eng;
															
														strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

														ftTicketPrice += spb.ftUnitPrice;
														
														break;
													}
												}
											}
										}
										else { // Get Ticket Type Name
											for (TicketTypeBean ttb : miscBean.ticketTypeList) {
												if (ttb.strId.equals(tsb.strSeatTicketType)) {
													mpTicketTypeBean.put(tsb.strSeatTicketType, ttb);

													if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType) != null) { // Get Ticket Type Price
														ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType);

														String strTemp = "";
														
														strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
																: ttb.strName_eng;
															
														strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

														ftTicketPrice += spb.ftUnitPrice;
														
														break;
													}
													else {
														for(ShowPriceBean spb : showPriceList){
															if (tsb.strSeatTicketType.equals(spb.strTicketTypeId) && spb.strShowId.equals(showId)   && spb.strPriceZoneId.equals(priceZoneId)){
																
																mpShowPriceBean.put(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType, spb);
														
																String strTemp = "";
																
																strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
																		: ttb.strName_eng;
																	
																strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

																ftTicketPrice += spb.ftUnitPrice;
																
																break;
															}
														}
													}
													
													// Stops at the first ticket type with a matching id.
													break;
												}
											}
										}
									}
								}
							}
						}

						//Add the seat with their ticket type
						for (String ticketType : ticketTypeList) {
							List<TransactionSeatBean> tempTransactionSeatBeanList = mpSeatListByTicketType.get(ticketType);
							
							// Each ticket type gets an underlined title row, followed by one row
							// per seat of that type.
							if (mpTicketTypeBean.get(ticketType) != null) { // Get Ticket Type Name
								TicketTypeBean ttb = mpTicketTypeBean.get(ticketType);
								
								String strTicketTypeName;
								
								if (rat.getCurrentLang().equals("zh_TW")) {
									strTicketTypeName = ttb.strName_tc;
								}
								else {
									strTicketTypeName = ttb.strName_eng;
								}						
								
								View titleView = layoutInflater.inflate(R.layout.eventtransaction_seattitle, null);
								TextView title = (TextView) titleView.findViewById(R.id.textSeatType);
								// OR-ing the flag keeps the paint flags already set on the view.
								title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								title.setText(strTicketTypeName);
								
								llShowSeatDetail.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
										LayoutParams.WRAP_CONTENT));
							}
							else { // Get Ticket Type Name
								for (TicketTypeBean ttb : miscBean.ticketTypeList) {
									if (ttb.strId.equals(ticketType)) {
										mpTicketTypeBean.put(ticketType, ttb);
										
										String strTemp = "";
										
										strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
												: ttb.strName_eng;
										
										View titleView = layoutInflater.inflate(R.layout.eventtransaction_seattitle, null);
										TextView title = (TextView) titleView.findViewById(R.id.textSeatType);
										title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
										title.setText(strTemp);
										
										llShowSeatDetail.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
												LayoutParams.WRAP_CONTENT));
										break;
									}
								}
							}
								
							for (TransactionSeatBean tsb : tempTransactionSeatBeanList) {

								View seatview = layoutInflater.inflate(R.layout.eventtransaction_seatitem, null);
								
								TextView txtTicketSection = (TextView) seatview.findViewById(R.id.textSection);
								TextView txtTicketRow = (TextView) seatview.findViewById(R.id.textRow);
								TextView txtTicketCol = (TextView) seatview.findViewById(R.id.textCol);
								
								txtTicketSection.setText(tsb.strSeatSection);
								txtTicketRow.setText(tsb.strSeatRow);
								txtTicketCol.setText(tsb.strSeatCol);
								
								llShowSeatDetail.addView(seatview, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
										LayoutParams.WRAP_CONTENT));	
							}
						}
						
						// Second pass: one summary line per zone and ticket type, such as "Adult
						// ($150.00) x2".
						for (String priceZoneId : priceZoneList) {
							List<String> ticketTypeListOfPZ = mpTicketTypeListByPriceZone.get(priceZoneId);
							
							for (String ticketType : ticketTypeListOfPZ) {
								if (mpTicketTypeBean.get(ticketType) != null) { // Get Ticket Type Name
									TicketTypeBean ttb = mpTicketTypeBean.get(ticketType);
									
									if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType) != null) { // Get Ticket Type Price
										ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType);
										
										String strTemp = "";

										strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
												: ttb.strName_eng;							
											
										strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";
										
										// The count comes from the first pass, so this line agrees
										// with the seats listed above.
										Integer iValue = mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_"+ ticketType);
										
										strTemp += " x" + iValue;
										
										ticketNameList.add(strTemp);
									}
									else {
										for(ShowPriceBean spb : showPriceList){
											if (ticketType.equals(spb.strTicketTypeId) && spb.strShowId.equals(showId)   && spb.strPriceZoneId.equals(priceZoneId)){
												
												mpShowPriceBean.put(showId + "_" + priceZoneId + "_" + ticketType, spb);
										
												String strTemp = "";
												
												strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
														: ttb.strName_eng;
													
												strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

												Integer iValue = mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_"+ ticketType);
												
												strTemp += " x" + iValue;

												ticketNameList.add(strTemp);
												
												break;
											}
										}
									}
								}
								else { // Get Ticket Type Name
									for (TicketTypeBean ttb : miscBean.ticketTypeList) {
										if (ttb.strId.equals(ticketType)) {
											mpTicketTypeBean.put(ticketType, ttb);
											
											if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType) != null) { // Get Ticket Type Price
												ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType);
												
												String strTemp = "";
												
												strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
														: ttb.strName_eng;
													
												strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

												Integer iValue = mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_"+ ticketType);
												
												strTemp += " x" + iValue;

												ticketNameList.add(strTemp);
												
												break;
											}
											else {
												for(ShowPriceBean spb : showPriceList){
													if (ticketType.equals(spb.strTicketTypeId) && spb.strShowId.equals(showId)   && spb.strPriceZoneId.equals(priceZoneId)){
														
														mpShowPriceBean.put(showId + "_" + priceZoneId + "_" + ticketType, spb);
												
														String strTemp = "";
														
														strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
																: ttb.strName_eng;
															
														strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

														Integer iValue = mpNumOfTicketByPriceZoneTicketType.get(priceZoneId + "_"+ ticketType);
														
														strTemp += " x" + iValue;

														ticketNameList.add(strTemp);
														
														break;
													}
												}
											}
											break;
										}
									}
								}
							}
						}
						

						// Covers this show only. Operation charges are added once in the detail
						// block.
						txtPriceAmount.setText("$" + df.format(ftTicketPrice));
						
						if (bnSeatNatureFree) {
							llShowSeatDetail.setVisibility(LinearLayout.GONE);
							// Free seating shows only the first seat description instead of the
							// seat list. This needs at least one seat for the show, otherwise
							// get(0) throws into the outer catch.
							txtShowSeatDesc.setText(seatDesList.get(0));
							llShowSeatDesc.setVisibility(LinearLayout.VISIBLE);
						}
						
						String strTicketType = "";
						for (String temp : ticketNameList) {
							// Joins the summary lines with newlines and no trailing separator.
							if (!strTicketType.equals("")) {
								strTicketType += "\n";
							}
							strTicketType += temp;
						}
						
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "strTicketType: " + strTicketType);
						
						txtTicketsTypeAndAmount.setText(strTicketType);
						
						llMain.addView(layoutView, new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					}
						
						// A single detail block follows all shows. The confirmation number and
						// credit card rows stay hidden in the preview.
						View detailView = layoutInflater.inflate(R.layout.eventtransaction_detail, null);

						LinearLayout llTransactionConfirmationNo = (LinearLayout) detailView.findViewById(R.id.llTransactionConfirmationNo);
						
						llTransactionConfirmationNo.setVisibility(LinearLayout.GONE);

						LinearLayout llTransactionCreditCard = (LinearLayout) detailView.findViewById(R.id.llTransactionCreditCard);
						
						llTransactionCreditCard.setVisibility(LinearLayout.GONE);
						
						TextView view = (TextView) detailView.findViewById(R.id.transactionCreditCard);

						TextView txtTotalOperationCharge = (TextView) detailView.findViewById(R.id.txtTotalOperationCharge);
						TextView txtTotalAmount = (TextView) detailView.findViewById(R.id.txtTotalAmount);
						
						String strTemp = "";

						// The operation charge is delivery plus ticket charge, for example 20.00 +
						// 15.00 -> "$35.00". The total comes from getTotalCharge and is not
						// rebuilt from the per-show subtotals.
						strTemp = "$" + df.format(currentTranUtil.getDeliveryCharge() + currentTranUtil.getTicketCharge());
						txtTotalOperationCharge.setText(strTemp);

						strTemp = "$" + df.format(currentTranUtil.getTotalCharge());
						txtTotalAmount.setText(strTemp);
						
						llMain.addView(detailView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));

					// The spinner is replaced by the content only after every row has been added.
					progressBar.setVisibility(LinearLayout.GONE);
					svMain.setVisibility(ScrollView.VISIBLE);
				}
				else { // No transaction in progress: report the expired session and log out
					// The preview closes before the session-expired error appears.
					dismiss();
					strMessage = _self.getResources().getString(R.string.error_login_sessionexpired);
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);							
							// Logout and finish run in a later message on _Handler, after the
							// loading dialog has been requested.
							_Handler.post(new Runnable() {
								public void run() {
									rat.logoutUTSVTransaction();
									finish();
								}
							});
						}
					});					
				}
			}  catch (Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "PreviewTransactionDialog fail", ex);
				strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else
					if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					}
					else
						if (ex instanceof SocketException) {
							strMessage = getResources().getString(R.string.error_network_timeout);
						}
						else
							if (ex instanceof HttpHostConnectException) {
								strMessage = getResources().getString(R.string.error_server_maintain);
							}
							else if (ex instanceof CLAPIException) {
								strMessage = getResources().getString(R.string.error_server_maintain);
								
								if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
							}
				
				// Any loading dialog is removed before the error is shown.
				dismissLoading();
				
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						rat.logoutUTSVTransaction();
						finish();
					}
				});
			}
			// Runs after both the built preview and the error path.
			rat.getLogTool().logItem("section", "evtpreviewtran");
		}
	}
}
