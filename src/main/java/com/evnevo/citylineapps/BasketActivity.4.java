package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowEventSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.TicketTypeBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.Beans.VenueFacilityBean;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The basket screen lists every show with seats held in the current UTSV transaction. Each show
 * can be expanded to see its seats, or removed from the basket.
 */
public class BasketActivity extends _Abstract4TabActivity {

    TextView      noDataTextView;
    RelativeLayout noDataView;
    ScrollView svEventList;
    LinearLayout llEventList;
    LinearLayout llTimer;

    LinearLayout llPreviewTransaction;

    MiscellaneousBean     miscBean;
    BeanArrayList<ShowEventSupportInfoBean>         showEventSupportInfoList;
    BeanArrayList<ShowPriceBean> showPriceList;

	/**
	 * Show date and time on a 24-hour clock with minutes, such as "yyyy-MM-dd HH:mm".
	 */
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Two decimals with thousands grouping. For example, 1234.5 prints as "1,234.50" and 0 prints
	 * as "0.00".
	 */
	public final DecimalFormat df = new DecimalFormat("###,###,##0.00");

	UTSVTransactionUtil			currentTranUtil;

    /**
     * The show ids in the basket. Every map below that is keyed by show id is meant to hold the
     * same ids.
     */
    List<String> showIdListInBasket = new ArrayList<String>();

	Map<String, TicketTypeBean> mpTicketTypeBean = new HashMap<String, TicketTypeBean>();
	Map<String, ShowPriceBean> mpShowPriceBean = new HashMap<String, ShowPriceBean>();
    Map<String, ShowBean> mpShowBeanByShowId = new HashMap<String, ShowBean>();
    Map<String, ShowGroupBean> mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
    Map<String, ShowEventBean> mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
    Map<String, ShowLocationBean> mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
    Map<String, VenueBean> mpVenueBeanByShowId = new HashMap<String, VenueBean>();
    Map<String, VenueFacilityBean> mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
    Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpTransactionSeatList = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();

