// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

/**
 * A point in microdegrees.
 */
public class GeoPoint {
	private final int intLatitudeE6;
	private final int intLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		intLatitudeE6 = latitudeE6;
		intLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return intLatitudeE6;
	}

	public int getLongitudeE6() {
		return intLongitudeE6;
	}

	@Override
	public String toString() {
		return intLatitudeE6 + "," + intLongitudeE6;
	}
}
