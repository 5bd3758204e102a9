/*
 * Shows the events currently on sale at one venue, grouped by event with clickable show dates,
 * plus an optional ticketing countdown and an ad banner. onCreate reads the venue id, builds the
 * layout, then initData starts seven data requests; each success callback marks its slot in
 * isCalled and, once slots 0 to 6 are all set, calls processData. processData joins shows,
 * schedules, prices, show groups and events on their ids, keeps only shows inside their view and
 * sales windows, and passes the resulting events and per-event date lists to loadEventList, which
 * builds the rows. A failure in any of the seven requests shows an error dialog that closes the
 * screen when cancelled, and the countdown is restarted on each resume and stopped on stop.
 */
package com.evnevo.citylineapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowAcsScheduleBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.ShowPriceBean;
import com.evnevo.CityLine2.Beans.VenueBean;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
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

/**
 * Implementing the timer interface gives this screen startTimer and stopTimer, which buildLayout,
 * onResume, onStop and the timer's own end callback call to run the shared ticketing countdown.
 */
public class EventVenueActivity extends _Abstract4TabActivity implements _InterfaceEventTicketingTimerActivity{

	/**
	 * Sent as the FROM extra when a date cell opens the show detail screen, so that screen can
	 * tell which page launched it.
	 */
	public static final String PAGENAME="VENUEDETAIL";
	/**
	 * The same key is used to read the venue id from the launching intent and to pass it on to the
	 * map screen.
	 */
	public static final String EXTRA_VENUEID="VENUEID";
	public static final String EXTRA_DATE="DATE";


	/**
	 * Its output is the label of each date cell, the SHOWDATE extra, and the key used to merge
	 * shows that fall on the same day. onCreate fixes its time zone to GMT+8, so the day a show
	 * falls on does not depend on the device's zone.
	 */
	public final SimpleDateFormat showEventSdf = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Stays null when the intent has no extras; the venue lookup and the show filter then match
	 * nothing, and the list shows only the no-event header.
	 */
	String strVenueId;
	
	ScrollView scrMain;
	LinearLayout lytEventList;

	TextView txtCinemaName;
	
	MiscellaneousBean miscBean;
	
	/**
	 * The entry in miscBean.venueList whose id equals strVenueId. It stays null if none matches,
	 * which leaves the venue name unset and hides the location button.
	 */
	VenueBean venueBean;
	
	/**
	 * Each list is filled by one success callback in initData. processData reads all of them and
	 * runs only after every one has arrived.
	 */
	BeanArrayList<ShowGroupBean> showGroupList;
	BeanArrayList<ShowEventBean> showEventList;
	BeanArrayList<ShowBean> showList;
	BeanArrayList<ShowPriceBean> showPriceList;
	BeanArrayList<ShowLocationBean> showLocationList;
	BeanArrayList<ShowAcsScheduleBean> showAcsScheduleList;
	
	/**
	 * The timer row is visible only while rat reports a current ticketing transaction.
	 */
	LinearLayout llTimer;
	TextView txtTimer;
	
	private ADView adView; 

	// Timer
	protected Timer ticketingTimer = new Timer();
	/**
	 * Replaced by each startTimer call and kept so stopTimer can cancel the running countdown.
	 */
	protected EventTicketingTimerTask eventticketingTimeTask=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// The zone is set here, before any formatting, because processData and loadEventList
		// depend on these day strings.
		showEventSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		
		// Without extras, strVenueId keeps its default and the screen loads but lists no events.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			strVenueId = extras.getString(EXTRA_VENUEID);

			rat.getLogTool().logItem("eventvenue", strVenueId);

