/*
 * Shows a URL inside a full-screen white view: a WebView on top, a thin loading bar just above,
 * and a bottom control bar with back, forward and close buttons. setUpView builds the widgets and
 * sizes them from Constants.SCREEN_WIDTH and SCREEN_HEIGHT, with one layout for portrait and
 * another for landscape. loadWeb then configures the WebView, routes page progress to the loading
 * bar, hands some URLs to intents and loads mURL. Closing finishes the hosting Activity, and
 * destoryView clears and destroys the WebView.
 */
package com.privevan.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PopOverWeb extends BaseAmazeAdView{

	private String mURL;

	private RelativeLayout barLayout;
	private WebView webView;
	private ProgressBar webProgressBar;
	private ImageView webLineImageView;
	private ImageView webBlankLineImageView;
	private ImageButton webBackImageButton;
	private ImageButton webForwardImageButton;
	private ImageButton webCloseImageButton;


	/**
	 * setUpView must run before loadWeb, because loadWeb uses webView and webProgressBar.
	 */
	public PopOverWeb(Context context,String url) {
		super(context);
		this.mURL = url;
		setUpView();
		loadWeb();
	}
	
	private void setUpView(){
		this.setBackgroundColor(Color.WHITE);
		Resources resources = this.getResources();

		barLayout = new RelativeLayout(getContext());
		// Id 1000 is the anchor that the RelativeLayout.ABOVE rules use for both the web view and
		// the progress bar.
		barLayout.setId(1000);
		
		// 读取配置文件中是否需要商标的信息
		SharedPreferences settings = getContext().getSharedPreferences(
				Constants.PACKAGE_NAME, Activity.MODE_PRIVATE);
		// A stored value of 1, or no stored value at all, selects the line drawable; any other
		// value selects the blank variant.
		int trademark = settings.getInt("AMAZETRADEMARK", 1);

		webLineImageView = new ImageView(getContext());
		int lineId = 0;
		if(trademark ==1){
			lineId =  resources.getIdentifier("amaze_curtain_web_control_bar_line_v0_9_9_3", "drawable", getContext().getPackageName());
		}else{
			lineId =  resources.getIdentifier("amaze_curtain_web_control_bar_line_blank_v0_9_9_3", "drawable",getContext().getPackageName());
		}
		webLineImageView.setBackgroundResource(lineId);
		// The ids 20, 25, 30 and 40 form the RIGHT_OF chain that places the bar's children left to
		// right.
		webLineImageView.setId(20);
		webLineImageView.setAlpha(0);

		webBlankLineImageView = new ImageView(getContext());
		int blankLineId =  resources.getIdentifier("amaze_curtain_web_control_bar_line_blank_v0_9_9_3", "drawable", getContext().getPackageName());
		webBlankLineImageView.setBackgroundResource(blankLineId);
		webBlankLineImageView.setId(25);
		webBlankLineImageView.setAlpha(0);

		webBackImageButton = new ImageButton(getContext());
		webBackImageButton.setBackgroundColor(Color.TRANSPARENT);
		int backId =  resources.getIdentifier("amazewebbackbuttonselector_v0_9_9_3", "drawable", getContext().getPackageName());
		webBackImageButton.setBackgroundResource(backId);
		webBackImageButton.setId(30);

		int forwardId =  resources.getIdentifier("amazewebforwardbuttonselector_v0_9_9_3", "drawable", getContext().getPackageName());
		webForwardImageButton = new ImageButton(getContext());
		webForwardImageButton.setBackgroundColor(Color.TRANSPARENT);
		webForwardImageButton.setBackgroundResource(forwardId);
		webForwardImageButton.setId(40);

		int closeId =  resources.getIdentifier("amazewebclosebuttonselector_v0_9_9_3", "drawable", getContext().getPackageName());
		webCloseImageButton = new ImageButton(getContext());
		webCloseImageButton.setBackgroundColor(Color.TRANSPARENT);
		webCloseImageButton.setBackgroundResource(closeId);

		webView = new WebView(getContext());
		webView.setId(10);


		//进度条
		int pbBackgroundId = resources.getIdentifier("amaze_web_black_progress_bar_v0_9_9_3", "drawable",
				getContext().getPackageName());
		int pbForegroundId = resources.getIdentifier("amaze_web_green_progress_bar_v0_9_9_3", "drawable",
				getContext().getPackageName());
		// The horizontal progress style supplies a LayerDrawable, which the loop below rebuilds
		// with the package's own drawables.
		webProgressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal); // 创建ProgressBar
		webProgressBar.setBackgroundDrawable(null);
		webProgressBar.setMax(100);
		webProgressBar.setProgress(45);
		webProgressBar.setSecondaryProgress(50);

		// 生成图层进度条
		LayerDrawable progressDrawable = (LayerDrawable) webProgressBar
				.getProgressDrawable();
		Drawable[] outDrawables = new Drawable[progressDrawable
				.getNumberOfLayers()];
		// Background and progress layers are replaced, and the secondary progress layer is kept.
		// Any layer with another id stays null in the array.
		for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
			switch (progressDrawable.getId(i)) {
			case android.R.id.background:
				outDrawables[i] = resources.getDrawable(pbBackgroundId);
				break;
			case android.R.id.progress:
				// Wrapping the foreground in a left-gravity horizontal ClipDrawable makes the
				// progress level reveal it from the left edge.
				ClipDrawable proDrawable = new ClipDrawable(
						resources.getDrawable(pbForegroundId),
						Gravity.LEFT, ClipDrawable.HORIZONTAL);
				outDrawables[i] = proDrawable;
				break;
			case android.R.id.secondaryProgress:
				outDrawables[i] = progressDrawable.getDrawable(i);
				break;
			}
		}
		
		LayerDrawable progressDrawable1 = new LayerDrawable(
				outDrawables);
		webProgressBar.setProgressDrawable(progressDrawable1);
		
		// Progress starts at zero once the new drawable is set, so the bar is empty until the
		// first onProgressChanged.
		webProgressBar .setProgress(0);
		webProgressBar.setSecondaryProgress(0);

		int paraX = 0, paraY = 0, paraW = 0, paraH = 0;

		int orientation = getContext().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖向

			LayoutParams imagelp, lp1, lp2, lp3, lp4;

			paraX = Constants.SCREEN_WIDTH;
			paraY = Constants.SCREEN_HEIGHT; 
			paraW = 89;
			paraH = 25;

			// Widths are fractions of 320 design units and heights fractions of 480. On a 320x480
			// screen, the line, back, forward and close pieces are 111+89+58+62 = 320 wide, and
			// each is 25 high.
			imagelp = new LayoutParams(paraX * 111 / 320, paraY
					* paraH / 480);
			barLayout.addView(webLineImageView, imagelp);

			lp1 = new LayoutParams(paraX * paraW / 320, paraY
					* paraH / 480);
			lp1.addRule(RelativeLayout.RIGHT_OF, 20);
			barLayout.addView(webBackImageButton, lp1);

			lp2 = new LayoutParams(paraX * 58 / 320, paraY * paraH
					/ 480);
			lp2.addRule(RelativeLayout.RIGHT_OF, 30);
			barLayout.addView(webForwardImageButton, lp2);

			lp3 = new LayoutParams(paraX * 62 / 320, paraY * paraH
					/ 480);
			lp3.addRule(RelativeLayout.RIGHT_OF, 40);
			barLayout.addView(webCloseImageButton, lp3);


			// The web view takes the screen height minus the bar's height; at 480 high that is 480
			// - 25 = 455.
			lp4 = new LayoutParams(paraX, paraY * paraH / 480);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(barLayout, lp4);

			LayoutParams lp6 = new LayoutParams(
					paraX,
					(paraY - paraY
							* paraH / 480));
			lp6.addRule(RelativeLayout.ABOVE, 1000);
			webView.setLayoutParams(lp6);

			addView(webView);
			
			// The progress bar is 10 pixels high and is added after the web view, so it is drawn
			// over the bottom of the web view, just above the bar.
			LayoutParams lp7 = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 10);
			lp7.addRule(RelativeLayout.ABOVE, 1000);
			addView(webProgressBar,lp7);
			
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横向

			LayoutParams imagelp,lp0, lp1, lp2, lp3, lp4;

			paraX = Constants.SCREEN_WIDTH;
			paraY = Constants.SCREEN_HEIGHT; 
			paraW = 89;
			paraH = 30;

			// Landscape uses 480x320 design units with a 30-unit bar and puts a 160-wide blank
			// image first. On a 480x320 screen the pieces are 160+111+89+58+62 = 480 wide, and the
			// web view gets 320 - 30 = 290.
			lp0 = new LayoutParams(paraX * 160 / 480, paraY
					* paraH / 320);
			barLayout.addView(webBlankLineImageView, lp0);
			
			imagelp = new LayoutParams(paraX * 111 / 480, paraY
					* paraH / 320);
			// Anchoring to id 25 puts the line image after the blank image, so the back button's
			// RIGHT_OF 20 rule still follows it.
			imagelp.addRule(RelativeLayout.RIGHT_OF, 25);
			barLayout.addView(webLineImageView, imagelp);

			lp1 = new LayoutParams(paraX * paraW / 480, paraY
					* paraH / 320);
			lp1.addRule(RelativeLayout.RIGHT_OF, 20);
			barLayout.addView(webBackImageButton, lp1);

			lp2 = new LayoutParams(paraX * 58 / 480, paraY * paraH
					/ 320);
			lp2.addRule(RelativeLayout.RIGHT_OF, 30);
			barLayout.addView(webForwardImageButton, lp2);

			lp3 = new LayoutParams(paraX * 62 / 480, paraY * paraH
					/ 320);
			lp3.addRule(RelativeLayout.RIGHT_OF, 40);
			barLayout.addView(webCloseImageButton, lp3);
			
			lp4 = new LayoutParams(paraX, paraY * paraH / 320);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(barLayout, lp4);

			LayoutParams lp6 = new LayoutParams(
					paraX,
					(paraY - paraY
							* paraH / 320));
			lp6.addRule(RelativeLayout.ABOVE, 1000);
			webView.setLayoutParams(lp6);

			addView(webView);
			
			LayoutParams lp7 = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 10);
			lp7.addRule(RelativeLayout.ABOVE, 1000);
			addView(webProgressBar,lp7);
		}

		// 点击关闭按钮
		webCloseImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});

		// 点击后退按钮
		webBackImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back and forward do nothing when the WebView history has no entry in that
				// direction.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		// 点击前进按钮
		webForwardImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWeb(){
		WebSettings tempWebSettings = webView.getSettings();
		tempWebSettings.setJavaScriptEnabled(true);
		tempWebSettings.setPluginsEnabled(true);
		tempWebSettings.setBuiltInZoomControls(true);

		tempWebSettings.setUseWideViewPort(true);

		tempWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Every progress report is mirrored in the bar, which hides at 100 and shows again when a
		// new load reports less.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				webProgressBar.setProgress(newProgress);

				if (newProgress == 100) {
					webProgressBar.setVisibility(View.INVISIBLE);
				} else {
					webProgressBar.setVisibility(View.VISIBLE);
				}

			}

		});

		webView.setWebViewClient(new WebViewClient() {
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
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Reject pages with invalid certificates
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When Configure.getUrlIntentAction returns an intent, it is launched and true
				// stops the WebView from loading the URL; otherwise false lets the WebView load
				// it. If launching fails, the stack trace is printed and the URL is still not
				// loaded.
				boolean urlLoad = false;
				Intent intent = Configure.getUrlIntentAction(url, 0);
				if (intent != null) {
					urlLoad = true;
					try {
						getContext().startActivity(intent);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				return urlLoad;
			}
		});
		// The page loads only after both clients are set, so the first load already reports
		// progress and goes through shouldOverrideUrlLoading.
		webView.loadUrl(mURL);
	}
	
	@Override
	public void destoryView(){
		webView.clearCache(true);
		webView.clearView();
		webView.stopLoading();
		webView.destroy();
	}

}
