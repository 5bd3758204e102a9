/*
 * Shows the movies currently on view, with a button that toggles between a grid and a list layout,
 * plus an ad view. onCreate configures a splash ad control only when launched from the loading
 * screen, then initData starts three asynchronous fetches through rat's takers: miscellaneous
 * data, show groups and the ad source. The show-group callback keeps only groups whose viewing
 * window contains the current time, sorts them and calls loadMovieList, which binds each layout to
 * its own adapter once and afterwards only swaps visibility. A loading dialog, opened when running
 * data cannot be read, closes only after both the misc and show-group callbacks succeed, tracked
 * in the shared isCalled flags. Both adapters download images asynchronously and tag each
 * ImageView with its pending callback, so recycled rows ignore stale results.
 */
package com.evnevo.citylineapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.AD.AmazeExtend;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.citylineapps.taker.ShowGroupTaker2;
import com.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

public class MainActivity extends _Abstract4TabActivity {

	public static final String  EXTRA_FROM="EXFRA_FROM";
	/**
	 * Shared static formatter; onCreate sets its zone to GMT+8, so every date it formats is
	 * rendered in that zone, including the start and end extras passed to the detail screen.
	 */
	private static final SimpleDateFormat sdfdatetime =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	MiscellaneousBean miscBean;
	
	List<ShowGroupBean> showGroupList;
	

	/**
	 * Per-request flags indexed 0 misc data, 1 show groups, 2 ad source. isCalling holds what each
	 * getData call returned until its callback clears it; isCalled becomes true once the callback
	 * has delivered data.
	 */
	private boolean [] isCalling=new boolean[4];
	private boolean [] isCalled =new boolean[4];
	
	/**
	 * Holds the view already bound to an adapter for each view type (1 grid, 2 list), so switching
	 * back reuses it instead of building a new adapter.
	 */
	Map<Integer,View> mpViewType=new HashMap<Integer,View>();
	View vwCurrentViewType=null;
	/**
	 * -1 means nothing is shown yet, so the first loadMovieList call with either type always
	 * renders.
	 */
	int intCurrentViewType=-1;

