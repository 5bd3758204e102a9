/*
 * Shows the performances of one event on one date and lets a logged-in user choose ticket
 * quantities and request seats. onCreate checks the intent extras, builds the views and starts
 * eight data requests; whichever callback completes the set runs processData, which keeps only the
 * shows that can be sold. loadEventShowPriceList then fetches the seat template, and
 * buildEventShowPriceList makes one quantity spinner per price-zone and ticket-type pair, kept
 * aligned by index with several parallel lists. After a login dialog opens a transaction and a
 * ten-minute timer, checkSelectedTicketType validates the spinners and getBestSeat requests seats
 * and opens the next screen.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.HouseBean;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.PriceZoneBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowGroupSupportInfoBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.ShowSeatTemplateBean;
import com.evnevo.CityLine2.Beans.TicketTypeBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.CLAPI2Exception;
import com.evnevo.CityLine2.CLAPI2ServerErrorException;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Members such as rat, _Handler, _self, showLoading, showError, dismissLoading, ticketingTimer and
 * eventticketingTimeTask are not declared in this class and come from _Abstract4TabActivity or its
 * ancestors. Most view changes are posted to _Handler. Blocking transaction calls run inside
 * anonymous MapIOThread subclasses, which are started with start() and do their work in kickOff.
 */
public class EventShowDetailActivity extends _Abstract4TabActivity {
	
	/**
	 * Intent extra key for the event id. If the value is null or empty, onCreate shows the
	 * unknown-error dialog and finishes the activity when that dialog is cancelled. processData
	 * matches the value against ShowEventBean.strId, and getBestSeat forwards it to the next
	 * screen as EVENTID.
	 */
	public static final String EXTRA_EVENTID = "EVENTID";
	
	/**
	 * Intent extra key for the show date. The value must have the same yyyy/MM/dd form that
	 * showEventSdf produces in GMT+8, because processData keeps a show only when the show's
	 * formatted date string equals this value exactly. A value in any other form matches no show,
	 * and loadEventInfo then reports an error.
	 */
	public static final String EXTRA_SHOWDATE = "SHOWDATE";
	
	/**
	 * Intent extra key that names the calling screen. Only the value VENUEDETAIL changes behaviour
	 * here: with an open transaction, leaving the screen asks for confirmation and logs the
	 * transaction out. getBestSeat passes the value on as FROM in four of its five intents.
	 */
	public static final String EXTRA_FROM = "FROM";
	
	/**
	 * Event whose strId equals strCurrentShowEventId, picked from showEventList by processData.
	 * Its strOId selects the show groups, and loadEventInfo reads its names.
	 */
	ShowEventBean	showEventBean;
	
	/**
	 * Currently selected show, set from showList by loadEventShowPriceList and by
	 * buildEventShowPriceList. Its intMaxTransaction bounds the quantity spinners and the quota
	 * checks. It is also handed to the seat plan dialog and to getTempBestSeat.
	 */
	ShowBean showBean;
	
	BeanArrayList<ShowEventBean> showEventList;
	
	/**
	 * Filled by its initData callback with every show. processData then replaces it with the
	 * filtered list sorted by show time, and from then on index i of the date picker refers to
	 * showList.get(i).
	 */
	BeanArrayList<ShowBean> showList;
	
	/**
	 * Replaced by processData with the groups of the current event only, without duplicates by
	 * strOId.
	 */
	BeanArrayList<ShowGroupBean> showGroupList;
	
	/**
	 * Support info entries. An entry of the show's group with nature SEATPLAN_GRAPHICS and a
	 * non-null strFileContent supplies the seat plan image and makes the preview button visible.
	 */
	BeanArrayList<ShowGroupSupportInfoBean> showGroupSupportInfoList;
	
	/**
	 * All show prices as received. For each show it keeps, processData copies that show's entries
	 * with strNature 0 ticket types into mpShowId2ShowPriceList.
	 */
	BeanArrayList<ShowPriceBean> showPriceList;
	
	/**
	 * Seat template of the current show, fetched in loadEventShowPriceList. getBestSeat looks up
	 * the returned house id in its houseList to read the house nature.
	 */
	ShowSeatTemplateBean showSeatTemplateBean;
	
	/**
	 * View schedules. processData keeps a show only if some schedule names the show's id and the
	 * current time lies inside that schedule's view window.
	 */
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	
	/**
	 * Show locations. A show is kept only when a location exists for its show group, and the
	 * strSeatNature of that location later decides whether seating is FREE.
	 */
	BeanArrayList<ShowLocationBean> showLocationList;
	
	/**
	 * Lookup data. Its ticketTypeList, venueList and priceZoneList are used to filter shows and to
	 * label the price rows.
	 */
	MiscellaneousBean miscBean;
	
	TextView txtEventName;
	
	TextView txtEventLocation;
	
	TextView txtEventShowDate;
	
	/**
	 * Date picker trigger. loadEventInfo makes it visible only when more than one show remains
	 * after filtering.
	 */
	TextView txtEventShowDateList;
	
	/**
	 * Adjacent-seat checkbox. The choice is kept only as the visibility of imgCheckAdjacentSeat:
	 * VISIBLE means getBestSeat asks for adjacent seats.
	 */
	RelativeLayout rlCheckAdjacentSeat;
	
	ImageView imgCheckAdjacentSeat;
	
	/**
	 * Container for the price rows. buildEventShowPriceList empties it and adds one inflated
	 * tickettypeitem view per row.
	 */
	LinearLayout llTicketTypeList;
	
	/**
	 * Countdown area. It is visible exactly while llTransSection is visible, that is, while a
	 * transaction exists.
	 */
	LinearLayout llTimer;
	
	TextView txtTimer;
	
	/**
	 * Current position of the user. Event id and date come from the intent. The show id is set by
	 * loadEventShowPriceList and its group by buildEventShowPriceList. The price zone is set only
	 * when checkSelectedTicketType succeeds.
	 */
	String strCurrentShowEventId;
	
	String strCurrentShowDate;
	
	String strCurrentShowId;
	
	String strCurrentShowGroupId;
	
	String strCurrentPriceZoneId;
	
	/**
	 * The login section and the transaction section are kept mutually exclusive: one is VISIBLE
	 * and the other GONE, depending on whether rat has a current transaction.
	 */
	LinearLayout	llLoginSection;
	
	LinearLayout	llTransSection;
	
	LinearLayout	llPreviewSeatPlan;
	
	/**
	 * Normal purchase button. loadEventShowPriceList hides it when the location of the show has
	 * seat nature FREE.
	 */
	View btnNormalTran;
	
	/**
	 * Fast purchase button. Unlike btnNormalTran it is not hidden for FREE seating, and it passes
	 * FAST to getBestSeat, which sends non-FREE houses to BestSeatsActivity instead of the seating
	 * plan.
	 */
	View btnFastTran;
	
	/**
	 * Day format used only to match show dates against strCurrentShowDate. onCreate sets its time
	 * zone to GMT+8 before any use.
	 */
	public final SimpleDateFormat showEventSdf = 
		new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Display format for show date and time in the header and in the date picker. onCreate also
	 * sets it to GMT+8.
	 */
	public final SimpleDateFormat showSdf = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Two-decimal price format, so a unit price of 150 shows as 150.00 in row labels and debug
	 * logs.
	 */
	public final DecimalFormat df = new DecimalFormat("0.00");
	
	/**
	 * One slot per initData request: 0 misc, 1 show groups, 2 events, 3 shows, 4 prices, 5
	 * locations, 6 schedules, 7 support info. isCalling keeps the boolean each getData call
	 * returned and is set back to false when that data arrives.
	 */
	private boolean[] isCalling = new boolean[8];
	
	/**
	 * Set to true by each success callback. processData runs only when all eight slots are true,
	 * so a single failed request keeps it from ever running.
	 */
	private boolean[] isCalled  = new boolean[8];
	
	/**
	 * Quantity spinners in row order. Index i here matches index i of spinnerItemTicketTypeList,
	 * spinnerItemTicketTypeNameList, spinnerItemPriceZoneList, spinnerItemTicketPriceAmountList
	 * and spinerItemAmountList. buildEventShowPriceList rebuilds all six together, and they must
	 * stay the same length.
	 */
	ArrayList<Spinner> spvList	=new ArrayList<Spinner>();
	
	/**
	 * Last preview dialog created by the preview click handler. A new one replaces it on every
	 * click.
	 */
	Dialog seatPlanDialog = null;
	
	List<String> priceZoneIdList = new ArrayList<String>();
	
	/**
	 * Per-row ticket type id; the lists that follow hold the row's price zone id, label, unit
	 * price and quantity choices. See spvList for the index rule.
	 */
	List<String> spinnerItemTicketTypeList = 
		new ArrayList<String>();
	
	List<String> spinnerItemPriceZoneList =
		new ArrayList<String>();
	
	List<String> spinnerItemTicketTypeNameList =
		new ArrayList<String>();
	
	List<Float> spinnerItemTicketPriceAmountList =
		new ArrayList<Float>();
	
	/**
	 * For each row, the quantity texts 0 to intMaxTransaction. A spinner's selected position
	 * indexes into this list.
	 */
	List<List<String>> spinerItemAmountList =
		new ArrayList<List<String>>();
	
	/**
	 * Venue of each kept show, keyed by show id. buildEventShowPriceList reads it for the location
	 * text.
	 */
	Map<String, VenueBean> mpShowId2VenueBean = new HashMap<String, VenueBean>();
	
	/**
	 * Location of each show group; loadEventShowPriceList and getBestSeat read strSeatNature from
	 * it. processData adds an entry for every show it keeps, so a lookup for the group of a show
	 * from showList finds one.
	 */
	Map<String, ShowLocationBean> mpShowGroupId2LocationBean = 
			new HashMap<String, ShowLocationBean>();
	
	/**
	 * Prices of each kept show, limited to ticket types with strNature 0 and sorted by the
	 * reversed ShowPriceComparator.
	 */
	Map<String, BeanArrayList<ShowPriceBean>> mpShowId2ShowPriceList = 
			new HashMap<String, BeanArrayList<ShowPriceBean>>();
	
	Map<String, ArrayList<String>> mpShowId2SpinnerItemTicketTypeList = new
		HashMap<String, ArrayList<String>>();
	
	Map<String, ArrayList<String>> mpShowId2SpinnerItemTicketTypeNameList = new
		HashMap<String, ArrayList<String>>();
	
	Map<String, ArrayList<Double>> mpShowId2SpinnerItemTicketPriceAmountList = new
		HashMap<String, ArrayList<Double>>();

	/**
	 * Price zones that have a non-zero quantity, filled by checkSelectedTicketType. On success it
	 * holds exactly one zone.
	 */
	List<String> ltSelectedPriceZone = new ArrayList<String>();
	
	/**
	 * Per zone, the ticket type ids chosen. This list sets the order of the lists passed to
	 * getTempBestSeat.
	 */
	Map<String, List<String>> mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();

	/**
	 * Per zone and ticket type, the unit price and the quantity. getBestSeat reads the entry for
	 * strCurrentPriceZoneId and then clears these maps.
	 */
	Map<String, Map<String, Float>> mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
	
	Map<String, Map<String, Integer>> mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();

	
	/**
	 * Caller tag from EXTRA_FROM. onCreate may overwrite the default with null, which the
	 * VENUEDETAIL.equals checks accept without error.
	 */
	String strFrom = "";
	
	/**
	 * True while a spinner's touch check or its one-zone error dialog is pending. While it is
	 * true, further touches are consumed. It is cleared when the check passes or when the error
	 * dialog is cancelled.
	 */
	boolean bnCheckingSpinner = false;
	
