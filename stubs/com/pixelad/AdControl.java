// Stand-in for the PixelAd SDK (com.pixelad): no ad is fetched, a plain "Ad" box is shown.
package com.pixelad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An ad slot: a solid box with the word "Ad". Setting a non-null SID counts as a completed ad
 * and is reported to the listener at once, on the caller's thread; the view is not touched, so
 * any thread may call setSID.
 */
public class AdControl extends LinearLayout {

	public interface OnAdCompletedListener {
		void OnAdCompleted();
	}

	private OnAdCompletedListener listener = null;
	private volatile String strSID = null;

	public AdControl(Context context) {
		super(context);
		init(context);
	}

	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		TextView tv = new TextView(context);
		tv.setText("Ad");
		tv.setTextColor(Color.DKGRAY);
		addView(tv);
	}

	public void setOnAdCompletedListener(OnAdCompletedListener l) {
		listener = l;
	}

	public void setSID(String sid) {
		strSID = sid;
		OnAdCompletedListener l = listener;
		if (sid != null && l != null) l.OnAdCompleted();
	}
}
