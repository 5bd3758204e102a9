// Stand-in for the legacy AdMob SDK (com.google.ads): no ad is fetched, a plain "Ad" box is shown.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A banner: a solid box with the word "Ad". loadAd reports onReceiveAd to the listener at once,
 * on the caller's thread; the view itself is not touched, so it may be called off the UI thread.
 */
public class AdView extends LinearLayout implements Ad {
	private AdListener adListener = null;
	private volatile boolean bnReady = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setMinimumHeight((int) (adSize.getHeight() * activity.getResources().getDisplayMetrics().density));
		TextView tv = new TextView(activity);
		tv.setText("Ad");
		tv.setTextColor(Color.DKGRAY);
		addView(tv);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		bnReady = true;
		AdListener l = adListener;
		if (l != null) l.onReceiveAd(this);
	}

	public boolean isReady() {
		return bnReady;
	}

	public void destroy() {
		bnReady = false;
		adListener = null;
	}
}