	/**
	 * Sets both date formats to GMT+8 first, then reads the three extras. The screen is built and
	 * loading starts only when event id and show date are both present and non-empty. Otherwise an
	 * error dialog finishes the activity on cancel and no layout is set, which onResume detects
	 * through a null llLoginSection.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        this.showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        
        this.showSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        
        // getExtras returns null when the intent carries no extras; both ids then stay null and
        // fall into the first error branch.
        Bundle extras = this.getIntent().getExtras();
        
        if (extras != null) {
        
        	this.strCurrentShowEventId = extras.getString(EventShowDetailActivity.EXTRA_EVENTID);
        	
        	this.strCurrentShowDate = extras.getString(EventShowDetailActivity.EXTRA_SHOWDATE);
        	
        	this.strFrom = extras.getString(EventShowDetailActivity.EXTRA_FROM);
        	
        }
        
        if (this.strCurrentShowEventId == null || this.strCurrentShowDate == null) {
       	
        	// The null branch and the empty-string branch below behave the same way: unknown
        	// error, then finish on cancel.
        	String strMessage = this.getResources().getString(R.string.error_unknown);
        	
        	this.showError("", strMessage, new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					
					EventShowDetailActivity.this.finish();
					
				}}
        	);
        	
        } else if (this.strCurrentShowEventId.equals("") || this.strCurrentShowDate.equals("")) {
        	
        	String strMessage = this.getResources().getString(R.string.error_unknown);
        	
        	this.showError("", strMessage, new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					
					EventShowDetailActivity.this.finish();
					
				}}
        	);
        	
        } else {
        
            // buildLayout must run before initData, because the callbacks started by initData and
            // the steps after them write into the views that buildLayout finds.
            this.buildLayout();
		
            this.initData();
            
        }
        
        // Logged on every creation, the error paths included.
        rat.getLogTool().logItem("section", "evtshowdetail");
    	
    }
    
    /**
     * Sets the eventshowdetail layout, caches its views, wires every click handler and shows the
     * login or transaction section according to rat.getCurrentUTSVTransactionUtil(). No data is
     * read here; loadEventInfo and buildEventShowPriceList fill the header texts and price rows
     * later.
     */
    private void buildLayout() {
    	
    	setContentView(R.layout.eventshowdetail);
    	
    	findViewById(R.id.btn_back).setOnClickListener(
            	
            	new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					
    					// Leaving the venue detail flow with an open transaction asks for
    					// confirmation: yes logs the transaction out and finishes, no keeps the
    					// screen. In every other case the button simply finishes. onKeyDown
    					// applies the same rule to the hardware back key.
    					if ("VENUEDETAIL".equals(EventShowDetailActivity.this.strFrom) && EventShowDetailActivity.this.rat.getCurrentUTSVTransactionUtil() != null) {
    						
    						_Handler.post(
                        			
                        			new Runnable() {

    									@Override
    									public void run() {

    										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
    					            		builder.setMessage(R.string.event_leaveeventticketing_warning);
    					            		
    					            		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    					            		           public void onClick(DialogInterface dialog, int id) {
    					            		           
    					            		    	   _Handler.post(
    		                                            		
    					            		    			   new Runnable() {

    						                                        @Override
    						                                        public void run() {

    						                                        	// The logout runs before finish, so the transaction
    						                                        	// is closed even though the screen goes away.
    						                                        	rat.logoutUTSVTransaction();
    						                                        	
    						                                        	EventShowDetailActivity.this.finish();
    						                                        	
    						                                        }
    						                                        
    						                                    } 
    	                                                
    	                                            );
    					            		           }
    					            		});
    					            		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    					            		           public void onClick(DialogInterface dialog, int id) {
    					            		               // User cancelled the dialog
    					            		           }
    					            		});
    	                            		// No cancel handler is set on the dialog, so
    	                            		// dismissing it any other way behaves like no.
    	                            		builder.show();
    									
    									}}
    								);
    						
    					} else {
    				    	
    						EventShowDetailActivity.this.finish();
    						
    					}				    
    				}
    	        	
    	        }
    	);
    	
    	this.txtEventName = (TextView) findViewById(R.id.textEventName);
    	
    	this.txtEventLocation = (TextView) findViewById(R.id.textEventLocation);
    	
    	this.txtEventShowDate = (TextView) findViewById(R.id.textSchDate);
    	
    	this.txtEventShowDateList = (TextView) findViewById(R.id.textSchDateList);
    	
    	this.rlCheckAdjacentSeat = (RelativeLayout) this.findViewById(R.id.checkBoxRelativeLayout); 
    	
    	this.imgCheckAdjacentSeat = (ImageView) this.findViewById(R.id.checkBox); 
    	
    	rlCheckAdjacentSeat.setOnClickListener(
    			
    			new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						_Handler.post(
                    			
                    			new Runnable() {

									@Override
									public void run() {
										
										// Toggles the check image between VISIBLE and INVISIBLE.
										// INVISIBLE rather than GONE keeps the space of the image,
										// so the row does not change size.
										if(imgCheckAdjacentSeat.getVisibility() != View.VISIBLE){
										
											imgCheckAdjacentSeat.setVisibility(View.VISIBLE);
											
										}else{
											
											imgCheckAdjacentSeat.setVisibility(View.INVISIBLE);
											
										}
									
									}}
								);
						
					}}
    	
    	);
    	
    	this.llTicketTypeList = (LinearLayout) findViewById(R.id.ticketType);
    	
    	this.llTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
    	
    	this.txtTimer = (TextView) findViewById(R.id.textTimer);
    	
    	this.llLoginSection = (LinearLayout) findViewById(R.id.loginsection);
    	
    	this.llTransSection = (LinearLayout) findViewById(R.id.transection);
    	
    	findViewById(R.id.previewseatplan).setOnClickListener(
    			
    			new OnClickListener() {

					@Override
					public void onClick(View view) {
						
						// A new SeatPlanDialogWebView is built on each click with the show
						// selected at that moment, so choosing another show changes what the
						// preview loads.
						EventShowDetailActivity.this.seatPlanDialog = 
							new SeatPlanDialogWebView(_self, EventShowDetailActivity.this.showBean);
						
						Dialog seatPlanDialog = EventShowDetailActivity.this.seatPlanDialog;
						EventShowDetailActivity.this.seatPlanDialog.getWindow();
						// requestWindowFeature has to come before the content view is set, which
						// happens in the dialog's onCreate during show(), so this order is
						// required.
						seatPlanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						EventShowDetailActivity.this.seatPlanDialog.show();					
						
					}}
    	
    	);
    	
        findViewById(R.id.login).setOnClickListener(
        		
        		new OnClickListener() {					
					@Override
					public void onClick(View view) {
						
						// Member login. On success LoginDialog switches the screen to the
						// transaction section and starts the timer.
						Dialog dialog = new LoginDialog(_self);
						
						dialog.getWindow();
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						
						dialog.show();
						
					}
				}
        		
        );
        
        findViewById(R.id.nonmemberlogin).setOnClickListener(
        		
        		new OnClickListener() {					
					@Override
					public void onClick(View view) {
						
						// Non-member login with six characters of a card number. Success has the
						// same effect on this screen as member login.
						Dialog dialog = new NonMemberLoginDialog(_self);
						
						dialog.getWindow();
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						
						dialog.show();
						
					}
				}
        		
        );
        
        findViewById(R.id.register).setOnClickListener(
        		
        		new OnClickListener() {					
					@Override
					public void onClick(View v) {
	        			
	        			// Shows loading, opens CommonWebActivity with the registration address in
	        			// the URL extra and logs the section. The finally block dismisses the
	        			// loading whether or not starting the activity threw, and a failure also
	        			// shows an unknown-error dialog.
	        			try {
	        			
	        				EventShowDetailActivity.this.showLoading(
	        						
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_login),
		            			null);
	        				
	        				
		                	Intent intent = new Intent(EventShowDetailActivity.this, 
		                			CommonWebActivity.class);
		                	
		                	intent.putExtra("URL", "https://m.ticketing.example/mobile/android/getIMEI.jsp");
		                	
		                	EventShowDetailActivity.this.startActivity(intent);
		                	
		                	rat.getLogTool().logItem("section", "register");
	        			
	        			} catch (Exception e) {
		                	
	        				if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "register onclick: " + e.toString());
	        				
	    					String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
	    					
	    					EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

	    						@Override
	    						public void onCancel(DialogInterface dialog) {
	    							
	    							EventShowDetailActivity.this.dismissLoading();
	    							
	    						}}
	    					
	    					);
	    				
		                } finally {
		                	EventShowDetailActivity.this.dismissLoading();
		                }
						
					}
				}
        		
        );
    	
        btnNormalTran = findViewById(R.id.normaltran);
        
        btnNormalTran.setOnClickListener(
        		
        		new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Both purchase buttons follow the same path: log, show loading, then on
						// _Handler check the spinner selection and request seats only if the check
						// passes. A failed check shows its own message, whose cancel dismisses the
						// loading.
						rat.getLogTool().logItem("section", "evtnrmltrans");
						
						EventShowDetailActivity.this.showLoading(
								
								EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
			            		EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_downloadserver),
			            			null);
						
						_Handler.post(
                    			
                    			new Runnable() {

									@Override
									public void run() {
										
										if(EventShowDetailActivity.this.checkSelectedTicketType()){
										
											// NORMAL sends a numbered house to
											// EventSeatingPlanActivity once best seats come back.
											EventShowDetailActivity.this.getBestSeat("NORMAL");
										
										}
									
									}}
								);
						
						
					}
				}
    	);
        
        btnFastTran = findViewById(R.id.fasttran);
        
        btnFastTran.setOnClickListener(
        		
        		new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						rat.getLogTool().logItem("section", "evtfasttrans");
						
						EventShowDetailActivity.this.showLoading(
	        					
	            			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
	            			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_downloadserver),
	            			null);		
						
						_Handler.post(
                    			
                    			new Runnable() {

									@Override
									public void run() {
										
										if(EventShowDetailActivity.this.checkSelectedTicketType()){
											// FAST makes getBestSeat open BestSeatsActivity for
											// numbered houses as well.
											EventShowDetailActivity.this.getBestSeat("FAST");
										}
									
									}}
								);	
						
					}
				}
        		
    	);
        
        // Initial section state. onResume computes the same state again each time the screen
        // returns, and also starts the timer.
        if (this.rat.getCurrentUTSVTransactionUtil() != null) {
        	
        	this.llLoginSection.setVisibility(View.GONE);
        	
        	this.llTransSection.setVisibility(View.VISIBLE);
        	
        	this.llTimer.setVisibility(View.VISIBLE);
        	
        } else {
        	
        	this.llLoginSection.setVisibility(View.VISIBLE);
        	
        	this.llTransSection.setVisibility(View.GONE);
        	
        	this.llTimer.setVisibility(View.GONE);
        	
        }
    	
    }
    
    /**
     * Shows the loading dialog and fires eight independent requests through rat's takers. Each
     * success stores its list, marks its isCalled slot and calls processData once every slot is
     * marked, so processData runs from the last callback to arrive, whatever the order. Any
     * failure dismisses loading and shows an error that finishes the activity on cancel. Returns
     * true at once, without waiting for any result.
     */
    private boolean initData() {
        
    	this.showLoading(this.getResources().getString(R.string.loading_win_title),
    					this.getResources().getString(R.string.loading_msg_downloadserver), null);
    	
    	// Slot 0: misc data with ticket types, venues and price zones.
    	this.isCalling[0] = this.rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){

			@Override
			public void recivedData(MiscellaneousBean data) {
				
				EventShowDetailActivity.this.miscBean = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "MiscItem got");
				
				
				EventShowDetailActivity.this.isCalling[0] = false;
				
				EventShowDetailActivity.this.isCalled[0]  = true;
				
				// Every callback repeats this all-eight test, since none of them knows whether it
				// will be the last to arrive.
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "MiscItem fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				// Maps the exception type to a message; unmatched types keep error_unknown.
				// HttpHostConnectException is a subclass of SocketException, so it must be tested
				// before the SocketException branch, or it would show the timeout message instead
				// of error_server_maintain.
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					// When ISDEBUG is true, the message becomes the server's error code and text.
					if (ResourceTaker.ISDEBUG) strMessage = ((CLAPIException)ex).getErrorCode() + ":" + ((CLAPIException)ex).getMessage();
					
				}
				
				// Loading is dismissed before the error, so only the error dialog stays on screen.
				EventShowDetailActivity.this.dismissLoading();
				
				// Cancelling finishes the activity, because later steps read every one of the
				// eight lists.
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 1: show groups, later narrowed to the groups of the current event.
    	this.isCalling[1] = this.rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> data) {
				
				EventShowDetailActivity.this.showGroupList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowGroupItem got");
				
				EventShowDetailActivity.this.isCalling[1] = false;
				
				EventShowDetailActivity.this.isCalled[1]  = true;
				
				Date dtNow = new Date();
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowGroupItem fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					// When ISDEBUG is true, the raw exception message is shown instead.
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 2: events. processData picks the one that matches strCurrentShowEventId.
    	this.isCalling[2] = this.rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				
				EventShowDetailActivity.this.showEventList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowEventItem got size: " + EventShowDetailActivity.this.showEventList.size());
				
				EventShowDetailActivity.this.isCalling[2] = false;
				
				EventShowDetailActivity.this.isCalled[2]  = true;
				
				Date dtNow = new Date();
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowEventItem fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 3: all shows before filtering.
    	this.isCalling[3] = this.rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowBean> data) {
				
				EventShowDetailActivity.this.showList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowBean list got");
				
				EventShowDetailActivity.this.isCalling[3] = false;
				
				EventShowDetailActivity.this.isCalled[3]  = true;
				
				Date dtNow = new Date();
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowEventItem fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 4: show prices.
    	this.isCalling[4] = this.rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				
				EventShowDetailActivity.this.showPriceList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowPriceBean got");
				
				EventShowDetailActivity.this.isCalling[4] = false;
				
				EventShowDetailActivity.this.isCalled[4]  = true;
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowPriceBean fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 5: show locations with their seat nature.
    	this.isCalling[5] = this.rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				
				EventShowDetailActivity.this.showLocationList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowLocationBean got size: " + EventShowDetailActivity.this.showLocationList.size());
				
				EventShowDetailActivity.this.isCalling[5] = false;
				
				EventShowDetailActivity.this.isCalled[5]  = true;
				
				Date dtNow = new Date();
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowLocationBean fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 6: view schedules, which limit when a show is listed.
    	this.isCalling[6] = this.rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				
				EventShowDetailActivity.this.showAcsScheduleList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowAcsScheduleBean got: " + EventShowDetailActivity.this.showAcsScheduleList.size());
				
				EventShowDetailActivity.this.isCalling[6] = false;
				
				EventShowDetailActivity.this.isCalled[6]  = true;
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowAcsScheduleBean fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	// Slot 7: support info, the source of the seat plan image.
    	this.isCalling[7] = this.rat.getEventShowGroupSupportInfoTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupSupportInfoBean>>(){

			@Override
			public void recivedData(BeanArrayList<ShowGroupSupportInfoBean> data) {
				
				EventShowDetailActivity.this.showGroupSupportInfoList = data;
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowGroupSupportInfoBean got: " + EventShowDetailActivity.this.showGroupSupportInfoList.size());
				
				EventShowDetailActivity.this.isCalling[7] = false;
				
				EventShowDetailActivity.this.isCalled[7]  = true;
				
				if (EventShowDetailActivity.this.isCalled[0] &&
					EventShowDetailActivity.this.isCalled[1] &&
					EventShowDetailActivity.this.isCalled[2] &&
					EventShowDetailActivity.this.isCalled[3] &&
					EventShowDetailActivity.this.isCalled[4] &&
					EventShowDetailActivity.this.isCalled[5] &&
					EventShowDetailActivity.this.isCalled[6] &&
					EventShowDetailActivity.this.isCalled[7]) {
					
					EventShowDetailActivity.this.processData();
					
				}
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowGroupSupportInfoBean fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
    	
    	return true;
    	
    }
    
    /**
     * Joins the eight lists on _Handler and keeps only the shows that can be sold on the requested
     * day. Results go into showList (sorted by time), showGroupList, mpShowId2VenueBean,
     * mpShowGroupId2LocationBean and mpShowId2ShowPriceList, and loadEventInfo then shows them.
     * The nested loops go from event to show group, schedule, show, price, ticket type and
     * location, and each break stops its level at the first match.
     */
    protected void processData() {
		
    	this._Handler.post(
    			
    			new Runnable() {

					@Override
					public void run() {
				    	
				    	EventShowDetailActivity.this.showLoading(
	        					
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_processing),
		            			null);
				    	
				    	// One timestamp serves every schedule test, so all schedules are judged at
				    	// the same instant.
				    	Date dtNow = new Date();
				    	
				    	List<String> showGroupIdList = new ArrayList<String>();
				    	
				    	List<String> showIdList = new ArrayList<String>();
				    	
				    	List<String> venueIdList = new ArrayList<String>();
				    	
				    	BeanArrayList<ShowGroupBean> filteredShowGroupBeanList =
				    		new BeanArrayList<ShowGroupBean>();
				    	
				    	BeanArrayList<ShowBean> filteredShowBeanList =
				    		new BeanArrayList<ShowBean>();
				    	
				    	BeanArrayList<VenueBean> filteredVenueList =
				    		new BeanArrayList<VenueBean>();
				    	
				    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "showlist size before filter: " + EventShowDetailActivity.this.showList.size());
				    	
				    	// Only the first event with a matching strId is used; the break at the end
				    	// of this block ends the scan.
				    	for(ShowEventBean eventbean:EventShowDetailActivity.this.showEventList){
				    		
				    		if (eventbean.strId.equals(EventShowDetailActivity.this.strCurrentShowEventId)) {
				    			
				    			EventShowDetailActivity.this.showEventBean = eventbean;
				    			
				    			for(ShowGroupBean showgroupbean:EventShowDetailActivity.this.showGroupList){

				    				// A group belongs to the event when its strShowEventOId equals
				    				// the event's strOId; the event's strId is not used here.
				    				if(showgroupbean.strShowEventOId.equals(EventShowDetailActivity.this.showEventBean.strOId)){
				    				
				    					// showGroupIdList skips a group that was already handled,
				    					// so duplicate group entries do not repeat the inner
				    					// loops.
				    					if (!showGroupIdList.contains(showgroupbean.strOId)) {
				    						
				    						filteredShowGroupBeanList.add(showgroupbean);
				    						
				    						showGroupIdList.add(showgroupbean.strOId);
				    						
				    						// All schedules are scanned for each group. A schedule
				    						// counts only when now lies inside its view window
				    						// with both ends included: a window from 10:00 to
				    						// 18:00 includes 12:00, 10:00 and 18:00, but not
				    						// 18:01.
				    						for(ShowAcsScheduleBean schedulebean:EventShowDetailActivity.this.showAcsScheduleList){

				    							if((schedulebean.dtViewStartDateTime.before(dtNow) || 
				    									schedulebean.dtViewStartDateTime.equals(dtNow))
				    									
				    									&& (schedulebean.dtViewEndDateTime.after(dtNow) || schedulebean.dtViewEndDateTime.equals(dtNow))
				    								
				    									){
				    						
				    								// A show qualifies for this schedule when it belongs
				    								// to the group, the schedule names it, its GMT+8 day
				    								// string equals the requested date, and it was not
				    								// added before. The break after this block stops at
				    								// the first such show for the schedule, whether or
				    								// not it passes the price and location tests below.
				    								for(ShowBean showbean:EventShowDetailActivity.this.showList){
				    						
				    									if(showbean.strShowGroupId.equals(showgroupbean.strOId)

				    											&& schedulebean.strShowId.equals(showbean.strId)
				    											
				    											&& EventShowDetailActivity.this.showEventSdf.format(showbean.dtShowDateTime).equals(EventShowDetailActivity.this.strCurrentShowDate)
				    											
				    											&& !showIdList.contains(showbean.strId)
				    											
				    											){

				    										// Only the first price entry of the show is
				    										// examined, because the break after the ticket type
				    										// loop ends the price scan. The ticket type of that
				    										// entry must have strNature 0 for the show to be
				    										// kept.
				    										for (ShowPriceBean showPrice : EventShowDetailActivity.this.showPriceList) {
				    											
				    											if (showPrice.strShowId.equals(showbean.strId)) {

				    												for (TicketTypeBean ttbean : EventShowDetailActivity.this.miscBean.ticketTypeList) {
						    											
				    													if (ttbean.strId.equals(showPrice.strTicketTypeId)
				    															&& ttbean.strNature.equals("0")) {
				    															
				    														for(ShowLocationBean showLocation:EventShowDetailActivity.this.showLocationList){

				    															// The show is added only when its group also has a
				    															// location; the first match is enough, and the break
				    															// after this block ends the location scan.
				    															if(showLocation.strShowGroupId.equals(showbean.strShowGroupId)){
				    														    		
				    																filteredShowBeanList.add(showbean);
				    														    		
				    																showIdList.add(showbean.strId);
				    																
				    																if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "filteredShowBeanList add(" + showbean.strId + ")");
				    															
				    																// Takes the first venue whose strOId equals the
				    																// show's venue id. The map gets one entry per show,
				    																// while venueIdList keeps filteredVenueList free of
				    																// repeats.
				    																for(VenueBean venuebean:EventShowDetailActivity.this.miscBean.venueList){
		
				    																	if(venuebean.strOId.equals(showbean.strVenueId)){
				    																		
				    																		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "mpShowId2VenueBean put show(" + showbean.strId + ") and venue(" + venuebean.strOId + ")");
				    																		
				    																		EventShowDetailActivity.this.mpShowId2VenueBean.put(
				    																		showbean.strId, venuebean);
				    																		
				    																		if (!venueIdList.contains(venuebean.strOId)) {
				    																			
				    																			filteredVenueList.add(venuebean);
				    																			
				    																			venueIdList.add(venuebean.strOId);
				    																			
				    																		}
				    																    		
				    																		break;
				    																		
				    																	}	
				    																	
				    																}
				    																
				    																// Every location of the group is written in turn, so
				    																// the last matching entry in showLocationList is the
				    																// one that stays in the map.
				    																for (ShowLocationBean locationBean: EventShowDetailActivity.this.showLocationList) {
				    																	
				    																	if (locationBean.strShowGroupId.equals(showbean.strShowGroupId)){	
				    																							
				    																		EventShowDetailActivity.this.mpShowGroupId2LocationBean.put(locationBean.strShowGroupId, locationBean);
				    																				
				    																	}
				    										    						 
				    																}
				    																
				    																// Collects every price of this show whose ticket
				    																// type has strNature 0, not just the single entry
				    																// tested above.
				    																BeanArrayList<ShowPriceBean> showpricebeanlist = new BeanArrayList<ShowPriceBean>();
				    																
				    																for (ShowPriceBean showpricebean: EventShowDetailActivity.this.showPriceList) {
				    																	
				    																	for (TicketTypeBean ticketbean: EventShowDetailActivity.this.miscBean.ticketTypeList) {
				    																		
				    																		if (ticketbean.strId.equals(showpricebean.strTicketTypeId)
				    																				&& ticketbean.strNature.equals("0")
				    																				&& showbean.strId.equals(showpricebean.strShowId)) {
				    																				
				    																			showpricebeanlist.add(showpricebean);
				    																			
				    																		}
				    																	}
				    																	
				    																}
				    																
				    																// The reversed ShowPriceComparator orders by price
				    																// zone id descending, then by price descending. For
				    																// the entries (A,150), (B,100), (A,200) the result
				    																// is (B,100), (A,200), (A,150).
				    																showpricebeanlist.sort(
				    																		Collections.reverseOrder(new ShowPriceComparator()));
				    																
				    																EventShowDetailActivity.this.mpShowId2ShowPriceList.put(showbean.strId, showpricebeanlist);
				    																
				    																break;
				    																
				    															}
				    														}
				    														
				    														break;
				    														
				    													}	
				    													
				    												}
			     													
				    												break;
				    												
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
				
				    			break;
				    			
				    		}
				    		
				    	}
				    	
				    	// Earliest show first, so loadEventInfo starts with it and the date picker
				    	// lists the times in order.
				    	filteredShowBeanList.sort(
								
								new CompareShowTime()
								
		 				);
				    	
				    	// The unfiltered lists are dropped here; all later code relies on showList
				    	// holding only the kept shows.
				    	EventShowDetailActivity.this.showList =
				    		filteredShowBeanList;
				    	
				    	EventShowDetailActivity.this.showGroupList =
				    		filteredShowGroupBeanList;
				    	
				    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "mpShowId2VenueBean key size: " + EventShowDetailActivity.this.mpShowId2VenueBean.keySet().toArray().length);
				    	
				    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "showlist size before filter: " + EventShowDetailActivity.this.showList.size());
				    	
				    	EventShowDetailActivity.this.loadEventInfo();
				    	
					}}
    	
    	);
			
	}

	/**
	 * Fills the event header and selects the first show. When showList is empty an error is shown
	 * and the activity finishes when it is cancelled. The name follows the current language: zh_TW gives
	 * strName_tc and any other value gives strName_eng.
	 */
	protected void loadEventInfo(){
    	
		this.showLoading(this.getResources().getString(R.string.loading_win_title), this.getResources().getString(R.string.loading_msg_processing), null);
		
		this.txtEventName.setText(this.rat.getCurrentLang().equals("zh_TW")?this.showEventBean.strName_tc:this.showEventBean.strName_eng);
		
		if(this.showList.size() > 1){

			// With two or more shows the picker is enabled. Its list is built at click time, so
			// the checked item follows strCurrentShowId.
			this.txtEventShowDateList.setVisibility(View.VISIBLE);
			
			txtEventShowDateList.setOnClickListener(

					new OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setTitle(
												EventShowDetailActivity.this.getResources().getString(
														R.string.event_select_time));
							
							List<String> ltdatelist = new ArrayList<String>();
							
							// Stays -1 when the current show is not in the list, which leaves no
							// item checked.
							int intCurrentItem = -1;
							
				    		int i = 0;
				    		
				    		for (ShowBean bean:EventShowDetailActivity.this.showList) {
				    			
				    			if (bean.strId.equals(EventShowDetailActivity.this.strCurrentShowId)) {
				    				
				    				intCurrentItem = i;
				    				
				    			}
				    			
				    			i++;
				    			
				    			// Labels are added in showList order, so the chosen index maps
				    			// straight to showList.get(which).
				    			ltdatelist.add(EventShowDetailActivity.this.showSdf.format(bean.dtShowDateTime));
				    			
				    		}
				    		
				    		String[] datelist = ltdatelist.toArray(new String[ltdatelist.size()]);
				            
							builder.setSingleChoiceItems(datelist, intCurrentItem, new DialogInterface.OnClickListener() {
							    
							    public void onClick(DialogInterface dialog, int which) {
							        
							    	// Loads price rows and seat template for the chosen show
							    	// before the picker closes.
							    	EventShowDetailActivity.this.loadEventShowPriceList(
							    			
							    			EventShowDetailActivity.this.showList.get(which).strId
							    			
							        );
									
									dialog.dismiss();
							        
							    }
							}
									
							);
							
							builder.show();
							
						}
			    		
			    	}
			
			);
			
		}
		
		if (this.showList.size() == 0) {
			
			this.dismissLoading();
			
			String strMessage = this.getResources().getString(R.string.error_unknown);
			
			this.showError("", strMessage, new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					
					EventShowDetailActivity.this.finish();
					
				}}
			
			);
			
			return;
			
		}
		
		// Starts with the first show, which is the earliest after the sort in processData.
		this.loadEventShowPriceList(this.showList.get(0).strId);
    
	}
	
    /**
     * Makes strShowId current and decides whether the seat plan preview and the normal purchase
     * button are shown. It then fetches the seat template for the show. The price rows are rebuilt
     * only after the template arrives, and a failed fetch shows an error that finishes the
     * activity on cancel.
     */
    protected void loadEventShowPriceList(final String strShowId) {

    	this.showLoading(this.getResources().getString(R.string.loading_win_title), this.getResources().getString(R.string.loading_msg_processing), null);
    	
    	this.strCurrentShowId = strShowId;
    	
		boolean bnSeatPlanFound = false;
		
		// If no show has this id, showBean keeps its previous value.
		for(ShowBean bean:this.showList) {
			
			if (bean.strId.equals(this.strCurrentShowId)) {
				
				this.showBean = bean;
				
				// The preview is offered when any support entry of the show's group has nature
				// SEATPLAN_GRAPHICS and a non-null strFileContent. Both seat plan dialogs use the
				// same test to pick the image.
				for(ShowGroupSupportInfoBean infobean:this.showGroupSupportInfoList){
				
					if(!(infobean.strShowGroupId.equals(this.showBean.strShowGroupId))){
					
					}else{
					
						if(!(infobean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS"))){
							
						}else{

							if(infobean.strFileContent != null){

								bnSeatPlanFound = true;
							}
						}
					}
				}
				
				break;
				
			}
			
		}
		
		Boolean bnShowSeatNatureFree = false;
		
		// processData stored a location for the group of every show it kept, so this lookup finds
		// one for shows taken from showList.
		ShowLocationBean showLocationBean = this.mpShowGroupId2LocationBean.get(this.showBean.strShowGroupId);
		
		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "showLocationBean.strSeatNature: " + showLocationBean.strSeatNature);

		if(showLocationBean.strSeatNature.equals("FREE")){
			
			bnShowSeatNatureFree = true;
			
		}
		
		// FREE seating hides the normal button. getBestSeat also sends FREE shows straight to
		// BestSeatsActivity when seats come back.
		if(bnShowSeatNatureFree){
			btnNormalTran.setVisibility(View.GONE);
		}else{
			btnNormalTran.setVisibility(View.VISIBLE);
		}
		
    	if (bnSeatPlanFound) {
    		
    		// The preview's visibility change is posted to _Handler.
    		this._Handler.post(
                    
            		new Runnable() {
            			
                    @Override
                    public void run() {

                    	EventShowDetailActivity.this.findViewById(R.id.previewseatplan).setVisibility(View.VISIBLE);
                    	
                    }
            		
    		});
    		
    	} else {
    		
    		this._Handler.post(
                    
            		new Runnable() {
            			
                    @Override
                    public void run() {

                    	EventShowDetailActivity.this.findViewById(R.id.previewseatplan).setVisibility(View.GONE);
                    	
                    }
            		
    		});
    		
    	}
    	
    	// Template request keyed by the show id. On success the rows are built and loading is
    	// dismissed on _Handler.
    	this.rat.getEventShowSeatTemplateTaker().getData(strShowId, new BasicCallBack<ShowSeatTemplateBean>() {

			@Override
			public void recivedData(ShowSeatTemplateBean data) {
		    				
				EventShowDetailActivity.this.showSeatTemplateBean = data;

				// When ISDEBUG is true, logs each house id and nature of the template.
				if (ResourceTaker.ISDEBUG) {
					
					BeanArrayList<HouseBean> houseList = EventShowDetailActivity.this.showSeatTemplateBean.houseList;
					
					Log.d(this.getClass().getName() , "houselist size: " + houseList.size());
					
					for (HouseBean house:houseList) {
						
						Log.d(this.getClass().getName() , "house id: " + house.strId + " /nature: " + house.strNature);
						
					}
					
				}
				
				EventShowDetailActivity.this._Handler.post(
                        
                		new Runnable() {
                			
                        @Override
                        public void run() {

                        	// Built only after the template has arrived, so showSeatTemplateBean
                        	// already holds this show's template when a purchase button can reach
                        	// getBestSeat.
                        	EventShowDetailActivity.this.buildEventShowPriceList();
                        	
                        	EventShowDetailActivity.this.dismissLoading();
                        	
                        }
                		
        		});   			
				
			}

			//failed
			@Override
			public void onFail(Exception ex) {
				
				if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ShowSeatTemplateBean fail", ex);
				
				String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
				
				if (ex instanceof SocketTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof ConnectTimeoutException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof UnknownHostException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
					
				} else if (ex instanceof HttpHostConnectException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
				} else if (ex instanceof SocketException){
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
					
				} else if (ex instanceof CLAPIException) {
					
					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
					
					if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
					
				}
				
				EventShowDetailActivity.this.dismissLoading();
				
				// A failed template fetch finishes the activity on cancel, like a failed initial
				// load.
				EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.finish();
						
					}}
				
				);
				
			}
			
    	});
		
    }
    
    /**
     * Rebuilds the price rows for strCurrentShowId. The six parallel row lists and the four
     * selection fields are replaced by empty ones before any row is added, so row indexes start at
     * 0 and checkSelectedTicketType never sees rows of a previous show. Rows follow priceZoneList
     * order, and within a zone they follow mpShowId2ShowPriceList, where the zone is fixed and
     * prices descend.
     */
    protected void buildEventShowPriceList() {
    	
    	// remove all ticket Type View
    	this.llTicketTypeList.removeAllViews();
    	
    	this.spvList = new ArrayList<Spinner>();
    	
    	this.spinnerItemTicketTypeList =
    		new ArrayList<String>();
    	
    	this.spinnerItemTicketTypeNameList =
    		new ArrayList<String>();
    	
    	this.spinnerItemPriceZoneList =
    		new ArrayList<String>();
    	
    	this.spinnerItemTicketPriceAmountList =
    		new ArrayList<Float>();
    	
    	this.spinerItemAmountList =
    		new ArrayList<List<String>>();
    	
    	// Clears any earlier selection, because its indexes and zones may refer to the previous
    	// show.
    	this.ltSelectedPriceZone = new ArrayList<String>();
		
		this.mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();

		this.mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
		
		this.mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();
		
    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "loadEventShowPriceList: strCurrentShowId: " + this.strCurrentShowId);
    	
    	this.showLoading(this.getResources().getString(R.string.loading_win_title), this.getResources().getString(R.string.loading_msg_processing), null);
    	
    	this._Handler.post(
    			
    			new Runnable() {

					@Override
					public void run() {
		
		    			// Sets showBean, the header date and strCurrentShowGroupId from the
		    			// current show.
		    			for(ShowBean bean:EventShowDetailActivity.this.showList) {
		    			
		    				if (EventShowDetailActivity.this.strCurrentShowId.equals(bean.strId)) {
		    					
		    					EventShowDetailActivity.this.showBean = bean;
		    					
		    					EventShowDetailActivity.this.txtEventShowDate.setText(EventShowDetailActivity.this.showSdf.format(bean.dtShowDateTime));
		    					
		    					EventShowDetailActivity.this.strCurrentShowGroupId = bean.strShowGroupId;
		    					
		    					break;
		    					
		    				}
		    				
		    			}
		    			
		    			for(ShowBean bean:EventShowDetailActivity.this.showList) {
		    				
			    			if (EventShowDetailActivity.this.strCurrentShowId.equals(bean.strId)) {
			    			
			    				EventShowDetailActivity.this.txtEventShowDate.setText(EventShowDetailActivity.this.showSdf.format(bean.dtShowDateTime));
			    				
			    				break;
			    				
			    			}
		
		    			}
		    			
		    			// A show without a venue entry leaves the location text as it was.
		    			VenueBean vb = EventShowDetailActivity.this.mpShowId2VenueBean.get(EventShowDetailActivity.this.strCurrentShowId);
		    			
	    				if (vb != null) EventShowDetailActivity.this.txtEventLocation.setText(EventShowDetailActivity.this.rat.getCurrentLang().equals("zh_TW")?vb.strName_tc:vb.strName_eng);
	    			
		    			BeanArrayList<ShowPriceBean> showPriceList = EventShowDetailActivity.this.mpShowId2ShowPriceList.get(EventShowDetailActivity.this.strCurrentShowId);
	    			
		    			// A show without prices gets no rows, so checkSelectedTicketType will then
		    			// report that no ticket is selected.
		    			if (showPriceList != null && showPriceList.size() > 0) {
			    			
		    				for (PriceZoneBean pricezoneBean: EventShowDetailActivity.this.miscBean.priceZoneList) {
			    				
			    				for (ShowPriceBean showPriceBean: showPriceList) {
			    					
			    					// Each price of the show in this zone whose ticket type is in
			    					// ticketTypeList becomes one row. The price list holds only
			    					// strNature 0 types, so this loop needs no nature test.
			    					if (showPriceBean.strPriceZoneId.equals(pricezoneBean.strId)) {
			    						
			    						for (TicketTypeBean ticketTypeBean: EventShowDetailActivity.this.miscBean.ticketTypeList) {
			    							
			    							if (ticketTypeBean.strId.equals(showPriceBean.strTicketTypeId)) {
			    								
			    								String strPriceZoneColor = pricezoneBean.strColour;
			    								
			    								String strTicketTypeId	 = ticketTypeBean.strId;
			    								
			    								String strPriceZoneId 	 = showPriceBean.strPriceZoneId;
			    								
			    								Float fltPrice          = showPriceBean.ftUnitPrice;
			    								
			    								String strName = "";
			    								
			    								if (EventShowDetailActivity.this.rat.getCurrentLang().equals("zh_TW")) {
			    									
			    									// Row label of zone name, ticket type name and price
			    									// in the current language: zone Stalls, type Adult
			    									// and 150.0 give Stalls Adult $150.00.
			    									strName = pricezoneBean.strName_tc + " " + ticketTypeBean.strName_tc + " $" + EventShowDetailActivity.this.df.format(fltPrice.doubleValue());
			    									
			    								} else {
			    									
			    									strName = pricezoneBean.strName_eng + " " + ticketTypeBean.strName_eng + " $" + EventShowDetailActivity.this.df.format(fltPrice.doubleValue());
			    									
			    								}
			    								
			    								// These four appends, together with the
			    								// spinerItemAmountList and spvList appends below,
			    								// run once per row, so all six lists stay aligned.
			    								EventShowDetailActivity.this.spinnerItemTicketTypeList.add(strTicketTypeId);
			    								
			    								EventShowDetailActivity.this.spinnerItemTicketTypeNameList.add(strName);
			    								
			    								EventShowDetailActivity.this.spinnerItemPriceZoneList.add(strPriceZoneId);
			    								
			    								EventShowDetailActivity.this.spinnerItemTicketPriceAmountList.add(fltPrice);
			    								
			    								// dynamic ticket type view
			    								LayoutInflater layoutInflater =(LayoutInflater) EventShowDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    							    
			    								View ticketTypeItemView = layoutInflater.inflate(R.layout.tickettypeitem,null);
			    								
			    								TextView txtTicketTypeName = 
			    									(TextView)ticketTypeItemView.findViewById(R.id.textTicketTypeName);
			    								
			    								txtTicketTypeName.setText(strName);
			    								
			    								TextView txtPriceZoneColor = (TextView)ticketTypeItemView.findViewById(R.id.pricezoneColor);
			    								
			    								// Color.parseColor needs a colour string it
			    								// understands, such as #RRGGBB, and throws
			    								// IllegalArgumentException otherwise.
			    								txtPriceZoneColor.setBackgroundColor(Color.parseColor(strPriceZoneColor));
			    								
			    								txtPriceZoneColor.setVisibility(View.VISIBLE);
			    								
			    								LinearLayout lylSpinner = (LinearLayout)ticketTypeItemView.findViewById(R.id.linearTicketTypeAmountSpinner);
			    								
			    								final Spinner spv = (Spinner)lylSpinner.findViewById(R.id.spinner1);
			    								
			    								List<String> amountList = new ArrayList<String>();
			    								
			    								// Choices run from 0 to intMaxTransaction inclusive,
			    								// so the selected position equals the quantity. A
			    								// maximum of 4 gives the five items 0 to 4.
			    								for (int i = 0; i <= EventShowDetailActivity.this.showBean.intMaxTransaction; i++) {
			    									
			    									amountList.add(i+"");
			    									
			    								}
			    								
			    								ArrayAdapter<String> ticketTypeAmountAdapter=
			    								  new ArrayAdapter<String>(EventShowDetailActivity.this, R.layout.tickettypeamount, R.id.textTicketTypeName,amountList); 
			    								
			    								EventShowDetailActivity.this.spinerItemAmountList.add(amountList);
			    								
			    								ticketTypeAmountAdapter.setDropDownViewResource(R.layout.tickettypeamount_dropdown);
			    								
			    								spv.setAdapter(ticketTypeAmountAdapter);
			    								
			    								// The tag carries the row's price zone id into the
			    								// touch handler.
			    								spv.setTag(strPriceZoneId);
			    								
			    								// Before the dropdown opens, sums the current
			    								// quantities per price zone over all rows and counts
			    								// the zones in use, with the touched row's zone
			    								// counted as in use. If more than one zone is
			    								// counted, this spinner is reset to 0, the one-zone
			    								// error is shown and the touch is consumed, so the
			    								// dropdown stays closed. Example: zone A with 2
			    								// tickets and a touch on a zone B row at 0 counts A
			    								// and B, so the touch is refused.
			    								spv.setOnTouchListener(new OnTouchListener(){

													@Override
													public boolean onTouch(View view, MotionEvent event) {
														
														// While a check or its error dialog is pending,
														// every touch is consumed.
														if(!EventShowDetailActivity.this.bnCheckingSpinner){
														
															EventShowDetailActivity.this.bnCheckingSpinner = true;
														
															if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onTouch");
																						    			    			
															Map<String, Integer> mp = new HashMap<String, Integer>();
													    			
															// position walks the parallel lists, so zone, amount
															// list and spinner all refer to the same row.
															for (int position = 0; position < EventShowDetailActivity.this.spinnerItemPriceZoneList.size(); position++) {
																
																String strPriceZone = EventShowDetailActivity.this.spinnerItemPriceZoneList.get(position);
																
																List<String> amountList = EventShowDetailActivity.this.spinerItemAmountList.get(position);

																Spinner spinner = EventShowDetailActivity.this.spvList.get(position);
																
																int selecteditem = spinner.getSelectedItemPosition();
									
																String amount = amountList.get(selecteditem);
																
																Integer intAmount = null;
																
																if (mp.get(strPriceZone) != null) {
																	
																	intAmount = mp.get(strPriceZone); 
																	
																} else {
																	
																	intAmount = new Integer(0); 
																	
																}
																
																// The quantity text of the selected position is
																// parsed and added to the running total of that
																// zone.
																intAmount = intAmount+ new Integer(amount);
																		    					
																mp.put(strPriceZone, intAmount);
																
															}
															
															Set<String> key = mp.keySet();
															
															Iterator<String> ikey = key.iterator();
															
															int intNumberOfSelectedPZ = 0;
															
															String tagPriceZoneId = (String)spv.getTag();
															
															while(ikey.hasNext()){
																
																String strPriceZone = ikey.next();
																
																Integer integer = null;
																
																if (mp.get(strPriceZone) != null) {
																	
																	integer = mp.get(strPriceZone); 
																	
																} else {
																	
																	integer = new Integer(0); 
																	
																}
																
																// count the touched spinner's price zone as selected
																if (integer == 0 && tagPriceZoneId != null) {
																	
																	if (tagPriceZoneId.equals(strPriceZone)) {
																		
																		integer = integer + 1;
																		
																	}
																	
																}
																
																if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onTouch IN strPriceZone: " + strPriceZone + " select: " + integer + " tickets");
																		    						
																if (integer > 0) {
																
																	intNumberOfSelectedPZ++;
																
																}
			    			
															}
															
															if (intNumberOfSelectedPZ > 1) {
																
																if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onTouch intNumberOfSelectedPZ: " + intNumberOfSelectedPZ);
																
																EventShowDetailActivity.this._Handler.post(
											                			
											                        new Runnable() {

											                            @Override
											                            public void run() {
											                            	
											                            	spv.setSelection(0);
											                            	
											                            	String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.event_selectonepricezone);
											
											                            	EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

																				@Override
																				public void onCancel(DialogInterface dialog) {
																					
																					EventShowDetailActivity.this.bnCheckingSpinner = false;
																					
																				}}
											                            	
											                            	);
											
											                        }}
											                			
															     
														        );
																
																// bnCheckingSpinner stays true until the error
																// dialog is cancelled.
																return true;
																
															}
															
															EventShowDetailActivity.this.bnCheckingSpinner = false;
															
															// Returning false lets the spinner handle the touch
															// and open its dropdown.
															return false;
															
														}else{
															
															return true;
															
														}
														
													}})
					    							  ;
												
												// Runs after each selection, independently of the
												// touch check, and repeats the zone count without
												// counting the touched row's zone. If more than one
												// zone has tickets, this spinner is reset to 0 and
												// the error is shown. Resetting a non-zero choice
												// fires this listener again, which runs the same
												// check once more.
												spv.setOnItemSelectedListener(
							            				
							            				new OnItemSelectedListener() {

															@Override
															public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
																
																	Map<String, Integer> mp = new HashMap<String, Integer>();
															    			
																	for (int position = 0; position < EventShowDetailActivity.this.spinnerItemPriceZoneList.size(); position++) {
																		
																		String strPriceZone = EventShowDetailActivity.this.spinnerItemPriceZoneList.get(position);
																		
																		List<String> amountList = EventShowDetailActivity.this.spinerItemAmountList.get(position);
	
																		Spinner spinner = EventShowDetailActivity.this.spvList.get(position);
																		
																		int selecteditem = spinner.getSelectedItemPosition();
											
																		String amount = amountList.get(selecteditem);
																		
																		Integer intAmount = null;
																		
																		if (mp.get(strPriceZone) != null) {
																			
																			intAmount = mp.get(strPriceZone); 
																			
																		} else {
																			
																			intAmount = new Integer(0); 
																			
																		}
																		
																		intAmount = intAmount+ new Integer(amount);
																				    					
																		mp.put(strPriceZone, intAmount);
																		
																	}
																	
																	Set<String> key = mp.keySet();
																	
																	Iterator<String> ikey = key.iterator();
																	
																	int intNumberOfSelectedPZ = 0;
																	
																	while(ikey.hasNext()){
																		
																		String strPriceZone = ikey.next();
																		
																		Integer integer = null;
																		
																		if (mp.get(strPriceZone) != null) {
																			
																			integer = mp.get(strPriceZone); 
																			
																		} else {
																			
																			integer = new Integer(0); 
																			
																		}
																		
																		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "IN strPriceZone: " + strPriceZone + " select: " + integer + " tickets");
																				    						
																		if (integer > 0) {
																		
																			intNumberOfSelectedPZ++;
																		
																		}
					    			
																	}
																	
																	if (intNumberOfSelectedPZ > 1) {
																		
																		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "intNumberOfSelectedPZ: " + intNumberOfSelectedPZ);
																		
																		EventShowDetailActivity.this._Handler.post(
													                			
													                        new Runnable() {

													                            @Override
													                            public void run() {
													                            	
													                            	spv.setSelection(0);
													                            	
													                            	String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.event_selectonepricezone);
													
													                            	EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

																						@Override
																						public void onCancel(DialogInterface dialog) {}}
													                            	
													                            	);
													
													                        }}
													                			
																	     
																        );
																		
																	}											
															 	
																
															}

															@Override
															public void onNothingSelected(AdapterView<?> parent) {
															
															}
							            					
							            					
							            				}
							            			
							            			);

												// Added after its listeners are set; its index
												// matches the row entries appended above.
												EventShowDetailActivity.this.spvList.add(spv);
												
												EventShowDetailActivity.this.llTicketTypeList.addView(ticketTypeItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
												
				    							
				    						}
			    							
			    						}
			    						
			    					}
			    					
			    				}
			    				
			    			}
		    				
		    			}
		    			
	        			EventShowDetailActivity.this.dismissLoading();
					
					}}
			
			);

    }
    
    /**
     * Replaces any running countdown with a new Timer and EventTicketingTimerTask of ten minutes
     * that tick every second from now. A cancelled Timer cannot accept new tasks, so both are
     * created afresh instead of reused. tick shows the remaining time as mm:ss, and timerEnd ends
     * the session.
     */
    @Override
    public void startTimer() {
    	
    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "start Timer.");
    	
		if (this.ticketingTimer != null) this.ticketingTimer.cancel();

		if (this.eventticketingTimeTask != null) this.eventticketingTimeTask.cancel();

		this.ticketingTimer = new Timer();
		
		// 10 × 60 × 1000 = 600000 ms.
		long temp_timeout = 10 * 60 * 1000;
		
		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(),"Timeout is "  + ResourceTaker.TICKETINGTIMERSDF.format(
		
				new Date(temp_timeout)));
		
		this.eventticketingTimeTask = 
			new EventTicketingTimerTask(this.rat, this._Handler, temp_timeout, 
					
					new _InterfaceEventTicketingTimer() {

  	    			@Override
  	    			public void tick(long lngRemain) {
  	    				
       			
  	    				// Remaining milliseconds become minutes and seconds: 125000 gives 2 and 5,
  	    				// shown as 02:05. Zero or a negative value gives 00:00.
  	    				long secound = 0;
  						
  						long lngMinutes = lngRemain > 0 ? lngRemain / 1000 / 60 : 0;
					
  						if (lngRemain > 0) secound = lngRemain / 1000 % 60;

  						DecimalFormat df = new DecimalFormat("00");

  						String remain = df.format(lngMinutes)+":"+ df.format(secound);
  						
  						EventShowDetailActivity.this.txtTimer.setText(remain);
  						
  					}

					@Override
					public void timerEnd() {
						
						if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "timerEnd");
						
						// Stops the countdown, dismisses loading and shows the timeout message.
						// Cancelling that message logs the transaction out and returns the screen
						// to the login section.
						EventShowDetailActivity.this.stopTimer();
						
						String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.event_login_session_timeout);
						
						EventShowDetailActivity.this.dismissLoading();
						
						EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

							@Override
							public void onCancel(DialogInterface dialog) {
								
								EventShowDetailActivity.this._Handler.post(
			                			
							                        new Runnable() {

						                            @Override
						                            public void run() {

						                                EventShowDetailActivity.this.rat.logoutUTSVTransaction();
				    			        				
				    		    						EventShowDetailActivity.this.llLoginSection.setVisibility(View.VISIBLE);
				    		    			        	
				    		    			        	EventShowDetailActivity.this.llTransSection.setVisibility(View.GONE);
				    		    			        	
				    		    			        	EventShowDetailActivity.this.llTimer.setVisibility(View.GONE);
				    		
			                            		}}
							     
							        );
								
							}}
						
						);
						
					}

  		}
		);
		
		// Delay 0 and period 1000 ms: the first run happens at once, then one run per second at a
		// fixed rate.
		this.ticketingTimer.scheduleAtFixedRate(this.eventticketingTimeTask, 0, 1000);
    	
    }
    
    /**
     * Cancels timer and task when they exist. Cancelling an already cancelled Timer or TimerTask
     * has no further effect, so repeated calls do no harm.
     */
    @Override
    public void stopTimer() {
    	
		if (this.ticketingTimer != null) this.ticketingTimer.cancel();

		if (this.eventticketingTimeTask != null) this.eventticketingTimeTask.cancel();
    
    }
	
    @Override
	public void onDestroy() {
		
		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onDestroy");
		
		super.onDestroy();

	}
    
    @Override
    protected void onPause() {

    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onPause");
    	
        super.onPause();
        
    }

    @Override
    public void onStop() {
    	
    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onStop");
    	
    	// Stops the countdown whenever the screen stops being visible. onResume starts a new one
    	// if a transaction still exists.
    	this.stopTimer();
        
        super.onStop();
        
    }
    
    @Override
    protected void onStart() {
    	
    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onStart");

    	super.onStart();

    }

    /**
     * Updates the sections to match the current transaction on every return to the screen, and
     * starts the timer when a transaction exists.
     */
    @Override
    protected void onResume() {
    	
    	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "onResume");
    	
    	// llLoginSection is null only when onCreate skipped buildLayout because of bad extras; in
    	// that case there are no views to update.
    	if (this.llLoginSection == null) {
    		
    		super.onResume();
    		
    		return;
    		
    	}
    	
        if (this.rat.getCurrentUTSVTransactionUtil() != null) {
        	
        	this.llLoginSection.setVisibility(View.GONE);
        	
        	this.llTransSection.setVisibility(View.VISIBLE);
        	
        	this.llTimer.setVisibility(View.VISIBLE);
        	
        	// Starts a fresh countdown through startTimer, which replaces any task that is still
        	// running.
        	this.startTimer();
        	
        } else {
    	
        	this.llLoginSection.setVisibility(View.VISIBLE);
        	
        	this.llTransSection.setVisibility(View.GONE);
        	
        	this.llTimer.setVisibility(View.GONE);
        	
        	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "bnUTSVLogin: " + this.rat.bnUTSVLoginForLogoutWarning);
        	
        	// The flag is cleared before the message is shown, so the timeout notice appears once
        	// for each time the flag is set.
        	if (this.rat.bnUTSVLoginForLogoutWarning) {
        	
        		this.rat.bnUTSVLoginForLogoutWarning = false;
        		
        		String strMessage = this.getResources().getString(R.string.event_login_session_timeout);
        		
        		this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {}}
				
				);
        		
        	}
        	
        }
        
        super.onResume();
        
    }
    
    /**
     * Orders shows by dtShowDateTime, earliest first; processData uses it to sort the kept shows.
     */
    protected class CompareShowTime implements Comparator<ShowBean> {

		@Override
		public int compare(ShowBean lhs, ShowBean rhs) {
			return lhs.dtShowDateTime.compareTo(rhs.dtShowDateTime);
		}	
    }
    
    /**
     * Member login. The password field is hidden and filled with rat.getDeviceId(), so only the
     * username is typed. Confirm with a non-empty username runs createUserUTSVTransaction on a
     * MapIOThread. Success saves the username in rat's settings and switches the screen to the
     * transaction section with the timer running. In every outcome the finally block closes the
     * dialog and the loading, and failures show a message chosen from the exception type or code.
     */
    public class LoginDialog extends Dialog {
    	
    	private EditText txtUsername;
        private EditText txtPassword;
        private Button btnLogin;

        public LoginDialog(Context context) {
            super(context);
            // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        	
        	super.onCreate(savedInstanceState);
            
        	setContentView(R.layout.login);
        	        	
        	txtUsername = (EditText) findViewById(R.id.membername);
        	
        	txtPassword = (EditText) findViewById(R.id.memberpassword);

        	btnLogin = (Button) findViewById(R.id.confirm);
        	
        	txtPassword.setVisibility(View.GONE);
        	// The password field holds the device id, which createUserUTSVTransaction receives as
        	// the password argument.
        	txtPassword.setText(rat.getDeviceId());

        	rat.getSetting().getString("USERNAME", null);
        	
        	((TextView) findViewById(R.id.register)).setOnClickListener(
        		
        		new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
	        			
	        			try {
	        			
	        				EventShowDetailActivity.this.showLoading(
	        						
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
		            			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_login),
		            			null);
	        				
	        				
		                	Intent intent = new Intent(EventShowDetailActivity.this, 
		                			CommonWebActivity.class);
		                	
		                	intent.putExtra("URL", "https://m.ticketing.example/mobile/android/getIMEI.jsp");
		                	
		                	EventShowDetailActivity.this.startActivity(intent);
		                	
		                	rat.getLogTool().logItem("section", "register");
	        			
	        			} catch (Exception e) {
		                	
	        				if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "register onclick: " + e.toString());
	        				
	    					String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
	    					
	    					EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

	    						@Override
	    						public void onCancel(DialogInterface dialog) {
	    							
	    							EventShowDetailActivity.this.dismissLoading();
	    							
	    						}}
	    					
	    					);
	    				
		                } finally {
		                	EventShowDetailActivity.this.dismissLoading();
		                }
						
					}
				}
        		
        	);
        	
        	btnLogin.setOnClickListener(
                	
            	new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v){
                    	
                    	// An empty username makes the click do nothing and shows no message.
                    	if (txtUsername.getText().length()!=0) {
                    		
                    		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName()	, "Username: " + txtUsername.getText());
	    		    		
	                    	EventShowDetailActivity.this.showLoading(
		                			
		                			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
		                			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_login),
		                			null);
							
	    		    		MapIOThread	thread = new MapIOThread(new HashMap()){

								@Override
								public Map kickOff(Map input) throws Throwable {

									try {
									
										UTSVTransactionUtil currentTran = 
											rat.createUserUTSVTransaction(txtUsername.getText().toString(), txtPassword.getText().toString());
										
										// A null transaction leaves the screen unchanged; the
										// finally block still closes the dialog.
										if (currentTran != null) {
											
											SharedPreferences.Editor editor = rat.getSetting().edit();
											
											editor.putString("USERNAME", txtUsername.getText().toString());
											
											// commit writes the preference synchronously on this
											// background thread.
											editor.commit();
											
											// The section switch and the timer start are posted to
											// _Handler, because this code runs on the MapIOThread.
											_Handler.post(
		                                            		
		                                        new Runnable() {

		                                            @Override
		                                            public void run() {
		                            	
		                                            	EventShowDetailActivity.this.llTimer.setVisibility(View.VISIBLE);
						    		        			
		                                            	EventShowDetailActivity.this.startTimer();
						    		        			
						    		        			EventShowDetailActivity.this.llLoginSection.setVisibility(View.GONE);
						    		        			
						    		        			EventShowDetailActivity.this.llTransSection.setVisibility(View.VISIBLE);
		                            		}}
		                                            	
											     
									        );
																			
								        }
										
									} catch (ExcryptException e) {
										
		    		        			String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
		    							
										EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
	
											@Override
											public void onCancel(DialogInterface dialog) {
												
												EventShowDetailActivity.this.dismissLoading();
	
											}}
										
										);
										
									} catch (CLAPI2ServerErrorException e) {
										
										// Server errors default to the timeout message, and the
										// cause refines it when present. HttpHostConnectException
										// is tested before SocketException, its superclass.
										String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
										
										Throwable ex = e.getCause();
										
										if (ex != null) {
										
											if (ex instanceof SocketTimeoutException){
												
												strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
												
											} else if (ex instanceof UnknownHostException) {
												
												strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
												
											} else if (ex instanceof HttpHostConnectException){
												
												strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
												
											} else if (ex instanceof SocketException){
												
												strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
												
											}
											
										}
										
										EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
		
											@Override
											public void onCancel(DialogInterface dialog) {
												
												EventShowDetailActivity.this.dismissLoading();
												
											}}
										
										);
										
									} catch (CLAPI2Exception e) {
		    		        			
		    							if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "createUserUTSVTransaction fail", e);
		    							
		    							String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
		    							
		    							// Each listed code selects its own message resource; any
		    							// other code keeps error_unknown.
		    							if (e.intCode == 11004) {
		    								
		    								strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_invlidpassword);
		    							
		    							} else if(e.intCode == 11003){
		    								
		    								strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_accountlocaked);
		    								
		    							} else if(e.intCode == 11002){
		    								
		    								strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_usernotfound);
		    								
		    							} else if(e.intCode == 11005){
		    								
		    								strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_creditcardexpired);
		    								
		    							} else if(e.intCode == 11006){
		    								
		    								strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_login_missingcreditcard);
		    								
		    							} else if (e.intCode == 99991) {
		    		        				
		    			    				strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_login_systemproblem);
		    		        				
		    			    			}
		    							
		    							// When ISDEBUG is true, the server text is appended in
		    							// parentheses.
		    							if (ResourceTaker.ISDEBUG) strMessage += "(" + e.getMessage() + ")";
		
		    							EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
		
											@Override
											public void onCancel(DialogInterface dialog) {
												
												EventShowDetailActivity.this.dismissLoading();
												
											}}
										
										);
		    							
		    						} finally {
			    			        	
			    			        	// Runs after success and after every caught failure.
			    			        	LoginDialog.this.dismiss();
			    			        	
			    			        	EventShowDetailActivity.this.dismissLoading();
			    						
			    					}
			    		        	
			    					// The input map is returned unchanged; nothing here reads the
			    					// result.
			    					return input;
								
			    				}
	    		    			
		    		    	};
		    		    	
			    		    thread.start();
                    		
                    	}
                    	
                    }
                    
            	}
                	
            );
        	
        	((Button) findViewById(R.id.cancel)).setOnClickListener(
                	
            	new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	
	                   	LoginDialog.this.dismiss();
                    	
                    }
            	}
        	
        	);

        	EventShowDetailActivity.this.rat.getLogTool().logItem("section", "login");
        	
        }
        
    }
    
    /**
     * Non-member login through a six-character card number field. Confirm runs
     * createAnonymousUTSVTransaction on a MapIOThread. Success switches the screen to the
     * transaction section and starts the timer, and errors are mapped the same way as in
     * LoginDialog. Unlike LoginDialog, nothing is saved to the settings.
     */
    public class NonMemberLoginDialog extends Dialog {

        public NonMemberLoginDialog(Context context) {
            super(context);
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        	
        	super.onCreate(savedInstanceState);
            setContentView(R.layout.eventnonmemberlogin);
        	
        	final EditText	txtCreditCardNum = (EditText) findViewById(R.id.creditcard6digit);
        	
        	((Button) findViewById(R.id.cancel)).setOnClickListener(
                	
            	new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	
	                   	NonMemberLoginDialog.this.dismiss();
	                   	
                    }
            	}
        	
        	);
            
        	((Button) findViewById(R.id.confirm)).setOnClickListener(
                	
                	new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v){
                        	
                        	// Only the length is checked: exactly six characters go on, while
                        	// anything else shows the reminder and leaves the dialog open.
                        	if (txtCreditCardNum.getText().length()==6) {
		                    	
		                    	EventShowDetailActivity.this.showLoading(
			                			
			                			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
			                			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_login),
			                			null);
								
		    		    		MapIOThread	thread = new MapIOThread(new HashMap()){

									@Override
									public Map kickOff(Map input) throws Throwable {

										try {
										
											UTSVTransactionUtil currentTran = 
												rat.createAnonymousUTSVTransaction(txtCreditCardNum.getText().toString());
											
											if (currentTran != null) {
												
												// Posted to _Handler, because the section switch and
												// the timer start come from the background thread.
												_Handler.post(
			                                            		
			                                        new Runnable() {

			                                            @Override
			                                            public void run() {
			                            	
			                                            	EventShowDetailActivity.this.llTimer.setVisibility(View.VISIBLE);
							    		        			
			                                            	EventShowDetailActivity.this.startTimer();
							    		        			
							    		        			EventShowDetailActivity.this.llLoginSection.setVisibility(View.GONE);
							    		        			
							    		        			EventShowDetailActivity.this.llTransSection.setVisibility(View.VISIBLE);
			                                                    		
			                            		}}
			                                            	
												     
										        );
											    																																																		
								        	}
											
										} catch (ExcryptException e) {
											
			    							String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
			    							
											EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
		
												@Override
												public void onCancel(DialogInterface dialog) {
													
													EventShowDetailActivity.this.dismissLoading();
		
												}}
											
											);
											
										} catch (CLAPI2ServerErrorException e) {
											
											String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
											
											Throwable ex = e.getCause();
											
											if (ex != null) {
											
												if (ex instanceof SocketTimeoutException){
													
													strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
													
												} else if (ex instanceof UnknownHostException) {
													
													strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_no_network);
													
												} else if (ex instanceof HttpHostConnectException){
													
													strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_server_maintain);
													
												} else if (ex instanceof SocketException){
													
													strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_network_timeout);
													
												}
												
											}
											
											EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
			
												@Override
												public void onCancel(DialogInterface dialog) {
													
													EventShowDetailActivity.this.dismissLoading();
													
												}}
											
											);
											
										} catch (CLAPI2Exception e) {
											
											String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
		    		        				
		    		        				if (e.intCode == 11004) {
		    		        				
		    		        					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_invlidpassword);
		    		        				
		    		        				} else if(e.intCode == 11003){
		    		        					
			    		        				strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_accountlocaked);
			    		        				
		    		        				} else if(e.intCode == 11002){
		    		        					
		    		        					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_usernotfound);
		    		        					
		    		        				} else if(e.intCode == 11005){
		    		        					
		    			    					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.login_creditcardexpired);
		    			    					
		    			    				} else if(e.intCode == 11006){
		    		    		        		
		    			    					strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_login_missingcreditcard);
		    			    					
	    			    					} else if (e.intCode == 99991) {
	    		        				
			    			    				strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_login_systemproblem);
		    		        				
		    			    				}

		    							if (ResourceTaker.ISDEBUG) strMessage += "(" + e.getMessage() + ")";
		
		    							EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
		
											@Override
											public void onCancel(DialogInterface dialog) {
												
												EventShowDetailActivity.this.dismissLoading();
												
											}}
										
										);
		    							
		    						} finally {
			    			        	
			    			        	// Closes the dialog in every outcome, as LoginDialog does.
			    			        	NonMemberLoginDialog.this.dismiss();
			    			        	
			    			        	EventShowDetailActivity.this.dismissLoading();
			    						
			    					}
			    		        	
			    					return input;
								
			    				}
	    		    			
		    		    	};
		    		    	
			    		    thread.start();
		    		    	
                    	} else {
                    		
                    		String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.nonmemberlogin_reminder_alert);
                    		
                    		EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

								@Override
								public void onCancel(DialogInterface dialog) {
									
									EventShowDetailActivity.this.dismissLoading();
									
								}}
                    		
                    		);
                    		
                    	}
	                   	
                    }
                    
            	}
                	
            );


        	EventShowDetailActivity.this.rat.getLogTool().logItem("section", "login");
        	
        }
        
    }
    
    /**
     * Image version of the seat plan preview. It shows the drawable cached for the show through
     * rat. Without one, it downloads the first SEATPLAN_GRAPHICS image of the show's group, caches
     * it and shows it when it arrives, and the loading view stays visible until then.
     */
    protected class SeatPlanDialog extends Dialog {
    	
    	ShowBean showBean;

        public SeatPlanDialog(Context context, ShowBean showBean) {
            // Theme_Light gives the dialog the full light theme instead of a small dialog frame.
            super(context, android.R.style.Theme_Light);
            this.showBean = showBean;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        	
        	super.onCreate(savedInstanceState);
        	
            this.setContentView(R.layout.previewseatplan);
            
            final ImageView imgSeatPlanTemplate = (ImageView) this.findViewById(R.id.imgSeatPlan);

            final View VwProgress = this.findViewById(R.id.loadingView);
            
            try {
  			
  				// Cache lookup keyed by the show.
  				Drawable d = EventShowDetailActivity.this.rat.getEventShowGroupSeatPlanTemplateDrawable(this.showBean);

  				if (d == null) {

  					for (ShowGroupSupportInfoBean bean:EventShowDetailActivity.this.showGroupSupportInfoList){
  					
  						if(!(bean.strShowGroupId.equals(this.showBean.strShowGroupId))){
  						
  						}else{
  						
  							if(!(bean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS"))){
  								
  							}else{

  								if(bean.strFileContent != null){
  								
  									final String strUrl = bean.strFileContent;
	  	  							
	  								EventShowDetailActivity.this.rat.queueDownloadImage(
		  			
											strUrl, EventShowDetailActivity.this.rat.getDefImageUtil(), 
												
											new BasicCallBack<Drawable>() {
											
				    							public void recivedData(final Drawable asyncDrawable) {
												
				    								// Stored before the view update, so the next dialog
				    								// for this show uses the cached image.
				    								EventShowDetailActivity.this.rat.setEventShowGroupSeatPlanTemplateDrawable(SeatPlanDialog.this.showBean, asyncDrawable);

				    								// The download callback posts the view change to
				    								// _Handler before touching the image.
				    								EventShowDetailActivity.this._Handler.post(
		      			                                    	
		      			                            	new Runnable() {

		      			                                        @Override
		      			                                        public void run() {
		      			                                        	
		      			                                        	imgSeatPlanTemplate.setImageDrawable(asyncDrawable);
		      		 			                                    						   			                    		
		      			                                        	VwProgress.setVisibility(View.GONE);
		      									                	
		      									                	imgSeatPlanTemplate.setVisibility(View.VISIBLE);
		      			                    		
		      			                            		}
		      			                            	
    			                                    	}
	      									
				    							);
				    					
				    						}

											@Override
											public void onFail(Exception ex) {}
  			
  										}
  					
  									);
	  								
	  								// Only the first matching image is downloaded.
	  								break;
		  			
  								}
  							}
  						}
  					}
  					
  				} else {
  					
  					imgSeatPlanTemplate.setImageDrawable(d);
	
  					VwProgress.setVisibility(View.GONE);
  					
	                imgSeatPlanTemplate.setVisibility(View.VISIBLE);
  					
  				}

  			} catch (Exception e) {

  			}
            
            this.findViewById(R.id.btnClose).setOnClickListener(
            		
            		new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							SeatPlanDialog.this.dismiss();
							
						}
            			
            		}
            		
            );
        	
        }
        
    }
    
	/**
	 * Web version of the seat plan preview, opened by the preview button. A MapIOThread finds the
	 * first SEATPLAN_GRAPHICS entry of the show's group, builds an HTML page around its image with
	 * two bundled scripts, and posts the page to the WebView while hiding the progress view. With
	 * no such entry, the progress view stays.
	 */
	protected class SeatPlanDialogWebView extends Dialog {
    	
    	ShowBean showBean;

        public SeatPlanDialogWebView(Context context, ShowBean showBean) {
            super(context, android.R.style.Theme_Light);
            this.showBean = showBean;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        	
        	super.onCreate(savedInstanceState);
        	
            this.setContentView(R.layout.selecthousedailog);
            
		    final View VwProgress = this.findViewById(R.id.loadingView);
		    
            final WebView wvFloorPlan = (WebView)this.findViewById(R.id.wvFloorPlan);
            
            TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
            
            txtTitle.setText(R.string.event_preview_seatplan);
            
            wvFloorPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            wvFloorPlan.setWebChromeClient(new WebChromeClient(){

				// JavaScript alerts are logged and, when ISDEBUG is true, shown in a native
				// dialog. result.confirm lets the script continue, and returning true stops the
				// WebView's own alert.
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					
					Log.d(this.getClass().getName(), "Data from webview"+  message);
					
					if (ResourceTaker.ISDEBUG) {
					
						AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
						
						alertBldr.setMessage(message);
						
						alertBldr.setTitle("Alert");
						
						alertBldr.show();
						
					}
					
					result.confirm();
					
					return true;
					
				}
            	
            });
            
            // With a WebViewClient set, links followed inside the page load in this WebView
            // instead of being handed to another app.
            wvFloorPlan.setWebViewClient(new WebViewClient(){	
            });
 
            // Scripts must run, because the page body calls init() on load.
            wvFloorPlan.getSettings().setJavaScriptEnabled(true);

            wvFloorPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
 
        	wvFloorPlan.getSettings().setSupportZoom(true);
 
        	wvFloorPlan.getSettings().setBuiltInZoomControls(true);
        	
            wvFloorPlan.getSettings().setUseWideViewPort(true);

            // Exposed to the page as ViewController2. On newer Android versions the page can call
            // only methods marked JavascriptInterface, here getWidth.
            wvFloorPlan.addJavascriptInterface(
            		
            		new _AbstractViewController(EventShowDetailActivity.this._self, wvFloorPlan){
            	
            	@android.webkit.JavascriptInterface
            	public void getWidth(String width, String height){
            		
            		if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "width:"+width+"/height:"+height);
            		
            	}

				public void loadHouse(String strHouseId) {}

            }, "ViewController2");
            
            final String strShowId =  this.showBean.strId;
            
            // genHTML reads asset files, so the scan and the page build run on a MapIOThread, and
            // only the WebView calls are posted back to _Handler.
            EventShowDetailActivity.this._Handler.post(new Runnable(){

				@Override
				public void run() {

					MapIOThread t = new MapIOThread(new HashMap()){

						@Override
						public Map kickOff(Map input) throws Throwable {

							for (ShowGroupSupportInfoBean bean:EventShowDetailActivity.this.showGroupSupportInfoList){
								
								if(!(bean.strShowGroupId.equals(SeatPlanDialogWebView.this.showBean.strShowGroupId))){
								
								}else{
								
									if(!(bean.strShowGroupSupportInfoNatureId.equals("SEATPLAN_GRAPHICS"))){
										
									}else{

										if(bean.strFileContent != null){
											
											final String strHTML = SeatPlanDialogWebView.this.genHTML(bean);
									  	
											EventShowDetailActivity.this._Handler.post(new Runnable(){

												@Override
												public void run() {
													
													VwProgress.setVisibility(View.GONE);
													
													wvFloorPlan.setVisibility(View.VISIBLE);
													
													final String baseURL = "http://apps.vendor.example/java/ticketapp/android/";
													
													final String strFileName = "fp_"+strShowId+".html";

													
													// The base URL is a fixed address plus
													// fp_<showId>.html, so relative paths in the page
													// resolve against it and each show gets its own page
													// address.
													wvFloorPlan.loadDataWithBaseURL(
															
															baseURL + strFileName, strHTML, "text/html", "ISO8859-1", null);
													
													
													
												}
												
											});
											
											// Only the first matching entry is shown.
											break;
										}
										
									}
									
								}
								
							}
							
							return input;
							
						}
						
					};
					
					t.start();
					
				}
            	
            });
            
            this.findViewById(R.id.btnClose).setOnClickListener(
            		
            		new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							SeatPlanDialogWebView.this.dismiss();
							
						}
            			
            		}
            		
            );
        	
        }
        
        /**
         * Builds the page as one string. The head holds the bundled jQuery, passed through
         * ResourceTaker.pathRE, and previewseatplan.js inline; the body's onload calls init(). The
         * seat plan image comes first, followed by a transparent image placed above it at z-index
         * 20.
         */
        private String genHTML(ShowGroupSupportInfoBean infoBean) {
        	
        	String strHTML = "<HTML>";
        	
        	strHTML += "<HEAD>";
			
			strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" +
					ResourceTaker.pathRE(EventShowDetailActivity.this.rat.readAssetFileByString(
							
							"js/jquery-1.6.1.min.js")) +
							"</script>";
			
			strHTML += "<script language=\"JavaScript\" type=\"text/javascript\">" +
					EventShowDetailActivity.this.rat.readAssetFileByString(
							
							"js/previewseatplan.js") +
							"</script>";
			
            strHTML += "</HEAD>";

            strHTML += "<BODY onload=\"init();\" >";
            
        	if (infoBean != null) {
        		
                // htmlEncode escapes quotes, ampersands and angle brackets in the image address so
                // it stays inside the src attribute; an & in the address becomes &amp;.
                strHTML +=	"<img src=\"" + TextUtils.htmlEncode(infoBean.strFileContent) + "\" style=\"position: absolute; \" id=\"seatplan\" /> \n";
                
        	}
            
            
            strHTML += "<img src=\"" + "http://apps.vendor.example/java/ticketapp/android/" + "images/transparent.png" + "\" id=\"transparent\" style=\"position: absolute; z-index:20; \" />";
            
            strHTML += "</BODY>";
            
            strHTML += "</HTML>";
        	
            return strHTML;
        }
        
    }

	/**
	 * Handles the hardware back key with the same rule as the on-screen back button. Only the
	 * first press counts (repeat count 0), so holding the key does not stack dialogs. In the
	 * warning branch super.onKeyDown is not called and false is returned; every other key goes to
	 * the superclass unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event) {
		
		boolean bnHandled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
			if ("VENUEDETAIL".equals(this.strFrom) && this.rat.getCurrentUTSVTransactionUtil() != null) {
				
				_Handler.post(
            			
            			new Runnable() {

							@Override
							public void run() {

								AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			            		builder.setMessage(R.string.event_leaveeventticketing_warning);
			            		
			            		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			            		           public void onClick(DialogInterface dialog, int id) {
			            		           
			            		    	   _Handler.post(
				                                            		
				                                        new Runnable() {

				                                            @Override
				                                            public void run() {

				                                            	rat.logoutUTSVTransaction();
				                                            	
				                                            	EventShowDetailActivity.this.finish();
				                                            	
				                                            }
				                                            
				                                        } 
    	                                                
    	                                            );
			            		           }
			            		});
			            		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			            		           public void onClick(DialogInterface dialog, int id) {
			            		               // User cancelled the dialog
			            		           }
			            		});
                        		builder.show();
							
							}}
						);
				
			} else {
			
				bnHandled = super.onKeyDown(keyCode, event);
				
			}
				
		} else {
		
			bnHandled = super.onKeyDown(keyCode, event);
			
		}
		
		return bnHandled;
		
	}
	
    /**
     * Validates the spinner choices. On success it leaves the chosen zone in strCurrentPriceZoneId
     * and the per-zone selection maps for getBestSeat. It requires an open transaction, at least
     * one ticket, exactly one price zone, and a total that stays within showBean.intMaxTransaction
     * once seats already held in this show and zone are added. A missing transaction returns false
     * silently; every other failure shows a message whose cancel dismisses loading, and any
     * failure empties the selection fields.
     */
    private Boolean checkSelectedTicketType() {

		Boolean bnResult = false;
		
		if (ResourceTaker.ISDEBUG) {
		
			Log.d(this.getClass().getName(), "spvList size: " + EventShowDetailActivity.this.spvList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketTypeList size: " + EventShowDetailActivity.this.spinnerItemTicketTypeList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketTypeNameList size: " + EventShowDetailActivity.this.spinnerItemTicketTypeNameList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemPriceZoneList size: " + EventShowDetailActivity.this.spinnerItemPriceZoneList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketPriceAmountList size: " + EventShowDetailActivity.this.spinnerItemTicketPriceAmountList.size());
			
			Log.d(this.getClass().getName(), "spinerItemAmountList size: " + EventShowDetailActivity.this.spinerItemAmountList.size());
		
		}
		
		if (this.rat.getCurrentUTSVTransactionUtil() != null) {
			
			UTSVTransactionUtil tranUtil = this.rat.getCurrentUTSVTransactionUtil();
			
			int intTotalTicketAmount = 0;
			
			String strPriceZoneId = "";
			
			this.ltSelectedPriceZone = new ArrayList<String>();
			
			this.mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();
		
			this.mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
			
			this.mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();
			
			// Each row with a quantity above 0 adds its zone once, adds its ticket type once per
			// zone, and stores its price and quantity under zone and ticket type.
			// intTotalTicketAmount sums all such rows.
			for (int index = 0; index < this.spvList.size(); index++) {
				
	        	Spinner spinner = this.spvList.get(index);
	        	
	        	int intSelectedPosition = spinner.getSelectedItemPosition();
	        	
	        	List<String> amountList = this.spinerItemAmountList.get(index); 
	        	
	        	// The selected position indexes this row's choice list, which holds the quantity
	        	// as text.
	        	Integer intAmount = new Integer(amountList.get(intSelectedPosition));
	        	
	        	String strName = this.spinnerItemTicketTypeNameList.get(index);
	        	
	        	strPriceZoneId	= this.spinnerItemPriceZoneList.get(index);
	        	
	        	Float fltPriceAmount = 	this.spinnerItemTicketPriceAmountList.get(index);
	        	
	        	String strTicketType	 = this.spinnerItemTicketTypeList.get(index);
	        	
	        	if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "ticket: " + strName + " /pricezone: " + strPriceZoneId + "/tickettype: " + strTicketType + "/price: " + this.df.format(fltPriceAmount.doubleValue()) + "/amount: " + intAmount);

	        	if (intAmount > 0) {
	        		
	        		if (!this.ltSelectedPriceZone.contains(strPriceZoneId)) {
	        		
	        			this.ltSelectedPriceZone.add(strPriceZoneId);
	        			
	        		}
	        		
	        		List<String> ltTicketTypeForPriceZone = null;
	        		
	        		if (this.mpSelectedPriceZone2TicketType.get(strPriceZoneId) == null) {
	        			
	        			ltTicketTypeForPriceZone = new ArrayList<String>();
	        			
	        		} else {
	        			
	        			ltTicketTypeForPriceZone = this.mpSelectedPriceZone2TicketType.get(strPriceZoneId);
	        			
	        		}
	        		
	        		if (!ltTicketTypeForPriceZone.contains(strTicketType)) {
	        		
	        			ltTicketTypeForPriceZone.add(strTicketType);
	        			
	        		}
	        		
	        		this.mpSelectedPriceZone2TicketType.put(strPriceZoneId, ltTicketTypeForPriceZone);
	        		
	        		
	        		
	        		Map<String, Float> mpTicketTypePriceAmountForPriceZone = null;
	        		
	        		if (this.mpSelectedPriceZone2TicketPriceAmount.get(strPriceZoneId) == null) {
	        			
	        			mpTicketTypePriceAmountForPriceZone = new HashMap<String, Float>();
	        			
	        		} else {
	        			
	        			mpTicketTypePriceAmountForPriceZone = this.mpSelectedPriceZone2TicketPriceAmount.get(strPriceZoneId);
	        			
	        		}
	        		
	        		mpTicketTypePriceAmountForPriceZone.put(
	        			
	        			strTicketType, fltPriceAmount
	        			
	        		);

	        		this.mpSelectedPriceZone2TicketPriceAmount.put(
		        			
	        			strPriceZoneId, mpTicketTypePriceAmountForPriceZone
		        			
	        		);
	        		
	        		
	        		
	        		Map<String, Integer> map = null;
	        		
	        		if (this.mpSelectedPriceZone2TicketAmount.get(strPriceZoneId) == null) {
	        			
	        			map = new HashMap<String, Integer>();
	        			
	        		} else {
	        			
	        			map = this.mpSelectedPriceZone2TicketAmount.get(strPriceZoneId);
	        			
	        		}
	        		
	        		map.put(strTicketType, intAmount);

	        		intTotalTicketAmount += intAmount;
	        		
	        		this.mpSelectedPriceZone2TicketAmount.put(strPriceZoneId, map);
	        		
	        	}
	        	
		    }
			
			// The branches are tested in order. A positive total always comes with at least one
			// zone, so when this test fails exactly one later branch applies: no zone, several
			// zones, or one zone whose total exceeds the maximum.
			if (intTotalTicketAmount > 0 && intTotalTicketAmount <= EventShowDetailActivity.this.showBean.intMaxTransaction && ltSelectedPriceZone.size() == 1) {
    			
    			String strSelectedPriceZone = ltSelectedPriceZone.get(0);
    			
    			int intNumOfSeatInTransactionUtil = 0;
    			
    			// Seats already held in the transaction for this show and zone count against the
    			// same maximum; a null list counts as 0.
    			if (tranUtil.getSeatIdSeatSubIdList(this.strCurrentShowId, strSelectedPriceZone) != null) {
    				
    				intNumOfSeatInTransactionUtil = 
    					this.rat.getCurrentUTSVTransactionUtil().getSeatIdSeatSubIdList(this.strCurrentShowId, strSelectedPriceZone).size();
    				
    			}
				
				// Example with maximum 4: rows giving 2 Adult and 1 Child in one zone total 3.
				// With 2 seats already held the requirement is 5, so the check fails and the
				// message gets QUOTA 4 and EXCEEDED 1.
				int intRequiredSeatAmount = intTotalTicketAmount + intNumOfSeatInTransactionUtil;
    	
				if (intRequiredSeatAmount > EventShowDetailActivity.this.showBean.intMaxTransaction) {
					
					bnResult = false;
	    			
		        	int intExceeded = intTotalTicketAmount + intNumOfSeatInTransactionUtil - EventShowDetailActivity.this.showBean.intMaxTransaction;
		        	
		        	String strMessage = this.getResources().getString(R.string.event_showquota_exceeded);
		        	
		        	// %%QUOTA%% and %%EXCEEDED%% are placeholders in the resource string.
		        	strMessage = strMessage.replace("%%QUOTA%%", EventShowDetailActivity.this.showBean.intMaxTransaction + "").
									replace("%%EXCEEDED%%", intExceeded + "");
		    		
		    		this.showError("", strMessage, new OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {
							
							EventShowDetailActivity.this.dismissLoading();
							
						}}
					
					);
		    		
					
				} else {
					
					// The zone is recorded only on success; getBestSeat uses it to read the
					// selection maps.
					this.strCurrentPriceZoneId = strSelectedPriceZone;
					
					bnResult = true;
					
				}
    			
    			
    		} else if (ltSelectedPriceZone.size() == 0) {
    			
    			bnResult = false;
    			
    			String strMessage = this.getResources().getString(R.string.event_noticketselect);
        		
        		this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.dismissLoading();
						
					}}
        		
        		);
    			
    		} else if (ltSelectedPriceZone.size() > 1) {

				bnResult = false;
				
				String strMessage = this.getResources().getString(R.string.event_selectonepricezone);
				
				this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.dismissLoading();
						
					}}
        		
        		);
    			
    			
    		} else if (intTotalTicketAmount > EventShowDetailActivity.this.showBean.intMaxTransaction) {
    			
    			bnResult = false;
    			
    			String strMessage = this.getResources().getString(R.string.event_showquota_exceeded); 
				
	        	int intExceeded = intTotalTicketAmount - EventShowDetailActivity.this.showBean.intMaxTransaction;
	        	
	        	strMessage = strMessage.replace("%%QUOTA%%", EventShowDetailActivity.this.showBean.intMaxTransaction + "").
	        								replace("%%EXCEEDED%%", intExceeded + "");
	    		
	    		this.showError("", strMessage, new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						
						EventShowDetailActivity.this.dismissLoading();
						
					}}
    		
    			);
	    			
    		}
			
		} else {
			
			bnResult = false;
			
		}
		
		// Emptying the selection on failure keeps a stale choice from reaching getBestSeat.
		if (!bnResult) {
			
			this.ltSelectedPriceZone = new ArrayList<String>();
			
			this.mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();
		
			this.mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
			
			this.mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();
			
		}
		
		if (ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "checkSelectedTicketType: " + bnResult);
		
		return bnResult;
		
	}
    
    /**
     * Returns false. Its effect is to reset the four selection fields and, when ISDEBUG is true,
     * to log the sizes of the parallel row lists.
     */
    private Boolean isAllowToStartTran() {
    	
		Boolean bnResult = false;
		
		this.ltSelectedPriceZone = new ArrayList<String>();
		
		this.mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();
	
		this.mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
		
		this.mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();
		
		if (ResourceTaker.ISDEBUG) {
		
			Log.d(this.getClass().getName(), "spvList size: " + EventShowDetailActivity.this.spvList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketTypeList size: " + EventShowDetailActivity.this.spinnerItemTicketTypeList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketTypeNameList size: " + EventShowDetailActivity.this.spinnerItemTicketTypeNameList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemPriceZoneList size: " + EventShowDetailActivity.this.spinnerItemPriceZoneList.size());
			
			Log.d(this.getClass().getName(), "spinnerItemTicketPriceAmountList size: " + EventShowDetailActivity.this.spinnerItemTicketPriceAmountList.size());
			
			Log.d(this.getClass().getName(), "spinerItemAmountList size: " + EventShowDetailActivity.this.spinerItemAmountList.size());
            
            for (int index2 = 0; index2 < this.spvList.size(); index2++) {
            	
		    }
            
		} 
		
		return bnResult;
		
    }
    
    /**
     * Requests temporary best seats for the selection left by checkSelectedTicketType and opens
     * the next screen from the result. The request runs on a MapIOThread started from _Handler.
     * strDes decides only where a numbered house goes: FAST to BestSeatsActivity, anything else to
     * EventSeatingPlanActivity. Failures map the server code to a message, and the codes listed
     * below also stop the timer and log out when their dialog is cancelled.
     */
    private void getBestSeat(final String strDes) {

		showLoading(this.getResources().getString(R.string.loading_win_title),
    			this.getResources().getString(R.string.loading_msg_downloadserver), null);
		
		this._Handler.post(new Runnable(){

			@Override
			public void run() {

				MapIOThread t = new MapIOThread(new HashMap()){

					@Override
					public Map kickOff(Map input) throws Throwable {

						if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "check select ticket");
						
						// Adjacent seating is read from the check image: VISIBLE means it is
						// requested.
						Boolean bnAdjacent = (EventShowDetailActivity.this.imgCheckAdjacentSeat.getVisibility() == View.VISIBLE) ? true : false;

						String strHouseId = null;
						
						Boolean bnShowSeatNatureFree = false;
						
						ShowLocationBean showLocationBean = EventShowDetailActivity.this.mpShowGroupId2LocationBean.get(
								EventShowDetailActivity.this.showBean.strShowGroupId);
						
						if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "showLocationBean.strSeatNature: " + showLocationBean.strSeatNature);

						// Seat nature of the show's location. FREE sends any result straight to
						// BestSeatsActivity.
						if(showLocationBean.strSeatNature.equals("FREE")){
							
							bnShowSeatNatureFree = true;
							
						}
						
						// Without a transaction, only the loading is dismissed and nothing is
						// requested.
						if (EventShowDetailActivity.this.rat.getCurrentUTSVTransactionUtil() != null) {
							
							List<String> ticketTypeIdList = EventShowDetailActivity.this.mpSelectedPriceZone2TicketType.get(EventShowDetailActivity.this.strCurrentPriceZoneId);
							
							List<Double> priceAmountList = new ArrayList<Double>();
							
							Map<String, Float> mpTicketTypePriceAmount = EventShowDetailActivity.this.mpSelectedPriceZone2TicketPriceAmount.get(EventShowDetailActivity.this.strCurrentPriceZoneId);
							
							List<Integer> quantityList = new ArrayList<Integer>();
							
							Map<String, Integer > mpQuantityAmount = EventShowDetailActivity.this.mpSelectedPriceZone2TicketAmount.get(EventShowDetailActivity.this.strCurrentPriceZoneId);
							
							// ticketTypeIdList fixes the order of the lists passed to
							// getTempBestSeat, so index k of prices and quantities belongs to
							// ticket type k. Types [T1, T2] with prices 150 and 100 and quantities
							// 2 and 1 give [150.0, 100.0] and [2, 1].
							for (String ticketTypeId : ticketTypeIdList) {
								
								Double dbPrice = mpTicketTypePriceAmount.get(ticketTypeId).doubleValue();
								
								priceAmountList.add(dbPrice);
								
								Integer quantityAmount = mpQuantityAmount.get(ticketTypeId);
								
								quantityList.add(quantityAmount);
								
							}
							
							// The selection is used up here. Another request needs
							// checkSelectedTicketType to rebuild it, which both buttons do before
							// calling this method.
							EventShowDetailActivity.this.mpSelectedPriceZone2TicketType = new HashMap<String, List<String>>();
		
							EventShowDetailActivity.this.mpSelectedPriceZone2TicketPriceAmount = new HashMap<String, Map<String, Float>>();
							
							EventShowDetailActivity.this.mpSelectedPriceZone2TicketAmount = new HashMap<String, Map<String, Integer>>();
							
							try {
								
								List<UTSVTransactionUtil.TransactionSeatBean> transactionSeatList = EventShowDetailActivity.this.rat.getCurrentUTSVTransactionUtil().getTempBestSeat(
										
										null, EventShowDetailActivity.this.showBean, null, EventShowDetailActivity.this.strCurrentPriceZoneId, 
										
										bnAdjacent, null, ticketTypeIdList, priceAmountList, quantityList);
								
								if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "transactionSeatList size: " + transactionSeatList.size());
								
								// An empty result opens nothing; the loading is dismissed after
								// this branch.
								if (transactionSeatList != null && transactionSeatList.size() > 0) {
									
									// The house of the first returned seat decides the route.
									UTSVTransactionUtil.TransactionSeatBean bean = transactionSeatList.get(0);
									
									strHouseId = bean.strHouseId;
									
									if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "Seat House Id: " + strHouseId);
									
									BeanArrayList<HouseBean> houseList = 
										EventShowDetailActivity.this.showSeatTemplateBean.houseList;
									
									// Route: FREE show seating goes to BestSeatsActivity.
									// Otherwise a known house id is looked up in the template, and
									// nothing opens if no house matches. Without a house id or
									// house list, BestSeatsActivity opens with SEATNATURE FREE and
									// no FROM extra.
									if(bnShowSeatNatureFree){
										
										EventShowDetailActivity.this.dismissLoading();
										
										Intent intent = new Intent(EventShowDetailActivity.this._self, BestSeatsActivity.class);
		    							
				    					intent.putExtra("EVENTID", EventShowDetailActivity.this.strCurrentShowEventId);
				    					
				    					intent.putExtra("SHOWID", EventShowDetailActivity.this.strCurrentShowId);
				    					
				    					intent.putExtra("PRICEZONEID", EventShowDetailActivity.this.strCurrentPriceZoneId);
				    					
				    					intent.putExtra("SEATNATURE", "FREE");
				    					
				    					intent.putExtra("HOUSEID", strHouseId);
				    					
				    					intent.putExtra("FROM", EventShowDetailActivity.this.strFrom);
				    			
		                        		EventShowDetailActivity.this.startActivity(intent);
		                        								                        		
									} else if (strHouseId != null && !(strHouseId.equals("")) && houseList != null && houseList.size() > 0) {
										
										for (HouseBean house:houseList) {
											
											if (house.strId.equals(strHouseId)) {
												
												String strHouseNature = house.strNature;
												
												// A FREE house goes to BestSeatsActivity with its
												// own nature.
												if (strHouseNature.equals("FREE") || bnShowSeatNatureFree) {
													
													EventShowDetailActivity.this.dismissLoading();
													
													Intent intent = new Intent(_self, BestSeatsActivity.class);
					    							
													intent.putExtra("EVENTID", EventShowDetailActivity.this.strCurrentShowEventId);
							    					
													intent.putExtra("SHOWID", EventShowDetailActivity.this.strCurrentShowId);
							    					
													intent.putExtra("PRICEZONEID", EventShowDetailActivity.this.strCurrentPriceZoneId);
							    					
													intent.putExtra("SEATNATURE", strHouseNature);
							    					
													intent.putExtra("HOUSEID", strHouseId);
							    					
													intent.putExtra("FROM", EventShowDetailActivity.this.strFrom);
													
													EventShowDetailActivity.this.startActivity(intent);
													
												} else if (strDes.equals("FAST")) {
													
													EventShowDetailActivity.this.dismissLoading();
													
													Intent intent = new Intent(_self, BestSeatsActivity.class);
					    							
													intent.putExtra("EVENTID", EventShowDetailActivity.this.strCurrentShowEventId);
							    					
													intent.putExtra("SHOWID", EventShowDetailActivity.this.strCurrentShowId);
							    					
													intent.putExtra("PRICEZONEID", EventShowDetailActivity.this.strCurrentPriceZoneId);
							    					
													intent.putExtra("SEATNATURE", strHouseNature);
							    					
													intent.putExtra("HOUSEID", strHouseId);
							    					
													intent.putExtra("FROM", EventShowDetailActivity.this.strFrom);
													
													EventShowDetailActivity.this.startActivity(intent);
													
												} else {
													
													// NORMAL with a numbered house opens the seating
													// plan, without a SEATNATURE extra.
													EventShowDetailActivity.this.dismissLoading();
													
													Intent intent = new Intent(_self, EventSeatingPlanActivity.class);
					    							
													intent.putExtra("EVENTID", EventShowDetailActivity.this.strCurrentShowEventId);
							    					
													intent.putExtra("SHOWID", EventShowDetailActivity.this.strCurrentShowId);
							    					
													intent.putExtra("PRICEZONEID", EventShowDetailActivity.this.strCurrentPriceZoneId);
							    					
													intent.putExtra("HOUSEID", strHouseId);
							    					
													intent.putExtra("FROM", EventShowDetailActivity.this.strFrom);
													
													EventShowDetailActivity.this.startActivity(intent);
													
												}
							
												break;
												
											}
											
										}
										
									} else {
										
										EventShowDetailActivity.this.dismissLoading();
										
										Intent intent = new Intent(EventShowDetailActivity.this._self, BestSeatsActivity.class);
                        			
										intent.putExtra("EVENTID", EventShowDetailActivity.this.strCurrentShowEventId);
                        			
										intent.putExtra("SHOWID", EventShowDetailActivity.this.strCurrentShowId);
                            	
										intent.putExtra("PRICEZONEID", EventShowDetailActivity.this.strCurrentPriceZoneId);
										
										intent.putExtra("SEATNATURE", "FREE");
			    					
										intent.putExtra("HOUSEID", strHouseId);
                            
										EventShowDetailActivity.this.startActivity(intent);
										
									}
									
								} 
								
								// Reached after every successful route, an empty result included.
								EventShowDetailActivity.this.dismissLoading();
								
								
		                        
							} catch (CLAPI2Exception e) {
								
								if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "getBestSeat fail", e);
								
								String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
								
								// session error codes
								if(e.getErrorCode() == 12091 ||
										e.getErrorCode() == 12591 ||
										e.getErrorCode() == 13091 ||
										e.getErrorCode() == 14091 ||
										e.getErrorCode() == 15091 ||
										e.getErrorCode() == 16091 ||
										e.getErrorCode() == 17091 ||
										e.getErrorCode() == 10091) {
				
									// For these codes the timer stops. Cancelling the message
									// shows the logout loading, then logs the transaction out on
									// _Handler and hides the timer.
									strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_login_sessionexpired);
				
									EventShowDetailActivity.this.stopTimer();
									
									EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

										@Override
										public void onCancel(DialogInterface dialog) {

												EventShowDetailActivity.this.showLoading(
														
								            			EventShowDetailActivity.this.getResources().getString(R.string.loading_win_title),
								            			EventShowDetailActivity.this.getResources().getString(R.string.loading_msg_logout),
								            			null);

								        		_Handler.post(
								            			
								            			new Runnable() {

								                            @Override
								                            public void run() {
								                            	
								                            	EventShowDetailActivity.this.rat.logoutUTSVTransaction();
								                            	
								                            	EventShowDetailActivity.this.llTimer.setVisibility(View.GONE);
								                            	
								                            	EventShowDetailActivity.this.dismissLoading();
								                            	
								                            }
								            				}
								
												        );
								        		
										}}
				
									);
		        		
								} else {
									
									// Other codes each select a specific message, tested through
									// intCode or getErrorCode; any code not listed gets
									// event_unablehold.
									if (e.intCode == 12510) {
										
										strMessage = EventShowDetailActivity.this.getResources().getString(R.string.event_soldout);
										
									} else if (e.intCode == 12507 || e.intCode == 12007) {
		    		        				
										strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_insufficientquota);
				    		        				
									} else if (e.getErrorCode() == 12509) {

										strMessage = EventShowDetailActivity.this.getResources().getString(R.string.transaction_holdseat_fail_heldbyother);
										
									} else if (e.getErrorCode() == 12506 || e.getErrorCode() == 12005) {
										
										strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_maxtixexceed);
										
									} else if (e.getErrorCode() == 12508 || e.getErrorCode() == 12008) {
		    		        				
		    		        				strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_personaltixexceed);
		    		        				
		    		        			}else{
		    		        				
		    		        				strMessage = EventShowDetailActivity.this.getResources().getString(R.string.event_unablehold);
		    		        				
		    		        			} 
									

									// When ISDEBUG is true, the code and text are appended on a
									// new line.
									if (ResourceTaker.ISDEBUG) strMessage += "\n" + e.getErrorCode() + ":" + e.getMessage();
									
									EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){
		
										@Override
										public void onCancel(DialogInterface dialog) {
											
											EventShowDetailActivity.this.dismissLoading();
											
										}}
	        		
	        						);
									
								}
								
							} catch (IllegalStateException e) {
								
								// The remaining exception types share one unknown-error message,
								// and each dismisses the loading first.
								EventShowDetailActivity.this.dismissLoading();
								
								if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "getBestSeat fail", e);
								
								String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
								
								EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog) {
										
										EventShowDetailActivity.this.dismissLoading();
										
									}}
        		
        						);
								
							} catch (ExcryptException e) {
								
								EventShowDetailActivity.this.dismissLoading();
								
								if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "getBestSeat fail", e);
								
								String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
								
								EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog) {
										
										EventShowDetailActivity.this.dismissLoading();
										
									}}
        		
        						);
								
							} catch (ParseException e) {
								
								EventShowDetailActivity.this.dismissLoading();
								
								if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "getBestSeat fail", e);
								
								String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
								
								EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog) {
										
										EventShowDetailActivity.this.dismissLoading();
										
									}}
        		
        						);
								
							} catch (Exception e) {
								
								EventShowDetailActivity.this.dismissLoading();
								
								if (_AbstractResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "getBestSeat fail", e);
								
								String strMessage = EventShowDetailActivity.this.getResources().getString(R.string.error_unknown);
								
								EventShowDetailActivity.this.showError("", strMessage, new OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog) {
										
										EventShowDetailActivity.this.dismissLoading();
										
									}}
        		
        						);
								
								
							}
							
						} else {
							
							EventShowDetailActivity.this.dismissLoading();
							
							if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "rat.getCurrentUTSVTransactionUtil() is null");
							
						}
						
						return input;
						
					}

				};
				
				t.start();
				
			}
		
		});
		
	}
    
	/**
	 * Ascending by the strPriceZoneId string, then by ftUnitPrice; the same zone and the same
	 * price compare as 0. processData uses it reversed, which gives zones in descending string
	 * order with the highest price first within a zone.
	 */
	protected class ShowPriceComparator implements Comparator<ShowPriceBean> {

		@Override
		public int compare(ShowPriceBean lhs, ShowPriceBean rhs) {
			
			// compare 1st by PriceZoneId then by price
			return lhs.strPriceZoneId.compareTo(rhs.strPriceZoneId) != 0 ?
					lhs.strPriceZoneId.compareTo(rhs.strPriceZoneId) :
					lhs.ftUnitPrice > rhs.ftUnitPrice? 
							
							1
					
							:lhs.ftUnitPrice < rhs.ftUnitPrice?
									
									-1
									
									: 0;
					
		}
		
	}
    
}
