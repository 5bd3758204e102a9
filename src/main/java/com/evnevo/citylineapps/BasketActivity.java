/*
 * Shows the seats held in the current UTSV transaction as a basket and carries them through a
 * price preview, confirmation and a result screen. onCreate counts the held seats; if there are
 * any, initData starts nine data-taker requests plus a basket fetch, and each one marks its slot
 * in isCalled and calls checkCompleted, which runs processData once all ten are marked.
 * processData joins each basket show id to its show, group, event, location, venue and facility
 * beans, stores them in the show-id maps and queues one row per show through loadShowTicketDetail.
 * The preview button computes charges and opens PreviewTransactionDialog. Its confirm either
 * confirms at once and opens FinishTransactionDialog or, for a non-member login, opens a payment
 * page and continues in onActivityResult. A ten-minute countdown from startTimer and most error
 * paths end by calling rat.logoutUTSVTransaction and then clearing the screen or leaving it.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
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
import com.evnevo.CityLine2.UTSVTransactionUtil.TransactionSeatBean;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Basket screen for the current UTSV transaction. It lists the basket's shows, computes charges
 * when preview is tapped, and confirms the transaction when the confirm dialog returns its confirm
 * result.
 *
 * The basket screen lists every show with seats held in the current UTSV transaction. Each show
 * can be expanded to see its seats, or removed from the basket.
 */
public class BasketActivity extends _Abstract4TabActivity{
	/**
	 * Request code passed to startActivityForResult when PreviewTransactionDialog opens the
	 * payment page; onActivityResult compares requestCode against it. The two values below are
	 * compared against the resultCode of that same request: only 101 goes on to
	 * confirmTransaction, while 102 or any other result restarts the timers and leaves the basket
	 * as it is.
	 */
	public static int RESULTLISTENER_CONFIRMDIALOG = 100;
	public static int RESULTLISTENER_NONMEMBERINFORM_CONFIRM = 101;
	public static int RESULTLISTENER_NONMEMBERINFORM_CANCEL = 102;
	
	
	//default setting
	/** date format to show on Show List */
	public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Formats show date-times in the basket rows and in both dialogs. onCreate sets its zone to
	 * GMT+8:00, so the printed time is the same on every device whatever the device's own zone is.
	 */
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Money format with grouping and exactly two decimals, e.g. 1234.5 prints as 1,234.50 and 0
	 * prints as 0.00. It is used for unit prices, row totals and charges; the timer's tick creates
	 * its own local df, which hides this field inside that method.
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
	/**
	 * Each dialog is kept in a field when it is created so that timerEnd and the logout warning in
	 * onResume can dismiss whichever one is open; both stay null until the matching button path
	 * runs.
	 */
	PreviewTransactionDialog previewDialog = null;
	FinishTransactionDialog finishDialog = null;
	
	//data sources
	BeanArrayList<ShowBean> showList;
	/**
	 * Set by the first data-taker callback. It supplies deliveryMethodList for the preview button,
	 * venueList and venueFacilityList for the joins in processData, and ticketTypeList for every
	 * ticket-type name lookup in the rows and dialogs.
	 */
	MiscellaneousBean miscBean;
	
	//others
	private boolean[] isCalling = new boolean[10];
	/**
	 * One slot per load: slots 0 to 8 belong to the data takers in initData and slot 9 to the
	 * basket fetch. isCalling receives what each getData call returned and is set back to false in
	 * its callback, but only isCalled decides when checkCompleted lets processData run. Both
	 * arrays have length 10, and initData uses that length as totalApi.
	 */
	private boolean[] isCalled = new boolean[10];
	/**
	 * Latched to true by checkCompleted just before processData runs, so a callback that calls
	 * checkCompleted again afterwards does nothing.
	 */
	boolean bnIsLast = false;
	
	//basket whole set
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	/**
	 * Lists stored by the initData callbacks. showGroupList, showEventList and showLocationList
	 * feed the joins in processData, showPriceList feeds the price lookups, and
	 * showEventSupportInfoList supplies the image URLs for the basket rows.
	 */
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
	/**
	 * Total seats across all shows and price zones, summed in onCreate. A total of zero switches
	 * the screen to the empty-basket view and skips every data request. For example, two shows
	 * holding 2 and 3 seats give 5.
	 */
	int intTotalTicket = 0;

	//api
	Map<String, TicketTypeBean> mpTicketTypeBean = new HashMap<String, TicketTypeBean>();
	Map<String, PriceZoneBean> mpPriceZoneBean = new HashMap<String, PriceZoneBean>();
	/**
	 * Caches filled while the rows are built. mpTicketTypeBean maps a ticket-type id to its bean
	 * from miscBean.ticketTypeList. mpShowPriceBean maps the key showId_priceZone_ticketType, e.g.
	 * S1_P2_T3, to the first matching entry of showPriceList. Every lookup checks these caches
	 * first and scans the full lists only on a miss, storing what it finds.
	 */
	Map<String, ShowPriceBean> mpShowPriceBean = new HashMap<String, ShowPriceBean>();
	
	//prices
	double dtTotalTicketAmount = 0.0;
	/**
	 * Set by the preview button to the value returned by computeCharges, followed by the ticket
	 * and delivery charges read back from currentTranUtil. The dialogs take their charge figures
	 * straight from currentTranUtil instead.
	 */
	double dbTotalTicketPrice = 0.0;
	double dbTotalOperationPrice = 0.0;
	double dbTotalDeliveryPrice = 0.0;
	
	/**
	 * Join results written by processData, all keyed by show id. An id gets entries only when it
	 * has seats and every link from show through venue facility matched. Both dialogs read these
	 * maps for each id in showIdListInBasket, and the remove action deletes the id from all of
	 * them together.
	 */
	Map<String, ShowBean> mpShowBeanByShowId = new HashMap<String, ShowBean>();
	Map<String, ShowGroupBean> mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
	Map<String, ShowEventBean> mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
	Map<String, ShowLocationBean> mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
	
	Map<String, VenueBean> mpVenueBeanByShowId = new HashMap<String, VenueBean>();
	Map<String, VenueFacilityBean> mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
	
	/**
	 * Held seat beans per show id, as gathered in processData. FinishTransactionDialog adds up
	 * their sizes to get the ticket count it submits with the transaction log.
	 */
	Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpTransactionSeatList = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();
	
