/*
 * Lets the user pick specific seats for one show and price zone on a seat map shown in a WebView,
 * then either moves the picked seats into the basket or releases them before closing. onCreate
 * reads the ids from the intent and the seats already held for this show and price zone, and
 * initData then starts twelve data requests; each success callback sets one isCalled slot, and the
 * callback that completes the set runs processData. processData resolves the event, show, venue
 * and floor plan graphic and narrows the prices; loadSeatPlan then refetches the seat details, and
 * drawSeatPlan downloads the seat plan page, injects highlighting script into it and loads it.
 * Page script reports taps through addSeat, which edits ltTempSeatIdList within the held seat
 * count, while a countdown timer runs as long as the activity is visible. SeatPlanDialog lets the
 * user switch to another house of the show.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.HouseBean;
import com.evnevo.CityLine2.Beans.HouseBean.AreaBean;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.SeatBean;
import com.evnevo.CityLine2.Beans.SeatPriceZoneBean;
import com.evnevo.CityLine2.Beans.SeatStatusBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.ShowSeatDetailsBean;
import com.evnevo.CityLine2.Beans.ShowSeatStatusBean;
import com.evnevo.CityLine2.Beans.ShowSeatSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowSeatTemplateBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import com.evnevo.CityLine2.UTSVTransactionUtil.TransactionSeatBean;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.io.FileUtil;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Uses the inherited members rat, _Handler, _self, showLoading, showError, dismissLoading,
 * ticketingTimer and eventticketingTimeTask; none of them is declared here.
 */
public class EventSeatingPlanActivity extends _Abstract4TabActivity {

	/**
	 * Keys of the intent extras read in onCreate. HOUSEID picks the house drawn first, and
	 * SeatPlanDialog can later replace it.
	 */
	public static final String EXTRA_EVENTID = "EVENTID";
	public static final String EXTRA_SHOWID = "SHOWID";
	public static final String EXTRA_PRICEZONEID = "PRICEZONEID";
    public static final String EXTRA_HOUSEID = "HOUSEID";
    public static final String EXTRA_FROM = "FROM";

    public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");  
	/**
	 * Formats the show's date and time for the header in loadEventData.
	 */
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Always prints two decimals, so 12.5 becomes "12.50". The tick callback in startTimer
	 * declares its own local df, which hides this one there.
	 */
	public final DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Filled by the initData callbacks. processData later replaces showPriceList with only the
	 * prices of the current show and price zone, sorted highest first.
	 */
	BeanArrayList<ShowEventBean> showEventList;
	BeanArrayList<ShowGroupBean> showGroupList;
	BeanArrayList<ShowBean> showList;
	BeanArrayList<ShowPriceBean> showPriceList;
	/**
	 * Seats returned for the current show, house and price zone. loadSeatPlan replaces this list,
	 * so after a house switch it holds the new house's seats.
	 */
	BeanArrayList<SeatBean> seatBeanList;
	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;
	BeanArrayList<ShowLocationBean> showLocationList;
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	
	/**
	 * Picked out of the lists by processData and read by loadEventData, add2Basket and
	 * SeatPlanDialog.
	 */
	ShowEventBean showEventBean;
	ShowBean showBean;
	VenueBean venueBean;
	ShowGroupSupportInfoBean showGroupSupportInfoBean;
	ShowSeatTemplateBean showSeatTemplateBean;
	ShowSeatSupportInfoBean showSeatSupportInfoBean;
	ShowSeatStatusBean showSeatStatusBean;
	MiscellaneousBean miscBean;
	ShowSeatDetailsBean showSeatDetailsBean;
	
	/**
	 * Slot i belongs to request i in initData (0 misc through 11 seat status). isCalled[i] turns
	 * true once request i has delivered its data, and processData runs only when all twelve are
	 * true. Failure handlers never set a slot, so after any failed request processData does not
	 * run.
	 */
	private boolean[] isCalling = new boolean[12]; 
	private boolean[] isCalled = new boolean[12];
	
	/**
	 * Price zone beans keyed by their id, filled in processData from showSeatSupportInfoBean. A
	 * repeated id keeps the last bean.
	 */
	Map<String, SeatPriceZoneBean> mpPriceZoneId = new HashMap<String, SeatPriceZoneBean>(); 
	
	WebView wvSeatPlan;
	LinearLayout llCancel,llAdd2Basket;
	LinearLayout llPreviewSeatPlan;
	
	TextView txtPreviewSeatPlan;
	
	TextView txtEventName,txtEventLocation,txtEventShowDate,txtEventShowDateList;
	
	LinearLayout llTimer;
	TextView txtTimer;
	
	/**
	 * Ids of what is on screen. strCurrentHouseId changes when another house is confirmed in
	 * SeatPlanDialog; the others stay fixed for the life of the activity.
	 */
	String strCurrentEventId;
	String strCurrentShowId;
	String strCurrentHouseId;
	String strCurrentPriceZoneId;
	
	List<TransactionSeatBean> ltTempSeatBeanList = new ArrayList<TransactionSeatBean>();
	/**
	 * Ids of the seats currently picked on the map. It starts as the seats already held, addSeat
	 * adds and removes entries, and a house switch empties it.
	 */
	List<String> ltTempSeatIdList = new ArrayList<String>();
	List<TransactionSeatBean> ltOnBasketSeatBeanList = new ArrayList<TransactionSeatBean>();
	Map<String, TransactionSeatBean> mpOnBasketSeatBeanBySeatId = new HashMap<String, TransactionSeatBean>();
	
	String strFrom = "";
	
	/**
	 * Number of seats held when the screen opened. It caps how many seats addSeat accepts, and
	 * add2Basket needs exactly this many picks: with 3 held, the user must end with exactly 3
	 * picked.
	 */
	int intNoOfSeatSelected = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
        	strCurrentEventId = extras.getString(EXTRA_EVENTID);
        	strCurrentShowId = extras.getString(EXTRA_SHOWID);
        	strCurrentPriceZoneId = extras.getString(EXTRA_PRICEZONEID);
        	strCurrentHouseId = extras.getString(EXTRA_HOUSEID);
        	strFrom = extras.getString(EXTRA_FROM);
        	
