/*
 * Shows the venues from the misc data as a sorted, clickable list, with an ad banner above it.
 * onCreate builds the layout first and then calls initData. initData starts two asynchronous
 * requests, one for the misc data and one for the ad source. The misc callback sorts the venues,
 * stores the bean and posts the creation of CinemaListAdapter. That adapter draws each row in the
 * current language, opens venue details on a click and opens the venue map on a long press. The ad
 * callback calls initalAD, and the lifecycle methods start, pause and destroy the ad view.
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
import android.widget.ListView;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.CLAPIException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class CinemaListActivity extends _Abstract4TabActivity {
		//use array to store the task status instead of boolean for multitask
		private boolean[] isCalling = new boolean[2];   // 0-misc, 1-ad
		private boolean[] isCalled = new boolean[2];   // 0-misc, 1-ad
		private ADView adView;
		ListView ltItemList = null;
    TextView tabCinema, tabEventLocation;
		MiscellaneousBean miscBean;
		
		List<ShowGroupBean> showGroupList;

		/**
		 * Holds the map delivered by the AD callback, or null after that request fails; initalAD
		 * reads the taker's current data, not this field.
		 */
		Map<String,String> mpAD = new HashMap<String,String>();
    List<ADBean> adItems = new ArrayList<ADBean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      	//create the views
      	buildLayout();
      	
      	//load data from resourcetaker
      	initData();
      	//record this section is cinemalist
      	rat.getLogTool().logItem("section","cinemalist");
    }
    
    /**
     * Must run before initData, because the callbacks later use ltItemList and adView, which are
     * looked up here.
     */
    protected void buildLayout()
    {
    	//set this layout
    	setContentView(R.layout.cinemalist);
    	this.highlightTabCinema();
    	rat.resizeImageView(findViewById(R.id.topBannerLayout),R.drawable.topbanner);
    	
    	ltItemList = (ListView) findViewById(R.id.cinemalist);
    	tabCinema = (TextView) findViewById(R.id.tabCinema);
    	tabEventLocation = (TextView) findViewById(R.id.tabEventLocation);
			// Starts the event venue list and finishes this activity, so it does not stay on the
			// back stack behind it.
			tabEventLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//switch to the event venue list
					Intent intent = new Intent(_self,EventVenueListActivity.class);
					startActivity(intent);
					finish();
				}
      });
    	
    	adView=(ADView)findViewById(R.id.adView);
   }
    
    /**
     * Only starts the requests; results arrive later through the callbacks, so this returns true
     * before any data is in.
     */
    protected boolean initData()
    {
    	//set calling to false
    	isCalling[0]=false;
    	isCalling[1]=false;
    	// Default for not called
    	isCalled[0]=false;
    	isCalled[1]=false;
    	//show the loading dialog if the misc data is not ready yet
    	try{
    	// Used as a probe: if the misc data cannot be read yet, this throws and a loading dialog
    	// is shown; cancelling that dialog closes the activity.
    	rat.getMiscTaker().getRunningData();
    	}
    	catch(Exception excMisc)
    	{
    		showLoading(getResources().getString(R.string.loading_win_title),
					getResources().getString(R.string.loading_msg_downloadserver),
					new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					finish();
				}
			});
    	}
    	
    	//start call the MiscTaker to fetch the MiscBean
    	isCalling[0]=rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){
    		public void recivedData(MiscellaneousBean miscData)
    		{
    			if(_AbstractResourceTaker.ISDEBUG)
    				Log.d(this.getClass().getName(),"MiscItem got");
    			//set calling to false
    	    isCalling[0]=false;
    	    // mark as called
    	    isCalled[0]=true;
    			miscBean=miscData;
    			//sort the venues by the custom comparator
    			List<VenueBean> vList = miscBean.venueList;
    			// Sorting happens before the adapter exists, so row positions follow the order
    			// from venueComparator.
    			Collections.sort(vList,new MiscellaneousBean.venueComparator());
    			miscBean.venueList=vList;
    			//create the adapter for the cinema list view
    			_Handler.post(new Runnable(){
    				public void run(){
    			    CinemaListAdapter ia=new CinemaListAdapter();
    			    ltItemList.setAdapter(ia);
    			    ltItemList.setOnItemSelectedListener(ia);
    			    ltItemList.setOnItemClickListener(ia);
    			    ltItemList.setOnItemLongClickListener(ia);
    				}
    			});
    	    //Dismiss dialog
    			if(isCalled[0])dismissLoading();
    		}
    		public void onFail(Exception ex)
    		{
    			if(_AbstractResourceTaker.ISDEBUG)
    				Log.d(this.getClass().getName(),"MiscItem fail",ex);
    			//show the error and finish this activity when it is dismissed
    			String strMessage=getResources().getString(R.string.error_unknown);
    			// Picks the message by exception type; order matters because
    			// HttpHostConnectException is a SocketException, so testing SocketException first
    			// would show the timeout text for a refused connection.
    			if(ex instanceof SocketTimeoutException)
    				strMessage=getResources().getString(R.string.error_network_timeout);
    			else
    			if(ex instanceof UnknownHostException)
    				strMessage=getResources().getString(R.string.error_no_network);
    			else
    			if(ex instanceof HttpHostConnectException)
    				strMessage=getResources().getString(R.string.error_server_maintain);
    			else
    			if(ex instanceof SocketException)
    				strMessage=getResources().getString(R.string.error_network_timeout);
    			// Cancelling the error dialog finishes the activity, since the list cannot be
    			// built without misc data.
    			showError("",strMessage,new DialogInterface.OnCancelListener(){
    				public void onCancel(DialogInterface dialog){
    				  finish();
    				}
    				});
    		}
    		});
    	//call the ADSourceTaker to call the AD
    	isCalling[1]=rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>(){
    		public void recivedData(Map adMap)
    		{
    			isCalling[1]=false;
    			isCalled[1]=true;
   				mpAD=adMap;
    			//show the AD
   				if(isCalled[1])
   					initalAD();
   			}
    		public void onFail(Exception ex)
    		{
    			if(_AbstractResourceTaker.ISDEBUG)
    				Log.d(this.getClass().getName(),"AD fail",ex);
    			String strMessage=getResources().getString(R.string.error_unknown);
    			if(ex instanceof SocketTimeoutException)
    				strMessage=getResources().getString(R.string.error_network_timeout);
    			else
    			if(ex instanceof UnknownHostException)
    				strMessage=getResources().getString(R.string.error_no_network);
    			else
    			if(ex instanceof HttpHostConnectException)
    				strMessage=getResources().getString(R.string.error_server_maintain);
    			else
    			if(ex instanceof SocketException)
    				strMessage=getResources().getString(R.string.error_network_timeout);
    			else
    			if(ex instanceof CLAPIException)
    			{
    				strMessage=getResources().getString(R.string.error_server_maintain);
    				if(ResourceTaker.ISDEBUG)
	    				ex.getMessage();
    			}
    			// On failure the stored map is dropped but initalAD still runs; it switches source
    			// only when the taker has current data.
    			mpAD=null;
    	    //call the default AD
    			initalAD();
    		}
    	});
			if((isCalling[0] == false)&&(isCalling[1]==false))
			{
			}
			
    	return true;
    }
    
    /**
     * Posts the switch to _Handler; source and parameter come from the ADSOURCE and ADPARAM keys
     * of the taker's current map, and a null map leaves adView unchanged.
     */
    public void initalAD()
    {
  		if(ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(),"initalAD..");
  		_Handler.post(new Runnable(){
  			public void run(){
	  			ADSourceTaker adsTaker=rat.getADSourceTaker();
	  			Map<String, String> mpADS = adsTaker.getCurrentData();
	  			//verified the added ad is exist or not
	  			if(mpADS!=null)
	  			{
	  				if(ResourceTaker.ISDEBUG)
	  					Log.d(this.getClass().getName(),"initalAD: "+mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"));
	    			adView.switchADSource(_self,mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"));
	  			}
 				}
  		});
    }
    
    @Override
    public void onDestroy() {
    	if(adView!=null)
    		adView.destroy();
    	super.onDestroy();
    }
    
    /**
     * Both onStart and onResume start the ad, and onPause pauses it, so the ad restarts after
     * either a pause or a stop.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	if(adView!=null)
    		adView.startAD();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if(adView!=null)
    		adView.startAD();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(adView!=null)
    		adView.pauseAD();
    }
    
    /**
     * Ad memory is released through the AD taker on every stop, not only on destroy.
     */
    @Override
    public void onStop(){
    	super.onStop();
    	//free the memory of ad
    	rat.getADTaker().freeMemory();
    }
    
    /**
     * Rows are indexed by position into miscBean.venueList, which must already be set and sorted
     * when this adapter is built.
     */
    public class CinemaListAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemSelectedListener,android.widget.AdapterView.OnItemLongClickListener,android.widget.AdapterView.OnItemClickListener{

    		private Context mContext;
        private View listView[]= new View[miscBean.venueList.size()];
        
    	  public CinemaListAdapter(){
        if(_AbstractResourceTaker.ISDEBUG)
        	Log.d(this.getClass().getName(),"Gallery ImageView Width: " + rat.getScreenWidth());
    	  }
    	  
    	  public int getCount() {
    	      return miscBean.venueList.size();
    	  }
    	
    	  /**
    	   * Returns the position itself, not a VenueBean; the listeners below look the bean up by
    	   * position.
    	   */
    	  public Object getItem(int position) {
    	      return position;
    	  }
    	
    	  public long getItemId(int position) {
    	      return position;
    	  }
    	
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	  	//reuse the convertView if there is one
    	  	View view = convertView;
    	  	
    	  	//get the need data model: VENUEBEAN
    			List<VenueBean> venueList=miscBean.venueList;
    			//get the exact data model
    			VenueBean vBean=venueList.get(position);
    			//construct the view, if view is null
	        if(view == null)
  	      {
  	        	//create this view manually
							LayoutInflater vi= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.cinemaitem, null);
	        }
	        //load the values into views under cinemaitem
	        TextView txtTitleView = (TextView)view.findViewById(R.id.itemCinemaName);
	        TextView txtAddressView = (TextView)view.findViewById(R.id.itemCinemaAddress);
	        // Only the exact code zh_TW selects the Chinese name and address fields; any other
	        // language uses the English ones.
	        if(rat.getCurrentLang().equals("zh_TW"))
	        {
		        SpannableString content = new SpannableString(vBean.strName_tc);
		        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		        txtTitleView.setText(content);
		        String strAddress=vBean.strAddr_tc;
		        //cut the address at the first line break
		        int intBRIndex=strAddress.toLowerCase().indexOf("<br");
		        if (intBRIndex>0)strAddress=strAddress.substring(0,intBRIndex);
	        	txtAddressView.setText(strAddress);
	        }
	        else
	        {
		        SpannableString content = new SpannableString(vBean.strName_eng);
		        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		        txtTitleView.setText(content);
		        String strAddress=vBean.strAddr_eng;
		        //cut the address at the first line break
		        int intBRIndex=strAddress.toLowerCase().indexOf("<br");
		        if (intBRIndex>0)strAddress=strAddress.substring(0,intBRIndex);
		        txtAddressView.setText(strAddress);
	        }
	        
	        
	        if(ResourceTaker.ISDEBUG)
	        	Log.d(this.getClass().getName(),venueList.size()+"Cinema "+vBean.strName_tc+":"+vBean.strId);
          return view;
    	  }
    	  
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
				}
				
				public void onNothingSelected(AdapterView<?> parent) {
					Log.w(this.getClass().getName(),"Nothing Selected in List view"); 
				}
				
				/**
				 * Opens CinemaActivity with the venue id under the VENUEID extra.
				 */
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		     // open a new activity showing the item details.
					VenueBean venueBean = miscBean.venueList.get(position);
					if (venueBean == null)
						return;
					
					Intent target = new Intent(CinemaListActivity.this, CinemaActivity.class);
					target.putExtra("VENUEID", venueBean.strId);
					CinemaListActivity.this.startActivity(target);
				}
				
				/**
				 * Opens CinemaMapActivity instead; returning true marks the long press consumed,
				 * even for a null bean, so no click is also fired.
				 */
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,  long id) {
					VenueBean venueBean = miscBean.venueList.get(position);
					if (venueBean == null)
						return true;
						
					Intent target = new Intent(CinemaListActivity.this, CinemaMapActivity.class);
					target.putExtra("VENUEID", venueBean.strId);
					CinemaListActivity.this.startActivity(target);
					return true;
				}
  	}
}
