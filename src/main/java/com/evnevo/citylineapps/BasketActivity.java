package com.evnevo.citylineapps;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.DeliveryMethodBean;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.PriceZoneBean;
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
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.UTSVTransactionUtil;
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
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Basket screen for the current UTSV transaction. It lists the basket's shows, computes charges
 * when preview is tapped, and confirms the transaction when the confirm dialog returns its confirm
 * result.
 */
public class BasketActivity extends _Abstract4TabActivity{
	/**
	 * Request code for the confirm dialog. The dialog answers with 101 to confirm or 102 to
	 * cancel.
	 */
	public static int RESULTLISTENER_CONFIRMDIALOG = 100;
	public static int RESULTLISTENER_NONMEMBERINFORM_CONFIRM = 101;
	public static int RESULTLISTENER_NONMEMBERINFORM_CANCEL = 102;
	
	
	//default setting
	/** date format to show on Show List */
	public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Format for show times, for example "2000-01-31 19:30".
	 */
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Amounts always show two decimals and comma grouping, for example 1234.5 becomes "1,234.50"
	 * and 0 becomes "0.00".
	 */
	public final DecimalFormat df = new DecimalFormat("###,###,##0.00");
	
	//layout
	ScrollView svEventList;
	LinearLayout llEventList;
	LinearLayout llPreviewTransaction;
	LinearLayout btnPreviewTransaction;
	LinearLayout llTimer;
	TextView txtTimer;
	RelativeLayout noDataView;
	TextView noDataTextView;
	PreviewTransactionDialog previewDialog = null;
	FinishTransactionDialog finishDialog = null;
	
	//data sources
	BeanArrayList<ShowBean> showList;
	MiscellaneousBean miscBean;
	
	//others
	private boolean[] isCalling = new boolean[10];
	private boolean[] isCalled = new boolean[10];
	boolean bnIsLast = false;
	
	//basket whole set
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	BeanArrayList<ShowGroupCategorySubCategoryBean> showGroupCategorySubCategoryList;
	BeanArrayList<ShowEventSupportInfoBean> showEventSupportInfoList;
	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;
	BeanArrayList<ShowGroupBean> showGroupList;
	BeanArrayList<ShowEventBean> showEventList;
	BeanArrayList<ShowLocationBean> showLocationList;
	BeanArrayList<ShowPriceBean> showPriceList;
	
	//basket
	UTSVTransactionUtil currentTranUtil;
	/** show ids in the basket */
	List<String> showIdListInBasket = new ArrayList<String>();
	/** show id - pricezonelist*/
	Map<String, List<String>> mpShowId2PriceZoneListInBasket = new HashMap<String, List<String>>();
	Map<String, Integer> mpShowTickets = new HashMap<String, Integer>();
	int intTotalTicket = 0;

	//api
	Map<String, TicketTypeBean> mpTicketTypeBean = new HashMap<String, TicketTypeBean>();
	Map<String, PriceZoneBean> mpPriceZoneBean = new HashMap<String, PriceZoneBean>();
	Map<String, ShowPriceBean> mpShowPriceBean = new HashMap<String, ShowPriceBean>();
	
	//prices
	double dtTotalTicketAmount = 0.0;
	double dbTotalTicketPrice = 0.0;
	double dtTotalOperationPrice = 0.0;
	double dbTotalDeliveryPrice = 0.0;
	
	Map<String, ShowBean> mpShowBeanByShowId = new HashMap<String, ShowBean>();
	Map<String, ShowGroupBean> mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
	Map<String, ShowEventBean> mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
	Map<String, ShowLocationBean> mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
	
	Map<String, VenueBean> mpVenueBeanByShowId = new HashMap<String, VenueBean>();
	Map<String, VenueFacilityBean> mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
	
	Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpTransactionSeatList = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();
	
