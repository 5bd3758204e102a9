// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView.
 */
public abstract class Overlay {

	/** Called twice per frame by MapView, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true when the tap is handled */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