        	if (ResourceTaker.ISDEBUG) {
        		Log.d(this.getClass().getName(), "strCurrentEventId: " + strCurrentEventId);
        		Log.d(this.getClass().getName(), "strCurrentShowId: " + strCurrentShowId);
        		Log.d(this.getClass().getName(), "strCurrentPrizeZoneId: " + strCurrentPriceZoneId);
        		Log.d(this.getClass().getName(), "strCurrentHouseId: " + strCurrentHouseId);
        	}
        }
        
        // The layout and the views are set up before any data is requested, so the callbacks and
        // posted runnables find the views in place.
        buildLayout();

        // Without a current transaction no data is requested. Only the timeout message is shown,
        // and cancelling it finishes the activity.
        if (rat.getCurrentUTSVTransactionUtil()!=null) {
        	// Temp seats held for this show and price zone
        	ltTempSeatBeanList = rat.getCurrentUTSVTransactionUtil().getTempTransactionSeatBeanList(strCurrentShowId, strCurrentPriceZoneId);
        	if (ltTempSeatBeanList != null) {
        		if (ResourceTaker.ISDEBUG)
        			Log.d(this.getClass().getName(), "ltTempSeatBeanList: " + ltTempSeatBeanList.size());
        		
        		// Every held seat starts out picked, so the generated hightlight script marks
        		// these seats as selected when the page loads.
        		for(TransactionSeatBean bean : ltTempSeatBeanList){
					ltTempSeatIdList.add(bean.strSeatId);
				}
        		
        		// When the held list is null the count stays 0; addSeat then refuses every new
        		// seat, because 0 > size is never true.
        		intNoOfSeatSelected = ltTempSeatBeanList.size();
        	}
        	
        	// Seats of this show already in the basket
        	ltOnBasketSeatBeanList = rat.getCurrentUTSVTransactionUtil().getShowTransactionSeatBean(strCurrentShowId);
        	
        	// Basket seats of this price zone, keyed by seat id
        	mpOnBasketSeatBeanBySeatId = rat.getCurrentUTSVTransactionUtil().getShowPriceZoneTransactionSeatBeanMap(strCurrentShowId, strCurrentPriceZoneId);
			
        	// Started only after the held seats are known, because the seat details request and
        	// addSeat both depend on the ids and the count set above.
        	initData();
        } else {
        	_Handler.post(new Runnable() {
    			public void run() {
    				String strMessage = getResources().getString(R.string.event_login_session_timeout);
    				
    				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						EventSeatingPlanActivity.this.finish();
    					}
    				});
    			}
    		});
        }
        
        rat.getLogTool().logItem("section", "evtselectseat");
    }
    
    /**
     * Inflates the layout, wires the buttons and sets up wvSeatPlan, including the ViewController
     * bridge that page script calls when a seat is tapped.
     */
    private void buildLayout() {
    	setContentView(R.layout.eventshowseatingplan);
        
        // Both the back button and the cancel button go through releaseTempSeatAndBack, so leaving
        // always tries to release the held seats before the activity finishes.
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				releaseTempSeatAndBack();
			}        	
        });
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				releaseTempSeatAndBack();
			}
        });
        
        findViewById(R.id.add2Basket).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rat.getLogTool().logItem("section", "evtaddbasket");
				add2Basket();
			}
        });
        findViewById(R.id.previewseatplan).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog receives the beans that processData found for the current show.
				SeatPlanDialog seatPlanDialog = new SeatPlanDialog(_self, showBean, showGroupSupportInfoBean, showSeatTemplateBean);
				
				Window window = seatPlanDialog.getWindow();
				// A window feature has to be requested before the dialog sets its content, and
				// that happens in the dialog's onCreate during show(), so this call must come
				// before show().
				seatPlanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
    	        seatPlanDialog.show();
			}
        });
        
		txtPreviewSeatPlan = (TextView)findViewById(R.id.txtPreviewSeatPlan);
		
		txtEventName = (TextView)findViewById(R.id.textEventName);
		txtEventLocation = (TextView)findViewById(R.id.textEventLocation);
		txtEventShowDate = (TextView)findViewById(R.id.textSchDate);
		txtEventShowDateList = (TextView)findViewById(R.id.textSchDateList);
		
		llTimer  = (LinearLayout)findViewById(R.id.linearLayoutTimer);
		txtTimer  = (TextView)findViewById(R.id.textTimer);

        wvSeatPlan = (WebView)findViewById(R.id.webViewSeatPlan);

        wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wvSeatPlan.setWebChromeClient(new WebChromeClient()  
	   	{  
	   	    // Every page alert is logged; only debug builds also show it as a native dialog.
	   	    public boolean onJsAlert(  
	   	    WebView view, String url, String message, final JsResult result)  
	   	    {  
	   	    	Log.d(getClass().getName(), "Data from webview"+ message);
	   	    if(ResourceTaker.ISDEBUG){
	   	    AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
	   	    alertBldr.setMessage(message);  
	   	    alertBldr.setTitle("Alert");  
	   	    alertBldr.show(); 
	   	    }
	   	    // Confirming the result lets the page script that is waiting on alert() carry on.
	   	    // Returning true tells the WebView that the alert is handled, so it shows no dialog of
	   	    // its own.
	   	    result.confirm();
	   	    return true;  
	   	  }  
        });
        // Needs to be on, because both the downloaded plan and the injected hightlight function
        // run as page script.
        wvSeatPlan.getSettings().setJavaScriptEnabled(true);
        wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wvSeatPlan.getSettings().setSupportZoom(true);
        wvSeatPlan.getSettings().setBuiltInZoomControls(true);
        // Makes the WebView honour the viewport width that drawSeatPlan writes into the page head.
        wvSeatPlan.getSettings().setUseWideViewPort(true);
	    // Page script reaches this object as ViewController. The WebView calls bridge methods on a
	    // thread of its own, not on the UI thread.
	    wvSeatPlan.addJavascriptInterface(new _AbstractViewController(this, wvSeatPlan) {
	    	boolean bnReloaded = false;
	    	
    		@android.webkit.JavascriptInterface
    		public boolean addSeat(String strSeatId, String strPriceZoneId) {
    			if (ResourceTaker.ISDEBUG)
    				Log.d(getClass().getName(), "addSeat: seatid: " + strSeatId + " /pricezoneid: " + strPriceZoneId);
    			
    			boolean bnReturn = true;
    			
    			// A seat from any other price zone is refused without a message.
    			if (strCurrentPriceZoneId.equals(strPriceZoneId)) {
    				// Seat already selected: deselect it
    				if (ltTempSeatIdList.contains(strSeatId)) {
    					ltTempSeatIdList.remove(strSeatId);
	    			} else {
	    				// With 2 seats held and [A] picked, tapping B adds it (2 > 1). Tapping C
	    				// after that is refused (2 > 2 is false) and shows the limit message, and
	    				// tapping A again removes it at the branch above.
	    				if (intNoOfSeatSelected > ltTempSeatIdList.size()) {
	    					ltTempSeatIdList.add(strSeatId);
		            		if (ResourceTaker.ISDEBUG) {
		            			Log.d(getClass().getName(), "ltTempSeatIdList size: " + ltTempSeatIdList.size());
		            		}
	    				} else {
		        			String strMessage = getResources().getString(R.string.event_transaction_ticketingallownoofticket);
		        			
		        			// The %%TICKET%% placeholder in the message is replaced by the held
		        			// count.
		        			strMessage = strMessage.replace("%%TICKET%%",String.valueOf(intNoOfSeatSelected));
		        			
		        			showError("", strMessage, null);
		        			
		        			bnReturn = false;
	    				}
	    			}
        		} else {
        			bnReturn = false;
        		}
    			
    			return bnReturn;
    		}
        	
    	}, "ViewController");
	}

	/**
	 * Init Data
	 */
    private boolean initData() {
		//Give some hint
    	showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
    	
		// Misc
    	isCalling[0] = rat.getEventMiscTaker().getData(
        		new BasicCallBack<MiscellaneousBean>() {
			// Every success callback stores its result, marks its slot and then checks all twelve
			// slots. Only the callback that completes the set calls processData, whichever request
			// happens to finish last.
			public void recivedData(MiscellaneousBean data) {
				miscBean = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"MiscItem got");
				
	    		isCalling[0] = false;
	    		isCalled[0] = true;
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			// Every failure handler maps the exception type to a message, closes the loading
			// dialog and shows an error. Cancelling that error releases the held seats and closes
			// the screen.
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"MiscItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				// The order of the tests matters. HttpHostConnectException is a SocketException
				// through ConnectException, so it must be tested first to get the maintenance
				// message. SocketTimeoutException is not a SocketException, which is why it has a
				// test of its own.
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					// Debug builds show the raw message of the API exception in place of the
					// generic maintenance text.
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	

    	isCalling[1] = rat.getEventShowGroupTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowGroupBean>>() {
			// Slot 1: show groups, which processData matches to the chosen event.
			public void recivedData(BeanArrayList<ShowGroupBean> data) {
				showGroupList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowGroupItem got");
	    		isCalling[1] = false;
	    		isCalled[1] = true;
	    		Date now = new Date();
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();		
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowGroupItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
								
				// As with the other requests, a show-group failure releases the held seats and
				// closes the screen.
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});

    	isCalling[2] = rat.getEventTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowEventBean>>() {
			// Slot 2: events; processData finds the current event by strCurrentEventId.
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				showEventList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowEventItem got size: " + showEventList.size());
		    	isCalling[2] = false;
	    		isCalled[2] = true;		
    			Date now = new Date();
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();		
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowEventItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	
		// Show
    	isCalling[3] = rat.getEventShowTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowBean>>() {
			// Slot 3: shows; processData picks the show whose id is strCurrentShowId.
			public void recivedData(BeanArrayList<ShowBean> data) {
				showList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowBean list got");
	    		isCalling[3] = false;
	    		isCalled[3] = true;	
	    		Date now = new Date();
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowEventItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});

    	
		// ShowPrice
    	isCalling[4] = rat.getEventShowPriceTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowPriceBean>>() {
			// Slot 4: prices for all shows, narrowed in processData to the current show and price
			// zone.
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				showPriceList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowPriceBean got");
	    		isCalling[4] = false;
	    		isCalled[4] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowPriceBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
		
		// Show Location
    	isCalling[5] = rat.getEventShowLocationTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowLocationBean>>() {
			// Slot 5: show locations. The list is stored here, but processData does not read it.
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				showLocationList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowLocationBean got size: " + showLocationList.size());
	    		isCalling[5] = false;
	    		isCalled[5] = true;	
	    		Date now = new Date();
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowLocationBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
		
		// Show Access Schedule List
    	isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>() {
			// Slot 6: access schedules. Only the list size is logged.
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				showAcsScheduleList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowAcsScheduleBean got: " + showAcsScheduleList.size());
	    		isCalling[6] = false;
	    		isCalled[6] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowAcsScheduleBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
		
		// Show group Support Info
    	isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(
        		new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>() {
			// Slot 7: group support infos. processData takes the seat plan graphic from them, and
			// that graphic is the floor image in SeatPlanDialog.
			public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> data) {
				showGroupSupportInfoList = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowGroupSupportInfoBean got: " + showGroupSupportInfoList.size());
	    		isCalling[7] = false;
	    		isCalled[7] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowGroupSupportInfoBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
		
    	// Seat Template
    	isCalling[8] = rat.getEventShowSeatTemplateTaker().getData(strCurrentShowId, new BasicCallBack<ShowSeatTemplateBean>() {
			// Slot 8: seat template for this show. Its house list sets the label of the preview
			// text and the houses that SeatPlanDialog draws.
			public void recivedData(ShowSeatTemplateBean data) {
				showSeatTemplateBean = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatTemplateBean got");
	    		isCalling[8] = false;
	    		isCalled[8] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatTemplateBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	
    	// getEventShowSeatSupportInfoTaker
    	isCalling[9] = rat.getEventShowSeatSupportInfoTaker().getData(strCurrentShowId, new BasicCallBack<ShowSeatSupportInfoBean>() {
			// Slot 9: seat support info for this show, whose price zones fill mpPriceZoneId.
			public void recivedData(ShowSeatSupportInfoBean data) {
				showSeatSupportInfoBean = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatSupportInfoBean got");
	    		isCalling[9] = false;
	    		isCalled[9] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatSupportInfoBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	
    	// getEventShowSeatDetailTaker
    	isCalling[10] = rat.getEventShowSeatDetailTaker().getData(strCurrentShowId, strCurrentHouseId, strCurrentPriceZoneId, new BasicCallBack<ShowSeatDetailsBean>() {
			// Slot 10: seat details for the current show, house and price zone. loadSeatPlan
			// fetches them again and stores them over this result.
			public void recivedData(ShowSeatDetailsBean data) {
				showSeatDetailsBean = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatDetailsBean got");
	    		isCalling[10] = false;
	    		isCalled[10] = true;	
	    		if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatDetailsBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
    					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	
    	// getEventShowSeatStatusTaker
    	isCalling[11] = rat.getEventShowSeatStatusTaker().getData(strCurrentShowId, strCurrentHouseId, new BasicCallBack<ShowSeatStatusBean>() {
			// Slot 11: seat status for the show and house. add2Basket reads block type ids from it
			// for each picked seat.
			public void recivedData(ShowSeatStatusBean data) {
				showSeatStatusBean = data;
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatStatusBean got");
				
	    		isCalling[11] = false;
	    		isCalled[11] = true;	
	    		if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] &&
	    			isCalled[4] && isCalled[5] && isCalled[6] && isCalled[7] &&
	    			isCalled[8] && isCalled[9] && isCalled[10] && isCalled[11])
	    			processData();
			}

			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(),"ShowSeatStatusBean fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						strMessage = ((CLAPIException)ex).getMessage();
					}
				}
				
				dismissLoading();
				
				showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						releaseTempSeatAndBack();
    					}
				});
			}
		});
    	// Returns true at once; the results arrive later through the callbacks above.
    	return true;
    }
    
	/**
	 * Picks the current event, show, venue and seat plan graphics from the loaded data,
	 * filters the prices of the current price zone and loads the seat plan.
	 */
    private void processData(){
    	if (ResourceTaker.ISDEBUG)
    		Log.d(this.getClass().getName(), "processData..");
    	
    	// Everything below runs as one posted runnable on _Handler, including the calls that start
    	// loading the event header and the seat plan.
    	_Handler.post(new Runnable() {
    		public void run() {
    			// DismissLoading is at the last.
            	showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
            	
            	// With more than one house the label invites the user to select a plan. With one
            	// house, or with no template or house list, it offers a preview.
            	if (showSeatTemplateBean != null) {
            		if (showSeatTemplateBean.houseList != null && showSeatTemplateBean.houseList.size() > 1) {
            			txtPreviewSeatPlan.setText(R.string.event_select_seatplan);
            		} else {
            			txtPreviewSeatPlan.setText(R.string.event_preview_seatplan);
            		}
            	} else {
            		txtPreviewSeatPlan.setText(R.string.event_preview_seatplan);
            	}
            	
            	if (showSeatSupportInfoBean != null) {
            		for(SeatPriceZoneBean bean : showSeatSupportInfoBean.priceZoneList){
            			mpPriceZoneId.put(bean.strId, bean);
            		}
            	}
            	
    			// To get the event with specific id
				for (ShowEventBean eventbean : showEventList) {
    				// The chain is event by id, then its groups (matched on the event's OId, not
    				// its id), then the show with strCurrentShowId inside those groups, and from
    				// that show its venue and its seat plan graphic.
    				if (eventbean.strId.equals(strCurrentEventId)) {
        				showEventBean = eventbean;
        				
        				for(ShowGroupBean showgroupbean : showGroupList){
        					if(showgroupbean.strShowEventOId.equals(showEventBean.strOId)){
        						String strshowgroupid = showgroupbean.strId;
        						
        	    		    	for(ShowBean showbean : showList){
        	    		    		if(showbean.strShowGroupId.equals(strshowgroupid)){
	        	    		    		if (showbean.strId.equals(strCurrentShowId)) {
	            	    		    		showBean = showbean;
	            	    		    		
	    						    		// The venue is matched by OId against the show's venue
	    						    		// id, and the first match wins. If none matches,
	    						    		// venueBean stays as it was.
	    						    		for (VenueBean venuebean : miscBean.venueList) {
	            	    		    			if (venuebean.strOId.equals(showbean.strVenueId)) {
	            	    		    				venueBean = venuebean;
	            	    		    				break;
	            	    		    			}
	            	    		    		}
	    						    		
	    						    		for (ShowGroupSupportInfoBean showgroupsupportinfobean : showGroupSupportInfoList) {
	    						    			// Only "SEATPLAN_GRAPHICS" with FileContent != null is used
	    						    			if (showBean.strShowGroupId.equals(showgroupsupportinfobean.strShowGroupId) && 
	    						    				showgroupsupportinfobean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS") &&
	    						    				showgroupsupportinfobean.strFileContent != null) {
	    						    				showGroupSupportInfoBean = showgroupsupportinfobean;
	    						    				break;
	    						    			}
	    						    		}
	    						    		
	    								}
	        	    		    	}
        	    		    	}
        					}
        				}
        			}
    			}
				
				// Get the Price Available
				BeanArrayList<ShowPriceBean> showpricebeanlist = new BeanArrayList<ShowPriceBean>();

				// Only prices of the current show and the current price zone are kept.
				for (ShowPriceBean showpricebean : showPriceList) {
					if (showpricebean.strShowId.equals(strCurrentShowId)) {
						if (showpricebean.strPriceZoneId.equals(strCurrentPriceZoneId)) {
							showpricebeanlist.add(showpricebean);
						}
					}
				}
				
				// The comparator sorts from cheap to dear, and reversing it puts the dearest
				// first: prices 100, 300, 200 become 300, 200, 100. add2Basket takes element 0, so
				// its default ticket type comes from the highest price.
				showpricebeanlist.sort(Collections.reverseOrder(new ShowPriceComparator()));
				
				showPriceList = showpricebeanlist;
				
				// seatBeanList is taken from the initial details here; loadSeatPlan replaces it
				// with its own fetch.
				seatBeanList = showSeatDetailsBean.seatList;
				
    			// loadEventData posts its own runnable to fill the header. loadSeatPlan fetches
    			// the seat details again and then draws the page, and that is where the loading
    			// dialog shown above is closed.
    			loadEventData();
    			loadSeatPlan(strCurrentPriceZoneId);
    		}
    	});
    }
    
	/**
	 * Orders prices ascending by unit price; equal prices compare as 0.
	 */
	protected class ShowPriceComparator implements Comparator<ShowPriceBean> {
		@Override
		public int compare(ShowPriceBean lhs, ShowPriceBean rhs)
		{
			return lhs.ftUnitPrice > rhs.ftUnitPrice ? 1 : (lhs.ftUnitPrice < rhs.ftUnitPrice ) ? -1 : 0;
		}
	}
	
	/**
	 * Orders seats ascending by their X position; equal positions compare as 0.
	 */
	protected class ShowSeatXPositionComparator implements Comparator<SeatBean> {
		@Override
		public int compare(SeatBean lhs, SeatBean rhs)
		{
			return lhs.intPointX > rhs.intPointX ? 1 : (lhs.intPointX < rhs.intPointX ) ? -1 : 0;
		}
	}
	
	/**
	 * Needs showEventBean, showBean and venueBean as set by processData. Chinese names are used
	 * when the current language is "zh_TW"; every other language gets the English names.
	 */
	private void loadEventData() {
		_Handler.post(new Runnable() {
			public void run() {
				txtEventName.setText(rat.getCurrentLang().equals("zh_TW") ? showEventBean.strName_tc : showEventBean.strName_eng);
				txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
				txtEventLocation.setText(rat.getCurrentLang().equals("zh_TW") ? venueBean.strName_tc : venueBean.strName_eng);
			}
		});
	}
	
	/**
	 * The request itself always uses the field strCurrentPriceZoneId, and the parameter only
	 * drives the drawing and the check; every caller passes strCurrentPriceZoneId. Because it
	 * reads strCurrentHouseId at call time, a house switch refetches the new house's seats.
	 */
	private void loadSeatPlan(final String strPriceZoneId) {
    	rat.getEventShowSeatDetailTaker().getData(strCurrentShowId, strCurrentHouseId, strCurrentPriceZoneId, new BasicCallBack<ShowSeatDetailsBean>() {
			public void recivedData(ShowSeatDetailsBean data) {
				showSeatDetailsBean = data;
				// Replacing the list here means add2Basket matches the picks against the seats of
				// the house that is now shown.
				seatBeanList = showSeatDetailsBean.seatList;
				
				_Handler.post(new Runnable() {
					public void run() {
						// drawSeatPlan posts its own runnable, so the price zone check below runs
						// before the page is built.
						drawSeatPlan(strPriceZoneId);
						
						boolean bnFoundPriceZone = false;
						
						// Looks for at least one seat of the requested price zone in this house.
						for(SeatBean bean : seatBeanList) {
							if (bean.strPriceZoneId.equals(strPriceZoneId)) {
								bnFoundPriceZone = true;
								break;
							}
						}
						
						// Finding none only shows a message; the screen stays open, so the user
						// can pick another house from the dialog.
						if (!bnFoundPriceZone) {
							String strMessage = getResources().getString(R.string.event_nopricezoneinhouse);
							showError("", strMessage, null);
						}
					}
				});
			}
			
			// A failed seat detail fetch closes the loading dialog and shows a retry message;
			// cancelling it releases the held seats and closes the screen.
			public void onFail(Exception ex) {
				_Handler.post(new Runnable() {
					public void run() {
						dismissLoading();
						
						String strMessage = getResources().getString(R.string.event_failtoloadseatplan_tryagain);
						
						showError("", strMessage, new OnCancelListener() {
	    					public void onCancel(DialogInterface dialog) {
	    						releaseTempSeatAndBack();
	    					}
    					});
					}
				});
			}
    	});
	}
	
	/**
	 * The page is built on a MapIOThread because the plan HTML is downloaded over the network. The
	 * WebView is then loaded through _Handler.
	 */
	private void drawSeatPlan(final String strPriceZoneId) {
    	_Handler.post(new Runnable() {
			public void run() {
				if (showSeatDetailsBean != null) {
					if (ResourceTaker.ISDEBUG) 
						Log.d(this.getClass().getName(), "showSeatDetailsBean.seatList: " + seatBeanList.size());
					
					// kickOff runs on the thread started by t.start() below. It stores the
					// finished HTML in the map under "html" and returns that map.
					MapIOThread t = new MapIOThread(new HashMap()) {
						public Map kickOff(final Map input) throws Throwable {
							// Getting on Basket Seat Id
							List<TransactionSeatBean> onBasketSeatList = new ArrayList<TransactionSeatBean>();
							List<String> onBasketSeatIdList = new ArrayList<String>();
							
							// The basket seat ids are read fresh from the transaction on each
							// draw, so seats added to the basket earlier are marked as booked.
							if (rat.getCurrentUTSVTransactionUtil() != null)
								onBasketSeatList = rat.getCurrentUTSVTransactionUtil().getShowTransactionSeatBean(strCurrentShowId);
							
							if (onBasketSeatList != null && onBasketSeatList.size() > 0) {
								for(TransactionSeatBean tsb : onBasketSeatList){
									onBasketSeatIdList.add(tsb.strSeatId);
								}
							}

							// The seat width and height arrive as strings and must parse as
							// decimal integers.
							int intSeatWidth = Integer.parseInt(showSeatDetailsBean.strSeatWidth);
							int intSeatHeight = Integer.parseInt(showSeatDetailsBean.strSeatHeight);
							
							List<String> ltRow = new ArrayList<String>();
							Map<String, List<SeatBean>> mpRowSeatList = new HashMap<String, List<SeatBean>>();
							// -1 means that no seat has been seen yet; the first seat sets both
							// bounds to its X position, and later seats only widen them.
							int intAllRowMinX = -1; // Minimum X position of all seats
							int intAllRowMaxX = -1; // Maximum X position of all seats

							for(SeatBean bean : seatBeanList) {
								String strRow = bean.strRow;
								
								if (intAllRowMinX == -1) {
									intAllRowMinX = bean.intPointX;
									intAllRowMaxX = bean.intPointX;
								} else {
									if (intAllRowMinX > bean.intPointX) {
										intAllRowMinX = bean.intPointX;
									}
									
									if (intAllRowMaxX < bean.intPointX) {
										intAllRowMaxX = bean.intPointX;
									}
								}
								
								// Each row name is recorded once, and seats are grouped into
								// mpRowSeatList by row. The row list is sorted in plain string
								// order, so row "10" comes before row "9".
								if (!ltRow.contains(strRow)) {
									ltRow.add(strRow);
								}
								
								if (mpRowSeatList.get(strRow) == null) {
									List<SeatBean> seatList = new ArrayList<SeatBean>();
									seatList.add(bean);
									mpRowSeatList.put(strRow, seatList);
								} else {
									List<SeatBean> seatList = mpRowSeatList.get(strRow);
									seatList.add(bean);
									mpRowSeatList.put(strRow, seatList);
								}
								
								// Sort by Row
								Collections.sort(ltRow);						
							}
							
							// The page width is the rightmost seat X plus one seat width plus a
							// margin of 30. With X up to 970 and a seat width of 20, it is 1020.
							int intMaxWidth = intAllRowMaxX + intSeatWidth + 30;
							
							// setInitialScale takes a percentage, so the plan fits the screen
							// width. A 720 pixel screen and a width of 1020 give 72000 / 1020 = 70
							// after integer division.
							final int intScale = (rat.getScreenWidth() * 100) / intMaxWidth;
							
							
							// A blocking download of the server-rendered plan, which is the reason
							// this runs off the UI thread.
							String strHTML2 = NetUtil.getResult(showSeatDetailsBean.strSeatPlanUrl, ResourceTaker.HTTP_TIMEOUT);
									
							/**==========Script to generate the server Side Html==================**/
										String strHTMLHead = "<HEAD>";
										// The viewport is set to the computed plan width, which
										// matches the scale used below.
										strHTMLHead += "<meta name=\"viewport\" content=\"width=" + intMaxWidth + ";\"/>";
										strHTMLHead += "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script>";
										strHTMLHead += "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/eventseatplan.js") + "</script>";
										strHTMLHead += "<script language=\"JavaScript\" type=\"text/javascript\">";
										// hightlight is called by the body onload after init, so
										// it runs once the plan elements exist.
										strHTMLHead += " function hightlight() {";
										// For each picked seat, the script hides its HoldSeat
										// marker and shows its Seat element.
										for(String strTempSeatId : ltTempSeatIdList){
											String strSeatIdScript = escapeScript(strTempSeatId);
											String strTempScript = "";
											strTempScript += "var seatHold=document.getElementById(\"HoldSeat"+strSeatIdScript+"\");";
											strTempScript += "if (seatHold) { ";
											// If the style already mentions display, only an exact
											// "display:block;" is swapped for none. Otherwise
											// "display:none;" is put in front of the existing
											// style.
											strTempScript += "var style = seatHold.getAttribute(\"style\"); if (style.indexOf(\"display\")>=0) {style=style.replace(\"display:block;\", \"display:none;\"); } else { style=\"display:none;\"+style;}";
											strTempScript += " seatHold.setAttribute(\"style\", style);";
											strTempScript += "} ";
											strTempScript += "var seat=document.getElementById('Seat"+strSeatIdScript+"');";
											strTempScript += "if (seat) { ";
											strTempScript += "var style = seat.getAttribute(\"style\"); if (style.indexOf(\"display\")>=0) {style=style.replace(\"display:none;\", \"display:block;\"); } else { style=\"display:block;\"+style;}";
											strTempScript +=" seat.setAttribute(\"style\", style);";
											// The "selected" class is added only when it is
											// missing, so a seat does not get it twice.
											strTempScript +="var className = seat.className; if (className.indexOf(\"selected\")<0) { className = className + \" selected\" ; seat.className=className; } else {} ";
											strTempScript += "} ";
											
											strHTMLHead += strTempScript;
										}
										
										// Basket seats show their HoldSeat marker with the text
										// "B". This loop runs after the one above, so for an id in
										// both lists the marker ends up visible.
										for(String strTempSeatId : onBasketSeatIdList){
											String strSeatIdScript = escapeScript(strTempSeatId);
											String strTempScript = "";
											strTempScript += "var seat=document.getElementById('HoldSeat"+strSeatIdScript+"');";
											strTempScript += "if (seat) { ";
											strTempScript += "var style = seat.getAttribute(\"style\"); if (style.indexOf(\"display\")>=0) {style=style.replace(\"display:none;\", \"display:block;\"); } else { style=\"display:block;\"+style;}";
											strTempScript +=" seat.setAttribute(\"style\", style);";
											strTempScript +=" seat.innerHTML = \"B\" ; ";
											strTempScript += "} ";
											
											strHTMLHead += strTempScript;
										}
										
										strHTMLHead += " }";
										strHTMLHead += "</script>";
										// String.replace swaps every occurrence, but only of the
										// exact uppercase tags. A page whose head or body tag is
										// written in lowercase gets no script and no onload call.
										strHTML2=  strHTML2.replace("<HEAD>", strHTMLHead);
										strHTML2=  strHTML2.replace("<BODY>", "<BODY onload=\"init(); hightlight()\" >");
									
									// Debug builds write the final page to a temporary file; any
									// failure there is ignored.
									if (ResourceTaker.ISDEBUG) {
										try {
											File temp = File.createTempFile("EVENT_SEATPLAN_" + strCurrentShowId + "_" + strCurrentHouseId + "_" + strCurrentPriceZoneId+"_", ".html");
											FileUtil.writeString(temp, strHTML2);
										} catch(Exception ex){}
									}
							final String strSeatPlanHtml = strHTML2;
					        input.put("html", strSeatPlanHtml);
					        
					        _Handler.post(new Runnable() {
								public void run() {
									wvSeatPlan.setInitialScale(intScale);	// a WebView takes calls on the UI thread only
									// The base URL differs per show and house and gives the page a
									// location that its relative resources resolve against.
									wvSeatPlan.loadDataWithBaseURL("http://app.example/android/sp_" + strCurrentShowId + "_" + strCurrentHouseId + ".html", strSeatPlanHtml, "text/html", "ISO8859-1", null);
									
									// The loading dialog opened in processData closes here, after
									// the page load has started.
									dismissLoading();
								}
							});
					     
					        return input;
						}
					};
					
					t.start();
				}
			}
		});
    }

    
	/**
	 * Builds a new timer and task every time; the task gets a timeout of 600000 ms, which is 10
	 * minutes.
	 */
	public void startTimer() {
		if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"start Timer.");
		
		ticketingTimer = new java.util.Timer();
		long temp_timeout = 600000L;
		
		eventticketingTimeTask = new EventTicketingTimerTask(rat, _Handler, temp_timeout, new _InterfaceEventTicketingTimer(){
    		public void tick(long lngRemain){
    			// Non-positive time shows 00:00. 125000 ms gives 125 s, which is 2 minutes and 5
    			// seconds, shown as "02:05".
    			long minutes = (lngRemain>0)?lngRemain/1000/60:0;
    			long secound = (lngRemain>0)?(lngRemain/1000)%60:0;
    			DecimalFormat df = new DecimalFormat("00");
        		String remain = df.format(minutes)+":"+df.format(secound);
        		txtTimer.setText(remain);
    		}
    		// When time runs out, the timer stops and the transaction is logged out. The message
    		// that follows closes the activity when cancelled.
    		public void timerEnd(){
    			if(ResourceTaker.ISDEBUG)
    				Log.d(getClass().getName(),"timerEnd");
    			stopTimer();
    			rat.logoutUTSVTransaction();

    			String strMessage = getResources().getString(R.string.event_login_session_timeout);
				
    			showError("", strMessage, new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
    		}
    	});
		
		// The first run is immediate, and later runs follow every 1000 ms at a fixed rate.
		ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
	}
	
	
	/**
	 * Both references are set to null, so onResume starts a new timer. A second call in a row does
	 * nothing.
	 */
	public void stopTimer() {
		if(ticketingTimer!=null){
			ticketingTimer.cancel();
			ticketingTimer = null;
		}
		if(eventticketingTimeTask!=null){
			eventticketingTimeTask.cancel();
			eventticketingTimeTask = null;
		}
	}
	
    @Override
    public void onDestroy() {
    	if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"onDestroy");
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"onPause");
		super.onPause();
    }
    
    @Override
    public void onStop() {
    	if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"onStop");
    	// The timer stops whenever the activity is no longer visible, and onResume builds a new
    	// one when it comes back.
    	stopTimer();
    	super.onStop();
    }
    
    @Override
    protected void onStart(){
    	if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"onStart");
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	if(ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"onResume");
    	// Start timer
    	if (rat.getCurrentUTSVTransactionUtil() != null) {
    		// Starts a timer only when none is running, so a resume without a stop in between
    		// keeps the current countdown.
    		if (ticketingTimer == null)
    			startTimer();
		} else {
			String strMessage = getResources().getString(R.string.event_login_session_timeout);
			
			// With no transaction, cancelling the message clears the rat flag and closes the
			// screen.
			showError("", strMessage, new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					rat.bnUTSVLoginForLogoutWarning = false;
					
					finish();
				}
			});
		}
    	
		super.onResume();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(),"on KeyBack");
        // Back releases the held seats. Requiring repeat count 0 means a held-down key triggers
        // this only once. That event is consumed here, so the release decides when the screen
        // closes.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	// Need to release the holding seats
        	releaseTempSeatAndBack();
        	return true;
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Goes ahead only with a transaction and exactly intNoOfSeatSelected picks. With 3 held, 3
	 * picks go ahead, 2 picks hit the "less than" branch and 0 picks ask for a seat.
	 */
	private void add2Basket() {
    	if (rat.getCurrentUTSVTransactionUtil() != null 
    			&& (ltTempSeatIdList != null && ltTempSeatIdList.size()>0)
    			&& intNoOfSeatSelected == ltTempSeatIdList.size()) {
			
        	showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
        	
    		_Handler.post(new Runnable() {
    			public void run() {
					MapIOThread t = new MapIOThread(new HashMap()) {
						public Map kickOff(final Map input) throws Throwable {
							// The transaction is checked again on the worker thread, because it
							// can be gone by the time the thread runs; in that case nothing is
							// confirmed and no dialog appears.
							if (rat.getCurrentUTSVTransactionUtil() != null) {
			        			UTSVTransactionUtil tranUtil = rat.getCurrentUTSVTransactionUtil();
					        	
					        	List<SeatBean> finalizedSeatBeanList = new ArrayList<SeatBean>();
					        	List<String> finalizedSeatIdList = new ArrayList<String>();
					        	List<String> blockIdList = new ArrayList<String>();
				    			
					        	// Picks are kept in the order of seatBeanList, and a picked id
					        	// with no matching seat in the current list is dropped.
					        	for(SeatBean seatBean : seatBeanList) {
					        		for(String strSeatId : ltTempSeatIdList){
					        			if (strSeatId.equals(seatBean.strId)) {
					        				finalizedSeatBeanList.add(seatBean);
					        				finalizedSeatIdList.add(strSeatId);
					        				
					        				// Every status entry with that seat id adds its block
					        				// type, so a seat with no entry adds none. The block
					        				// list can therefore differ in length from the seat id
					        				// list.
					        				for(SeatStatusBean bean : showSeatStatusBean.seatStatusList){
					        					if (bean.strSeatId.equals(strSeatId)) {
					        						blockIdList.add(bean.strBlockTypeId);
					        					}
					        				}
					        			}
					        		}
			        			}
			
					        	// Element 0 is the highest price because of the reverse sort in
					        	// processData; its ticket type and price are sent for every seat.
					        	ShowPriceBean defualtShowPriceBean = showPriceList.get(0);
					        	String defualtTicketTypeId = defualtShowPriceBean.strTicketTypeId;
					        	// The float unit price is widened to double for the confirm call.
					        	Double defualtPriceAmount = Float.valueOf(defualtShowPriceBean.ftUnitPrice).doubleValue();
					        	
					        	if (ResourceTaker.ISDEBUG)
					        		Log.d(getClass().getName(), "finalizedSeatBeanList: " + finalizedSeatBeanList.size());
					        	
			        			try {
									tranUtil.confirmTempTransactionSeatBeanList(showBean, strCurrentPriceZoneId, finalizedSeatIdList, blockIdList, defualtTicketTypeId, defualtPriceAmount);
				        			
				    				// The result dialog is built on _Handler and cannot be
				    				// cancelled, so the user has to choose between the basket and
				    				// other events.
				    				_Handler.post(new Runnable() {
				    					public void run() {
				    				    	AlertDialog.Builder builder = new AlertDialog.Builder(EventSeatingPlanActivity.this);
				    				    	builder.setCancelable(false);
				    		    	    	builder.setMessage(R.string.event_add_to_basket_success);
				    				    	builder.setPositiveButton(R.string.event_goto_basket, new DialogInterface.OnClickListener() {
				    							public void onClick(DialogInterface dialog, int which) {
				    								Intent intent = new Intent(_self, BasketActivity.class);
				    								startActivity(intent);
				    								finish();
				    							}
				    				    	});
				    				    	builder.setNegativeButton(R.string.event_goto_otherevent, new DialogInterface.OnClickListener() {
				    							public void onClick(DialogInterface dialog, int which) {
				    								Intent intent = new Intent(_self, EventListActivity.class);
				    								// Clearing the top brings back the event list that
				    								// is already in the task, instead of stacking a new
				    								// copy above this screen.
				    								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    								startActivity(intent);
				    								finish();
				    							}
				    				    	});
				    				    	
				    				    	dismissLoading();
				    				    	
				    				    	builder.show();
				    					}
				    				});
								} catch (IllegalStateException ex) {
									dismissLoading();
									String strMessage = getResources().getString(R.string.error_unknown);
								
									showError("", strMessage, new OnCancelListener() {
				    					public void onCancel(DialogInterface dialog) {
											releaseTempSeatAndBack();
				    					}
				    				});
								} catch (ExcryptException e) {
									dismissLoading();
									String strMessage = getResources().getString(R.string.error_unknown);
								
									showError("", strMessage, new OnCancelListener() {
				    					public void onCancel(DialogInterface dialog) {
											releaseTempSeatAndBack();
				    					}
				    				});
							    } catch (CLAPI2Exception e) {
							    	String strMessage = "";
							    	
									dismissLoading();
									
									strMessage = getResources().getString(R.string.error_unknown);
									
									// Session expired or logged in elsewhere
									if (e.getErrorCode() == 12091 || e.getErrorCode() == 12591
										|| e.getErrorCode() == 13091 || e.getErrorCode() == 14091
										|| e.getErrorCode() == 15091 || e.getErrorCode() == 16091
										|| e.getErrorCode() == 17091 || e.getErrorCode() == 10091) {
										// Stops the timer at once. Cancelling the message logs out
										// of the transaction, hides the timer and closes the
										// screen.
										strMessage = getResources().getString(R.string.error_login_sessionexpired);
										
										stopTimer();
										showError("", strMessage, new OnCancelListener() {
					    					public void onCancel(DialogInterface dialog) {
					    						showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
					    						
					    						_Handler.post(new Runnable() {
			    									public void run() {
			    										rat.logoutUTSVTransaction();
			    										// hide holding timer.
			    										llTimer.setVisibility(View.GONE);
			    										finish();
			    										dismissLoading();
			    									}
					    						});
					    					}
					    				});
									} else {
										// Other codes map to specific messages, and anything not
										// listed gets the generic message for seats that could not
										// be held. Code 12009 is already caught by the first test.
										if (e.getErrorCode() == 12009) {
											strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
										} else if (e.intCode == 12507 || e.intCode == 12007) {
											strMessage = getResources().getString(R.string.error_insufficientquota);
										} else if (e.getErrorCode() == 12509 || e.getErrorCode() == 12009) {
											strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
										} else if (e.getErrorCode() == 12506 || e.getErrorCode() == 12005) {
											strMessage = getResources().getString(R.string.error_maxtixexceed);
										} else if (e.getErrorCode() == 12508 || e.getErrorCode() == 12008) {
											strMessage = getResources().getString(R.string.error_personaltixexceed);
										} else {
											strMessage = getResources().getString(R.string.event_unablehold);
										}
										
										// Debug builds append the error code and the raw message.
										if (ResourceTaker.ISDEBUG) 
											strMessage +=  "\n" + e.getErrorCode() + ":" + e.getMessage();
										
										showError("", strMessage, new OnCancelListener() {
					    					public void onCancel(DialogInterface dialog) {
												releaseTempSeatAndBack();
					    					}
					    				});
									}
								} catch (ParseException e) {
									dismissLoading();
									String strMessage = getResources().getString(R.string.error_unknown);
								
									showError("", strMessage, new OnCancelListener() {
				    					public void onCancel(DialogInterface dialog) {
											releaseTempSeatAndBack();
				    					}
				    				});
								}
			    			}
							
							return input;
						}
					};
		    		t.start();
    			}
    		});
    	} else if (rat.getCurrentUTSVTransactionUtil() != null && ((ltTempSeatIdList == null || ltTempSeatIdList.size()<1))) {
    		_Handler.post(new Runnable() {
    			public void run() {
		    		String strMessage = getResources().getString(R.string.event_please_select_seat);
					
					showError("", strMessage, null);
    			}
    		});
    	} else if (ltTempSeatIdList.size() < intNoOfSeatSelected ) {
    		_Handler.post(new Runnable() {
    			public void run() {
    				dismissLoading();
    				
    	    		String strMessage = getResources().getString(R.string.event_transaction_lessthanselectedticket);
    	    		
    	    		strMessage = strMessage.replace("%%TICKET%%", String.valueOf(intNoOfSeatSelected));
					
					showError("", strMessage, null);
    			}
    		});
    	} else {
    		// Reached when there is no transaction and the pick count is not below the held count,
    		// or when more seats are picked than held. The error releases the seats and closes the
    		// screen.
    		_Handler.post(new Runnable() {
    			public void run() {
    				dismissLoading();
    				
    	    		String strMessage = getResources().getString(R.string.error_unknown);
					
					showError("", strMessage, new OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
							releaseTempSeatAndBack();
    					}
    				});
    			}
    		});
		}
	}
	
	/**
	 * Without a transaction there is nothing to release, so the activity finishes straight away.
	 */
	private void releaseTempSeatAndBack() {
		if (rat.getCurrentUTSVTransactionUtil() != null) {
			final UTSVTransactionUtil tranUtil = rat.getCurrentUTSVTransactionUtil();
			
			showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
			
			_Handler.post(new Runnable() {
    			public void run() {
					// The release call runs on a MapIOThread, and the activity finishes only after
					// it returns without an exception.
					MapIOThread t = new MapIOThread(new HashMap()) {
						public Map kickOff(final Map input) throws Throwable {
							try {
								// Release temp seat api call
								tranUtil.releaseShowTempBestSeats(strCurrentShowId, strCurrentPriceZoneId);
								
								finish();
								
								dismissLoading();
							} catch (CLAPI2Exception e) {
								String strMessage = "";
							    	
								dismissLoading();
								
								strMessage = getResources().getString(R.string.error_unknown);
								
								// Session expired or logged in elsewhere
								if (e.getErrorCode() == 12091 || e.getErrorCode() == 12591
									|| e.getErrorCode() == 13091 || e.getErrorCode() == 14091
									|| e.getErrorCode() == 15091 || e.getErrorCode() == 16091
									|| e.getErrorCode() == 17091 || e.getErrorCode() == 10091) {
									// Cancelling this message stops the timer, logs out of the
									// transaction and closes the screen.
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
									
									showError("", strMessage, new OnCancelListener() {
				    					public void onCancel(DialogInterface dialog) {
				    						showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
				    						
				    						stopTimer();
				    						_Handler.post(new Runnable() {
		    									public void run() {
		    										rat.logoutUTSVTransaction();
		    										// hide holding timer.
		    										llTimer.setVisibility(View.GONE);

		    										finish();

		    										dismissLoading();
		    									}
				    						});
				    					}
				    				});
								} else {
									// Uses the same code-to-message mapping as add2Basket.
									// Cancelling stops the timer and closes the screen without
									// logging out.
									if (e.getErrorCode() == 12009) {
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
									} else if (e.intCode == 12507 || e.intCode == 12007) {
										strMessage = getResources().getString(R.string.error_insufficientquota);
									} else if (e.getErrorCode() == 12509 || e.getErrorCode() == 12009) {
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
									} else if (e.getErrorCode() == 12506 || e.getErrorCode() == 12005) {
										strMessage = getResources().getString(R.string.error_maxtixexceed);
									} else if (e.getErrorCode() == 12508 || e.getErrorCode() == 12008) {
										strMessage = getResources().getString(R.string.error_personaltixexceed);
									} else {
										strMessage = getResources().getString(R.string.event_unablehold);
									}
									
									showError("", strMessage, new OnCancelListener() {
				    					public void onCancel(DialogInterface dialog) {
				    						stopTimer();
				    						llTimer.setVisibility(View.GONE);
				    						
				    						finish();
				    						dismissLoading();
				    					}
				    				});
								}
							} catch (Exception e) {
								String strMessage = getResources().getString(R.string.error_unknown);
								
								showError("", strMessage,  new OnCancelListener() {
			    				   	public void onCancel(DialogInterface dialog) {
			    				   		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
			    				   		
			    						_Handler.post(new Runnable() {
	    									public void run() {
	    										// stop holding timer.
	    										stopTimer();
	    										llTimer.setVisibility(View.GONE);
	    										
	    										finish();
	    										dismissLoading();
	    									}
			    						});
		    				   		}
		    				   	});
							}
							
							return input;
						}
					};
					
					t.start();
    			}
			});
		} else {
			finish();
		}
	}
	
	private static String escapeScript(String strValue) {
		if (strValue == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : strValue.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * '&' is replaced first so the entities added by the later replacements are not escaped again.
	 * For example, a"b becomes a&quot;b. Null gives "".
	 */
	private static String escapeAttribute(String strValue) {
		if (strValue == null)
			return "";
		return strValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
	
	/*
	 * Dialog showing the floor plan of the show, where another house can be selected.
	 */
	protected class SeatPlanDialog extends Dialog {
		/**
		 * These fields have the same names as the activity's fields and hide them, so inside the
		 * dialog they hold the values passed to the constructor.
		 */
		ShowGroupSupportInfoBean showGroupSupportInfoBean;
		ShowBean showBean;
	
		ShowSeatTemplateBean showSeatTemplateBean;
		
		
		public SeatPlanDialog(Context context, ShowBean showBean, ShowGroupSupportInfoBean showGroupSupportInfoBean, ShowSeatTemplateBean showSeatTemplateBean) {
			super(context, android.R.style.Theme_Light);
			this.showGroupSupportInfoBean = showGroupSupportInfoBean;
			this.showBean = showBean;
			this.showSeatTemplateBean = showSeatTemplateBean;
			// Without a frame or background colour of its own, the dialog shows only its layout.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "SeatPlanDialog strCurrentHouseId: " + strCurrentHouseId);
		}
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.selecthousedailog);

			TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
			
			// The title follows the same house count rule as the preview label on the main screen.
			if (showSeatTemplateBean != null) {
        		if (showSeatTemplateBean.houseList != null && showSeatTemplateBean.houseList.size() > 1) {
        			txtTitle.setText(R.string.event_select_seatplan);
        		} else {
        			txtTitle.setText(R.string.event_preview_seatplan);
        		}
        	} else {
        		txtTitle.setText(R.string.event_preview_seatplan);
        	}
			
            // The progress view stays visible until the floor plan HTML is ready.
            final View VwProgress = findViewById(R.id.loadingView);
            final WebView wvFloorPlan = (WebView)findViewById(R.id.wvFloorPlan);
			wvFloorPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        wvFloorPlan.setWebChromeClient(new WebChromeClient()  
		   	{  
		   	    public boolean onJsAlert(  
		   	    final WebView view, String url, String message, final JsResult result)  
		   	    {  
		   	    	Log.d(getClass().getName(), "Data from webview"+ message);
		   	    	if(ResourceTaker.ISDEBUG){
		   	    	AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);  
		   	    	alertBldr.setMessage(message);  
		   	    	alertBldr.setTitle("Alert");  
		   	    	alertBldr.show(); 
		   	    	}
		   	    	result.confirm();
		   	    	return true;  
			  	  }  
	        });
	        // Setting a WebViewClient, even an empty one, makes links open inside this WebView
	        // rather than handing them to another app.
	        wvFloorPlan.setWebViewClient(new WebViewClient() {
			});
	        wvFloorPlan.getSettings().setJavaScriptEnabled(true);
	        wvFloorPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	        wvFloorPlan.getSettings().setSupportZoom(true);
	        wvFloorPlan.getSettings().setBuiltInZoomControls(true);
	        wvFloorPlan.getSettings().setUseWideViewPort(true);
	
	        // Floor plan function
	        wvFloorPlan.addJavascriptInterface(new _AbstractViewController(EventSeatingPlanActivity.this, wvFloorPlan) {
	        	@android.webkit.JavascriptInterface
	        	public void getWidth(String width, String height) {
	        		if (ResourceTaker.ISDEBUG)
				    	Log.d(getClass().getName(), "width:" + width + "/height:" + height);
	        	}
	        	
	        	@android.webkit.JavascriptInterface
	        	public void loadHouse(final String strHouseId) {
	        		if (ResourceTaker.ISDEBUG)
	        			Log.d(getClass().getName(), "loadHouse: " + strHouseId);
	        		
	        		runOnUiThread(new Runnable() { public void run() {	// page script calls come on another thread
	        		AlertDialog.Builder builder = new AlertDialog.Builder(EventSeatingPlanActivity.this);
	        		builder.setTitle(R.string.event_confirm_selectthishouse);
	        		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		 					showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		 					
		 					// After a 1000 ms delay, the seats held for the show and price zone
		 					// are released on a worker thread before any switch.
		 					_Handler.postDelayed(new Runnable() {
		    					public void run() {
		    						MapIOThread t = new MapIOThread(new HashMap()) {
		    							public Map kickOff(final Map input) throws Throwable {
		    								try {
		    									rat.getCurrentUTSVTransactionUtil().releaseShowTempBestSeats(strCurrentShowId, strCurrentPriceZoneId);
		    									
		    									_Handler.post(new Runnable() {
		    										public void run() {
		    											// The picks are cleared, but intNoOfSeatSelected
		    											// stays the same, so with 3 held the user must pick
		    											// 3 seats again in the new house.
		    											ltTempSeatIdList = new ArrayList<String>();
		    											
		    											// The house id must change before loadSeatPlan,
		    											// which reads it to fetch the new house's seats.
		    											strCurrentHouseId = strHouseId;
		    											loadSeatPlan(strCurrentPriceZoneId);
		    											
		    											if (SeatPlanDialog.this != null) {
		    												SeatPlanDialog.this.dismiss();
		    											}
		    										}
		    									});
		    								} catch(Exception ex) {
		    									rat.getCurrentUTSVTransactionUtil().logout();
		    									finish();
		    								}
		    								return input;
		    							}
		    						};
		    						t.start();
		    					}
		    				}, 1000);
		    				
						}
					});
	        		
	        		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining calls the page function showHouse with the tapped id and
							// "0".
							wvFloorPlan.loadUrl("javascript:showHouse(\"" + escapeScript(strHouseId) + "\", \"0\") ");
						}
					});
	        		
	        		builder.show(); }});
	        	}
	        	
	        }, "ViewController2");
	        
	        // The show id is captured here for the base URL of the floor plan page.
	        final String strShowId = showBean.strId;
	        
	        _Handler.post(new Runnable() {
				public void run() {
					MapIOThread t = new MapIOThread(new HashMap()) {
						public Map kickOff(final Map input) throws Throwable {
	        	        	// genHTML runs on the worker thread, and the WebView is loaded
	        	        	// afterwards through _Handler.
	        	        	final String strHTML = genHTML();
	        	        	
	        				if (ResourceTaker.ISDEBUG) {
	        					try {
	        						File temp = File.createTempFile("EVENT_HOUSEPLAN_" + strCurrentShowId + "_" + strCurrentHouseId+"_" + strCurrentPriceZoneId+"_", ".html");
	        						FileUtil.writeString(temp, strHTML);
	        					} catch(Exception ex){}
	        				}
	        					
	        			    _Handler.post(new Runnable() {
	        					public void run() {
	        		        		VwProgress.setVisibility(View.GONE);
	        		        		wvFloorPlan.setVisibility(View.VISIBLE);
	        		        		
	        		        		wvFloorPlan.loadDataWithBaseURL( "http://app.example/android/" + "fp_" + strShowId + ".html", strHTML, "text/html", "ISO8859-1", null);
	        					}
	        			    });
							
						    return input;
						}
					};
		    		t.start();
				}
	    	});
		    
			findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	
		/**
		 * Fetches a server-rendered house plan and injects the asset scripts and the body onload
		 * call. It returns "" if one of the caught exceptions is thrown.
		 */
		private String genHTML2() {
    		String strHTML = "";
    		
    		try {
        		String strTargetUrl = "http://app.example/android/showhouseplan.api" + "?showid=" + strCurrentShowId + "&houseid=" + strCurrentHouseId + "&" + rat.getCommonParameter();
        		
        		if (ResourceTaker.ISDEBUG)
        			Log.d(this.getClass().getName(), "ShowHousePlan url: " + strTargetUrl);
        		
    			String strHTML2 = NetUtil.getResult(strTargetUrl, ResourceTaker.HTTP_TIMEOUT);

        		String strScriptHead = "<HEAD>";
        		strScriptHead += "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script>";
        		strScriptHead += "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/selecthouse.js") + "</script>";
        		
        		String strScriptBody = "<BODY onload=\"init();drawHighlight();\">";
        		
        		strHTML = strHTML2.replace("<HEAD>", strScriptHead).replace("<BODY>", strScriptBody);
    		} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
			return strHTML;
		}
		
		/**
		 * Expects showSeatTemplateBean with a house list and showGroupSupportInfoBean with file
		 * content. Only the current house gets an outline, and every other house becomes a
		 * clickable polygon.
		 */
		private String genHTML() {
    		BeanArrayList<HouseBean> houseList = showSeatTemplateBean.houseList;
    		
    		Map<String, String> houseCoord = new HashMap<String, String>();
    		
    		String strHTML = "<HTML>";
			
			strHTML += "<HEAD>";
			strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script>";
			strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/selecthouse.js") + "</script>";
			strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">\n";
			strHTML += "function drawHighlight() {";
			// Outline the current house; collect the polygon coordinates of every house
			for(HouseBean houseBean : houseList){
				// The coordinate string is built per house.
				String strCoord = "";
				String strHouseId = houseBean.strId;
				
				if (houseBean.strId.equals(strCurrentHouseId)) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "houseBean.arAreaList: " + houseBean.arAreaList.size());
					
					strHTML += "var seatplan = document.getElementById(\"seatplan\"); \n";
					strHTML += "var canvas=document.createElement(\"canvas\"); \n";
					// The canvas takes the size of the floor image, so the outline lines up with
					// it.
					strHTML += "canvas.height=seatplan.height; \n";
					strHTML += "canvas.width=seatplan.width; \n";
					strHTML += "canvas.setAttribute(\"id\", \"canvas"+escapeScript(strHouseId)+"\"); \n";
					
				    String canvasStyle = "";
					if (strHouseId.equals(strCurrentHouseId)) {
						canvasStyle = "\"z-index:10; position:absolute;\"";
					} else {
						canvasStyle = "\"z-index:10; position:absolute; \"";
					}
					
					strHTML +="canvas.setAttribute(\"style\", "+canvasStyle+"); \n";
					strHTML +="if (canvas.getContext){ \n";
					strHTML +="var ctx = canvas.getContext('2d'); \n";
					strHTML +="ctx.lineWidth=5; \n";
					if (strHouseId.equals(strCurrentHouseId)) {
						strHTML +="ctx.strokeStyle=\"#AA0500\"; \n";
					} else {
						strHTML +="ctx.strokeStyle=\"#999911\"; \n";
					}
					
					if ( houseBean.arAreaList !=null ) {
						// The path starts at the first point and then draws a line to every point,
						// the first one included, before closePath.
						AreaBean aBean = houseBean.arAreaList.get(0);  				
						strHTML +="ctx.beginPath(); \n";
						strHTML +="ctx.moveTo("+aBean.intPointX+","+aBean.intPointY+"); \n";
					}
					
					if (houseBean.arAreaList != null) {
						for(AreaBean areaBean : houseBean.arAreaList) {
							// Points (10,20) and (30,40) give "10,20,30,40," here, and the trim
							// below drops the last comma.
							strCoord += areaBean.intPointX + "," + areaBean.intPointY + ",";
							if (ResourceTaker.ISDEBUG){
								Log.d(this.getClass().getName(),"ctx.lineTo(" + areaBean.intPointX + "," + areaBean.intPointY + ")");
							}
							strHTML +="ctx.lineTo("+areaBean.intPointX+","+areaBean.intPointY+"); \n";
						}
					}
					
					if (strCoord.endsWith(",")) {
						strCoord = strCoord.substring(0, strCoord.length() - 1)  ;
					}
						
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "strCoord(" + houseBean.strId + ") :" + strCoord);
					
					houseCoord.put(houseBean.strId, strCoord);
					
					strHTML +="ctx.closePath(); \n";
					strHTML +="ctx.stroke(); \n";
			    	strHTML += "document.getElementsByTagName('BODY')[0].appendChild(canvas); \n";
					strHTML +="} \n";
				} else {
					// Other houses get only their coordinate strings, which become the clickable
					// polygons below.
					if (houseBean.arAreaList != null) {
						for(AreaBean areaBean : houseBean.arAreaList) {
							strCoord += areaBean.intPointX + "," + areaBean.intPointY + ",";
						}
					}
					
					if (strCoord.endsWith(",")) {
						strCoord = strCoord.substring(0, strCoord.length() - 1)  ;
					}
					
					houseCoord.put(houseBean.strId, strCoord);
				}
			}
			strHTML += "}";
			strHTML += "</script>\n";
			strHTML += "</HEAD>";
			strHTML += "<BODY onload=\"init();drawHighlight()\"> \n";
	
			// The floor image source comes from the seat plan graphic's content and is escaped as
			// an attribute value.
			strHTML += "<img src=\"" + escapeAttribute(showGroupSupportInfoBean.strFileContent) + "\" style=\"position: absolute; \" id=\"seatplan\" /> \n";
			
			// The transparent image sits at z-index 20, above the outline canvas at 10, so taps
			// reach the image map areas.
			strHTML += "<img src=\"" + "http://app.example/android/" + "images/transparent.png" + "\" id=\"transparent\" style=\"position: absolute; z-index:20; \" usemap=\"#house\" /> \n";
			
			strHTML += "<map name=\"house\" > \n";
			for(HouseBean houseBean : houseList){
				// The current house gets no area, so only other houses can be tapped; each tap
				// calls the page function loadHouse with the escaped id.
				if (!houseBean.strId.equals(strCurrentHouseId)) {
					strHTML +="<area shape=\"polygon\" coords=\""+ houseCoord.get(houseBean.strId) +"\" onClick=\"loadHouse('" + escapeScript(houseBean.strId) + "')\" /> \n";
				}
			}
			strHTML += "</map> \n";
			strHTML +="</BODY>";
			strHTML +="</HTML>";
			
			return strHTML;
			
		}
	
		private void drawFloorPlan() {
		}
	}
}
