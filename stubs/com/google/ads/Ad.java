// Stand-in for the legacy AdMob SDK (com.google.ads): no ad is fetched, a plain "Ad" box is shown.
package com.google.ads;

/**
 * Something that loads ads.
 */
public interface Ad {

	boolean isReady();

	void loadAd(AdRequest request);
}
