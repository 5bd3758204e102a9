// Stand-in for the legacy AdMob SDK (com.google.ads): its R, with the one id the demo reads.
package com.google.ads;

/**
 * The one id the demo in com.privevan.demo reads (as a layout): the app's test layout, which holds
 * the views the demo finds by the app's colour ids.
 */
public final class R {

	public static final class id {
		public static final int admob_layout_320_50_test = com.evnevo.citylineapps.R.layout.test;
	}
}