    /**
     * Builds one basket row for a held show: names, date, venue, seats grouped by ticket type,
     * price lines, total and image. It also wires the row's remove button to release that show's
     * seats.
     */
    private void loadShowTicketDetail(final ShowBean showBean, final ShowGroupBean showGroupBean, final ShowEventBean showEventBean, final ShowLocationBean showLocationBean, final VenueBean venueBean, final VenueFacilityBean venueFacilityBean, final List<UTSVTransactionUtil.TransactionSeatBean> transactionSeatBeanList) {

		// All view building runs on _Handler. Any exception inside ends in the error dialog at the
		// bottom.
		_Handler.post(new Runnable(){
			@Override
			public void run() {
				try{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view = inflater.inflate(R.layout.basketeventitem, null);

                    LinearLayout llRemove = (LinearLayout)view.findViewById(R.id.llRemove);
                    llRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _Handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setMessage(R.string.event_confirmtoreleaseshowticket);
                                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The loading dialog opens before the release starts.
                                            // The success path and the no-transaction path close
                                            // it directly, and the other error paths close it when
                                            // their dialog is cancelled.
                                            showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
                                            rat.getLogTool().logItem("section", "evtdelbasket");

                                            _Handler.post(new Runnable() {
                                                @Override
                                                public void run() {


                                                    // Releasing seats is a network call, so it runs on a
                                                    // MapIOThread, off the handler. The per-show maps
                                                    // below are changed on that worker thread, and the
                                                    // row view is only touched again through
                                                    // _Handler.post.
                                                    MapIOThread t = new MapIOThread() {
                                                        @Override
                                                        public Map kickOff(Map input) throws Throwable {
                                                            try {
                                                                // With no current UTSV transaction nothing is
                                                                // released and no row is removed. Only the loading
                                                                // dialog is closed.
                                                                if (rat.getCurrentUTSVTransactionUtil() != null) {
                                                                    List<String> tempShowIdList = new ArrayList<String>();
                                                                    tempShowIdList.add(showBean.strId);
                                                                    // Only this show's seats are released. Other shows
                                                                    // in the transaction keep their holds.
                                                                    currentTranUtil.releaseShowSeats(tempShowIdList);

                                                                    // Drop the show from the basket list and from every
                                                                    // per-show map in one go. This keeps all the maps
                                                                    // keyed by showId in step with showIdListInBasket.
                                                                    if (showIdListInBasket.contains(showBean.strId)) {
                                                                        showIdListInBasket.remove(showBean.strId);
                                                                        mpShowBeanByShowId.remove(showBean.strId);
                                                                        mpShowGroupBeanByShowId.remove(showBean.strId);
                                                                        mpShowEventBeanByShowId.remove(showBean.strId);
                                                                        mpShowLocationBeanByShowId.remove(showBean.strId);
                                                                        mpVenueBeanByShowId.remove(showBean.strId);
                                                                        mpVenueFacilityBeanByShowId.remove(showBean.strId);
                                                                        mpTransactionSeatList.remove(showBean.strId);
                                                                    }

                                                                    _Handler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            view.setVisibility(View.GONE);
                                                                            // removeViewInLayout does not request a layout pass
                                                                            // by itself. Setting the row to GONE first does, so
                                                                            // the list redraws without the removed row.
                                                                            llEventList.removeViewInLayout(view);

                                                                            // When the last row is removed, switch to the
                                                                            // empty-basket state and hide the list and the
                                                                            // preview button. The extra post runs this after the
                                                                            // current removal has finished.
                                                                            if (llEventList.getChildCount() == 0) {
                                                                                _Handler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        noDataTextView.setText(R.string.no_iteminbasket);
                                                                                        svEventList.setVisibility(View.GONE);
                                                                                        llPreviewTransaction.setVisibility(View.GONE);
                                                                                        noDataView.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                });
                                                                            }
                                                                            dismissLoading();
                                                                        }
                                                                    });
                                                                } else {
                                                                    dismissLoading();
                                                                }

                                                            } catch (CLAPI2Exception e) {
                                                                dismissLoading();
                                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                                // These error codes are treated as an expired
                                                                // session. The timer is stopped and the error is
                                                                // shown. Cancelling the dialog logs out of the UTSV
                                                                // transaction and returns to EventListActivity.
                                                                if (e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091) {
                                                                    strMessage = getResources().getString(R.string.error_login_sessionexpired);
                                                                    stopTimer();
                                                                    showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                                        @Override
                                                                        public void onCancel(DialogInterface dialog) {
                                                                            showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
                                                                            _Handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    rat.logoutUTSVTransaction();
                                                                                    llTimer.setVisibility(View.GONE);
                                                                                    Intent intent = new Intent(_self, EventListActivity.class);

                                                                                    // CLEAR_TOP brings an existing EventListActivity to
                                                                                    // the top and closes the activities above it. The
                                                                                    // finish() below also closes this one.
                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();

                                                                                    dismissLoading();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                } else {
                                                                    // Error code 12009 gets the "held by other" message,
                                                                    // and every other code gets the unknown-error text.
                                                                    // Both still end in the same logout and return to
                                                                    // EventListActivity as an expired session.
                                                                    if (e.getErrorCode() == 12009) {
                                                                        strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
                                                                    } else if (e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091) {
                                                                        strMessage = getResources().getString(R.string.error_login_sessionexpired);
                                                                    }
                                                                    stopTimer();
                                                                    showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                                        @Override
                                                                        public void onCancel(DialogInterface dialog) {
                                                                            showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
                                                                            _Handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    rat.logoutUTSVTransaction();
                                                                                    llTimer.setVisibility(View.GONE);
                                                                                    Intent intent = new Intent(_self, EventListActivity.class);

                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();

                                                                                    dismissLoading();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }


                                                            } catch (IllegalStateException e) {
                                                                // For these failures the loading dialog stays up
                                                                // until the error dialog is cancelled. The row and
                                                                // the basket maps are left as they were.
                                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                                    Log.e(getClass().getName(), "releaseSeat fail", e);
                                                                }
                                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                                showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        dismissLoading();
                                                                    }
                                                                });
                                                            } catch (ExcryptException e) {
                                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                                    Log.e(getClass().getName(), "releaseSeat fail", e);
                                                                }
                                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                                showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        dismissLoading();
                                                                    }
                                                                });
                                                            } catch (ParseException e) {
                                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                                    Log.e(getClass().getName(), "releaseSeat fail", e);
                                                                }
                                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                                showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        dismissLoading();
                                                                    }
                                                                });
                                                            }
                                                            // The input map is returned unchanged, since no
                                                            // result is passed back.
                                                            return input;
                                                        }
                                                    };
                                                    t.start();

                                                }
                                            });

                                    }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // User cancelled the dialog
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        }
                    });


					TextView txtEventName = (TextView)view.findViewById(R.id.itemTitle);
					TextView txtEventShowDate = (TextView)view.findViewById(R.id.textSchDate);
					TextView txtNoOfTicket = (TextView)view.findViewById(R.id.textNumOfTicket);

					final LinearLayout layout = (LinearLayout)view.findViewById(R.id.llEventTicketDetail);

                    View openDes = view.findViewById(R.id.opendescription);
                    openDes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            View opendescription = view.findViewById(R.id.llEventTicketDetail);
                            ImageView imgClose = (ImageView) view.findViewById(R.id.opendescription);
                            // The detail panel toggles between shown and hidden, and the icon
                            // changes to match: close while shown, expand while hidden.
                            if (opendescription.getVisibility() == View.GONE) {
                                imgClose.setImageResource(R.drawable.btn_close);
                                opendescription.setVisibility(View.VISIBLE);
                            } else {
                                imgClose.setImageResource(R.drawable.btn_expand);
                                opendescription.setVisibility(View.GONE);
                            }
                        }
                    });

					LinearLayout llSeatDetail = (LinearLayout)view.findViewById(R.id.llSeatDetail);
                    LinearLayout llSeatDesc = (LinearLayout)view.findViewById(R.id.llSeatDesc);
                    TextView txtSeatDesc= (TextView)view.findViewById(R.id.textSeatDesc);

					TextView txtEventLocation = (TextView)view.findViewById(R.id.textEventLocation);
					TextView txtEventHall = (TextView)view.findViewById(R.id.textEventHall);
					TextView txtTicketPrice = (TextView)view.findViewById(R.id.textTransactionPrice);
					TextView txtTicketType = (TextView)view.findViewById(R.id.textTransactionTicketType);

					// "zh_TW" selects the traditional Chinese names. Any other language uses the
					// English ones.
					txtEventName.setText(rat.getCurrentLang().equals("zh_TW")?showEventBean.strName_tc:showEventBean.strName_eng);
					txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
					txtEventLocation.setText(rat.getCurrentLang().equals("zh_TW")?venueBean.strName_tc:venueBean.strName_eng);
					txtEventHall.setText(rat.getCurrentLang().equals("zh_TW")?venueFacilityBean.strName_tc:venueFacilityBean.strName_eng);

					String showId = showBean.strId;

					List<String> zoneSeatSubIdList = new ArrayList<String>();
					List<String> zoneIdList = new ArrayList<String>();
                    List<String> seatIdList = new ArrayList<String>();
                    List<String> seatDesList = new ArrayList<String>();
					float ftTicketPrice = 0;
                    List<String> ticketNameList = new ArrayList<String>();
					List<UTSVTransactionUtil.TransactionSeatBean> tempTransactionSeatBeanList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();

					// Price zones come from the current UTSV transaction, so a transaction must
					// exist when this row is built.
					List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
					List<String> ticketTypeList = new ArrayList<String>();

					Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpSeatListByTicketType = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();
					Map<String, List<String>> mpTicketTypeListByPriceZone = new HashMap<String, List<String>>();
					Map<String, Integer> mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>();

					// One pass over all held seats of the show builds three things: seats grouped
					// by ticket type, the ticket types seen in each price zone, and a count per
					// zone and type pair. The sections below are drawn only from these.
					for(String priceZone:priceZoneList){


						List<String> tempSeatIdList = rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(showId, priceZone);
						if(tempSeatIdList!=null){
							if(ResourceTaker.ISDEBUG){
								Log.d(getClass().getName(), "showId("+showId+") seat:"+tempSeatIdList.size());
							}


							for(String seatId:tempSeatIdList){
								UTSVTransactionUtil.TransactionSeatBean tseatBean = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBean(showId, priceZone, seatId);
								if(tseatBean!=null){
									List<UTSVTransactionUtil.TransactionSeatBean> tempTicketTypeSeatBeanList = null;
									// Get-or-create: the list is put back into the map after the
									// add, so the first seat of a ticket type creates its entry.
									if(mpSeatListByTicketType.get(tseatBean.strSeatTicketType)!=null){
										tempTicketTypeSeatBeanList = mpSeatListByTicketType.get(tseatBean.strSeatTicketType);
									}else{
										tempTicketTypeSeatBeanList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
									}
									tempTicketTypeSeatBeanList.add(tseatBean);
									mpSeatListByTicketType.put(tseatBean.strSeatTicketType, tempTicketTypeSeatBeanList);

									// ticketTypeList keeps the order in which each ticket type
									// first appears. That order sets the order of the seat
									// sections below.
									if(!ticketTypeList.contains(tseatBean.strSeatTicketType)){
										ticketTypeList.add(tseatBean.strSeatTicketType);
									}


									List<String> tempTicketTypeListByPriceZone = null;
									if(mpTicketTypeListByPriceZone.get(priceZone)!=null){
										tempTicketTypeListByPriceZone = mpTicketTypeListByPriceZone.get(priceZone);
									}else{
										tempTicketTypeListByPriceZone = new ArrayList<String>();

									}
									if(!tempTicketTypeListByPriceZone.contains(tseatBean.strSeatTicketType)){
										tempTicketTypeListByPriceZone.add(tseatBean.strSeatTicketType);
									}
									mpTicketTypeListByPriceZone.put(priceZone, tempTicketTypeListByPriceZone);

									Integer intNumOfTicket = null;
									// Counts are keyed by zone and ticket type joined with "_".
									// For example, zone "A" and type "ADULT" give "A_ADULT", and
									// each seat of that pair adds 1.
									if(mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+tseatBean.strSeatTicketType)!=null){
										intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+tseatBean.strSeatTicketType);
									}else{
										intNumOfTicket = new Integer(0);
									}
									intNumOfTicket = intNumOfTicket+1;
									mpNumOfTicketByPriceZoneTicketType.put(priceZone+"_"+tseatBean.strSeatTicketType, intNumOfTicket);

									tempTransactionSeatBeanList.add(tseatBean);

									if(rat.getCurrentLang().equals("zh_TW")){
										if(!seatDesList.contains(tseatBean.strDetail_Desc_TC)){
											seatDesList.add(tseatBean.strDetail_Desc_TC);
										}
									}else{
										if(!seatDesList.contains(tseatBean.strDetail_Desc_ENG)){
											seatDesList.add(tseatBean.strDetail_Desc_ENG);
										}
									}





									// Ticket types are cached by id in mpTicketTypeBean. Prices
									// are cached in mpShowPriceBean under the key
									// showId_priceZone_ticketType. On a miss each is looked up in
									// miscBean.ticketTypeList or showPriceList, and the cache is
									// filled. Both maps are fields, so entries carry over to later
									// rows.
									if(mpTicketTypeBean.get(tseatBean.strSeatTicketType)!=null){
										TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(tseatBean.strSeatTicketType);
										String strSeatName = "";
										if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType)!=null){
											ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType);
											strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
											strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
											// The total adds one unit price per seat. For example,
											// two seats at 150.00 and one at 80.00 give 380.00. A
											// seat whose ticket type or price is not found adds
											// nothing, but it is still counted in the ticket
											// number.
											ftTicketPrice = ftTicketPrice+priceBean.ftUnitPrice;
										}else{
											for(ShowPriceBean priceBean :showPriceList){
												if(tseatBean.strSeatTicketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)){
													mpShowPriceBean.put(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType, priceBean);
													strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
													strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
													ftTicketPrice = ftTicketPrice+priceBean.ftUnitPrice;
													break;
												}
											}

										}
									}else{
										for(TicketTypeBean ticketTypeBean :miscBean.ticketTypeList){
											if(ticketTypeBean.strId.equals(tseatBean.strSeatTicketType)){
												mpTicketTypeBean.put(tseatBean.strSeatTicketType, ticketTypeBean);

												String strSeatName = "";
												if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType)!=null){
													ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType);
													strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
													strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
													ftTicketPrice = ftTicketPrice+priceBean.ftUnitPrice;
												}else{
													for(ShowPriceBean priceBean :showPriceList){
														if(tseatBean.strSeatTicketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)){
															mpShowPriceBean.put(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType, priceBean);

															strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
															strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
															ftTicketPrice = ftTicketPrice+priceBean.ftUnitPrice;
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
						}
					}


					// The seat detail holds one underlined title per ticket type, then one row per
					// seat with its section, row and column. If the ticket type is not found in
					// miscBean, the title is skipped but the seats are still listed.
					for(String ticketType :ticketTypeList){

						List<UTSVTransactionUtil.TransactionSeatBean> tempSeatListByTicketType = mpSeatListByTicketType.get(ticketType);


						if(mpTicketTypeBean.get(ticketType)!=null){
							TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(ticketType);
							String strTicketTypeName = rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;

							View titleView = inflater.inflate(R.layout.seattitle, null);
							TextView titleTextView = (TextView)titleView.findViewById(R.id.textSeatType);
							// OR-ing in the underline flag keeps the paint flags that are already
							// set.
							titleTextView.setPaintFlags(titleTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
							titleTextView.setText(strTicketTypeName);

							llSeatDetail.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}else{

							for(TicketTypeBean ticketTypeBean:miscBean.ticketTypeList){
								if(ticketTypeBean.strId.equals(ticketType)){
									mpTicketTypeBean.put(ticketType, ticketTypeBean);
									String strTicketTypeName = rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;

									View titleView = inflater.inflate(R.layout.seattitle, null);
									TextView titleTextView = (TextView)titleView.findViewById(R.id.textSeatType);
									titleTextView.setPaintFlags(titleTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
									titleTextView.setText(strTicketTypeName);

									llSeatDetail.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));


									break;
								}
							}
						}

						for(UTSVTransactionUtil.TransactionSeatBean tseatBean : tempSeatListByTicketType){
							View seatview = inflater.inflate(R.layout.seatitem, null);
							TextView txtTicketSection = (TextView)seatview.findViewById(R.id.textSection);
							TextView txtTicketRow = (TextView)seatview.findViewById(R.id.textRow);
							TextView txtTicketCol = (TextView)seatview.findViewById(R.id.textCol);
							txtTicketSection.setText(tseatBean.strSeatSection);
							txtTicketRow.setText(tseatBean.strSeatRow);
							txtTicketCol.setText(tseatBean.strSeatCol);

							llSeatDetail.addView(seatview, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}
					}

					// one summary line per price zone and ticket type: name, unit price and count
					for(String priceZone:priceZoneList){
						for(String ticketType :mpTicketTypeListByPriceZone.get(priceZone)){
							if(mpTicketTypeBean.get(ticketType)!=null){
								TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(ticketType);
								if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType)!=null){
									ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
									String strSeatName = "";
									strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
									strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
									// This gives a line such as "Adult ($1,234.50) x2". The count
									// is the one gathered for this zone and ticket type pair.
									strSeatName = strSeatName+" x"+mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+ticketType);
									ticketNameList.add(strSeatName);
								}else{
									for(ShowPriceBean priceBean :showPriceList){
										if(ticketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)){
											mpShowPriceBean.put(showId+"_"+priceZone+"_"+ticketType, priceBean);
											String strSeatName = "";
											strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
											strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
											strSeatName = strSeatName+" x"+mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+ticketType);
											ticketNameList.add(strSeatName);
											break;
										}
									}
								}
							}else{
								for(TicketTypeBean ticketTypeBean :miscBean.ticketTypeList){
									if(ticketTypeBean.strId.equals(ticketType)){
										mpTicketTypeBean.put(ticketType, ticketTypeBean);
										if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType)!=null){
											ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
											String strSeatName = "";
											strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
											strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
											strSeatName = strSeatName+" x"+mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+ticketType);
											ticketNameList.add(strSeatName);
										}else{
											for(ShowPriceBean priceBean :showPriceList){
												if(ticketType.equals(priceBean.strTicketTypeId) && priceBean.strShowId.equals(showId) && priceBean.strPriceZoneId.equals(priceZone)){
													mpShowPriceBean.put(showId+"_"+priceZone+"_"+ticketType, priceBean);
													String strSeatName = "";
													strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
													strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
													strSeatName = strSeatName+" x"+mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+ticketType);
													ticketNameList.add(strSeatName);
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


					// The ticket count is the number of seat beans found across all price zones.
					txtNoOfTicket.setText(tempTransactionSeatBeanList.size()+"");


                    boolean isFreeSeat = false;
                    // Seats with the "FREE" nature have no fixed place. The seat list is hidden
                    // and the first seat description is shown instead. This needs at least one
                    // seat: with none, get(0) throws and the outer catch shows an error and
                    // finishes the activity.
                    if(showLocationBean.strSeatNature.equals("FREE")){
                        isFreeSeat = true;
                    }

					txtTicketPrice.setText(df.format(ftTicketPrice));

                    if(isFreeSeat){
                        llSeatDetail.setVisibility(View.GONE);

                        txtSeatDesc.setText(seatDesList.get(0));
                        llSeatDesc.setVisibility(View.VISIBLE);

                    }
					String strTicketType = "";
                        // Price lines are joined with a newline between them, with none at the
                        // end. An empty list leaves the field blank.
                        for(String temp :ticketNameList){
							if(!strTicketType.equals("")){
								strTicketType = strTicketType+"\n";
							}
							strTicketType = strTicketType+temp;
						}



					if(ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "strTicketType: "+strTicketType);
					}
					txtTicketType.setText(strTicketType);


					final ImageView imgCurrentImage = (ImageView)view.findViewById(R.id.moiveImage);

					// Event images are cached per event in rat. On a miss, only the first support
					// info with an http URL and the LAYOUT_GRAPHICS nature is queued for download,
					// in low quality.
					if(rat.getEventDrawable(showEventBean)==null){
						for(ShowEventSupportInfoBean infoBean:showEventSupportInfoList){

							if(infoBean.strFileContent!=null && infoBean.strFileExtension!=null && infoBean.strShowEventSupportInfoNatureId!=null && infoBean.strFileContent.startsWith("http") && infoBean.strShowEventSupportInfoNatureId.equals("LAYOUT_GRAPHICS")){
								String strUrl = infoBean.strFileContent;

								BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>() {

									@Override
									public void recivedData(final Drawable drawable) {
										// The drawable is cached before it is shown, so later rows
										// for the same event skip the download. The null check
										// guards the cast, which expects a BitmapDrawable.
										rat.setEventDrawable(showEventBean, drawable);

										final Drawable dwImage = drawable;
										_Handler.post(new Runnable() {
											public void run() {
												if(dwImage!=null){
													((BitmapDrawable)dwImage).setAntiAlias(true);
												}
												imgCurrentImage.setImageDrawable(dwImage);

											}
										});

									}

									@Override
									public void onFail(Exception ex) {
										if (ResourceTaker.ISDEBUG) {
											Log.d(getClass().getName(), "Fail to download image", ex);
										}
										// A failed download leaves the placeholder thumbnail in
										// place of the event image.
										_Handler.post(new Runnable() {
											public void run() {
												Drawable dwDefaultImage = getResources().getDrawable(R.drawable.loading_thumbnail);
												imgCurrentImage.setImageDrawable(dwDefaultImage);
											}
										});
									}
								};
								imgCurrentImage.setTag(cb);

								rat.queueDownloadImage(strUrl, rat.getLowQImageUtil(), cb);


								break;
							}
						}
					}else{
						if(ResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "event image found on resources map");
						}
						imgCurrentImage.setImageDrawable(rat.getEventDrawable(showEventBean));
					}


					// The row is added to the list only after every step above has succeeded, so a
					// failure never leaves a half-filled row.
					llEventList.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}catch(Exception e){
					if(_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "loadShowTicketDetail fail", e);
					}
					String strMessage = getResources().getString(R.string.error_unknown);
					if(e instanceof SocketTimeoutException){
						strMessage = getResources().getString(R.string.error_network_timeout);
					}else if(e instanceof UnknownHostException){
						strMessage = getResources().getString(R.string.error_no_network);
					}else if(e instanceof SocketException){
						strMessage = getResources().getString(R.string.error_network_timeout);
					}else if(e instanceof HttpHostConnectException){
						strMessage = getResources().getString(R.string.error_server_maintain);
					}else if(e instanceof CLAPIException){
						strMessage = getResources().getString(R.string.error_server_maintain);
						if(ResourceTaker.ISDEBUG){
							strMessage = e.getMessage();
						}
					}
					dismissLoading();
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

				}
			}
		});
    }



}
