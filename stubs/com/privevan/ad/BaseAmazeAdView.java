// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): base of the full-screen ad views.
package com.privevan.ad;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class BaseAmazeAdView extends RelativeLayout {

	public BaseAmazeAdView(Context context) {
		super(context);
	}

	/** Releases what the view holds; called by its host when it is done with the view. */
	protected abstract void destoryView();
}
