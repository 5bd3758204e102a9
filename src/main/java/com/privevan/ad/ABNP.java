/*
 * Polls a server on a repeating timer for banner data, stores that data in mInfo, caches each
 * banner image as a private app file and then shows or refreshes the banners in the given
 * ABNPView. Timer ticks run on the Timer's own thread, so the fetch is posted to mHandler. The
 * result chain is getAmazeAdInfo, parseInfo, doABNP and then setABNP, which only acts once every
 * image of the current set is on disk. App foreground and background callbacks start and stop the
 * polling. destoryABNP cancels the timer, the pending fetch and the download pool.
 */
package com.privevan.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName   ABNP.java
 * @Package     com.privevan.ad
 * 
 * @Description The class is Animated Banner Notice Panel.
 *              通过轮询访问服务器检查Banner信息，根据需要展示和刷新或关闭ABNP。
 */
class ABNP extends BaseAmazeAd implements AppStateChangeHandler.AppStateChangeCallBack {
	/**
	 * Both handlers are static, so they are bound to the looper of the thread that first loads
	 * this class. mHandler runs fetches and mRotateHandler runs the delayed half of the flip.
	 */
	private static final Handler mHandler 					 = new Handler();
	private static final Handler mRotateHandler 			 = new Handler();

	private NetworkManager.GetInfo  	mGetInfoTask;
	private ThreadPoolExecutor			mThreadPoolExecutor;
	private ABNPView 					mAbnpView; 
	private ABNPInfo 					mInfo;

	private Timer	 					mABNPTimer;
	private String[] 					mBannerNames;
	private String	 					mGetInfoURL;
	private String 						mZone;
	
	/**
	 * Progress of the current image set; setABNP compares the two counts to know when every banner
	 * file is ready.
	 */
	private int 						downloadedImageCount, 
										totalImageCount;
	/**
	 * Campaign last shown; a refresh rebuilds the animated banner only when the new campaign
	 * differs from it.
	 */
	private int 						oldCampaignId;
	/**
	 * True until the first full setup succeeds, and set back to true when setABNP fails, so the
	 * next display starts over with the show animation.
	 */
	private boolean						isFirstEnter						= true;

	public ABNP(Context context, String zone, ABNPView abnpView, String pid) {
		super(context);
		
		mZone 					= zone;
		mAbnpView 				= abnpView;
		mAbnpView.setClickable(false);
		// The request URL is built once here and reused by every poll; it changes only if a new
		// ABNP is constructed.
		mGetInfoURL 			= new StringBuilder(String.valueOf(Constants.API_GET_ABNP))
								.append("&dname=").append(Constants.UserName)
								.append("&pid=").append(pid)
								.append("&did=").append(Constants.UDID)
								.append("&zone=").append(mZone)
								.append("&size=0,351,").append(Constants.SCREEN_WIDTH)
								.append(",48")
								.toString();
		
		// Polling starts right away with no delay, because no timer exists yet.
		doAppMoveToForeground();
	}

	

	@Override
	public void doAppMoveToBackground() {
		stopABNPGetInfoTimer();
	}

	@Override
	public void doAppMoveToForeground() {
		startABNPGetInfoTimer();
	}

	@Override
	public void doAppKilled(){
		destoryABNP();
	}
	
