/*
 * Sets the id through AmazeAd.setAmazePID, then returns the library's instance for the activity,
 * which ADView uses to commit a banner.
 */
package com.evnevo.AndroidApp.AD;

import android.app.Activity;

import com.privevan.ad.AmazeAd;

public class AmazeExtend {
	private static AmazeAd amazeAdViewXML = null;
	private static String strCurrentAmazeId = null;

	public static AmazeAd getAmazeInstance(Activity activiy, String strAmazeId) {
		AmazeAd.setAmazePID(strAmazeId);
		AmazeAd amazeAdView = AmazeAd.getInstance(activiy);
		return amazeAdView;
	}
}
