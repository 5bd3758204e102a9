// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points and the MapView's pixels.
 */
public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel of gp and returns it. */
	Point toPixels(GeoPoint gp, Point out);

	GeoPoint fromPixels(int x, int y);
}