	/**
	 * Only RESULTLISTENER_NONMEMBERINFORM_CONFIRM on the confirm-dialog request confirms the
	 * transaction. Any other result, or any other request, just resumes the UTSV countdown if a
	 * transaction is still open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "requestCode: "+requestCode+"/ resultCode: "+resultCode);
		if(requestCode == RESULTLISTENER_CONFIRMDIALOG){
			if(resultCode == RESULTLISTENER_NONMEMBERINFORM_CONFIRM){
				showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_transaction), null);			
				currentTranUtil = rat.getCurrentUTSVTransactionUtil();
				if(currentTranUtil != null){
					// confirmTransaction is a network call, so it runs on a MapIOThread. All view
					// work is posted to _Handler.
					MapIOThread t = new MapIOThread(new HashMap()) {
						@Override
						public Map kickOff(Map args) throws Throwable {
							try {
								currentTranUtil.confirmTransaction();
								
								// The finish dialog has to be created on the UI thread, so it is
								// posted rather than shown from the worker.
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
										FinishTransactionDialog finishTransactionDialog = new FinishTransactionDialog(_self);
										finishTransactionDialog.getWindow();
										finishTransactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										finishTransactionDialog.show();
									}
								});
							} catch (ExcryptException e) {
								rat.getLogTool().logItem("section","evttranfail");
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								String strMessage = getResources().getString(R.string.error_unknown);
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										dismissLoading();
										// Each failure path drops the UTSV transaction and closes
										// this screen once the error dialog is cancelled.
										rat.logoutUTSVTransaction();
										finish();
									}
								});
							} catch (CLAPI2Exception e) {
								rat.getLogTool().logItem("section","evttranfail");
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								e.getMessage();
								String strMessage = null;
								// These codes all count as an expired session. This list has no
								// 12591, unlike the preview path's list.
								if(e.getErrorCode() == 12091 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091){
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
								}else if(e.getErrorCode() == 89999){
									strMessage = getResources().getString(R.string.error_transationfail_wrongcridetcard);
								}else{
									strMessage = getResources().getString(R.string.error_transationfail);
								}
								
								if (_AbstractResourceTaker.ISDEBUG) strMessage += "/nDEBUG:"+e.getMessage();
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
								rat.getLogTool().logItem("section","evttranfail");
								String strMessage = getResources().getString(R.string.error_unknown);
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										dismissLoading();
										rat.logoutUTSVTransaction();
										finish();
									}
								});
							} catch (Exception e) {
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								rat.getLogTool().logItem("section","evttranfail");
								String strMessage = getResources().getString(R.string.error_unknown);		
								if(e instanceof SocketTimeoutException){	
									strMessage = getResources().getString(R.string.error_network_timeout);		
								}else if(e instanceof UnknownHostException){
									strMessage = getResources().getString(R.string.error_no_network);		
								}else if(e instanceof SocketException){
									strMessage = getResources().getString(R.string.error_network_timeout);		
								}else if(e instanceof HttpHostConnectException){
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
							return args;
						}
					};
					t.start();
				}
			}else{
				//RESULTLISTENER_NONMEMBERINFORM_CANCEL or others
				if (rat.getCurrentUTSVTransactionUtil() != null) {
					// Returning without confirming restarts the transaction countdown and its
					// on-screen timer.
					rat.startUTSVTimer();
					// start timer
					startTimer();
				}
			}
		}else{
			if (rat.getCurrentUTSVTransactionUtil() != null) {
				rat.startUTSVTimer();
				// start timer
				startTimer();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both formats are fixed to GMT+8, so show dates and times read the same whatever the
		// device zone is.
		showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		// The ticket total is the seat count summed over every price zone of every show, with a
		// null list counted as 0. For example, zones holding 2 and 3 seats give intTotalTicket =
		// 5.
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			currentTranUtil = rat.getCurrentUTSVTransactionUtil();
			showIdListInBasket = currentTranUtil.getShowIdList();
			if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showIdListInBasket: "+showIdListInBasket.size());
			for(String showId : showIdListInBasket){
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId);
				List<String> priceZoneList = currentTranUtil.getShowPriceZoneList(showId);
				int showTicket=0;
				if(priceZoneList != null){
					for(String priceZone : priceZoneList){
						if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId+ " pricezone: "+priceZone);
						List<String> seatIdList = currentTranUtil.getSeatIdSeatSubIdList(showId, priceZone);
						if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId+ " pricezone: "+priceZone+"/ seat num: "+((seatIdList!=null)?seatIdList.size():0));
						showTicket+=((seatIdList!=null)?seatIdList.size():0);
						intTotalTicket+=((seatIdList!=null)?seatIdList.size():0);
					}
				}
			}
		}
		// The layout must be built before the zero-ticket check below, because that check uses
		// noDataTextView and the other views found in buildLayout.
		buildLayout();
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "intTotalTicket: "+intTotalTicket);
		// With no tickets only the empty message is shown and initData is skipped. The preview
		// button is hidden, so charges cannot be computed on an empty basket.
		if(intTotalTicket == 0){
			noDataTextView.setText(R.string.no_iteminbasket);
			svEventList.setVisibility(View.GONE);
			llPreviewTransaction.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			initData();
		}
		rat.getLogTool().logItem("section","evtbasket");
	}
	
	/**
	 * setContentView must come first, because every findViewById below depends on it.
	 */
	private void buildLayout() {
		setContentView(R.layout.basket);
		highlightTabEventOption();
		
		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		
		// back button
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(_self, EventListActivity.class);
				// CLEAR_TOP reuses the existing EventListActivity instance and removes the
				// activities stacked above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			
		});
		
		llTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
		txtTimer = (TextView) findViewById(R.id.textTimer);		
		
		svEventList = (ScrollView) findViewById(R.id.svEventList);
		llEventList = (LinearLayout) findViewById(R.id.llEventList);
		llPreviewTransaction = (LinearLayout) findViewById(R.id.llPreviewTransaction);
		btnPreviewTransaction = (LinearLayout) findViewById(R.id.btnPreviewTransaction);
		// Pressing preview computes ticket, operation and delivery charges off the UI thread, then
		// shows PreviewTransactionDialog.
		btnPreviewTransaction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
				MapIOThread thread = new MapIOThread(new HashMap()) {
					@Override
					public Map kickOff(Map args) throws Throwable {	
						try {
							if (currentTranUtil != null) {
								/**
								 * 1. get delivery method
								 * */
								BeanArrayList<DeliveryMethodBean> deliveryMethodList = miscBean.deliveryMethodList;
								//choose delivery method, by default, select the first one not deleted
								String strDeliveryMethodId = null;
								boolean bnFoundDeliveryMethod = false;
								// Picks the first delivery method whose status is not "DELETE".
								// The loop stops at the first match. If every method is deleted,
								// the no-argument computeCharges() is used instead.
								for(int i=0; i < deliveryMethodList.size() && !bnFoundDeliveryMethod; i++){
									DeliveryMethodBean bean = deliveryMethodList.get(i);
									if(!bean.strStatus.equals("DELETE")){
										bnFoundDeliveryMethod = true;
										strDeliveryMethodId = bean.strId;
									}
								}
								/**
								 * 2. compute charges
								 * */
								if(bnFoundDeliveryMethod == true && strDeliveryMethodId != null){
									dbTotalTicketPrice = currentTranUtil.computeCharges(null, strDeliveryMethodId);
								}else{
									dbTotalTicketPrice = currentTranUtil.computeCharges();
								}
								// Read after computeCharges, which fills in the ticket and
								// delivery charges.
								dtTotalOperationPrice = currentTranUtil.getTicketCharge();
								dbTotalDeliveryPrice = currentTranUtil.getDeliveryCharge();
								
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.d(getClass().getName(), "dbTotalTicketPrice: "+df.format(dbTotalTicketPrice));
									Log.d(getClass().getName(), "dtTotalOperationPrice: "+df.format(dtTotalOperationPrice));
									Log.d(getClass().getName(), "dbTotalDeliveryPrice: "+df.format(dbTotalDeliveryPrice));
								}
								
								dismissLoading();
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
				  						previewDialog = new PreviewTransactionDialog(_self);
				  						previewDialog.getWindow();
				  						previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				  						previewDialog.show();
									}
								});
							}
						} catch (CLAPI2Exception e) {
							String strMessage = getResources().getString(R.string.error_unknown);		
							// For these session-expired codes the basket is emptied in place and
							// the activity stays open. Every other code ends in logout and a
							// return to the event list.
							if(e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091){
								strMessage = getResources().getString(R.string.error_login_sessionexpired);
								// The countdown is stopped before the error dialog, so it cannot
								// expire while the dialog is open.
								stopTimer();
								showError("", strMessage, new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface arg0) {
										// Resets the screen to the empty-basket state, which is
										// the same set of views that onCreate shows for zero
										// tickets, and also hides the timer.
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												rat.logoutUTSVTransaction();
												llEventList.removeAllViews();
												noDataTextView.setText(R.string.no_iteminbasket);
												llTimer.setVisibility(View.GONE);
												svEventList.setVisibility(View.GONE);
												llPreviewTransaction.setVisibility(View.GONE);
												noDataView.setVisibility(View.VISIBLE);
											}
										});
									}
								});
								
							}else{
								// 12009 means the seats are held by someone else. Any other code
								// keeps the generic unknown-error message.
								if(e.getErrorCode() == 12009){
									strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
								}else if(e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091){
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
								}
								if (_AbstractResourceTaker.ISDEBUG) strMessage += "/n"+e.getErrorCode()+":"+e.getMessage();
								stopTimer();
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										// A logout loading dialog covers the logout call. It is
										// dismissed only after finish().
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
						} catch (Exception e) {

							String strMessage = getResources().getString(R.string.error_unknown);		
							stopTimer();
							showError("", strMessage, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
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

						} finally{
							//dismiss loading
							dismissLoading();
						}
						return args;
					}	
				};
				thread.start();
			}
		});	
		
		noDataView = (RelativeLayout) findViewById(R.id.noDataView);
		noDataTextView = (TextView) findViewById(R.id.noDataMessage);	
		
		// The timer row is visible only while a UTSV transaction exists.
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			llTimer.setVisibility(View.VISIBLE);
		} else {
			llTimer.setVisibility(View.GONE);
		}	
	}
	
}
