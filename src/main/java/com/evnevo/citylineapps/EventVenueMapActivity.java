/*
 * Shows one venue on a map with its name, address and phone, adds markers for other venues, and
 * runs an ad banner and a ticketing-session countdown around it. onCreate reads the venue id from
 * the intent, buildLayout wires the views and map overlays, and initData starts two asynchronous
 * fetches: the miscellaneous data, whose venue list feeds loadCinemaData on the UI handler, and
 * the ad source map, from which initalAD picks one of three banner providers. For the MTELAD
 * source, a Timer calls adFlipperTimeTask every second to rotate banner images, and the lifecycle
 * methods freeze, restart or cancel it. GeoItemizedOverlay holds the markers, updates the text
 * views when one is tapped, and draws an info bubble above the selected one, sharing venueBean and
 * venueList with the activity.
 */
package com.evnevo.citylineapps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.Tools.WGS84.WGS84Util;
import com.pixelad.AdControl;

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

public class EventVenueMapActivity extends _Abstract4TabActivity implements _InterfaceEventTicketingTimerActivity {
  /**
   * Polling period in milliseconds for the ad flipper; a banner only changes once its own
   * intTiming has elapsed, so this is not how long a banner stays up.
   */
  protected static final int ADTIMER_PERIOD = 1000;
  public static final String EXTRA_VENUEID = "VENUEID";	  
  /**
   * Index 0 tracks the miscellaneous-data fetch and index 1 the ad source fetch; isCalling holds
   * the value getData returned and is cleared in the callbacks, and isCalled is set on success.
   */
  private boolean[] isCalling = new boolean[2];
  private boolean[] isCalled = new boolean[2];
  
  /**
   * Replaced with a fresh Timer in startTimer, because a cancelled java.util.Timer cannot schedule
   * again.
   */
  protected Timer ticketingTimer = new Timer();
  protected TimerTask eventticketingTimeTask = null;
  
  String strVenueId = "";
  
  VenueBean venueBean;
  BeanArrayList<VenueBean> venueList;
  
  private MapView mMapView;
  LinearLayout llAdView;
  private AdView adView;
  private MyLocationOverlay mMyLocationOverlay;
  private List<Overlay> mMapOverlays;
  private GeoItemizedOverlay mItemizedOverlay;  
  
  TextView txtBackBtn,txtTimer,txtCinemaName,txtCinemaAddress,txtCinemaPhone;
  ImageView btnADBanner;
  LinearLayout llTimer;
  
  /**
   * Ad source settings; initalAD and onStart read the keys "ADSOURCE" and "ADPARAM" from it.
   */
  Map<String,String> mpAD = new HashMap<String,String>();
  /**
   * Refetched on every flipper tick; intAdIndex modulo its size picks the banner shown and the one
   * a click opens.
   */
  List<ADBean> adItems = new ArrayList<ADBean>();;
  
