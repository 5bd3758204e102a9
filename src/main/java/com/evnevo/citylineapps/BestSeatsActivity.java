/*
 * Shows the seats already set aside for one show and price zone, lets the user confirm them into
 * the basket, or gives them back and leaves. onCreate reads the event, show, price zone, house and
 * seat-nature ids from the intent. initData then starts up to nine data requests through rat, and
 * each successful callback marks its slot in isCalled. When every slot is set, processData
 * resolves the event, show, venue, seat plan and prices, and loadBestSeatData fills the screen. A
 * countdown runs from onResume to onStop. Back, cancel and most error dialogs go through
 * releaseTempSeatAndBack, which releases the temporary seats before finishing, while add2Basket
 * confirms them and offers the basket or the event list.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.SeatBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.ShowSeatDetailsBean;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class BestSeatsActivity extends _Abstract4TabActivity {
	/*
	 * Slots 0-8 track the data requests; the remaining slots are preset
	 * so that the completion check only waits for the real requests
	 */
	private boolean[] isCalling = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, true};
	/**
	 * Each successful callback sets its own slot and then tests all twelve entries, so only the
	 * callback that finds every entry true runs processData. A failed request leaves its slot
	 * false, so processData never runs and the failure dialog is the only way off the screen.
	 * Slots 9 to 11 start true, so the nine request slots 0 to 8 alone decide when the work
	 * starts.
	 */
	private boolean[] isCalled = new boolean[] {false, false, false, false, false, false, false, false, false, true, true, true};
	
	/**
	 * These are the intent extra keys onCreate reads. A launching screen must put its ids under
	 * exactly these names, or the matching fields stay null.
	 */
	public final static String EXTRA_EVENTID = "EVENTID";
	public final static String EXTRA_SHOWID = "SHOWID";
	public final static String EXTRA_PRICEZONEID = "PRICEZONEID";
	public final static String EXTRA_HOUSEID = "HOUSEID";
	/**
	 * Only the exact value FREE under this key sets bnSeatNatureFree. Any other value, or a
	 * missing extra, keeps per-seat handling and the seat-detail request.
	 */
	public final static String EXTRA_NATURE = "SEATNATURE";
	
	/**
	 * onCreate copies this extra into strFrom. When the extra is absent, strFrom becomes null, not
	 * the empty default.
	 */
	public final static String EXTRA_FROM = "FROM";
	
	/**
	 * onCreate sets both date formats to GMT+8 before any use, so formatted times do not depend on
	 * the device time zone.
	 */
	public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * loadBestSeatData uses this pattern to show the performance time as year-month-day followed
	 * by 24-hour hours and minutes.
	 */
	public final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Uses two decimals and comma grouping: 1234.5 becomes 1,234.50, and 0 becomes 0.00. It
	 * formats the total price and each per-type unit price.
	 */
	public final DecimalFormat df = new DecimalFormat("###,###,##0.00");	
	
	/**
	 * These ids come from the intent and may be null. processData always calls equals on the bean
	 * side, comparing bean values against these fields, so a null id simply matches nothing.
	 */
	String strCurrentEventId;
	String strCurrentShowId;
	String strCurrentPriceZoneId;
	String strCurrentHouseId;
	String strCurrentSeatNature;
	
	
	LinearLayout llTimer; 
	TextView txtTimer;
	TextView txtEventName;
	TextView txtEventLocation;
	TextView txtEventHall;
	TextView txtEventShowDate;
	TextView txtTicketSection;
	TextView txtTicketRow;
	TextView txtTicketCol;
	TextView txtTicketPrice;
	TextView txtTicketType;
	LinearLayout llPreviewSeatPlan;	
	
	LinearLayout llSeatDetail;	
	LinearLayout llSeatDesc;	
	TextView txtSeatDesc;	
	
	LinearLayout llConfirm;	
	LinearLayout llCancel;	
	
	MiscellaneousBean miscBean;
	/**
	 * Holds the seat list from the seat-details response. It stays null for free seating, because
	 * that request is skipped. add2Basket reads block type ids from it.
	 */
	BeanArrayList<SeatBean> seatBeanList;
	ShowEventBean showEventBean;
	ShowLocationBean showLocationBean;
	BeanArrayList<ShowEventBean> showEventList;
	BeanArrayList<ShowGroupBean> showGroupList;
	BeanArrayList<ShowBean> showList;
	BeanArrayList<ShowLocationBean> showLocationList;
	/**
	 * processData sets this to the show whose id equals strCurrentShowId within the current
	 * event's show group. loadBestSeatData, the seat-plan lookup and add2Basket all rely on it.
	 */
	ShowBean showBean;
	/**
	 * First holds every price the taker returned. processData then replaces it with only this
	 * show's and price zone's prices, highest first, and every later reader sees that filtered
	 * list.
	 */
	BeanArrayList<ShowPriceBean> showPriceList;
	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;
	/**
	 * Holds the first seat-plan graphics entry for the current show group. It stays null when
	 * there is none, and processData then hides the preview button.
	 */
	ShowGroupSupportInfoBean showGroupSupportInfoBean;
	ShowSeatDetailsBean showSeatDetailsBean;
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	VenueBean venueBean;
	VenueFacilityBean venueFacilityBean; 
	
	//TempSelected Seat List by User
	List<TransactionSeatBean> ltTempSeatBeanList = new ArrayList<TransactionSeatBean>();	
	/**
	 * Receives the seat ids of ltTempSeatBeanList in the same order. add2Basket sends this list as
	 * the seats to confirm, and an empty list triggers the please-select-seat message.
	 */
	List<String> ltTempSeatIdList = new ArrayList<String>();
	
	/**
	 * When true, the seat-detail request is skipped and loadBestSeatData shows one seat
	 * description instead of per-seat rows.
	 */
	boolean bnSeatNatureFree = false;
	String strFrom = "";
	
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Without these calls the formats would use the device's default time zone.
    	showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    	showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    	/*
    	 * Get Current Selected Event/Show
    	 */
    	Bundle extras = getIntent().getExtras();
        // With no extras at all, every id stays null and bnSeatNatureFree stays false.
        if(extras != null)
        {
        	strCurrentEventId = extras.getString(EXTRA_EVENTID);
        	strCurrentShowId = extras.getString(EXTRA_SHOWID);
        	strCurrentPriceZoneId = extras.getString(EXTRA_PRICEZONEID);
        	strCurrentHouseId = extras.getString(EXTRA_HOUSEID);
        	strCurrentSeatNature = extras.getString(EXTRA_NATURE);
        	strFrom = extras.getString(EXTRA_FROM);
        	
			if (ResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(),"strCurrentEventId: " + strCurrentEventId);
				Log.d(this.getClass().getName(),"strCurrentShowId: " + strCurrentShowId);
				Log.d(this.getClass().getName(),"strCurrentPrizeZoneId: " + strCurrentPriceZoneId);
				Log.d(this.getClass().getName(),"strCurrentHouseId: " + strCurrentHouseId);
				Log.d(this.getClass().getName(),"strCurrentHouseNature: " + strCurrentSeatNature);
			}        	
				
			// The null test comes first so that a missing nature extra does not throw on equals.
			if (strCurrentSeatNature != null && strCurrentSeatNature.equals("FREE"))
			{
				bnSeatNatureFree = true;
			}
        }        
    	
       	// The whole screen depends on an active transaction. Without one, no layout is built and
       	// no data is requested. Dismissing the dialog then finishes directly instead of going
       	// through releaseTempSeatAndBack.
       	if (rat.getCurrentUTSVTransactionUtil() != null) {
			buildLayout();
			initData();
       	}
       	else {
			String strMessage = getResources().getString(R.string.event_login_session_timeout);
			showError("",strMessage,new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {				
					finish();
				}
			});
       	}
        
		// Runs on every creation, whichever branch was taken above.
		rat.getLogTool().logItem("section","evtbestseat");
    }
    
	/**
	 * Inflates the layout, wires the buttons and caches the views that loadBestSeatData and the
	 * timer later update. It must run before initData, because the callbacks end in code that
	 * writes to these fields.
	 */
	private void buildLayout() { 
    	setContentView(R.layout.bestseats);    	
				
    	/*
    	 * Set Background Image
    	 */

		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		
		// The back button and the cancel button share one exit path, so the seats held for this
		// show and price zone are released before the screen closes.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseTempSeatAndBack();
			}
    	});   
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				releaseTempSeatAndBack();
			}
    	});   
		
		// The log entry is written before add2Basket runs, so it is recorded even when add2Basket
		// ends in the please-select-seat message.
		findViewById(R.id.add2Basket).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rat.getLogTool().logItem("section","evtaddbasket");
				add2Basket();
			}
    	});   
		
		findViewById(R.id.previewseatplan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// showBean and showGroupSupportInfoBean are filled by processData, which also sets
				// whether this button is visible, so the dialog expects both to be set by then.
				Dialog dialog =  new SeatPlanDialogWebView(_self,showBean,showGroupSupportInfoBean);
				dialog.getWindow();
				// requestWindowFeature must precede the dialog's setContentView, which happens in
				// its onCreate during show. That is why it is called before show.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				
			}
    	});
    	
		/*
		 * for Timer
		 */
		llTimer = (LinearLayout)findViewById(R.id.linearLayoutTimer);
		// The timer's tick callback writes the remaining time here as mm:ss.
		txtTimer = (TextView)findViewById(R.id.textTimer);
		
		/*
		 * First Content (For all)
		 */
		txtEventName = (TextView)findViewById(R.id.textEventName);
		txtEventLocation = (TextView)findViewById(R.id.textEventLocation);
		txtEventHall = (TextView)findViewById(R.id.textEventHall);
		txtEventShowDate = (TextView)findViewById(R.id.textSchDate);		
		txtTicketPrice = (TextView)findViewById(R.id.textTransactionPrice);
		txtTicketType = (TextView)findViewById(R.id.textTransactionTicketType);
		
		// loadBestSeatData clears this container and refills it with one title per ticket type and
		// one row per seat.
		llSeatDetail = (LinearLayout)findViewById(R.id.llSeatDetail);
		llSeatDesc = (LinearLayout)findViewById(R.id.llSeatDesc);
		txtSeatDesc = (TextView)findViewById(R.id.textSeatDesc);
    }

    
	/**
	 * Starts every data request needed by processData. It shows the loading dialog, which stays up
	 * until loadBestSeatData or a failure dismisses it. The return value is always true.
	 */
	private boolean initData() {
		
		/*
		 * get data
		 */
		showLoading(getResources().getString(R.string.loading_win_title) ,getResources().getString(R.string.loading_msg_downloadserver),null);
		// isCalling[i] is set from getData's return value only after the call returns. So if a
		// callback runs inside getData, the value left in the slot is the returned one.
		isCalling[0] = rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			@Override
			public void recivedData(MiscellaneousBean data) {
				// miscBean supplies the venue, venue facility and ticket type lists that
				// processData and loadBestSeatData search.
				miscBean = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"MiscItem got"); }
				isCalling[0] = false;
				isCalled[0] = true;
				// This completion test appears identically in every success callback and in the
				// free-seating branch. Whichever of them sees the last slot set runs processData,
				// so a change to the slot count must be made in all of them.
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"MiscItem fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				// The checks run in this order, so the first matching type decides the message.
				// HttpHostConnectException is a subclass of SocketException, so it must be tested
				// before the SocketException branch, or it would get the timeout text instead of
				// the maintenance text. Any exception type not listed keeps the unknown-error
				// message.
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

			    	strMessage =  getResources().getString(R.string.error_network_timeout);		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
			    	strMessage =  getResources().getString(R.string.error_no_network);		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
			    	strMessage =  getResources().getString(R.string.error_server_maintain);		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    	    							    												
				}
				else if (ex instanceof CLAPIException)  {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    	    				 			
					// In debug builds the raw server message replaces the maintenance text, to aid
					// diagnosis.
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									
				
				// The loading dialog is dismissed first so the error dialog is not left behind it.
				dismissLoading();					    			    			    		

				// Dismissing the error releases the held seats and leaves. Other requests that
				// were still running may still complete, but processData cannot start, because
				// this slot stays false.
				showError("",strMessage, new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    			releaseTempSeatAndBack();
					}
				});
			}			
		});
		// Slot 1: show groups link an event, through its strOId, to its shows and locations.
		isCalling[1] = rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> data) {
				showGroupList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowGroupItem got"); }
				isCalling[1] = false;
				isCalled[1] = true;
				Date d1 = new Date();
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowGroupItem fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    	    							    												
				}
				else if (ex instanceof CLAPIException)  {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    	    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}					
				
				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    			releaseTempSeatAndBack();
					}
				});
			}			
		});
		// Slot 2: the event list in which processData finds strCurrentEventId.
		isCalling[2] = rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				showEventList = data;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(),"ShowEventItem got size: " + showEventList.size()); }
				isCalling[2] = false;
				isCalled[2] = true;
				Date d1 = new Date();
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowEventItem fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});
		// Slot 3: the show list in which processData finds strCurrentShowId within the event's
		// group.
		isCalling[3] = rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowBean> data) {
				showList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowBean list got"); }
				isCalling[3] = false;
				isCalled[3] = true;
				Date d1 = new Date();
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowEventItem fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});		
		// Slot 4: all prices. processData filters them down to the current show and price zone.
		isCalling[4] = rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				showPriceList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowPriceBean got"); }
				isCalling[4] = false;
				isCalled[4] = true;
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowPriceBean fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});	
		// Slot 5: locations. The first one for the show group gives the venue and facility ids.
		isCalling[5] = rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				showLocationList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowLocationBean got size: " + showLocationList.size()); }
				isCalling[5] = false;
				isCalled[5] = true;
				Date d1 = new Date();
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowLocationBean fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});		
		// Slot 6: the access schedule list, stored in showAcsScheduleList.
		isCalling[6] = rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				showAcsScheduleList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowAcsScheduleBean got: " + showAcsScheduleList.size()); }
				isCalling[6] = false;
				isCalled[6] = true;
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowAcsScheduleBean fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});					
		// Slot 7: support info, searched for the seat-plan graphics entry of the show group.
		isCalling[7] = rat.getEventShowGroupSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>() {
			@Override
			public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> data) {
				showGroupSupportInfoList = data;
				if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowGroupSupportInfoBean got: " + showGroupSupportInfoList.size()); }
				isCalling[7] = false;
				isCalled[7] = true;
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
					isCalled[4] && isCalled[5] && 
					isCalled[6] && isCalled[7] && 
					isCalled[8] && 
					isCalled[9] && 
					isCalled[10] && 
					isCalled[11]) 
				{
					processData();
				}
			}
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowGroupSupportInfoBean fail",ex); }
				String strMessage = getResources().getString(R.string.error_unknown);
				if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    	
				}
				else if (ex instanceof UnknownHostException) {	
					strMessage =  getResources().getString(R.string.error_no_network);		    		    		    	    	
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    					
				}
				else if (ex instanceof SocketException) {
					strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    							    												
				}
				else if (ex instanceof CLAPIException) 	{
					strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    				 			
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}									

				dismissLoading();					    			    			    		

				showError("",strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseTempSeatAndBack();						
					}	
				});
			}			
		});						
		
		// Seat details are requested with the show, house and price zone ids. Free seating has no
		// seat list, so this request is skipped.
		if (!bnSeatNatureFree)
		{
			isCalling[8] = rat.getEventShowSeatDetailTaker().getData(strCurrentShowId,strCurrentHouseId, strCurrentPriceZoneId,new BasicCallBack<ShowSeatDetailsBean>() {
				@Override
				public void recivedData(ShowSeatDetailsBean data) {
					showSeatDetailsBean = data;
					if (_AbstractResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"ShowSeatDetailsBean got"); }
					isCalling[8] = false;
					isCalled[8] = true;
					if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
						isCalled[4] && isCalled[5] && 
						isCalled[6] && isCalled[7] && 
						isCalled[8] && 
						isCalled[9] && 
						isCalled[10] && 
						isCalled[11]) 
					{
						processData();
					}
				}
				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(),"ShowSeatDetailsBean fail",ex); }
					String strMessage = getResources().getString(R.string.error_unknown);
					if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {

						strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    	
					}
					else if (ex instanceof UnknownHostException) {	
						strMessage =  getResources().getString(R.string.error_no_network);		    		    		    	    	
					}
					else if (ex instanceof HttpHostConnectException) {
						strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    					
					}
					else if (ex instanceof SocketException) {
						strMessage =  getResources().getString(R.string.error_network_timeout);		    		    		    	    							    												
					}
					else if (ex instanceof CLAPIException) 	{
						strMessage =  getResources().getString(R.string.error_server_maintain);		    		    		    	    				 			
						if (ResourceTaker.ISDEBUG) {
							strMessage = ex.getMessage();
						}
					}									

					dismissLoading();					    			    			    		

					showError("",strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							releaseTempSeatAndBack();
						}
					});
				}			
			});										
		}
		else
		{
			// Marks slot 8 done immediately. The completion test is repeated here because the
			// other eight callbacks may already have run, and none of them would test again.
			isCalling[8] = false;
			isCalled[8] = true;
			if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && 
				isCalled[4] && isCalled[5] && 
				isCalled[6] && isCalled[7] && 
				isCalled[8] && 
				isCalled[9] && 
				isCalled[10] && 
				isCalled[11]) 
			{
				processData();
			}
			
		}
		
		return true;
    }    
    
    /**
     * Resolves the selections into beans, chooses the seat plan, filters and sorts the prices, and
     * loads the temporary seats. It then hands off to loadBestSeatData. The work runs in a
     * Runnable posted to _Handler.
     */
    private void processData() {       
    	
    	if (ResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(),"processData.."); }
    	_Handler.post(new Runnable() {		
			@Override
			public void run() {
				
				showLoading(getResources().getString(R.string.loading_win_title) ,getResources().getString(R.string.loading_msg_processing),null);
				
    			// Becomes true only when a seat-plan graphics entry with file content is found for
    			// the show's group.
    			boolean bnSeatPlanFound = false;
    			
    			String strshowgroupid = "";
    			
    			/*
    			 * Locate Current Show Event Info
    			 */
    			for (ShowEventBean eventbean: showEventList) {
    				
    				/*
    				 * Take ShowEvent
    				 */
    				if (eventbean.strId.equals(strCurrentEventId)) {
    					
						showEventBean = eventbean;

						for (ShowGroupBean showgroupbean: showGroupList) {
							
							/*
							 * Take ShowGroup
							 */
							if (showgroupbean.strShowEventOId.equals(showEventBean.strOId)) {
								
								strshowgroupid = showgroupbean.strId;

								for (ShowBean showbean: showList) {
									
									/*
									 * Take Show
									 */
									if (showbean.strShowGroupId.equals(strshowgroupid) && showbean.strId.equals(strCurrentShowId)) {															
									
										showBean = showbean;	
										
										for (ShowLocationBean locationBean: showLocationList) {
											
											/*
											 * 1st Location Only
											 */
											if (locationBean.strShowGroupId.equals(strshowgroupid)) {
												
												String strvenueid = locationBean.strVenueId;
												String strvenuefacilityid = locationBean.strVenueFacilityId;
												
												for (VenueBean venue: miscBean.venueList) {
													
													/*
													 * Take Venue
													 */
													if (venue.strId.equals(strvenueid)) {															
														venueBean = venue;
														break;
													}
												}
												
												for (VenueFacilityBean facility: miscBean.venueFacilityList) {
													
													/*
													 * Take Venue Facility
													 */
													if (facility.strId.equals(strvenuefacilityid)) {															
														venueFacilityBean = facility;
														break;
													}
												}												
												
												break;
											}
										}
										
										// This break leaves only the show loop. The group loop
										// keeps scanning, so a later group that also holds the
										// requested show would overwrite showBean and the venue
										// beans.
										break;
									}
								}
							}							
						}
    					
    					// Only the first event with the requested id is used.
    					break;
    				}
    			}
    			
    			// The loop reads showBean.strShowGroupId, so it needs the show to have been found
    			// above.
    			for (ShowGroupSupportInfoBean infobean: showGroupSupportInfoList) {
    				
    				// The null checks come before each equals, so an entry with any of these
    				// fields null is skipped instead of throwing.
    				if (infobean != null && 
    						infobean.strShowGroupId != null && 
    						infobean.strShowGroupSupportInfoNatureId != null &&
    						infobean.strShowGroupId != null &&
    								infobean.strShowGroupId.equals(showBean.strShowGroupId) && 
    								infobean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS") &&
    								infobean.strFileContent != null) {
    					
						bnSeatPlanFound = true;
						showGroupSupportInfoBean = infobean;
						
						break;
    				}
    			}
    			
    			
    			// The visibility change is posted separately to _Handler. It runs after the
    			// Runnable that is currently executing.
    			if (bnSeatPlanFound) {
    				
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.previewseatplan).setVisibility(View.VISIBLE);
						}
					});
    			}
    			else {
    				_Handler.post(new Runnable() {
    					@Override
    					public void run() {
    						findViewById(R.id.previewseatplan).setVisibility(View.GONE);						
    					}
    				});
    			}
    			
    			/*
    			 * Filter out Selected Price Zone 
    			 */
    			BeanArrayList<ShowPriceBean> showpricebeanlist = new BeanArrayList<ShowPriceBean>();
    			// Keeps only the prices for the current show and price zone. Prices for other
    			// shows or zones are dropped.
    			for (ShowPriceBean showpricebean: showPriceList) {
    				if (showpricebean.strShowId.equals(strCurrentShowId) &&
    					showpricebean.strPriceZoneId.equals(strCurrentPriceZoneId)) {
    					showpricebeanlist.add(showpricebean);
    				}
    			}  
    			
    			/*
    			 * Descending Order by Price for Display Purpose
    			 */
    			showpricebeanlist.sort(Collections.reverseOrder(new ShowPriceComparator()));    
    			showPriceList = showpricebeanlist;
    			
    			/*
    			 * Take current Tempseat id List
    			 */    		
    			seatBeanList = showSeatDetailsBean != null ? showSeatDetailsBean.seatList : null;
    			
				if (rat.getCurrentUTSVTransactionUtil() != null) {	
					// The list returned here holds the seats the transaction util keeps for this
					// show and price zone, and they are the seats this screen displays and
					// confirms.
					ltTempSeatBeanList = rat.getCurrentUTSVTransactionUtil().getTempTransactionSeatBeanList(strCurrentShowId, strCurrentPriceZoneId);	    				
					for(TransactionSeatBean tseatBean: ltTempSeatBeanList)
					{
						ltTempSeatIdList.add(tseatBean.strSeatId);
					}				
				}    				    			
				
				/*
				 * Processing..
				 */
				loadBestSeatData();
    		}
    	});		    	
    }    

    /**
     * Fills the screen from the beans that processData resolved and from the temporary seats. It
     * groups the seats by ticket type, adds up the unit prices and builds one summary line per
     * type. It then dismisses the loading dialog.
     */
    private void loadBestSeatData() {

		_Handler.post(new Runnable() {
			@Override
			public void run() {
				
				/*
				 * ShowEvent set Data
				 */
				txtEventName.setText(rat.getCurrentLang().equals("zh_TW")? showEventBean.strName_tc : showEventBean.strName_eng);
				txtEventShowDate.setText(showSdf.format(showBean.dtShowDateTime));
				txtEventLocation.setText(rat.getCurrentLang().equals("zh_TW")? venueBean.strName_tc : venueBean.strName_eng);
				txtEventHall.setText(rat.getCurrentLang().equals("zh_TW")? venueFacilityBean.strName_tc : venueFacilityBean.strName_eng); 
				
				List<String> sectionList = new ArrayList<String>();
				List<String> rowList = new ArrayList<String>();
				List<String> colList = new ArrayList<String>();
				List<String> seatDesList = new ArrayList<String>();
				List<String> ticketNameList = new ArrayList<String>();
				
				// The total is the sum of one matched unit price per seat. Seats whose ticket type
				// has no price or no known ticket type add nothing.
				float ftTicketPrice = 0;
				
				// The container is cleared first, so filling it again does not duplicate rows.
				llSeatDetail.removeAllViews();
				/*
				 * Get Section/Row/Col one by one
				 */
				List<String> lsTicketType = new ArrayList<String>();
				// Maps each ticket type id to its seats in encounter order, and lsTicketType keeps
				// the order in which the types first appear.
				Map<String, List<TransactionSeatBean>> mpShowTicketTypeSeatList = new HashMap<String, List<TransactionSeatBean>>();
				LayoutInflater layoutInflater = (LayoutInflater) BestSeatsActivity.this.getSystemService(
				    Context.LAYOUT_INFLATER_SERVICE);
				
				for(TransactionSeatBean tseatBean: ltTempSeatBeanList)
				{
					
					// Collects each distinct seat description in the current language. Only the
					// first one is shown, and only for free seating.
					if (rat.getCurrentLang().equals("zh_TW"))
					{
						if (!seatDesList.contains(tseatBean.strDetail_Desc_TC)) {
							seatDesList.add(tseatBean.strDetail_Desc_TC);
						}
					}
					else
					{
						if (!seatDesList.contains(tseatBean.strDetail_Desc_ENG)) {
							seatDesList.add(tseatBean.strDetail_Desc_ENG);
						}
					}
					
					if (!sectionList.contains(tseatBean.strSeatSection)) { 
						sectionList.add(tseatBean.strSeatSection);
					}

					if (!rowList.contains(tseatBean.strSeatRow)) { 
						rowList.add(tseatBean.strSeatRow);
					}

					if (!colList.contains(tseatBean.strSeatCol)) { 
						colList.add(tseatBean.strSeatCol);
					}
					
					/*
					 * Based on TicketType to sum price and seat detail
					 */
					for (ShowPriceBean pricebean: showPriceList) {

						// The first price with the seat's ticket type wins. Because the list is
						// sorted highest first, that is the highest price for the type. Example:
						// seats of type A, A and B, priced A 200 and B 100, give a total of 500.
						if (tseatBean.strSeatTicketType.equals(pricebean.strTicketTypeId)) {

							// The seat is grouped and priced only if its ticket type also exists
							// in miscBean's ticket types. The outer break below runs either way,
							// so a seat with an unknown type is neither shown nor counted.
							for (TicketTypeBean ticketTypeBean: miscBean.ticketTypeList) {
								
								if (ticketTypeBean.strId.equals(tseatBean.strSeatTicketType)) {

									if (!lsTicketType.contains(tseatBean.strSeatTicketType)) {
										lsTicketType.add(tseatBean.strSeatTicketType);
									}
									List<TransactionSeatBean> lsSeat = null;
									
									// The first seat of a type starts a new list. Later seats of
									// that type append to the list already in the map.
									if (mpShowTicketTypeSeatList.get(tseatBean.strSeatTicketType) != null) {
										lsSeat = mpShowTicketTypeSeatList.get(tseatBean.strSeatTicketType);
									}
									else {
										lsSeat = new ArrayList<TransactionSeatBean>();
									}
									lsSeat.add(tseatBean);
									mpShowTicketTypeSeatList.put(tseatBean.strSeatTicketType, lsSeat);
									
									ftTicketPrice += pricebean.ftUnitPrice;
									break;
								}
							}
							break;
						}
					}
				}
				
				
				// Renders each type once, in the order it first appeared among the seats: an
				// underlined type title, then one section, row and column line per seat.
				for (String strType: lsTicketType) {
					
					for (TicketTypeBean ticketTypeBean: miscBean.ticketTypeList) {
						if (ticketTypeBean.strId.equals(strType)) {   
							
							String strTicketTypeName = "";
							if (rat.getCurrentLang().equals("zh_TW")) {
								strTicketTypeName = ticketTypeBean.strName_tc;	
							}
							else {
								strTicketTypeName = ticketTypeBean.strName_eng;
							}
							
							// Rows are inflated without a parent and added with full width and
							// wrap-content height.
							View titleView = layoutInflater.inflate(R.layout.seattitle, null);
							
							TextView title = (TextView)titleView.findViewById(R.id.textSeatType);
							title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							title.setText(strTicketTypeName);
							
							llSeatDetail.addView(titleView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));							
							
							List<TransactionSeatBean> lsSeat = mpShowTicketTypeSeatList.get(strType);
							
							for(TransactionSeatBean tseatBean: lsSeat)
							{
								View view = layoutInflater.inflate(R.layout.seatitem, null);
								TextView txtTicketSection = (TextView)view.findViewById(R.id.textSection);
								TextView txtTicketRow = (TextView)view.findViewById(R.id.textRow);
								TextView txtTicketCol = (TextView)view.findViewById(R.id.textCol);
								
								txtTicketSection.setText(tseatBean.strSeatSection);
								txtTicketRow.setText(tseatBean.strSeatRow);
								txtTicketCol.setText(tseatBean.strSeatCol);		
								
								llSeatDetail.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));							
							}
							
							// The summary line uses the first, and therefore highest, price of the
							// type. Example: type name Adult, price 200 and two seats give "Adult
							// ($200.00) x2".
							for (ShowPriceBean pricebean: showPriceList) {
								if (pricebean.strTicketTypeId.equals(strType)) {
									
									String s = rat.getCurrentLang().equals("zh_TW") ? ticketTypeBean.strName_tc : ticketTypeBean.strName_eng;
									s = s + " ($" + df.format(pricebean.ftUnitPrice) + ") x" + lsSeat.size();
									ticketNameList.add(s);
									break;
								}
							}							
							
							break;
						}									
					}					
				}
			
				txtTicketPrice.setText(df.format(ftTicketPrice));
				// For free seating the per-seat rows are hidden and the first collected
				// description is shown instead, or an empty text if there is none.
				if (bnSeatNatureFree) {
					llSeatDetail.setVisibility(View.GONE);
					txtSeatDesc.setText(seatDesList.isEmpty() ? "" : seatDesList.get(0));
					llSeatDesc.setVisibility(View.VISIBLE);
					
				}

				String strTicketType = "";
				for (String temp: ticketNameList) {
					// Joins the summary lines with newlines, with no leading or trailing newline.
					if (!strTicketType.equals("")) { strTicketType += "\n"; }
					strTicketType += temp;
				}
				
				if (ResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"strTicketType: " + strTicketType); }
				
				txtTicketType.setText(strTicketType);
				
				
				dismissLoading();
			}
		});

    }
    
    /**
     * Starts a fresh countdown that updates txtTimer about once a second and, on expiry, logs the
     * transaction out and leaves through releaseTempSeatAndBack.
     */
    public void startTimer() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"start Timer.");
    	}
    	
    	// Stopping first keeps repeated onResume calls from running two timers against the same
    	// text view.
    	stopTimer();
    	ticketingTimer = new Timer();  	
    	// 600000 ms is ten minutes; this figure is handed to the timer task.
    	long temp_timeout = 600000L;
    	
    	eventticketingTimeTask = new EventTicketingTimerTask(rat,_Handler,temp_timeout,new _InterfaceEventTicketingTimer() {

			@Override
			public void tick(final long lngRemain) {
				
				_Handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						long minutes = 0;
						
						// tick's value is treated as milliseconds. Example: 125000 gives 125
						// seconds, which is 2 minutes and 5 seconds, shown as 02:05. Zero or a
						// negative value shows 00:00.
						if (lngRemain > 0) {
							minutes = lngRemain / 1000 / 60;
						}
						
						long seconds = 0;
						
						if (lngRemain > 0) {
							seconds = lngRemain / 1000 % 60;
						}				

						// The "00" pattern pads single digits, so 5 prints as 05.
						DecimalFormat df = new DecimalFormat("00");
						
						String remain = df.format(minutes) + ":" + df.format(seconds); 
						
						txtTimer.setText(remain);
						
					}
				});
			}

			@Override
			public void timerEnd() {
				_Handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						if (ResourceTaker.ISDEBUG) { Log.d(getClass().getName(),"timerEnd"); }
						
						stopTimer();        						
						rat.logoutUTSVTransaction();						
						
						String strMessage = getResources().getString(R.string.event_login_session_timeout);
						showError("",strMessage,new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {								
								releaseTempSeatAndBack();
							}
						});										
					}
				});				
			}	
    	});    	
      	
    	// The task first runs with no delay, then every 1000 ms at a fixed rate.
    	ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
    	
    }
    
    /**
     * Safe to call when nothing was started, since both null cases are skipped. Timer.cancel
     * discards scheduled tasks, and TimerTask.cancel stops any further runs of this task.
     */
    public void stopTimer() {
    	if (ticketingTimer != null) {
    		ticketingTimer.cancel();
    	}
    	if (eventticketingTimeTask != null) {
    		eventticketingTimeTask.cancel();
    	}    	
    }
    
    @Override
    public void onDestroy() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"onDestroy");
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"onPause");
    	}
    	super.onPause();
    }
    
    /**
     * The countdown stops whenever the screen stops being visible. onResume builds a new task with
     * the same 600000 figure.
     */
    @Override
    public void onStop() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"onStop");
    	}
		stopTimer();
    	super.onStop();
    }
    
    @Override
    protected void onStart() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"onStart");
    	}
    	super.onStart();
    }
    
    /**
     * The timer starts on every resume while a transaction exists. Without one, the dialog clears
     * rat.bnUTSVLoginForLogoutWarning before finishing.
     */
    @Override
    protected void onResume() {
    	if (ResourceTaker.ISDEBUG) {
    		Log.d(this.getClass().getName(),"onResume");
    	}
    	
      	if (rat.getCurrentUTSVTransactionUtil() != null) {
      		/*
      		 * start Timer
      		 */
      		startTimer();

      	}
      	else {
			String strMessage = getResources().getString(R.string.event_login_session_timeout);
			showError("",strMessage,new DialogInterface.OnCancelListener() {
				@Override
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
    	if (_AbstractResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(),"on KeyBack"); }
        // Only the first back event starts the release, not key repeats. That event is consumed
        // here, so the release decides when the screen closes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	releaseTempSeatAndBack();
        	return true;
        }    	
    	return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Confirms the temporary seats into the basket. It needs an active transaction and at least
	 * one seat id. With no seats it only prompts the user to pick seats; with no transaction it
	 * shows an unknown error and leaves.
	 */
	private void add2Basket() {
		if (rat.getCurrentUTSVTransactionUtil() != null && ltTempSeatIdList != null && ltTempSeatIdList.size() > 0) {
			
			final UTSVTransactionUtil tranUtil = rat.getCurrentUTSVTransactionUtil();   						        			  

			showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					// The confirm call and the result handling run in kickOff of a MapIOThread,
					// started from a Runnable posted to _Handler. The returned map is the
					// unchanged input.
					MapIOThread t = new MapIOThread(new HashMap()) {

						@Override
						public Map kickOff(Map input) throws Throwable {
							
							/*
							 * Prepare block type list for this seats
							 */
							List<String> selectedSeatIdList = new ArrayList<String>();
							List<String> selectedSeatBlockTypeList = new ArrayList<String>();
							// This is the same list object as ltTempSeatIdList, not a copy.
							List<String> finalizedSeatIdList = ltTempSeatIdList;
							
							/*
							 * Get block type id from seat bean list as they are still hold  
							 */
							if (seatBeanList != null && seatBeanList.size() > 0) {
								for(SeatBean seatBean: seatBeanList) {
									/*
									 * Get Block for the seat
									 */
									for(String strSeatId: ltTempSeatIdList) {
										if (strSeatId.equals(seatBean.strId)) {
											selectedSeatBlockTypeList.add(seatBean.strBlockTypeId);
										}
									}
								}
							}	
							
							/*
							 * Prepare ticket type id for selected seats by default the 1st one in the list 
							 */ 							
							ShowPriceBean defualtShowPriceBean = showPriceList.get(0);
							String defualtTicketTypeId = defualtShowPriceBean.strTicketTypeId;
							// The float price is widened to double for the confirm call.
							Double defualtPriceAmount = Float.valueOf(defualtShowPriceBean.ftUnitPrice).doubleValue();
							
							if (ResourceTaker.ISDEBUG) { Log.d(this.getClass().getName(),"finalizedSeatIdList: " + finalizedSeatIdList.size()); }						
							
							try {								
								tranUtil.confirmTempTransactionSeatBeanList(showBean,strCurrentPriceZoneId, finalizedSeatIdList,selectedSeatBlockTypeList,defualtTicketTypeId,defualtPriceAmount);								
								
								/*
								 * Move to BasketActivity
								 */
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
										// The result dialog is not cancelable, so the user must
										// choose the basket or another event. Both choices finish
										// this screen.
										builder.setCancelable(false);
										builder.setMessage(R.string.event_add_to_basket_success);
										builder.setPositiveButton(R.string.event_goto_basket, new DialogInterface.OnClickListener() {												
											@Override
											public void onClick(DialogInterface dialog, int which) {							
												Intent intent = new Intent(_self,BasketActivity.class);
												startActivity(intent);
												finish();
											}
										});
										builder.setNegativeButton(R.string.event_goto_otherevent, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(_self, EventListActivity.class);
												// CLEAR_TOP brings back an existing event list
												// instance and removes the screens above it.
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
												finish();
											}
										});
										dismissLoading();
										
										/*
										 * Prompt the Result Dialog
										 */
										builder.show();																					
									}
								});										
								
							} catch (IllegalStateException e) {
								dismissLoading();
								
								String strMessage = getResources().getString(R.string.error_unknown);
								
								showError("",strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										releaseTempSeatAndBack();										
									}
								});																														
							} catch (ExcryptException e) {
								dismissLoading();
								
								String strMessage = getResources().getString(R.string.error_unknown);
								
								showError("",strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										releaseTempSeatAndBack();										
									}
								});								
							} catch (CLAPI2Exception e) {
								dismissLoading();
								
								String strMessage = getResources().getString(R.string.error_unknown);
								
								/*
								 * Session invalid: logout and leave
								 */
								if (e.getErrorCode() == 12091 ||
									e.getErrorCode() == 12591 ||
									e.getErrorCode() == 13091 ||
									e.getErrorCode() == 14091 ||
									e.getErrorCode() == 15091 ||
									e.getErrorCode() == 16091 ||
									e.getErrorCode() == 17091 ||
									e.getErrorCode() == 10091) {
													
									// Logout runs only after the user dismisses this dialog. It
									// then stops the timer, hides the timer row and finishes
									// without releasing seats.
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
									showError("",strMessage, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
											_Handler.post(new Runnable() {
												
												@Override
												public void run() {
													rat.logoutUTSVTransaction();					
													stopTimer();
													llTimer.setVisibility(View.GONE);																						
													finish();
													dismissLoading();														
												}
											});
										}													
									});									
								}
								else {
									// Codes not matched below get the generic unable-to-hold
									// message. In debug builds the numeric code and the server
									// message are added to the text.
									if (e.getErrorCode() == 12009) {
										/*
										 * seat held by other
										 */
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);	
									}
									else if (e.intCode == 12507 || e.intCode == 12007) {
										/*
										 * Ticketing Power / Quota Insuffient
										 */									
										strMessage = getResources().getString(R.string.error_insufficientquota);
									}
									else if (e.getErrorCode() == 12509) {
										/*
										 * seat held by other
										 */
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);	
									}
									else if (e.getErrorCode() == 12506 || e.getErrorCode() == 12005) {
										/*
										 * Maximum Ticket Exceed
										 */
										strMessage = getResources().getString(R.string.error_maxtixexceed);								
									}	
									else if (e.getErrorCode() == 12508 || e.getErrorCode() == 12008) {
										/*
										 * Personal Ticket Limit Exceed
										 */
										strMessage = getResources().getString(R.string.error_personaltixexceed);								
									}
									else {
										strMessage = getResources().getString(R.string.event_unablehold);
									}
									
									if (ResourceTaker.ISDEBUG) {									
										strMessage += "\n" + e.getErrorCode() +":"+ e.getMessage();
									}									
									
									showError("",strMessage, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											releaseTempSeatAndBack();										
										}
									});
								}
							} catch (ParseException e) {
								dismissLoading();
								
								String strMessage = getResources().getString(R.string.error_unknown);
								
								showError("",strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										releaseTempSeatAndBack();										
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
		else if (rat.getCurrentUTSVTransactionUtil() != null && (ltTempSeatIdList == null || ltTempSeatIdList.size() < 1)) { 
			
			_Handler.post(new Runnable() {																	
				@Override
				public void run() {
					String strMessage = getResources().getString(R.string.event_please_select_seat);
					showError("",strMessage, null);
				}
			});																	
		}	
		else {
			// The transaction is gone. Dismissing the unknown-error message reaches
			// releaseTempSeatAndBack, which finishes directly because no transaction exists.
			_Handler.post(new Runnable() {																	
				@Override
				public void run() {

					dismissLoading();
					
					String strMessage = getResources().getString(R.string.error_unknown);
					showError("",strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							releaseTempSeatAndBack();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Releases the seats held for the current show and price zone, then finishes. Without a
	 * transaction it finishes at once, so every exit route can call it.
	 */
	private void releaseTempSeatAndBack() {
		
		if (rat.getCurrentUTSVTransactionUtil() != null) { 
			
			final UTSVTransactionUtil tranUtil = rat.getCurrentUTSVTransactionUtil();		        			  

			showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					MapIOThread t = new MapIOThread(new HashMap()) {

						@Override
						public Map kickOff(Map input) throws Throwable {
							try {
								// finish is called only after the release call returns without an
								// exception. Any failure is routed to the catches below instead.
								tranUtil.releaseShowTempBestSeats(strCurrentShowId, strCurrentPriceZoneId);
								finish();
								dismissLoading();
							} catch (CLAPI2Exception e) {
								dismissLoading();
								
								String strMessage = getResources().getString(R.string.error_unknown);
								
								/*
								 * Session invalid: logout and leave
								 */
								if (e.getErrorCode() == 12091 ||
									e.getErrorCode() == 12591 ||
									e.getErrorCode() == 13091 ||
									e.getErrorCode() == 14091 ||
									e.getErrorCode() == 15091 ||
									e.getErrorCode() == 16091 ||
									e.getErrorCode() == 17091 ||
									e.getErrorCode() == 10091) {
													
									strMessage = getResources().getString(R.string.error_login_sessionexpired);
									// The countdown stops before the dialog, so timerEnd cannot
									// fire on top of it. Logout waits until the dialog is
									// dismissed.
									stopTimer();
									showError("",strMessage, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
											_Handler.post(new Runnable() {
												
												@Override
												public void run() {
													rat.logoutUTSVTransaction();		
													llTimer.setVisibility(View.GONE);																						
													finish();
													dismissLoading();														
												}
											});
										}													
									});

								}
								else {
									if (e.getErrorCode() == 12009) {
										/*
										 * seat held by other
										 */
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
									}
									else if (e.intCode == 12507 || e.intCode == 12007) {
										/*
										 * Ticketing Power / Quota Insuffient
										 */									
										strMessage = getResources().getString(R.string.error_insufficientquota);
									}
									else if (e.getErrorCode() == 12509) {
										/*
										 * seat held by other
										 */
										strMessage = getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
									}
									else if (e.getErrorCode() == 12506 || e.getErrorCode() == 12005) {
										/*
										 * Maximum Ticket Exceed
										 */
										strMessage = getResources().getString(R.string.error_maxtixexceed);								
									}
									else if (e.getErrorCode() == 12508 || e.getErrorCode() == 12008) {
										/*
										 * Personal Ticket Limit Exceed
										 */
										strMessage = getResources().getString(R.string.error_personaltixexceed);								
									}
									else {
										strMessage = getResources().getString(R.string.event_unablehold);
									}
									
									// For other server codes the screen closes without logging
									// out, and the timer is stopped first.
									stopTimer();
									showError("",strMessage, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											llTimer.setVisibility(View.GONE);
											finish();
											dismissLoading();
										}
									}); 
								}

							} catch (Exception e) {
								String strMessage = getResources().getString(R.string.error_unknown);															
								stopTimer();
								showError("",strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_logout), null);
										_Handler.post(new Runnable() {
											
											@Override
											public void run() {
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
		}
		else {
			finish();
		}		
	}
    
	/**
	 * A dialog that shows the seat-plan image for a show. It reuses a drawable cached per show
	 * through rat, or downloads one from the seat-plan entry's file content and caches it.
	 */
	protected class SeatPlanDialog extends Dialog {
		ShowBean showBean;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.previewseatplan);    
	        
			final ImageView imgSeatPlanTemplate = (ImageView)findViewById(R.id.imgSeatPlan);   
			final View VwProgress = findViewById(R.id.loadingView);
	        
			try {				
				// A cached drawable is shown at once. Otherwise the first matching seat-plan
				// entry's file content is queued for download.
				if (rat.getEventShowGroupSeatPlanTemplateDrawable(showBean) == null) {
					for(ShowGroupSupportInfoBean bean: showGroupSupportInfoList) {
						if (bean.strShowGroupId.equals(showBean.strShowGroupId) && 
							bean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS") &&
							bean.strFileContent != null) {
							String strUrl = bean.strFileContent;
							rat.queueDownloadImage(strUrl, rat.getDefImageUtil(), new BasicCallBack<Drawable>() {
								@Override
								public void recivedData(final Drawable drawable) {
									rat.setEventShowGroupSeatPlanTemplateDrawable(showBean,drawable);
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											imgSeatPlanTemplate.setImageDrawable(drawable);
											VwProgress.setVisibility(View.GONE);
											imgSeatPlanTemplate.setVisibility(View.VISIBLE);
										}
									});
								}

								// On a failed download the progress view stays and the image stays
								// hidden.
								@Override
								public void onFail(Exception ex) {
								}
							});																						
							break;
						}
					}
				}		
				else {
					imgSeatPlanTemplate.setImageDrawable(rat.getEventShowGroupSeatPlanTemplateDrawable(showBean));							
					VwProgress.setVisibility(View.GONE);
					imgSeatPlanTemplate.setVisibility(View.VISIBLE);								
				}
			} catch (Exception e) {
				// seat plan image stays hidden
			}	    	
			
			
			findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {											
				@Override
				public void onClick(View v) {
					SeatPlanDialog.this.dismiss();

				}
			}); 
			
	    }           
		public SeatPlanDialog(Context context, ShowBean showBean) {
			super(context);
			this.showBean = showBean;
			// Color 0 is fully transparent, so only the layout's own drawing shows.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}         
	}
    
	/**
	 * A full-screen dialog that renders the seat-plan image in a WebView. Its page is built by
	 * genHTML and loaded once the HTML is ready.
	 */
	protected class SeatPlanDialogWebView extends Dialog {
		ShowBean showBean;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.selecthousedailog);  
	        
			final View VwProgress = findViewById(R.id.loadingView);
			final WebView wvFloorPlan = (WebView)findViewById(R.id.wvFloorPlan); 
			final TextView txtTitle = (TextView)findViewById(R.id.txtTitle);

	        txtTitle.setText(R.string.event_preview_seatplan);
	        wvFloorPlan.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        
	        // Script alerts are logged and, in debug builds, shown in a native dialog.
	        // result.confirm always runs, so the page script continues.
	        wvFloorPlan.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					Log.d(this.getClass().getName(),"Data from webview" + message);
					
					if (ResourceTaker.ISDEBUG){
						AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
						alertBldr.setMessage(message);
						alertBldr.setTitle("Alert");
						alertBldr.show();
					}
					result.confirm();
					return true;
				}
	        });
	        
	        // An empty WebViewClient keeps link navigation inside this WebView instead of passing
	        // it to an outside browser.
	        wvFloorPlan.setWebViewClient(new WebViewClient() {
	        });

	        // JavaScript must be enabled for the inlined scripts and the init onload handler. Zoom
	        // and a wide viewport let the user pan and scale the image.
	        wvFloorPlan.getSettings().setJavaScriptEnabled(true);  
	        wvFloorPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); 
	        wvFloorPlan.getSettings().setSupportZoom(true);
	        wvFloorPlan.getSettings().setBuiltInZoomControls(true);
	        wvFloorPlan.getSettings().setUseWideViewPort(true);
	    	// Scripts reach this object as ViewController2. On current Android versions only
	    	// methods carrying the JavascriptInterface annotation, here getWidth, can be called
	    	// from the page.
	    	wvFloorPlan.addJavascriptInterface(new _AbstractViewController(_self,wvFloorPlan) {						
				/*
				 * Receives the page width / height from the page script
				 */
				@android.webkit.JavascriptInterface
				public void getWidth(String wid, String hei) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(),"width:" + wid + "/height:" + hei);
					}
				}
				
				public void loadHouse(String strHouseId) {
				}

			}, "ViewController2");	  
	        
	    	// The show id is read once here and used to name the base URL of the loaded page.
	    	final String strShowId = showBean.strId;
	    	_Handler.post(new Runnable() {
				@Override
				public void run() {
					MapIOThread t = new MapIOThread(new HashMap()) {
						@Override
						public Map kickOff(Map input) throws Throwable {
							
							// Building the HTML reads two asset files through rat. That work
							// happens inside kickOff, and loading the page is posted back to
							// _Handler.
							final String strHTML = genHTML();

							_Handler.post(new Runnable() {
								@Override
								public void run() {
									VwProgress.setVisibility(View.GONE);									
									wvFloorPlan.setVisibility(View.VISIBLE);
									// Loading with a base URL lets the page resolve relative
									// references against it. The HTML is declared as ISO8859-1 and
									// no history URL is kept.
									wvFloorPlan.loadDataWithBaseURL("http://ticketing.example/java/app/android/" + "fp_" + strShowId + ".html", strHTML,"text/html" ,"ISO8859-1", null);
								}
							});
							return input;
						}
					};
					t.start();							
				}
			});
	        
			findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {											
				@Override
				public void onClick(View v) {
					SeatPlanDialogWebView.this.dismiss();

				}
			}); 
			
	    }           
		/**
		 * Theme_Light makes the dialog a full light-themed window. The third argument is not
		 * stored: genHTML reads the activity's showGroupSupportInfoBean field, which is the same
		 * object buildLayout passes here.
		 */
		public SeatPlanDialogWebView(Context context, ShowBean showBean, ShowGroupSupportInfoBean showGroupSupportInfoBean) {
			super(context,android.R.style.Theme_Light);
			this.showBean = showBean;
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
		
		/**
		 * Builds a self-contained page: both scripts are inlined into the head, the body runs init
		 * on load, and it holds the seat-plan image plus a transparent image stacked above it at
		 * z-index 20.
		 */
		private String genHTML() {
	   	     String strHTML = "<HTML>";
	   	     strHTML += "<HEAD>";
	   	     strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script>";
	   	     strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/previewseatplan.js") + "</script>";
	   	     strHTML += "</HEAD>";
	   	     strHTML += "<BODY onload=\"init();\" >"; 
	   	     // htmlEncode escapes quotes and angle brackets in the image address, so the value
	   	     // cannot end the src attribute early.
	   	     strHTML += "<img src=\"" + TextUtils.htmlEncode(showGroupSupportInfoBean.strFileContent) + "\" style=\"position: absolute; \" id=\"seatplan\" /> \n";
	   	     strHTML += "<img src=\"" + "http://ticketing.example/java/app/android/" + "images/transparent.png" + "\" id=\"transparent\" style=\"position: absolute; z-index:20; \" />";
	   	     strHTML += "</BODY>";
	   	     strHTML += "</HTML>";
	   	     return strHTML;

		}       	    
	}    
	
	
	/**
	 * Orders prices ascending by unit price. processData wraps it in reverseOrder for a
	 * highest-first list. A NaN price compares as equal to everything, because both tests are
	 * false.
	 */
	protected class ShowPriceComparator implements Comparator<ShowPriceBean> {
		@Override
		public int compare(ShowPriceBean lhs, ShowPriceBean rhs) {
			return (lhs.ftUnitPrice > rhs.ftUnitPrice ? 1 : (lhs.ftUnitPrice < rhs.ftUnitPrice ? -1 : 0));
		}  
	}	
}
