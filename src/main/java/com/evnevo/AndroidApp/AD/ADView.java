/*
 * Shows one banner at a time, inside a vertical LinearLayout, from the source named by a string:
 * "MTELAD", "ADMOB", "AMAZE", "HOTMOB", "PIXELAD" or "NOAD". switchADSource checks the string,
 * stores the id through a setter, then calls buildLayout(Activity, String), which shows the chosen
 * child and hides the others. The library views are created on first use. For "MTELAD" the view's
 * own ImageView cycles through ADBean items fetched from an ADTaker: startAD schedules a
 * one-second TimerTask that fetches once the current item's timing has passed, downloads the next
 * banner and posts the swap to the UI thread through a Handler. Static fields keep the last
 * source, taker and ids, so buildLayout(Context) can restore them in a new view when ADSHARE is
 * true.
 */
package com.evnevo.AndroidApp.AD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privevan.ad.ABNPView;
import com.privevan.ad.AmazeAd;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.hotmob.android.view.HotmobInAppBanner;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.pixelad.AdControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ADView extends LinearLayout {
	private static final String TAG = "ADView";
	// Debug output of the ad views is always switched off
	private static final boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG && false;

	/**
	 * Shared by every ADView in the process; switchADSource, setADTaker and the id setters write
	 * them, and buildLayout(Context) reads them back only when ADSHARE is true and a source has
	 * been recorded.
	 */
	private static boolean ADSHARE = false;
	private static String _strSharedADS = null;
	private static String _strSharedMTelADId = null;
	private static ADTaker _sharedADTaker=null;
	private static String _strSharedADMobId = null;
	private static String _strSharedAmazeId = null;
	private static String _strShareHotmodAdCode = null;
	private static String _strSharePixelAdCode = null;

	public ADView(final Context context) {
		super(context);
		initView(context);
	}

	public ADView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Cancels the timer and its task when the object is collected; any exception is dropped so
	 * finalization never throws.
	 */
	@Override
	public void finalize() {
		try {
			adFlipperTimer.cancel();
			adFlipperTimeTask.cancel();
		} catch (Exception e) {
		}
	}

	public void initView(final Context context) {
		
		lngLastRefresh = System.currentTimeMillis();
		// The counter is pre-incremented, so the first view gets "ADView-1"; the check keeps an
		// existing id if initView runs again on the same instance.
		if (this.strADViewId==null){
			this.strADViewId = "ADView-"+(++intADViewSeq);
		}
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), this.strADViewId + ": initing...");
		}

		ctx = context;

		try {
			// If the lookup throws, rat stays null and only an error is logged.
			rat = _AbstractResourceTaker.getRunningInstance();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), this.strADViewId+": Error while get running RAT");
		}

		setOrientation(LinearLayout.VERTICAL);
		buildLayout(context);

		if (ISDEBUG) {
			Log.d(this.getClass().getName(), this.strADViewId + ": inited.");
		}

	}
	/**
	 * Static, so it holds the time in ms of the most recent init or refresh of any ADView, not of
	 * this one.
	 */
	private static long lngLastRefresh = 0l;
	/**
	 * Builds the ImageView used for "MTELAD" first, so it sits at the top of the vertical layout;
	 * restoring shared state casts ctx to Activity, so that path needs an Activity context.
	 */
	public void buildLayout(Context context) {
		if (ISDEBUG) {
			setBackgroundColor(Color.YELLOW);
		}
		vwMTelAD = new com.evnevo.AndroidApp.Widget.ImageView(context);
		vwMTelAD.setScaleType(ImageView.ScaleType.FIT_CENTER);
		vwMTelAD.setAdjustViewBounds(true);
		vwMTelAD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The item opened is intAdIndex % size, which is the one on screen: with
				// intAdIndex 0 the timer downloads item 1, the swap raises intAdIndex to 1 and
				// shows item 1, so a click opens item 1.
				if (adItems!=null && adItems.size()>0 && adItems.get(intAdIndex % adItems.size())!=null){
					ADBean adBean = adItems.get(intAdIndex % adItems.size());
					// "BROWSER" hands the URL to any app that can view it; every other mode opens
					// it in ADActivity under the extra "url".
					if(adBean.strUrlMode.equals("BROWSER")){
						Uri uri = Uri.parse(adBean.strUrl);
						Intent adIntent = new Intent(Intent.ACTION_VIEW, uri);
						ctx.startActivity(adIntent);
						
					}else{
						Log.d(getClass().getName(), "adBean.strUrl: " + adBean.strUrl);
						Intent in = new Intent(view.getContext(),ADActivity.class);
						in.putExtra("url", adBean.strUrl);
						view.getContext().startActivity(in);
					}
				}
				
			}});

		// Stays hidden until buildLayout(Activity, String) selects "MTELAD".
		vwMTelAD.setVisibility(View.GONE);
		addView(vwMTelAD, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		
		if (_strSharedADS!=null && ADSHARE){
			adTaker=_sharedADTaker;
			strMTelADId=_strSharedMTelADId;
			strADMobId=_strSharedADMobId;
			strAmazeId=_strSharedAmazeId;
			strHotmobAdCode=_strShareHotmodAdCode;
			strPixelAdControlId=_strSharePixelAdCode;			
			
			buildLayout((Activity)ctx, _strSharedADS);
		}
		
		
	}

	/**
	 * Each branch hides the other children and shows the chosen one; strADSource must be non-null,
	 * and an unrecognised value changes nothing.
	 */
	public void buildLayout(Activity activiy, String strADSource) {
		if (ISDEBUG) {
			Log.i(this.getClass().getName(), this.strADViewId+": switching ADSource: " + strADSource);
		}

		if (strADSource.equals("NOAD")) {

			vwMTelAD.setVisibility(View.GONE);

			if (vwADMob != null) {
				vwADMob.setVisibility(View.GONE);
			}

			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.GONE);
			}

			if (vwHotmob != null) {
				vwHotmob.setVisibility(View.GONE);
			}

			if (pixelAdControl != null) {
				pixelAdControl.setVisibility(View.GONE);
			}

		} else if (strADSource.equals("MTELAD")) {
			vwMTelAD.setVisibility(View.VISIBLE);

			if (vwADMob != null) {
				vwADMob.setVisibility(View.GONE);
			}

			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.GONE);
			}

			if (vwHotmob != null) {
				vwHotmob.setVisibility(View.GONE);
			}

			if (pixelAdControl != null) {
				pixelAdControl.setVisibility(View.GONE);
			}
		} else if (strADSource.equals("ADMOB")) {
			vwMTelAD.setVisibility(View.GONE);

			if (vwHotmob != null) {
				vwHotmob.setVisibility(View.GONE);
			}

			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.GONE);
			}


			// An existing banner is only made visible again; otherwise it is created with
			// strADMobId, added and given one load, and later loads come from refreshAD.
			if (vwADMob != null) {
				vwADMob.setVisibility(View.VISIBLE);				
			} else {
				if (ISDEBUG) {
					Log.i(this.getClass().getName(), this.strADViewId+": Loading ADMob ADView, id: " + strADMobId);
				}
				vwADMob = new AdView(activiy, AdSize.BANNER, strADMobId);
				vwADMob.setAdListener(new AdListener(){

					@Override
					public void onDismissScreen(Ad ad) {
					}

					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
						if (ISDEBUG){
							Log.e(this.getClass().getName(), "ADMod failed: " + error.name());
						}
						
					}

					@Override
					public void onLeaveApplication(Ad ad) {
					}

					@Override
					public void onPresentScreen(Ad ad) {
					}

					@Override
					public void onReceiveAd(Ad ad) {
						
						isADMobInited = true;
						if(!isADMobInited){						
							
							if (ISDEBUG)
								Log.d(this.getClass().getName(), strADViewId+": ADMod inited, AD got");
						}						
					}});
				
				addView(vwADMob, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				vwADMob.loadAd(new AdRequest());

				if (pixelAdControl != null) {
					pixelAdControl.setVisibility(View.GONE);
				}
			}
		} else if (strADSource.equals("HOTMOB")) {
			Log.d(this.getClass().getName(), "ADView build for HOTMOB");

			vwMTelAD.setVisibility(View.GONE);

			if (vwADMob != null) {
				vwADMob.setVisibility(View.GONE);

			}

			if (pixelAdControl != null) {
				pixelAdControl.setVisibility(View.GONE);
			}

			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.GONE);
			}

			if (vwHotmob != null) {
				vwHotmob.setVisibility(View.VISIBLE);
			} else {

				// This local ctx shadows the field; the banner width is the screen width in
				// pixels, and the application name and version are joined with "_" into one string
				// for the banner.
				Context ctx = activiy.getApplicationContext();
				int x = ctx.getResources().getDisplayMetrics().widthPixels;

				vwHotmob = new HotmobInAppBanner(activiy,
						new Handler(),
						x,
						rat.getApplicationName()+"_"+rat.getApplicationVersion(),
						strHotmobAdCode,
						HotmobInAppBanner.FADE_OUT_DIRECTION.OUT_TO_TOP);

				addView(vwHotmob, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

			}
		} else if (strADSource.equals("AMAZE")) {

			vwMTelAD.setVisibility(View.GONE);

			if (pixelAdControl != null) {
				pixelAdControl.setVisibility(View.GONE);
			}

			if (vwADMob != null) {
				vwADMob.setVisibility(View.GONE);
			}

			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.VISIBLE);
				
			} else {
				if (ISDEBUG) {
					Log.i(this.getClass().getName(), this.strADViewId+": Loading Amaze AdView, ID: " + strAmazeId);
				}

				// The library instance is configured with strAmazeId before a banner is committed
				// into a new ABNPView, which is built on the field ctx rather than the activity.
				AmazeAd amazeAdViewXML = AmazeExtend.getAmazeInstance(
						activiy, strAmazeId);

				vwAmaze =  new ABNPView(ctx);
				amazeAdViewXML.commitABNPBanner("A", vwAmaze);
				
				addView(vwAmaze, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}
		} else if (strADSource.equals("PIXELAD")) {

			vwMTelAD.setVisibility(View.GONE);
			if (vwADMob != null) {
				vwADMob.setVisibility(View.GONE);

			}
			if (vwAmaze != null) {
				vwAmaze.setVisibility(View.GONE);
			}

			// Unlike the other sources, a new AdControl is created and added on every call; the
			// flag stops startAD from sending the SID a second time.
			isPixelAdControlInited = true;
			pixelAdControl = new AdControl(activiy);
			pixelAdControl.setVisibility(View.VISIBLE);
			pixelAdControl.setSID(strPixelAdControlId);
			
			addView(pixelAdControl, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception from drawing is caught so it does not leave the draw pass.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			if (ISDEBUG) {
				Log.d(this.getClass().getName(),
						this.strADViewId+": onDraw error", e);
			}
		}
	}

	/**
	 * Both the first delay and the period of the flipper timer, in ms.
	 */
	protected static final int ADTIMER_PERIOD = 1000;

	public void startAD() {
		// The guard keeps the task from being scheduled twice, which java.util.Timer rejects with
		// IllegalStateException.
		if (!bnADStarted) {
			if (ISDEBUG) {
				Log.d(this.getClass().getName(), this.strADViewId+": Setting Timer");
			}
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask,
					ADTIMER_PERIOD, ADTIMER_PERIOD);
			bnADStarted = true;
		}

		// Sends the SID again after pauseAD cleared the flag, so pauseAD followed by startAD
		// reloads a visible pixel control.
		if (pixelAdControl != null
				&& pixelAdControl.getVisibility() == View.VISIBLE
				&& !isPixelAdControlInited) {
			isPixelAdControlInited = true;
			pixelAdControl.setSID(strPixelAdControlId);
		}

	}

	/**
	 * Only clears the flag that startAD checks; the flipper timer keeps running.
	 */
	public void pauseAD() {
		if (pixelAdControl != null
				&& pixelAdControl.getVisibility() == View.VISIBLE) {
			isPixelAdControlInited = false;
		}
	}

	public void resumeAD() {
	}

	/**
	 * intAdStartTime = 0 makes the elapsed time exceed any item timing, so the flipper fetches at
	 * once. The run happens on a new thread, off the caller's thread, and waits for any timer
	 * tick in progress.
	 */
	public void refreshAD() {
		if (vwMTelAD.getVisibility() == View.VISIBLE) {
			intAdStartTime = 0l;

			
			new Thread() {
				@Override
				public void run() {
					adFlipperTimeTask.run();
				}
			}.start();
			

		} else if (vwADMob != null && vwADMob.getVisibility() == View.VISIBLE) {
			if (ISDEBUG) {
				Log.d(this.getClass().getName(), this.strADViewId+": ADMob: AD Refresh");
			}
			vwADMob.loadAd(new com.google.ads.AdRequest());
		} else if (vwAmaze != null
				&& vwAmaze.getVisibility() == View.VISIBLE) {
			// Amaze banners are not refreshed manually
		} else if (vwHotmob != null
				&& vwHotmob.getVisibility() == View.VISIBLE) {
			vwHotmob.manualRefresh(strHotmobAdCode);
		} else if (pixelAdControl != null
				&& pixelAdControl.getVisibility() == View.VISIBLE) {
			pixelAdControl.setSID(strPixelAdControlId);
		}
		
		lngLastRefresh = System.currentTimeMillis();
	}

	/**
	 * The task and the timer are cancelled in separate try blocks so a failure in one does not
	 * skip the other; bnADStarted stays true, so startAD will not reschedule afterwards.
	 */
	public void destroy() {
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), this.strADViewId+": Destroying...");
		}

		if (vwADMob != null) {
			if (ISDEBUG) {
				Log.d(this.getClass().getName(),
						this.strADViewId+": Destroying ADMob");
			}
			vwADMob.destroy();
			if (ISDEBUG) {
				Log.d(this.getClass().getName(), this.strADViewId+": Destroyed ADMob");
			}
		}

		if (vwHotmob != null) {
			vwHotmob.setVisibility(View.GONE);
		}

		try {
			adFlipperTimeTask.cancel();
		} catch (Exception e) {
			if (ISDEBUG) {
				Log.e(this.getClass().getName(), this.strADViewId+": Error while destroying timer", e);
			}
		}

		try {
			adFlipperTimer.cancel();
			adFlipperTimer.purge();
		} catch (Exception e) {
			if (ISDEBUG) {
				Log.e(this.getClass().getName(), this.strADViewId+": Error while destroying timer", e);
			}
		}

		if (ISDEBUG) {
			Log.d(this.getClass().getName(), this.strADViewId+": Destroyed");
		}

	}

	public void setADTaker(ADTaker adTaker) {
		this.adTaker = adTaker;
		// Also becomes the taker that a later view picks up through buildLayout(Context).
		_sharedADTaker=this.adTaker; 
	}

	public ADTaker getADTaker() {
		return adTaker;
	}

	public String getADSource() {
		return strADSource;
	}

	/**
	 * Returns false and changes nothing for a null or unknown source; otherwise stores the id,
	 * then rebuilds, because building a library view reads that id.
	 */
	public boolean switchADSource(Activity activiy, String strADSource,
			String strADId) {

		boolean result;
		if (strADSource == null
				|| !(strADSource.equals("MTELAD")
						|| strADSource.equals("ADMOB")
						|| strADSource.equals("AMAZE")
						|| strADSource.equals("HOTMOB")
						|| strADSource.equals("PIXELAD") || strADSource
							.equals("NOAD"))) {
			result = false;
		} else {
			result = true;

			// A null id keeps the stored one; "NOAD" takes no id.
			if (strADId != null) {
				if (strADSource.equals("MTELAD")) {
					setMTelADId(strADId);
				} else if (strADSource.equals("ADMOB")) {
					setADMobId(strADId);
				} else if (strADSource.equals("AMAZE")) {
					setAmazeId(strADId);
				} else if (strADSource.equals("HOTMOB")) {
					setHotmodId(strADId);
				} else if (strADSource.equals("PIXELAD")) {
					setPixelId(strADId);
				}
			}

			buildLayout(activiy, strADSource);
			// Recorded only after buildLayout returns, so the stored source is one that was
			// actually laid out.
			this.strADSource = strADSource;
			_strSharedADS=this.strADSource;
		}

		return result;
	}

	/**
	 * Created with the constructing thread's Looper, so ADView must be built on the UI thread for
	 * posted swaps to run there.
	 */
	private Handler _Handler = new Handler();
	private _AbstractResourceTaker rat = null;
	protected Context ctx = null;
	private ADTaker adTaker = null;

	/**
	 * The default names "MTELAD", but vwMTelAD stays hidden until a source is laid out.
	 */
	private String strADSource = "MTELAD";

	private ImageView vwMTelAD = null;

	private String strMTelADId = null;

	private boolean isADMobInited = false;

	private HotmobInAppBanner vwHotmob = null;

	private boolean isHotmobInited = false;

	private String strHotmobAdCode = null;

	private AdView vwADMob = null;
	private String strADMobId = null;

	private boolean isAmazeInited = false;

	private ABNPView vwAmaze =null;
	private String strAmazeId = null;

	AdControl pixelAdControl = null;
	private boolean isPixelAdControlInited = false;
	private String strPixelAdControlId = null;

	Map<String, String> mpAD = new HashMap<String, String>();

	/**
	 * Replaced wholesale by each list the taker returns and always indexed modulo its size.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();

	protected String strADViewId = null;

	/**
	 * When true, each timer tick returns at once.
	 */
	protected boolean bnFreezeAD = false;

	/**
	 * When the current banner was shown, in ms; 0 makes the next tick fetch at once.
	 */
	protected long intAdStartTime = 0l;
	protected int intAdIndex = 0;
	/**
	 * How long the current item stays on screen, in ms; 0 at start, so the first tick fetches.
	 */
	protected int intCurrentAdItemTiming = 0;
	protected boolean bnADStarted = false;
	/**
	 * True from the start of a download until the image is shown or the download fails, so ticks
	 * in between skip the fetch.
	 */
	protected boolean bnADSwitching = false;
	protected boolean bnADNoItemFound = false;

	protected Timer adFlipperTimer = new Timer();
	protected TimerTask adFlipperTimeTask = new TimerTask() {
		// Synchronized, so a run started by refreshAD and a timer tick never overlap.
		public synchronized void run() {

			if (bnADSwitching || bnFreezeAD) {
				return;
			}
			
			if (vwMTelAD.getVisibility() == View.VISIBLE) {

				if (ISDEBUG && intAdStartTime == 0l) {
					Log.d(this.getClass().getName(), strADViewId+": Size: " + getWidth() + "x"
							+ getHeight());
				}

				// Example: an item with timing 5000 shown at 10000 ms is not replaced at a tick at
				// 14000 (diff 4000) but is at 16000 (diff 6000), since a switch needs timing <
				// diff.
				long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
				if (intCurrentAdItemTiming<intTimeDiff) {

					if (adTaker != null) {
						adTaker.getData(new BasicCallBack<List<ADBean>>() {

							@Override
							public void recivedData(final List<ADBean> items) {
								adItems = items;
								if (adItems != null && adItems.size() > 0) {

									bnADNoItemFound = false;
									bnADSwitching = true;

									// The next item is taken without moving intAdIndex; with 3
									// items and intAdIndex 2 it is item 3 % 3 = 0, and a failed
									// download retries that same item.
									final ADBean currentItem = adItems
											.get((intAdIndex + 1)
													% adItems.size());
									currentItem
											.downloadBanner(
													rat,
													new BasicCallBack<Drawable>() {

														@Override
														public void onFail(
																Exception ex) {

															Log.e(this
																	.getClass()
																	.getName(),
																	strADViewId+": MTELAD: Fail to download image",
																	ex);

															bnADSwitching = false;
															// Resetting the start time makes the next tick retry
															// at once instead of waiting out the old timing.
															intAdStartTime = 0;
														}

														@Override
														public void recivedData(
																final Drawable image) {
															// The swap touches views, so it runs on the
															// Handler's thread, not the timer thread.
															_Handler.post(new Runnable() {

																@Override
																public void run() {

																	// After the increment, intAdIndex % size points at
																	// the item just downloaded, as long as adItems has
																	// not been replaced in between.
																	intAdIndex++;
																	final Drawable dwImage;
																	dwImage = image;

																	adItems.get(
																			intAdIndex
																					% adItems
																							.size())
																			.logFig();
																	// The image is expected to be a BitmapDrawable; a
																	// null image clears the view.
																	if (dwImage != null) {
																		((BitmapDrawable) dwImage)
																				.setAntiAlias(true);
																	}

																	vwMTelAD.setImageDrawable(dwImage);

																	// Slides the new banner up from 100 px below to its
																	// place over 300 ms.
																	Animation ani = new TranslateAnimation(
																			0.0f,
																			0.0f,
																			100.0f,
																			0.0f);
																	ani.setDuration(300);
																	vwMTelAD.startAnimation(ani);

																	bnADSwitching = false;
																	intAdStartTime = System
																			.currentTimeMillis();
																	intCurrentAdItemTiming = currentItem.intTiming;

																	if (ISDEBUG) {
																		Log.d(this
																				.getClass()
																				.getName(),
																				strADViewId+": MTELAD: ADItem showed Index: "
																						+ intAdIndex
																						+ " ID: "
																						+ currentItem.strId
																						+ " for "
																						+ intCurrentAdItemTiming
																						+ " ms ");

																	}

																	// Frees the item shown before; with 3 items and
																	// intAdIndex 4 that is item 3 % 3 = 0, and with a
																	// single item nothing is freed because previous and
																	// current are the same.
																	if(adItems.size()>1){
																		adItems.get((intAdIndex - 1)%adItems.size()).freeMemory();
																	}
																	
																}

															});
														}
													});
								} else {

									// Logs once per run of empty fetches; a non-empty list clears
									// the flag.
									if (!bnADNoItemFound) {
										bnADNoItemFound = true;

										if (ISDEBUG) {
											Log.d(this
													.getClass().getName(),
													strADViewId+": MTELAD: No ADItem found on Timer");
										}
									}
								}
							}

							@Override
							public void onFail(Exception ex) {
								if (ISDEBUG) {
									Log.d(this
											.getClass().getName(),
											strADViewId+": MTELAD: ADItem on Timer fail",
											ex);
								}
							}

						});
					} else {
						if (ISDEBUG) {
							Log.d(this
									.getClass().getName(),
									strADViewId+": MTELAD: Taker is missing");
						}
					}
				}
			} else if (vwADMob != null
					&& vwADMob.getVisibility() == View.VISIBLE) {
				if (!isADMobInited && vwADMob.isReady()) {
					isADMobInited = true;
					if (ISDEBUG)
						Log.d(this.getClass().getName(), strADViewId+": ADMob: Ready");
				}
			} else if (vwAmaze != null
					&& vwAmaze.getVisibility() == View.VISIBLE) {

			} else if (vwHotmob != null) {
				vwHotmob.setVisibility(View.VISIBLE);
			} else if (pixelAdControl != null) {
				_Handler.post(new Runnable() {

					@Override
					public void run() {
						pixelAdControl.setVisibility(View.VISIBLE);
					}
				});
			} else {
				if (ISDEBUG) {
					Log.w(this.getClass().getName(), strADViewId+": Unknown AD Source Selected: " + strADSource);
				}
			}
		}
	};

	/**
	 * Replaces the id whenever it differs, unlike the other setters.
	 */
	protected void setMTelADId(String strId) {
		if (strMTelADId == null || !strMTelADId.equals(strId)) {
			strMTelADId = strId;
			_strSharedMTelADId=strId;
		}
	}

	protected void setADMobId(String strId) {
		// Only the first non-null id is kept: switchADSource with "ADMOB" and "x", then "ADMOB"
		// and "y", leaves "x"; the same holds for the setters below.
		if (strADMobId == null) {
			strADMobId = strId;
			_strSharedADMobId=strId;
		}
	}

	protected void setAmazeId(String strId) {
		
		if (strAmazeId == null) {
			strAmazeId = strId;
			_strSharedAmazeId=strId;
		}
	}

	protected void setHotmodId(String strId) {
		if (strHotmobAdCode == null) {
			strHotmobAdCode = strId;
			_strShareHotmodAdCode=strId;
		}
	}

	protected void setPixelId(String strId) {
		if (strPixelAdControlId == null) {
			strPixelAdControlId = strId;
			_strSharePixelAdCode=strId;
		}
	}

	private static int intADViewSeq=0;
}