	/**
	 * Called when the payment page opened by PreviewTransactionDialog returns. Request 100 with
	 * result 101 confirms the transaction inside a MapIOThread and shows FinishTransactionDialog.
	 * Every failure of that confirm logs an evttranfail item and shows an error; cancelling the
	 * error logs out and finishes. Any other result or request restarts rat's UTSV timer and the
	 * on-screen countdown, as long as a transaction still exists, because the preview confirm
	 * button stopped both before opening the page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "requestCode: "+requestCode+"/ resultCode: "+resultCode);
		if(requestCode == RESULTLISTENER_CONFIRMDIALOG){
			if(resultCode == RESULTLISTENER_NONMEMBERINFORM_CONFIRM){
				// The loading message goes up before the thread starts and stays until the finish
				// dialog is posted or an error dialog is cancelled.
				showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_transaction), null);			
				// Read again from rat instead of using the field, so the confirm works on whatever
				// transaction rat holds after the payment page; with none, no thread is started.
				currentTranUtil = rat.getCurrentUTSVTransactionUtil();
				if(currentTranUtil != null){
					MapIOThread t = new MapIOThread(new HashMap()) {
						@Override
						public Map kickOff(Map args) throws Throwable {
							try {
								// Can throw ExcryptException, CLAPI2Exception or
								// IllegalStateException, each handled below; the finish dialog is
								// posted only when this call returns normally.
								currentTranUtil.confirmTransaction();
								
								// The dialog is created in a runnable posted to _Handler, not
								// directly inside kickOff. finishDialog is stored so that timerEnd
								// and onResume can dismiss it later.
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
										FinishTransactionDialog finishTransactionDialog = new FinishTransactionDialog(_self);
										finishDialog = finishTransactionDialog;
										finishTransactionDialog.getWindow();
										finishTransactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										finishTransactionDialog.show();
									}
								});
							} catch (ExcryptException e) {
								rat.getLogTool().logItem("section","evttranfail");
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								String strMessage = getResources().getString(R.string.error_unknown);
								// On every failure path here, cancelling the error dismisses
								// loading, logs the transaction out through rat and finishes the
								// activity, so the basket is never shown again after a failed
								// confirm.
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										dismissLoading();
										rat.logoutUTSVTransaction();
										finish();
									}
								});
							} catch (CLAPI2Exception e) {
								rat.getLogTool().logItem("section","evttranfail");
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								e.getMessage();
								String strMessage = null;
								// These seven codes choose the session-expired text, 89999 chooses
								// the card-failure text, and any other code chooses the general
								// transaction-failure text. The preview and remove paths test an
								// eight-code list that also includes 12591.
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
								// Catches whatever is left after the three specific catches above,
								// including network errors from the confirm call, and picks the
								// message by exception type.
								if (_AbstractResourceTaker.ISDEBUG) Log.e(getClass().getName(), "confirmTransaction fail", e);
								rat.getLogTool().logItem("section","evttranfail");
								String strMessage = getResources().getString(R.string.error_unknown);		
								// Order matters only for HttpHostConnectException, which is a
								// ConnectException and therefore a SocketException: testing it
								// before the plain SocketException gives it the maintenance text
								// instead of the timeout text. A SocketTimeoutException gets the
								// timeout text either way.
								if(e instanceof SocketTimeoutException){	
									strMessage = getResources().getString(R.string.error_network_timeout);		
								}else if(e instanceof UnknownHostException){
									strMessage = getResources().getString(R.string.error_no_network);		
								}else if(e instanceof HttpHostConnectException){
									strMessage = getResources().getString(R.string.error_server_maintain);		
								}else if(e instanceof SocketException){
									strMessage = getResources().getString(R.string.error_network_timeout);		
								}else{
									strMessage = getResources().getString(R.string.error_transationfail);
								}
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
					// Restarts rat's UTSV timer and the local countdown, which the preview confirm
					// stopped before opening the payment page; with no transaction left, neither
					// timer is restarted.
					rat.startUTSVTimer();
					// start timer
					startTimer();
				}
			}
		}else{
			// Any other request code also restarts both timers when a transaction still exists.
			if (rat.getCurrentUTSVTransactionUtil() != null) {
				rat.startUTSVTimer();
				// start timer
				startTimer();
			}
		}
	}
	
	/**
	 * Sets both date formats to GMT+8:00, copies the show ids from the current transaction and
	 * counts the held seats, builds the layout, then either shows the empty-basket view or calls
	 * initData. buildLayout has to run before the count is checked, because the empty branch
	 * writes to views that buildLayout looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both formats are given the fixed zone before any show date is printed, since the rows
		// and dialogs all format through showSdf.
		showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			currentTranUtil = rat.getCurrentUTSVTransactionUtil();
			// Later steps iterate this list to build the rows and the dialogs, and the remove
			// action deletes ids from it.
			showIdListInBasket = currentTranUtil.getShowIdList();
			if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showIdListInBasket: "+showIdListInBasket.size());
			for(String showId : showIdListInBasket){
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId);
				List<String> priceZoneList = currentTranUtil.getShowPriceZoneList(showId);
				int showTicket=0;
				// A show whose price-zone list is null adds nothing to the count, and a zone whose
				// seat list is null counts as zero seats.
				if(priceZoneList != null){
					for(String priceZone : priceZoneList){
						if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId+ " pricezone: "+priceZone);
						List<String> seatIdList = currentTranUtil.getSeatIdSeatSubIdList(showId, priceZone);
						if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId In Basket: "+showId+ " pricezone: "+priceZone+"/ seat num: "+((seatIdList!=null)?seatIdList.size():0));
						showTicket+=((seatIdList!=null)?seatIdList.size():0);
						// Adds this zone's seat count to the screen total. For example, zones
						// holding 2 seats, a null list and 1 seat add 3.
						intTotalTicket+=((seatIdList!=null)?seatIdList.size():0);
					}
				}
			}
		}
		// Must come before the empty check below, which uses noDataTextView, svEventList,
		// llPreviewTransaction and noDataView as found by buildLayout.
		buildLayout();
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "intTotalTicket: "+intTotalTicket);
		// With no seats the data requests are never started, so checkCompleted and processData
		// never run and the list stays empty.
		if(intTotalTicket == 0){
			noDataTextView.setText(R.string.no_iteminbasket);
			svEventList.setVisibility(View.GONE);
			llPreviewTransaction.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			initData();
		}
		// Logs a section item through rat's log tool whichever branch ran above.
		rat.getLogTool().logItem("section","evtbasket");
	}
	
	/**
	 * Inflates the basket layout, wires the back button and the preview button, and looks up the
	 * views that other methods later show or hide. The timer strip is visible only while rat holds
	 * a transaction.
	 */
	private void buildLayout() {
		setContentView(R.layout.basket);
		highlightTabEventOption();
		
		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		
		// back button
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens EventListActivity with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing
				// instance in the task to the front and removes the activities above it, and then
				// finishes this screen. The transaction is not logged out on this path.
				Intent intent = new Intent(_self, EventListActivity.class);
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
		// Computes charges inside a MapIOThread, then posts the opening of
		// PreviewTransactionDialog. Both the delivery-method choice and the dialog read data
		// loaded by initData and processData; if miscBean is still null when the button is
		// pressed, reading deliveryMethodList throws and the generic branch below runs.
		btnPreviewTransaction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The loading message stays up while computeCharges runs and is dismissed on
				// success, on error and in the finally block.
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
								// Picks the first delivery method whose status is not DELETE; the
								// loop stops as soon as one is found. For example, statuses DELETE
								// followed by two others select the second entry. When the list is
								// empty or every entry is DELETE, no id is chosen.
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
									// With a chosen delivery method, computeCharges is called with
									// null and that id; without one, the no-argument version is
									// used. The returned value is kept as the ticket price total.
									dbTotalTicketPrice = currentTranUtil.computeCharges(null, strDeliveryMethodId);
								}else{
									dbTotalTicketPrice = currentTranUtil.computeCharges();
								}
								// Read right after computeCharges; the preview dialog later reads
								// these same getters from currentTranUtil again for its charge
								// block.
								dbTotalOperationPrice = currentTranUtil.getTicketCharge();
								dbTotalDeliveryPrice = currentTranUtil.getDeliveryCharge();
								
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.d(getClass().getName(), "dbTotalTicketPrice: "+df.format(dbTotalTicketPrice));
									Log.d(getClass().getName(), "dbTotalOperationPrice: "+df.format(dbTotalOperationPrice));
									Log.d(getClass().getName(), "dbTotalDeliveryPrice: "+df.format(dbTotalDeliveryPrice));
								}
								
								dismissLoading();
								// The dialog is created and shown in a runnable posted to
								// _Handler, because this code runs inside the MapIOThread.
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
				  						// Stored in the field so that timerEnd and the logout
				  						// warning in onResume can dismiss it.
				  						previewDialog = new PreviewTransactionDialog(_self);
				  						previewDialog.getWindow();
				  						previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				  						previewDialog.show();
									}
								});
							}
						} catch (CLAPI2Exception e) {
							String strMessage = getResources().getString(R.string.error_unknown);		
							// Codes in this list give the session-expired text, stop the countdown
							// and, once the error is cancelled, log out and switch this screen to
							// the empty-basket view without leaving it. Every other code stops the
							// countdown too, but its cancel logs out and returns to
							// EventListActivity.
							if(e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091){
								strMessage = getResources().getString(R.string.error_login_sessionexpired);
								stopTimer();
								showError("", strMessage, new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface arg0) {
										// The view changes are posted to _Handler, so the logout
										// and view updates run together after the error is
										// cancelled.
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
								// 12009 gets the seat-held-by-another text; any other code keeps
								// the generic unknown-error text set above.
								if(e.getErrorCode() == 12009){
									strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
								}else if(e.getErrorCode() == 12091 || e.getErrorCode() == 12591 || e.getErrorCode() == 13091 || e.getErrorCode() == 14091 || e.getErrorCode() == 15091 || e.getErrorCode() == 16091 || e.getErrorCode() == 17091 || e.getErrorCode() == 10091){
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
								}
								// In debug builds the error code and message are added after a
								// newline for diagnosis.
								if (_AbstractResourceTaker.ISDEBUG) strMessage += "\n"+e.getErrorCode()+":"+e.getMessage();
								stopTimer();
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										// Shows the logout message before the posted logout, and
										// dismissLoading runs last, after EventListActivity has
										// been started and this screen finished.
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

							// Any other failure, including an unchecked exception from reading
							// miscBean or the delivery list, takes the same logout-and-return
							// route with the generic message.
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
		
		// Looked up here inside buildLayout, so that onCreate's empty-basket branch can use them
		// right after buildLayout returns.
		noDataView = (RelativeLayout) findViewById(R.id.noDataView);
		noDataTextView = (TextView) findViewById(R.id.noDataMessage);	
		
		// The timer strip shows only while rat holds a transaction; onResume checks the same thing
		// again and starts the countdown.
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			llTimer.setVisibility(View.VISIBLE);
		} else {
			llTimer.setVisibility(View.GONE);
		}	
	}
	

	/**
	 * Starts ten loads that run in parallel and returns at once: nine data-taker getData calls,
	 * whose callbacks each store a list, mark their isCalled slot and call checkCompleted, and a
	 * MapIOThread that fetches the basket and marks slot 9. Any failure dismisses loading and
	 * shows an error whose cancel finishes the activity. The method always returns true, and
	 * onCreate ignores the result.
	 */
	private boolean initData(){
		// Equal to 10, the length of isCalling; each callback counts the marked slots against it
		// only for the debug log, e.g. "calledApi: 7/10".
		final int  totalApi = isCalling.length;
		
		
		// One loading message covers all ten loads; it stays up until processData runs or one of
		// the failure handlers dismisses it.
		this.showLoading(getResources().getString(R.string.loading_win_title),
			getResources().getString(R.string.loading_msg_downloadserver), null);

		// Slot 0. getData returns a boolean that is kept in isCalling[0]; the success callback
		// later sets that slot to false.
		isCalling[0]=rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){

			@Override
			public void recivedData(MiscellaneousBean data) {
				// miscBean must be set before isCalled[0] is marked, because processData reads it
				// as soon as every slot is marked.
				miscBean = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem got");

				isCalling[0] = false;
				isCalled[0] = true;
				// Counts the marked slots only for the progress log; checkCompleted makes its own
				// full check, so this count decides nothing.
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				// Every success callback ends here; only the one that completes the tenth slot
				// makes processData run.
				checkCompleted();
			}

			// Maps the failure to a message in a fixed order: timeout, unknown host, host connect,
			// other socket errors, then CLAPIException, whose raw message replaces the text in
			// debug builds. Cancelling the error finishes the activity, while other loads may
			// still be in progress.
			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscItem fail", ex);
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					// In debug builds the raw server message is shown in place of the maintenance
					// text.
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}
				dismissLoading();
				// The error is shown right after loading is dismissed; its cancel listener only
				// finishes the activity and does not log the transaction out.
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		// Slot 1: show groups. processData matches a group's strOId against the show's
		// strShowGroupId, and the group then leads to its event and location.
		isCalling[1] = rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> data) {
				showGroupList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupItem got");

				isCalling[1] = false;
				isCalled[1] = true;
				
				Date now = new Date();
				
				// In debug builds every group id and its Traditional Chinese name are logged.
				if(ResourceTaker.ISDEBUG && showGroupList!=null ){
					Iterator<ShowGroupBean> i = showGroupList.iterator();
					while (i.hasNext()) {
						ShowGroupBean sgb = i.next();
						Log.d(getClass().getName(), "ShowGroupBean id: "+sgb.strId+" name: "+sgb.strName_tc);
					}
				}
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				// Same failure mapping as the other callbacks; only the log label differs.
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		// Slot 2: show events. processData matches an event's strOId against the group's
		// strShowEventOId, and the row title comes from the event's name.
		isCalling[2] = rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				showEventList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem got size: "+showEventList.size());

				isCalling[2] = false;
				isCalled[2] = true;
				
				Date now = new Date();
				
				// In debug builds every event's id, OId and name are logged.
				if(ResourceTaker.ISDEBUG && showEventList!=null ){
					Iterator<ShowEventBean> i = showEventList.iterator();
					while (i.hasNext()) {
						ShowEventBean sgb = i.next();
						Log.d(getClass().getName(), "ShowEventBean id: "+sgb.strId+" oid: "+sgb.strOId+" name: "+sgb.strName_tc);
					}
				}
				
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem fail", ex);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		// Slot 3: shows. showList is the first list processData scans to find the ShowBean for
		// each basket show id, and it also supplies the show date-time.
		isCalling[3] = rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowBean> data) {
				showList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowBean list got");
			
				isCalling[3] = false;
				isCalled[3] = true;
				
				Date now = new Date();
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventItem fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}	
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		// Slot 4: show prices. showPriceList is scanned on a mpShowPriceBean cache miss, matching
		// on ticket type, show id and price zone all at once.
		isCalling[4] = rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				showPriceList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowPriceBean got");

				isCalling[4] = false;
				isCalled[4] = true;
				
				Date now = new Date();
				
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowPriceBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		// Slot 5: show locations. Each location links a show group to its venue and facility ids
		// and carries the seat nature whose value FREE switches the row to its description layout.
		isCalling[5] = rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				showLocationList = data; 
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowLocationBean got size: "+showLocationList.size());

				isCalling[5] = false;
				isCalled[5] = true;
				
				Date now = new Date();
				
				// Only the first location is logged
				if(ResourceTaker.ISDEBUG && showLocationList!=null  ){
					Iterator<ShowLocationBean> i = showLocationList.iterator();
					if (i.hasNext()) {
						ShowLocationBean sgb = i.next();
						Log.d(getClass().getName(), "ShowLocationBean id: "+sgb.strId+" /ShowGroupId: "+sgb.strShowGroupId+" /SeatNature: "+sgb.strSeatNature);
					}
				}
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowLocationBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		
		
		// Slot 6: stored and counted like the others, and it still has to arrive before
		// processData can run.
		isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				showAcsScheduleList = data; 
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowAcsScheduleBean got: "+showAcsScheduleList.size());

				isCalling[6] = false;
				isCalled[6] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowAcsScheduleBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		// Slot 7: like slot 6, it is stored and counted but read nowhere else in this class.
		isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> data) {
				showGroupSupportInfoList = data; 
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupSupportInfoBean got: "+showGroupSupportInfoList.size());

				isCalling[7] = false;
				isCalled[7] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowGroupSupportInfoBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		
		
		// Slot 8: event support info. loadShowTicketDetail scans this list for an http
		// LAYOUT_GRAPHICS entry when rat holds no image for the event.
		isCalling[8] = rat.getEventShowEventSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowEventSupportInfoBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowEventSupportInfoBean> data) {
				showEventSupportInfoList = data;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventSupportInfoBean got: "+showEventSupportInfoList.size());

				isCalling[8] = false;
				isCalled[8] = true;
				
				int calledApi=0;
				for (int i = 0; i < totalApi; i++) {
					if(isCalled[i]) calledApi++;
				}
				if(_AbstractResourceTaker.ISDEBUG) Log.i(getClass().getName(), "calledApi: "+calledApi+
				"/"+totalApi);
		
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ShowEventSupportInfoBean fail", ex);

				String strMessage=getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException)
				{
					strMessage=getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException)
				{
					strMessage=getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException)
				{
					strMessage=getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException)
				{
					
					strMessage=getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage= ex.getMessage();
					}	
				}		
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						BasketActivity.this.finish();
					}});			
			}});

		
		

		// The basket is fetched on a worker thread; it counts as the last (tenth) call
		MapIOThread t = new MapIOThread(new HashMap()){

			@Override
			public Map kickOff(Map input) throws Throwable {
				// Slot 9 is marked only after getBasket returns. On any failure it stays unmarked,
				// so processData never runs, and the error's cancel finishes the activity. With no
				// transaction at all, the generic error is shown the same way.
				if (currentTranUtil != null) {
					try {
						currentTranUtil.getBasket();
						
						// Marked directly, with no isCalling entry, and checkCompleted is then
						// called like every other load.
						isCalled[9] = true;
						checkCompleted();
					} catch (ExcryptException e) {
						// A failure to encrypt gives the generic message, with no code-specific
						// text.
						dismissLoading();
						String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
						
						showError("", strMessage, new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								BasketActivity.this.finish();
							}});						
						
					} catch (CLAPI2Exception e) {
						dismissLoading();
						
						String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
						// Codes 11002 to 11006 and 99991 each choose a login-related message; any
						// other code keeps the generic text. In debug builds the exception message
						// is added in parentheses.
						if(e.intCode==11004){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_invlidpassword);
						}else if(e.intCode==11003){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_accountlocaked);
						}else if(e.intCode==11002){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_usernotfound);
						}else if(e.intCode==11005){
							strMessage=BasketActivity.this.getResources().getString(R.string.login_creditcardexpired);
						}else if(e.intCode==11006){
							strMessage=BasketActivity.this.getResources().getString(R.string.error_login_missingcreditcard);
						}else if(e.intCode==99991){
							strMessage=BasketActivity.this.getResources().getString(R.string.error_login_systemproblem);
						}
						
						
						if(ResourceTaker.ISDEBUG){
							strMessage+="("+e.getMessage()+")";
						}
						
						showError("", strMessage, new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								BasketActivity.this.finish();
							}});							
					}
				} else {
					// Reached when onCreate found seats but currentTranUtil is null by the time
					// the thread runs.
					String strMessage=BasketActivity.this.getResources().getString(R.string.error_unknown);
					
					dismissLoading();
					showError("", strMessage, new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							BasketActivity.this.finish();
						}});	
				}

				return input;
			}
			
		};
		t.start();
		
		// Returned before any load has finished; completion is signalled only through
		// checkCompleted.
		return true;
	}

	/**
	 * processData runs only once all ten flags in isCalled are true. The flags are not cleared
	 * here; bnIsLast makes sure processData runs only once.
	 */
	private synchronized void checkCompleted(){
		// The method is synchronized on the activity, so two loads finishing at the same moment
		// cannot both pass the bnIsLast test; the flag is set before processData runs, so a later
		// call does nothing.
		if(	!bnIsLast && isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4]
			&& isCalled[5] && isCalled[6] && isCalled[7] && isCalled[8] && isCalled[9]){

				bnIsLast = true;
				processData();

		}
	}

	// Gathers the seats held in the basket for each show, matches each show to its group, event,
	// location, venue and facility, stores those links in maps and loads the ticket detail.
	private void processData(){

		// All the work runs in a runnable posted to _Handler, because checkCompleted may be called
		// from a data callback or from the basket MapIOThread. If rat no longer holds a
		// transaction, only the loading message is dismissed and no rows are built.
		_Handler.post(new Runnable() {

			@Override
			public void run() {

				if(rat.getCurrentUTSVTransactionUtil() == null){

					dismissLoading();

				}else{

					// Refreshed from rat so the seat lookups below use the transaction rat holds
					// now.
					currentTranUtil = rat.getCurrentUTSVTransactionUtil();


					// Replaces the download message with the processing message while the joins
					// run.
					showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);



					// Collect the seats of each show in the basket
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showIdListInBasket :"+showIdListInBasket.size());
					for ( String showId : showIdListInBasket ){
						List<UTSVTransactionUtil.TransactionSeatBean> transactionSeatBeanList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
						List<String> priceZoneList = currentTranUtil.getShowPriceZoneList(showId);
						// A show without a price-zone list gets no seats, no map entries and no
						// row.
						if ( priceZoneList == null ) continue;
						for ( String priceZone : priceZoneList ){

							List<String> seatIdList = currentTranUtil.getSeatIdSeatSubIdList(showId, priceZone);
							if ( seatIdList != null ) {

								if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showId("+showId+") seat:"+ seatIdList.size());
								for ( String seatId : seatIdList ){

									// Seat ids that have no bean in the transaction are skipped,
									// so the list can be shorter than the seat-id count used in
									// onCreate.
									UTSVTransactionUtil.TransactionSeatBean bean = currentTranUtil.getShowPriceZoneTransactionSeatBean(showId, priceZone, seatId);
									if ( bean != null ) {

										transactionSeatBeanList.add(bean);

									}

								}


							}

						}
						if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showId("+showId+") transactionSeatBeanList:"+ transactionSeatBeanList.size());

						// Only shows with at least one seat bean are joined. The nested scans go
						// from show id to ShowBean, then group (strOId against strShowGroupId),
						// event (strOId against strShowEventOId), location (strShowGroupId), venue
						// and facility (by id). Each full match writes the maps and adds a row, so
						// two matching locations give two rows and the maps keep the last one; a
						// show with any link missing gets nothing.
						if ( transactionSeatBeanList.size() > 0 ) {

							// A linear scan for each level; the cost grows with the product of the
							// list sizes for each basket show.
							for ( ShowBean showBean : showList ) {
								if (showBean.strId.equals( showId ) ) {

									for ( ShowGroupBean showGroupBean : showGroupList ) {
										if (showGroupBean.strOId.equals( showBean.strShowGroupId ) ){

											for ( ShowEventBean showEventBean : showEventList ) {
												if (showEventBean.strOId.equals( showGroupBean.strShowEventOId ) ){

													for ( ShowLocationBean showLocationBean : showLocationList ) {
														if (showLocationBean.strShowGroupId.equals( showGroupBean.strOId ) ) {

															// Venue and facility come from miscBean, so that
															// load must have finished, which checkCompleted
															// guarantees.
															for ( VenueBean venueBean : miscBean.venueList ) {
																if (showLocationBean.strVenueId.equals( venueBean.strId )) {

																	for ( VenueFacilityBean venueFacilityBean : miscBean.venueFacilityList ) {
																		if (showLocationBean.strVenueFacilityId.equals( venueFacilityBean.strId )) {


																			mpShowBeanByShowId.put(showId, showBean);
																			mpShowGroupBeanByShowId.put(showId, showGroupBean);
																			mpShowEventBeanByShowId.put(showId, showEventBean);
																			mpShowLocationBeanByShowId.put(showId, showLocationBean);
																			mpVenueBeanByShowId.put(showId, venueBean);
																			mpVenueFacilityBeanByShowId.put(showId, venueFacilityBean);
																			// The same seat-list object is stored here and
																			// passed to loadShowTicketDetail.
																			mpTransactionSeatList.put(showId, transactionSeatBeanList);

																			// Show detail
																			loadShowTicketDetail(showBean,
																					showGroupBean,
																					showEventBean,
																					showLocationBean,
																					venueBean,
																					venueFacilityBean,
																					transactionSeatBeanList);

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

						}

					}

					// Reached once every row has been queued; the rows themselves are built by the
					// runnables that loadShowTicketDetail posts, which run after this one.
					dismissLoading();

				}

			}

		});

	}

    /**
     * Builds one basket row for a show in a posted runnable: the remove action, the expand toggle,
     * event, date, venue and hall texts, seat lists grouped by ticket type, one summary line per
     * price zone and ticket type, the summed unit prices and the event image. It reads seats again
     * from the current transaction instead of using transactionSeatBeanList, and fills
     * mpTicketTypeBean and mpShowPriceBean along the way. An exception while building shows an
     * error whose cancel finishes the activity.
     */
    private void loadShowTicketDetail(final ShowBean showBean, final ShowGroupBean showGroupBean, final ShowEventBean showEventBean, final ShowLocationBean showLocationBean, final VenueBean venueBean, final VenueFacilityBean venueFacilityBean, final List<UTSVTransactionUtil.TransactionSeatBean> transactionSeatBeanList) {

		_Handler.post(new Runnable(){
			@Override
			public void run() {
				try{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent; the layout params are supplied when the row is
					// added to llEventList at the end.
					final View view = inflater.inflate(R.layout.basketeventitem, null);

                    LinearLayout llRemove = (LinearLayout)view.findViewById(R.id.llRemove);
                    // Asks for confirmation first. On confirm, releaseShowSeats is called for this
                    // one show id inside a MapIOThread, the id is removed from showIdListInBasket
                    // and every show-id map, and the row is taken out. When the last row goes, the
                    // empty-basket view replaces the list.
                    llRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _Handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    // The dialog is built in a runnable posted to _Handler; Cancel
                                    // closes it without changing anything.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setMessage(R.string.event_confirmtoreleaseshowticket);
                                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
                                            // Logs an evtdelbasket section item as soon as the
                                            // user confirms, before the release is attempted.
                                            rat.getLogTool().logItem("section", "evtdelbasket");

                                            // The thread is started from a posted runnable, after
                                            // the loading message has been shown.
                                            _Handler.post(new Runnable() {
                                                @Override
                                                public void run() {


                                                    MapIOThread t = new MapIOThread() {
                                                        @Override
                                                        public Map kickOff(Map input) throws Throwable {
                                                            try {
                                                                // If rat no longer holds a transaction, only the
                                                                // loading message is dismissed and the row stays.
                                                                if (rat.getCurrentUTSVTransactionUtil() != null) {
                                                                    List<String> tempShowIdList = new ArrayList<String>();
                                                                    tempShowIdList.add(showBean.strId);
                                                                    currentTranUtil.releaseShowSeats(tempShowIdList);

                                                                    // The local lists and maps are cleaned only after
                                                                    // releaseShowSeats returns, so a failed release
                                                                    // leaves the row and its data in place.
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
                                                                            // The row is hidden and removed without a layout
                                                                            // pass; getChildCount then already reflects the
                                                                            // removal, so zero means no show rows remain.
                                                                            view.setVisibility(View.GONE);
                                                                            llEventList.removeViewInLayout(view);

                                                                            // The empty-basket switch is posted once more, after
                                                                            // the row removal has been applied.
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
                                                                // Session-expired codes and all other codes both
                                                                // stop the countdown and, on cancel, log out and
                                                                // return to EventListActivity; they differ only in
                                                                // the message, with 12009 getting the
                                                                // seat-held-by-another text.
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

                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();

                                                                                    dismissLoading();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                } else {
                                                                    // 12009 is the only other code with its own text
                                                                    // here; the session codes repeated below can't be
                                                                    // reached, because the outer test already took them.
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
                                                                // These three failures keep the transaction and the
                                                                // countdown: cancelling the error only dismisses
                                                                // loading, so the row stays and the remove can be
                                                                // tried again.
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
                                                            return input;
                                                        }
                                                    };
                                                    t.start();

                                                }
                                            });

                                    }
                                    });
                                    // Cancel leaves the basket and the row as they are.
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
                    // Toggles the seat-detail panel; the icon changes to btn_close while the panel
                    // is open and back to btn_expand when it is closed. The panel's starting
                    // visibility comes from the layout.
                    openDes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            View opendescription = view.findViewById(R.id.llEventTicketDetail);
                            ImageView imgClose = (ImageView) view.findViewById(R.id.opendescription);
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

					// Names are shown in Traditional Chinese when the current language is zh_TW
					// and in English otherwise; every name on this screen and in both dialogs
					// follows the same rule.
					txtEventName.setText(rat.getCurrentLang().equals("zh_TW")?showEventBean.strName_tc:showEventBean.strName_eng);
					// Printed with showSdf, so the time is in GMT+8:00 as set in onCreate.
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

					// Price zones and seats are read again from the transaction for each row;
					// every seat found updates the four groupings below and the row total.
					List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
					List<String> ticketTypeList = new ArrayList<String>();

					// mpSeatListByTicketType groups seats by ticket type, with first-seen order
					// kept in ticketTypeList; mpTicketTypeListByPriceZone lists the distinct types
					// seen in each zone; mpNumOfTicketByPriceZoneTicketType counts seats under the
					// key zone_type. For example, zone P1 with seats of types A, A, B gives P1 to
					// [A, B], P1_A to 2 and P1_B to 1.
					Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpSeatListByTicketType = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();
					Map<String, List<String>> mpTicketTypeListByPriceZone = new HashMap<String, List<String>>();
					Map<String, Integer> mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>();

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
									// The list for this ticket type is created on the first seat
									// of that type and put back into the map after every seat is
									// added.
									if(mpSeatListByTicketType.get(tseatBean.strSeatTicketType)!=null){
										tempTicketTypeSeatBeanList = mpSeatListByTicketType.get(tseatBean.strSeatTicketType);
									}else{
										tempTicketTypeSeatBeanList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
									}
									tempTicketTypeSeatBeanList.add(tseatBean);
									mpSeatListByTicketType.put(tseatBean.strSeatTicketType, tempTicketTypeSeatBeanList);

									// Records the first time each ticket type appears; the title
									// and seat loops below follow this order.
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
									// Counter per zone and ticket-type pair, starting from 0 when
									// the key is missing, e.g. a third seat of type A in P1 makes
									// P1_A equal 3.
									if(mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+tseatBean.strSeatTicketType)!=null){
										intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+tseatBean.strSeatTicketType);
									}else{
										intNumOfTicket = new Integer(0);
									}
									intNumOfTicket = intNumOfTicket+1;
									mpNumOfTicketByPriceZoneTicketType.put(priceZone+"_"+tseatBean.strSeatTicketType, intNumOfTicket);

									tempTransactionSeatBeanList.add(tseatBean);

									// Keeps each distinct seat description once, in the display
									// language; in free seating only the first one collected is
									// shown.
									if(rat.getCurrentLang().equals("zh_TW")){
										if(!seatDesList.contains(tseatBean.strDetail_Desc_TC)){
											seatDesList.add(tseatBean.strDetail_Desc_TC);
										}
									}else{
										if(!seatDesList.contains(tseatBean.strDetail_Desc_ENG)){
											seatDesList.add(tseatBean.strDetail_Desc_ENG);
										}
									}





									// Adds each seat's unit price to ftTicketPrice, looking up the
									// type bean and then the price bean in the caches and falling
									// back to scans of miscBean.ticketTypeList and showPriceList,
									// caching whatever is found. For example, two seats at 100.00
									// and one at 80.00 give 280.00. A seat whose type or price has
									// no match adds nothing.
									if(mpTicketTypeBean.get(tseatBean.strSeatTicketType)!=null){
										TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(tseatBean.strSeatTicketType);
										String strSeatName = "";
										if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType)!=null){
											ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+tseatBean.strSeatTicketType);
											strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
											strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
											ftTicketPrice = ftTicketPrice+priceBean.ftUnitPrice;
										}else{
											// Scans for the first price whose ticket type, show id
											// and price zone all match, caches it under
											// showId_priceZone_ticketType and stops.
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
										// Cache miss on the ticket type: the first bean with this
										// id is cached, and the same price lookup follows.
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


					// One underlined title per ticket type, followed by one line per seat with its
					// section, row and column, in first-seen type order. A type with no bean in
					// miscBean.ticketTypeList gets no title, but its seats are still listed.
					for(String ticketType :ticketTypeList){

						List<UTSVTransactionUtil.TransactionSeatBean> tempSeatListByTicketType = mpSeatListByTicketType.get(ticketType);


						if(mpTicketTypeBean.get(ticketType)!=null){
							TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(ticketType);
							String strTicketTypeName = rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;

							View titleView = inflater.inflate(R.layout.seattitle, null);
							TextView titleTextView = (TextView)titleView.findViewById(R.id.textSeatType);
							titleTextView.setPaintFlags(titleTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
							titleTextView.setText(strTicketTypeName);

							llSeatDetail.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}else{

							// The type bean is cached on the first match and the scan stops there.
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

						// Every seat of this type gets its own line, in the order the seats were
						// read from the transaction.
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
						if(mpTicketTypeListByPriceZone.get(priceZone)==null) continue;
						// Zones are walked in transaction order and types in first-seen order
						// within each zone, giving lines such as "A ($100.00) x2". A pair with no
						// matching price bean produces no line.
						for(String ticketType :mpTicketTypeListByPriceZone.get(priceZone)){
							if(mpTicketTypeBean.get(ticketType)!=null){
								TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(ticketType);
								if(mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType)!=null){
									ShowPriceBean priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
									String strSeatName = "";
									strSeatName = strSeatName+(rat.getCurrentLang().equals("zh_TW")?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng);
									strSeatName = strSeatName+" ("+"$"+df.format(priceBean.ftUnitPrice)+")";
									strSeatName = strSeatName+" x"+mpNumOfTicketByPriceZoneTicketType.get(priceZone+"_"+ticketType);
									ticketNameList.add(strSeatName);
								}else{
									// On a price-cache miss the scan caches the first match and
									// builds the same line text as the cached branch.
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


					// The count is the number of seat beans found for this row, which can be lower
					// than the number of seat ids when some ids have no bean.
					txtNoOfTicket.setText(tempTransactionSeatBeanList.size()+"");


                    // The seat nature FREE hides the seat-by-seat list and shows the first
                    // collected seat description instead.
                    boolean isFreeSeat = false;
                    if(showLocationBean.strSeatNature.equals("FREE")){
                        isFreeSeat = true;
                    }

					// The row total is the float sum of unit prices, printed with df, e.g. 280.00.
					txtTicketPrice.setText(df.format(ftTicketPrice));

                    if(isFreeSeat){
                        llSeatDetail.setVisibility(View.GONE);

                        // Takes the first description collected, in the current language.
                        txtSeatDesc.setText(seatDesList.get(0));
                        llSeatDesc.setVisibility(View.VISIBLE);

                    }
					// Joins the summary lines with a newline between each pair and none before the
					// first, so lines a and b become a, newline, b.
					String strTicketType = "";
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

					// Uses the drawable that rat already holds for this event. Otherwise it takes
					// the first support-info entry with non-null content, extension and nature,
					// content starting with http and nature LAYOUT_GRAPHICS, and queues its
					// download. With no such entry, the layout's own image stays.
					if(rat.getEventDrawable(showEventBean)==null){
						for(ShowEventSupportInfoBean infoBean:showEventSupportInfoList){

							// Only the first qualifying entry is downloaded; the loop breaks right
							// after queuing it.
							if(infoBean.strFileContent!=null && infoBean.strFileExtension!=null && infoBean.strShowEventSupportInfoNatureId!=null && infoBean.strFileContent.startsWith("http") && infoBean.strShowEventSupportInfoNatureId.equals("LAYOUT_GRAPHICS")){
								String strUrl = infoBean.strFileContent;

								BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>() {

									@Override
									public void recivedData(final Drawable drawable) {
										// The drawable is stored in rat for this event, so later
										// rows and later visits take the cached branch below.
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
										// On failure the loading_thumbnail drawable is set, in a
										// runnable posted to _Handler.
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
						// Cached image: set directly, with no download.
						imgCurrentImage.setImageDrawable(rat.getEventDrawable(showEventBean));
					}


					// Added only after everything above has succeeded, so a failure while building
					// adds no partial row.
					llEventList.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}catch(Exception e){
					if(_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "loadShowTicketDetail fail", e);
					}
					// Uses the same type-based message mapping as the data callbacks; cancelling
					// the error finishes the activity without logging out.
					String strMessage = getResources().getString(R.string.error_unknown);
					if(e instanceof SocketTimeoutException){
						strMessage = getResources().getString(R.string.error_network_timeout);
					}else if(e instanceof UnknownHostException){
						strMessage = getResources().getString(R.string.error_no_network);
					}else if(e instanceof HttpHostConnectException){
						strMessage = getResources().getString(R.string.error_server_maintain);
					}else if(e instanceof SocketException){
						strMessage = getResources().getString(R.string.error_network_timeout);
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

	/**
	 * Replaces any running countdown with a new Timer whose EventTicketingTimerTask is given rat,
	 * _Handler, a 600000 ms budget and two callbacks. tick shows the remaining time as minutes and
	 * seconds; timerEnd stops the timer, shows the session-timeout message and, on cancel, logs
	 * out, clears the basket view and dismisses any open preview or finish dialog.
	 */
	@Override
	public void startTimer() {
		// Stops the previous Timer and task first, so two timers never update txtTimer together; a
		// new Timer is always created, because a cancelled java.util.Timer cannot schedule again.
		stopTimer();
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "start Timer.");
	    ticketingTimer = new Timer();
	    long temp_timeout = 600000;//10 min
	    eventticketingTimeTask = new EventTicketingTimerTask(
	    		rat,
	    		_Handler,
	    		temp_timeout, 
	    		new _InterfaceEventTicketingTimer(){
					@Override
					public void tick(long lngRemain) {
						// Whole minutes and the leftover seconds; a value of zero or less shows
						// 00:00. For example, 125000 ms is 125 s, which shows 02:05.
						long minutes = lngRemain>0?lngRemain/1000/60:0;
						long seconds = lngRemain>0?lngRemain/1000%60:0;
						// The pattern "00" pads to two digits, so 5 prints as 05.
						DecimalFormat df = new DecimalFormat("00");

						String remain=df.format(minutes)+":"+df.format(seconds);
						txtTimer.setText(remain);
						
						
					}
					@Override
					public void timerEnd() {
						
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "timerEnd");

						// Dismisses loading and stops the countdown before the timeout message, so
						// no tick overwrites the timer text afterwards.
						dismissLoading();
					    stopTimer();
						String strMessage = getResources().getString(R.string.event_login_session_timeout);
 
						showError("", strMessage,
								new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface arg0) {
										// The cleanup matches the session-expired path of the
										// preview button, and it also dismisses whichever dialog
										// is stored in finishDialog or previewDialog.
										BasketActivity.this._Handler.post(new Runnable(){
											public void run(){
												rat.logoutUTSVTransaction();
												llEventList.removeAllViews();

												noDataTextView.setText(R.string.no_iteminbasket);
												llTimer.setVisibility(View.GONE);
												svEventList.setVisibility(View.GONE);
												llPreviewTransaction.setVisibility(View.GONE);

												noDataView.setVisibility(View.VISIBLE);
												if (finishDialog!=null)
												{
													finishDialog.dismiss();
												}
												if(previewDialog!=null)
												{
													previewDialog.dismiss();
												}
												
											}
										});
										
									}
						});
					}
					    			
	    
	    });
	    
	    // Runs the task right away and then once every 1000 ms at a fixed rate, so delayed runs
	    // are caught up instead of shifting the schedule.
	    ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0L, 1000L);
	}
	
	/**
	 * Cancels both the Timer and its task; a field that is still null is skipped, so this can be
	 * called before the first startTimer.
	 */
	@Override
	public void stopTimer() {
		if(ticketingTimer != null) {
			ticketingTimer.cancel();
		}
		
		if(eventticketingTimeTask != null) {
			eventticketingTimeTask.cancel();
		}
	}
	/**
	 * The first Back press (repeat count 0) opens EventListActivity with CLEAR_TOP and finishes
	 * this screen, the same as the back button; the key is still passed to super afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "on KeyBack");
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	Intent intent = new Intent(_self, EventListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onPause");
	
		super.onPause();
	}
	
	/**
	 * The countdown stops whenever the screen leaves view; onResume starts it again if rat still
	 * holds a transaction.
	 */
	@Override
	public void onStop() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStop");
		stopTimer();
        
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStart");

		super.onStart();
	}
	
	@Override
	protected void onResume() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onResume");
		// With a transaction, the timer strip is shown and startTimer runs. Without one, the
		// screen switches to the empty-basket view and removes any rows.
		if(rat.getCurrentUTSVTransactionUtil() != null){
			llTimer.setVisibility(View.VISIBLE);
			startTimer();
		}
		else{
			llTimer.setVisibility(View.GONE);
			noDataTextView.setText(R.string.no_iteminbasket);
			svEventList.setVisibility(View.GONE);
			llEventList.removeAllViews();
			llPreviewTransaction.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);


			// The flag is cleared before the message is shown, so the session-timeout message
			// appears only once; its cancel does the same logout and dialog cleanup as timerEnd.
			if(rat.bnUTSVLoginForLogoutWarning){
				rat.bnUTSVLoginForLogoutWarning = false;
				String strMessage = getResources().getString(R.string.event_login_session_timeout);
 
				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
										rat.logoutUTSVTransaction();
										llEventList.removeAllViews();

										noDataTextView.setText(R.string.no_iteminbasket);
										llTimer.setVisibility(View.GONE);
										svEventList.setVisibility(View.GONE);
										llPreviewTransaction.setVisibility(View.GONE);

										noDataView.setVisibility(View.VISIBLE);
										if (finishDialog!=null)
										{
											finishDialog.dismiss();
										}
										if(previewDialog!=null)
										{
											previewDialog.dismiss();
										}
									}
								});
								
							}
					});
								
			}
		}
	
		super.onResume();
	}
	
	
	/**
	 * Shared error handler that takes any object. It first dismisses loading and stops the
	 * countdown, then chooses a route: session-expired CLAPI2Exception codes log out and clear the
	 * basket view without leaving it. Code 12009, every other CLAPI2Exception, plain exceptions
	 * and other objects log out and return to EventListActivity, with 12009 showing the
	 * seat-held-by-another text and the rest the generic text.
	 */
	public void handleException(final String strSubTag,Object ex) {
		String strMessage = getResources().getString(R.string.error_unknown);
		
		dismissLoading();

		// Stopped before any message is shown, so the countdown cannot fire timerEnd on top of
		// this error.
		stopTimer();
		if (ex instanceof CLAPI2Exception) 
		{	
			CLAPI2Exception e = (CLAPI2Exception) ex;
			if (ResourceTaker.ISDEBUG)
				Log.e(getClass().getName(), strSubTag + ": handleException CLAPI2Exception", e);
			
			// session expired codes: clear the basket view in place
			if(e.getErrorCode() == 12091 || 
					e.getErrorCode() == 12591 || 
					e.getErrorCode() == 13091 || 
					e.getErrorCode() == 14091 || 
					e.getErrorCode() == 15091 || 
					e.getErrorCode() == 16091 || 
					e.getErrorCode() == 17091 || 
					e.getErrorCode() == 10091) 
			{
				// The eight codes checked here include 12591, matching the preview and remove
				// paths.
				strMessage = getResources().getString(R.string.error_login_sessionexpired); 
				
				showError("", strMessage,

						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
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
			}
			else if (e.getErrorCode() == 12009)
			{
				// The seat-held message is followed by logout and a return to the event list, not
				// a reset of this screen.
				strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother); 

				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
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
			else{
				// Any other code keeps the generic text set at the top of the method.
				showError("", strMessage,
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
								BasketActivity.this._Handler.post(new Runnable(){
									public void run(){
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
		}
		else if (ex instanceof Exception) {
			// Logged with strSubTag to identify the caller in debug builds.
			Exception e = (Exception) ex;
			if (ResourceTaker.ISDEBUG)
				Log.e(getClass().getName(), strSubTag + ": handleException Exception", e);
			
			showError("", strMessage,
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
							BasketActivity.this._Handler.post(new Runnable(){
								public void run(){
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
		else
		{
			// Reached for any object that is not an Exception; its toString is logged in debug
			// builds.
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), strSubTag + ": handleException Unknow: " + ex.toString());
			
			showError("", strMessage,
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
							BasketActivity.this._Handler.post(new Runnable(){
								public void run(){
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
	}

	/**
	 * Full-screen dialog. Back from it logs out the transaction and returns to the event list.
	 *
	 * Renders the result of a finished basket transaction. Most of the activity's maps are keyed
	 * by show id and must hold an entry for every id in showIdListInBasket before
	 * FinishTransactionDialog is created.
	 */
	public class FinishTransactionDialog extends Dialog{
	    LinearLayout btnConfirm;
	    LinearLayout  llMain;
	    ScrollView  svMain;
	    ProgressBar loadingView;
	    
	    ProgressBar progressBar;
	    

	    /**
	     * Uses the platform's full-screen Light theme, and ColorDrawable(0) makes the window
	     * background fully transparent.
	     */
	    public FinishTransactionDialog(Context context) {
	        super(context, android.R.style.Theme_Light);
	        getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    }
	 
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back logs out, returns to EventListActivity with CLEAR_TOP, finishes the activity
	        // and dismisses this dialog, all in one posted runnable with the logout message
	        // showing until the end.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        	showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout),null);
	        	BasketActivity.this._Handler.post(new Runnable(){
					public void run(){
						rat.logoutUTSVTransaction();
						Intent intent = new Intent(_self, EventListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
	        			FinishTransactionDialog.this.dismiss();
	        			dismissLoading();
					}
				});

		    	// Returns false after queuing the logout; every other key goes to the default
		    	// dialog handling.
		    	return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
	    }

		/**
		 * Builds the result screen. With no currentTranUtil it dismisses itself, shows the
		 * session-expired text and logs out on cancel. Otherwise it wires the confirm button,
		 * posts the row building, counts the tickets, dismisses the preview dialog, and submits
		 * the transaction log with that count plus an evttransuccess item.
		 */
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.eventtransaction_finish);
			String strMessage = "";
			try {
				// A null transaction here means there is nothing to show; the rest of onCreate is
				// skipped by the return.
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
					return;
				}
				svMain = (ScrollView)findViewById(R.id.svMain);
				llMain = (LinearLayout)findViewById(R.id.llMain);
				btnConfirm = (LinearLayout)findViewById(R.id.btnTransactionFinishConfirm);
				// Confirm ends the flow the same way as Back: logout, return to EventListActivity,
				// finish and dismiss.
				btnConfirm.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
						_Handler.post(new Runnable(){
							public void run() {
								rat.logoutUTSVTransaction();
								Intent intent = new Intent(_self, EventListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();								
								dismiss();
								dismissLoading();
							}
						});
							
					}
				});
				
				progressBar = (ProgressBar)findViewById(R.id.loadingView);
				// Row building is posted, so onCreate finishes first; the runnable hides the
				// progress bar and shows svMain only when every row and the detail block have been
				// added.
				_Handler.post(new Runnable(){
					public void run() {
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
						// One row per basket show id, using the beans that processData stored. The
						// seat nature FREE switches the row to its description layout, the same as
						// in the basket row; both branches inflate the same layout file.
						for (Iterator<String> showIdIter = showIdListInBasket.iterator(); showIdIter.hasNext();) {
							showId = showIdIter.next();
							showBean = mpShowBeanByShowId.get(showId);
							sgBean = mpShowGroupBeanByShowId.get(showId);
							shloBean = mpShowLocationBeanByShowId.get(showId);
							seBean = mpShowEventBeanByShowId.get(showId);
							vBean = mpVenueBeanByShowId.get(showId);
							vfBean = mpVenueFacilityBeanByShowId.get(showId);
							selectedSeatList = mpTransactionSeatList.get(showId);						
							bnSeatNatureFree = false;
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
							
							txtEventName.setText((rat.getCurrentLang().equals("zh_TW"))?seBean.strName_tc:seBean.strName_eng);
							txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
							
							txtEventLocation.setText((rat.getCurrentLang().equals("zh_TW")?vBean.strName_tc:vBean.strName_eng));
							txtEventHall.setText((rat.getCurrentLang().equals("zh_TW")?vfBean.strName_tc:vfBean.strName_eng));
							
							
							List<String> seatDesList = new ArrayList<String>();
							List<String> ticketNameList = new ArrayList<String>();
							// Row total in float, summed one unit price per seat like the basket
							// row.
							float ftTicketPrice = 0;							
							List<String> ticketTypeList = new ArrayList<String>();
							Map<String, List<TransactionSeatBean>>mpSeatListByTicketType = new HashMap<String, List<TransactionSeatBean>>();
							Map<String, List<String>>mpTicketTypeListByPriceZone = new HashMap<String, List<String>>();
							Map<String, Integer>mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>();
							TicketTypeBean ticketTypeBean;
							// group the selected seats by ticket type and price zone, and sum the ticket prices
							List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
							// Same grouping as the basket row: seats by ticket type, types by
							// price zone and a count under zone_type, plus distinct seat
							// descriptions.
							for (Iterator<String> pIter = priceZoneList.iterator(); pIter.hasNext();) {
								String priceZone = pIter.next();
								List<String> seatIdList = rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(showId, priceZone );
								if (seatIdList != null) {
									if (ResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(), "showId(" + showId + ") seat:" + seatIdList.size());
									}
									for (Iterator<String> iter = seatIdList.iterator(); iter.hasNext();) {
										String seatId = iter.next();
										TransactionSeatBean transactionSeatBean = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBean(showId, priceZone, seatId);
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
										mpSeatListByTicketType.put(transactionSeatBean.strSeatTicketType,seatListByTicketType);
										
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
										
										// Same cache-first type and price lookup as the basket
										// row; each seat adds its own unit price, so three seats
										// of one price at 50.00 add 150.00.
										ticketTypeBean = null;
										if (mpTicketTypeBean.get(transactionSeatBean.strSeatTicketType) != null) {
											ticketTypeBean = mpTicketTypeBean.get(transactionSeatBean.strSeatTicketType);
											pricebean = null;		
											if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType) != null) {
												pricebean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+transactionSeatBean.strSeatTicketType);
												String seatName ="";
												seatName += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
												seatName += " ($"+df.format(pricebean.ftUnitPrice) +")";
												float fnum = pricebean.ftUnitPrice;
												ftTicketPrice += fnum;
											}
											else {
												for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
													pricebean = iterPrice.next();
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
											// On a type-cache miss, both the cached-price and
											// scanned-price branches end by breaking out of the
											// type scan after the first bean with this id.
											for (Iterator<TicketTypeBean> iterTicketType = miscBean.ticketTypeList.iterator(); iterTicketType.hasNext();) {
												ticketTypeBean = iterTicketType.next(); 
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
														break;
													}
													else {
														for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
															pricebean = iterPrice.next();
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
							// Titles and seat lines follow first-seen type order; a type with no
							// bean gets no title but its seats are still listed.
							for (Iterator<String> ticketTypeIter = ticketTypeList.iterator(); ticketTypeIter.hasNext();) {
								String ticketType = ticketTypeIter.next();
								beans = mpSeatListByTicketType.get(ticketType);
								
								String strTicketType = "";
								if (mpTicketTypeBean.get(ticketType) == null) {
									for (Iterator<TicketTypeBean> iterTicketType = miscBean.ticketTypeList.iterator(); iterTicketType.hasNext();) {
										ticketTypeBean = iterTicketType.next();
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
								// One seat line per bean with section, row and column, from the
								// eventtransaction_seatitem layout.
								for (Iterator<TransactionSeatBean> iterBean = beans.iterator(); iterBean.hasNext();) {
									bean1 = iterBean.next();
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

							
							// Builds one summary line per zone and type pair, e.g. "A ($100.00)
							// x2"; pairs with no matching price produce no line.
							for (Iterator<String> pIter = priceZoneList.iterator(); pIter.hasNext();) {
								String priceZone = pIter.next();
								List<String> tTypeList = mpTicketTypeListByPriceZone.get(priceZone);
								if (tTypeList == null) continue;
								
								for (Iterator<String> tTypeIter = tTypeList.iterator(); tTypeIter.hasNext();) {
									String ticketType = tTypeIter.next();
									if (mpTicketTypeBean.get(ticketType) != null) {
										ticketTypeBean = mpTicketTypeBean.get(ticketType);
										ShowPriceBean priceBean = null;
										
										String temp = "";
										if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType) != null) {
											priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
											temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
											temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
											String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
											Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
											temp += " x"+intNumOfTicket;
											ticketNameList.add(temp);
										}
										else {										
											for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {										
												priceBean = iterPrice.next();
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
											TicketTypeBean _ticketTypeBean = iterTicketType.next();
											if (_ticketTypeBean.strId.equals(ticketType)) {
												ticketTypeBean = _ticketTypeBean;
												mpTicketTypeBean.put(ticketType, ticketTypeBean);

												ShowPriceBean priceBean = null;
												String temp = "";
												if (mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType) != null) {
													priceBean = mpShowPriceBean.get(showId+"_"+priceZone+"_"+ticketType);
													temp += (rat.getCurrentLang().equals("zh_TW"))?ticketTypeBean.strName_tc:ticketTypeBean.strName_eng;
													temp += " ($"+df.format(priceBean.ftUnitPrice)+")" ;									
													String strNumOfTicketByPriceZoneTicketType = priceZone+"_"+ticketType;
													Integer intNumOfTicket = mpNumOfTicketByPriceZoneTicketType.get(strNumOfTicketByPriceZoneTicketType);
													temp += " x"+intNumOfTicket;
													ticketNameList.add(temp);
												}
												else {
													for (Iterator<ShowPriceBean> iterPrice = showPriceList.iterator(); iterPrice.hasNext();) {
														priceBean = iterPrice.next();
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
												break;
											}
										}
									}
								}
							}
							// Printed with df and no currency sign, while the preview dialog adds
							// a $ in front.
							txtPriceAmount.setText(df.format(ftTicketPrice));
							
							// Free seating shows the first seat description in place of the seat
							// list.
							if (bnSeatNatureFree) {
								llShowSeatDetail.setVisibility(View.GONE);
								txtShowSeatDesc.setText(seatDesList.get(0));
								llShowSeatDesc.setVisibility(View.VISIBLE);								
							}
							
						
							
							// Summary lines are joined with newlines, none before the first line.
							String strTicketType = "";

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
						
						// After the show rows, one detail block shows the confirmation id and
						// either the masked card or, for a non-member login, a card line set to
						// INVISIBLE, which hides it but keeps its space.
						View detailView = showLi.inflate(R.layout.eventtransaction_detail, null);
							
						LinearLayout llTransactionConfirmationNo = (LinearLayout)detailView.findViewById(R.id.llTransactionConfirmationNo);
						llTransactionConfirmationNo.setVisibility(View.VISIBLE);
						TextView txtTransactionConfirmationNo = (TextView)detailView.findViewById(R.id.transactionConfirmationId);

						LinearLayout llTransactionCreditCard = (LinearLayout)detailView.findViewById(R.id.llTransactionCreditCard);
						llTransactionCreditCard.setVisibility(View.VISIBLE);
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
						
						


						// The operation charge is the delivery charge plus the ticket charge, e.g.
						// 10.00 and 15.00 show $25.00; the total comes from getTotalCharge.
						String strOperationCharge = "$"+df.format((currentTranUtil.getDeliveryCharge()+currentTranUtil.getTicketCharge()));
						txtTotalOperationCharge.setText(strOperationCharge);
						String strTotalAmount = "$"+df.format(currentTranUtil.getTotalCharge());
						txtTotalAmount.setText(strTotalAmount);

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									  ViewGroup.LayoutParams.FILL_PARENT,
									  ViewGroup.LayoutParams.WRAP_CONTENT);
						llMain.addView(detailView, llp);
												
						// Swaps the progress bar for the filled scroll view once every view has
						// been added.
						progressBar.setVisibility(View.GONE);
						svMain.setVisibility(View.VISIBLE);																		
					}
				});
				
				// Counts tickets from mpTransactionSeatList for the log; ids with no stored list
				// count as zero. This runs directly in onCreate, before the posted rows are built.
				int intNoOfTicket = 0;
				List<TransactionSeatBean> transactionSeatList;
				for (Iterator<String>  showIdIter = showIdListInBasket.iterator(); showIdIter.hasNext();) {
					String showId = showIdIter.next();
					transactionSeatList = mpTransactionSeatList.get(showId);
					intNoOfTicket+= (transactionSeatList != null)?transactionSeatList.size():0;
				}
				
				// The preview dialog is dismissed here too; an exception from that dismiss is only
				// logged, so the success logging below still runs.
				if (previewDialog != null) {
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

				// Submits the ticket count and logs an evttransuccess section item once the
				// confirmed transaction's screen is set up.
				rat.submitEventTransactionLog(intNoOfTicket);					
				rat.getLogTool().logItem("section", "evttransuccess");
			}
			catch(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(this.getClass().getName(), "FinishTransactionDialog fail", ex);
				}
				
				// Only errors thrown directly in onCreate reach this catch; cancelling the error
				// finishes the activity.
				strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				
				dismissLoading();    				  
				 
				showError("", strMessage, 
						new OnCancelListener(){
							public void onCancel(DialogInterface arg0) {
								BasketActivity.this.finish();
							}
						}
					);
				
			}
				
		}			
	}

	/**
	 * Review dialog shown by the preview button: one row per basket show built from the show-id
	 * maps, then a charge block with the confirmation and card lines hidden. Confirm stops both
	 * timers and either opens the payment page for a non-member login or confirms at once and
	 * replaces this dialog with FinishTransactionDialog. Cancel only dismisses it and leaves the
	 * timers running.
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
				// With no transaction the dialog dismisses itself and reports an expired session;
				// otherwise every row is built synchronously inside this try.
				if (currentTranUtil != null) {
					svMain = (ScrollView) findViewById(R.id.svMain);
					llMain = (LinearLayout) findViewById(R.id.llMain);
					btnConfirm = (LinearLayout) findViewById(R.id.confirm);
					
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_transaction), null);
							
							// Both the screen countdown and rat's UTSV timer stop before any
							// network work; on the non-member path, onActivityResult restarts them
							// for any result other than 101.
							stopTimer();
							rat.stopUTSVTimer();
							
							if (currentTranUtil != null) {
								// Non-member logins pay on a web page: the payment URL is fetched,
								// SettingWebActivity opens under request code 100, and
								// onActivityResult confirms on result 101. Member logins confirm
								// here directly.
								if (currentTranUtil.isNonMemberLogin()) {
									MapIOThread t = new MapIOThread(new HashMap()) {
										@Override
										public Map kickOff(Map input)
												throws Throwable {
											try {
												// Fetched inside the MapIOThread; the activity is
												// started from a runnable posted to _Handler.
												final String strPaymentURL = currentTranUtil.getPaymentUrl();
												
												_Handler.post(new Runnable() {
													public void run() {
														if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "getPaymentUrl: " + strPaymentURL);
														
														// Passes the URL and a NOIMEIPARAMETER flag as
														// string extras for SettingWebActivity.
														Intent intent = new Intent(_self, SettingWebActivity.class);
														intent.putExtra("URL", strPaymentURL);
														intent.putExtra("NOIMEIPARAMETER", "true");
														dismissLoading();
														
														// The dialog closes before the page opens; the page
														// is started from BasketActivity.this, so the result
														// arrives in the activity's onActivityResult.
														PreviewTransactionDialog.this.dismiss();
														// Start activity to allow payment
														BasketActivity.this.startActivityForResult(intent, RESULTLISTENER_CONFIRMDIALOG);
													}
												});
											} catch (ExcryptException e) {
												// The failure catches here mirror the ones in
												// onActivityResult: each one logs, shows its
												// message, and on cancel dismisses loading, logs out
												// and finishes.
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
												
												// The same seven session codes and the 89999 card
												// code as in onActivityResult choose the message;
												// other codes get the general failure text.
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
												// This catch logs the section item tranfail, while
												// the other catches log evttranfail.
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
														if (ex instanceof HttpHostConnectException) {
															strMessage = getResources().getString(R.string.error_server_maintain);
														}
														else
															if (ex instanceof SocketException) {
																strMessage = getResources().getString(R.string.error_network_timeout);
															}
															else {
																strMessage = getResources().getString(R.string.error_transationfail);
															}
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
									// Member path: confirmTransaction runs in the thread, and on
									// success the finish dialog replaces this one.
									MapIOThread t = new MapIOThread(new HashMap()) {
										@Override
										public Map kickOff(Map input)
												throws Throwable {
											try {
												// The finish dialog is posted only after this call
												// returns; any exception falls to the catches below.
												currentTranUtil.confirmTransaction();
												_Handler.post(new Runnable() {
													public void run() {
														FinishTransactionDialog finishTransactionDialog = new FinishTransactionDialog(_self);
														finishDialog = finishTransactionDialog;
														finishTransactionDialog.getWindow();
														finishTransactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
														// Loading is dismissed and the finish dialog shown
														// before this dialog closes;
														// FinishTransactionDialog.onCreate also calls
														// dismiss on previewDialog.
														dismissLoading();
														finishTransactionDialog.show();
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
														if (ex instanceof HttpHostConnectException) {
															strMessage = getResources().getString(R.string.error_server_maintain);
														}
														else
															if (ex instanceof SocketException) {
																strMessage = getResources().getString(R.string.error_network_timeout);
															}
															else {
																strMessage = getResources().getString(R.string.error_transationfail);
															}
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
					
					// Cancel only closes the dialog; the charges already computed stay on
					// currentTranUtil.
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							PreviewTransactionDialog.this.dismiss();
						}
					});
					
					progressBar = (ProgressBar) findViewById(R.id.loadingView);
					
					// Loop through each show and add to view for showing the details of concert
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							
					// Unlike FinishTransactionDialog, the rows are built synchronously here, so a
					// missing bean for a show id throws into the catch below, whose cancel logs
					// out and finishes.
					for (String showId : showIdListInBasket) {
						ShowBean showBean = mpShowBeanByShowId.get(showId);
						ShowGroupBean showGroupBean = mpShowGroupBeanByShowId.get(showId);
						ShowLocationBean showLocationBean = mpShowLocationBeanByShowId.get(showId);
						ShowEventBean showEventBean = mpShowEventBeanByShowId.get(showId);
						final VenueBean venueBean = mpVenueBeanByShowId.get(showId);
						VenueFacilityBean venueFacilityBean = mpVenueFacilityBeanByShowId.get(showId);
						List<TransactionSeatBean> showTransactionSeatBeanList = mpTransactionSeatList.get(showId);
						// Null-checked here, so a location with no seat nature counts as not free.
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
						
						// Printed with showSdf, so the time is in GMT+8:00.
						txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
						txtEventLocation.setText(rat.getCurrentLang().equals("zh_TW") ? venueBean.strName_tc
								: venueBean.strName_eng);
						txtEventHall.setText(rat.getCurrentLang().equals("zh_TW") ? venueFacilityBean.strName_tc
								: venueFacilityBean.strName_eng);

						List<String> seatDesList = new ArrayList<String>();
						List<String> ticketNameList = new ArrayList<String>();
						float ftTicketPrice = 0;
						
						List<String> ticketTypeList = new ArrayList<String>();
						final Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpSeatListByTicketType = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>(); 
						final Map<String, List<String>> mpTicketTypeListByPriceZone = new HashMap<String, List<String>>(); 
						final Map<String, Integer> mpNumOfTicketByPriceZoneTicketType = new HashMap<String, Integer>(); 
						
						// Same per-seat grouping as the basket row: seats by ticket type, types by
						// price zone, a count per zone_type key and distinct descriptions.
						List<String> priceZoneList = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneList(showId);
						for (String priceZoneId : priceZoneList) {
							List<String> seatSubIdList = rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(showId, priceZoneId);
							
							if (seatSubIdList != null) {
								if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "showId(" + showId + ") seat:" + seatSubIdList.size());
								
								for (String seatSubId : seatSubIdList) {
									TransactionSeatBean tsb = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBean(showId, priceZoneId, seatSubId);
									
									if (tsb != null) {
										List<UTSVTransactionUtil.TransactionSeatBean> stbList;
										if (mpSeatListByTicketType.get(tsb.strSeatTicketType) != null) {
											stbList = mpSeatListByTicketType.get(tsb.strSeatTicketType);
										}
										else {
											stbList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
										}
										stbList.add(tsb);
										
										mpSeatListByTicketType.put(tsb.strSeatTicketType, stbList);
										
										if (!ticketTypeList.contains(tsb.strSeatTicketType)) {
											ticketTypeList.add(tsb.strSeatTicketType);
										}
										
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

										if (rat.getCurrentLang().equals("zh_TW")) {
											if (!seatDesList.contains(tsb.strDetail_Desc_TC)) {
												seatDesList.add(tsb.strDetail_Desc_TC);
											}
										}
										else if (!seatDesList.contains(tsb.strDetail_Desc_ENG)) {
											seatDesList.add(tsb.strDetail_Desc_ENG);
										}

										
										// Same cache-first lookup; each seat adds its own unit
										// price to ftTicketPrice.
										if (mpTicketTypeBean.get(tsb.strSeatTicketType) != null) { // Get Ticket Type Name
											TicketTypeBean ticketTypeBean = mpTicketTypeBean.get(tsb.strSeatTicketType);
											
											if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType) != null) { // Get Ticket Type Price
												ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + tsb.strSeatTicketType);
												
												String strTemp = "";
									
												strTemp += rat.getCurrentLang().equals("zh_TW") ? ticketTypeBean.strName_tc
														: ticketTypeBean.strName_eng;
													
												strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";

												ftTicketPrice += spb.ftUnitPrice;
											}
											else {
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
											// Type-cache miss: the first bean with this id is
											// cached, then the same price lookup runs and the scan
											// stops.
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
							// Seats of this type, listed after the type's title.
							List<TransactionSeatBean> tempTransactionSeatBeanList = mpSeatListByTicketType.get(ticketType);
							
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
								
							// One seat line per bean with section, row and column.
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
						
						// Summary lines per zone and type, e.g. "A ($100.00) x2"; pairs without a
						// matching price produce no line.
						for (String priceZoneId : priceZoneList) {
							List<String> ticketTypeListOfPZ = mpTicketTypeListByPriceZone.get(priceZoneId);
							if (ticketTypeListOfPZ == null) continue;
							
							for (String ticketType : ticketTypeListOfPZ) {
								if (mpTicketTypeBean.get(ticketType) != null) { // Get Ticket Type Name
									TicketTypeBean ttb = mpTicketTypeBean.get(ticketType);
									
									if (mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType) != null) { // Get Ticket Type Price
										ShowPriceBean spb = mpShowPriceBean.get(showId + "_" + priceZoneId + "_" + ticketType);
										
										String strTemp = "";

										strTemp += rat.getCurrentLang().equals("zh_TW") ? ttb.strName_tc
												: ttb.strName_eng;							
											
										strTemp += " ($" + df.format(spb.ftUnitPrice) + ")";
										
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
						

						// The row total is prefixed with $ here.
						txtPriceAmount.setText("$" + df.format(ftTicketPrice));
						
						// Free seating shows the first seat description in place of the seat list.
						if (bnSeatNatureFree) {
							llShowSeatDetail.setVisibility(LinearLayout.GONE);
							txtShowSeatDesc.setText(seatDesList.get(0));
							llShowSeatDesc.setVisibility(LinearLayout.VISIBLE);
						}
						
						// Summary lines are joined with newlines, none before the first line.
						String strTicketType = "";
						for (String temp : ticketNameList) {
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
						
						// One detail block follows the rows, with the confirmation and card lines
						// set to GONE so they take no space.
						View detailView = layoutInflater.inflate(R.layout.eventtransaction_detail, null);

						LinearLayout llTransactionConfirmationNo = (LinearLayout) detailView.findViewById(R.id.llTransactionConfirmationNo);
						
						llTransactionConfirmationNo.setVisibility(LinearLayout.GONE);

						LinearLayout llTransactionCreditCard = (LinearLayout) detailView.findViewById(R.id.llTransactionCreditCard);
						
						llTransactionCreditCard.setVisibility(LinearLayout.GONE);
						
						TextView view = (TextView) detailView.findViewById(R.id.transactionCreditCard);

						TextView txtTotalOperationCharge = (TextView) detailView.findViewById(R.id.txtTotalOperationCharge);
						TextView txtTotalAmount = (TextView) detailView.findViewById(R.id.txtTotalAmount);
						
						String strTemp = "";

						// The operation charge is the delivery charge plus the ticket charge as
						// left by computeCharges, e.g. 10.00 and 15.00 show $25.00.
						strTemp = "$" + df.format(currentTranUtil.getDeliveryCharge() + currentTranUtil.getTicketCharge());
						txtTotalOperationCharge.setText(strTemp);

						// The total comes straight from getTotalCharge, not from adding up the row
						// totals.
						strTemp = "$" + df.format(currentTranUtil.getTotalCharge());
						txtTotalAmount.setText(strTemp);
						
						llMain.addView(detailView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));

					// The progress bar is swapped for the scroll view only after every row and the
					// detail block have been added.
					progressBar.setVisibility(LinearLayout.GONE);
					svMain.setVisibility(ScrollView.VISIBLE);
				}
				else { // No transaction in progress: report the expired session and log out
					// Dismisses before the error, so the message shows over the basket screen; its
					// cancel shows the logout message and then logs out and finishes in a posted
					// runnable.
					dismiss();
					strMessage = _self.getResources().getString(R.string.error_login_sessionexpired);
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);							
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
				// Cancelling this error logs out and finishes the activity, unlike the basket
				// row's error, which only finishes.
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "PreviewTransactionDialog fail", ex);
				strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else
					if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					}
					else
						if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(R.string.error_server_maintain);
						}
						else
							if (ex instanceof SocketException) {
								strMessage = getResources().getString(R.string.error_network_timeout);
							}
							else if (ex instanceof CLAPIException) {
								strMessage = getResources().getString(R.string.error_server_maintain);
								
								if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
							}
				
				dismissLoading();
				
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						rat.logoutUTSVTransaction();
						finish();
					}
				});
			}
			// The evtpreviewtran item is logged at the end of every onCreate, including the
			// no-transaction and failure paths.
			rat.getLogTool().logItem("section", "evtpreviewtran");
		}
	}

}
