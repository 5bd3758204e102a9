/*
 * Shows a list of event venues and an ad banner on a two-tab screen whose other tab opens the
 * cinema list. onCreate builds the layout, then initData starts two requests through rat: one for
 * venue data (index 0 in isCalling/isCalled) and one for the ad source (index 1). Their callbacks
 * post UI changes to _Handler, filling the list or showing a no-data panel, and then configuring
 * the ad view. The lifecycle methods start, pause and destroy the ad view. While a UTSV
 * transaction exists, onResume starts a ten-minute ticketing countdown and onStop cancels it.
 * Tapping a venue opens EventVenueActivity with that venue's id.
 */
package com.evnevo.citylineapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.VenueBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class EventVenueListActivity extends _Abstract4TabActivity implements _InterfaceEventTicketingTimerActivity{

	TextView tabCinema, tabEventLocation;
	/**
	 * Index 0 tracks the venue request and index 1 the ad source request; isCalling takes
	 * getData's return value and is set false when data arrives.
	 */
	private boolean[] isCalling = new boolean[2];
	private boolean[] isCalled = new boolean[2];
	LinearLayout llTimer;
	TextView noDataTextView, txtTimer;
	RelativeLayout noDataView;
	/**
	 * Set by the venue callback; the adapter reads it directly, so an adapter is only created once
	 * the list is known to be non-empty.
	 */
	BeanArrayList<VenueBean> venueList; //list of venues
	ADView adView;
    /**
     * Replaced in startTimer, since a java.util.Timer that has been cancelled cannot schedule new
     * tasks.
     */
    protected Timer ticketingTimer = new Timer();
    protected TimerTask eventticketingTimeTask = null;
    ListView ltItemList = null;
    /**
     * Holds the ad source map from the ad request, or null after that request fails.
     */
    Map<String, String> mpAD = new HashMap<String, String>();
    List<ADBean> adItems = new ArrayList<ADBean>();
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout();
        initData();
        rat.getLogTool().logItem("section", "evtvenuelist");
    }
    /**
     * build layout
     */
    private void buildLayout(){
    	setContentView(R.layout.cinemalist);
    	rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
    	highlightTabCinema();
    	noDataView = (RelativeLayout)findViewById(R.id.noDataView);
    	noDataTextView = (TextView)findViewById(R.id.noDataMessage);
    	ltItemList = (ListView) findViewById(R.id.cinemalist);
    	tabCinema = (TextView)findViewById(R.id.tabCinema);
    	tabEventLocation = (TextView)findViewById(R.id.tabEventLocation);
    	tabEventLocation.setBackgroundResource(R.drawable.setting_tab2_inactive);
    	tabCinema.setBackgroundResource(R.drawable.setting_tab1_active);
    	tabEventLocation.setTextColor(getResources().getColor(R.color.white));
    	tabCinema.setTextColor(getResources().getColor(R.color.black));
    	tabCinema.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cinema tab replaces this screen instead of stacking on it: the list activity
				// starts and this one finishes, so Back does not return here.
				Intent intent = new Intent(_self, CinemaListActivity.class);
				startActivity(intent);
				finish();				
			}
		});
    	
    	adView = (ADView) findViewById(R.id.adView);
    }
    
	/**
	 * initial data: loads the event venue list and the AD source.
	 */
	private boolean initData(){
		// Only the venue request's callbacks dismiss this dialog; the ad request never touches it.
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver), null);

		isCalling[0] = rat.getEventMiscTaker().getData(
				new BasicCallBack<MiscellaneousBean>() {

					@Override
					public void recivedData(MiscellaneousBean bean) {
						isCalled[0] = true;
						isCalling[0] = false;
						// A null bean and an empty venue list end the same way: the list is hidden
						// and the no-event-venue message is shown.
						if(bean != null){
							venueList = bean.venueList;
							if(venueList != null && venueList.size() > 0){
								_Handler.post(new Runnable() {
									public void run() {
										noDataView.setVisibility(View.GONE);
										// Created inside the posted runnable, after venueList has
										// been checked as non-empty, because the adapter sizes
										// itself from venueList when it is constructed.
										CinemaListAdapter adapter = new CinemaListAdapter();
										ltItemList.setAdapter(adapter);
										ltItemList.setOnItemClickListener(adapter);
									}
								});
							}else{
								_Handler.post(new Runnable() {
									public void run() {
										noDataTextView.setText(R.string.no_eventvenue_avaliable);
										ltItemList.setVisibility(View.GONE);
										noDataView.setVisibility(View.VISIBLE);	
									}
								});

							}
						}else {
							_Handler.post(new Runnable() {
								public void run() {
									noDataTextView.setText(R.string.no_eventvenue_avaliable);
									ltItemList.setVisibility(View.GONE);
									noDataView.setVisibility(View.VISIBLE);	
								}
							});
						}
						
						
						// isCalled[0] was set true at the top of this callback, so the loading
						// dialog is dismissed once the venue result has been handled.
						if (isCalled[0]) {
							dismissLoading();
							
						}
					}

					@Override
					public void onFail(Exception ex) {
						if(_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(),"MiscellaneousBean fail",ex);
						}
						// Maps the exception type to a user message. HttpHostConnectException is a
						// SocketException subclass, so it must be tested before the
						// SocketException branch; otherwise it would show the timeout text instead
						// of the maintenance text.
						String strMessage = getResources().getString(R.string.error_unknown);
                		if(ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException){
                			strMessage = getResources().getString(R.string.error_network_timeout);
                	    }else if (ex instanceof UnknownHostException){
                			strMessage = getResources().getString(R.string.error_no_network);
                		}else if(ex instanceof HttpHostConnectException){
                			strMessage = getResources().getString(R.string.error_server_maintain);
                		}else if(ex instanceof SocketException){
                			strMessage = getResources().getString(R.string.error_network_timeout);
                		}else if(ex instanceof CLAPIException){
                			strMessage = getResources().getString(R.string.error_server_maintain);           		
                			// In debug builds the raw API error text replaces the generic
                			// maintenance message.
                			if(ResourceTaker.ISDEBUG)
                				strMessage = ex.getMessage();
                		}             		
                		dismissLoading();
                		// With no venue data there is nothing to show, so cancelling the error
                		// dialog closes the screen.
                		showError("",strMessage,new DialogInterface.OnCancelListener(){
		                	@Override
		                	public void onCancel(DialogInterface dialog) {
		                		finish();
		                	}
		                });
					}
			
				});

		// Runs alongside the venue request; a failure here shows no error dialog and only clears
		// mpAD before the ad view is configured.
		isCalling[1] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>() {
	
			@SuppressWarnings("unchecked")
			@Override
			public void recivedData(Map data) {
				isCalling[1] = false;
				isCalled[1] = true;
				// initalAD reads the taker's current data instead of this field, so the field only
				// records the last result.
				mpAD = data;
				if (isCalled[1]) {
					initalAD();			
				}
			}
	    	@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"AD fail",ex);
				}
	    		String strMessage = getResources().getString(R.string.error_unknown);
        		if(ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException){
        			strMessage = getResources().getString(R.string.error_network_timeout);
        	    }else if (ex instanceof UnknownHostException){
        			strMessage = getResources().getString(R.string.error_no_network);
        		}else if(ex instanceof HttpHostConnectException){
        			strMessage = getResources().getString(R.string.error_server_maintain);
        		}else if(ex instanceof SocketException){
        			strMessage = getResources().getString(R.string.error_network_timeout);
        		}else if(ex instanceof CLAPIException){
        			strMessage = getResources().getString(R.string.error_server_maintain);           		
        			if(ResourceTaker.ISDEBUG)
        				strMessage = ex.getMessage();
        		}
    		
        		// initalAD still runs after a failure and uses whatever data the taker currently
        		// holds, if any.
        		mpAD = null;
        		initalAD();    		
            }    	
	    });
		return true;
	}

	@Override
	public void startTimer() {
		if(ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(),"start Timer.");
		}
		// Cancels any earlier countdown first, so repeated onResume calls never leave two timers
		// ticking.
		stopTimer();
		ticketingTimer = new Timer();
		// The countdown length is 10 × 60 × 1000 = 600000 ms, which is ten minutes.
		long temp_timeout = 10*60*1000;
        eventticketingTimeTask =  new EventTicketingTimerTask(this.rat,this._Handler,temp_timeout,new _InterfaceEventTicketingTimer() {
			
			@Override
			public void tick(long lngRemain) {
				// Splits the remaining milliseconds into mm:ss. For example, 125000 ms gives 2
				// minutes and 5 seconds, which formats as "02:05". Zero or negative values give
				// "00:00".
				long minutes =  lngRemain > 0?lngRemain / 1000 / 60:0;
				long secound = lngRemain > 0?(lngRemain / 1000) % 60:0;
				DecimalFormat df = new DecimalFormat("00");
				String temp =  new StringBuilder(df.format(minutes)).append(":").append(df.format(secound)).toString();
			}
			
			@Override
			public void timerEnd() {
				if(ResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"timerEnd");
				}
				// On expiry the timer is stopped, the UTSV transaction is logged out, and the
				// session-timeout message is shown.
				stopTimer();
				rat.logoutUTSVTransaction();
				String strMessage  = getResources().getString(R.string.event_login_session_timeout);
				showError("",strMessage,new DialogInterface.OnCancelListener(){
	                	@Override
	                	public void onCancel(DialogInterface dialog) {
	                		_Handler.post(new Runnable() {								
								@Override
								public void run() {
								}
							});
	                	}
	            });				
			}
		});
        // The first tick runs immediately and later ticks follow every 1000 ms.
        ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
	}

	@Override
	public void stopTimer() {
		// Both fields are checked for null because the task stays null until startTimer has run at
		// least once.
		if(ticketingTimer != null)
        	ticketingTimer.cancel();
        if(eventticketingTimeTask != null){
        	eventticketingTimeTask.cancel();
        }
	}
	
	/**
	 * Posts the work to _Handler because it touches adView. The source and its parameter come from
	 * the ADSOURCE and ADPARAM keys of the taker's current map, and when that map is null the ad
	 * view is left unchanged.
	 */
	public void initalAD(){
		
		if(ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(),"initalAD..");
		}
		_Handler.post(new Runnable(){
			
			@Override
			public void run(){
				ADSourceTaker adsTaker = rat.getADSourceTaker();
				@SuppressWarnings("unchecked")
				Map<String,String> mpADS = adsTaker.getCurrentData();
				   
				if(mpADS != null){
				
					if(ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),"initalAD: " +  mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"));
					}	
					adView.switchADSource(_self,mpADS.get("ADSOURCE"),mpADS.get("ADPARAM"));
				}
			}			
		});
				
	}
	
	/**
	 * destroy
	 */
	@Override
	public void onDestroy(){
		
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		if(adView != null){
			adView.startAD();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(adView != null){
			adView.startAD();
		}
		
		// The countdown only runs while rat holds a current UTSV transaction.
		if(rat.getCurrentUTSVTransactionUtil() != null){
			this.startTimer();
		}
		
	}
	
	@Override
	protected void onPause(){
		
		super.onPause();
		if(adView != null){
			adView.pauseAD();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		stopTimer();
		// The ad taker's memory is freed each time the screen leaves view.
		rat.getADTaker().freeMemory();
	}
	
    /**
     * Serves both as the list's data source and as its click handler; it is built only after
     * venueList holds at least one venue.
     */
    public class CinemaListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{

    	private Context mContext;
    	private View[] listView = new View[venueList.size()];

    	public int getCount() {
    		return venueList.size();
    	}

    	
    	/**
    	 * Returns the position, not the bean; getView and the click handlers look venues up in
    	 * venueList themselves.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}

    	
    	public long getItemId(int position) {
    		return position;
    	}

    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		VenueBean vBean = venueList.get(position);
    		
    		// Recycled rows are reused as they are, and the cinemaitem layout is inflated only
    		// when there is no row to recycle.
    		if (view == null) { 
    			LayoutInflater li = (LayoutInflater)getSystemService(
    					Context.LAYOUT_INFLATER_SERVICE);
    			view = li.inflate(R.layout.cinemaitem, null);
    		}

    		TextView txtTitleView = (TextView) view.findViewById(R.id.itemCinemaName);
    		TextView txtAddressView = (TextView) view.findViewById(R.id.itemCinemaAddress);
    		
    		// The zh_TW locale uses the _tc name and address fields, and every other language uses
    		// the _eng fields.
    		if(rat.getCurrentLang().equals("zh_TW")){
    			SpannableString content = new SpannableString(vBean.strName_tc);
    			// The underline covers the whole venue name, from index 0 to its length.
    			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    			txtTitleView.setText(content);
    			
    			String strAddress = vBean.strAddr_tc;
    			// Keeps only the text before the first "<br", matched case-insensitively. For
    			// example, "1 Main St<BR/>Kowloon" becomes "1 Main St". An address that starts
    			// with "<br" has index 0 and is left whole because of the > 0 test.
    			int intBRIndex = strAddress.toLowerCase().indexOf("<br");

    			if(intBRIndex > 0){
    				strAddress = strAddress.substring(0, intBRIndex);
    			}   			
    			txtAddressView.setText(strAddress);
    		}else{
    			SpannableString content = new SpannableString(vBean.strName_eng);
    			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    			txtTitleView.setText(content);
    			
    			String strAddress = vBean.strAddr_eng;
    			int intBRIndex = strAddress.toLowerCase().indexOf("<br");

    			if(intBRIndex > 0){
    				strAddress = strAddress.substring(0, intBRIndex);
    			}   			
    			txtAddressView.setText(strAddress);
    		}

    		return view; 
    	}

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VenueBean venueBean = venueList.get(position);			
			if(venueBean != null){
				Intent target = new Intent(_self,EventVenueActivity.class);
				// The venue's strId is passed under the VENUEID extra key.
				target.putExtra("VENUEID", venueBean.strId);
				startActivity(target);

			}
    		
    	}


    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A selection does the same thing as a click and opens the venue screen with its id.
			VenueBean venueBean = venueList.get(position);			
			if(venueBean != null){
				Intent target = new Intent(_self,EventVenueActivity.class);
				target.putExtra("VENUEID", venueBean.strId);
				startActivity(target);
			}
    		
    	}

    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    		//need nothing here
    	}
    }
}
