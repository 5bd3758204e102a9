// Stand-in for the Hotmob SDK (com.hotmob.android.view): no ad is fetched, a plain "Ad" box is shown.
package com.hotmob.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An in-app banner: a solid box with the word "Ad".
 */
public class HotmobInAppBanner extends LinearLayout {

	public enum FADE_OUT_DIRECTION {
		OUT_TO_TOP
	}

	private volatile String strAdCode;

	public HotmobInAppBanner(Activity activity, Handler handler, int width, String appName,
			String adCode, FADE_OUT_DIRECTION direction) {
		super(activity);
		strAdCode = adCode;
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		TextView tv = new TextView(activity);
		tv.setText("Ad");
		tv.setTextColor(Color.DKGRAY);
		addView(tv);
	}

	/** Takes the ad code for the next banner; the view is not touched, so any thread may call it. */
	public void manualRefresh(String adCode) {
		strAdCode = adCode;
	}
}
