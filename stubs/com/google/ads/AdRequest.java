// Stand-in for the legacy AdMob SDK (com.google.ads): no ad is fetched, a plain "Ad" box is shown.
package com.google.ads;

/**
 * An ad request; it carries nothing here.
 */
public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest() {
	}
}