  /**
   * bnFreezeAD is true from onPause until onStart or onResume and stops ticks from fetching;
   * intAdStartTime is when the current banner went up; bnADSwitching blocks a second switch while
   * a download is in flight.
   */
  protected boolean bnFreezeAD = false;
  protected long intAdStartTime = 0;
  protected int intAdIndex = 0;
  protected boolean bnADSwitching = false;  
  protected Timer adFlipperTimer = new Timer();
  protected TimerTask adFlipperTimeTask = new TimerTask() {
    
    @Override
    public void run() {
      // Runs on the Timer thread, so it does nothing while a switch is pending or the activity is
      // paused.
      if (!bnADSwitching && !bnFreezeAD) {
        rat.getADTaker().getData(new BasicCallBack<List<ADBean>>() {
          
          @Override
          public void recivedData(List<ADBean> items) {
            adItems=items;
            if (adItems != null && adItems.size() > 0) {
              // Time the current banner has been up, for example 5200 ms, which exceeds an
              // intTiming of 5000 and triggers a switch; when intAdStartTime is 0 the difference
              // is the whole clock value, so the first tick switches at once.
              long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
              
              if (adItems.get(intAdIndex % adItems.size()).intTiming < intTimeDiff) {
                bnADSwitching = true;
                // The next banner is one past the shown one; with 3 items and intAdIndex 4 the
                // shown item is 4 % 3 = 1 and this loads 5 % 3 = 2.
                ADBean currentItem = adItems.get((intAdIndex+1) % adItems.size());
                currentItem.downloadBanner(rat,new BasicCallBack<Drawable>() {
                  
                  @Override
                  public void recivedData(Drawable image) {
                    final Drawable dwImage = image;
                    // View changes and the index increment are posted to _Handler together, so the
                    // click handler's index always matches the image on screen.
                    _Handler.post(new Runnable() {
                      public void run() {
                        intAdIndex++;
                        if (dwImage != null) ((BitmapDrawable)dwImage).setAntiAlias(true);
                        btnADBanner.setImageDrawable(dwImage);
                        
                        bnADSwitching = false;
                        intAdStartTime = System.currentTimeMillis();
                        
                        // Frees the banner just replaced; with a single item the previous and
                        // current index point to the same bean, so it is kept.
                        if (adItems.size() > 1) {
                          adItems.get((intAdIndex-1) % adItems.size()).freeMemory();
                        }
                                
                        // logFig is called for the banner that is now visible, once per switch.
                        adItems.get(intAdIndex % adItems.size()).logFig();
                      }
                    });
                  }
                  
                  @Override
                  public void onFail(Exception ex) {
                    Log.d(getClass().getName(), "Fail to download image", ex);
                    bnADSwitching = false;
                    // Resetting the start time to 0 makes the next tick retry the switch straight
                    // away.
                    intAdStartTime = 0;
                  }
                });;
              }
            }
          }
          
          @Override
          public void onFail(Exception ex) {
            if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ADItem on Timer fail", ex);            
          }
        });
      }
    }
  };
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Bundle bundleextras = getIntent().getExtras();
    // Without extras strVenueId stays empty, so no venue is selected and loadCinemaData only marks
    // the other venues.
    if(bundleextras !=null)
    {
    	strVenueId = bundleextras.getString(EXTRA_VENUEID);
      if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get venue id: " + strVenueId);    	
    }
    
