// Stand-in for the legacy AdMob SDK (com.google.ads): no ad is fetched, a plain "Ad" box is shown.
package com.google.ads;

/**
 * Told what happens to an ad.
 */
public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
