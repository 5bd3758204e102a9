// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): settings of a crazy (full-screen) ad.
package com.privevan.ad;

class CrazyAdInfo {
	/** 2 = forced: no action button. */
	int adType;
	/** Seconds before the ad closes itself. */
	int timeout;
	String addictiveLink;
}