			if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "strVenueId: "+strVenueId);
		}
		
		
		// buildLayout runs first so the views that processData, loadEventList and the timer
		// callbacks write to are already looked up when the data requests start.
		buildLayout();
		initData();

		rat.getLogTool().logItem("section","evtvenuedetail");
	}
	
	protected void buildLayout(){
		setContentView(R.layout.eventvenue);
		hideTabOption();
		
		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		scrMain = (ScrollView)findViewById(R.id.scrollView1);
		lytEventList = (LinearLayout) findViewById(R.id.eventlist);
		
		txtCinemaName = (TextView)findViewById(R.id.textCinemaName);
		
		
		llTimer = (LinearLayout)findViewById(R.id.linearLayoutTimer);
		txtTimer = (TextView)findViewById(R.id.textTimer);
		
		// When a transaction exists, startTimer begins a fresh ten-minute countdown. onResume
		// repeats this check, so on first launch the countdown is started here and then restarted
		// there.
		if(rat.getCurrentUTSVTransactionUtil()==null){
			// hide Timer
			llTimer.setVisibility(View.GONE);
		}else{
			// show timer and start	
			startTimer();
			llTimer.setVisibility(View.VISIBLE);
		}
		
		
		// processData may later hide this button when the venue has no usable coordinates.
		findViewById(R.id.butLocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent target  = new Intent (_self,EventVenueMapActivity.class);
			
				target.putExtra(EXTRA_VENUEID, strVenueId);
				startActivity(target);
			}
		});
		
		adView = (ADView)findViewById(R.id.adView);

	}
	
	protected boolean initData(){
		// totalApi is the length of isCalling, which is 8, while the requests use slots 0 to 6. It
		// only feeds the debug count, so that log reads at most 7/8. The completion test below
		// checks the seven slots by name.
		final int totalApi=isCalling.length;
		
		// The dialog stays up until processData dismisses it or a failure callback does.
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);


		// Slot 0. The value returned by getData is kept in isCalling[0] and cleared when the data
		// arrives. The six requests below follow the same pattern with slots 1 to 6.
		isCalling[0]=rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {

			@Override
			public void recivedData(MiscellaneousBean data) {
				miscBean = data;
				
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "MiscItem got");
				
				// Linear scan where the first venue whose id matches wins. A null bean or null
				// venue list leaves venueBean null.
				if(miscBean!=null && miscBean.venueList!=null){
					for(VenueBean vb:miscBean.venueList){
						if(vb.strId.equals(strVenueId)){
							venueBean = vb;
							if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "venueBean found : "+venueBean.strName_tc);
							break;
						}
					}
					
				}
				
				// The slot is marked done before all seven are tested, so whichever callback
				// finishes last triggers processData, whatever the arrival order. A callback that
				// ran again after all seven were in would call processData again; that rebuilds
				// the list from scratch because loadEventList clears it first.
				isCalling[0]=false;
				isCalled[0]=true;
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
						
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"MiscItem fail", e);
				
				// HttpHostConnectException is a subclass of SocketException through
				// ConnectException, so it has to be tested before the SocketException branch. In
				// the reverse order a refused connection would show the timeout text. Exceptions
				// that match no branch keep the unknown-error text.
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					// In debug builds the raw API message replaces the generic server text.
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				// The loading dialog is dismissed before the error is shown, and cancelling the
				// error finishes the screen. Every failure callback does this, so several failing
				// requests can each raise their own dialog.
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		
		// Slot 1, show groups. The same exception-to-message mapping is repeated in each failure
		// callback below.
		isCalling[1]=rat.getEventShowGroupTaker().getData(new BasicCallBack<BeanArrayList<ShowGroupBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowGroupBean> data) {

				showGroupList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowGroupItem got");

				isCalling[1]=false;
				isCalled[1]=true;
				Date dtNow = new Date();
				if(ResourceTaker.ISDEBUG && showGroupList!=null){
					for(ShowGroupBean sgb:showGroupList){
						Log.d(this.getClass().getName(), "ShowGroupBean id: "+sgb.strId+" name: "+sgb.strName_tc);
					}
				}

			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowGroupItem fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		// Slot 2, events, which processData matches against each show group's strShowEventOId.
		isCalling[2]=rat.getEventTaker().getData(new BasicCallBack<BeanArrayList<ShowEventBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowEventBean> data) {
				showEventList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowEventItem got size: "+showEventList.size());

				
				isCalling[2]=false;
				isCalled[2]=true;
				Date dtNow = new Date();
				if(ResourceTaker.ISDEBUG && showEventList!=null){
					for(ShowEventBean sgb:showEventList){
						Log.d(this.getClass().getName(), "ShowEventBean id: "+sgb.strId +" oid: "+sgb.strOId+" name: "+sgb.strName_tc);
					}
				}

			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowEventItem fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});

		
		// Slot 3, the shows that processData filters by venue.
		isCalling[3]=rat.getEventShowTaker().getData(new BasicCallBack<BeanArrayList<ShowBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowBean> data) {
				showList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowBean list got");
				isCalling[3]=false;
				isCalled[3]=true;
				Date dtNow = new Date();
			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowEventItem fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		// Slot 4, prices. processData only checks that a price exists for a show.
		isCalling[4]=rat.getEventShowPriceTaker().getData(new BasicCallBack<BeanArrayList<ShowPriceBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowPriceBean> data) {
				showPriceList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowPriceBean got");

				isCalling[4]=false;
				isCalled[4]=true;
				Date dtNow = new Date();

			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowPriceBean fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		// Slot 5. The debug loop below logs only the first entry because of its break.
		isCalling[5]=rat.getEventShowLocationTaker().getData(new BasicCallBack<BeanArrayList<ShowLocationBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowLocationBean> data) {
				showLocationList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowLocationBean got size: "+showLocationList.size());

				isCalling[5]=false;
				isCalled[5]=true;
				Date dtNow = new Date();
				if(ResourceTaker.ISDEBUG && showLocationList!=null){
					for(ShowLocationBean sgb:showLocationList){
						Log.d(this.getClass().getName(), "ShowLocationBean id: "+sgb.strId+" /ShowGroupId: "+sgb.strShowGroupId+" /SeatNature: "+sgb.strSeatNature);
						break;
					}
				}

			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowLocationBean fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		
		// Slot 6, the view and sales windows for each show.
		isCalling[6]=rat.getEventShowAcsScheduleListTaker().getData(new BasicCallBack<BeanArrayList<ShowAcsScheduleBean>>() {

			@Override
			public void recivedData(BeanArrayList<ShowAcsScheduleBean> data) {
				showAcsScheduleList = data;

				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "ShowAcsScheduleBean got: "+showAcsScheduleList.size());

				isCalling[6]=false;
				isCalled[6]=true;

			
				int calledApi=0;
				for(int i=0;i<totalApi;i++){
					if(isCalled[i]){
						calledApi++;
					}
				}
				if(ResourceTaker.ISDEBUG)Log.i(this.getClass().getName(),"calledApi: "+calledApi+"/"+totalApi);
				
				if(isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4] && isCalled[5] && isCalled[6])
					processData();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"ShowAcsScheduleBean fail", e);
				
				String strMessage=getResources().getString(R.string.error_unknown);
				if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof UnknownHostException)
					strMessage =getResources().getString(R.string.error_no_network);
				else if (e instanceof HttpHostConnectException)
					strMessage =getResources().getString(R.string.error_server_maintain);
				else if (e instanceof SocketException)
					strMessage =getResources().getString(R.string.error_network_timeout);
				else if (e instanceof CLAPIException){
					strMessage =getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		
		// The ad request is not counted among the seven. Its failure neither dismisses the loading
		// dialog nor closes the screen, so the page works without ads.
		rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {

			@Override
			public void recivedData(Map data) {
				// initalAD does not read this map; it asks the ad taker for its current data.
				mpAD = data;
				
				initalAD();
				
			}
			
			@Override
			public void onFail(Exception e) {
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"AD fail", e);
					
					String strMessage=getResources().getString(R.string.error_unknown);
					if (e instanceof SocketTimeoutException ||e instanceof ConnectTimeoutException)
						strMessage =getResources().getString(R.string.error_network_timeout);
					else if (e instanceof UnknownHostException)
						strMessage =getResources().getString(R.string.error_no_network);
					else if (e instanceof HttpHostConnectException)
						strMessage =getResources().getString(R.string.error_server_maintain);
					else if (e instanceof SocketException)
						strMessage =getResources().getString(R.string.error_network_timeout);
					else if (e instanceof CLAPIException){
						strMessage =getResources().getString(R.string.error_server_maintain);
						if(ResourceTaker.ISDEBUG)strMessage = e.getMessage();
					}
					
			}
		});
		
		
		return true;
	}
	
	
	protected void processData(){
		// Posting to _Handler runs the joins and view building from that handler's queue, rather
		// than inside whichever data callback completed last.
		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "processing data...");
			
				showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);

				// eventIdList only guards against adding an event twice. filteredEventList keeps
				// events in the order their first qualifying show appears in showList, and that
				// order becomes the on-screen order.
				List<String> eventIdList = new ArrayList<String>();
				List<ShowEventBean> filteredEventList = new ArrayList<ShowEventBean>();
				Map<String,List<ShowBean>> mpEventShowList = new HashMap<String, List<ShowBean>>();
				Map<String,List<String>> mpEventDateList = new HashMap<String, List<String>>();
				
				Date dtNow = new Date();
				// Join chain: show at this venue, then its schedule, then a price, then the window
				// check, then its group, then its event. A show missing any link is dropped.
				for(ShowBean showBean:showList){
					if(showBean.strVenueId.equals(strVenueId)){
						if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showbean found: "+showBean.strId+"|"+showEventSdf.format(showBean.dtShowDateTime));
					
						// Only the first schedule with this show id is used. The breaks at the end
						// of the price and schedule loops stop the search after the first match
						// even when the window check fails.
						for(ShowAcsScheduleBean scheduleBean:showAcsScheduleList){
							if(showBean.strId.equals(scheduleBean.strShowId)){
								if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "scheduleBean found: "+showBean.strId);

								// check price
								for(ShowPriceBean priceBean:showPriceList){
									if(showBean.strId.equals(priceBean.strShowId)){
										if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "priceBean found: "+showBean.strId);
										// Every bound is inclusive. A show qualifies only when now
										// lies inside both its view window and its sales window
										// and it has not yet started. For example, a show whose
										// sales ended one second ago is skipped even though its
										// view window is still open.
										if((scheduleBean.dtViewStartDateTime.before(dtNow) ||scheduleBean.dtViewStartDateTime.equals(dtNow))
												&& (scheduleBean.dtViewEndDateTime.after(dtNow) ||scheduleBean.dtViewEndDateTime.equals(dtNow))
												&& (scheduleBean.dtSalesStartDateTime.before(dtNow) ||scheduleBean.dtSalesStartDateTime.equals(dtNow))
												&& (scheduleBean.dtSalesEndDateTime.after(dtNow) ||scheduleBean.dtSalesEndDateTime.equals(dtNow))
												&& (showBean.dtShowDateTime.after(dtNow)||showBean.dtShowDateTime.equals(dtNow))){
											if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "valid showbean found: "+showBean.strId);
											
											for(ShowGroupBean showGroupBean:showGroupList){
												// The group's strShowEventOId is matched against the
												// event's strId. A group with no matching event
												// drops the show.
												if(showBean.strShowGroupId.equals(showGroupBean.strId)){

													for(ShowEventBean eventBean:showEventList){
														if(eventBean.strId.equals(showGroupBean.strShowEventOId)){
															
															if(!eventIdList.contains(eventBean.strId)){
																eventIdList.add(eventBean.strId);
																filteredEventList.add(eventBean);
															}
															
															List<ShowBean> currentShowList;
															// Get-or-create for the event's show list. The put
															// afterwards is only needed the first time, when the
															// list is new.
															if(mpEventShowList.get(eventBean.strId)!=null){
																currentShowList = mpEventShowList.get(eventBean.strId);
															}else{
																currentShowList = new ArrayList<ShowBean>();
															}
															currentShowList.add(showBean);
															mpEventShowList.put(eventBean.strId, currentShowList);
															break;
														}
													}
													break;
												}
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
				

				
				if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "found "+filteredEventList.size()+" events");
				
				// Every event here was added together with at least one show, so its list is never
				// null or empty.
				for(ShowEventBean eventBean:filteredEventList){
					List<ShowBean> currentShowList = mpEventShowList.get(eventBean.strId);

					// Sorting ascending by show time means the date strings below come out in
					// chronological order.
					Collections.sort(currentShowList, new CompareShowTime());
					
					// extract dates
					List<String> dateList = new ArrayList<String>();
					// Shows on the same GMT+8 day give one date. Two shows at different times on
					// one day produce a single cell that opens that whole day.
					for(ShowBean showBean:currentShowList){
						String strDate = showEventSdf.format(showBean.dtShowDateTime);
						if(!dateList.contains(strDate))
							dateList.add(strDate);
					}
					
					mpEventShowList.put(eventBean.strId, currentShowList);
					mpEventDateList.put(eventBean.strId, dateList);
				}
				
				
				// Both coordinates must parse and be strictly positive for the location button to
				// stay visible.
				double dbLat=0;
				double dbLon=0;
				try{
					dbLat = Double.parseDouble(venueBean.strLatitude);
					dbLon = Double.parseDouble(venueBean.strLongitude);
				}catch(Exception e){
					dbLat=0;
				}
				
				// Zero, negative or unparsable coordinates hide the button, and nothing on this
				// screen shows it again.
				if(!(dbLat>0 && dbLon>0)){
					findViewById(R.id.butLocation).setVisibility(View.GONE);
				}
				
				// The Traditional Chinese name is used when the current language is zh_TW, and the
				// English name otherwise.
				if(venueBean!=null)
					txtCinemaName.setText(rat.getCurrentLang().equals("zh_TW")?venueBean.strName_tc:venueBean.strName_eng);
				
				loadEventList(filteredEventList, mpEventDateList);
				
				dismissLoading();
			}
		});
		
	}
	
	
	
	/**
	 * Orders shows ascending by dtShowDateTime.
	 */
	protected class CompareShowTime implements Comparator<ShowBean>{

		@Override
		public int compare(ShowBean lhs, ShowBean rhs) {
			return lhs.dtShowDateTime.compareTo(rhs.dtShowDateTime);
		}
	}
	
	

	/**
	 * Despite its name, mpEventShowList maps each event id to its ordered date strings as built by
	 * processData. The list is cleared first, so a repeated call replaces the rows instead of
	 * appending to them.
	 */
	protected void loadEventList(List<ShowEventBean> eventList, Map<String,List<String>> mpEventShowList){
		this.lytEventList.removeAllViews();
		if(eventList!=null && eventList.size()>0){
			for(final ShowEventBean evnetBean:eventList){
				
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			
				final ImageView venueBtn =(ImageView)venueHeader.findViewById(R.id.opencinemasch);
				
				// Holds this event's date rows. A new LinearLayout is visible by default, so each
				// event starts expanded, which is why the header icon is set to btn_close below.
				final LinearLayout venueTiming = new LinearLayout(this);
				venueTiming.setOrientation(LinearLayout.VERTICAL);
				
				TextView cinamaName =(TextView)venueHeader.findViewById(R.id.cinamaname);
				cinamaName.setText(rat.getCurrentLang().equals("zh_TW")?evnetBean.strName_tc:evnetBean.strName_eng);
				venueHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header toggles the rows and swaps the icon between btn_expand and
						// btn_close.
						if(venueTiming.getVisibility()==View.VISIBLE){
							venueTiming.setVisibility(View.GONE);
							venueBtn.setImageResource(R.drawable.btn_expand);
						}else{
							venueTiming.setVisibility(View.VISIBLE);
							venueBtn.setImageResource(R.drawable.btn_close);
							
							// The view counts as scrolled to the end when scrollY plus its height
							// equals the content height. For example, with 2000 px of content, an
							// 800 px view and scrollY 1200, 1200+800=2000 counts as the end.
							// bnIsLast is never set back to false, so after the first time every
							// later expansion also scrolls to the bottom.
							if (scrMain.getScrollY() > 0
									&& (scrMain.getScrollY() + scrMain
											.getHeight()) == lytEventList
										.getHeight())
									bnIsLast = true;
							
							if (bnIsLast)
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										scrMain.smoothScrollTo(0,
												lytEventList.getHeight());
									}
								});
						}
					}
				});
				
				
				venueBtn.setImageResource(R.drawable.btn_close);
				
				lytEventList.addView(venueHeader, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				
				List<String> showDateList = mpEventShowList.get(evnetBean.strId);
				int intShowIndex=0;
				// A probe row is inflated to find how many date cells the row layout defines,
				// testing textTiming7 down to textTiming4. A layout with fewer than four throws,
				// since getTextViewList fills at least that many.
				View view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
				
				final int intViewSize;
				if(view.findViewById(R.id.textTiming7)!=null){
					intViewSize = 7;
				}else if(view.findViewById(R.id.textTiming6)!=null){
					intViewSize = 6;
				}else if(view.findViewById(R.id.textTiming5)!=null){
					intViewSize = 5;
				}else if(view.findViewById(R.id.textTiming4)!=null){
					intViewSize = 4;
				}else{
					throw new RuntimeException("moviedetailvenueline is invalid");
				}
				
				TextView[] viewList = getTextViewList(view, intViewSize);
				for(final String strDate:showDateList){
					// The cell is chosen by index modulo the row width, so cells fill left to
					// right and wrap to a new row.
					TextView curTextView = viewList[intShowIndex%intViewSize];
					
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "Event Date: intShowIndex % intViewSize: "+intShowIndex % intViewSize);
					
					curTextView.setBackgroundResource(R.drawable.ticket_green);
					curTextView.setText(strDate);
					curTextView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// SHOWDATE carries the GMT+8 day string shown on the cell, and EVENTID
							// carries the event this row belongs to.
							Intent targetIntent = new Intent(_self,EventShowDetailActivity.class);
							targetIntent.putExtra("EVENTID",evnetBean.strId);
							targetIntent.putExtra("SHOWDATE",strDate);
							targetIntent.putExtra("FROM",PAGENAME);
							startActivity(targetIntent);
						}
					});
					
					intShowIndex++;
					
				
					// A row is attached when it is full or when the last date is placed, and a
					// fresh row is then inflated. With 7 cells and 10 dates, the first row is
					// added at index 7 holding dates 0 to 6, and the second at index 10 holding 3
					// dates. Its other 4 cells keep the layout's defaults, with no background or
					// click action.
					if(intShowIndex%intViewSize==0 || showDateList.size()==intShowIndex){
						if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "Add View: "+view.hashCode());
						
						venueTiming.addView(view, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						view = layoutInflater.inflate(R.layout.eventdetaildateline, null);
						viewList = getTextViewList(view, intViewSize);
					}
				}
				

				lytEventList.addView(venueTiming, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			
		}else{
			// With no events, a single header shows the no-event text and its expand icon is
			// hidden, so there is nothing to toggle.
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
			
			TextView cinamaName =(TextView)venueHeader.findViewById(R.id.cinamaname);
			cinamaName.setText(R.string.no_event_avaliable);
			
			ImageView venueBtn =(ImageView)venueHeader.findViewById(R.id.opencinemasch);
			venueBtn.setVisibility(View.GONE);
			

			lytEventList.addView(venueHeader, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	
	/**
	 * Set by the header click handler once an expansion happens while the view is at the bottom.
	 * It is shared by all event headers.
	 */
	public boolean bnIsLast = false;

	
	/**
	 * Filled by the ad callback in initData; adItems is not touched by the methods in this file.
	 */
	Map<String, String> mpAD=new HashMap<String, String>();
	List<ADBean> adItems = new ArrayList<ADBean>();
	
	
	/**
	 * The banner source comes from the taker's current data, read on _Handler's queue. A null map
	 * leaves the ad view as it is. ADSOURCE picks the source and ADPARAM is passed with it.
	 */
	public void initalAD(){
		if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "initalAD..");
		
		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				ADSourceTaker adsTaker= rat.getADSourceTaker();
				Map<String, String> mpADS = adsTaker.getCurrentData();
				if(mpADS!=null){
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "initalAD: "+mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"));
					adView.switchADSource(_self,mpADS.get("ADSOURCE"),mpADS.get("ADPARAM"));
				}
				
			}
		});
	}
	
	
	/**
	 * Slots 0 to 2 are filled without a check; slots 3 to 6 are filled only up to intViewSize.
	 * Callers pass 4 to 7 as found by the probe in loadEventList, so the array is always large
	 * enough for the first three assignments.
	 */
	private TextView[] getTextViewList(View parent, int intViewSize){
		TextView[] result = new TextView[intViewSize];
		result[0] = (TextView) parent.findViewById(R.id.textTiming1);
		result[1] = (TextView) parent.findViewById(R.id.textTiming2);
		result[2] = (TextView) parent.findViewById(R.id.textTiming3);
		if(intViewSize>=4){
			result[3] = (TextView) parent.findViewById(R.id.textTiming4);
		}
		if(intViewSize>=5){
			result[4] = (TextView) parent.findViewById(R.id.textTiming5);
		}
		if(intViewSize>=6){
			result[5] = (TextView) parent.findViewById(R.id.textTiming6);
		}
		if(intViewSize>=7){
			result[6] = (TextView) parent.findViewById(R.id.textTiming7);
		}
		return result;
	}

	// timer process
	

