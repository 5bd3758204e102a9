package com.evnevo.citylineapps;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.CityLine2.UTSVTransactionUtil.TransactionSeatBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Renders the result of a finished basket transaction. Most maps below are keyed by show id and
 * must hold an entry for every id in showIdListInBasket before FinishTransactionDialog is created.
 */
public class BasketActivity extends _Abstract4TabActivity  {

	UTSVTransactionUtil currentTranUtil;
	final public SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Always two decimals with grouping, e.g. 1234.5 becomes "1,234.50" and 0 becomes "0.00".
	 */
	final public DecimalFormat df = new DecimalFormat("###,###,##0.00");
	MiscellaneousBean miscBean;
	BeanArrayList<ShowPriceBean> showPriceList;
	/**
	 * Sets the order in which shows are rendered and counted.
	 */
	List<String> showIdListInBasket = new ArrayList<String>();
	/**
	 * Filled lazily from miscBean.ticketTypeList the first time a ticket type id is seen, so later
	 * lookups skip the linear scan.
	 */
	Map<String, TicketTypeBean>mpTicketTypeBean = new HashMap<String, TicketTypeBean>();	
	/**
	 * Key is showId + "_" + priceZone + "_" + ticketType, e.g. "S1_Z2_T3". Filled lazily from
	 * showPriceList on the first match.
	 */
	Map<String, ShowPriceBean>mpShowPriceBean = new HashMap<String, ShowPriceBean>();
	Map<String, ShowBean>mpShowBeanByShowId = new HashMap<String, ShowBean>();
	Map<String, ShowGroupBean>mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
	Map<String, ShowEventBean>mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
	Map<String, ShowLocationBean>mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
	Map<String, VenueBean>mpVenueBeanByShowId = new HashMap<String, VenueBean>();
	Map<String, VenueFacilityBean>mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
	/**
	 * Read only to count tickets for the transaction log. The price and seat rows come from the
	 * current transaction util instead.
	 */
	Map<String, List<TransactionSeatBean>>mpTransactionSeatList = new HashMap<String, List<TransactionSeatBean>>();
	PreviewTransactionDialog previewDialog = null;
	
	
	
	public class PreviewTransactionDialog extends Dialog {
		ScrollView svMain;
		LinearLayout llMain;
		LinearLayout btnConfirm;
		LinearLayout btnCancel;
		ProgressBar loadingView;
		ProgressBar progressBar;
		
		public PreviewTransactionDialog(Context context) {
			// The light theme fills the screen, and the transparent window background lets the
			// layout's own background show.
			super(context, android.R.style.Theme_Light);
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
	}
	
	public class FinishTransactionDialog extends Dialog {
		ScrollView svMain;
		LinearLayout llMain;
		LinearLayout btnConfirm;
		ProgressBar loadingView;
		ProgressBar progressBar;

