// Stand-in for the legacy AdMob SDK (com.google.ads): its R, with the one id the demo reads.
package com.google.ads;

/**
 * The one id the demo in com.privevan.demo reads (as a layout). No resource has this id, so
 * setContentView with it fails with Resources.NotFoundException.
 */
public final class R {

	public static final class id {
		public static final int admob_layout_320_50_test = 0x7fff0000;
	}
}