	/**
	 * Builds the screen: reads whether launch came from the loading screen, sets up the splash ad
	 * only in that case, wires the view-type toggle and then starts the data fetches through
	 * initData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);		

		highlightTabMovie();

       	sdfdatetime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			String strFrom=null;
			if (extras.getString(EXTRA_FROM)!=null){
				strFrom=extras.getString(EXTRA_FROM);
			}
			// bnFromLoading turns true only when EXTRA_FROM equals exactly "LOADING"; a missing
			// extra or any other value leaves it false.
			if (strFrom !=null && strFrom.equals("LOADING") )
				bnFromLoading=true;
		}	
		
		adView = (ADView)this.findViewById(R.id.adView);

		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(),"bnFromLoading: "+bnFromLoading);
		}
		if (bnFromLoading){
			AdControl adControl = (AdControl)findViewById(R.id.adControl);
			try{
				Map<String,String> mpSource2 = rat.getADSourceTaker2().getCurrentData();
				String strADSource2 = mpSource2.get("ADSOURCE");
				String strADParam = mpSource2.get("ADPARAM");
				if (ResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"Crazy Ad loading: "+strADSource2+" / "+strADParam);
				}
				
				// Dispatches on ADSOURCE. "PIXELAD" sets the control's SID from ADPARAM, or from
				// the default key when ADPARAM is null. "AMAZE" hands ADPARAM to AmazeExtend and
				// hides the control. Every other value hides it. A null map or null ADSOURCE
				// throws here and is handled by the catch below.
				if (strADSource2.equals("PIXELAD")){
					//	Pixel AD Initial
					String strPixelSplashKey = "YOUR_PIXELAD_SID";
					if (strADParam!=null){
						strPixelSplashKey=strADParam;
					}
					adControl.setSID(strPixelSplashKey);
				}
				else if (strADSource2.equals("AMAZE")){
					if (ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),"Crazy Ad is AMAZE");
					}
					AmazeExtend.getAmazeInstance(this._self, strADParam).commitCrazyAd("Z");
					adControl.setVisibility(View.GONE);
				}
				else if (strADSource2.equals("NOAD")){
					adControl.setVisibility(View.GONE);
				}
				else{
					adControl.setVisibility(View.GONE);
				}
			}
			catch(Exception ex){
				// Any failure while reading or applying the ad source is recorded on rat and hides
				// the control, so the screen keeps loading without the splash ad.
				rat.setLastError(ex);
				if (ResourceTaker.ISDEBUG){
					Log.e(getClass().getName(),"Crazy AD init false",ex);
				}
				adControl.setVisibility(View.GONE);
			}
			
		}
		
		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		
		ltItemList = (GridView)findViewById(R.id.MainList);
		ltItemList2 = (ListView)findViewById(R.id.MainList2);

		btnViewType = (TextView)findViewById(R.id.btn_viewtype);
		btnViewType.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(), "btnViewType clicked: "+intCurrentViewType);
				}
				// With the grid (1) showing, the button switches to the list (2) and sets the
				// icon-view background. From the list, or before anything is shown (-1), it goes
				// to the grid. Both changes are posted through _Handler rather than run inline.
				if (intCurrentViewType==1){
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							btnViewType.setBackgroundResource(R.drawable.btn_icon_view);
							loadMovieList(2);
						}
					});
				}
				else{
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							btnViewType.setBackgroundResource(R.drawable.btn_list_view);
							loadMovieList(1);
						}
					});
				}
			}
		});

		// The lists appear later from the show-group callback, not from this call.
		this.initData();
		
		rat.getLogTool().logItem("section","movielisttoday");
	}
	

	
	/**
	 * Starts three fetches whose callbacks fill miscBean, showGroupList and mpAD. It always
	 * returns true, because results arrive only through the callbacks.
	 */
	protected boolean initData(){
		
		// If asking either taker for its running data throws, a loading dialog is shown. It is
		// closed only when both the misc and the show-group callbacks have succeeded.
		try{
			rat.getMiscTaker().getRunningData();
			rat.getShowGroupTaker().getRunningData();
		}
		catch(Exception ex){
			showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);
		}
		isCalling[0]=rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){

			@Override
			public void recivedData(MiscellaneousBean miscItem) {
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"MiscItem got");
				}
				// Either of the first two callbacks may finish last, so each checks both flags.
				// Example: misc arrives first, giving isCalled {true,false}, and nothing happens;
				// show groups then arrive, giving {true,true}, and dismissLoading runs.
				isCalling[0]=false;
				isCalled[0]=true;
				miscBean = miscItem;
				if (isCalled[0] && isCalled[1]){
					dismissLoading();
				}
			}

			// Maps the failure to a user message, keeping the unknown-error text for unmatched
			// types. The order of checks matters: HttpHostConnectException is a ConnectException,
			// itself a SocketException, so testing SocketException first would label a refused
			// connection as a timeout.
			public void onFail(Exception ex){					
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"MiscItem fail",ex);
				}						
				String strMessage=getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException){
					strMessage=getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException){
					strMessage=getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof HttpHostConnectException){
					strMessage=getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);					
				}
				else if (ex instanceof CLAPIException){					
					strMessage = getResources().getString(R.string.error_server_maintain);					
					// In debug builds the API exception's own message replaces the maintenance
					// text.
					if (ResourceTaker.ISDEBUG){
						strMessage=ex.getMessage();
					}
				}		
				
				// Cancelling the error dialog finishes the activity.
				showError("",strMessage,new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});									

			}
			
		});
		// Uses the same flag handling as the misc fetch, at index 1. On success the received
		// groups are filtered, sorted and shown.
		isCalling[1]=rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>(){
			
			@Override
			public void recivedData(ShowGroupList showGroups) {
				
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"ShowGroupItem got:"+((showGroups!=null) ? showGroups.size() : "null"));
				}
				isCalling[1]=false;
				isCalled[1]=true;
				
				Date dtNow = new Date();
				List<ShowGroupBean> newList = new ArrayList<ShowGroupBean>();
				// Keeps a group only if its viewing window contains now (start <= now <= end, both
				// ends inclusive) and strAvailable is not "N"; a null strAvailable counts as
				// available. Example: view start 10:00, view end 22:00, now 12:00, strAvailable
				// "N" gives skipped, and the same with null gives kept. dtStartDateTime and
				// dtEndDateTime take no part in the decision; they only appear in the debug log.
				for (ShowGroupBean sgb : showGroups){
					if ((sgb.dtViewEndDateTime.after(dtNow) || sgb.dtViewEndDateTime.equals(dtNow)) &&
						(sgb.dtViewStartDateTime.before(dtNow) || sgb.dtViewStartDateTime.equals(dtNow)) &&
						(sgb.strAvailable==null || !sgb.strAvailable.equals("N"))){
						if (_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(),"getShowGroupBean: valid showgroup: "+sgb.strName_eng);
						}
						
						newList.add(sgb);
					}
					else{
						if (_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(),"getShowGroupBean: skipped showgroup: "+sgb.strName_eng+
										" Reason: "+(sgb.dtViewStartDateTime.before(dtNow) ? "true" : "false")+
										"/"+(sgb.dtViewEndDateTime.after(dtNow) ? "true" : "false")+
										"/"+
										"|"+(sgb.dtStartDateTime.before(dtNow) ? "true" : "false")+
										"/"+(sgb.dtEndDateTime.after(dtNow) ? "true" : "false")+
										"|"+
										"("+(sgb.strAvailable==null ? "true" : "false")+
										"/"+(!"N".equals(sgb.strAvailable) ? "true" : "false")+")"+
										" EndDate: "+sdfdatetime.format(sgb.dtViewEndDateTime)+
										" Show Start Date: "+sdfdatetime.format(sgb.dtStartDateTime)
								);										
						}
					}
				}
				showGroupList = newList;
				
				// Sorted with ShowGroupTaker2's comparator, built for the current language, before
				// any adapter sees the list.
				Collections.sort(showGroupList,new ShowGroupTaker2.ShowGoroup2Comparator(rat.getCurrentLang()));
				
				// The first delivery renders the grid because intCurrentViewType is still -1. A
				// later delivery does nothing if the grid is already current.
				_Handler.post(new Runnable(){
					@Override
					public void run() {
						loadMovieList(1);
					}
				});

				
				if (isCalled[0] && isCalled[1]){
					dismissLoading();
				}

			}

			// Uses the same message mapping and ordering as the misc failure handler; cancelling
			// the dialog also finishes the activity.
			public void onFail(Exception ex){					
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"ShowGroupItem fail",ex);
				}						
				String strMessage=getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException){
					strMessage=getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException){
					strMessage=getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof HttpHostConnectException){
					strMessage=getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);					
				}
				else if (ex instanceof CLAPIException){					
					strMessage = getResources().getString(R.string.error_server_maintain);					
					if (ResourceTaker.ISDEBUG){
						strMessage=ex.getMessage();
					}
				}		
				
				showError("",strMessage,new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});									

			}
		});
		
		/*
			AD Source
		 */
		isCalling[2]=rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>(){

			@SuppressWarnings("rawtypes")
			@Override
			public void recivedData(Map adSources) {
				// Keeps the map in mpAD and calls initalAD, which reads the ADSourceTaker's
				// current data rather than mpAD.
				isCalling[2]=false;
				isCalled[2]=true;
				mpAD=adSources;
				if ( isCalled[2] ) {
					initalAD();
				}
			}

			// On failure mpAD is cleared and initalAD still runs; it changes nothing when the
			// taker has no current data.
			public void onFail(Exception ex){					
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"AD fail",ex);
				}						
				String strMessage=getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException){
					strMessage=getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException){
					strMessage=getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof HttpHostConnectException){
					strMessage=getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);					
				}
				else if (ex instanceof CLAPIException){					
					strMessage = getResources().getString(R.string.error_server_maintain);					
					if (ResourceTaker.ISDEBUG){
						strMessage=ex.getMessage();
					}
				}		

				mpAD=null;
				initalAD();
			}
		});

		if (!(isCalling[0] || isCalling[1] || isCalling[2])){
		}
		
		
		return true;
	}
	
	// intViewType: 1 = grid view, 2 = list view
	protected void loadMovieList(int intViewType){
		// Does nothing until the show groups have arrived, or when the requested type is already
		// shown. Otherwise it hides the current view and shows the cached view for the type,
		// building and caching it on first use. Example: loadMovieList(1) from -1 builds the grid;
		// (2) builds the list and hides the grid; (1) again finds the grid in mpViewType and only
		// swaps visibility.
		if (intCurrentViewType!=intViewType && showGroupList!=null){
			intCurrentViewType = intViewType;
			

			View vwTargetView = mpViewType.get(intViewType);
			
			if (vwTargetView!=null){
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(), "vwTargetView!=null");
				}
				if (vwCurrentViewType!=null){
					vwCurrentViewType.setVisibility(View.GONE);
				}
				
			}
			else{
				if (vwCurrentViewType!=null){
					vwCurrentViewType.setVisibility(View.GONE);
				}

				// Each view gets an adapter over the same showGroupList reference, and that
				// adapter also serves as its click and selection listener.
				if (intViewType==1){
					ImageAdapter ia = new ImageAdapter(showGroupList);
					ltItemList.setAdapter(ia);
					ltItemList.setOnItemSelectedListener(ia);
					ltItemList.setOnItemClickListener(ia);
					
					vwTargetView=ltItemList;
				}
				else if (intViewType==2){
					ListImageAdapter ia = new ListImageAdapter(showGroupList);
					ltItemList2.setAdapter(ia);
					ltItemList2.setOnItemSelectedListener(ia);
					ltItemList2.setOnItemClickListener(ia);
					vwTargetView=ltItemList2;
				}
				
				
				mpViewType.put(intViewType, vwTargetView);
			}		
			
			vwCurrentViewType=vwTargetView;
			vwCurrentViewType.setVisibility(View.VISIBLE);
		}

	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) opens the exit prompt; held-down repeats and
		// other keys go to the superclass. Super is not called for this press and false is
		// returned, so the press itself does not close the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			  	builder.setTitle(R.string.exit_msg);  
		        builder.setPositiveButton(R.string.exit_confirm, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		            	// Confirming ends the whole process with System.exit rather than finishing
		            	// only this activity; the negative button just lets the dialog close.
		            	System.exit(0);
		            }
		        });  
		        builder.setNegativeButton(R.string.exit_cancel, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		            	;
		            }
		        });  
		        builder.show();
		        return false;
		}  
		else{    		
			return super.onKeyDown(keyCode, event);
		}
	}  	
		
	@Override
	public void onDestroy(){
		// Each ad lifecycle call is guarded by a null check on adView, which onCreate looks up
		// from R.id.adView.
		if (adView!=null){
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// startAD is called both here and in onResume, so a normal start runs it twice in a row.
		if (adView!=null){
			adView.startAD();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adView!=null){
			adView.startAD();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView!=null){
			adView.pauseAD();
		}
	}	
	
	public void onStop(){
		super.onStop();
		// Frees the ADTaker's memory every time the activity stops.
		rat.getADTaker().freeMemory();
	}
	

	/**
	 * Grid adapter. getItem and getItemId both return the position, not the bean; clicks read the
	 * bean from showGroupList directly.
	 */
	public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
	    	    
	    List<ShowGroupBean> showGroupList;
		private Context mContext;


		public ImageAdapter(List<ShowGroupBean> showGroupList) {
			this.showGroupList=showGroupList;
			if (_AbstractResourceTaker.ISDEBUG){
				Log.d(getClass().getName(),"Gallery ImageView Width: "+rat.getScreenWidth());
			}
		}


		@Override
		public int getCount() {
			return showGroupList.size();
		}


		@Override
		public Object getItem(int idx) {
			return idx;
		}


		@Override
		public long getItemId(int idx) {
			return idx;
		}


		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			// convertView is reused when given, so every part of the row, including the image and
			// its tag, is reset below for the new position.
			View view = convertView;
		    if (view == null) {
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate(R.layout.mainitem, null);
		    }
		    final ImageView imgCurrentImage = (ImageView) view.findViewById(R.id.moiveImage);
			final TextView txtTitleView = (TextView) view.findViewById(R.id.itemTitle);
			txtTitleView.setTextAppearance(_self, R.style.CodeFont_White_Bold);
			ImageView imgClassThree = (ImageView) view.findViewById(R.id.imageClassThree);
		    final ShowGroupBean sgBean 	= showGroupList.get(idx);
			String strLargeImage_tc= sgBean.strLargeImage_tc;
			final String strThumbnail;
			
			String strRate = sgBean.strFilmCategory_eng;			
			// Title and image depend on the language. zh_TW uses the Chinese name and tries
			// keyart, then large image, then thumbnail, all Chinese. Other languages use the
			// English name and English keyart, but fall back to the Chinese large image and
			// thumbnail, and shrink the title to size 13.
			if (rat.getCurrentLang().equals("zh_TW") ){
				if (strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_tc);
				}
				else{
					txtTitleView.setText(sgBean.strName_tc);
				}	
				if (sgBean.strKeyart_tc!=null){
					strThumbnail=sgBean.strKeyart_tc;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image keyart");
					}
				}
				else if (sgBean.strLargeImage_tc!=null){
					strThumbnail=sgBean.strLargeImage_tc;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image large");
					}
				}
				else{
					strThumbnail=sgBean.strThumbnail_tc;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image thumbnail");
					}
				}
			}
			else{
				if (strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_eng);
				}
				else{
					txtTitleView.setText(sgBean.strName_eng);
				}	
				if (sgBean.strKeyart_eng!=null){
					strThumbnail=sgBean.strKeyart_eng;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image keyart");
					}
				}
				else if (sgBean.strLargeImage_tc!=null){
					strThumbnail=sgBean.strLargeImage_tc;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image large");
					}
				}
				else{
					strThumbnail=sgBean.strThumbnail_tc;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),sgBean.strName_eng+":use image thumbnail");
					}
				}
				txtTitleView.setTextSize(13);
			}
			
			final Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
			imgCurrentImage.setImageDrawable(dwDefault);
			// Clearing the tag invalidates any download still pending from this recycled row's
			// previous item, even when the new image comes from the cache below.
			imgCurrentImage.setTag(null);
			
			if (strThumbnail!=null){
				final String strThumbnailURL ;
				if (strThumbnail.startsWith("http://")){
					strThumbnailURL=strThumbnail;
				}
				else if (strThumbnail.indexOf("http:/")==0){
					strThumbnailURL = strThumbnail.replaceAll("http:/", "http://");
				}
				else{
					strThumbnailURL = strThumbnail;
				}
				
				// Drawables are cached per bean on rat; a hit is shown at once and no download is
				// queued.
				if (rat.getShowGroupDrawable(sgBean)!=null){
					imgCurrentImage.setImageDrawable(rat.getShowGroupDrawable(sgBean));
				}
				else{
					// The callback object itself becomes the row's tag. A result is applied only
					// while the tag is still this callback, so a late image from a recycled row
					// never lands on another movie.
					final BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>(){
						@Override
						public void recivedData(Drawable drawable) {
							// The drawable is cached even when the row has since moved on, so the
							// next getView for this bean finds it.
							rat.setShowGroupDrawable(sgBean,drawable);
							final Drawable dwImage = drawable;
							final BasicCallBack<Drawable> cb2 = this;
							// only update the view if it has not been recycled for another item
							if (cb2.equals(imgCurrentImage.getTag())){
								// The tag is checked again inside the posted runnable because the
								// row can be recycled between posting and running.
								_Handler.post(new Runnable(){
									@Override
									public void run() {
										// setAntiAlias is applied through a cast to
										// BitmapDrawable.
										if (dwImage!=null)
											((BitmapDrawable)dwImage).setAntiAlias(true);
										
										if (!cb2.equals(imgCurrentImage.getTag())) return;
										imgCurrentImage.setImageDrawable(dwImage);
									}
								});
							}																				
						}
						@Override
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG){
								Log.d(getClass().getName(),"Fail to download image",ex);
							}	
							// On failure the loading placeholder is put back through _Handler.
							_Handler.post(new Runnable(){
								@Override
								public void run() {
									final Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
									imgCurrentImage.setImageDrawable(dwDefault);
								}
								
							});
						}
					};
					imgCurrentImage.setTag(cb);
					// Queued with rat's default image util; the list adapter uses the low-quality
					// one instead.
					rat.queueDownloadImage(strThumbnailURL,rat.getDefImageUtil(),cb);
				}
			}
			else{
				imgCurrentImage.setImageDrawable(dwDefault);
			}
	        
	        return view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {					
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(getClass().getName(),"Nothing Selected in Gallery view");
		}


		/**
		 * Opens MovieDetailActivity for the tapped bean, passing its id and its start and end
		 * date-times formatted as "yyyy-MM-dd HH:mm:ss" in GMT+8.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ShowGroupBean showGroupBean=showGroupList.get(position);
			if (showGroupBean!=null){
				final Intent target;
				
				String strTitle=showGroupBean.strScreenType_eng;
				if (strTitle==null)
					strTitle=showGroupBean.strName_eng;
				
				strTitle.toLowerCase().indexOf("3d");
				target = new Intent(MainActivity.this,MovieDetailActivity.class);
				target.putExtra("SHOWID", showGroupBean.strId);
				target.putExtra("SHOWSTARTDATE",sdfdatetime.format(showGroupBean.dtStartDateTime));
				target.putExtra("SHOWENDDATE",sdfdatetime.format(showGroupBean.dtEndDateTime));
				startActivity(target);
			}
		}
	}
	

	/**
	 * List adapter with the same flow as ImageAdapter. Each row also shows duration and rating,
	 * images come only from the language's thumbnail, and downloads use the low-quality image
	 * util.
	 */
	public class ListImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
	    	    
	    List<ShowGroupBean> showGroupList;
		private Context mContext;


		public ListImageAdapter(List<ShowGroupBean> showGroupList) {
			this.showGroupList=showGroupList;
			if (_AbstractResourceTaker.ISDEBUG){
				Log.d(getClass().getName(),"ImageView Width: "+rat.getScreenWidth());
			}
		}


		@Override
		public int getCount() {
			return showGroupList.size();
		}


		@Override
		public Object getItem(int idx) {
			return idx;
		}


		@Override
		public long getItemId(int idx) {
			return idx;
		}


		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			View view = convertView;
		    if (view == null) {
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate(R.layout.mainlistitem, null);
		    }
		    final ImageView imgCurrentImage = (ImageView) view.findViewById(R.id.moiveImage);
			final TextView txtMovieLength = (TextView) view.findViewById(R.id.textMovieLength);
			final TextView txtMovieRate = (TextView) view.findViewById(R.id.textMovieRate);
			final TextView txtTitleView = (TextView) view.findViewById(R.id.itemTitle);
			final ShowGroupBean sgBean 	= showGroupList.get(idx);
			String strThumbnail_tc= sgBean.strThumbnail_tc;
			final String strThumbnail;

			String strRate = sgBean.strFilmCategory_eng;
			// Duration text is the main_movie_length string directly followed by the language's
			// duration; the rating gets one leading space.
			String lengthLong=getResources().getString(R.string.main_movie_length);
			if (rat.getCurrentLang().equals("zh_TW") ){
				if (strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_tc);
				}
				else{
					txtTitleView.setText(sgBean.strName_tc);
				}
				txtMovieLength.setText(lengthLong+sgBean.strDuration_tc);
				txtMovieRate.setText(" "+sgBean.strFilmCategory_tc);
				// There is no keyart or large-image fallback here; a null thumbnail leaves the
				// loading placeholder.
				strThumbnail=sgBean.strThumbnail_tc;
			}
			else{
				if (strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_eng);
				}
				else{
					txtTitleView.setText(sgBean.strName_eng);
				}
				txtMovieLength.setText(lengthLong+sgBean.strDuration_eng);
				txtMovieRate.setText(" "+sgBean.strFilmCategory_eng);
				strThumbnail=sgBean.strThumbnail_eng;
				txtTitleView.setTextSize(13);
			}
			
			final Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
			imgCurrentImage.setImageDrawable(dwDefault);
			// As in the grid adapter, clearing the tag drops any download pending for this row's
			// previous item.
			imgCurrentImage.setTag(null);
			
			
			if (strThumbnail!=null){

				final String strThumbnailURL ;
				if (strThumbnail.startsWith("http://")){
					strThumbnailURL=strThumbnail;
				}
				else if (strThumbnail.indexOf("http:/")==0){
					strThumbnailURL = strThumbnail.replaceAll("http:/", "http://");
				}
				else{
					strThumbnailURL = strThumbnail;
				}
				
				
				if (rat.getShowGroupDrawable(sgBean)!=null){
					imgCurrentImage.setImageDrawable(rat.getShowGroupDrawable(sgBean));
				}
				else{
					// Uses the same tag-matching callback as the grid, so stale results from
					// recycled rows are ignored.
					final BasicCallBack<Drawable> cb = new BasicCallBack<Drawable>(){
						@Override
						public void recivedData(Drawable drawable) {
							rat.setShowGroupDrawable(sgBean,drawable);
							final Drawable dwImage = drawable;
							final BasicCallBack<Drawable> cb2 = this;
							// only update the view if it has not been recycled for another item
							if (cb2.equals(imgCurrentImage.getTag())){
								_Handler.post(new Runnable(){
									@Override
									public void run() {
										if (dwImage!=null)
											((BitmapDrawable)dwImage).setAntiAlias(true);
										
										if (!cb2.equals(imgCurrentImage.getTag())) return;
										imgCurrentImage.setImageDrawable(dwImage);
									}
								});
							}																				
						}
						@Override
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG){
								Log.d(getClass().getName(),"Fail to download image",ex);
							}	
							_Handler.post(new Runnable(){
								@Override
								public void run() {
									final Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
									imgCurrentImage.setImageDrawable(dwDefault);
								}
								
							});
						}
					};
					imgCurrentImage.setTag(cb);
					// Uses the low-quality image util, unlike the grid's default one.
					rat.queueDownloadImage(strThumbnailURL,rat.getLowQImageUtil(),cb);
				}
				
			}
			else{
				imgCurrentImage.setImageDrawable(dwDefault);
			}
	        
	        return view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {					
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(getClass().getName(),"Nothing Selected in Gallery view");
		}


		/**
		 * Uses the same detail launch and extras as the grid adapter.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ShowGroupBean showGroupBean=showGroupList.get(position);
			if (showGroupBean!=null){
				final Intent target;
				
				String strTitle=showGroupBean.strScreenType_eng;
				if (strTitle==null)
					strTitle=showGroupBean.strName_eng;
				
				strTitle.toLowerCase().indexOf("3d");
				target = new Intent(MainActivity.this,MovieDetailActivity.class);
				target.putExtra("SHOWID", showGroupBean.strId);
				target.putExtra("SHOWSTARTDATE",sdfdatetime.format(showGroupBean.dtStartDateTime));
				target.putExtra("SHOWENDDATE",sdfdatetime.format(showGroupBean.dtEndDateTime));
				startActivity(target);
			}
		}
	}

	
	/**
	 * Set only by onCreate from the EXTRA_FROM extra; decides whether the splash ad control is
	 * configured.
	 */
	boolean bnFromLoading=false;
	TextView btnViewType;
	GridView ltItemList = null;
	ListView ltItemList2 = null;

	/**
	 * Holds the last ad source map delivered to initData's callback; it becomes null after that
	 * fetch fails.
	 */
	Map<String,String> mpAD = new HashMap<String,String>();
	List<ADBean> adItems = new ArrayList<ADBean>();
	/**
	 * Applies the ad source through _Handler. It reads ADSOURCE and ADPARAM from the
	 * ADSourceTaker's current data and passes them to adView.switchADSource; with no current data
	 * the ad view is left unchanged.
	 */
	public void initalAD(){
		
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(),"initalAD..");
		}
		_Handler.post(new Runnable(){
			@Override
			public void run() {
				ADSourceTaker adsTaker=rat.getADSourceTaker();
				Map<String,String> mpADS=adsTaker.getCurrentData();
				if (mpADS!=null){
					if (ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(),"initalAD: "+mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"));
					}
					adView.switchADSource(_self, mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"));
				}
			}
		});
	}
	
	private ADView adView;
}
