// Stand-in for the legacy AdMob SDK (com.google.ads): no ad is fetched, a plain "Ad" box is shown.
package com.google.ads;

/**
 * An ad size in dp.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int intWidth;
	private final int intHeight;

	public AdSize(int width, int height) {
		intWidth = width;
		intHeight = height;
	}

	public int getWidth() {
		return intWidth;
	}

	public int getHeight() {
		return intHeight;
	}
}