private boolean isCalling[] = new boolean[8];
/**
 * Both arrays start all false. Instance initializers run when the object is constructed, before
 * onCreate, so the arrays exist when initData uses them even though they are declared here at the
 * end.
 */
private boolean isCalled[] = new boolean[8];

	
	@Override
	    public void startTimer(){
	    	// Any running countdown is stopped first so only one task ticks. A cancelled
	    	// java.util.Timer cannot schedule again, so a new Timer is built each time.
	    	if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "start Timer.");
	    		stopTimer();
	    		ticketingTimer=new Timer();
	    	// 600000 ms is ten minutes. Each start, including each resume, begins from the full
	    	// ten minutes rather than from the time left before.
	    	long temp_timeout = 600000L;
	    	if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"Timeout is "+ResourceTaker.TICKETINGTIMERSDF.format(new Date(temp_timeout)));

	        eventticketingTimeTask = new EventTicketingTimerTask(rat, _Handler,temp_timeout,new _InterfaceEventTicketingTimer() {

				@Override
				public void tick(long lngRemain) {
					// Remaining milliseconds are split into whole minutes and seconds, and a
					// non-positive value shows 00:00. For example, 125000 ms gives 125 s, which is
					// 2 minutes and 5 seconds, displayed as 02:05.
					long secound=0;
					long minutes=0;
					if(lngRemain>0){
						minutes = (lngRemain/1000)/60;
					}else{
						minutes=0;
					}
					if(lngRemain>0){
						secound = (lngRemain/1000)%60;
					}else{
						secound=0;
					}
					
					DecimalFormat df = new DecimalFormat("00");
					String remain =df.format(minutes)+":"+df.format(secound);
					txtTimer.setText(remain);

				}

				@Override
				public void timerEnd() {
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(),"timerEnd");
					stopTimer();
					
					rat.logoutUTSVTransaction();
					String strMessage=getResources().getString(R.string.event_login_session_timeout);
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							_Handler.post(new Runnable() {
								
								@Override
								public void run() {
									llTimer.setVisibility(View.GONE);
								}
							});
						}
					});
					
				}
	        });
	       
	        // The first tick runs right away, then one every 1000 ms.
	        ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
	    }
	 @Override
	    public void stopTimer(){
	    	if(ticketingTimer!=null)
	    	ticketingTimer.cancel();
	    	if(eventticketingTimeTask!=null)
	    	eventticketingTimeTask.cancel();
	    }
	 
	 
	 @Override
	public void onDestroy() {
			if(adView!=null)	adView.destroy();
			super.onDestroy();
		}

	 @Override
		protected void onStart() {
			super.onStart();

			if(adView!=null)	adView.startAD();
			
		}
	    
	    /**
	     * The transaction check runs on every resume, so a transaction that ended while the screen
	     * was hidden removes the timer row, and a live one restarts the countdown from ten
	     * minutes.
	     */
	    @Override
	    protected void onResume() {
	    	
	    	if(rat.getCurrentUTSVTransactionUtil()==null){
				// hide Timer
				llTimer.setVisibility(View.GONE);
			}else{
				llTimer.setVisibility(View.VISIBLE);
				startTimer();
			}
	    	
	    	if(adView!=null)	adView.startAD();
	    	
	    	super.onResume();
	    }
	    
	    @Override
		protected void onPause() {
			super.onPause();
			if(adView!=null)	adView.pauseAD();
		}
	    @Override
		public void onStop() {
	    	stopTimer();
	    	rat.getADTaker().freeMemory();
	    	super.onStop();
		}

		
}