		/**
		 * Builds the summary of a completed transaction. The view building is posted to the
		 * handler, so the ticket count, preview dismissal and logging at the end of this method
		 * run before the views exist. Exceptions thrown inside the posted Runnable are not caught
		 * by the catch here.
		 */
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.eventtransaction_finish);
			String strMessage = "";
			try {
				// Without a transaction there is nothing to show. The dialog closes, and the
				// error's cancel logs out and finishes the activity.
				if (currentTranUtil == null) {
					dismiss();
					strMessage = _self.getResources().getString(R.string.error_login_sessionexpired);					
					showError("", strMessage,  
						new OnCancelListener(){
							public void onCancel(DialogInterface arg0) {
								showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
								_Handler.post(new Runnable(){
									public void run() {
										rat.logoutUTSVTransaction();
										finish();																
									}
								});
							}
						}
					);
					// Stops before any view lookup, because none of the views below are needed in
					// this case.
					return;
				}
				svMain = (ScrollView)findViewById(R.id.svMain);
				llMain = (LinearLayout)findViewById(R.id.llMain);
				btnConfirm = (LinearLayout)findViewById(R.id.btnTransactionFinishConfirm);
				btnConfirm.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
						// The logout runs in a later handler turn, after the loading indicator has
						// been requested.
						_Handler.post(new Runnable(){
							public void run() {
								rat.logoutUTSVTransaction();
								Intent intent = new Intent(_self, EventListActivity.class);
								// Clears the activities above the event list so it becomes the top
								// of the stack.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();								
								// The dialog and the loading indicator are closed only after the
								// new activity has been started and this one finished.
								dismiss();
								dismissLoading();
							}
						});
							
					}
				});
				
				progressBar = (ProgressBar)findViewById(R.id.loadingView);
				_Handler.post(new Runnable(){
					public void run() {
						Map<String, Object> mpCheckSptocCode = new HashMap<String, Object>();
						
						LayoutInflater showLi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View showItemView;
						String showId;
						ShowBean showBean ;
						ShowGroupBean sgBean ;
						ShowLocationBean shloBean ;
						ShowEventBean seBean;
						VenueBean vBean;
						VenueFacilityBean vfBean;
						List<TransactionSeatBean> selectedSeatList ;
						
						boolean bnSeatNatureFree = false;
						for (Iterator<String> showIdIter = showIdListInBasket.iterator(); showIdIter.hasNext();) {
							showId = showIdIter.next();
							showBean = mpShowBeanByShowId.get(showId);
							sgBean = mpShowGroupBeanByShowId.get(showId);
							shloBean = mpShowLocationBeanByShowId.get(showId);
							seBean = mpShowEventBeanByShowId.get(showId);
							vBean = mpVenueBeanByShowId.get(showId);
							vfBean = mpVenueFacilityBeanByShowId.get(showId);
							selectedSeatList = mpTransactionSeatList.get(showId);						
							// Reset for each show, so one show's seating nature never carries into
							// the next.
							bnSeatNatureFree = false;
							// A "FREE" seat nature shows a seat description instead of the
							// per-seat rows.
							if (shloBean != null && shloBean.strSeatNature != null && shloBean.strSeatNature.equals("FREE")) {
								bnSeatNatureFree = true;
							}
							
							if (bnSeatNatureFree) {
								showItemView = showLi.inflate(R.layout.eventtransaction_showitem, null);
							}
							else {
								showItemView = showLi.inflate(R.layout.eventtransaction_showitem, null);
							}

							TextView txtEventName = (TextView)showItemView.findViewById(R.id.paymentPreviewEventName);
							TextView txtEventLocation = (TextView)showItemView.findViewById(R.id.paymentPreviewLocationName);
							TextView txtEventHall = (TextView)showItemView.findViewById(R.id.paymentPreviewHallName);
							TextView txtEventShowDate = (TextView)showItemView.findViewById(R.id.paymentPreviewDate);							
							LinearLayout llShowSeatDetail = (LinearLayout)showItemView.findViewById(R.id.llSeatDetail);
							LinearLayout llShowSeatDesc = (LinearLayout)showItemView.findViewById(R.id.llSeatDesc);
							
							TextView txtShowSeatDesc = (TextView)showItemView.findViewById(R.id.textSeatDesc);
							TextView txtTicketsTypeAndAmount = (TextView)showItemView.findViewById(R.id.paymentPreviewTicketTypeAndAmount);
							TextView txtPriceAmount = (TextView)showItemView.findViewById(R.id.paymentPreviewPrice);
							
							// "zh_TW" picks the Chinese names. Any other language picks the
							// English ones.
							txtEventName.setText((rat.getCurrentLang().equals("zh_TW"))?seBean.strName_tc:seBean.strName_eng);
							txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
							
							txtEventLocation.setText((rat.getCurrentLang().equals("zh_TW")?vBean.strName_tc:vBean.strName_eng));
							txtEventHall.setText((rat.getCurrentLang().equals("zh_TW")?vfBean.strName_tc:vfBean.strName_eng));
							
							
							List<String> seatDesList = new ArrayList<String>();
							List<String> ticketNameList = new ArrayList<String>();
							float ftTicketPrice = 0;							
							List<String> ticketTypeList = new ArrayList<String>();
							Map<String, List<TransactionSeatBean>>mpSeatListByTicketType = new HashMap<String, List<TransactionSeatBean>>();
							Map<String, List<String>>mpTicketTypeListByPriceZone = new HashMap<String, List<String>>();
							Map<String, Integer>mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>();
							TicketTypeBean ticketTypeBean;
							// group the selected seats by ticket type and price zone, and sum the ticket prices
							List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
							for (Iterator<String> pIter = priceZoneList.iterator(); pIter.hasNext();) {
								String priceZone = (String)pIter.next();
								List<String> seatIdList = rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(showId, priceZone );
								if (seatIdList != null) {
									if (ResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(), "showId(" + showId + ") seat:" + seatIdList.size());
									}
									for (Iterator<String> iter = seatIdList.iterator(); iter.hasNext();) {
										String seatId = (String)iter.next();
										TransactionSeatBean transactionSeatBean = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBean(showId, priceZone, seatId);
										// A seat id with no transaction bean is skipped entirely.
										// It is not counted, listed or priced.
										if (transactionSeatBean == null) {
											continue;
										}
										
										List<TransactionSeatBean> seatListByTicketType;
										if (mpSeatListByTicketType.get(transactionSeatBean.strSeatTicketType) != null) {
											seatListByTicketType = mpSeatListByTicketType.get(transactionSeatBean.strSeatTicketType);
										}
										else {
											seatListByTicketType = new ArrayList<TransactionSeatBean>();
										}
										seatListByTicketType.add(transactionSeatBean);									
										// The list is put back even when it already existed, so a
										// newly created list also gets stored.
										mpSeatListByTicketType.put(transactionSeatBean.strSeatTicketType,seatListByTicketType);
										
										// Keeps first-seen order for the ticket type headings,
										// which the HashMap alone would not give.
										if (ticketTypeList.contains(transactionSeatBean.strSeatTicketType) == false) {
											ticketTypeList.add(transactionSeatBean.strSeatTicketType);
										}
										
										List<String>  ticketTypeListByPZ;
										if (mpTicketTypeListByPriceZone.get(priceZone) != null) {
											ticketTypeListByPZ = mpTicketTypeListByPriceZone.get(priceZone);
										}
										else {
											ticketTypeListByPZ = new ArrayList<String>();
										}
										if ( ticketTypeListByPZ.contains(transactionSeatBean.strSeatTicketType) == false) {
											ticketTypeListByPZ.add(transactionSeatBean.strSeatTicketType);
										}
										mpTicketTypeListByPriceZone.put(priceZone, ticketTypeListByPZ);
										
										ShowPriceBean pricebean;
										// Key is priceZone + "_" + ticketType. For example, two
										// seats of type "T1" in zone "Z1" leave "Z1_T1" mapped to
										// 2.
										String strNumOfTicketByPriceZoneTicketType = priceZone + "_" + transactionSeatBean.strSeatTicketType;
										Integer intNumOfTicket;
										
										if (mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType) != null) {
											intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
										}
										else {
											intNumOfTicket = new Integer(0);
										}
										intNumOfTicket = intNumOfTicket.intValue()+1;
										mpNumOfTicketByPriceZoneTicketType.put(strNumOfTicketByPriceZoneTicketType, intNumOfTicket);
										
										// Descriptions are deduplicated, so several seats sharing
										// a description add it once.
										if (rat.getCurrentLang().equals("zh_TW")) {
											if (seatDesList.contains(transactionSeatBean.strDetail_Desc_TC) == false) {
												seatDesList.add(transactionSeatBean.strDetail_Desc_TC);
											}
										}
										else {
											if (seatDesList.contains(transactionSeatBean.strDetail_Desc_ENG) == false) {
												seatDesList.add(transactionSeatBean.strDetail_Desc_ENG);
											}
										}
										
										ticketTypeBean = null;
										// Price resolution checks the cache first and falls back
										// to scanning showPriceList. Only the first match for
										// show, zone and type is used and cached.
										if (mpTicketTypeBean.get(transactionSeatBean.strSeatTicketType) != null) {
											ticketTypeBean = mpTicketTypeBean.get(transactionSeatBean.strSeatTicketType);
											pricebean = null;		
											if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType) != null) {
												pricebean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType);
												String seatName ="";
												seatName += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
												seatName += " ($"+df.format(pricebean.ftUnitPrice) +")";
												float fnum = pricebean.ftUnitPrice;
												// One unit price is added per seat. For example, two
												// seats at 100.00 and one at 50.00 give 250.00.
												ftTicketPrice += fnum;
											}
											else {
												// If no price matches, the seat adds nothing to
												// ftTicketPrice but is still counted and listed.
												for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
													pricebean = (ShowPriceBean)iterPrice.next();
													if (transactionSeatBean.strSeatTicketType.equals(pricebean.strTicketTypeId) && pricebean.strShowId.equals(showId) && pricebean.strPriceZoneId.equals(priceZone)) {
														mpShowPriceBean.put(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType, pricebean);
														String seatName ="";
														seatName += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
														seatName += " ($"+df.format(pricebean.ftUnitPrice) +")";
														
														float fnum = pricebean.ftUnitPrice;
														ftTicketPrice += fnum;
														break;
													}
												}
											}
										} //ticketTypeBean
										else {
											// If the ticket type id is not in
											// miscBean.ticketTypeList, the seat adds no price but
											// still appears in the seat rows and counts.
											for (Iterator<TicketTypeBean> iterTicketType = miscBean.ticketTypeList.iterator(); iterTicketType.hasNext();) {
												ticketTypeBean = (TicketTypeBean)iterTicketType.next(); 
												if (ticketTypeBean.strId.equals(transactionSeatBean.strSeatTicketType)) {
													mpTicketTypeBean.put(transactionSeatBean.strSeatTicketType, ticketTypeBean);
													pricebean = null;
													if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType) != null) {
														pricebean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType);
														String seatName ="";
														seatName += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
														seatName += " ($"+df.format(pricebean.ftUnitPrice) +")";
														
														float fnum = pricebean.ftUnitPrice;
														ftTicketPrice += fnum;
														// Stops the ticket type scan after the matching type
														// has been priced from the cache.
														break;
													}
													else {
														for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
															pricebean = (ShowPriceBean)iterPrice.next();
															if (transactionSeatBean.strSeatTicketType.equals(pricebean.strTicketTypeId) && pricebean.strShowId.equals(showId) && pricebean.strPriceZoneId.equals(priceZone)) {
																mpShowPriceBean.put(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType, pricebean);
																String seatName ="";
																seatName += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
																seatName += " ($"+df.format(pricebean.ftUnitPrice) +")";
																
																float fnum = pricebean.ftUnitPrice;
																ftTicketPrice += fnum;
																break;
															}
														}
														// Stops the ticket type scan once the matching type
														// has been handled, whether or not a price was
														// found.
														break;
													}													
												} //if (ticketTypeBean.strId.equals(transactionSeatBean.strSeatTicketType)) {
											}
										} //else:ticketTypeBean
									} //seatId
								}//seatIdList - null check
							} //priceZone


							View seatView;
							LinearLayout.LayoutParams llp;
							List<TransactionSeatBean> beans;
							// Each ticket type gets an underlined heading followed by one row per
							// seat, in the order the seats were collected.
							for (Iterator<String> ticketTypeIter = ticketTypeList.iterator(); ticketTypeIter.hasNext();) {
								String ticketType = (String)ticketTypeIter.next();
								beans = mpSeatListByTicketType.get(ticketType);
								
								String strTicketType = "";
								// A type unknown to miscBean gets no heading, but its seat rows
								// are still added below.
								if (mpTicketTypeBean.get(ticketType) == null) {
									for (Iterator<TicketTypeBean> iterTicketType = miscBean.ticketTypeList.iterator(); iterTicketType.hasNext();) {
										ticketTypeBean = (TicketTypeBean)iterTicketType.next();
										if (ticketTypeBean.strId.equals(ticketType)) {
											mpTicketTypeBean.put(ticketType, ticketTypeBean);
											strTicketType = (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
											
											seatView = showLi.inflate(R.layout.eventtransaction_seattitle, null);
											TextView txtTicketTypeName = (TextView)seatView.findViewById(R.id.textSeatType);
											txtTicketTypeName.setPaintFlags(txtTicketTypeName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
											txtTicketTypeName.setText(strTicketType);
											llp = new LinearLayout.LayoutParams(
													  ViewGroup.LayoutParams.FILL_PARENT,
													  ViewGroup.LayoutParams.WRAP_CONTENT);
											llShowSeatDetail.addView(seatView, llp);
											break;											
										}
									}
								}
								else {
									ticketTypeBean = mpTicketTypeBean.get(ticketType);
									if (rat.getCurrentLang().equals("zh_TW")) {
										strTicketType = ticketTypeBean.strName_tc;
									}
									else {
										strTicketType = ticketTypeBean.strName_eng;
									}
									seatView = showLi.inflate(R.layout.eventtransaction_seattitle, null);
									TextView txtTicketTypeName = (TextView)seatView.findViewById(R.id.textSeatType);
									txtTicketTypeName.setPaintFlags(txtTicketTypeName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
									txtTicketTypeName.setText(strTicketType);
									llp = new LinearLayout.LayoutParams(
											  ViewGroup.LayoutParams.FILL_PARENT,
											  ViewGroup.LayoutParams.WRAP_CONTENT);
									llShowSeatDetail.addView(seatView, llp);
								}


								TransactionSeatBean bean1;
								for (Iterator<TransactionSeatBean> iterBean = beans.iterator(); iterBean.hasNext();) {
									bean1 = (TransactionSeatBean)iterBean.next();
									seatView = showLi.inflate(R.layout.eventtransaction_seatitem, null);										
									TextView txtTicketSection = (TextView)seatView.findViewById(R.id.textSection);
									TextView txtTicketRow = (TextView)seatView.findViewById(R.id.textRow);
									TextView txtTicketCol = (TextView)seatView.findViewById(R.id.textCol);
									
									txtTicketSection.setText(bean1.strSeatSection);
									txtTicketRow.setText(bean1.strSeatRow);
									txtTicketCol.setText(bean1.strSeatCol);
									llp = new LinearLayout.LayoutParams(
										  ViewGroup.LayoutParams.FILL_PARENT,
										  ViewGroup.LayoutParams.WRAP_CONTENT);										
									llShowSeatDetail.addView(seatView, llp); 
								}							
							}										

							
							// Builds one summary line per zone and ticket type, e.g. "Adult
							// ($100.00) x2". A combination with no matching price or ticket type
							// produces no line.
							for (Iterator<String> pIter = priceZoneList.iterator(); pIter.hasNext();) {
								String priceZone = (String)pIter.next();
								List<String> tTypeList = mpTicketTypeListByPriceZone.get(priceZone);
								
								for (Iterator<String> tTypeIter = tTypeList.iterator(); tTypeIter.hasNext();) {
									String ticketType = tTypeIter.next();
									// Same cache-then-scan lookup as in the seat pass. Types and
									// prices resolved there are usually already cached here.
									if (mpTicketTypeBean.get(ticketType) != null) {
										ticketTypeBean = mpTicketTypeBean.get(ticketType);
										ShowPriceBean priceBean = null;
										
										String temp = "";
										if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType) != null) {
											priceBean = (ShowPriceBean)mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
											temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
											temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
											String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
											// Always non-null here, because every zone and type
											// pair in mpTicketTypeListByPriceZone was counted at
											// least once in the seat pass.
											Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
											temp += " x"+intNumOfTicket;
											ticketNameList.add(temp);
										}
										else {										
											for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
												priceBean = (ShowPriceBean)iterPrice.next();
												if (ticketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)) {
													mpShowPriceBean.put(showId+"_"+priceZone+"_"+ticketType, priceBean);

													temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;									
													temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
													String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
													Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
													temp += " x"+intNumOfTicket;
													ticketNameList.add(temp);
													break;
												}
											}
										}
									}
									else {
										for (Iterator<TicketTypeBean> iterTicketType = miscBean.ticketTypeList.iterator(); iterTicketType.hasNext();) {
											TicketTypeBean _ticketTypeBean = (TicketTypeBean)iterTicketType.next();
											if (_ticketTypeBean.strId.equals(ticketType)) {
												ticketTypeBean = (TicketTypeBean)_ticketTypeBean;
												mpTicketTypeBean.put(ticketType, ticketTypeBean);

												ShowPriceBean priceBean = null;
												String temp = "";
												if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType) != null) {
													priceBean = (ShowPriceBean)mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
													temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
													temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
													String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
													Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
													temp += " x"+intNumOfTicket;
													ticketNameList.add(temp);
												}
												else {
													for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {
														priceBean = (ShowPriceBean)iterPrice.next();
														if (ticketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)) {
															mpShowPriceBean.put(showId+"_"+priceZone+"_"+ticketType, priceBean);
															temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;									
															temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
															String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
															Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
															temp += " x"+intNumOfTicket;
															ticketNameList.add(temp);
															break;
														}
													}
												}										
												// Stops after the first ticket type with this id,
												// whether or not a price line was added.
												break;
											}
										}
									}
								}
							}
							// This is the sum of unit prices for this show only. Charges and the
							// grand total come from the transaction util below.
							txtPriceAmount.setText(df.format(ftTicketPrice));
							
							// Free seating hides the per-seat rows and shows the first collected
							// description instead.
							if (bnSeatNatureFree) {
								llShowSeatDetail.setVisibility(View.GONE);
								txtShowSeatDesc.setText(seatDesList.get(0));
								llShowSeatDesc.setVisibility(View.VISIBLE);								
							}
							
						
							
							String strTicketType = "";

							// Lines are joined with newlines, with no leading or trailing
							// separator.
							for (String temp : ticketNameList) {
								if (strTicketType.equals("") == false) {
									strTicketType+="\n";
								}
								strTicketType+=temp;
							}
							if (ResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "strTicketType: "+strTicketType);
							}
							txtTicketsTypeAndAmount.setText(strTicketType);
							
							llp = new LinearLayout.LayoutParams(
										  ViewGroup.LayoutParams.FILL_PARENT,
										  ViewGroup.LayoutParams.WRAP_CONTENT);

							llMain.addView(showItemView, llp);
						}						
						
						// A single detail block follows all the shows and holds the confirmation
						// id, card and totals.
						View detailView = showLi.inflate(R.layout.eventtransaction_detail, null);
							
						LinearLayout llTransactionConfirmationNo = (LinearLayout)detailView.findViewById(R.id.llTransactionConfirmationNo);
						llTransactionConfirmationNo.setVisibility(View.VISIBLE);
						TextView txtTransactionConfirmationNo = (TextView)detailView.findViewById(R.id.transactionConfirmationId);

						LinearLayout llTransactionCreditCard = (LinearLayout)detailView.findViewById(R.id.llTransactionCreditCard);
						llTransactionCreditCard.setVisibility(View.GONE);
						TextView txtTransactionCreditCard = (TextView)detailView.findViewById(R.id.transactionCreditCard);
						TextView txtTotalOperationCharge = (TextView)detailView.findViewById(R.id.txtTotalOperationCharge);
						TextView txtTotalAmount = (TextView)detailView.findViewById(R.id.txtTotalAmount);

						txtTransactionConfirmationNo.setText(currentTranUtil.getConfirmationId());						
						if (currentTranUtil.isNonMemberLogin()) {
							llTransactionCreditCard.setVisibility(View.INVISIBLE);
						}
						else {
							txtTransactionCreditCard.setText(currentTranUtil.getMaskedCreditCard());
						}
						
						


						// The operation charge is delivery plus ticket charge. For example, 10 and
						// 15 show as "$25.00".
						String strOperationCharge = "$"+df.format((currentTranUtil.getDeliveryCharge()+currentTranUtil.getTicketCharge()));
						txtTotalOperationCharge.setText(strOperationCharge);
						String strTotalAmount = "$"+df.format(currentTranUtil.getTotalCharge());
						txtTotalAmount.setText(strTotalAmount);

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									  ViewGroup.LayoutParams.FILL_PARENT,
									  ViewGroup.LayoutParams.WRAP_CONTENT);
						llMain.addView(detailView, llp);
												
						// The scroll view is shown only after every show item and the detail block
						// have been added.
						progressBar.setVisibility(View.GONE);
						svMain.setVisibility(View.VISIBLE);																		
					}
				});
				
				int intNoOfTicket = 0;
				List<TransactionSeatBean> transactionSeatList;
				// A show with no seat list counts as zero tickets.
				for (Iterator<String>  showIdIter = showIdListInBasket.iterator(); showIdIter.hasNext();) {
					String showId = (String)showIdIter.next();
					transactionSeatList = mpTransactionSeatList.get(showId);
					intNoOfTicket+= (transactionSeatList != null)?transactionSeatList.size():0;
				}
				
				if (previewDialog != null) {
					// A failure to dismiss the preview is only logged, so it never blocks the
					// success path.
					try {
						previewDialog.dismiss();
					}
					catch(Exception ex) {
						if (ResourceTaker.ISDEBUG) {
							Log.e(this.getClass().getName(), "previewDialog try to dismiss error: ", ex);
						}
					}
				}
					  
				dismissLoading();    		

				// Reached only when setup did not throw. The success is logged once per dialog
				// creation.
				rat.submitEventTransactionLog(intNoOfTicket);					
				rat.getLogTool().logItem("section", "evttransuccess");
			}
			catch(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(this.getClass().getName(), "FinishTransactionDialog fail", ex);
				}
				
				// The generic message stays for any exception type not matched below.
				strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					// Debug builds show the raw API message instead of the maintenance text.
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				
				dismissLoading();    				  
				 
				showError("", strMessage, 
						new OnCancelListener(){
							public void onCancel(DialogInterface arg0) {
								// Closing the error leaves the basket activity.
								BasketActivity.this.finish();
							}
						}
					);
				
			}
				
		}			
		
		
	}
}
