// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of an activity that may hold a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