    // The layout must be built before initData, because its callbacks write into the views found
    // here.
    buildLayout();
    initData();
    rat.getLogTool().logItem("section", "evtvenuemap");
  }
  
  protected void buildLayout() {
    setContentView(R.layout.eventvenuelocation);
    
    hideTabOption();
    
    txtBackBtn = (TextView)findViewById(R.id.btn_back);
    rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
    llTimer = (LinearLayout)findViewById(R.id.linearLayoutTimer);
    txtTimer = (TextView)findViewById(R.id.textTimer);
    
    txtCinemaName = (TextView)findViewById(R.id.textCinemaName);
    txtCinemaAddress = (TextView)findViewById(R.id.textAddress);
    txtCinemaPhone  = (TextView)findViewById(R.id.textPhone);
    
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    
    mMapView = (MapView) findViewById(R.id.webGoogleMap);
    // Provides the device location that drawInfoWindow uses to show the distance to the selected
    // venue.
    mMyLocationOverlay = new MyLocationOverlay(this, mMapView);    
    mMyLocationOverlay.runOnFirstFix(new Runnable() {

  public void run() {
    }});
    
    mMapView.setBuiltInZoomControls(true);
    mMapView.getOverlays().add(mMyLocationOverlay);
    // Starts at street-level zoom 17; loadCinemaData later centres the map on the venue.
    mMapView.getController().setZoom(17);
    
    // getOverlays returns the map's own list, so adding to mMapOverlays adds to the map, and
    // overlays added later draw on top.
    mMapOverlays = mMapView.getOverlays();
    Drawable drawable = this.getResources().getDrawable(R.drawable.pin2);
    // The pin2 drawable becomes the default marker for every venue item.
    mItemizedOverlay = new GeoItemizedOverlay(drawable);
    mMapOverlays.add(mItemizedOverlay);
  
    llAdView = (LinearLayout) findViewById(R.id.ADMODView);
    btnADBanner = (ImageView) findViewById(R.id.ADView);
    btnADBanner.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        // Opens the banner at the same modulo index the flipper shows, and does nothing while no
        // banners have been fetched.
        if (adItems != null && adItems.size() > 0 &&
            adItems.get(intAdIndex % adItems.size()) != null) {
          ADBean adBean = adItems.get(intAdIndex % adItems.size());
          // Mode "BROWSER" opens the URL in an external app through ACTION_VIEW; any other mode
          // shows it in webDialog inside this activity.
          if (adBean.strUrlMode.equals("BROWSER")) {
            Uri uri = Uri.parse(adBean.strUrl);
            Intent target = new Intent(Intent.ACTION_VIEW,uri);
            _self.startActivity(target);
          } else { //WEBVIEW
            Dialog ADDialog = new webDialog(_self, R.style.transparentDialogStyle ,adBean.strUrl);
            ADDialog.getWindow();
            // Android requires requestWindowFeature before the dialog's content is shown, so it
            // comes before show.
            ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ADDialog.show();
          }
        }
      }
  });  
  }
  
  protected void initData() {
    
    // Cancelling the loading dialog finishes the activity, since nothing on this screen works
    // without the venue list.
    showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        finish();        
      }
    });
    

    isCalling[0] = rat.getEventMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
      public void recivedData(MiscellaneousBean misc) {
        venueList = misc.venueList;

        isCalled[0] = true;
        isCalling[0] = false;
        // loadCinemaData touches views and the map, so it is posted to _Handler instead of running
        // inside the callback.
        _Handler.post(new Runnable() { public void run() {
          loadCinemaData();
        }});
        
        if (isCalled[0]) dismissLoading(); //If done, dismiss loading screen
      }
      
      public void onFail(Exception ex) {
        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "MiscellaneousBean fail", ex);        
        String strMessage = getResources().getString(R.string.error_unknown);
        
        // Maps the failure to a user message; HttpHostConnectException is a SocketException
        // subclass, so its branch must stay before the SocketException branch or it would get the
        // timeout message.
        if (ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException) {
          strMessage = getResources().getString(R.string.error_network_timeout);
        } else if (ex instanceof UnknownHostException) {
          strMessage = getResources().getString(R.string.error_no_network);
        } else if (ex instanceof HttpHostConnectException) {
          strMessage = getResources().getString(R.string.error_server_maintain);
        } else if (ex instanceof SocketException) {
          strMessage = getResources().getString(R.string.error_network_timeout);
        } else if (ex instanceof CLAPIException) {
          strMessage = getResources().getString(R.string.error_server_maintain);          
          // In debug builds the server's own message replaces the generic maintenance text.
          if (ResourceTaker.ISDEBUG) strMessage = ex.getMessage();
        }
        
        dismissLoading();        
        // Dismissing the error finishes the activity, as on a cancelled load.
        showError("", strMessage, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface arg0) {
            finish();        
          }
        });        
      }
    });
    
    // The banner: the ad source decides what initalAD shows.
    isCalling[1] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
      public void recivedData(Map<String, String> data) {
        isCalling[1] = false;
        isCalled[1] = true;
        // initalAD decides which banner provider to set up from this map; on failure mpAD stays
        // empty and no banner is set up.
        mpAD = data;
        if (isCalled[1])
          initalAD();
      }
      public void onFail(Exception ex) {
        // With mpAD left empty, onStart's MTELAD check finds no source and does not start the
        // flipper.
        isCalling[1] = false;
      }
    });

    if (!isCalling[0]) {
      if (!isCalling[1]) {
      }
    }    
  }
  
  private void loadCinemaData() {
  	// Linear scan by id; if several venues share the id, the last one wins, and with no match
  	// venueBean stays null.
  	for (VenueBean vb : venueList) {
  		if (vb.strId.equals(strVenueId)) {
  			venueBean = vb;
  		}
  	}
  	
  	if (venueBean != null) {
      if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), venueBean.strName_eng);
  		// Only "zh_TW" selects the Chinese name; every other language shows the English one.
  		txtCinemaName.setText((rat.getCurrentLang().equals("zh_TW"))
  					? venueBean.strName_tc
  					: venueBean.strName_eng);
  		
      // Long names shrink the text by 3 px: over 17 characters for Chinese or over 25 for English,
      // the English check applying only when the language is "en_US".
      if (venueBean.strName_tc.length() > 17 && rat.getCurrentLang().equals("zh_TW")) {
        txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() -3 );  
      }
      if (venueBean.strName_eng.length() > 25 && rat.getCurrentLang().equals("en_US") ) {
        txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() -3 );  
      }       
  		
  		// The style is applied before any size change, so the shrink below is taken from the
  		// style's size.
  		txtCinemaAddress.setTextAppearance(_self, R.style.CodeFont_White);
  		if (rat.getCurrentLang().equals("zh_TW")) {
  		  String strAddress = venueBean.strAddr_tc;
        // Keeps only the text before the first "<br" in any letter case, so "1 Main St<br>Kowloon"
        // becomes "1 Main St"; an address that starts with "<br" (index 0) is kept whole.
        int intBRIndex = strAddress.toLowerCase().indexOf("<br");
        if (intBRIndex > 0) {
          strAddress = strAddress.substring(0,intBRIndex);
        }
  		  
				// Not enough space, scale down
  		  if (strAddress.length() > 15) {
  		    // Chinese addresses longer than 15 characters lose 2 px of text size; the English
  		    // limit below is 20.
  		    txtCinemaAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaAddress.getTextSize() -2 );
  		  }
  		  txtCinemaAddress.setText(strAddress);
  		} else {
        String strAddress = venueBean.strAddr_eng;
  		  
        int intBRIndex = strAddress.toLowerCase().indexOf("<br");
        if (intBRIndex > 0) {
          strAddress = strAddress.substring(0,intBRIndex);
        }        
        
        // Not enough space, scale down
        if (strAddress.length() > 20) {
          txtCinemaAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtCinemaAddress.getTextSize() -2 );
        }
        txtCinemaAddress.setText(strAddress);
  		}
  		txtCinemaPhone.setText(venueBean.strPhone1);
  	}

  	
    if (venueBean != null) {
      // A missing or non-numeric coordinate for the selected venue leaves it without a marker.
      try {
      double dbLat = Double.parseDouble(venueBean.strLatitude);
      double dbLon = Double.parseDouble(venueBean.strLongitude);
      // Coordinates are decimal degrees in the string fields.
      GeoPoint gp = getPoint(dbLat, dbLon);
      // Title and snippet both carry the venue id; onTap matches venues by title and
      // drawInfoWindow reads the snippet.
      OverlayItem overlayitem = new OverlayItem(gp, venueBean.strId, venueBean.strId);
      mItemizedOverlay.addOverlay(overlayitem);        
      // Centres the map on the selected venue.
      mMapView.getController().animateTo(gp);
      } catch (Exception ex) {
        if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "Exception on " + venueBean.strId, ex);
      }
    }    
    
    // Other venues are only marked when the list holds at least two entries.
    if (venueList != null && venueList.size() >= 2) {
      for (VenueBean vb: venueList) {
        if (!vb.strId.equals(strVenueId)) {
            double dbLon = 0;
            double dbLat = 0;
            try {
              dbLat = Double.parseDouble(vb.strLatitude);
              dbLon = Double.parseDouble(vb.strLongitude);
            } catch (Exception ex) {
              // Resetting latitude on any parse failure, including one where only the longitude
              // was bad, sends the venue to the skip below.
              dbLat = 0;
            }
            
            // Only strictly positive latitude and longitude are marked, so a zero from a failed
            // parse never becomes a marker.
            if (dbLat > 0 && dbLon > 0) {
              try {
                GeoPoint gp = getPoint(dbLat, dbLon);
                OverlayItem overlayitem = new OverlayItem(gp, vb.strId, vb.strId);
                mItemizedOverlay.addOverlay(overlayitem);
              } catch (Exception ex) {
                if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "Exception on " + vb.strId + " " + vb.strName_tc, ex);
              } 
            }
        }
      }
    }
    
    mMapOverlays.add(mItemizedOverlay);
  }

  /**
   * GeoPoint takes integer microdegrees; for example 22.3193 becomes 22319300, and the int cast
   * truncates anything finer.
   */
  private GeoPoint getPoint(double lat, double lon) {
    return(new GeoPoint((int)(lat*1000000.0),
                        (int)(lon*1000000.0)));
  }  
  
  /**
   * Sets up one provider from "ADSOURCE": "ADMOB" builds an AdView with "ADPARAM" as key on the UI
   * thread, "MTELAD" starts the image flipper, "PIXELAD" passes "ADPARAM" to the AdControl in the
   * layout; any other value sets up nothing.
   */
  public void initalAD() {
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
    String strADSource = mpAD.get("ADSOURCE");
    if (strADSource.equals("ADMOB")) {
      // Creating and adding the AdView changes the view tree, so it runs on _Handler instead of in
      // the fetch callback.
      _Handler.post(new Runnable() {
        public void run() {
          String strADMODKey = mpAD.get("ADPARAM");
          ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          adView = new AdView(EventVenueMapActivity.this, AdSize.BANNER, strADMODKey);
          llAdView.addView(adView, lp);      
          adView.loadAd(new AdRequest());        
        }
      });
    } else if (strADSource.equals("MTELAD")) {
      startAdFlipper();
    } else if (strADSource.equals("PIXELAD")) {
      final String strPixelKey = mpAD.get("ADPARAM");
      AdControl adControl = (AdControl) findViewById(R.id.adControl);
      AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener() {
          public void OnAdCompleted() {
              Log.d("AdControl test", "Loaded!");
          }
      };
      adControl.setOnAdCompletedListener(oncomplete);
      adControl.setSID(strPixelKey);        
    }
  }
  
  /**
   * Cancels any previous timer first so ticks never run on two timers; the wrapper delegates to
   * adFlipperTimeTask because one TimerTask instance can be scheduled only once, and a delay of 0
   * makes the first tick immediate.
   */
  private void startAdFlipper() {
    adFlipperTimer.cancel();
    adFlipperTimer = new Timer();
    adFlipperTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        adFlipperTimeTask.run();
      }
    }, 0, ADTIMER_PERIOD);
  }
  
  public void onDestroy() {
    // The AdView exists only for the ADMOB source, hence the null check.
    if (adView != null) adView.destroy();
    adFlipperTimer.cancel();
    
    super.onDestroy();
  }    
  
  @Override
  protected void onStart() {
    super.onStart();
    bnFreezeAD = false;
    // onStop cancels the flipper timer, so it is rebuilt here, but only for the MTELAD source.
    if (mpAD != null && "MTELAD".equals(mpAD.get("ADSOURCE"))) startAdFlipper();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    bnFreezeAD = false;
    // The countdown bar is shown only while a UTSV transaction is open, and each resume restarts
    // the timer.
    if (rat.getCurrentUTSVTransactionUtil() != null) {
      llTimer.setVisibility(View.VISIBLE);
      startTimer();
    } else {
      llTimer.setVisibility(View.GONE);
    }
  }
  
  protected void onPause() {
    super.onPause();
    // Freezes the flipper without cancelling it; ticks keep coming but skip their work until
    // onStart or onResume.
    bnFreezeAD = true;
  }
  
  public void onStop() {
    super.onStop();
    stopTimer();
    adFlipperTimer.cancel();
    // TimerTask.cancel does not stop direct run() calls, so the wrapper built by startAdFlipper
    // can still use adFlipperTimeTask after a restart.
    adFlipperTimeTask.cancel();
    rat.getADTaker().freeMemory();
  }
  
  /**
   * Starts a 600000 ms (ten-minute) countdown task that runs every 1000 ms with no initial delay,
   * after stopping any previous one.
   */
  public void startTimer() {
    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"start Timer."); 

    stopTimer();
    ticketingTimer = 	new Timer();
							long temp_timeout = 600000;
							
    eventticketingTimeTask = new EventTicketingTimerTask(rat, _Handler, 
    		temp_timeout,
    		new _InterfaceEventTicketingTimer() {
			public void tick(long lngRemain) {
				 // Formats the remaining milliseconds as mm:ss, for example 125000 gives 2 minutes
				 // and 5 seconds, shown as "02:05"; zero or negative shows "00:00".
				 long minutes = lngRemain > 0 ? ((lngRemain / 1000) / 60) : 0;
	       long secound = lngRemain > 0 ? (lngRemain / 1000) % 60 : 0;       		
	       DecimalFormat df = new DecimalFormat("00");
	       String remain = String.valueOf(df.format(minutes)) + ":" + String.valueOf(df.format(secound));
         txtTimer.setText(remain);
			}
			
			public void timerEnd() {
		    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"timerEnd"); 
		    
        // On expiry the timer stops and the transaction is logged out before the timeout message
        // shows; cancelling that message hides the countdown bar on the UI thread.
        stopTimer();
        rat.logoutUTSVTransaction();
        
        String strMessage = getResources().getString(R.string.event_login_session_timeout);
        showError("",strMessage, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface arg0) {
            _Handler.post(new Runnable() {
              public void run() {
                llTimer.setVisibility(View.GONE);                
              }
            });
          }
        });				
			}
    });
    ticketingTimer.scheduleAtFixedRate(eventticketingTimeTask, 0, 1000);
  }
  
  public void stopTimer() {
    if (ticketingTimer != null) ticketingTimer.cancel();
    if (eventticketingTimeTask != null) eventticketingTimeTask.cancel();
  }
  
  
  /**
   * Keeps the items in mOverlays and calls populate after every change so the base class rereads
   * size and createItem; the first item added becomes selectedMapLocation, and together with
   * venueBean it decides which bubble is drawn.
   */
  public class GeoItemizedOverlay extends ItemizedOverlay<OverlayItem> {
      /*
       *  A class within the Activity that extends the Itemized Overlay
       *  class. This class handles individual "items" which are overlays
       *  on the MapView.
       */
      
      OverlayItem selectedMapLocation = null;
      Drawable defaultMarker = null;
      private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

      /** Sets a drawable as the marker for the individual items.
       * @param marker  Drawable to display
       */
      public GeoItemizedOverlay(Drawable marker) {
          // boundCenterBottom anchors the marker's bottom centre on the point; defaultMarker keeps
          // it for drawInfoWindow's height fallback.
          super(boundCenterBottom(marker));
          defaultMarker = marker;
          // populate runs even with no items, so the base class has a valid item list before the
          // map first draws.
          populate();
      }
      
      /**
       * Makes the base class's protected boundCenterBottom helper callable from outside the
       * overlay.
       */
      public Drawable boundCenterBottomPublic(Drawable d) {
        return boundCenterBottom(d);
    }
      
      /* Add an overlay into to mOverlays list to display.
       */
      public void addOverlay(OverlayItem overlay) {
        // Select first item onload
        if (selectedMapLocation == null) selectedMapLocation = overlay;
        mOverlays.add(overlay);
        // Each add repopulates the base class's item cache, so new markers appear on the next
        // draw.
        populate();
      }
      
      // Abstract method from parent. Use items in array list.
      protected OverlayItem createItem(int i) {
          return(mOverlays.get(i));
      }
      
      // Return number of items in array list.
      public int size() {
          return(mOverlays.size());
      }
      
      // Determine action to take when location is tapped by user.
      protected boolean onTap(int i) {
          
          // Get overlay for the tapped location.
          OverlayItem item = getItem(i);
          // Finds the tapped venue by matching the item title against venue ids; with no match,
          // venueBean and selectedMapLocation keep their previous values.
          GeoPoint geo = item.getPoint();
          
          Point pt = mMapView.getProjection().toPixels(geo, null);
          for (VenueBean vb: venueList) {
          	if (vb.strId.equals(item.getTitle()))
          	{
          		venueBean=vb;
          		selectedMapLocation = item;
          		break;          		
          	}
          }
          
        	if (venueBean != null) {
        		if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), venueBean.strName_eng);
	        	
        		// Unlike loadCinemaData, tapping does not shrink the text, so the size set for the
        		// first venue stays.
        		txtCinemaName.setText((rat.getCurrentLang().equals("zh_TW"))
	            		? venueBean.strName_tc
	            		: venueBean.strName_eng);
	          
	        	if (rat.getCurrentLang().equals("zh_TW")) {
		  		  String strAddress = venueBean.strAddr_tc;
	          int intBRIndex = strAddress.toLowerCase().indexOf("<br");
	          if (intBRIndex > 0) {
	            strAddress = strAddress.substring(0,intBRIndex);
	          }
		  		  
          	  txtCinemaAddress.setText(strAddress);
	          } else {
		  		  String strAddress = venueBean.strAddr_eng;
	          int intBRIndex = strAddress.toLowerCase().indexOf("<br");
	          if (intBRIndex > 0) {
	            strAddress = strAddress.substring(0,intBRIndex);
	          }
		  		  
          	  txtCinemaAddress.setText(strAddress);
	  		  }
       		txtCinemaPhone.setText(venueBean.strPhone1);
        	}          
          
          // Returning true consumes the tap, so the map does not handle it too.
          mMapView.getController().animateTo(geo);
          
          return true;
      }

      // Draw all markers first, then the info window of the selected item.
      @Override
      public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          // Markers are drawn first and the bubble last, so the bubble stays above every pin.
          super.draw(canvas, mapView, false);
          drawInfoWindow(canvas, mapView, false);
      }
      
      // Draw overlay with information for selected site.
      private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) {
        
        // Only draw if a landmark has been selected.
        if (selectedMapLocation != null && venueBean != null) {
          
          GeoPoint geo = selectedMapLocation.getPoint();
          // Screen pixel of the selected marker's anchor point, which is the bottom centre of the
          // pin.
          Point pt = mMapView.getProjection().toPixels(geo, null);
          
          // Distance from current location to the selected site, -1 if unknown.
          double dbDistance = -1;
          if (mMyLocationOverlay.getMyLocation() != null) {
            // The formatting below treats this value as kilometres; it stays -1 without a location
            // fix, and then no distance is shown.
            dbDistance = WGS84Util.distanceCalculator(mMyLocationOverlay.getMyLocation(), selectedMapLocation.getPoint());
          } 
          
          // OverlayItem.getMarker() may return null; fall back to the default marker.
          Drawable markerImage = defaultMarker;
          
          if (selectedMapLocation.getMarker(0) != null) {
            markerImage = selectedMapLocation.getMarker(0);
          }
          
          int intRecnNo = Integer.parseInt(selectedMapLocation.getSnippet());
          // Data for the Text Paint
          String strTitle = "";
          // Title and address come from venueBean, not from selectedMapLocation. loadCinemaData
          // and onTap update both together. selectedMapLocation can be set while venueBean is still
          // null, so nothing is drawn until venueBean is set.
          if (rat.getCurrentLang().equals("zh_TW")) {
          	strTitle = venueBean.strName_tc;
          } else {
          	strTitle = venueBean.strName_eng;
          }
          
          // Guards measureText and drawText against a venue with no name in the current language.
          if (strTitle == null) strTitle = "";

          String strAddress = "";
          
          if (rat.getCurrentLang().equals("zh_TW")) {
          	strAddress = venueBean.strAddr_tc;
          } else {
          	strAddress = venueBean.strAddr_eng;
          }
          
          if (rat.getCurrentLang().equals("zh_TW")) {
            strAddress = venueBean.strAddr_tc;
            int intBRIndex = strAddress.toLowerCase().indexOf("<br");
            if (intBRIndex > 0) {
              strAddress = strAddress.substring(0,intBRIndex);
            }
          } else {
            strAddress = venueBean.strAddr_eng;
            int intBRIndex = strAddress.toLowerCase().indexOf("<br");
            if (intBRIndex > 0) {
              strAddress = strAddress.substring(0,intBRIndex);
            }            
          }
          
          // Data for the distance Paint.
          String strDistance = "";
          // Values above 1 show in km to three decimals, so 2.34567 gives 2346/1000 = 2.346km;
          // values of 1 or less show in metres, so 0.4567 gives 457m.
          if (dbDistance >= 0) {
            if (dbDistance > 1) {
              strDistance = Math.round(dbDistance*1000)/1000f + "km";
            } else {
              strDistance = Math.round(dbDistance*1000) + "m";
            }
          }
          
        int[] selDestinationOffset = new int[2];
          selDestinationOffset[0] = pt.x;
        
        // position bubble above marker
        selDestinationOffset[1] = pt.y;	
      
        // Paint for text to be displayed. 
        Paint txtPaint = getTextPaint();
        
        float ftTextWidth = getTextPaint().measureText(strTitle + " " + strDistance);
        float ftAddressWidth = getTextAddressPaint().measureText(strAddress);
        
        // The bubble width fits the wider of the "title distance" line and the address line, plus
        // 10 px of padding on each side, and is never under 125; a width of 180 gives 200, and 90
        // gives 125.
        float ftWidth = ftTextWidth;
        if (ftWidth < ftAddressWidth) ftWidth = ftAddressWidth;
        
        int INFO_WINDOW_WIDTH = 0;
        if (20 + ftWidth > 125) {
          INFO_WINDOW_WIDTH = 20 + Math.round(ftWidth);
        } else {
          INFO_WINDOW_WIDTH = 125;
        }
      
        float ftAddressHeight = getTextAddressPaint().getTextSize();
        ftAddressHeight = ftAddressHeight + getTextPaint().getTextSize();

        // Height is the two text sizes added together plus 15 px for padding and the 3 px gap
        // between lines.
        int INFO_WINDOW_HEIGHT = (int)(ftAddressHeight) + 15;

        // Define bubble border and draw it.
        RectF rec = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);

        // Centres the bubble on the pin and lifts its bottom edge above the pin's height; with the
        // point at (200,300), width 200, height 40 and a 50 px marker, the rectangle starts at
        // left 100, top 210.
        final int INFO_WINDOW_OFFSET_X = selDestinationOffset[0] - INFO_WINDOW_WIDTH / 2;
        final int INFO_WINDOW_OFFSET_Y = selDestinationOffset[1] - INFO_WINDOW_HEIGHT - markerImage.getMinimumHeight();
        rec.offset(INFO_WINDOW_OFFSET_X, INFO_WINDOW_OFFSET_Y);
        
        canvas.drawRoundRect (rec, 5, 5, getInnerPaint());
        canvas.drawRoundRect (rec, 5, 5, getBorderPaint());
        
        // Write the site title and distance
        // Position is offset from upper left corner
        
        final int TEXT_OFFSET_X = 10;	
        // Text baselines sit 18 px below the bubble's top; the distance is right-aligned with the
        // same 10 px margin, and the address baseline is one title text size plus 3 px lower.
        final int TEXT_OFFSET_Y = 18;
        
        canvas.drawText(strTitle, INFO_WINDOW_OFFSET_X + TEXT_OFFSET_X, INFO_WINDOW_OFFSET_Y + TEXT_OFFSET_Y, txtPaint);
        canvas.drawText(strDistance, INFO_WINDOW_OFFSET_X + INFO_WINDOW_WIDTH - txtPaint.measureText(strDistance) - TEXT_OFFSET_X, INFO_WINDOW_OFFSET_Y + TEXT_OFFSET_Y, txtPaint);

        canvas.drawText(strAddress, INFO_WINDOW_OFFSET_X + TEXT_OFFSET_X, INFO_WINDOW_OFFSET_Y + TEXT_OFFSET_Y + getTextPaint().getTextSize() + 3, getTextAddressPaint());
        
        // Done.
        return;
        }  
      }

      /**
       * Builds a new white bold Paint on each call, scaling the default text size by 1.5 when the
       * screen width is above 330.
       */
      private Paint getTextPaint() {
        Paint textPaint = new Paint();
        textPaint.setARGB(255, 255,255, 255);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        if (rat.getScreenWidth() > 330) {
          textPaint.setTextSize(textPaint.getTextSize() * 1.5F);
        } else {
          textPaint.setTextSize(textPaint.getTextSize() * 1.0F);
        }        
        return textPaint;
      }      
      
      /**
       * The address text is smaller than the title: 0.9, 0.7 or 0.6 times the default size for
       * screen widths above 330, above 300, or anything less.
       */
      private Paint getTextAddressPaint() {
        Paint textPaint = new Paint();
        textPaint.setARGB(255, 255,255, 255);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        if (rat.getScreenWidth() > 330) {
          textPaint.setTextSize(textPaint.getTextSize() * 0.9F);
        } else if (rat.getScreenWidth() > 300) {
          textPaint.setTextSize(textPaint.getTextSize() * 0.7F);
        } else {
          textPaint.setTextSize(textPaint.getTextSize() * 0.6F);
        }        
        return textPaint;
      }    
      
      private Paint getBorderPaint() {
        Paint paint1 = new Paint();
        paint1.setARGB(255, 122,122,122);
        return paint1;
      }
      
      private Paint getInnerPaint() {
        Paint backPaint = new Paint();
        backPaint.setARGB(255, 122,122,122);
        return backPaint;
      }    
      
      // Draws a reference box in the bottom right corner of the map; currently unused.
      private void drawReferenceBox(Canvas canvas, MapView mapView, boolean shadow) {
        
        String strTitle = "ReferenceBox title";        
        final int INFO_WINDOW_WIDTH = 125;	
        final int INFO_WINDOW_HEIGHT = 25;
      
        // Define bubble border and draw it.
        final int INFO_WINDOW_OFFSET_X = mapView.getWidth() - INFO_WINDOW_WIDTH - 15;
        // Together with the line above, places the 125 by 25 box 15 px in from the map's right and
        // bottom edges.
        final int INFO_WINDOW_OFFSET_Y = mapView.getHeight() - INFO_WINDOW_HEIGHT - 15;
        
        final RectF rec = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);
        rec.offset(INFO_WINDOW_OFFSET_X, INFO_WINDOW_OFFSET_Y);
        
        canvas.drawRoundRect (rec, 5, 5, getReferenceBoxInnerPaint());    
        
        // Draw the reference box text.
        // Position is offset from upper left corner
        float ftWidth = getReferenceBoxTextPaint().measureText(strTitle);
        // Centres the title horizontally; a 85 px wide text gives an offset of (125 - 85) / 2 =
        // 20.
        final int TEXT_OFFSET_X = Math.round((INFO_WINDOW_WIDTH - ftWidth) / 2);
        final int TEXT_OFFSET_Y = 15;
        canvas.drawText(strTitle, INFO_WINDOW_OFFSET_X + TEXT_OFFSET_X, INFO_WINDOW_OFFSET_Y + TEXT_OFFSET_Y, getReferenceBoxTextPaint());
      } 
      
      private Paint getReferenceBoxTextPaint() {
        Paint textPaint = new Paint();
        textPaint.setARGB(255, 0,0, 0);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        return textPaint;
      }
      
      private Paint getReferenceBoxInnerPaint() {
        Paint backPaint = new Paint();
        backPaint.setARGB(255, 240,240,240);
        return backPaint;
      }      
  }  
}
