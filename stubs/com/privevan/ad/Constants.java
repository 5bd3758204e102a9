// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): shared settings; AmazeAd.getInstance fills in the device values.
package com.privevan.ad;

public class Constants {
	public static String TAG = "AmazeAd";
	public static String PACKAGE_NAME = "com.evnevo.citylineapps";
	/** ABNP appends "&dname=..&pid=..&did=..&zone=..&size=..", so the base already carries a query. */
	public static String API_GET_ABNP = "http://ads.example/abnp?v=1";
	/** AmazeAd.commitCrazyAd appends "&dname=..&pid=..&did=..&zone=.." in the same way. */
	public static String API_GET_CRAZYAD = "http://ads.example/crazyad?v=1";
	public static String UserName = "";
	public static String UDID = "";

	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	/** Seconds between two ABNP checks. */
	public static int bannerInterval = 30;
	public static boolean isPopOverShown = false;

	public enum ScreenStateType {
		ScreenOn, ScreenOff
	}
}
