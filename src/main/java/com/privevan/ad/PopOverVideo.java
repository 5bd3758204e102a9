/*
 * Builds a full-screen black ad view that plays a video from a URL. The constructor lays out a
 * black background, a 40 dp image bar across the top, a 40 dp close button at the top right and a
 * centred VideoView with a MediaController, then starts playback. The close button finishes the
 * hosting Activity, so the context must be an Activity. destoryView stops playback and releases
 * the player references.
 */
package com.privevan.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class PopOverVideo extends BaseAmazeAdView{

	private String mURL;
	
	private VideoView videoView;
	private MediaController mediaController;
	private RelativeLayout.LayoutParams videoLayout;
	private ImageButton closeImageButton;

	/**
	 * setUpView must run before startVideo, because startVideo uses the videoView that setUpView
	 * creates.
	 */
	public PopOverVideo(Context context,String url) {
		super(context);
		this.mURL = url;
		setUpView();
		startVideo();
	}

	private void setUpView() {
		RelativeLayout.LayoutParams myLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(myLayout);
		this.setBackgroundColor(Color.BLACK);


		Resources  resources = this.getResources();

		ImageView bgView = new ImageView(this.getContext());
		bgView.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		bgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(bgView, bgLayout);
		
		// The drawable is looked up by name in the Constants.PACKAGE_NAME package; if no drawable
		// has that name, getIdentifier returns 0 and no image is set.
		int barId =  resources.getIdentifier("amaze_video_bar_v0_9_9_3", "drawable", Constants.PACKAGE_NAME);
		ImageView tempImageView = new ImageView(this.getContext());
		tempImageView.setImageResource(barId);
		tempImageView.setScaleType(ScaleType.FIT_XY);
		tempImageView.setId(10);
		int barHeight = (int)Configure.convertDipToPx(this.getContext(), 40);
		RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,barHeight);
		viewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(tempImageView, viewLayout); 

		int closeId =  resources.getIdentifier("amazevideobuttonselector_v0_9_9_3", "drawable", Constants.PACKAGE_NAME);
		closeImageButton = new ImageButton(this.getContext());
		closeImageButton.setBackgroundColor(Color.TRANSPARENT);
		closeImageButton.setId(10);
		closeImageButton.setBackgroundResource(closeId);
		closeImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});
		// The button is a 40 dp square, the same height as the bar, and it is pinned to the right
		// edge.
		int btnSize = (int)Configure.convertDipToPx(this.getContext(), 40);
		RelativeLayout.LayoutParams viewLayout1 = new RelativeLayout.LayoutParams(btnSize,btnSize );
		viewLayout1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(closeImageButton, viewLayout1);

		videoView = new VideoView(this.getContext());
		mediaController = new MediaController(this.getContext());
		mediaController.setMediaPlayer(videoView);
		videoView.setBackgroundColor(Color.BLACK);
		videoView.setMediaController(mediaController);
		// The view stays black until the media is prepared; its background then becomes
		// transparent so the video surface shows through, and the controller appears.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {	
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.setBackgroundColor(Color.TRANSPARENT);
				mediaController.show();
			}
		});
		// The video spans the full screen width and two thirds of the height, centred both ways;
		// for example, a height of 960 gives 640 pixels, leaving 160 above and below.
		videoLayout = new RelativeLayout.LayoutParams(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT*2/3); 
		videoLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		videoLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		addView(videoView, videoLayout);

	}
	
	/**
	 * start may be called before preparation finishes; VideoView begins playing once the player is
	 * prepared.
	 */
	private void startVideo(){
		videoView.setVideoURI(Uri.parse(mURL));
		//启动视频播放
		videoView.start();
	}

	@Override
	protected void destoryView(){
		this.videoView.stopPlayback();
		this.mediaController.hide();
		videoView = null;
		mediaController = null;
	}

}
