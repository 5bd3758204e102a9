package com.evnevo.AndroidApp.Widget;

import android.content.Context;

/**
 * Plain ImageView for banners built in code.
 */
public class ImageView extends android.widget.ImageView {

	public ImageView(Context context) {
		super(context);
	}

}