	private void startABNPGetInfoTimer() {
		long delay = 0L;
		// On a restart the old timer is cancelled and the first poll waits a full interval, e.g.
		// bannerInterval 30 gives 30000 ms, instead of firing at once.
		if (mABNPTimer != null) {
			mABNPTimer.cancel();
			delay = Constants.bannerInterval * 1000;
		}
		
		mABNPTimer = new Timer();
		mABNPTimer.schedule(getGetInfoTimerTask(), delay, Constants.bannerInterval * 1000);
	}
	private void stopABNPGetInfoTimer() {
		if (mABNPTimer != null) {
			mABNPTimer.cancel();
			mABNPTimer = null;
		}
	}
	private TimerTask getGetInfoTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Log.i(Constants.TAG,"ABNP Checking Task.");
				// A dead view ends polling for good: resources are released and this instance
				// stops getting app state callbacks.
				if (!mAbnpView.isABNPAlive()) {
					destoryABNP();

					AppStateChangeHandler.unregisterABNP(ABNP.this);
				} else {
					// Fetches happen only while the screen is on and no PopOver is shown;
					// otherwise the tick is skipped and the next tick checks again.
					if (mAbnpView.getScreenStateType() == Constants.ScreenStateType.ScreenOn) {
						// 防止和PopOver冲突
						if (!Constants.isPopOverShown) {
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									getAmazeAdInfo();
								}
							});
						}
					}
				}
			}
		};
	}
	// Start Get Info
	private void getAmazeAdInfo() {
		// Any fetch still in flight is cancelled, so only the newest response goes on to parseInfo
		// and doABNP.
		if (mGetInfoTask != null) {
			mGetInfoTask.cancel();
		}
		
		mGetInfoTask = new NetworkManager.GetInfo(){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(parseInfo(result)) {
					Configure.Log("ABNP GetInfo result success");
					doABNP();
				};
			}
		};
		mGetInfoTask.setURL(mGetInfoURL);
		mGetInfoTask.excute();
	}
	private void doABNP() {
		// imgURL holds several image URLs joined by '&'.
		String[] imgUrls = mInfo.imgURL.split("&");
		if (imgUrls == null || imgUrls.length <= 0) {
			return;
		}

		downloadedImageCount 	= 0;
		totalImageCount 		= imgUrls.length;
		mBannerNames 			= new String[totalImageCount];
		// The pool is rebuilt after destoryABNP has shut it down. With 5 threads and a queue of 5,
		// an 11th pending download runs on the calling thread because of CallerRunsPolicy.
		if (mThreadPoolExecutor == null || mThreadPoolExecutor.isShutdown() || mThreadPoolExecutor.isTerminated()) {
			mThreadPoolExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, 
					new ArrayBlockingQueue<Runnable>(5), 
					new ThreadPoolExecutor.CallerRunsPolicy());
		}

		for (int i = 0; i < totalImageCount; i++) {
			int lastIndex = imgUrls[i].lastIndexOf("/") + 1;
			// The cache name is the last path segment with a prefix, e.g. ".../img/a.png" becomes
			// "amazecache_a.png". A repeated URL therefore reuses the same file.
			mBannerNames[i] = "amazecache_" + imgUrls[i].substring(lastIndex);
			final String bannerName = mBannerNames[i];
			if(isImageCached(bannerName)){
				downloadedImageCount++;
			} else {
				Configure.Log("ABNP download img from url");
				NetworkManager.GetImage getImage = new NetworkManager.GetImage (){
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						if (result != null) {
							FileOutputStream fos = null;
							try {
								// Each decoded image is saved as PNG to private storage under its
								// cache name. Only a full save counts toward the total and
								// triggers setABNP; a failed save leaves the set one short.
								fos = getContext().openFileOutput(bannerName, Context.MODE_PRIVATE);
								result.compress(Bitmap.CompressFormat.PNG,100, fos);
								fos.flush();
								fos.close();
								downloadedImageCount++;
								setABNP();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e2) {
								e2.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e3) {
										e3.printStackTrace();
									}
								}
							}
						} 
						
						if (result != null) {
							if (!result.isRecycled()) {
								result.recycle();
							}
						}

						System.gc();
					}
				};

				getImage.setURL(imgUrls[i]);
				mThreadPoolExecutor.execute(getImage);
			}
		}

		// This call covers the case where every image was already cached and no download will call
		// setABNP. Example: with 3 URLs and 1 cached, the count is 1 here, so nothing is shown
		// until both downloads finish and the count reaches 3.
		setABNP();
	}
	/**
	 * 全部下载完成后展示Banner。
	 */
	private void setABNP() {
		Configure.Log("ABNP downloaded images: " + downloadedImageCount + "/" + totalImageCount);
		if (totalImageCount == downloadedImageCount && mBannerNames != null) {
			// The count is reset at once so later calls for this set do not show it again.
			downloadedImageCount = 0;
			mAbnpView.setABNPViewClickable(false);
			mAbnpView.setABNPViewVisible();
			
			try {
				if (isFirstEnter) {
					mAbnpView.setBannerImages(mBannerNames);
					mAbnpView.setBannerInfo(mInfo);
					mAbnpView.setAnimatedBanner();
					mAbnpView.startShowAnimation();
					oldCampaignId = mInfo.campaignId;
					isFirstEnter = false;
				} else {
					// A refresh turns the view edge-on (0 to 90 degrees). After 490 ms, about the
					// animation's length, the content is swapped and the turn finishes from 270 to
					// 360 degrees.
					mAbnpView.applyRotation(0, 90);
					mRotateHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAbnpView.setBannerImages(mBannerNames);
							mAbnpView.setBannerInfo(mInfo);
							
							if (oldCampaignId != mInfo.campaignId) {
								oldCampaignId = mInfo.campaignId;
								
								if (mAbnpView.isFlipping()) {
									mAbnpView.stopFlipping();
								}
								
								mAbnpView.setAnimatedBanner();
							}
							
							mAbnpView.applyRotation(270, 360);
							mAbnpView.doFlipping();
						}
					}, 490); // Animation Time 0.5s
				}
				
				mAbnpView.setABNPViewClickable(true);
			} catch (Exception e) {
				Configure.Error("setABNP Fail!");
				mAbnpView.setABNPViewGone();
				isFirstEnter = true;
				e.printStackTrace();
			}
		}
	}
	private boolean parseInfo(String campignString) {
		boolean parseSuccess 					  = false;
		try {
			mInfo = new ABNPInfo();
			// An empty or missing response falls back to the last saved response for this zone. A
			// non-empty one replaces the saved copy.
			if ((campignString == null) || (campignString.trim().length() == 0)) {
				campignString = getCampignFromHistory(1, mZone);
			} else {
				saveCampignToHistory(1, mZone, campignString);
			}
			// The fields are read by position: 0 to 2 and 7 to 8 as integers, the rest as text.
			// isRepeat is true when field 8 is 0. A non-numeric or missing field throws, which
			// sets mInfo to null and returns false.
			String[] tempInfo  = getCampignInfos(campignString);
			if (tempInfo != null) {
				mInfo.campaignId			  	= Integer.parseInt(tempInfo[0]);
				mInfo.executionType				= Integer.parseInt(tempInfo[1]);
				mInfo.displayStyle 				= Integer.parseInt(tempInfo[2]);
				mInfo.imgURL 				  	= tempInfo[3];
				mInfo.tapThroughLink 		  	= tempInfo[4];
				mInfo.alertMsg 			  		= tempInfo[5];				// popover提示语
				mInfo.alertMsgLanguage			= tempInfo[6];
				mInfo.bannerDuration 			= Integer.parseInt(tempInfo[7]);
				mInfo.isRepeat					= Integer.parseInt(tempInfo[8]) == 0;
				parseSuccess 				  	= true;
			}
		} catch (Exception e) {
			Configure.Error("ABNP parseInfo Fail!");
			e.printStackTrace();
			mInfo = null;
		}

		return parseSuccess;
	}
	/**
	 * Neither the view nor the registration is touched here. doABNP creates a new pool, and
	 * startABNPGetInfoTimer a new timer, if work resumes later.
	 */
	private void destoryABNP() {
		Configure.Log("destoryABNP");
		stopABNPGetInfoTimer();
		if (mGetInfoTask != null) {
			mGetInfoTask.cancel();
			mGetInfoTask = null;
		}

		if (mThreadPoolExecutor != null) {
			mThreadPoolExecutor.shutdown();
			mThreadPoolExecutor = null;
		}
	}

}
