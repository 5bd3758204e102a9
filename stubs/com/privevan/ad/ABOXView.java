// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): the ABOX ad view; it shows nothing.
package com.privevan.ad;

import android.content.Context;
import android.widget.FrameLayout;

public class ABOXView extends FrameLayout {

	public ABOXView(Context context) {
		super(context);
	}
}
