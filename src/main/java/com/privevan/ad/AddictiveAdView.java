/*
 * Shows a web page full size with a close button at the top right and an action button at the top
 * left, and closes itself after mInfo.timeout seconds. Both the close button and the timer call
 * closeAd, which finishes the hosting Activity, so the context must be an Activity. The
 * constructor builds the views, starts the timer and then loads addictiveLink. destoryView stops
 * the page, cancels the timer and drops all references.
 */
package com.privevan.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName   AddictiveAdView.java
 * @Package     com.privevan.ad
 * 
 * @Description 直接打开指定URL
 */
@SuppressLint("ViewConstructor")
class AddictiveAdView extends BaseAmazeAdView {
	private Timer 		mCloseBannerTimer;
	private CrazyAdInfo mInfo;

	private ImageButton mCloseButton;
	private ImageButton mActionButton;
	private WebView 	mPosterWebView;

	public AddictiveAdView(Context context, CrazyAdInfo info) {
		super(context);
		mInfo 					= info;
		
		setUpViews();
		setUpCloseTimer();
		loadWeb();
	}
	
	/**
	 * The listener goes only to the action button, which is hidden for forced ads (adType 2).
	 */
	public void setAddictiveOnClickListener(View.OnClickListener listener){
		mActionButton.setOnClickListener(listener);
	}

	private void setUpViews(){
		setUpCloseButton();
		setUpActionButton();
		setUpWebView();
	}
	private void setUpCloseButton(){
		final int padding    	= (int) Configure.convertDipToPx(getContext(), 2);
		final int btnSize    	= (int) Configure.convertDipToPx(getContext(), 40);
		final int closeId 		= getResources().getIdentifier("amaze_crazyad_close_btn_v0_9_9_3", "drawable", Constants.PACKAGE_NAME);
		
		mCloseButton 	= new ImageButton(getContext());
		// The fixed id lets the web view be laid out below this button.
		mCloseButton.setId(100);
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setImageResource(closeId);
		mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mCloseButton.setPadding(0, padding, padding, 0);
		mCloseButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
		
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(btnSize, btnSize);
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		addView(mCloseButton, closeLayout);
	}
	private void setUpActionButton(){
		final int padding    	= (int) Configure.convertDipToPx(getContext(), 2);
		final int btnSize    	= (int) Configure.convertDipToPx(getContext(), 40);
		final int actionId 		= getResources().getIdentifier("amaze_addictive_action_btn_v0_9_9_3", "drawable", Constants.PACKAGE_NAME);
		
		mActionButton 	= new ImageButton(getContext());
		mActionButton.setBackgroundColor(Color.TRANSPARENT);
		mActionButton.setImageResource(actionId);
		mActionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mActionButton.setPadding(0, padding, padding, 0);
		
		// Hidden with GONE it takes no space, so a forced ad offers the close button only.
		if (mInfo.adType == 2) {	// 2: Forced
			mActionButton.setVisibility(View.GONE);
		}
		
		RelativeLayout.LayoutParams actionLayout = new RelativeLayout.LayoutParams(btnSize, btnSize);
		actionLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		addView(mActionButton, actionLayout);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mPosterWebView = new WebView(getContext());
		WebSettings tempWebSettings = mPosterWebView.getSettings();
		tempWebSettings.setBuiltInZoomControls(false);
		tempWebSettings.setSupportZoom(false);
		tempWebSettings.setJavaScriptEnabled(true);
		tempWebSettings.setPluginsEnabled(true);
		tempWebSettings.setUseWideViewPort(true);
		tempWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		tempWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		tempWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mPosterWebView.setHorizontalScrollBarEnabled(false);
		mPosterWebView.setHorizontalScrollbarOverlay(false);
		mPosterWebView.setVerticalScrollBarEnabled(false);
		mPosterWebView.setVerticalScrollbarOverlay(false);
		mPosterWebView.setBackgroundColor(Color.TRANSPARENT);
		mPosterWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Configure.Log("onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Configure.Log("onPageFinished");
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On any SSL error the page load is cancelled rather than continued.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean overrided = false;
				// When the link maps to an intent, that activity is started. In every path the
				// method returns false, so the web view still loads the URL itself.
				Intent intent     = Configure.getUrlIntentAction(url, 0);
				if (intent != null) {
					try {
						getContext().startActivity(intent);
						overrided = false;
					} catch (Exception e) {
						e.printStackTrace();
						overrided = false;
					}
				}

				return overrided;
			}
		});
		
		RelativeLayout.LayoutParams posterLayout 	= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The page starts below the close button's row, so it does not cover the buttons.
		posterLayout.addRule(RelativeLayout.BELOW, mCloseButton.getId());
		addView(mPosterWebView, posterLayout);
	}
	private void setUpCloseTimer() {
		TimerTask closeBannerTimerTask	= new TimerTask() {
			@Override
			public void run() {
				Configure.Log("AddictiveAdView timeout");
				closeAd();
			}
		};
		
		// A timer left from an earlier call is cancelled so that only one close is pending.
		if (mCloseBannerTimer != null) {
			mCloseBannerTimer.cancel();
		}
		mCloseBannerTimer 	= new Timer();
		// The delay is in milliseconds, e.g. a timeout of 15 closes the ad after 15000 ms.
		mCloseBannerTimer.schedule(closeBannerTimerTask, mInfo.timeout * 1000); 
	}
	private void loadWeb() {
		mPosterWebView.loadUrl(mInfo.addictiveLink);
	}

	private void closeAd() {
		Configure.Log("AddictiveAdView closeCrazyAd");
		((Activity) getContext()).finish();
	}

	@Override
	public void destoryView() {
		Configure.Log("AddictiveAdView destoryView");
		if (mPosterWebView != null) {
			mPosterWebView.stopLoading();
			// The web view is stopped before it is destroyed. The fields are then set to null, so
			// later calls must not use them.
			mPosterWebView.destroy();
		}
		mPosterWebView   = null;
		mActionButton 	 = null;
		mCloseButton 	 = null;
		mInfo          	 = null;

		if (mCloseBannerTimer != null) {
			mCloseBannerTimer.cancel();
			mCloseBannerTimer = null;
		}
	}
}
