// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.content.Context;

/**
 * The user's position; this stand-in never gets a fix, so getMyLocation() stays null and the
 * runnable given to runOnFirstFix is never run.
 */
public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** @return true if it ran at once because a fix was already known (never here) */
	public boolean runOnFirstFix(Runnable runnable) {
		return false;
	}

	public GeoPoint getMyLocation() {
		return null;
	}
}
