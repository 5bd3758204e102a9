// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

/**
 * Moves its MapView; there is no animation, the centre is set at once.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint gp) {
		mapView.setCenter(gp);
	}

	public void animateTo(GeoPoint gp) {
		mapView.setCenter(gp);
	}

	/** @return the new zoom level, kept within 1..21 */
	public int setZoom(int zoom) {
		return mapView.setZoom(zoom);
	}
}
